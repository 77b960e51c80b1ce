/*
 * Lets the user name a new recipe category and pick its button and text colours from a fixed
 * palette, with a preview button showing the current choice. onCreate builds two rows of swatches;
 * a tap stores its colour in btnColor or textColor and redraws the preview. onSaveClick takes the
 * largest numeric key already in spCategories, adds one, stores the JSON under the new key and
 * finishes with it as the result. The screen also applies a stored language, keeps phones in
 * portrait and hosts a banner ad through loadAd, the iAdLoader callback handed to the billing
 * helper's startSetup.
 */
package com.renvator.vapeassistant.Recipes.Categories;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.gson.Gson;
import com.renvator.vapeassistant.CustomContextWrapper;
import com.renvator.vapeassistant.Helper;
import com.renvator.vapeassistant.LocaleUtils;
import com.renvator.vapeassistant.R;
import com.renvator.vapeassistant.util.AdViewHelper;
import com.renvator.vapeassistant.util.IabHelper;

import org.apache.commons.lang.math.NumberUtils;

import java.util.Locale;

/**
 * Creates a recipe category: the user names it and picks its button and text colours. Save
 * stores it in prefs spCategories under the next free integer key, as the JSON array
 * [name, button colour, text colour, key], and returns that JSON as extra newCategory.
 */
public class CategoryManagerActivity extends AppCompatActivity implements IabHelper.iAdLoader {
    /**
     * One palette serves both swatch rows, so button and text colours come from the same eight
     * values.
     */
    private static final int[] COLORS = {0xFFF44336, 0xFFFF9800, 0xFFFFEB3B, 0xFF4CAF50,
            0xFF2196F3, 0xFF9C27B0, 0xFFFFFFFF, 0xFF212121};
    /**
     * The starting picks are palette entries 4 and 6, so a save without any tap stores these two.
     */
    private int btnColor = COLORS[4], textColor = COLORS[6];
    private TextInputLayout nameLayout;
    private AppCompatButton previewButton;
    private AdViewHelper adHelper;
    private IabHelper billingHelper;

    @Override
    protected void attachBaseContext(Context newBase) {
        // With no "lang" stored this is null and the base context is used as it is; any stored
        // value wraps the context from API 25 up, even one that matches the system language.
        String lang = newBase.getSharedPreferences("lang", MODE_PRIVATE).getString("lang", null);
        super.attachBaseContext(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && lang != null
                ? CustomContextWrapper.wrapWithLocale(newBase, new Locale(lang)) : newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(LocaleUtils.appThemeNoDrawer);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_manager_activity_layout);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Helper.applyKeepScreenOn(this);
        Toolbar toolbar = findViewById(R.id.category_manager_tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        nameLayout = findViewById(R.id.tilCategoryName);
        previewButton = findViewById(R.id.btnCategoryPreview);
        // The button row is passed true and the text row false, so a tap changes only the colour
        // of its own row.
        addColorSwatches((LinearLayout) findViewById(R.id.llBtnColors), true);
        addColorSwatches((LinearLayout) findViewById(R.id.llTextColors), false);
        // Shows the starting colours before any tap; previewButton has to be found first.
        showPreview();
        adHelper = new AdViewHelper(this, (LinearLayout) findViewById(R.id.categoryManagerLinearLayout));
        billingHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingHelper.startSetup(billingHelper, this);
    }

    /** One swatch per colour; tapping it makes that the button or the text colour. */
    private void addColorSwatches(LinearLayout container, final boolean forButton) {
        // The dimension comes in pixels and is truncated to an int.
        int size = (int) getResources().getDimension(R.dimen.color_swatch_size);
        for (final int color : COLORS) {
            View swatch = new View(this);
            swatch.setBackgroundColor(color);
            // Width 0 with weight 1 shares the row equally, so each of the eight swatches gets an
            // eighth of its width.
            swatch.setLayoutParams(new LinearLayout.LayoutParams(0, size, 1));
            // Each listener captures its own colour and row flag.
            swatch.setOnClickListener(v -> {
                if (forButton) {
                    btnColor = color;
                } else {
                    textColor = color;
                }
                showPreview();
            });
            container.addView(swatch);
        }
    }

    private void showPreview() {
        previewButton.setSupportBackgroundTintList(ColorStateList.valueOf(btnColor));
        previewButton.setTextColor(textColor);
    }

    public void onSaveClick(View view) {
        String name = nameLayout.getEditText().getText().toString().trim();
        // Because the name is trimmed, one made only of spaces counts as empty; the error shows on
        // the field and nothing is saved.
        if (name.isEmpty()) {
            nameLayout.setError(getString(R.string.enter_category_name));
            return;
        }
        SharedPreferences categoriesPrefs = getSharedPreferences("spCategories", MODE_PRIVATE);
        // Starting at 1 keeps that key out of use, so the first new category gets at least 2.
        int key = 1; // "All"
        for (String usedKey : categoriesPrefs.getAll().keySet()) {
            // NumberUtils.toInt gives 0 for a key that is not a number, so such a key never raises
            // the maximum; for keys "2", "5" and "x" the maximum is 5 and the new key is 6, and
            // gaps such as 3 and 4 are not reused.
            key = Math.max(key, NumberUtils.toInt(usedKey));
        }
        key++;
        String json = new Gson().toJson(new String[]{name, String.valueOf(btnColor),
                String.valueOf(textColor), String.valueOf(key)});
        // apply writes in the background; the caller gets the same JSON through the newCategory
        // extra.
        categoriesPrefs.edit().putString(String.valueOf(key), json).apply();
        setResult(RESULT_OK, new Intent().putExtra("newCategory", json));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes without setResult, so the caller receives RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void loadAd() {
        adHelper.loadAd(AdSize.SMART_BANNER);
    }

    @Override
    public void onPause() {
        adHelper.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adHelper.resume();
    }

    @Override
    public void onDestroy() {
        adHelper.destroy();
        super.onDestroy();
        // An async billing operation still running when the screen is destroyed only gets its
        // exception logged.
        try {
            billingHelper.dispose();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }
}
