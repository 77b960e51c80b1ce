/*
 * Drives the recipes screen under Robolectric: each test builds RecipesActivity, opens a child
 * screen from its toolbar menu, works that screen's views, then hands the screen's result back
 * with receiveResult as the system would. The fields app, recipes and request are shared by the
 * helpers, and request holds only the latest intent that open started, so each handBack has to
 * follow the open of the screen it returns. Helpers read what the user sees (cards, flavour rows,
 * dialogs) and what is stored, one SharedPreferences file per recipe. Clicks often post their
 * effects, so most steps run the main looper's queue before anything is asserted.
 */
package com.renvator.vapeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.renvator.vapeassistant.Recipes.RecipesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Backup, restore and the ELR import, each started from the recipes screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class BackupAndElrImportTest {
    /**
     * Indexes into a card's popup list, passed to cardAction as the position it clicks.
     */
    private static final int EDIT = 1, DELETE = 2; // positions in a recipe card's menu

    private Context app;
    private RecipesActivity recipes;
    /**
     * Intent of the screen open last started for a result; handBack answers this one request.
     */
    private Intent request;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        HostDataDir.link(app);
        // The recipes screen is built only after HostDataDir.link has run for the application.
        recipes = Robolectric.buildActivity(RecipesActivity.class).setup().get();
        // Lets the list's queued work run, so the cards exist before a test looks for them.
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so the effects of a click, such as a dialog
        // or a reloaded list, are there before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T open(int menuItem, Class<T> screen) {
        ((Toolbar) recipes.findViewById(R.id.presets_tool_bar)).getMenu().performIdentifierAction(menuItem, 0);
        // Throws a NullPointerException when the menu item started no activity for a result, since
        // the call then returns null.
        request = shadowOf(recipes).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(screen, request).setup().get();
    }

    /** Gives the recipes screen what the started screen set, as the system does when it ends. */
    private void handBack(Activity screen) {
        // Result code and data come from the started screen's shadow, so they are whatever that
        // screen set by this point; idle then lets the recipes screen act on them.
        shadowOf(recipes).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    private ELRParserActivity importText(String text) {
        // The import screen is returned without handing it back, so a test can first check its
        // result code, a field error or a replace dialog.
        ELRParserActivity elr = open(R.id.importELR, ELRParserActivity.class);
        recipeField(elr).getEditText().setText(text);
        elr.findViewById(R.id.btnImportElr).performClick();
        idle();
        return elr;
    }

    private static TextInputLayout recipeField(ELRParserActivity elr) {
        return elr.findViewById(R.id.tilElrRecipe);
    }

    /**
     * Each recipe has its own preferences file named from its recipe name, e.g. "Custard" is read
     * from "userpreset_Custard".
     */
    private SharedPreferences recipe(String name) {
        return app.getSharedPreferences("userpreset_" + name, Context.MODE_PRIVATE);
    }

    private RecyclerView list() {
        return recipes.findViewById(R.id.presets_rv);
    }

    private View card(String name) {
        // Only cards the RecyclerView has attached as children are searched, and the shown name
        // must match exactly.
        for (int i = 0; i < list().getChildCount(); i++) {
            View card = list().getChildAt(i);
            if (((TextView) card.findViewById(R.id.userPresetName)).getText().toString().equals(name)) {
                return card;
            }
        }
        // Fails the test at once instead of returning null when no card has that name.
        throw new AssertionError("no card " + name);
    }

    /** The flavour rows of a card, as "name value". */
    private Set<String> flavours(String name) {
        LinearLayout rows = card(name).findViewById(R.id.flavor_linear);
        // A set, so the order of the rows does not matter, though two equal rows would count as
        // one.
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.tvUserFlavorPresetName)).getText() + " "
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.tvUserFlavorPresetValue)).getText());
        }
        return shown;
    }

    /** Opens the card's popup menu and picks the item at that position. */
    private void cardAction(String name, int position) {
        card(name).findViewById(R.id.presetFragMenubtn).performClick();
        idle();
        ListView menu = Popups.lastList(recipes);
        // Passes the adapter's id for that position, as a tap on the row does.
        menu.performItemClick(null, position, menu.getAdapter().getItemId(position));
        idle();
    }


    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void backedUpRecipesComeBackAfterADeleteAndAChange() throws InterruptedException {
        handBack(importText("Custard\nVanilla 5%"));
        handBack(importText("Menthol\nMint 3%"));
        BackupAndRestoreRecipesActivity backup = open(R.id.backupRecipes, BackupAndRestoreRecipesActivity.class);
        backup.findViewById(R.id.btnBackupRecipes).performClick();
        // Backing up closes the backup screen by itself and shows a toast.
        assertTrue(backup.isFinishing());
        assertEquals(app.getString(R.string.recipes_backed_up), ShadowToast.getTextOfLatestToast());
        handBack(backup);

        cardAction("Custard", DELETE);
        press(DialogInterface.BUTTON_POSITIVE);
        // Menthol already exists, so this import asks before replacing it.
        ELRParserActivity elr = importText("Menthol\nMint 4%");
        press(DialogInterface.BUTTON_POSITIVE); // replace it
        handBack(elr);
        // Custard is gone and Menthol holds the newer 4%.
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(new HashSet<>(Arrays.asList("Mint 4.0%")), flavours("Menthol"));

        backup = open(R.id.backupRecipes, BackupAndRestoreRecipesActivity.class);
        // Robolectric's stat() gives whole seconds: the restored copy must get a later second than
        // the recipe it replaces, as a device's nanosecond file times always do
        long second = System.currentTimeMillis() / 1000;
        // Spins until the clock reaches the next whole second, e.g. from 1000.98 s it waits until
        // 1001.0 s.
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(10);
        }
        backup.findViewById(R.id.btnRestoreRecipes).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(backup).getResultCode());
        handBack(backup);
        assertEquals(2, list().getAdapter().getItemCount());
        // The restore brings Custard back and returns Menthol to the backed-up 3%, undoing both
        // the delete and the change.
        assertEquals(new HashSet<>(Arrays.asList("Vanilla 5.0%")), flavours("Custard"));
        assertEquals(new HashSet<>(Arrays.asList("Mint 3.0%")), flavours("Menthol"));
    }

    @Test
    public void restoreWithoutABackupSaysSoAndChangesNothing() {
        BackupAndRestoreRecipesActivity backup = open(R.id.backupRecipes, BackupAndRestoreRecipesActivity.class);
        assertEquals(View.GONE, backup.findViewById(R.id.btnBackupRecipes).getVisibility()); // no recipes to back up
        backup.findViewById(R.id.btnRestoreRecipes).performClick();
        assertEquals(app.getString(R.string.no_recipes_backup), ShadowToast.getTextOfLatestToast());
        // Without a backup the screen stays open, and after the hand-back the empty-list view
        // still shows.
        assertFalse(backup.isFinishing());
        handBack(backup);
        assertEquals(View.VISIBLE, recipes.findViewById(R.id.tvNoRecipes).getVisibility());
    }

    @Test
    public void importedRecipeListsItsFlavoursInTheEditorsFormatAndOpensInTheEditor() {
        // The name's spaces and the line end are trimmed, the blank line and the line without a
        // percentage add no flavour, and "2.5 %" with a space still reads as 2.5.
        ELRParserActivity elr = importText("  Strawberry Cream \r\n\nby someone\nStrawberry (TPA) 5%\nBavarian Cream (CAP) 2.5 %\n");
        assertEquals(Activity.RESULT_OK, shadowOf(elr).getResultCode());
        handBack(elr);
        assertEquals(new HashSet<>(Arrays.asList("Strawberry (TPA) 5.0%", "Bavarian Cream (CAP) 2.5%")),
                flavours("Strawberry Cream"));
        // [percent, pg %, density, tag, drops per ml] with the editor's defaults; base keys at 0
        SharedPreferences saved = recipe("Strawberry Cream");
        assertEquals("[5.0, 100.0, 1.0, 115.0, 35.0]", saved.getString("Strawberry (TPA)", null));
        assertEquals("[2.5, 100.0, 1.0, 116.0, 35.0]", saved.getString("Bavarian Cream (CAP)", null));
        // Two flavour keys plus thirteen other keys make the fifteen.
        assertEquals(15, saved.getAll().size());
        assertEquals("0", saved.getString("categoryBtnColor", null));
        assertEquals(0f, saved.getFloat("amountNicotine", -1), 0);
        assertTrue(saved.getBoolean("isPercent", false));

        // EDIT starts the editor for a result, with the recipe name in the "preset" extra.
        cardAction("Strawberry Cream", EDIT);
        Intent editor = shadowOf(recipes).getNextStartedActivityForResult().intent;
        assertEquals(RecipeEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("Strawberry Cream", editor.getStringExtra("preset"));
        RecipeEditorActivity opened = Robolectric.buildActivity(RecipeEditorActivity.class, editor).setup().get();
        assertEquals("Strawberry Cream", ((TextInputLayout) opened.findViewById(R.id.tilFlavourName))
                .getEditText().getText().toString());
        // One editor table row for each imported flavour.
        assertEquals(2, ((TableLayout) opened.findViewById(R.id.tlFlavoursEditor)).getChildCount());
    }

    @Test
    public void importRefusesTextWithoutANameOrAFlavourLine() {
        ELRParserActivity elr = importText("");
        // Empty text gets the format error on the field and the screen stays open.
        assertEquals(app.getString(R.string.elr_format_error), recipeField(elr).getError().toString());
        assertFalse(elr.isFinishing());

        recipeField(elr).getEditText().setText("Custard\nvanilla and cream");
        elr.findViewById(R.id.btnImportElr).performClick();
        assertFalse(elr.isFinishing());
        // A name with no line holding a percentage is refused too, and nothing is written for it.
        assertTrue(recipe("Custard").getAll().isEmpty());
    }

    @Test
    public void importOverAnExistingNameAsksBeforeReplacingIt() {
        handBack(importText("Custard\nVanilla 5%"));
        ELRParserActivity elr = importText("Custard\nCaramel 2%");
        // Before an answer the dialog is showing and the stored recipe still has Vanilla only.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[5.0, 100.0, 1.0, 115.0, 35.0]", recipe("Custard").getString("Vanilla", null));
        press(DialogInterface.BUTTON_NEGATIVE);
        // Declining leaves the import screen open, and the new flavour is never written.
        assertFalse(elr.isFinishing());
        assertFalse(recipe("Custard").contains("Caramel"));
    }
}
