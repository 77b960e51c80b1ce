/*
 * The main screen. It mixes a liquid of the chosen amount and nicotine from a nicotine base, PG,
 * VG, AD and the flavour rows, and lists the ml, grams and drops of each part in the result table.
 * A recipe accepted on the recipes screen fills the inputs, and the entered recipe can be saved as
 * a recipe file with the keys the recipe editor writes. The base densities are kept in
 * spDensityValues.
 */
package com.renvator.vapeassistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.gson.Gson;
import com.renvator.vapeassistant.Recipes.Categories.CategoriesAdapter;
import com.renvator.vapeassistant.Recipes.Categories.CategoryModel;
import com.renvator.vapeassistant.util.AdViewHelper;
import com.renvator.vapeassistant.util.IabHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalculatorActivity extends AppCompatActivity implements IabHelper.iAdLoader,
        CategoriesAdapter.iGetCategoryData {
    /**
     * The row fields in the order of a flavour's slots {amount, PG percent, density, tag, drops per
     * ml}; the name layout's place holds the tag.
     */
    private static final int[] ROW_FIELDS = {R.id.etAmountRecipeRow, R.id.etPgRercentRecipeRow,
            R.id.etDensityRecipeRow, R.id.etNameRecipeRow, R.id.etDropsInMlRow};
    private static final String[] DENSITY_KEYS = {"pgDensity", "vgDensity", "adDensity"};
    private static final float[] DENSITY_DEFAULTS = {1.036f, 1.261f, 1f};

    /**
     * Flavour name to its five slots, read again from the rows by each calculation and save. The
     * drawer listener clears it with the result rows when the user leaves.
     */
    private ConcurrentHashMap<String, Double[]> calculatorValues = new ConcurrentHashMap<>();
    private TableLayout flavourTable, resultTable;
    private DrawerLayout drawerLayout;
    private EditText amountBaseInput, nicotineBaseInput, flavourNameInput;
    private TextView nicotineStrengthText, selectedCategoryText;
    private SeekBar nicotineStrengthSeekBar;
    private NumberPicker vgNicotinePicker, pgNicotinePicker, adNicotinePicker,
            vgBasePicker, pgBasePicker, adBasePicker;
    private TextInputLayout flavourAmountLayout, pgInFlavourLayout, dropsInMlLayout,
            flavourDensityLayout;
    /** PG, VG and AD, in the order of DENSITY_KEYS. */
    private TextInputLayout[] densityLayouts = new TextInputLayout[3];
    private RadioButton percentRadio, dropRadio;
    private DensityInputFilter densityFilter = new DensityInputFilter(1, 6);
    private SharedPreferences densityPrefs;
    private AdViewHelper adHelper;
    private IabHelper billingHelper;
    /** A new row's tag is flavourTag + 115, as in the editor; the counter stays past every tag. */
    private double flavourTag;
    /** The inputs as readInputs last parsed them; densities in the order of DENSITY_KEYS. */
    private int amountBase, nicotineStrength;
    private float amountNicotine;
    private double[] densities = new double[3];
    /** The category chosen in the save dialog; "" is none, as "All" gives. */
    private String categoryName, categoryBtnColor, categoryTextColor;

    /** Inclusive and independent of argument order, as the editor's own copy. */
    public static boolean isInRange(int minValue, int maxValue, int inputValue) {
        return maxValue > minValue ? inputValue >= minValue && inputValue <= maxValue :
                inputValue >= maxValue && inputValue <= minValue;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Locale systemLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
            String lang = newBase.getSharedPreferences("lang", MODE_PRIVATE)
                    .getString("lang", systemLocale.getLanguage());
            if (!systemLocale.getLanguage().equals(lang)) {
                newBase = CustomContextWrapper.wrapWithLocale(newBase, new Locale(lang));
            }
        }
        super.attachBaseContext(newBase);
    }

    @Override
    public void loadAd() {
        adHelper.loadAd(AdSize.SMART_BANNER);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adHelper.loadAd(AdSize.SMART_BANNER);
    }

    /**
     * A recreated screen gets its rows back from the saved state; a fresh one started with the
     * "preset" extra loads that recipe.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(LocaleUtils.theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculator_activity_layout);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        adHelper = new AdViewHelper(this, (LinearLayout) findViewById(R.id.calculatorLinearLayout));
        drawerLayout = findViewById(R.id.calculatorDrawerLayout);
        bindViews();
        setupToolbar();
        setupNavigation();
        Helper.applyKeepScreenOn(this);
        if (savedInstanceState != null) {
            restoreRows(savedInstanceState);
        } else if (getIntent().getStringExtra("preset") != null) {
            loadPreset(getIntent().getStringExtra("preset"));
        }
        billingHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingHelper.startSetup(billingHelper, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.calculator_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.saveRecipe) {
            showSaveDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        adHelper.destroy();
        super.onDestroy();
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            billingHelper = null;
        }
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

    /**
     * The rows as they show now, in the editor's positional use of UserFlavourModel: name, amount,
     * PG, density, tag, drops. The views with ids keep the other inputs themselves.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ArrayList<UserFlavourModel> rows = new ArrayList<>();
        for (int i = 0; i < flavourTable.getChildCount(); i++) {
            View row = flavourTable.getChildAt(i);
            rows.add(new UserFlavourModel(rowText(row, R.id.etNameRecipeRow),
                    rowText(row, R.id.etAmountRecipeRow), rowText(row, R.id.etPgRercentRecipeRow),
                    rowText(row, R.id.etDensityRecipeRow),
                    String.valueOf(row.findViewById(R.id.etNameRecipeRow).getTag()),
                    rowText(row, R.id.etDropsInMlRow)));
        }
        outState.putParcelableArrayList("savedViewsArray", rows);
        outState.putIntArray("pickers", new int[]{vgNicotinePicker.getValue(),
                pgNicotinePicker.getValue(), adNicotinePicker.getValue(), vgBasePicker.getValue(),
                pgBasePicker.getValue(), adBasePicker.getValue()});
        outState.putInt("seekBarMax", nicotineStrengthSeekBar.getMax());
        outState.putDouble("flavourTag", flavourTag);
        super.onSaveInstanceState(outState);
    }

    private void restoreRows(Bundle savedInstanceState) {
        ArrayList<UserFlavourModel> rows = savedInstanceState.getParcelableArrayList("savedViewsArray");
        for (UserFlavourModel row : rows) {
            addRow(row.getFlavourName(), row.getAmount(), row.getPgPercent(), row.getDensity(),
                    Double.valueOf(row.getTag()), row.getDropsPerMl());
        }
        int[] pickers = savedInstanceState.getIntArray("pickers");
        NumberPicker[] views = {vgNicotinePicker, pgNicotinePicker, adNicotinePicker,
                vgBasePicker, pgBasePicker, adBasePicker};
        for (int i = 0; i < views.length; i++) {
            views[i].setValue(pickers[i]);
        }
        // The seek bar restores its own progress later, which the old max must allow.
        nicotineStrengthSeekBar.setMax(savedInstanceState.getInt("seekBarMax"));
        flavourTag = savedInstanceState.getDouble("flavourTag");
    }

    /**
     * Adds a row from the flavour inputs. Every input must be filled, PG can be 100 at most, and a
     * name that a row already shows is refused. Drops per ml fall back to 35 unless positive. The
     * name and amount inputs are cleared for the next flavour.
     */
    public void onAddFlavourClick(View view) {
        String name = flavourNameInput.getText().toString();
        String amount = flavourAmountLayout.getEditText().getText().toString();
        String pg = pgInFlavourLayout.getEditText().getText().toString();
        String drops = dropsInMlLayout.getEditText().getText().toString();
        String density = flavourDensityLayout.getEditText().getText().toString();
        if (name.isEmpty() || amount.isEmpty() || pg.isEmpty() || drops.isEmpty() || density.isEmpty()) {
            toast(R.string.complete_data_of_flavor);
        } else if (Double.parseDouble(pg) > 100) {
            toast(R.string.too_much_pg_in_flavour);
        } else if (isInTable(name)) {
            toast(R.string.flavor_already_in_list);
        } else {
            addRow(name, amount, pg, density, flavourTag + 115,
                    Double.parseDouble(drops) > 0 ? drops : "35");
            flavourTag += 1;
            flavourNameInput.setText("");
            flavourAmountLayout.getEditText().setText("");
        }
    }

    /** The row's delete button: the button's parent is the row. */
    public void onDeleteClick(View view) {
        flavourTable.removeView((View) view.getParent());
    }

    /**
     * One Formulas a calculation, as its guard wants. The nicotine base is T * V / S ml and
     * brings its own VG, PG and AD; the flavours bring their PG and VG. Rows: nicotine, PG, VG, AD,
     * then the flavours in tag order, each with ml and grams, flavours with drops too. A negative
     * amount stays in its row and the negative_value message is shown.
     */
    public void onCalculateClick(View view) {
        resultTable.removeAllViews();
        if (!readInputs()) {
            return;
        }
        boolean isPercent = percentRadio.isChecked();
        Formulas formulas = new Formulas(pgBasePicker.getValue(), vgBasePicker.getValue(),
                adBasePicker.getValue(), nicotineStrength, amountNicotine, amountBase);
        double nicotine = formulas.nicotineBaseVolume();
        HashMap<String, Double[]> flavours = formulas.buildAmounts(calculatorValues, isPercent);
        double pg = formulas.computeA(calculatorValues, isPercent);
        pg -= Formulas.percentOf(nicotine, pgNicotinePicker.getValue());
        double vg = formulas.targetAmountB() - formulas.remainingA()
                - Formulas.percentOf(nicotine, vgNicotinePicker.getValue());
        double ad = formulas.volumeC() - Formulas.percentOf(nicotine, adNicotinePicker.getValue());
        double nicotineDensity = Formulas.weightedAverage(densities[1], vgNicotinePicker.getValue(),
                densities[0], pgNicotinePicker.getValue(), densities[2], adNicotinePicker.getValue());
        addResultRow(getString(R.string.name_tablerow), getString(R.string.ml),
                getString(R.string.grams), getString(R.string.drops));
        addResultRow(getString(R.string.nicotine), format(nicotine),
                format(Formulas.multiply(nicotine, nicotineDensity)), "");
        addResultRow(getString(R.string.pg), format(pg), format(Formulas.multiply(pg, densities[0])), "");
        addResultRow(getString(R.string.vg), format(vg), format(Formulas.multiply(vg, densities[1])), "");
        addResultRow(getString(R.string.ad), format(ad), format(Formulas.multiply(ad, densities[2])), "");
        // buildAmounts gives {ml, density, drops per ml, tag} a flavour.
        for (String name : Helper.sortConcurrentMapByTag(calculatorValues).keySet()) {
            Double[] flavour = flavours.get(name);
            addResultRow(name, format(flavour[0]), format(Formulas.multiply(flavour[0], flavour[1])),
                    String.format(Locale.US, "%.1f", formulas.scaleByInt(flavour[0], flavour[2].intValue())));
        }
        if (pg < 0 || vg < 0 || ad < 0) {
            toast(R.string.negative_value);
        }
    }

    /** Keeps the chosen category for the recipe the save dialog writes. */
    @Override
    public void onCategorySelected(String catName, String bgColor, String textColor) {
        categoryName = catName;
        categoryBtnColor = bgColor;
        categoryTextColor = textColor;
        selectedCategoryText.setText(getString(R.string.selected_category) + " "
                + (catName.isEmpty() ? getString(R.string.all) : catName));
    }

    /**
     * Asks for the recipe's name and, through the category buttons of spCategories as they are
     * now, its category.
     */
    private void showSaveDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.custom_view_ad_save_recipe, null);
        final TextInputLayout nameLayout = dialogView.findViewById(R.id.tilRecipeName);
        selectedCategoryText = dialogView.findViewById(R.id.tvSelectedCategory);
        onCategorySelected("", "0", "0");
        List<CategoryModel> categories = new ArrayList<>();
        for (Object category : getSharedPreferences("spCategories", MODE_PRIVATE).getAll().values()) {
            String[] values = new Gson().fromJson((String) category, String[].class);
            categories.add(new CategoryModel(values[0], values[1], values[2], values[3]));
        }
        RecyclerView categoriesView = dialogView.findViewById(R.id.rvCategoriesSave);
        categoriesView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        categoriesView.setAdapter(new CategoriesAdapter(categories, this, true));
        new AlertDialog.Builder(this, LocaleUtils.alertDialogStyle)
                .setTitle(R.string.save_recipe)
                .setView(dialogView)
                .setPositiveButton(R.string.save, (dialog, which) ->
                        saveRecipe(nameLayout.getEditText().getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** A name that a recipe already has is replaced only after the user agrees. */
    private void saveRecipe(String name) {
        if (name.isEmpty()) {
            toast(R.string.enter_the_correct_values);
        } else if (readInputs()) {
            final SharedPreferences recipe = getSharedPreferences("userpreset_" + name, MODE_PRIVATE);
            if (!new File("data/data/com.renvator.vapeassistant/shared_prefs/userpreset_" + name + ".xml").exists()) {
                writeRecipe(recipe);
            } else {
                new AlertDialog.Builder(this, LocaleUtils.alertDialogStyle)
                        .setMessage(R.string.recipe_exists_warning)
                        .setPositiveButton(R.string.yes, (dialog, which) -> writeRecipe(recipe))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        }
    }

    /** The keys of RecipeEditorActivity.saveUserPreset, and one string a flavour. */
    private void writeRecipe(SharedPreferences recipe) {
        SharedPreferences.Editor editor = recipe.edit().clear()
                .putString("categoryName", categoryName)
                .putString("categoryBtnColor", categoryBtnColor)
                .putString("categoryTextColor", categoryTextColor)
                .putInt("nicotineStrange", nicotineStrength)
                .putInt("vgBase", vgBasePicker.getValue())
                .putInt("pgBase", pgBasePicker.getValue())
                .putInt("adBase", adBasePicker.getValue())
                .putInt("vgNicotine", vgNicotinePicker.getValue())
                .putInt("pgNicotine", pgNicotinePicker.getValue())
                .putInt("adNicotine", adNicotinePicker.getValue())
                .putInt("amountBase", amountBase)
                .putFloat("amountNicotine", amountNicotine)
                .putBoolean("isPercent", percentRadio.isChecked());
        for (Map.Entry<String, Double[]> flavour : calculatorValues.entrySet()) {
            editor.putString(flavour.getKey(), Arrays.toString(flavour.getValue()));
        }
        editor.apply();
        toast(R.string.saved);
    }

    /**
     * Reads the recipe as the editor's loadPreset does: every key that is not a setting is a
     * flavour whose numbers are picked out of its text. A short entry gets density 1, the next tag
     * and 35 drops per ml. Rows follow the tags.
     */
    private void loadPreset(String preset) {
        SharedPreferences recipe = getSharedPreferences("userpreset_" + preset, MODE_PRIVATE);
        if (recipe.getInt("nicotineStrange", 0) > 100) {
            nicotineStrengthSeekBar.setMax(1000);
        }
        // The seek bar's listener shows the strength.
        nicotineStrengthSeekBar.setProgress(recipe.getInt("nicotineStrange", 0));
        vgNicotinePicker.setValue(recipe.getInt("vgNicotine", 0));
        pgNicotinePicker.setValue(recipe.getInt("pgNicotine", 0));
        adNicotinePicker.setValue(recipe.getInt("adNicotine", 0));
        vgBasePicker.setValue(recipe.getInt("vgBase", 0));
        pgBasePicker.setValue(recipe.getInt("pgBase", 0));
        adBasePicker.setValue(recipe.getInt("adBase", 0));
        amountBaseInput.setText(String.valueOf(recipe.getInt("amountBase", 0)));
        float nicotine = recipe.getFloat("amountNicotine", 0);
        nicotineBaseInput.setText(nicotine % 1 == 0 ? String.valueOf((int) nicotine) : String.valueOf(nicotine));
        (recipe.getBoolean("isPercent", false) ? percentRadio : dropRadio).setChecked(true);
        ArrayList<String> settingKeys = new ArrayList<>();
        Helper.addExportKeys(settingKeys);
        Pattern number = Pattern.compile("[-]?[0-9]+(.[0-9]+)?");
        for (Map.Entry<String, ?> entry : recipe.getAll().entrySet()) {
            if (!settingKeys.contains(entry.getKey())) {
                Double[] values = new Double[5];
                Matcher matcher = number.matcher(String.valueOf(entry.getValue()));
                for (int i = 0; i < values.length && matcher.find(); i++) {
                    values[i] = Double.valueOf(matcher.group());
                }
                if (values[2] == null) {
                    values[2] = 1D;
                }
                if (values[3] == null) {
                    flavourTag += 1;
                    values[3] = flavourTag + 115;
                }
                if (values[4] == null) {
                    values[4] = 35D;
                }
                calculatorValues.put(entry.getKey(), values);
            }
        }
        for (Map.Entry<String, Double[]> flavour : Helper.sortConcurrentMapByTag(calculatorValues).entrySet()) {
            Double[] values = flavour.getValue();
            flavourTag = Math.max(flavourTag, values[3] - 114);
            addRow(flavour.getKey(), values[0] % 1 == 0 ? String.format(Locale.US, "%.0f", values[0])
                            : String.valueOf(values[0]), String.format(Locale.US, "%.0f", values[1]),
                    String.valueOf(values[2]), values[3], String.valueOf(values[4]));
        }
    }

    /**
     * Inflates a flavour row with its second line shown. The editor's validation is attached
     * before the texts are set, so a wrong loaded value shows its error at once.
     */
    private void addRow(String name, String amount, String pg, String density, Double tag, String drops) {
        View row = getLayoutInflater().inflate(R.layout.recipe_editor_row, flavourTable, false);
        row.findViewById(R.id.llSecondRow).setVisibility(View.VISIBLE);
        String[] texts = {amount, pg, density, name, drops};
        for (int slot = 0; slot < ROW_FIELDS.length; slot++) {
            TextInputLayout layout = row.findViewById(ROW_FIELDS[slot]);
            layout.getEditText().addTextChangedListener(new TextInputLayoutManager(this, layout));
            layout.getEditText().setText(texts[slot]);
        }
        ((TextInputLayout) row.findViewById(R.id.etDensityRecipeRow)).getEditText()
                .setFilters(new InputFilter[]{densityFilter});
        row.findViewById(R.id.etNameRecipeRow).setTag(tag);
        flavourTable.addView(row);
        showAmountHints();
    }

    /** The amounts read as percent or as drops, as the radio buttons say. */
    private void showAmountHints() {
        String hint = getString(percentRadio.isChecked() ? R.string.amount_percent_editor : R.string.amount_drops_editor);
        flavourAmountLayout.setHint(hint);
        for (int i = 0; i < flavourTable.getChildCount(); i++) {
            ((TextInputLayout) flavourTable.getChildAt(i).findViewById(R.id.etAmountRecipeRow)).setHint(hint);
        }
    }

    private boolean isInTable(String name) {
        for (int i = 0; i < flavourTable.getChildCount(); i++) {
            if (rowText(flavourTable.getChildAt(i), R.id.etNameRecipeRow).equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String rowText(View row, int layoutId) {
        return ((TextInputLayout) row.findViewById(layoutId)).getEditText().getText().toString();
    }

    /**
     * Parses the liquid, nicotine, strength and density inputs, then rebuilds calculatorValues from
     * the rows. A row is refused, as the editor refuses it, when a field shows an error or is empty,
     * when the name is empty, or when the amount or density is zero.
     */
    private boolean readInputs() {
        calculatorValues.clear();
        try {
            amountBase = Integer.parseInt(amountBaseInput.getText().toString());
            amountNicotine = Float.parseFloat(nicotineBaseInput.getText().toString());
            nicotineStrength = Integer.parseInt(nicotineStrengthText.getText().toString());
            for (int i = 0; i < densities.length; i++) {
                densities[i] = Double.parseDouble(densityLayouts[i].getEditText().getText().toString());
            }
            for (int i = 0; i < flavourTable.getChildCount(); i++) {
                View row = flavourTable.getChildAt(i);
                Double[] values = new Double[ROW_FIELDS.length];
                for (int slot = 0; slot < ROW_FIELDS.length; slot++) {
                    TextInputLayout layout = row.findViewById(ROW_FIELDS[slot]);
                    if (layout.isErrorEnabled()) {
                        throw new NumberFormatException();
                    }
                    values[slot] = slot == 3 ? (Double) layout.getTag()
                            : Double.valueOf(layout.getEditText().getText().toString());
                }
                String name = rowText(row, R.id.etNameRecipeRow);
                if (name.isEmpty() || values[0] == 0 || values[2] == 0 || values[4] <= 0) {
                    throw new NumberFormatException();
                }
                calculatorValues.put(name, values);
            }
            return true;
        } catch (NumberFormatException e) {
            toast(R.string.enter_the_correct_values);
            return false;
        }
    }

    private void addResultRow(String... cells) {
        TableRow row = new TableRow(this);
        for (String cell : cells) {
            TextView text = new TextView(this);
            text.setText(cell);
            row.addView(text);
        }
        resultTable.addView(row);
    }

    private static String format(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private void toast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each density field starts at its saved value, so its save button starts off. The pickers
     * (PercentPicker, 0 to 100) are kept at 100 per group by NumberPickerCalcManager, as in the
     * editor.
     */
    private void bindViews() {
        flavourTable = findViewById(R.id.tlFlavours);
        resultTable = findViewById(R.id.tlResult);
        amountBaseInput = findViewById(R.id.etAmountBase);
        nicotineBaseInput = findViewById(R.id.etNicotineBase);
        flavourNameInput = findViewById(R.id.etFlavorName);
        nicotineStrengthText = findViewById(R.id.tvNicotineStrange);
        nicotineStrengthSeekBar = findViewById(R.id.seekBarNicotineStrange);
        nicotineStrengthSeekBar.setOnSeekBarChangeListener(seekBarListener);
        flavourAmountLayout = findViewById(R.id.etFlavorAmount);
        pgInFlavourLayout = findViewById(R.id.etPgInFlavour);
        dropsInMlLayout = findViewById(R.id.etDropsInMl);
        flavourDensityLayout = findViewById(R.id.etFlavourDensity);
        flavourDensityLayout.getEditText().setFilters(new InputFilter[]{densityFilter});
        percentRadio = findViewById(R.id.radBtnPercent);
        dropRadio = findViewById(R.id.radBtnDrop);
        percentRadio.setOnCheckedChangeListener((button, isChecked) -> showAmountHints());
        showAmountHints();
        densityPrefs = getSharedPreferences("spDensityValues", MODE_PRIVATE);
        int[] layoutIds = {R.id.tilPgDensity, R.id.tilVgDensity, R.id.tilAdDensity};
        int[] buttonIds = {R.id.btnSavePgDensity, R.id.btnSaveVgDensity, R.id.btnSaveAdDensity};
        for (int i = 0; i < densityLayouts.length; i++) {
            densityLayouts[i] = findViewById(layoutIds[i]);
            EditText densityInput = densityLayouts[i].getEditText();
            AppCompatImageButton saveButton = findViewById(buttonIds[i]);
            saveButton.setOnClickListener(new OnSaveDensityClickListener(densityPrefs, DENSITY_KEYS[i],
                    this, densityInput, saveButton));
            densityInput.setFilters(new InputFilter[]{densityFilter});
            densityInput.addTextChangedListener(new DensityWatcher(i, saveButton));
            densityInput.setText(String.valueOf(densityPrefs.getFloat(DENSITY_KEYS[i], DENSITY_DEFAULTS[i])));
        }
        vgNicotinePicker = picker(R.id.vgPickerNic, 0);
        pgNicotinePicker = picker(R.id.pgPickerNic, 100);
        adNicotinePicker = picker(R.id.adPickerNic, 0);
        vgBasePicker = picker(R.id.vgPickerBase, 70);
        pgBasePicker = picker(R.id.pgPickerBase, 30);
        adBasePicker = picker(R.id.adPickerBase, 0);
        pgNicotinePicker.setOnValueChangedListener(new NumberPickerCalcManager(vgNicotinePicker, adNicotinePicker));
        vgNicotinePicker.setOnValueChangedListener(new NumberPickerCalcManager(pgNicotinePicker, adNicotinePicker));
        adNicotinePicker.setOnValueChangedListener(new NumberPickerCalcManager(vgNicotinePicker, pgNicotinePicker));
        pgBasePicker.setOnValueChangedListener(new NumberPickerCalcManager(vgBasePicker, adBasePicker));
        vgBasePicker.setOnValueChangedListener(new NumberPickerCalcManager(pgBasePicker, adBasePicker));
        adBasePicker.setOnValueChangedListener(new NumberPickerCalcManager(vgBasePicker, pgBasePicker));
    }

    private NumberPicker picker(int id, int value) {
        NumberPicker picker = findViewById(id);
        picker.setValue(value);
        return picker;
    }

    private void setupNavigation() {
        CustomNavigationView navigationView = findViewById(R.id.calculator_nav_view);
        navigationView.getMenu().getItem(0).setChecked(true);
        navigationView.setNavigationItemSelectedListener(
                new NavigationDrawerListener(this, drawerLayout, calculatorValues, resultTable));
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.calculator_tool_bar);
        toolbar.setTitle(R.string.calculator);
        setSupportActionBar(toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
    }

    /**
     * Turns a density's save button on ("on", active icon) while the field holds a number other
     * than the saved one, and off otherwise, so OnSaveDensityClickListener never meets an empty
     * field.
     */
    private class DensityWatcher implements TextWatcher {
        private final int index;
        private final AppCompatImageButton saveButton;

        DensityWatcher(int index, AppCompatImageButton saveButton) {
            this.index = index;
            this.saveButton = saveButton;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            boolean isChanged;
            try {
                isChanged = Float.parseFloat(s.toString())
                        != densityPrefs.getFloat(DENSITY_KEYS[index], DENSITY_DEFAULTS[index]);
            } catch (NumberFormatException e) {
                isChanged = false;
            }
            saveButton.setImageResource(isChanged ? R.drawable.ic_save_active : R.drawable.ic_save_not_active);
            saveButton.setTag(isChanged ? "on" : "off");
            saveButton.setEnabled(isChanged);
            saveButton.setClickable(isChanged);
        }
    }

    /** Shows the strength, never less than 1. */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            nicotineStrengthText.setText(String.valueOf(Math.max(progress, 1)));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
}
