/*
 * Lets the user edit one saved mixing recipe: base and nicotine amounts, nicotine strength, the
 * VG/PG/AD picker ratios and a table of flavour rows. loadPreset fills the screen from the
 * SharedPreferences file named "userpreset_" plus the preset name. Each flavour is kept three ways
 * at once: as a table row, as an entry in flavourValuesByName and as a UserFlavourModel in
 * savedViewsArrayEditor. Rows are added from the input fields and deleted by their own button. On
 * save, onSaveClick checks every row before saveUserPreset rewrites the file. Instance state
 * stores row texts by row index, and the result code tells the caller whether anything was saved.
 */
package com.renvator.vapeassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.renvator.vapeassistant.Databases.DbHelper;
import com.renvator.vapeassistant.Databases.FlavourModel;
import com.renvator.vapeassistant.Databases.FlavourModelDao;
import com.renvator.vapeassistant.Flavours.FavouriteFlavoursActivity;
import com.renvator.vapeassistant.Flavours.FlavourModelAdapter;
import com.renvator.vapeassistant.Flavours.FlavoursArrayAdapter;
import com.renvator.vapeassistant.Recipes.RecipesActivity;
import com.renvator.vapeassistant.util.AdViewHelper;
import com.renvator.vapeassistant.util.IabHelper;

import icepick.Icepick;
import icepick.State;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Implements IabHelper.iAdLoader because this activity is handed to billingHelper.startSetup in
 * onCreate as the object whose loadAd it may call.
 */
public class RecipeEditorActivity extends AppCompatActivity implements IabHelper.iAdLoader {
    /**
     * Each child is an inflated recipe_editor_row, and code below reaches its fields by position.
     * Child 0 of the row is a LinearLayout. Its child 0 holds the name and amount fields; its
     * child 1, with id llSecondRow, holds PG percent, drops and density. Changing that nesting
     * breaks every index-based walk in this class.
     */
    private TableLayout flavourTable;
    /**
     * Scratch reference for the row being built; loadPreset, addFlavourFromInputs and
     * onRestoreInstanceState reassign it together with the per-row layout fields.
     */
    private LinearLayout currentRow;
    private EditText nicotineBaseInput, amountBaseInput;
    private AppCompatAutoCompleteTextView flavourNameInput;
    private TextView nicotineStrengthText;
    private NumberPicker vgBasePicker, pgBasePicker, adBasePicker,
            vgNicotinePicker, pgNicotinePicker, adNicotinePicker;
    /**
     * Set to this in onCreate and used only for toasts.
     */
    private Context context;
    /**
     * Assigned inside buildFlavourItems, so it stays null until bindViews has set the autocomplete
     * adapter; the suggestion click listener and the add-to-favourites button rely on that order.
     */
    private FlavourModelDao flavourDao;
    /**
     * Per-row stash, by table index, of the amounts taken out when switching to drop mode and
     * written back when switching to percent. It is sized 80 in onCreate, so a row at index 80 or
     * above has no slot.
     */
    private Double[] percentAmounts;
    /**
     * Maps a flavour name to a five-slot array {amount, PG percent, density, tag, drops per ml}.
     * Unique keys are how addFlavourFromInputs rejects duplicates, and saveUserPreset writes one
     * preference per entry. The ConcurrentHashMap iterator tolerates the puts and removes made
     * inside the loop in validateAndUpdateRows.
     */
    private ConcurrentHashMap<String, Double[]> flavourValuesByName;
    /**
     * presetNameLayout through pgInFlavourLayout are the screen's fixed inputs. amountLayout to
     * pgPercentLayout point at the fields of the last row built, and are shadowed by locals in
     * onSaveClick and validateAndUpdateRows.
     */
    private TextInputLayout presetNameLayout, flavourAmountLayout, dropsInMlLayout,
            flavourDensityLayout, pgInFlavourLayout, amountLayout,
            nameLayout, densityLayout, dropsLayout, pgPercentLayout;
    /**
     * Its max switches between 100 and 1000 with expert mode, and loadPreset raises it to 1000 for
     * a stored strength above 100.
     */
    private SeekBar nicotineStrengthSeekBar;
    /**
     * One instance, created in bindViews, is attached to the density input and to every row's
     * density field.
     */
    private DensityInputFilter densityFilter;
    private IabHelper billingHelper;
    /**
     * Name the preset had when the screen opened. It picks the preferences file to read and, when
     * the name field differs on save, the file to rename.
     */
    private String presetName;
    private Bundle intentExtras;
    /**
     * loadPreset checks one of these to match the stored isPercent flag.
     */
    RadioButton dropRadio, percentRadio;
    private AdViewHelper adHelper;

    /**
     * One UserFlavourModel per table row, in row order, so onDeleteClick can remove by the row's
     * index. onSaveInstanceState also writes it under a plain key, and onRestoreInstanceState
     * reads that key because onCreate replaces the restored list with a new empty one.
     */
    @State
    ArrayList<UserFlavourModel> savedViewsArrayEditor;
    /**
     * isResultSuccess records whether the last onSaveClick pass found every row valid.
     * isRecipeEdited turns true after a successful write and selects RESULT_OK on leaving.
     * isPercent says whether flavour amounts are percentages or drops.
     */
    @State
    boolean isResultSuccess = true, isRecipeEdited = false, isPercent = true,
            isExpertModeEnabled = false;
    /**
     * Counter for row tags: a row's tag is flavourTag + 115 at the moment it is made, so with the
     * counter at 0 the first added row gets 115.0. The counter then rises by one, keeping tags
     * distinct within a session.
     */
    @State
    double flavourTag = 0;

    /**
     * Before resources load, compares the device language with the one stored under "lang" in the
     * "lang" preferences. The default read is the device language itself, so the context is
     * wrapped with a new Locale only when a different language was stored. The whole check runs
     * only on SDK N_MR1 and above.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = Resources.getSystem().getConfiguration().getLocales().get(0);
            } else {
                locale = Resources.getSystem().getConfiguration().locale;
            }
            final SharedPreferences languagePreferences = newBase.getSharedPreferences("lang", Context.MODE_PRIVATE);
            String manualApiLang = languagePreferences.getString("lang", locale.getLanguage());
            if (!locale.getLanguage().equals(manualApiLang)) {
                newBase = CustomContextWrapper.wrapWithLocale(newBase, new Locale(manualApiLang));
            }
        }
        super.attachBaseContext(newBase);
    }

    /**
     * Loads the banner by passing AdSize.SMART_BANNER to adHelper, the same call
     * onConfigurationChanged makes.
     */
    @Override
    public void loadAd() {
        adHelper.loadAd(AdSize.SMART_BANNER);
    }

    /**
     * Click handler shared by three buttons, told apart by view id. Request code 1 for the
     * favourites screen is the only code onActivityResult handles.
     */
    public void controlUsersFlavors(View view) {
        switch (view.getId()) {
            case R.id.btnAddFlavorEditor:
                addFlavourFromInputs();
                break;
            case R.id.btnFavFlavorEditor:
                final Intent intent = new Intent(this, FavouriteFlavoursActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.btnAddToFavFlavorEditor:
                // An empty name is refused. A blank density becomes "1.0" and blank drops become
                // "n/a", the same marker that onActivityResult and the suggestion click listener
                // turn back into 35 drops.
                if (flavourNameInput.getText().toString().equals("")) {
                    Toast.makeText(context, R.string.enter_flavor_name, Toast.LENGTH_LONG).show();
                } else {
                    String density;
                    String drops;
                    if (flavourDensityLayout.getEditText().getText().toString().trim().isEmpty()) {
                        density = "1.0";
                    } else {
                        density = flavourDensityLayout.getEditText().getText().toString().trim();
                    }
                    if (dropsInMlLayout.getEditText().getText().toString().trim().isEmpty()) {
                        drops = "n/a";
                    } else {
                        drops = dropsInMlLayout.getEditText().getText().toString().trim();
                    }
                    final FlavourModel flavour = new FlavourModel(
                            getString(R.string.favourites),
                            flavourNameInput.getText().toString(), density, drops);
                    // The model is inserted through flavourDao, then the adapter is rebuilt from the
                    // database so the new favourite appears among the suggestions at once.
                    flavourDao.insert(flavour);
                    flavourNameInput.setAdapter(
                            new FlavoursArrayAdapter(this, R.layout.autocomplete_dropdown_item, buildFlavourItems()));
                    Toast.makeText(context, R.string.flavor_added_to_favorites, Toast.LENGTH_LONG).show();
                }
                break;
            default:
        }
    }

    /**
     * Handles only request 1 with RESULT_OK. When a "name" extra is present, the "drops" and
     * "density" extras are read too and must not be null; "n/a" turns into 35 drops per ml and
     * density 1.0. A true "flavoursUpdated" rebuilds the suggestion list.
     */
    @Override
    @SuppressLint("SetTextI18n")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (data.getStringExtra("name") != null) {
                        flavourNameInput.setText(data.getStringExtra("name"));
                        if (!data.getStringExtra("drops").equals("n/a")) {
                            dropsInMlLayout.getEditText().setText(data.getStringExtra("drops"));
                        } else {
                            dropsInMlLayout.getEditText().setText("35");
                        }
                        if (!data.getStringExtra("density").equals("n/a")) {
                            flavourDensityLayout.getEditText().setText(data.getStringExtra("density"));
                        } else {
                            flavourDensityLayout.getEditText().setText("1.0");
                        }
                    }
                    if (data.getBooleanExtra("flavoursUpdated", false)) {
                        flavourNameInput.setAdapter(
                                new FlavoursArrayAdapter(this, R.layout.autocomplete_dropdown_item, buildFlavourItems()));
                    }
                }
            }
        }
    }

    /**
     * Back reports RESULT_OK if any save in this session succeeded, so the caller can reload;
     * otherwise it reports RESULT_CANCELED. The toolbar home button does the same.
     */
    @Override
    public void onBackPressed() {
        final Intent resultIntent = new Intent();
        if (isRecipeEdited) {
            setResult(RESULT_OK, resultIntent);
        } else {
            setResult(RESULT_CANCELED, resultIntent);
        }
        finish();
    }

    /**
     * Always reports RESULT_CANCELED, even after an earlier successful save in this session.
     */
    public void onCancelClick(View view) {
        final Intent resultIntent = new Intent();
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    /**
     * Loads the banner again, with the same size value, after each configuration change this
     * activity receives here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adHelper.loadAd(AdSize.SMART_BANNER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(LocaleUtils.appThemeNoDrawer);
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        setContentView(R.layout.recipe_editor_activity_layout);
        // Phones are locked to portrait; tablets keep free rotation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        adHelper = new AdViewHelper(this, (LinearLayout) findViewById(R.id.recipeEditorLinearLayout));
        savedViewsArrayEditor = new ArrayList<>();
        bindViews();
        // Holds the stashed amounts of up to 80 rows while the drops mode is active.
        percentAmounts = new Double[80];
        flavourValuesByName = new ConcurrentHashMap<>();
        context = this;
        setupToolbar();
        setupPickerCalculators();
        Helper.applyKeepScreenOn(this);
        intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            loadPreset();
        }
        billingHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingHelper.startSetup(billingHelper, this);
    }

    /**
     * Keeps the checkbox in step with an isExpertModeEnabled value restored from state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recipe_editor_menu, menu);
        if (isExpertModeEnabled) {
            menu.findItem(R.id.expertModeEditor).setChecked(true);
        }
        return true;
    }

    /**
     * The clicked button's parent is the row. If the row's current name is not a map key, for
     * example because it was edited after being added, validateAndUpdateRows first re-keys the map
     * by tag so the remove below can find it. The list index is taken before removeView, while
     * indexOfChild still finds the row.
     */
    public void onDeleteClick(View view) {
        final ViewGroup row = (ViewGroup) view.getParent();
        final TextInputLayout rowNameLayout = (TextInputLayout) ((ViewGroup)view.getParent()).
                findViewById(R.id.etNameRecipeRow);
        if (!flavourValuesByName.containsKey(rowNameLayout.getEditText().getText().toString())) {
            validateAndUpdateRows();
        }
        // Removal is by the name the row shows now, which matches a key once the re-sync above has
        // run.
        flavourValuesByName.remove(rowNameLayout.getEditText().getText().toString());
        // Amounts stashed for the percent switch move up with the rows below this one.
        final int rowIndex = flavourTable.indexOfChild(row);
        System.arraycopy(percentAmounts, rowIndex + 1, percentAmounts, rowIndex, percentAmounts.length - rowIndex - 1);
        // The list position matches the table position only while both were filled in the same
        // order, which every row-building path here keeps.
        if (savedViewsArrayEditor.size() > 0){
            savedViewsArrayEditor.remove(flavourTable.indexOfChild(row));
        }
        flavourTable.removeView((View) view.getParent());
    }

    /**
     * The ad is destroyed first. Billing disposal errors are printed rather than rethrown, and the
     * helper is cleared afterwards.
     */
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

    /**
     * The checkbox state before toggling picks the branch. Turning expert mode on shows the
     * density input, lets the strength go up to 1000 and opens every row's second line. Turning it
     * off reverses that, and SeekBar clamps a progress above 100 to the new max.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.expertModeEditor:
                if (!menuItem.isChecked()) {
                    flavourDensityLayout.setVisibility(View.VISIBLE);
                    isExpertModeEnabled = true;
                    nicotineStrengthSeekBar.setMax(1000);
                    menuItem.setChecked(true);
                    if (flavourTable.getChildCount() > 0) {
                        setExpertRowsVisible(true);
                    }
                } else {
                    menuItem.setChecked(false);
                    flavourDensityLayout.setVisibility(View.GONE);
                    nicotineStrengthSeekBar.setMax(100);
                    isExpertModeEnabled = false;
                    if (flavourTable.getChildCount() > 0) {
                        setExpertRowsVisible(false);
                    }
                }
                return true;
            case android.R.id.home:
                final Intent resultIntent = new Intent();
                if (isRecipeEdited) {
                    setResult(RESULT_OK, resultIntent);
                } else {
                    setResult(RESULT_CANCELED, resultIntent);
                }
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        adHelper.pause();
        super.onPause();
    }

    /**
     * Runs after onCreate, which on recreation may already have built rows through loadPreset, so
     * the table is emptied first and rebuilt from the list written by onSaveInstanceState. Each
     * rebuilt row also goes back into flavourValuesByName. After that come the per-index row
     * texts, the expert mode layout, and the fixed inputs and pickers.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        flavourTable.removeAllViews();
        savedViewsArrayEditor =
                savedInstanceState.getParcelableArrayList("savedViewsArrayEditor");
        // Each stored model refills one row through the getters mapped below: name, tag, amount,
        // density, drops and PG text. The five numbers are then parsed again from those texts.
        for (final UserFlavourModel item : savedViewsArrayEditor) {
            currentRow = (LinearLayout) getLayoutInflater().inflate(
                    R.layout.recipe_editor_row, flavourTable, false);
            nameLayout = (TextInputLayout) currentRow.findViewById(R.id.etNameRecipeRow);
            amountLayout = (TextInputLayout) currentRow.findViewById(R.id.etAmountRecipeRow);
            densityLayout = (TextInputLayout) currentRow.findViewById(R.id.etDensityRecipeRow);
            dropsLayout = (TextInputLayout) currentRow.findViewById(R.id.etDropsInMlRow);
            pgPercentLayout = (TextInputLayout) currentRow.findViewById(R.id.etPgRercentRecipeRow);
            amountLayout.getEditText().addTextChangedListener(
                    new TextInputLayoutManager(this, amountLayout));
            pgPercentLayout.getEditText().addTextChangedListener(
                    new TextInputLayoutManager(this, pgPercentLayout));
            densityLayout.getEditText().addTextChangedListener(
                    new TextInputLayoutManager(this, densityLayout));
            nameLayout.getEditText().setText(item.getFlavourName());
            nameLayout.setTag(Double.parseDouble(item.getTag()));
            amountLayout.getEditText().setText(item.getAmount());
            densityLayout.getEditText().setText(item.getDensity());
            dropsLayout.getEditText().setText(item.getDropsPerMl());
            pgPercentLayout.getEditText().setText(item.getPgPercent());
            densityLayout.getEditText().setFilters(new InputFilter[] {densityFilter});
            pgPercentLayout.getEditText().setFilters(new InputFilter[] {pgPercentFilter});
            dropsLayout.getEditText().setFilters(new InputFilter[] {dropsFilter});
            // Slots are rebuilt in the usual order, the model's tag included.
            final Double[] values = {
                    Double.parseDouble(amountLayout.getEditText().getText().toString()),
                    Double.parseDouble(pgPercentLayout.getEditText().getText().toString()),
                    Double.parseDouble(densityLayout.getEditText().getText().toString()),
                    Double.parseDouble(String.valueOf(item.getTag())),
                    Double.parseDouble(dropsLayout.getEditText().getText().toString())
            };
            // The hint follows the isPercent flag restored by Icepick.
            amountLayout.setHint(isPercent ? getString(R.string.amount_percent_editor) :
                    getString(R.string.amount_drops_editor));
            flavourValuesByName.put(nameLayout.getEditText().getText().toString(), values);
            flavourTable.addView(currentRow);
            // Clearing the inputs and moving focus to the table happens once per row; only the
            // last pass has any effect.
            flavourNameInput.setText("");
            flavourAmountLayout.getEditText().setText("");
            flavourTable.setFocusableInTouchMode(true);
            flavourTable.requestFocus();
        }
        // Row texts are then overwritten from the keys flavourName0, flavourAmount0 and so on. A
        // row whose nesting does not match makes a cast fail; the exception is printed and the
        // remaining rows are skipped.
        if (flavourTable.getChildCount() > 0) {
            try {
                for (int i = 0; i < flavourTable.getChildCount(); i++) {
                    final LinearLayout row1 = (LinearLayout) ((LinearLayout)
                            flavourTable.getChildAt(i)).getChildAt(0);
                    final LinearLayout firstRow = (LinearLayout) row1.getChildAt(0);
                    final LinearLayout secondRow = (LinearLayout) row1.getChildAt(1);
                    ((TextInputLayout) firstRow.
                            getChildAt(0)).getEditText().setText(savedInstanceState.
                            getString("flavourName" + i));
                    ((TextInputLayout) firstRow.
                            getChildAt(1)).getEditText().setText(savedInstanceState.
                            getString("flavourAmount" + i));
                    ((TextInputLayout) secondRow.
                            getChildAt(0)).getEditText().setText(savedInstanceState.
                            getString("flavourPgPercent" + i));
                    ((TextInputLayout) secondRow.
                            getChildAt(1)).getEditText().setText(savedInstanceState.
                            getString("flavourDrops" + i));
                    ((TextInputLayout) secondRow.
                            getChildAt(2)).getEditText().setText(savedInstanceState.
                            getString("flavourDensity" + i));
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        if (isExpertModeEnabled) {
            flavourDensityLayout.setVisibility(View.VISIBLE);
            nicotineStrengthSeekBar.setMax(1000);
            if (flavourTable.getChildCount() > 0) {
                setExpertRowsVisible(true);
            }
        }
        // Fixed inputs come back from the keys written in onSaveInstanceState. The seek bar
        // progress key holds the number parsed from the strength text, not the bar's own progress.
        presetNameLayout.getEditText().setText(savedInstanceState.getString("nameRecipe"));
        nicotineStrengthText.setText(savedInstanceState.getString("tvNicotineStrangeEditor"));
        amountBaseInput.setText(savedInstanceState.getString("etAmountBaseEditor"));
        nicotineBaseInput.setText(savedInstanceState.getString("etNicotineBaseEditor"));
        flavourNameInput.setText(savedInstanceState.getString("etFlavorNameEditor"));
        flavourAmountLayout.getEditText().setText(savedInstanceState.getString("etFlavorAmountEditor"));
        dropsInMlLayout.getEditText().setText(savedInstanceState.getString("etDropsAmountEditor"));
        pgInFlavourLayout.getEditText().setText(savedInstanceState.getString("etPgInFlavourEditor"));
        flavourDensityLayout.getEditText().setText(savedInstanceState.getString("etFlavourDensityEditor"));
        nicotineStrengthSeekBar.setProgress(savedInstanceState.getInt("savedSeekBarNicotineStrangeProgressEditor"));
        pgNicotinePicker.setValue(savedInstanceState.getInt("savedSeekBarPGnicotineProgressEditor"));
        vgNicotinePicker.setValue(savedInstanceState.getInt("savedSeekBarVGnicotineProgressEditor"));
        adNicotinePicker.setValue(savedInstanceState.getInt("savedSeekBarADnicotineProgressEditor"));
        pgBasePicker.setValue(savedInstanceState.getInt("savedSeekBarPGbaseProgressEditor"));
        vgBasePicker.setValue(savedInstanceState.getInt("savedSeekBarVGbaseProgressEditor"));
        adBasePicker.setValue(savedInstanceState.getInt("savedSeekBarADbaseProgressEditor"));
    }

    @Override
    public void onResume() {
        super.onResume();
        adHelper.resume();
    }

    /**
     * An empty or refused recipe name shows a toast and saves nothing. Otherwise this
     * rebuilds flavourValuesByName from what the rows show now. The first invalid row shows a
     * toast, sets isResultSuccess to false and stops the walk. With no rows the loop does not run,
     * so the previous isResultSuccess decides whether savePresetChanges runs.
     */
    public void onSaveClick(View view) {
        // Clearing first drops the entries of rows that were deleted or renamed.
        flavourValuesByName.clear();
        TextInputLayout nameLayout = null;
        TextInputLayout amountLayout = null;
        TextInputLayout densityLayout = null;
        TextInputLayout dropsLayout = null;
        TextInputLayout pgPercentLayout = null;
        if (presetNameLayout.getEditText().getText().toString().isEmpty() || presetNameLayout.isErrorEnabled()) {
            Toast.makeText(this, R.string.enter_the_correct_values, Toast.LENGTH_SHORT).show();
            return;
        }
        for (int i = 0; i < flavourTable.getChildCount(); i++) {
            // row1 is the row's inner LinearLayout: child 0 holds name and amount, child 1 holds
            // PG, drops and density. The id checks below step through those fields in that order,
            // moving currentChild each time.
            LinearLayout row1 = (LinearLayout) ((LinearLayout) flavourTable.getChildAt(i)).getChildAt(0);
            LinearLayout row2 = (LinearLayout) row1.getChildAt(0);
            View currentChild = row2.getChildAt(0);
            if (currentChild instanceof TextInputLayout) {
                if (currentChild.getId() == R.id.etNameRecipeRow) {
                    nameLayout = (TextInputLayout) row2.findViewById(R.id. etNameRecipeRow);
                    currentChild = row2.getChildAt(1);
                }
                if (currentChild.getId() == R.id.etAmountRecipeRow) {
                    amountLayout = (TextInputLayout) row2.findViewById(R.id. etAmountRecipeRow);
                    row2 = (LinearLayout) row1.getChildAt(1);
                    currentChild = row2.getChildAt(0);
                }
                if (currentChild.getId() == R.id.etPgRercentRecipeRow) {
                    pgPercentLayout = (TextInputLayout) row2.findViewById(
                            R.id.etPgRercentRecipeRow);
                    currentChild = row2.getChildAt(1);
                }
                if (currentChild.getId() == R.id.etDropsInMlRow) {
                    dropsLayout = (TextInputLayout) row2.findViewById(
                            R.id.etDropsInMlRow);
                    currentChild = row2.getChildAt(2);
                }
                if (currentChild.getId() == R.id.etDensityRecipeRow) {
                    densityLayout = (TextInputLayout) row2.findViewById(
                            R.id.etDensityRecipeRow);
                }
            }
            // A row is refused when any of its five layouts shows an error, when a text is empty,
            // or when amount or density is zero.
            if (nameLayout.isErrorEnabled() || amountLayout.isErrorEnabled() ||
                    densityLayout.isErrorEnabled() || pgPercentLayout.isErrorEnabled() ||
                    dropsLayout.isErrorEnabled() || nameLayout.getEditText().getText().toString().isEmpty() ||
                    amountLayout.getEditText().getText().toString().isEmpty() ||
                    densityLayout.getEditText().getText().toString().isEmpty() ||
                    pgPercentLayout.getEditText().getText().toString().isEmpty() ||
                    dropsLayout.getEditText().getText().toString().isEmpty() ||
                    Double.parseDouble(amountLayout.getEditText().getText().toString()) == 0 ||
                    Double.parseDouble(densityLayout.getEditText().getText().toString()) == 0) {
                Toast.makeText(this, R.string.enter_the_correct_values, Toast.LENGTH_SHORT).show();
                isResultSuccess = false;
                break;
            } else {
                // Same slot order as everywhere: amount, PG percent, density, tag from the name
                // field, drops per ml. For example, amount 5, PG 100, density 1.05, tag 115 and
                // drops 35 give {5.0, 100.0, 1.05, 115.0, 35.0}.
                final Double[] values = {
                        Double.parseDouble(amountLayout.getEditText().getText().toString()),
                        Double.parseDouble(pgPercentLayout.getEditText().getText().toString()),
                        Double.parseDouble(densityLayout.getEditText().getText().toString()),
                        Double.parseDouble(String.valueOf(nameLayout.getTag())),
                        Double.parseDouble(dropsLayout.getEditText().getText().toString())
                };
                flavourValuesByName.put(nameLayout.getEditText().getText().toString(), values);
                isResultSuccess = true;
            }
        }
        if (isResultSuccess) {
            savePresetChanges();
        }
    }

    /**
     * The preferences are held in a one-element array so the dialog's click listener, which can
     * only capture effectively final locals, can still swap in the renamed file. An unchanged name
     * saves straight away. A changed name renames the old preferences XML to the new name when no
     * file of that name exists. Otherwise a dialog asks first.
     */
    @SuppressLint("CommitPrefEdits")
    private void savePresetChanges() {
        final SharedPreferences[] presetPrefs =
                new SharedPreferences[]{getSharedPreferences("userpreset_" + presetName, MODE_PRIVATE)};
        if (!presetNameLayout.getEditText().getText().toString().equals(presetName)) {
            final File newRecipe = new File("data/data/com.renvator.vapeassistant" +
                    "//shared_prefs/userpreset_" +
                    presetNameLayout.getEditText().getText().toString() + ".xml");
            final File oldRecipe = new File("data/data/com.renvator.vapeassistant" +
                    "//shared_prefs/userpreset_" + presetName + ".xml");
            if (!newRecipe.exists()) {
                oldRecipe.renameTo(newRecipe);
                presetName = presetNameLayout.getEditText().getText().toString();
                presetPrefs[0] = getSharedPreferences( "userpreset_" +
                        presetNameLayout.getEditText().getText().toString(), MODE_PRIVATE);
            } else {
                final LinearLayout dialogLayout = (LinearLayout) getLayoutInflater().inflate(
                        R.layout.custom_title_ad_recipe_warning, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this,
                        LocaleUtils.alertDialogStyle);
                builder.setCustomTitle(dialogLayout);
                builder.setMessage(R.string.recipe_exists_warning);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        oldRecipe.renameTo(newRecipe);
                        presetName = presetNameLayout.getEditText().getText().toString();
                        presetPrefs[0] = getSharedPreferences("userpreset_" +
                                presetNameLayout.getEditText().getText().toString(), MODE_PRIVATE);
                        saveUserPreset(presetPrefs);
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
                // Returning here means the save below runs only from the dialog's yes handler,
                // never before the user answers.
                return;
            }
        }
        saveUserPreset(presetPrefs);
    }

    /**
     * Keeps the three category entries and the note across a full clear, then writes every
     * setting and one string per flavour. Strength, base amount and nicotine amount are parsed
     * from the text fields. A parse failure shows the error toast and leaves the file and
     * isRecipeEdited as they were.
     */
    private void saveUserPreset(SharedPreferences[] presetPrefs) {
        final String categoryNameSaved = presetPrefs[0].getString(
                "categoryName", "");
        final String categoryBtnColor = presetPrefs[0].getString(
                "categoryBtnColor", "0");
        final String categoryTextColor = presetPrefs[0].getString(
                "categoryTextColor", "0");
        // a null note, when there is none, removes the key again
        final String note = presetPrefs[0].getString("note", null);
        try {
            // Settings keys: strength parsed from the text view, the six picker values, base
            // amount as an int, nicotine amount as a float, and the isPercent mode. Clearing in
            // the same edit removes flavour keys that no longer exist in flavourValuesByName.
            presetPrefs[0].edit().clear().putString("categoryName", categoryNameSaved)
                    .putString("categoryBtnColor", categoryBtnColor)
                    .putString("categoryTextColor", categoryTextColor)
                    .putString("note", note)
                    .putInt("nicotineStrange", Integer.parseInt(nicotineStrengthText.getText().toString()))
                    .putInt("vgBase", vgBasePicker.getValue())
                    .putInt("pgBase", pgBasePicker.getValue())
                    .putInt("adBase", adBasePicker.getValue())
                    .putInt("vgNicotine", vgNicotinePicker.getValue())
                    .putInt("pgNicotine", pgNicotinePicker.getValue())
                    .putInt("adNicotine", adNicotinePicker.getValue())
                    .putInt("amountBase", Integer.parseInt(amountBaseInput.getText().toString()))
                    .putFloat("amountNicotine", Float.parseFloat(nicotineBaseInput.getText().toString()))
                    .putBoolean("isPercent", isPercent).apply();
            // Each flavour is stored under its name as Arrays.toString of its array, for example
            // "[5.0, 100.0, 1.05, 115.0, 35.0]". loadPreset reads that back with a number pattern.
            if (flavourValuesByName.size() != 0) {
                for (final Map.Entry<String, Double[]> flavour : flavourValuesByName.entrySet()) {
                    presetPrefs[0].edit().putString(flavour.getKey(),
                            Arrays.toString(flavour.getValue())).apply();
                }
            }
            isRecipeEdited = true;
            Toast.makeText(this, R.string.changes_saved, Toast.LENGTH_SHORT).show();
        }catch (final Exception ignored) {
            Toast.makeText(this, R.string.enter_the_correct_values, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the fixed inputs, the picker values and the row list. Each row's five texts go under
     * keys ending in the row index, using the same nesting walk that onRestoreInstanceState
     * reverses. The strength text must parse as an integer here.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("savedSeekBarNicotineStrangeProgressEditor",
                Integer.parseInt(nicotineStrengthText.getText().toString()));
        savedInstanceState.putInt("savedSeekBarPGnicotineProgressEditor",
                pgNicotinePicker.getValue());
        savedInstanceState.putInt("savedSeekBarVGnicotineProgressEditor",
                vgNicotinePicker.getValue());
        savedInstanceState.putInt("savedSeekBarADnicotineProgressEditor",
                adNicotinePicker.getValue());
        savedInstanceState.putInt("savedSeekBarPGbaseProgressEditor",
                pgBasePicker.getValue());
        savedInstanceState.putInt("savedSeekBarVGbaseProgressEditor",
                vgBasePicker.getValue());
        savedInstanceState.putInt("savedSeekBarADbaseProgressEditor",
                adBasePicker.getValue());
        savedInstanceState.putString("nameRecipe", presetNameLayout.getEditText().getText().toString());
        savedInstanceState.putString("tvNicotineStrangeEditor", nicotineStrengthText.getText().toString());
        savedInstanceState.putString("etAmountBaseEditor", amountBaseInput.getText().toString());
        savedInstanceState.putString("etNicotineBaseEditor", nicotineBaseInput.getText().toString());
        savedInstanceState.putString("etFlavorNameEditor", flavourNameInput.getText().toString());
        savedInstanceState.putString("etFlavorAmountEditor", flavourAmountLayout.getEditText().getText().toString());
        savedInstanceState.putString("etDropsAmountEditor", dropsInMlLayout.getEditText().getText().toString());
        savedInstanceState.putString("etPgInFlavourEditor", pgInFlavourLayout.getEditText().getText().toString());
        savedInstanceState.putString("etFlavourDensityEditor", flavourDensityLayout.getEditText().getText().toString());
        savedInstanceState.putParcelableArrayList("savedViewsArrayEditor", savedViewsArrayEditor);
        if (flavourTable.getChildCount() > 0) {
            try {
                for (int i = 0; i < flavourTable.getChildCount(); i++) {
                    final LinearLayout row1 = (LinearLayout) ((LinearLayout)
                            flavourTable.getChildAt(i)).getChildAt(0);
                    final LinearLayout firstRow = (LinearLayout) row1.getChildAt(0);
                    final LinearLayout secondRow = (LinearLayout) row1.getChildAt(1);
                    final TextInputLayout etName = (TextInputLayout) firstRow.getChildAt(0);
                    savedInstanceState.putString("flavourName" + i,
                            etName.getEditText().getText().toString());
                    final TextInputLayout etAmount = (TextInputLayout) firstRow.getChildAt(1);
                    savedInstanceState.putString("flavourAmount" + i,
                            etAmount.getEditText().getText().toString());
                    final TextInputLayout etPG = (TextInputLayout) secondRow.getChildAt(0);
                    savedInstanceState.putString("flavourPgPercent" + i,
                            etPG.getEditText().getText().toString());
                    final TextInputLayout etDrops = (TextInputLayout) secondRow.getChildAt(1);
                    savedInstanceState.putString("flavourDrops" + i,
                            etDrops.getEditText().getText().toString());
                    final TextInputLayout etDensity = (TextInputLayout) secondRow.getChildAt(2);
                    savedInstanceState.putString("flavourDensity" + i,
                            etDensity.getEditText().getText().toString());
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        // Icepick adds the @State fields to the same bundle before super stores the view
        // hierarchy.
        Icepick.saveInstanceState(this, savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Reads the preset named by the "preset" extra. Setting keys are recognised through
     * RecipesActivity.excludedKeys after Helper.addExportKeys, and every other entry is a flavour
     * whose stored string is parsed into numbers. Flavours pass through Helper.sortMapByTag, and
     * rows are built in the returned map's order. A NullPointerException anywhere stops the load
     * and clears intentExtras; rows already added stay.
     */
    private void loadPreset() {
        try {
            presetName = intentExtras.getString("preset");
            presetNameLayout.getEditText().setText(presetName);
            final SharedPreferences presetValues = getSharedPreferences(
                    "userpreset_" + presetName, MODE_PRIVATE);
            // A stored strength above 100 needs the larger max first, or setProgress would be
            // clamped to the current max.
            if (presetValues.getInt("nicotineStrange", 0) > 100) {
                nicotineStrengthSeekBar.setMax(1000);
            }
            nicotineStrengthSeekBar.setProgress(presetValues.getInt("nicotineStrange", 0));
            nicotineStrengthText.setText(String.valueOf(presetValues.getInt("nicotineStrange", 0)));
            vgNicotinePicker.setValue(presetValues.getInt("vgNicotine", 0));
            pgNicotinePicker.setValue(presetValues.getInt("pgNicotine", 0));
            adNicotinePicker.setValue(presetValues.getInt("adNicotine", 0));
            vgBasePicker.setValue(presetValues.getInt("vgBase", 0));
            pgBasePicker.setValue(presetValues.getInt("pgBase", 0));
            adBasePicker.setValue(presetValues.getInt("adBase", 0));
            amountBaseInput.setText(String.valueOf(presetValues.getInt("amountBase", 0)));
            // Whole nicotine amounts show without a fraction: 3.0 shows "3", while 3.5 shows
            // "3.5".
            if (presetValues.getFloat("amountNicotine", 0) % 1 == 0) {
                nicotineBaseInput.setText(String.valueOf((int) presetValues.getFloat("amountNicotine", 0)));
            } else {
                nicotineBaseInput.setText(String.valueOf(presetValues.getFloat("amountNicotine", 0)));
            }
            final ArrayList<String> exportKeys = RecipesActivity.excludedKeys;
            Helper.addExportKeys(exportKeys);
            final HashMap<String, ?> presetItems = (HashMap<String, ?>) presetValues.getAll();
            // A non-empty file uses its isPercent flag, defaulting to drops, to choose the radio
            // button and isPercent. An empty file only checks percent.
            if (presetItems.size() != 0 && presetValues.getBoolean("isPercent", false)) {
                percentRadio.setChecked(true);
                dropRadio.setChecked(false);
                isPercent = true;
            } else if (presetItems.size() != 0 && !presetValues.getBoolean("isPercent", false)) {
                percentRadio.setChecked(false);
                dropRadio.setChecked(true);
                isPercent = false;
            } else if (presetItems.size() == 0) {
                percentRadio.setChecked(true);
            }
            final HashMap<String, Double[]> flavoursByName = new HashMap<>();
            final Iterator<? extends Map.Entry<String, ?>> presetItemsIterator = presetItems.entrySet().iterator();
            while (presetItemsIterator.hasNext()) {
                final Map.Entry<String, ?> savedPreset = presetItemsIterator.next();
                // Setting keys are dropped through the iterator's remove; every other key is
                // treated as a flavour name.
                if (exportKeys.contains(savedPreset.getKey())) {
                    presetItemsIterator.remove();
                } else {
                    // The counter rises before this flavour's tag is computed, so with the counter
                    // starting at 0 the first short entry gets 116.0.
                    flavourTag += 1;
                    final List<Double> values = new ArrayList<>();
                    // The pattern picks each number out of the stored text, so "[5.0, 100.0, 1.05,
                    // 115.0, 35.0]" yields five values.
                    final Matcher matcher = Pattern.compile("[-]?[0-9]+(.[0-9]+)?").
                            matcher(String.valueOf(savedPreset.getValue()));
                    while (matcher.find()) {
                        values.add(Double.valueOf(matcher.group()));
                    }
                    // toArray into a length-5 array leaves unfilled slots null when fewer than
                    // five numbers were found: "[5.0, 100.0]" gives {5.0, 100.0, null, null,
                    // null}. More than five numbers give a longer array.
                    final Double[] config = values.toArray(new Double[5]);
                    // For short entries, density defaults to 1, drops per ml to 35, and the tag is
                    // set to flavourTag + 115.
                    if (values.size() < 5) {
                        switch (config.length) {
                            case 5:
                                if (config[2] == null) {
                                    config[2] = 1D;
                                }
                                config [3] = flavourTag + 115;
                                if (config[4] == null) {
                                    config [4] = 35D;
                                }
                                break;
                            case 4:
                                if (config[2] == null) {
                                    config[2] = 1D;
                                }
                                config [3] = flavourTag + 115;
                                config [4] = 35D;
                                break;
                            case 3:
                                if (config[2] == null) {
                                    config[2] = 1D;
                                }
                                config [3] = flavourTag + 115;
                                config [4] = 35D;
                                break;
                            case 2:
                                config[2] = 1D;
                                config [3] = flavourTag + 115;
                                config [4] = 35D;
                                break;
                            default:
                                break;
                        }
                    }
                    // Entries with five or more numbers keep slot 3 as stored, so a saved tag
                    // survives a reload.
                    flavoursByName.put(savedPreset.getKey(), config);
                }
            }
            // Rows are added in the iteration order of the map returned here.
            final Map<String, Double[]> flavoursByTag = Helper.sortMapByTag(flavoursByName);
            final Iterator<Map.Entry<String, Double[]>> flavoursIterator = flavoursByTag.entrySet().iterator();
            while (flavoursIterator.hasNext()) {
                final Map.Entry<String, Double[]> presetItem = flavoursIterator.next();
                currentRow = (LinearLayout) getLayoutInflater().inflate(R.layout.recipe_editor_row, flavourTable, false);
                nameLayout = (TextInputLayout) currentRow.findViewById(R.id.etNameRecipeRow);
                amountLayout = (TextInputLayout) currentRow.findViewById(R.id.etAmountRecipeRow);
                pgPercentLayout = (TextInputLayout) currentRow.findViewById(R.id.etPgRercentRecipeRow);
                dropsLayout = (TextInputLayout) currentRow.findViewById(R.id.etDropsInMlRow);
                densityLayout = (TextInputLayout) currentRow.findViewById(R.id.etDensityRecipeRow);
                final Double[] values = presetItem.getValue();
                // Nulls are replaced the same way as above. The row's name layout is tagged with
                // slot 3 so validateAndUpdateRows can match the row to its map entry.
                switch (values.length) { // fill in missing density, tag and drops values
                    case 5:
                        if (values[2] == null) {
                            values[2] = 1D;
                        }
                        if (values[3] == null) {
                            values[3] = flavourTag + 115;
                        }
                        nameLayout.setTag(values[3]);
                        if (values[4] == null) {
                            values[4] = 35D;
                        }
                        break;
                    case 4:
                        if (values[2] == null) {
                            values[2] = 1D;
                        }
                        if (values[3] == null) {
                            values[3] = flavourTag + 115;
                        }
                        nameLayout.setTag(values[3]);
                        values[4] = 35D;
                        break;
                    case 3:
                        if (values[2] == null) {
                            values[2] = 1D;
                        }
                        if (values[3] == null) {
                            values[3] = flavourTag + 115;
                        }
                        nameLayout.setTag(values[3]);
                        values[4] = 35D;
                        break;
                    case 2:
                        values[2] = 1D;
                        if (values[3] == null) {
                            values[3] = flavourTag + 115;
                        }
                        nameLayout.setTag(values[3]);
                        values[4] = 35D;
                        break;
                    default:
                        break;
                }
                // After this loop the counter is past every tag given to short entries above: with
                // n flavours the highest such tag is n + 115 and the counter reaches 2n. Rows
                // added later therefore get new tags.
                flavourTag += 1;
                nameLayout.getEditText().setText(String.valueOf(presetItem.getKey()));
                // PG percent is shown rounded to a whole number, so 50.0 shows as "50". The amount
                // drops a zero fraction: 5.0 shows as "5" but 2.5 as "2.5".
                pgPercentLayout.getEditText().setText(String.valueOf(String.format(Locale.US, "%.0f", values[1])));
                dropsLayout.getEditText().setText(String.valueOf(values[4]));
                densityLayout.getEditText().setText(
                        values.length == 2 ? String.valueOf(1D) : String.valueOf(values[2]));
                amountLayout.getEditText().setText(values[0] % 1 == 0 ?
                        String.valueOf(String.format(Locale.US, "%.0f", values[0])) :
                        String.valueOf(values[0]));
                // Filters are attached after the texts are set, so loaded values are shown even
                // when they lie outside the ranges the filters enforce on later typing.
                densityLayout.getEditText().setFilters(new InputFilter[]{densityFilter});
                pgPercentLayout.getEditText().setFilters(new InputFilter[]{ pgPercentFilter});
                dropsLayout.getEditText().setFilters(new InputFilter[]{dropsFilter});
                amountLayout.getEditText().addTextChangedListener(
                        new TextInputLayoutManager(this, amountLayout));
                pgPercentLayout.getEditText().addTextChangedListener(
                        new TextInputLayoutManager(this, pgPercentLayout));
                densityLayout.getEditText().addTextChangedListener(
                        new TextInputLayoutManager(this, densityLayout));
                // The hint follows the stored isPercent flag, defaulting to percent.
                amountLayout.setHint(presetValues.getBoolean("isPercent", true) ?
                        getString(R.string.amount_percent_editor) :
                        getString(R.string.amount_drops_editor));
                flavourTable.addView(currentRow);
                // The same array object goes into the map, so the map holds these filled-in
                // defaults too.
                flavourValuesByName.put(String.valueOf(presetItem.getKey()), values);
                savedViewsArrayEditor.add(
                        new UserFlavourModel(
                                String.valueOf(presetItem.getKey()), values[0] % 1 == 0 ?
                                String.valueOf(String.format(Locale.US, "%.0f", values[0])) :
                                String.valueOf(values[0]), String.valueOf(String.format(
                                        Locale.US, "%.0f", values[1])),
                                values.length == 2 ? String.valueOf(1D) :
                                        String.valueOf(values[2]), String.valueOf(values[3]),
                                String.valueOf(values[4])));
            }
        } catch (NullPointerException e) {
            intentExtras = null;
        }
    }

    /**
     * Expert mode shows a row's second line (PG, drops, density) and bolds the name field's
     * typeface; leaving expert mode hides that line with GONE. Only a child with id llSecondRow is
     * touched.
     */
    private void setExpertRowsVisible(final boolean isVisible) {
        for (int i = 0; i < flavourTable.getChildCount(); i++) {
            final LinearLayout row1 = (LinearLayout) ((LinearLayout)
                    flavourTable.getChildAt(i)).getChildAt(0);
            final LinearLayout row2 = (LinearLayout) row1.getChildAt(0);
            final TextInputLayout mainElement = (TextInputLayout) row2.getChildAt(0);
            mainElement.setTypeface(isVisible ? Typeface.defaultFromStyle(Typeface.BOLD) :
                    Typeface.defaultFromStyle(Typeface.NORMAL));
            if (row1.getChildAt(1) instanceof LinearLayout &&
                    row1.getChildAt(1).getId() == R.id.llSecondRow) {
                if (isVisible) {
                    if (row1.getChildAt(1).getVisibility() != View.VISIBLE) {
                        row1.getChildAt(1).setVisibility(View.VISIBLE);
                    }
                } else {
                    row1.getChildAt(1).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Adds one row from the input fields. All five inputs must be filled and PG must be at most
     * 100, and a name already in flavourValuesByName is refused. The new row gets tag flavourTag +
     * 115, and its values go into the map with a model in savedViewsArrayEditor. The name and
     * amount inputs are cleared, while PG, drops and density stay for the next flavour.
     */
    private void addFlavourFromInputs() {
        if (flavourAmountLayout.getEditText().getText().toString().equals("") ||
                flavourNameInput.getText().toString().equals("") ||
                pgInFlavourLayout.getEditText().getText().toString().equals("") ||
                dropsInMlLayout.getEditText().getText().toString().equals("") ||
                flavourDensityLayout.getEditText().getText().toString().equals("")) {
            Toast.makeText(context, R.string.complete_data_of_flavor, Toast.LENGTH_LONG).show();
        } else if (Integer.valueOf(pgInFlavourLayout.getEditText().getText().toString()) > 100) {
            Toast.makeText(context, R.string.too_much_pg_in_flavour, Toast.LENGTH_LONG).show();
        } else {
            // The duplicate check compares the exact name text, so names differing in case or
            // spacing count as different flavours.
            if (!flavourValuesByName.containsKey(flavourNameInput.getText().toString())) {
                currentRow = (LinearLayout) getLayoutInflater().inflate(
                        R.layout.recipe_editor_row, flavourTable, false);
                nameLayout = (TextInputLayout) currentRow.findViewById(R.id.etNameRecipeRow);
                amountLayout = (TextInputLayout) currentRow.findViewById(R.id.etAmountRecipeRow);
                densityLayout = (TextInputLayout) currentRow.findViewById(R.id.etDensityRecipeRow);
                dropsLayout = (TextInputLayout) currentRow.findViewById(R.id.etDropsInMlRow);
                pgPercentLayout = (TextInputLayout) currentRow.findViewById(R.id.etPgRercentRecipeRow);
                amountLayout.getEditText().addTextChangedListener(
                        new TextInputLayoutManager(this, amountLayout));
                pgPercentLayout.getEditText().addTextChangedListener(
                        new TextInputLayoutManager(this, pgPercentLayout));
                densityLayout.getEditText().addTextChangedListener(
                        new TextInputLayoutManager(this, densityLayout));
                nameLayout.getEditText().setText(flavourNameInput.getText().toString());
                amountLayout.getEditText().setText(flavourAmountLayout.getEditText().getText().toString());
                densityLayout.getEditText().setText(flavourDensityLayout.getEditText().getText().toString());
                dropsLayout.getEditText().setText(dropsInMlLayout.getEditText().getText().toString());
                pgPercentLayout.getEditText().setText(pgInFlavourLayout.getEditText().getText().toString());
                densityLayout.getEditText().setFilters(new InputFilter[]{densityFilter});
                pgPercentLayout.getEditText().setFilters(new InputFilter[]{pgPercentFilter});
                dropsLayout.getEditText().setFilters(new InputFilter[]{dropsFilter});
                nameLayout.setTag(flavourTag + 115);
                flavourTag += 1;
                final double dropsValue;
                // Drops per ml falls back to 35 unless the field holds a positive number.
                if (dropsInMlLayout.getEditText().getText().toString().trim().length() > 0 &&
                        Double.parseDouble(dropsInMlLayout.getEditText().getText().toString()) > 0) {
                    dropsValue = Double.parseDouble(dropsInMlLayout.getEditText().getText().toString());
                } else {
                    dropsValue = 35;
                }
                final Double[] values = {
                        Double.parseDouble(amountLayout.getEditText().getText().toString()),
                        Double.parseDouble(pgPercentLayout.getEditText().getText().toString()),
                        Double.parseDouble(densityLayout.getEditText().getText().toString()),
                        Double.parseDouble(String.valueOf(nameLayout.getTag())),
                        dropsValue
                };
                amountLayout.setHint(isPercent ?
                        getString(R.string.amount_percent_editor) :
                        getString(R.string.amount_drops_editor));
                flavourValuesByName.put(nameLayout.getEditText().getText().toString(), values);
                savedViewsArrayEditor.add(new UserFlavourModel(
                        nameLayout.getEditText().getText().toString(),
                        amountLayout.getEditText().getText().toString(),
                        pgPercentLayout.getEditText().getText().toString(),
                        densityLayout.getEditText().getText().toString(),
                        String.valueOf(nameLayout.getTag()),
                        String.valueOf(dropsValue)
                ));
                flavourTable.addView(currentRow);
                // Reapplies expert visibility to every row so the new one matches the others.
                if (isExpertModeEnabled) {
                    setExpertRowsVisible(true);
                }
                flavourNameInput.setText("");
                flavourAmountLayout.getEditText().setText("");
            } else {
                Toast.makeText(context, R.string.flavor_already_in_list, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Brings flavourValuesByName back in line with the rows, matching each row to an entry by the
     * tag in slot 3 rather than by name. For each valid row, the entry with the same tag gets the
     * row's numbers if they differ, and is moved to the row's current name if that changed. The
     * first invalid row shows a toast and stops the walk.
     */
    private void validateAndUpdateRows() {
        TextInputLayout nameLayout = null;
        TextInputLayout amountLayout = null;
        TextInputLayout densityLayout = null;
        TextInputLayout dropsLayout = null;
        TextInputLayout pgPercentLayout = null;
        for (int i = 0; i < flavourTable.getChildCount(); i++) {
            LinearLayout row1 = (LinearLayout) ((LinearLayout) flavourTable.getChildAt(i)).getChildAt(0);
            LinearLayout row2 = (LinearLayout) row1.getChildAt(0);
            View currentChild = row2.getChildAt(0);
            if (currentChild instanceof TextInputLayout) {
                if (currentChild.getId() == R.id.etNameRecipeRow) {
                    nameLayout = (TextInputLayout) row2.findViewById(R.id. etNameRecipeRow);
                    currentChild = row2.getChildAt(1);
                }
                if (currentChild.getId() == R.id.etAmountRecipeRow) {
                    amountLayout = (TextInputLayout) row2.findViewById(R.id. etAmountRecipeRow);
                    row2 = (LinearLayout) row1.getChildAt(1);
                    currentChild = row2.getChildAt(0);
                }
                if (currentChild.getId() == R.id.etPgRercentRecipeRow) {
                    pgPercentLayout = (TextInputLayout) row2.findViewById(
                            R.id.etPgRercentRecipeRow);
                    currentChild = row2.getChildAt(1);
                }
                if (currentChild.getId() == R.id.etDropsInMlRow) {
                    dropsLayout = (TextInputLayout) row2.findViewById(
                            R.id.etDropsInMlRow);
                    currentChild = row2.getChildAt(2);
                }
                if (currentChild.getId() == R.id.etDensityRecipeRow) {
                    densityLayout = (TextInputLayout) row2.findViewById(
                            R.id.etDensityRecipeRow);
                }
            }
            if (nameLayout.isErrorEnabled() || amountLayout.isErrorEnabled() ||
                    densityLayout.isErrorEnabled() || pgPercentLayout.isErrorEnabled() ||
                    dropsLayout.isErrorEnabled() || nameLayout.getEditText().getText().toString().isEmpty() ||
                    amountLayout.getEditText().getText().toString().isEmpty() ||
                    densityLayout.getEditText().getText().toString().isEmpty() ||
                    pgPercentLayout.getEditText().getText().toString().isEmpty() ||
                    dropsLayout.getEditText().getText().toString().isEmpty() ||
                    Double.parseDouble(amountLayout.getEditText().getText().toString()) == 0 ||
                    Double.parseDouble(densityLayout.getEditText().getText().toString()) == 0) {
                Toast.makeText(this, R.string.enter_the_correct_values, Toast.LENGTH_SHORT).show();
                break;
            } else {
                // Each valid row is compared with every entry, so the work grows with rows times
                // entries.
                for (final Map.Entry<String, Double[]> flavour : flavourValuesByName.entrySet()) {
                    final Double[] currentFlavor = flavourValuesByName.get(flavour.getKey());
                    final double entryTag = currentFlavor[3];
                    final Double[] values = {
                            Double.parseDouble(amountLayout.getEditText().getText().toString()),
                            Double.parseDouble(pgPercentLayout.getEditText().getText().toString()),
                            Double.parseDouble(densityLayout.getEditText().getText().toString()),
                            Double.parseDouble(String.valueOf(nameLayout.getTag())),
                            Double.parseDouble(dropsLayout.getEditText().getText().toString())
                    };
                    // An untagged row takes the tag of the entry currently being compared.
                    if (nameLayout.getTag() == null){
                        nameLayout.setTag(currentFlavor[3]);
                    }
                    if (nameLayout.getTag().equals(entryTag)) {
                        if (!Arrays.equals(flavour.getValue(), values)) {
                            flavourValuesByName.put(flavour.getKey(), values);
                        }
                        // On a rename, the entry is put again under the new name with
                        // currentFlavor, the array read at the start of this pass.
                        if (!nameLayout.getEditText().getText().
                                toString().equals(flavour.getKey())) {
                            flavourValuesByName.remove(flavour.getKey());
                            flavourValuesByName.put(
                                    nameLayout.getEditText().getText().toString(), currentFlavor);
                        }
                    }
                }
            }
        }
    }

    /**
     * Inclusive and independent of argument order: isInRange(1, 100, 50) and isInRange(100, 1, 50)
     * are both true, while 0 and 101 fall outside.
     */
    private boolean isInRange(int minValue, int maxValue, int inputValue) {
        return maxValue > minValue ? inputValue >= minValue && inputValue <= maxValue :
                inputValue >= maxValue && inputValue <= minValue;
    }

    /**
     * Unit 0 (drops) moves each row's amount into percentAmounts at the row's index and empties the
     * field. Any other unit writes the stashed value back, so 10 comes back as "10.0"; a row never
     * stashed keeps its text. An amount whose layout shows an error, or whose text is empty, shows
     * a toast while switching to drops and stops the loop, leaving earlier rows already emptied.
     */
    private void setAmountUnit(byte unit){
        for (int i = 0; i < flavourTable.getChildCount(); i++) {
            LinearLayout row1 = (LinearLayout) ((LinearLayout) flavourTable.getChildAt(i)).getChildAt(0);
            LinearLayout row2 = (LinearLayout) row1.getChildAt(0);
            View currentChild = row2.getChildAt(1);
            if (currentChild instanceof TextInputLayout &&
                    currentChild.getId() == R.id.etAmountRecipeRow) {
                TextInputLayout amountLayout = (TextInputLayout) currentChild;
                if (unit == 0) {
                    if (amountLayout.isErrorEnabled() ||
                            amountLayout.getEditText().getText().toString().isEmpty()) {
                        Toast.makeText(this, R.string.enter_the_correct_values, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    percentAmounts[i] = Double.parseDouble(amountLayout.getEditText().getText().toString());
                    amountLayout.getEditText().setText("");
                    amountLayout.setHint(getString(R.string.amount_drops_editor));
                } else {
                    if (percentAmounts[i] != null) {
                        amountLayout.getEditText().setText(String.valueOf(percentAmounts[i]));
                    }
                    amountLayout.setHint(getString(R.string.amount_percent_editor));
                }
            }
        }
    }

    /**
     * Also assigns flavourDao from the application's DbHelper session, which other code here
     * relies on. Favourite entries are shown as the favourites label, " | " and the name, which is
     * why the suggestion click listener strips a prefix before querying.
     */
    private List<FlavourModelAdapter> buildFlavourItems() {
        flavourDao = ((DbHelper) getApplication()).getFlavoursSession().getFlavourModelDao();
        final QueryBuilder<FlavourModel> queryBuilder = flavourDao.queryBuilder();
        queryBuilder.orderDesc(FlavourModelDao.Properties.FlavourName);
        final Query<FlavourModel> query = queryBuilder.build();
        final List<FlavourModelAdapter> flavourNames = new ArrayList<>();
        for (final FlavourModel element : query.list()) {
            final String parsedName;
            if (element.getFlavourManufacturer().equals(getString(R.string.favourites))) {
                parsedName = getString(R.string.favourites) + " | " + element.getFlavourName();
            } else {
                parsedName = element.getFlavourName();
            }
            flavourNames.add(new FlavourModelAdapter(parsedName, element.getFlavourManufacturer()));
        }
        return flavourNames;
    }

    /**
     * Each picker's listener is a NumberPickerCalcManager built with the other two pickers of its
     * own group, for the nicotine and base groups alike. For example, a change to the PG nicotine
     * picker reaches the manager holding the VG and AD nicotine pickers.
     */
    private void setupPickerCalculators() {
        vgNicotinePicker = (NumberPicker) findViewById(R.id.vgPickerNicEditor);
        pgNicotinePicker = (NumberPicker) findViewById(R.id.pgPickerNicEditor);
        adNicotinePicker = (NumberPicker) findViewById(R.id.adPickerNicEditor);
        vgBasePicker = (NumberPicker) findViewById(R.id.vgPickerBaseEditor);
        pgBasePicker = (NumberPicker) findViewById(R.id.pgPickerBaseEditor);
        adBasePicker = (NumberPicker) findViewById(R.id.adPickerBaseEditor);
        final NumberPickerCalcManager vgAdCalc = new NumberPickerCalcManager(
                vgNicotinePicker, adNicotinePicker);
        final NumberPickerCalcManager pgAdCalc = new NumberPickerCalcManager(
                pgNicotinePicker, adNicotinePicker);
        final NumberPickerCalcManager vgPgCalc = new NumberPickerCalcManager(
                vgNicotinePicker, pgNicotinePicker);
        pgNicotinePicker.setOnValueChangedListener(vgAdCalc);
        vgNicotinePicker.setOnValueChangedListener(pgAdCalc);
        adNicotinePicker.setOnValueChangedListener(vgPgCalc);
        final NumberPickerCalcManager vgAdBaseCalc = new NumberPickerCalcManager(
                vgBasePicker, adBasePicker);
        final NumberPickerCalcManager pgAdBaseCalc = new NumberPickerCalcManager(
                pgBasePicker, adBasePicker);
        final NumberPickerCalcManager vgPgBaseCalc = new NumberPickerCalcManager(
                vgBasePicker, pgBasePicker);
        pgBasePicker.setOnValueChangedListener(vgAdBaseCalc);
        vgBasePicker.setOnValueChangedListener(pgAdBaseCalc);
        adBasePicker.setOnValueChangedListener(vgPgBaseCalc);
    }

    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.recipe_editor_tool_bar);
        toolbar.setTitle(R.string.editor);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Finds the fixed views and attaches listeners and range filters: PG 1 to 100, drops per ml 1
     * to 99, density through DensityInputFilter(1, 6). pgPercentFilter and dropsFilter are field
     * initialisers, so they already exist when this runs from onCreate. Setting the autocomplete
     * adapter also initialises flavourDao.
     */
    private void bindViews() {
        flavourTable = (TableLayout) findViewById(R.id.tlFlavoursEditor);
        densityFilter = new DensityInputFilter(1, 6);
        nicotineStrengthText = (TextView) findViewById(R.id.tvNicotineStrangeEditor);
        nicotineStrengthSeekBar = (SeekBar) findViewById(R.id.seekBarNicotineStrangeEditor);
        nicotineStrengthSeekBar.setOnSeekBarChangeListener(seekBarListener);
        amountBaseInput = (EditText) findViewById(R.id.etAmountBaseEditor);
        nicotineBaseInput = (EditText) findViewById(R.id.etNicotineBaseEditor);
        flavourNameInput = (AppCompatAutoCompleteTextView) findViewById(R.id.etFlavorNameEditor);
        flavourNameInput.setOnEditorActionListener(editorActionListener);
        flavourNameInput.setAdapter(new FlavoursArrayAdapter(this, R.layout.autocomplete_dropdown_item, buildFlavourItems()));
        flavourNameInput.setOnItemClickListener(flavourItemClickListener);
        flavourAmountLayout = (TextInputLayout) findViewById(R.id.etFlavorAmountEditor);
        flavourAmountLayout.getEditText().setOnEditorActionListener(editorActionListener);
        dropsInMlLayout = (TextInputLayout) findViewById(R.id.etDropsInMlEditor);
        dropsInMlLayout.getEditText().setFilters(new InputFilter[]{ dropsFilter });
        flavourDensityLayout = (TextInputLayout) findViewById(R.id.etFlavourDensityEditor);
        pgInFlavourLayout = (TextInputLayout) findViewById(R.id.etPgInFlavourEditor);
        pgInFlavourLayout.getEditText().setFilters(new InputFilter[]{ pgPercentFilter });
        final RadioGroup flavourAmountRadioGroup = (RadioGroup) findViewById(R.id.flavorAmountRadioGroupEditor);
        flavourAmountRadioGroup.setOnCheckedChangeListener(amountModeListener);
        flavourDensityLayout.getEditText().setFilters(new InputFilter[]{ densityFilter });
        presetNameLayout = (TextInputLayout) findViewById(R.id.tilFlavourName);
        dropRadio = (RadioButton) findViewById(R.id.radBtnDropEditor);
        percentRadio = (RadioButton) findViewById(R.id.radBtnPercentEditor);
    }

    /**
     * Fills drops per ml and density from the database for the chosen suggestion, using "35" and
     * "1.0" where the database holds "n/a". Favourite names lose the favourites label and " | "
     * before the lookup. Only the first match is used, and nothing changes when there is none.
     */
    final AdapterView.OnItemClickListener flavourItemClickListener = new AdapterView.OnItemClickListener() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final FlavourModelAdapter selectedItem = (FlavourModelAdapter) parent.getItemAtPosition(position);
            final boolean isFromFavorites =
                    selectedItem.getManufacturer().equals(getString(R.string.favourites));
            String productName = selectedItem.getName();
            productName = isFromFavorites ?
                    productName.substring(getString(R.string.favourites).length() + 3) : productName;
            final QueryBuilder<FlavourModel> queryBuilder = flavourDao.queryBuilder();
            queryBuilder.where(FlavourModelDao.Properties.FlavourName.eq(productName));
            final Query<FlavourModel> query = queryBuilder.build();
            if (query.list().size() != 0) {
                dropsInMlLayout.getEditText().setText(query.list().get(0).getFlavourDropsPerMl().
                        equals("n/a") ? "35" : query.list().get(0).getFlavourDropsPerMl());
                if (query.list().get(0).getFlavourDensity().equals("n/a")) {
                    flavourDensityLayout.getEditText().setText("1.0");
                } else {
                    flavourDensityLayout.getEditText().setText(
                            query.list().get(0).getFlavourDensity());
                }
            }
        }
    };

    /**
     * setAmountUnit runs before isPercent changes, with 0 for drops and 1 for percent.
     */
    RadioGroup.OnCheckedChangeListener amountModeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.radBtnDropEditor:
                    setAmountUnit((byte) 0);
                    isPercent = false;
                    break;
                case R.id.radBtnPercentEditor:
                    setAmountUnit((byte) 1);
                    isPercent = true;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Attached to both the name and amount inputs. Done with both filled adds the flavour and
     * returns true to consume the action; otherwise the default handling runs.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE && !flavourNameInput.getText().toString().equals("") &&
                    !flavourAmountLayout.getEditText().getText().toString().equals("")) {
                addFlavourFromInputs();
                return true;
            }
            return false;
        }
    };

    /**
     * Rebuilds the text the edit would produce by splicing source into dest between dstart and
     * dend, and keeps the edit only if it parses to an integer from 1 to 100. Typing 5 after 9
     * gives 95 and is kept; typing 0 into an empty field, or 1 after 100, is dropped. Returning an
     * empty string drops the typed characters, but a pure deletion already has an empty source, so
     * emptying the field still works.
     */
    private InputFilter pgPercentFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                final int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source + dest.subSequence(dend, dest.length()));
                if (isInRange(1, 100, input))
                    return null;
            } catch (final NumberFormatException ignored) {
            }
            return "";
        }
    };

    /**
     * Same splice-and-parse check with a 1 to 99 range, so typing 0 after 10, giving 100, is
     * refused.
     */
    private InputFilter dropsFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                final int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source + dest.subSequence(dend, dest.length()));
                if (isInRange(1, 99, input))
                    return null;
            } catch (final NumberFormatException ignored) {
            }
            return "";
        }
    };

    /**
     * Mirrors the progress into the strength text but never shows less than 1, so progress 0
     * displays 1 and saveUserPreset stores 1. onStopTrackingTouch repeats that with the final
     * progress.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            nicotineStrengthText.setText(String.valueOf(progress));
            if (progress <= 1) {
                nicotineStrengthText.setText(String.valueOf(1));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            nicotineStrengthText.setText(String.valueOf(nicotineStrengthSeekBar.getProgress()));
            if (nicotineStrengthSeekBar.getProgress() <= 1) {
                nicotineStrengthText.setText(String.valueOf(1));
            }
        }
    };
}
