/*
 * Drives the recipe editor under Robolectric the way a user reaches it from the recipes list. Each
 * test writes a recipe's preferences file, opens the recipes screen, and picks Edit in that
 * recipe's card menu. It then builds the editor from the intent the recipes screen asked to start
 * for a result. The helpers find inputs, number pickers and flavour rows by id, call idle() after
 * clicks so posted main-looper work runs, and read toasts and dialogs through Robolectric's
 * shadows. Assertions check the fields shown, the preferences files left on disk, and the result
 * code handed back with returnToRecipes. openEditor sets recipes, request, controller and editor,
 * and every other helper needs them set first.
 */
package com.renvator.vapeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.renvator.vapeassistant.Databases.DbHelper;
import com.renvator.vapeassistant.Databases.FlavourModel;
import com.renvator.vapeassistant.Databases.FlavourModelDao;
import com.renvator.vapeassistant.Flavours.FavouriteFlavoursActivity;
import com.renvator.vapeassistant.Flavours.FlavourModelAdapter;
import com.renvator.vapeassistant.Recipes.RecipesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/**
 * The Robolectric runner gives the tests working views, SharedPreferences files and a main looper
 * inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipeEditorActivityTest {
    private Context app;
    private RecipesActivity recipes;
    /**
     * The request the recipes screen recorded when Edit was picked. Its intent starts the editor,
     * and returnToRecipes hands the result back under it.
     */
    private ShadowActivity.IntentForResult request;
    /**
     * Kept so that the rotation test can call recreate() on the same activity.
     */
    private ActivityController<RecipeEditorActivity> controller;
    private RecipeEditorActivity editor;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Runs before each test, with the application context fetched on the line above.
        HostDataDir.link(app);
    }

    private SharedPreferences recipe(String name) {
        // The file name is "userpreset_" plus the recipe name, so the tests can also check the XML
        // file at shared_prefs/userpreset_<name>.xml directly.
        return app.getSharedPreferences("userpreset_" + name, Context.MODE_PRIVATE);
    }

    /** A recipe as saveUserPreset writes it; Cola keeps an older two-number flavour entry. */
    private void writeRecipe(String name, boolean isPercent) {
        // commit() writes synchronously, so the file exists before the recipes screen reads it.
        // The asserts on row 0 show the order inside an entry: amount 5, PG 100, density 1.05, a
        // tag of 115, and drops 35.0.
        recipe(name).edit().putString("categoryName", "Fruit").putString("categoryBtnColor", "-16776961")
                .putString("categoryTextColor", "-1").putInt("nicotineStrange", 3)
                .putInt("vgBase", 70).putInt("pgBase", 30).putInt("adBase", 0)
                .putInt("vgNicotine", 50).putInt("pgNicotine", 40).putInt("adNicotine", 10)
                .putInt("amountBase", 100).putFloat("amountNicotine", 3.5f).putBoolean("isPercent", isPercent)
                .putString("Vanilla", "[5.0, 100.0, 1.05, 115.0, 35.0]").putString("Cola", "[2.5, 50.0]").commit();
    }

    /** Opens the recipes screen, chooses Edit in the recipe's card and starts the editor from that intent. */
    private void openEditor(String name) {
        // setup() takes the screen through create, start and resume. idle() then runs the work it
        // posted, so the cards are laid out before the loop below reads them.
        recipes = Robolectric.buildActivity(RecipesActivity.class).setup().get();
        idle();
        RecyclerView cards = recipes.findViewById(R.id.presets_rv);
        // Only cards laid out as children of the RecyclerView are searched. The menu button is
        // clicked on each card whose shown name matches.
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            if (((TextView) card.findViewById(R.id.userPresetName)).getText().toString().equals(name)) {
                card.findViewById(R.id.presetFragMenubtn).performClick();
            }
        }
        idle();
        // The popup shown last is the card's menu, and position 1 is Edit. A null view is enough
        // for performItemClick to reach the menu's item listener.
        Popups.lastList(recipes).performItemClick(null, 1, 1); // Edit
        idle();
        // Takes the recorded start out of the shadow, so a second call returns the next request
        // and not this one.
        request = shadowOf(recipes).getNextStartedActivityForResult();
        // Built from the same intent, so the editor gets the extras the recipes screen put on it.
        controller = Robolectric.buildActivity(RecipeEditorActivity.class, request.intent).setup();
        editor = controller.get();
        idle();
    }


    /** Hands the editor's result back to the recipes screen, as the system does when it finishes. */
    private void returnToRecipes() {
        // Cancel, back and the home button are each expected to finish the editor, and this assert
        // holds the tests to that.
        assertTrue(editor.isFinishing());
        // Gives the editor's result code and data to the recipes screen's result handling, keyed
        // by the original request.
        shadowOf(recipes).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
    }

    private static void idle() {
        // Runs every task due now on the paused main looper. Clicks, dialogs and list updates post
        // work there, so helpers call this after acting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText input(int id) {
        View view = editor.findViewById(id);
        // Some ids name a TextInputLayout and others the EditText itself. For a layout, its inner
        // EditText is returned.
        return view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : (EditText) view;
    }

    private String text(int id) {
        return input(id).getText().toString();
    }

    private NumberPicker picker(int id) {
        return editor.findViewById(id);
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        idle();
    }

    private TableLayout rows() {
        return editor.findViewById(R.id.tlFlavoursEditor);
    }

    private TextInputLayout field(int row, int id) {
        // The row index counts the TableLayout's children in the order shown, so deleting a row
        // moves the rows below it up by one.
        return rows().getChildAt(row).findViewById(id);
    }

    private String rowText(int row, int id) {
        return field(row, id).getEditText().getText().toString();
    }

    private void typeFlavour(String name, String amount, String pg, String drops) {
        // Fills the four new-flavour inputs but does not press Add. The density input is left as
        // it is.
        input(R.id.etFlavorNameEditor).setText(name);
        input(R.id.etFlavorAmountEditor).setText(amount);
        input(R.id.etPgInFlavourEditor).setText(pg);
        input(R.id.etDropsInMlEditor).setText(drops);
    }

    private void toggleExpertMode() {
        ((Toolbar) editor.findViewById(R.id.recipe_editor_tool_bar)).getMenu().performIdentifierAction(R.id.expertModeEditor, 0);
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static String toast() {
        // Returns the latest toast of the test. After a click that shows no toast, an older
        // toast's text is still returned.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks the suggestion from the name input's drop-down, as a tap on it does. */
    private void pickSuggestion(String name) {
        // Each adapter item is a FlavourModelAdapter whose getName() is the label shown, such as
        // "Capella | Sugar Cookie". getView builds a real row view to pass with the click.
        AutoCompleteTextView nameInput = editor.findViewById(R.id.etFlavorNameEditor);
        nameInput.showDropDown();
        idle();
        ListView list = Popups.lastList(editor);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FlavourModelAdapter) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    @Test
    public void opensTheRecipeWithItsSavedValuesAndCancelReturnsCanceled() {
        writeRecipe("Custard", true);
        openEditor("Custard");
        // The name is read back from the TextInputLayout wrapper through input().
        assertEquals("Custard", text(R.id.tilFlavourName));
        assertEquals("3", ((TextView) editor.findViewById(R.id.tvNicotineStrangeEditor)).getText().toString());
        assertEquals(3, ((SeekBar) editor.findViewById(R.id.seekBarNicotineStrangeEditor)).getProgress());
        assertEquals("100", text(R.id.etAmountBaseEditor));
        assertEquals("3.5", text(R.id.etNicotineBaseEditor));
        assertEquals(70, picker(R.id.vgPickerBaseEditor).getValue());
        assertEquals(30, picker(R.id.pgPickerBaseEditor).getValue());
        assertEquals(50, picker(R.id.vgPickerNicEditor).getValue());
        assertEquals(40, picker(R.id.pgPickerNicEditor).getValue());
        assertEquals(10, picker(R.id.adPickerNicEditor).getValue());
        assertTrue(((RadioButton) editor.findViewById(R.id.radBtnPercentEditor)).isChecked());
        // rows in the order of their tags: the stored 115, then the one given to the older entry
        assertEquals(2, rows().getChildCount());
        assertEquals("Vanilla", rowText(0, R.id.etNameRecipeRow));
        assertEquals("5", rowText(0, R.id.etAmountRecipeRow));
        assertEquals("100", rowText(0, R.id.etPgRercentRecipeRow));
        assertEquals("35.0", rowText(0, R.id.etDropsInMlRow));
        assertEquals("1.05", rowText(0, R.id.etDensityRecipeRow));
        assertEquals("Cola", rowText(1, R.id.etNameRecipeRow));
        assertEquals("2.5", rowText(1, R.id.etAmountRecipeRow));
        // Cola's two-number entry has no density, and the row shows 1.0.
        assertEquals("1.0", rowText(1, R.id.etDensityRecipeRow));
        // isPercent was written as true, so even the older entry's amount row carries the percent
        // hint.
        assertEquals(app.getString(R.string.amount_percent_editor), field(1, R.id.etAmountRecipeRow).getHint().toString());

        click(R.id.btnCancelEditor);
        // Cancel sets RESULT_CANCELED before finishing, and returnToRecipes checks that it did
        // finish.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        returnToRecipes();
    }

    @Test
    public void savedBaseChangesAndNewNameReachTheFileAndBackReloadsTheList() {
        writeRecipe("Custard", true);
        openEditor("Custard");
        // A new name makes save write a new file and drop the old one, as checked below.
        input(R.id.tilFlavourName).setText("Custard 2");
        ((SeekBar) editor.findViewById(R.id.seekBarNicotineStrangeEditor)).setProgress(12);
        input(R.id.etAmountBaseEditor).setText("50");
        input(R.id.etNicotineBaseEditor).setText("2.5");
        // turning the base PG picker to 40 takes VG down to 60; the nicotine AD at 30 takes VG to 30
        NumberPicker pg = picker(R.id.pgPickerBaseEditor);
        pg.setValue(40);
        // NumberPicker.setValue does not call the value-change listener, so the listener is called
        // by hand with the old value 30 and the new value 40.
        shadowOf(pg).getOnValueChangeListener().onValueChange(pg, 30, 40);
        NumberPicker ad = picker(R.id.adPickerNicEditor);
        ad.setValue(30);
        shadowOf(ad).getOnValueChangeListener().onValueChange(ad, 10, 30);
        click(R.id.btnSaveEditor);
        assertEquals(app.getString(R.string.changes_saved), toast());

        // The old name's XML file must be gone once the rename is saved.
        assertFalse(new File(app.getApplicationInfo().dataDir, "shared_prefs/userpreset_Custard.xml").exists());
        SharedPreferences saved = recipe("Custard 2");
        assertEquals(12, saved.getInt("nicotineStrange", 0));
        assertEquals(50, saved.getInt("amountBase", 0));
        assertEquals(2.5f, saved.getFloat("amountNicotine", 0), 0);
        assertEquals(60, saved.getInt("vgBase", 0));
        assertEquals(40, saved.getInt("pgBase", 0));
        assertEquals(30, saved.getInt("vgNicotine", 0));
        assertEquals(40, saved.getInt("pgNicotine", 0));
        assertEquals(30, saved.getInt("adNicotine", 0));
        assertEquals("Fruit", saved.getString("categoryName", null));
        assertEquals("[5.0, 100.0, 1.05, 115.0, 35.0]", saved.getString("Vanilla", null));
        // Cola's older two-number entry is saved with five numbers: density 1.0, the tag 116, and
        // drops 35.0.
        assertEquals("[2.5, 50.0, 1.0, 116.0, 35.0]", saved.getString("Cola", null));
        // saving again under the new name asks nothing: the renamed recipe is the one open
        input(R.id.etAmountBaseEditor).setText("60");
        click(R.id.btnSaveEditor);
        assertEquals(60, recipe("Custard 2").getInt("amountBase", 0));

        editor.onBackPressed();
        // Back after a save returns RESULT_OK, so the recipes screen reloads its list.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        returnToRecipes();
        RecyclerView cards = recipes.findViewById(R.id.presets_rv);
        // Only one card remains because the old name's file was removed.
        assertEquals(1, cards.getAdapter().getItemCount());
        assertEquals("Custard 2", ((TextView) cards.getChildAt(0).findViewById(R.id.userPresetName)).getText().toString());
    }

    @Test
    public void saveKeepsTheNoteAndRefusesAnEmptyNameAlsoWithoutFlavourRows() {
        writeRecipe("Custard", true);
        recipe("Custard").edit().putString("note", "shake well").commit();
        openEditor("Custard");
        input(R.id.etAmountBaseEditor).setText("90");
        click(R.id.btnSaveEditor);
        assertEquals(90, recipe("Custard").getInt("amountBase", 0));
        // Save rewrites the recipe but keeps the "note" key that the editor never shows.
        assertEquals("shake well", recipe("Custard").getString("note", null));

        // Row 1 is deleted before row 0, so index 0 is still valid for the second delete. In the
        // other order, getChildAt(1) would be null after the first delete.
        rows().getChildAt(1).findViewById(R.id.btnDeleteRecipeRow).performClick();
        rows().getChildAt(0).findViewById(R.id.btnDeleteRecipeRow).performClick();
        input(R.id.tilFlavourName).setText("");
        click(R.id.btnSaveEditor);
        assertEquals(app.getString(R.string.enter_the_correct_values), toast());
        // A refused save must leave the recipe's file on disk.
        assertTrue(new File(app.getApplicationInfo().dataDir, "shared_prefs/userpreset_Custard.xml").exists());
    }

    @Test
    public void renamingToAnExistingRecipeAsksFirst() {
        writeRecipe("Custard", true);
        recipe("Menthol").edit().putInt("amountBase", 30).putString("Mint", "[5.0, 100.0, 1.0, 115.0, 35.0]").commit();
        openEditor("Custard");
        input(R.id.tilFlavourName).setText("Menthol");
        click(R.id.btnSaveEditor);
        // Declining the overwrite leaves both files as they were.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(recipe("Custard").contains("Vanilla"));
        assertTrue(recipe("Menthol").contains("Mint"));

        click(R.id.btnSaveEditor);
        // Accepting replaces Menthol with Custard's content, so Mint is gone, Vanilla is there,
        // and amountBase is 100. The Custard file is removed.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(app.getApplicationInfo().dataDir, "shared_prefs/userpreset_Custard.xml").exists());
        assertEquals(100, recipe("Menthol").getInt("amountBase", 0));
        assertTrue(recipe("Menthol").contains("Vanilla"));
        assertFalse(recipe("Menthol").contains("Mint"));
    }

    @Test
    public void flavourRowsAreAddedAndDeletedAndSaveRefusesInvalidValuesKeepingTheFile() {
        writeRecipe("Custard", true);
        openEditor("Custard");
        click(R.id.btnAddFlavorEditor);
        // With all the new-flavour inputs empty, Add shows this toast and adds no row.
        assertEquals(app.getString(R.string.complete_data_of_flavor), toast());

        typeFlavour("Lemon", "3", "100", "30");
        click(R.id.btnAddFlavorEditor);
        assertEquals(3, rows().getChildCount());
        assertEquals("Lemon", rowText(2, R.id.etNameRecipeRow));
        assertEquals("3", rowText(2, R.id.etAmountRecipeRow));
        assertEquals("30", rowText(2, R.id.etDropsInMlRow));
        // No density was typed, and the new row shows 1.0.
        assertEquals("1.0", rowText(2, R.id.etDensityRecipeRow));
        assertEquals("", text(R.id.etFlavorNameEditor));
        // After an add, the name input is cleared while the PG input keeps its "100".
        assertEquals("100", text(R.id.etPgInFlavourEditor));

        typeFlavour("Lemon", "4", "100", "30");
        click(R.id.btnAddFlavorEditor);
        // A second row with a name already in the list is refused, even with a different amount.
        assertEquals(app.getString(R.string.flavor_already_in_list), toast());
        assertEquals(3, rows().getChildCount());

        // Deleting Vanilla at row 0 leaves Cola at row 0 and Lemon at row 1.
        rows().getChildAt(0).findViewById(R.id.btnDeleteRecipeRow).performClick();
        assertEquals(2, rows().getChildCount());

        // A row showing an error, or an empty base amount, is refused and the file stays whole.
        field(0, R.id.etAmountRecipeRow).getEditText().setText("0");
        click(R.id.btnSaveEditor);
        assertEquals(app.getString(R.string.enter_the_correct_values), toast());
        field(0, R.id.etAmountRecipeRow).getEditText().setText("2");
        input(R.id.etAmountBaseEditor).setText("");
        click(R.id.btnSaveEditor);
        assertEquals(app.getString(R.string.enter_the_correct_values), toast());
        // Both refused saves leave the file unchanged: amountBase is still 100 and the deleted
        // Vanilla row is still stored.
        assertEquals(100, recipe("Custard").getInt("amountBase", 0));
        assertTrue(recipe("Custard").contains("Vanilla"));

        input(R.id.etAmountBaseEditor).setText("100");
        click(R.id.btnSaveEditor);
        assertFalse(recipe("Custard").contains("Vanilla"));
        // Cola is saved with the amount typed into its row, 2, and keeps tag 116. Lemon's five
        // numbers are amount 3, PG 100, density 1.0, tag 119 and drops 30.
        assertEquals("[2.0, 50.0, 1.0, 116.0, 35.0]", recipe("Custard").getString("Cola", null));
        assertEquals("[3.0, 100.0, 1.0, 119.0, 30.0]", recipe("Custard").getString("Lemon", null));
    }

    @Test
    public void suggestionsAndTheLibraryFillTheInputsAndTheTypedFlavourBecomesAFavourite() {
        // Makes AsyncTasks run inline on the calling thread, so their work has finished before the
        // next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The splash screen runs before the editor opens. The test itself writes no flavour called
        // "Capella | Sugar Cookie", yet that suggestion is expected below.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        writeRecipe("Custard", true);
        openEditor("Custard");
        pickSuggestion("Capella | Sugar Cookie");
        assertEquals("Capella | Sugar Cookie", text(R.id.etFlavorNameEditor));
        // Picking a suggestion fills the drops and density inputs as well as the name.
        assertEquals("33", text(R.id.etDropsInMlEditor));
        assertEquals("1.041", text(R.id.etFlavourDensityEditor));

        input(R.id.etFlavorNameEditor).setText("My Mix");
        input(R.id.etDropsInMlEditor).setText("");
        input(R.id.etFlavourDensityEditor).setText("");
        // Drops and density were cleared first, so the favourite is stored with density "1.0" and
        // drops "n/a", as the asserts below show.
        click(R.id.btnAddToFavFlavorEditor);
        assertEquals(app.getString(R.string.flavor_added_to_favorites), toast());
        // The application object is cast to DbHelper to query the flavour table directly.
        FlavourModelDao flavours = ((DbHelper) app).getFlavoursSession().getFlavourModelDao();
        FlavourModel favourite = flavours.queryBuilder()
                .where(FlavourModelDao.Properties.FlavourName.eq("My Mix")).unique();
        assertEquals(app.getString(R.string.favourites), favourite.getFlavourManufacturer());
        assertEquals("1.0", favourite.getFlavourDensity());
        assertEquals("n/a", favourite.getFlavourDropsPerMl());
        // Favourites are listed with the "Favorites | " prefix. Picking one shows drops as 35,
        // even though the stored value is "n/a".
        pickSuggestion("Favorites | My Mix");
        assertEquals("35", text(R.id.etDropsInMlEditor));
        assertEquals("1.0", text(R.id.etFlavourDensityEditor));

        click(R.id.btnFavFlavorEditor);
        ShadowActivity.IntentForResult library = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(FavouriteFlavoursActivity.class.getName(), library.intent.getComponent().getClassName());
        // The library is requested with request code 1.
        assertEquals(1, library.requestCode);
        FavouriteFlavoursActivity favourites = Robolectric.buildActivity(FavouriteFlavoursActivity.class, library.intent).setup().get();
        idle();
        RecyclerView list = favourites.findViewById(R.id.rvFlavoursStorage);
        // Clicking the first favourite sets the library's result, which is delivered to the editor
        // below.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The inputs are cleared first, so the asserts below can only pass if the library's result
        // fills them again.
        input(R.id.etDropsInMlEditor).setText("");
        input(R.id.etFlavourDensityEditor).setText("");
        shadowOf(editor).receiveResult(library.intent, shadowOf(favourites).getResultCode(), shadowOf(favourites).getResultIntent());
        assertEquals("My Mix", text(R.id.etFlavorNameEditor));
        assertEquals("35", text(R.id.etDropsInMlEditor));
        assertEquals("1.0", text(R.id.etFlavourDensityEditor));
    }

    @Test
    public void switchingToDropsAndBackKeepsTheAmountsAndExpertModeShowsDensities() {
        writeRecipe("Custard", true);
        openEditor("Custard");
        click(R.id.radBtnDropEditor);
        // Switching to drops empties every amount and changes the hint to the drops text.
        assertEquals("", rowText(0, R.id.etAmountRecipeRow));
        assertEquals(app.getString(R.string.amount_drops_editor), field(0, R.id.etAmountRecipeRow).getHint().toString());
        click(R.id.btnSaveEditor); // rows without amounts are refused
        assertEquals(app.getString(R.string.enter_the_correct_values), toast());
        typeFlavour("Lemon", "30", "100", "30");
        click(R.id.btnAddFlavorEditor);
        assertEquals(app.getString(R.string.amount_drops_editor), field(2, R.id.etAmountRecipeRow).getHint().toString());
        rows().getChildAt(1).findViewById(R.id.btnDeleteRecipeRow).performClick(); // Lemon moves up

        click(R.id.radBtnPercentEditor);
        // Back in percent mode, Vanilla's amount returns as "5.0", which differs from the "5"
        // shown on opening.
        assertEquals("5.0", rowText(0, R.id.etAmountRecipeRow));
        assertEquals("30", rowText(1, R.id.etAmountRecipeRow)); // added in drops: nothing to bring back
        assertEquals(app.getString(R.string.amount_percent_editor), field(1, R.id.etAmountRecipeRow).getHint().toString());

        SeekBar strength = editor.findViewById(R.id.seekBarNicotineStrangeEditor);
        // The same row view is held across both toggles, so the test checks that an existing row's
        // second line changes, not only newly added rows.
        View secondLine = rows().getChildAt(0).findViewById(R.id.llSecondRow);
        toggleExpertMode();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.etFlavourDensityEditor).getVisibility());
        assertEquals(View.VISIBLE, secondLine.getVisibility());
        // Expert mode raises the strength bar's maximum from 100 to 1000, and leaving it brings it
        // back to 100.
        assertEquals(1000, strength.getMax());
        toggleExpertMode();
        assertEquals(View.GONE, editor.findViewById(R.id.etFlavourDensityEditor).getVisibility());
        assertEquals(View.GONE, secondLine.getVisibility());
        assertEquals(100, strength.getMax());
    }

    @Test
    public void rotationKeepsTheInputsRowsAndTheSaveForUp() {
        writeRecipe("Custard", true);
        openEditor("Custard");
        // The save before rotation is what lets the home button return RESULT_OK after recreate.
        click(R.id.btnSaveEditor);
        typeFlavour("Lemon", "3", "100", "30");
        click(R.id.btnAddFlavorEditor);
        input(R.id.etAmountBaseEditor).setText("60");
        // Set without its listener, so only the picker's own value needs to survive the rotation.
        picker(R.id.pgPickerBaseEditor).setValue(25);
        input(R.id.etFlavorNameEditor).setText("Lime");
        toggleExpertMode();

        // recreate() destroys this instance and builds a new one from its saved state. The field
        // is read again because the old instance is gone.
        controller.recreate();
        editor = controller.get();
        idle();
        assertEquals("60", text(R.id.etAmountBaseEditor));
        assertEquals(25, picker(R.id.pgPickerBaseEditor).getValue());
        assertEquals("Lime", text(R.id.etFlavorNameEditor));
        assertEquals(3, rows().getChildCount());
        assertEquals("Lemon", rowText(2, R.id.etNameRecipeRow));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.etFlavourDensityEditor).getVisibility());
        // The row added before rotation is rebuilt with expert mode's second line still shown.
        assertEquals(View.VISIBLE, rows().getChildAt(2).findViewById(R.id.llSecondRow).getVisibility());

        // The toolbar's home button is expected to finish with RESULT_OK once a save has been
        // made.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        returnToRecipes();
    }
}
