package com.renvator.vapeassistant.SmokelessCounter;

import android.support.v7.app.AppCompatActivity;

/** Scaffold: a skeleton until this screen compiles in its own area. */
public class ExpensesActivity extends AppCompatActivity {
}
