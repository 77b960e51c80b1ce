package com.renvator.vapeassistant.Recipes;

import android.support.v7.app.AppCompatActivity;

/** Scaffold: a skeleton until this screen compiles in its own area. */
public class RecipesActivity extends AppCompatActivity {
}
