package com.renvator.vapeassistant;

import android.support.v7.app.AppCompatActivity;

/**
 * Named only by AdViewHelper, which picks its banner unit; nothing starts it.
 */
public class BackupAndRestoreSettingsActivity extends AppCompatActivity {
}
