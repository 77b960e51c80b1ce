package com.renvator.vapeassistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.renvator.vapeassistant.util.AdViewHelper;
import com.renvator.vapeassistant.util.IabHelper;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imports a recipe pasted as text from the e-liquid-recipes site: the first line is its name, and
 * each later line such as "Strawberry (TPA) 5%" is a flavour with its percent; other lines are
 * skipped. The recipe is saved as prefs userpreset_<name> in the form of
 * RecipeEditorActivity.saveUserPreset. The recipes screen starts it for result 6 and reloads its
 * list on RESULT_OK.
 */
public class ELRParserActivity extends AppCompatActivity implements IabHelper.iAdLoader {
    private static final Pattern FLAVOUR_LINE = Pattern.compile("(.+?)\\s+(\\d+(\\.\\d+)?)\\s*%");
    private TextInputLayout recipeLayout;
    private AdViewHelper adHelper;
    private IabHelper billingHelper;

    /**
     * From API 25 up, a language stored in "lang" that differs from the system language wraps the
     * context with that locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Locale locale = Resources.getSystem().getConfiguration().getLocales().get(0);
            String lang = newBase.getSharedPreferences("lang", MODE_PRIVATE).getString("lang", locale.getLanguage());
            if (!locale.getLanguage().equals(lang)) {
                newBase = CustomContextWrapper.wrapWithLocale(newBase, new Locale(lang));
            }
        }
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(LocaleUtils.appThemeNoDrawer);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elr_parser_activity_layout);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Helper.applyKeepScreenOn(this);
        Toolbar toolbar = findViewById(R.id.elr_parser_tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recipeLayout = findViewById(R.id.tilElrRecipe);
        adHelper = new AdViewHelper(this, (LinearLayout) findViewById(R.id.elrParserLinearLayout));
        billingHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingHelper.startSetup(billingHelper, this);
    }

    /** A name that is taken already asks before that recipe is replaced. */
    public void onImportClick(View view) {
        String[] lines = recipeLayout.getEditText().getText().toString().trim().split("\\s*\\n\\s*");
        final String name = lines[0];
        final Map<String, Double> flavours = new LinkedHashMap<>();
        for (int i = 1; i < lines.length; i++) {
            Matcher flavour = FLAVOUR_LINE.matcher(lines[i]);
            if (flavour.matches()) {
                flavours.put(flavour.group(1), Double.valueOf(flavour.group(2)));
            }
        }
        if (name.isEmpty() || flavours.isEmpty()) {
            recipeLayout.setError(getString(R.string.elr_format_error));
        } else if (new File("data/data/com.renvator.vapeassistant/shared_prefs/userpreset_" + name + ".xml").exists()) {
            new AlertDialog.Builder(this, LocaleUtils.alertDialogStyle)
                    .setMessage(R.string.elr_recipe_exists)
                    .setPositiveButton(R.string.yes, (dialog, which) -> saveRecipe(name, flavours))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            saveRecipe(name, flavours);
        }
    }

    /**
     * What the text does not give takes the editor's defaults: the category keys as saveUserPreset
     * keeps them for an uncategorised recipe, amounts of 0 as its loadPreset reads missing keys,
     * strength 1 (the least its bar shows) and the calculator's starting ratios (base VG 70 / PG 30,
     * nicotine in PG), and per flavour PG 100 %, density 1.0, drops per ml 35 and tags counting up
     * from 115 in the text's order, written as Arrays.toString of [percent, pg, density, tag, drops].
     */
    private void saveRecipe(String name, Map<String, Double> flavours) {
        SharedPreferences.Editor editor = getSharedPreferences("userpreset_" + name, MODE_PRIVATE).edit().clear()
                .putString("categoryName", "")
                .putString("categoryBtnColor", "0")
                .putString("categoryTextColor", "0")
                .putInt("nicotineStrange", 1)
                .putInt("vgBase", 70)
                .putInt("pgBase", 30)
                .putInt("adBase", 0)
                .putInt("vgNicotine", 0)
                .putInt("pgNicotine", 100)
                .putInt("adNicotine", 0)
                .putInt("amountBase", 0)
                .putFloat("amountNicotine", 0)
                .putBoolean("isPercent", true);
        double tag = 115;
        for (Map.Entry<String, Double> flavour : flavours.entrySet()) {
            editor.putString(flavour.getKey(), Arrays.toString(new Double[]{flavour.getValue(), 100D, 1D, tag++, 35D}));
        }
        // Written at once: the recipes screen lists the files as soon as it gets the result.
        editor.commit();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
        try {
            billingHelper.dispose();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }
}
