package com.renvator.vapeassistant.Recipes.Categories;

import android.support.v7.app.AppCompatActivity;

/** Scaffold: a skeleton until this screen compiles in its own area. */
public class CategoryManagerActivity extends AppCompatActivity {
}
