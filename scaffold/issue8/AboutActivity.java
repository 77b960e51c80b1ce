package com.renvator.vapeassistant;

import android.support.v7.app.AppCompatActivity;

/** Scaffold: a skeleton until this screen compiles in its own area. */
public class AboutActivity extends AppCompatActivity {
}
