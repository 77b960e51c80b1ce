/*
 * Exercises CalculatorActivity under Robolectric: a test builds it, with or without a starting
 * intent, fills the base, nicotine and flavour inputs through their views, presses Calculate and
 * reads the result table as text rows. Other tests go through the splash screen, a recipe card's
 * Accept, the save dialog and the drawer, and check what the screen shows or what lands in
 * SharedPreferences. The fields controller and activity are replaced by every start, and each view
 * helper reads the current activity, so helpers only work after start. Clicks that post work need
 * the main looper run before assertions, which press and choose do themselves.
 */
package com.renvator.vapeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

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

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {
    // calculator.md §2.4, example 1: 30 ml at 3 of 20 mg/ml, base VG 70 / PG 30, nicotine in PG
    private static final List<String> EXAMPLE_1 = Arrays.asList("Name ml g Drops",
            "Nicotine 4.50 4.66 ", "PG 2.10 2.18 ", "VG 21.00 26.48 ", "AD 0.00 0.00 ",
            "Strawberry 1.50 1.58 52.5", "Cream 0.90 0.90 36.0");

    private Context app;
    private ActivityController<CalculatorActivity> controller;
    private CalculatorActivity activity;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test; the calculator itself is only built when a test calls start.
        HostDataDir.link(app);
    }

    /**
     * A second call builds a fresh activity over the same stored preferences, which is how a test
     * simulates a restart.
     */
    private CalculatorActivity start(Intent intent) {
        controller = Robolectric.buildActivity(CalculatorActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void field(int layoutId, String text) {
        ((TextInputLayout) activity.findViewById(layoutId)).getEditText().setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Strength is the seek bar's progress; 20 here is shown back as "20" in the strength text.
     */
    private void liquid(String amount, String nicotine, int strength) {
        ((TextView) activity.findViewById(R.id.etAmountBase)).setText(amount);
        ((TextView) activity.findViewById(R.id.etNicotineBase)).setText(nicotine);
        ((SeekBar) activity.findViewById(R.id.seekBarNicotineStrange)).setProgress(strength);
    }

    private void addFlavour(String name, String amount, String pg, String drops, String density) {
        ((TextView) activity.findViewById(R.id.etFlavorName)).setText(name);
        field(R.id.etFlavorAmount, amount);
        field(R.id.etPgInFlavour, pg);
        field(R.id.etDropsInMl, drops);
        field(R.id.etFlavourDensity, density);
        // A flavour that is accepted becomes a table row and its name field is emptied.
        activity.findViewById(R.id.btnAddFlavor).performClick();
    }

    /** Turns a picker as the user does, which tells its listener. */
    private void turn(int id, int value) {
        NumberPicker picker = activity.findViewById(id);
        int old = picker.getValue();
        // NumberPicker.setValue does not call the change listener, so the shadow's listener is
        // called by hand with the old and new values.
        picker.setValue(value);
        // The values match what a user's turn reports.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    private TableLayout flavours() {
        return activity.findViewById(R.id.tlFlavours);
    }

    private String rowName(int index) {
        return ((TextInputLayout) flavours().getChildAt(index).findViewById(R.id.etNameRecipeRow))
                .getEditText().getText().toString();
    }

    /**
     * Returns the table as it is after the click, which is empty when the calculation is refused.
     */
    private List<String> calculate() {
        activity.findViewById(R.id.btnCalculate).performClick();
        return result();
    }

    private List<String> result() {
        TableLayout table = activity.findViewById(R.id.tlResult);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            StringBuilder cells = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                // Cells are joined by one space, so an empty Drops cell leaves a trailing space,
                // as in "Nicotine 4.50 4.66 ".
                cells.append(j > 0 ? " " : "").append(((TextView) row.getChildAt(j)).getText());
            }
            rows.add(cells.toString());
        }
        return rows;
    }

    private void example1() {
        liquid("30", "3", 20);
        // With 30 ml, Strawberry 5% gives 1.5 ml and 1.5 × 35 = 52.5 drops; Cream 3% gives 0.9 ml
        // and 0.9 × 40 = 36.0 drops.
        addFlavour("Strawberry", "5", "100", "35", "1.05");
        addFlavour("Cream", "3", "100", "40", "1.0");
    }

    /** Chooses a drawer item as a tap does, then lets the drawer's delayed start run. */
    private Intent choose(int itemId) {
        ((CustomNavigationView) activity.findViewById(R.id.calculator_nav_view)).getMenu()
                .performIdentifierAction(itemId, 0);
        // Advances the looper 300 ms so work posted with a delay runs; the result is null when the
        // item started nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void appStartsOnTheCalculatorWithItsDrawerItemChecked() {
        // AsyncTasks then run at once on the calling thread, so work the splash screen starts has
        // finished by the time setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The calculator is started from the intent the splash screen fired.
        start(shadowOf(splash).getNextStartedActivity());
        assertTrue(((CustomNavigationView) activity.findViewById(R.id.calculator_nav_view)).getMenu().getItem(0).isChecked());
        // Choosing the item of the screen already shown starts no activity.
        assertNull(choose(R.id.calcItem));
    }

    @Test
    public void percentRecipeGivesTheWorkedRowsAndWithoutFlavoursThePgIsAllBase() {
        start(null);
        example1();
        assertEquals("", text(R.id.etFlavorName));
        // Nicotine is 30 × 3 / 20 = 4.5 ml; PG is 30% of 30 = 9 ml minus 4.5 ml of nicotine and
        // 1.5 + 0.9 ml of all-PG flavours = 2.1 ml.
        assertEquals(EXAMPLE_1, calculate());

        flavours().getChildAt(0).findViewById(R.id.btnDeleteRecipeRow).performClick();
        // The first row is fetched again, since deleting the first shifts the second into its
        // place.
        flavours().getChildAt(0).findViewById(R.id.btnDeleteRecipeRow).performClick();
        assertEquals(0, flavours().getChildCount());
        // With no flavours all 9 ml of base PG minus 4.5 ml of nicotine is plain PG: 4.5 ml.
        assertEquals(Arrays.asList("Name ml g Drops", "Nicotine 4.50 4.66 ", "PG 4.50 4.66 ",
                "VG 21.00 26.48 ", "AD 0.00 0.00 "), calculate());
    }

    @Test
    public void dropsRecipeSurvivesRecreationAndGivesTheWorkedRows() {
        start(null);
        liquid("100", "6", 100);
        turn(R.id.adPickerBase, 10); // 70/30/0 -> VG 60
        turn(R.id.pgPickerNic, 50); // 0/100/0 -> VG 50
        activity.findViewById(R.id.radBtnDrop).performClick();
        addFlavour("Menthol", "70", "100", "35", "1.04");
        addFlavour("Vanilla", "40", "50", "20", "1.1");
        // Recreation must keep both flavour rows and every input the calculation below uses.
        activity = controller.recreate().get();
        assertEquals(2, flavours().getChildCount());
        // In drops mode 70 / 35 = 2 ml of Menthol and 40 / 20 = 2 ml of Vanilla; nicotine is 6 ml,
        // half PG; PG 30 − 3 − 2 − 1 = 24 and VG 60 − 3 − 1 = 56, with AD 10, a total of 100 ml.
        assertEquals(Arrays.asList("Name ml g Drops", "Nicotine 6.00 6.89 ", "PG 24.00 24.86 ",
                "VG 56.00 70.62 ", "AD 10.00 10.00 ", "Menthol 2.00 2.08 70.0",
                "Vanilla 2.00 2.20 40.0"), calculate());
    }

    @Test
    public void impossibleMixShowsItsNegativePgWithTheMessage() {
        start(null);
        liquid("10", "18", 20);
        // 18 of 20 mg/ml in 10 ml needs 9 ml of all-PG nicotine, but the base has only 3 ml of PG:
        // 3 − 9 = −6, still shown along with the toast.
        assertEquals("PG -6.00 -6.22 ", calculate().get(2));
        assertEquals(app.getString(R.string.negative_value), toast());
    }

    @Test
    public void flavourRowsRefuseADuplicateAnEmptyInputAndPgOver100AndAWrongRowStopsTheCalculation() {
        start(null);
        liquid("30", "3", 20);
        addFlavour("Strawberry", "5", "100", "35", "1.05");
        // A second flavour with the same name is refused with a toast.
        addFlavour("Strawberry", "5", "100", "35", "1.05");
        assertEquals(app.getString(R.string.flavor_already_in_list), toast());
        addFlavour("Cream", "", "100", "40", "1.0");
        assertEquals(app.getString(R.string.complete_data_of_flavor), toast());
        addFlavour("Cream", "3", "101", "40", "1.0");
        assertEquals(app.getString(R.string.too_much_pg_in_flavour), toast());
        assertEquals(1, flavours().getChildCount());
        // Header, four base rows and the one flavour: six rows.
        assertEquals(6, calculate().size());

        TextInputLayout pg = flavours().getChildAt(0).findViewById(R.id.etPgRercentRecipeRow);
        pg.getEditText().setText("150");
        // An out-of-range PG typed into a row is flagged on that field at once.
        assertTrue(pg.isErrorEnabled());
        // One wrong row stops the whole calculation and leaves the table empty.
        assertEquals(0, calculate().size());
        assertEquals(app.getString(R.string.enter_the_correct_values), toast());
    }

    @Test
    public void aSavedBaseDensityIsUsedAfterARestart() {
        start(null);
        View save = activity.findViewById(R.id.btnSavePgDensity);
        assertEquals("off", save.getTag());
        // A lone "." gives no number, so the button keeps its "off" tag.
        field(R.id.tilPgDensity, ".");
        save.performClick(); // no number: the button stays off and saves nothing
        field(R.id.tilPgDensity, "1.04");
        assertEquals("on", save.getTag());
        assertTrue(save.isEnabled());
        // Saving sets the tag back to "off" and disables the button until the density changes
        // again.
        save.performClick();
        assertEquals("off", save.getTag());
        assertFalse(save.isEnabled());
        assertEquals(app.getString(R.string.saved), toast());
        assertEquals(1.04f, prefs("spDensityValues").getFloat("pgDensity", 0), 0);

        // A fresh activity reads the saved density back into the field, with the button off.
        start(null);
        assertEquals("1.04", ((TextInputLayout) activity.findViewById(R.id.tilPgDensity)).getEditText().getText().toString());
        assertEquals("off", activity.findViewById(R.id.btnSavePgDensity).getTag());
        liquid("30", "3", 20);
        // The saved density is used for PG grams: 4.5 ml × 1.04 = 4.68 g.
        assertEquals("PG 4.50 4.68 ", calculate().get(2));
    }

    @Test
    public void acceptOnARecipeCardOpensTheCalculatorFilled() {
        // a legacy flavour of two numbers gets density 1, 35 drops per ml and the first free tag
        prefs("userpreset_Test").edit().putString("categoryName", "").putString("categoryBtnColor", "0")
                .putString("categoryTextColor", "0").putInt("nicotineStrange", 20)
                .putInt("vgBase", 70).putInt("pgBase", 30).putInt("adBase", 0)
                .putInt("vgNicotine", 0).putInt("pgNicotine", 100).putInt("adNicotine", 0)
                .putInt("amountBase", 30).putFloat("amountNicotine", 3f).putBoolean("isPercent", true)
                .putString("Cream", "[3.0, 100.0, 1.0, 121.0, 40.0]")
                .putString("Strawberry", "[5.0, 100.0, 1.05, 120.0, 35.0]")
                .putString("Lemon", "[2.0, 50.0]").commit();
        RecipesActivity recipes = Robolectric.buildActivity(RecipesActivity.class).setup().get();
        idle();
        RecyclerView list = recipes.findViewById(R.id.presets_rv);
        list.getChildAt(0).findViewById(R.id.presetFragMenubtn).performClick();
        idle();
        ListView menu = Popups.lastList(recipes);
        menu.performItemClick(null, 0, menu.getAdapter().getItemId(0)); // Accept
        idle();
        // Accept first asks for confirmation; the confirmed choice starts the calculator.
        press(DialogInterface.BUTTON_POSITIVE);

        start(shadowOf(recipes).getNextStartedActivity());
        assertEquals("30", text(R.id.etAmountBase));
        assertEquals("3", text(R.id.etNicotineBase));
        assertEquals("20", text(R.id.tvNicotineStrange));
        // Flavour rows come in this order, the legacy Lemon first.
        assertEquals(Arrays.asList("Lemon", "Strawberry", "Cream"), Arrays.asList(rowName(0), rowName(1), rowName(2)));
        View lemon = flavours().getChildAt(0);
        assertEquals("1.0", ((TextInputLayout) lemon.findViewById(R.id.etDensityRecipeRow)).getEditText().getText().toString());
        assertEquals("35.0", ((TextInputLayout) lemon.findViewById(R.id.etDropsInMlRow)).getEditText().getText().toString());
        lemon.findViewById(R.id.btnDeleteRecipeRow).performClick();
        // Without Lemon the card holds the same inputs as example1, so the rows are the same.
        assertEquals(EXAMPLE_1, calculate());
    }


    @Test
    public void theEnteredRecipeIsSavedWithACategoryAndTheRecipesScreenListsIt() {
        // Two categories are stored up front so the save dialog can list Fruit as a button.
        prefs("spCategories").edit().putString("1", "[\"All\",\"-328966\",\"-9276814\",\"1\"]")
                .putString("2", "[\"Fruit\",\"-16776961\",\"-1\",\"2\"]").commit();
        start(null);
        example1();
        ((Toolbar) activity.findViewById(R.id.calculator_tool_bar)).getMenu().performIdentifierAction(R.id.saveRecipe, 0);
        idle();
        ((TextInputLayout) dialog().findViewById(R.id.tilRecipeName)).getEditText().setText("Test");
        RecyclerView categories = dialog().findViewById(R.id.rvCategoriesSave);
        for (int i = 0; i < categories.getChildCount(); i++) {
            TextView button = categories.getChildAt(i).findViewById(R.id.btnCategory);
            if (button.getText().toString().equals("Fruit")) {
                // Tapping the category picks it for the recipe being saved.
                button.performClick();
            }
        }
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.saved), toast());

        // every key RecipeEditorActivity.loadPreset reads, and one a flavour
        SharedPreferences recipe = prefs("userpreset_Test");
        // Two flavour keys plus thirteen other keys make the fifteen.
        assertEquals(15, recipe.getAll().size());
        assertEquals("Fruit", recipe.getString("categoryName", null));
        assertEquals("-16776961", recipe.getString("categoryBtnColor", null));
        assertEquals("-1", recipe.getString("categoryTextColor", null));
        assertEquals(20, recipe.getInt("nicotineStrange", 0));
        assertEquals(Arrays.asList(70, 30, 0, 0, 100, 0), Arrays.asList(recipe.getInt("vgBase", -1),
                recipe.getInt("pgBase", -1), recipe.getInt("adBase", -1), recipe.getInt("vgNicotine", -1),
                recipe.getInt("pgNicotine", -1), recipe.getInt("adNicotine", -1)));
        assertEquals(30, recipe.getInt("amountBase", 0));
        assertEquals(3f, recipe.getFloat("amountNicotine", 0), 0);
        assertTrue(recipe.getBoolean("isPercent", false));
        // The list stores density and drops per ml with each flavour, the tag 115 and 116 in the
        // order the flavours were added.
        assertEquals("[5.0, 100.0, 1.05, 115.0, 35.0]", recipe.getString("Strawberry", null));
        assertEquals("[3.0, 100.0, 1.0, 116.0, 40.0]", recipe.getString("Cream", null));

        // the same name again asks before it replaces the recipe
        flavours().getChildAt(1).findViewById(R.id.btnDeleteRecipeRow).performClick();
        ((Toolbar) activity.findViewById(R.id.calculator_tool_bar)).getMenu().performIdentifierAction(R.id.saveRecipe, 0);
        idle();
        ((TextInputLayout) dialog().findViewById(R.id.tilRecipeName)).getEditText().setText("Test");
        press(DialogInterface.BUTTON_POSITIVE);
        // Saving under an existing name shows this warning in a second dialog, which the next
        // press answers.
        assertEquals(app.getString(R.string.recipe_exists_warning),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // The replaced recipe loses the deleted Cream, and with no category picked this time its
        // category name is empty.
        assertFalse(prefs("userpreset_Test").contains("Cream"));
        assertEquals("", prefs("userpreset_Test").getString("categoryName", null));

        // the drawer opens the recipes screen for request 2, and it lists the recipe
        choose(R.id.presetsItem);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The recipes screen is started for result with request code 2.
        assertEquals(2, request.requestCode);
        RecipesActivity recipes = Robolectric.buildActivity(RecipesActivity.class, request.intent).setup().get();
        idle();
        RecyclerView list = recipes.findViewById(R.id.presets_rv);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Test", ((TextView) list.getChildAt(0).findViewById(R.id.userPresetName)).getText().toString());
        // and the editor opens it, as a card's Edit starts it
        RecipeEditorActivity editor = Robolectric.buildActivity(RecipeEditorActivity.class,
                new Intent(recipes, RecipeEditorActivity.class).putExtra("preset", "Test")).setup().get();
        // Strawberry is the editor's first row.
        assertEquals("Strawberry", ((TextInputLayout) ((TableLayout) editor.findViewById(R.id.tlFlavoursEditor))
                .getChildAt(0).findViewById(R.id.etNameRecipeRow)).getEditText().getText().toString());
    }

    @Test
    public void leavingThroughTheDrawerClearsTheResultRowsAndKeepsTheCalculator() {
        start(null);
        example1();
        calculate();
        Intent next = choose(R.id.dropsConverter);
        assertEquals(ConverterActivity.class.getName(), next.getComponent().getClassName());
        // Leaving for the converter empties the result table while the calculator stays alive.
        assertEquals(0, result().size());
        assertFalse(activity.isFinishing());
        // The inputs are kept, so calculating again gives the same rows.
        assertEquals(EXAMPLE_1, calculate());
    }
}
