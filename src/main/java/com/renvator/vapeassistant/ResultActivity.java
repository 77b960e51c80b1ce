package com.renvator.vapeassistant;

import android.support.v7.app.AppCompatActivity;

/**
 * Named only by AdViewHelper, which picks its banner unit; nothing starts it, as the calculator
 * shows its results in its own table.
 */
public class ResultActivity extends AppCompatActivity {
}
