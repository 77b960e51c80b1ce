/*
 * Tests the recipes list screen under Robolectric. Each test writes "userpreset_<name>" recipe
 * files and the "spCategories" entries directly, then starts RecipesActivity. From there it acts
 * through the card popup menus, the toolbar menu, the drawer, the category bar and dialogs.
 * Requests to other screens are read from the shadow's recorded starts and answered with
 * receiveResult, and the test writes or deletes the recipe files the other screen would change
 * before delivering the result. Helpers read cards by shown name, the category bar's button texts,
 * and the latest dialog and toast. start() replaces the activity field, so every helper acts on
 * the newest screen.
 */
package com.renvator.vapeassistant.Recipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvator.vapeassistant.BackupAndRestoreRecipesActivity;
import com.renvator.vapeassistant.CalculatorActivity;
import com.renvator.vapeassistant.ELRParserActivity;
import com.renvator.vapeassistant.HostDataDir;
import com.renvator.vapeassistant.Popups;
import com.renvator.vapeassistant.R;
import com.renvator.vapeassistant.RecipeEditorActivity;
import com.renvator.vapeassistant.Recipes.Categories.CategoryManagerActivity;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The Robolectric runner supplies the views, the preferences files and the main looper for these
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipesActivityTest {
    // spCategories entries as Helper.localizeCategories and CategoryManagerActivity write them
    private static final String ALL = "[\"All\",\"-328966\",\"-9276814\",\"1\"]";
    /**
     * Each entry's last field equals the key categories() stores it under when given in test
     * order. CREAM and ICE_CREAM reuse FRUIT's and DESSERT's numbers, so a test uses one pair or
     * the other.
     */
    private static final String FRUIT = "[\"Fruit\",\"-16776961\",\"-1\",\"2\"]";
    private static final String DESSERT = "[\"Dessert\",\"-256\",\"-16777216\",\"3\"]";
    private static final String CREAM = "[\"Cream\",\"-256\",\"-16777216\",\"2\"]";
    private static final String ICE_CREAM = "[\"Ice Cream\",\"-16776961\",\"-1\",\"3\"]";
    // positions in the card's menu
    private static final int ACCEPT = 0, EDIT = 1, DELETE = 2, SHARE = 3, NOTE = 4, CATEGORY = 5;

    private Context app;
    private RecipesActivity activity;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Runs before each test, with the application context fetched on the line above.
        HostDataDir.link(app);
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** A recipe as RecipeEditorActivity.saveUserPreset writes it. */
    private void writeRecipe(String name, String category, boolean isPercent, String... flavours) {
        // An empty category writes "0" for both colours, where a named category gets the colour
        // strings.
        boolean none = category.isEmpty();
        SharedPreferences.Editor editor = prefs("userpreset_" + name).edit()
                .putString("categoryName", category)
                .putString("categoryBtnColor", none ? "0" : "-16776961")
                .putString("categoryTextColor", none ? "0" : "-1")
                .putInt("nicotineStrange", 3).putInt("vgBase", 70).putInt("pgBase", 30).putInt("adBase", 0)
                .putInt("vgNicotine", 50).putInt("pgNicotine", 50).putInt("adNicotine", 0)
                .putInt("amountBase", 100).putFloat("amountNicotine", 3.5f).putBoolean("isPercent", isPercent);
        for (String flavour : flavours) {
            // Every flavour gets the same five numbers. Arrays.toString writes them as "[5.0,
            // 100.0, 1.05, 115.0, 35.0]", the format the editor test also uses.
            editor.putString(flavour, Arrays.toString(new Double[]{5.0, 100.0, 1.05, 115.0, 35.0}));
        }
        // commit() is synchronous, so the file is on disk before start() or a delivered result
        // reads it.
        editor.commit();
    }

    private void categories(String... entries) {
        // clear() comes first, so a second call in the same test replaces the earlier list. Keys
        // are "1", "2" and so on, in argument order.
        SharedPreferences.Editor editor = prefs("spCategories").edit().clear();
        for (int i = 0; i < entries.length; i++) {
            editor.putString(String.valueOf(i + 1), entries[i]);
        }
        editor.commit();
    }

    private RecipesActivity start() {
        // Each call builds a new activity, and the older one is left as it was. That is how later
        // tests reread stored state, such as the category order after a drag.
        activity = Robolectric.buildActivity(RecipesActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowActivity screen() {
        return shadowOf(activity);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.presets_rv);
    }

    private View card(String name) {
        // Only cards laid out as children are searched, so a recipe scrolled off the screen would
        // also end in the AssertionError below.
        for (int i = 0; i < list().getChildCount(); i++) {
            View card = list().getChildAt(i);
            if (((TextView) card.findViewById(R.id.userPresetName)).getText().toString().equals(name)) {
                return card;
            }
        }
        throw new AssertionError("no card " + name);
    }

    /** The names on the cards shown, in alphabetical order; three fit on the screen. */
    private List<String> names() {
        idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            names.add(((TextView) list().getChildAt(i).findViewById(R.id.userPresetName)).getText().toString());
        }
        assertEquals(recipeCount(), names.size()); // no card left out of the screen's height
        // Sorted because the order of the card children is not what these tests check.
        Collections.sort(names);
        return names;
    }

    private int recipeCount() {
        return list().getAdapter().getItemCount();
    }

    private List<String> bar() {
        RecyclerView bar = activity.findViewById(R.id.rvCategories);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Button texts in the order the bar lays them out, which is the stored category order.
            names.add(((Button) bar.getChildAt(i).findViewById(R.id.btnCategory)).getText().toString());
        }
        return names;
    }

    private Button categoryButton(String name) {
        RecyclerView bar = activity.findViewById(R.id.rvCategories);
        // A name not in the bar gives index -1. getChildAt then returns null, and findViewById
        // throws a NullPointerException.
        return (Button) bar.getChildAt(bar().indexOf(name)).findViewById(R.id.btnCategory);
    }

    /** Opens the card's popup menu and picks the item at that position. */
    private void cardAction(String name, int position) {
        card(name).findViewById(R.id.presetFragMenubtn).performClick();
        idle();
        ListView menu = Popups.lastList(activity);
        // Passes the adapter's id for the position, as a real tap on the menu row would.
        menu.performItemClick(null, position, menu.getAdapter().getItemId(position));
        idle();
    }


    private static AlertDialog dialog() {
        // The dialog shown most recently. It is null if none was shown, and the next call on it
        // then throws.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private void chooseFromMenu(int id) {
        ((Toolbar) activity.findViewById(R.id.presets_tool_bar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private void chooseFromDrawer(int id) {
        ((NavigationView) activity.findViewById(R.id.recipes_nav_view)).getMenu().performIdentifierAction(id, 0);
        // Advances the clock by 300 ms and runs the tasks that fall due, which a plain idle()
        // would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void listsEachRecipeAndExpandsItsCardToShowItsFlavours() {
        writeRecipe("Custard", "", true, "Vanilla");
        prefs("userpreset_Custard").edit().putString("note", "sweet").commit();
        writeRecipe("Menthol", "", false, "Mint");
        writeRecipe("Plain", "", true);
        start();
        // All three files are listed, including Plain, which has no flavours.
        assertEquals(3, recipeCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tvNoRecipes).getVisibility());

        View custard = card("Custard");
        // The card shows nicotineStrange 3 and amountNicotine 3.5 as written.
        assertEquals("3", ((TextView) custard.findViewById(R.id.presetFragNicotineStrangeValue)).getText().toString());
        assertEquals("3.5", ((TextView) custard.findViewById(R.id.presetNicotineValue)).getText().toString());
        ExpandableLayout flavours = custard.findViewById(R.id.expandLayoutUserPreset);
        assertFalse(flavours.isExpanded());
        // A tap on the name toggles the card's expandable flavour list, and a second tap below
        // collapses it.
        custard.findViewById(R.id.userPresetName).performClick();
        assertTrue(flavours.isExpanded());
        LinearLayout rows = custard.findViewById(R.id.flavor_linear);
        assertEquals(1, rows.getChildCount()); // the note is no flavour
        assertEquals("Vanilla", ((TextView) rows.getChildAt(0).findViewById(R.id.tvUserFlavorPresetName)).getText().toString());
        // A percent recipe shows its amount with a "%" suffix. Menthol, written with isPercent
        // false, shows "5.0" with no suffix.
        assertEquals("5.0%", ((TextView) rows.getChildAt(0).findViewById(R.id.tvUserFlavorPresetValue)).getText().toString());
        custard.findViewById(R.id.userPresetName).performClick();
        assertFalse(flavours.isExpanded());

        LinearLayout mint = card("Menthol").findViewById(R.id.flavor_linear);
        assertEquals("5.0", ((TextView) mint.getChildAt(0).findViewById(R.id.tvUserFlavorPresetValue)).getText().toString());
        // A recipe with no flavours hides its flavour card entirely.
        assertEquals(View.GONE, card("Plain").findViewById(R.id.flavorCardView).getVisibility());
    }

    @Test
    public void withoutRecipesTheEmptyTextShowsUntilAnImportBringsOne() {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoRecipes).getVisibility());
        assertEquals(View.GONE, list().getVisibility());
        // With no recipes, both the list and the category row are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.rlCategories).getVisibility());

        chooseFromMenu(R.id.importELR);
        Intent elr = screen().getNextStartedActivityForResult().intent;
        // The file is written before the result is delivered, so the reload triggered by RESULT_OK
        // finds it.
        writeRecipe("Imported", "", true, "Vanilla");
        screen().receiveResult(elr, Activity.RESULT_OK, null);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.tvNoRecipes).getVisibility());
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(1, recipeCount());
    }

    @Test
    public void menuStartsBackupAndElrImportAndTheirOkReloadsTheList() {
        writeRecipe("Custard", "", true, "Vanilla");
        start();
        chooseFromMenu(R.id.backupRecipes);
        ShadowActivity.IntentForResult backup = screen().getNextStartedActivityForResult();
        assertEquals(BackupAndRestoreRecipesActivity.class.getName(), backup.intent.getComponent().getClassName());
        // Backup is requested with code 4, and ELR import with code 6 below.
        assertEquals(4, backup.requestCode);
        // True because a recipe file exists when the backup screen is started.
        assertTrue(backup.intent.getBooleanExtra("isFilesExist", false));
        writeRecipe("Restored", "", true);
        screen().receiveResult(backup.intent, Activity.RESULT_OK, null);
        // RESULT_OK reloads the list, so the "Restored" file appears.
        assertEquals(2, recipeCount());

        chooseFromMenu(R.id.importELR);
        ShadowActivity.IntentForResult elr = screen().getNextStartedActivityForResult();
        assertEquals(ELRParserActivity.class.getName(), elr.intent.getComponent().getClassName());
        assertEquals(6, elr.requestCode);
        writeRecipe("Imported", "", true);
        screen().receiveResult(elr.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result does not reload, so "Imported" stays hidden until an OK result.
        assertEquals(2, recipeCount());
        screen().receiveResult(elr.intent, Activity.RESULT_OK, null);
        assertEquals(3, recipeCount());
    }

    @Test
    public void searchFiltersByNameAndCategoryButtonsByCategoryWithAllShowingEvery() {
        categories(ALL, FRUIT);
        writeRecipe("Strawberry", "Fruit", true, "Strawberry");
        writeRecipe("Custard", "", true, "Vanilla");
        writeRecipe("Menthol", "", true, "Mint");
        start();
        MenuItem search = ((Toolbar) activity.findViewById(R.id.presets_tool_bar)).getMenu().findItem(R.id.action_search);
        chooseFromMenu(R.id.action_search);
        assertTrue(search.isActionViewExpanded());
        SearchView searchView = (SearchView) search.getActionView();
        // Search ignores case: "CUST" matches "Custard". The second argument submits the query.
        searchView.setQuery("CUST", true);
        assertEquals(1, recipeCount());

        assertEquals(Arrays.asList("All", "Fruit"), bar());
        // Fruit shows Strawberry even though the query "CUST" is still entered, so the button's
        // filter replaces the search's filter.
        categoryButton("Fruit").performClick();
        idle();
        assertEquals(1, recipeCount());
        // The card's category label shows only the first letter of the category name.
        assertEquals("F", ((TextView) list().getChildAt(0).findViewById(R.id.tvCategoryName)).getText().toString());
        categoryButton("All").performClick();
        assertEquals(3, recipeCount());
    }

    @Test
    public void filtersMatchTheOwnNameAndTheWholeCategoryAndHoldThroughDeletesAndReloads() {
        categories(ALL, CREAM, ICE_CREAM);
        writeRecipe("Mango Lassi", "", true, "Mango");
        writeRecipe("Vanilla Cone", "Ice Cream", true, "Vanilla");
        writeRecipe("Custard", "Cream", true, "Vanilla");
        writeRecipe("Kiwi Fizz", "Cream", true, "Kiwi");
        start();
        chooseFromMenu(R.id.action_search);
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.presets_tool_bar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        search.setQuery("preset", true); // the file prefix is no part of the name
        assertEquals(0, recipeCount());
        search.setQuery("lassi", true);
        // Matching ignores case and parts of the name: "lassi" finds "Mango Lassi".
        assertEquals(Arrays.asList("Mango Lassi"), names());

        categoryButton("Cream").performClick();
        // Cream matches only recipes whose category is exactly "Cream", not "Ice Cream".
        assertEquals(Arrays.asList("Custard", "Kiwi Fizz"), names());
        cardAction("Custard", DELETE);
        press(DialogInterface.BUTTON_POSITIVE);
        categoryButton("All").performClick();
        assertEquals(Arrays.asList("Kiwi Fizz", "Mango Lassi", "Vanilla Cone"), names());
        categoryButton("Cream").performClick();
        idle();
        cardAction("Kiwi Fizz", EDIT); // the editor renames it
        Intent editor = screen().getNextStartedActivityForResult().intent;
        // The rename is done here on disk: the new file is written and the old one deleted before
        // the result arrives.
        writeRecipe("Kiwi Fizz Zero", "Cream", true, "Kiwi");
        assertTrue(new File(app.getApplicationInfo().dataDir, "shared_prefs/userpreset_Kiwi Fizz.xml").delete());
        screen().receiveResult(editor, Activity.RESULT_OK, null);
        // After the reload, the Cream filter still applies and shows the renamed recipe.
        assertEquals(Arrays.asList("Kiwi Fizz Zero"), names());
        categoryButton("All").performClick();
        assertEquals(Arrays.asList("Kiwi Fizz Zero", "Mango Lassi", "Vanilla Cone"), names());

        // deleting a category under a search moves only its recipes and keeps the search
        search.setQuery("cone", true);
        activity.findViewById(R.id.btnDelCategory).performClick();
        idle();
        categoryButton("Cream").performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Only Cream's recipe is moved to All, and the list stays filtered by "cone".
        assertEquals("All", prefs("userpreset_Kiwi Fizz Zero").getString("categoryName", null));
        assertEquals("Ice Cream", prefs("userpreset_Vanilla Cone").getString("categoryName", null));
        assertEquals(Arrays.asList("Vanilla Cone"), names());
        // A second press leaves delete mode, since categories remain, so the next bar click
        // filters instead of deleting.
        activity.findViewById(R.id.btnDelCategory).performClick();
        idle();
        categoryButton("All").performClick();
        assertEquals(Arrays.asList("Kiwi Fizz Zero", "Mango Lassi", "Vanilla Cone"), names());

        // deleting the category the list is filtered by shows every recipe, as "All" does
        categoryButton("Ice Cream").performClick();
        assertEquals(Arrays.asList("Vanilla Cone"), names());
        activity.findViewById(R.id.btnDelCategory).performClick();
        idle();
        categoryButton("Ice Cream").performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("All", prefs("userpreset_Vanilla Cone").getString("categoryName", null));
        // With the filtering category deleted, all three recipes show.
        assertEquals(Arrays.asList("Kiwi Fizz Zero", "Mango Lassi", "Vanilla Cone"), names());
    }

    @Test
    public void acceptConfirmsThenOpensTheRecipeInTheCalculator() {
        writeRecipe("Custard", "", true, "Vanilla");
        start();
        cardAction("Custard", ACCEPT);
        // Accept only asks first. Nothing is started until the dialog's positive button is
        // pressed.
        assertNull(screen().getNextStartedActivity());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent calculator = screen().getNextStartedActivity();
        assertEquals(CalculatorActivity.class.getName(), calculator.getComponent().getClassName());
        // The calculator gets the recipe name in the "preset" extra.
        assertEquals("Custard", calculator.getStringExtra("preset"));
    }

    @Test
    public void editOpensTheEditorAndItsOkReloadsTheList() {
        writeRecipe("Custard", "", true, "Vanilla");
        start();
        cardAction("Custard", EDIT);
        ShadowActivity.IntentForResult editor = screen().getNextStartedActivityForResult();
        assertEquals(RecipeEditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        // The editor is requested with code 9.
        assertEquals(9, editor.requestCode);
        assertEquals("Custard", editor.intent.getStringExtra("preset"));
        // The file is changed before the OK result, so the reloaded card must show the new amount
        // 50.
        prefs("userpreset_Custard").edit().putInt("amountBase", 50).commit();
        screen().receiveResult(editor.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("50", ((TextView) card("Custard").findViewById(R.id.presetAmountValue)).getText().toString());
    }

    @Test
    public void deleteConfirmsThenRemovesTheRecipeFile() {
        writeRecipe("Custard", "", true, "Vanilla");
        writeRecipe("Menthol", "", true, "Mint");
        start();
        cardAction("Custard", DELETE);
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming removes the XML file itself, not only the card.
        assertFalse(new File(app.getApplicationInfo().dataDir, "shared_prefs/userpreset_Custard.xml").exists());
        assertEquals(1, recipeCount());
        assertEquals(app.getString(R.string.preset_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsOnlyThatRecipeAsARecipeFileThroughTheFileProvider() throws Exception {
        // FileProvider keeps its roots in a static cache, which outlives an earlier test's data dir
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // the host's part of the device path /data/user/0/<package>, as HostDataDir does for data/data
        Path userDir = Paths.get("/data/user/0/com.renvator.vapeassistant");
        Files.createDirectories(userDir.getParent());
        // A link left by an earlier test run is removed before a new one is created.
        Files.deleteIfExists(userDir);
        Files.createSymbolicLink(userDir, Paths.get(app.getApplicationInfo().dataDir).toAbsolutePath());
        writeRecipe("Custard", "", true, "Vanilla");
        writeRecipe("Menthol", "", true, "Mint");
        start();
        cardAction("Menthol", SHARE);
        // Menthol's share intent is taken and dropped, so the next read returns Custard's and the
        // test can check that only Custard's file is sent.
        screen().getNextStartedActivity();
        cardAction("Custard", SHARE);
        Intent share = screen().getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("application/xml", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Exactly one Uri is sent, even though Menthol was shared first.
        assertEquals(1, files.size());
        assertEquals("com.renvator.vapeassistant.provider", files.get(0).getAuthority());
        assertTrue(files.get(0).getPath().endsWith("/userpreset_Custard.recipe"));
        // The shared copy lies in filesDir under the same name as the Uri path, and holds the
        // recipe's flavour.
        File sent = new File(app.getFilesDir(), "userpreset_Custard.recipe");
        assertTrue(new String(Files.readAllBytes(sent.toPath()), "UTF-8").contains("Vanilla"));
    }

    @Test
    public void noteIsSavedChangedAndRemoved() {
        writeRecipe("Custard", "", true, "Vanilla");
        start();
        cardAction("Custard", NOTE);
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility()); // no note to remove
        noteField().setText("sweet");
        press(DialogInterface.BUTTON_POSITIVE);
        // OK stores the typed text under the recipe's "note" key.
        assertEquals("sweet", prefs("userpreset_Custard").getString("note", null));

        cardAction("Custard", NOTE);
        // Opened again, the dialog shows the stored note.
        assertEquals("sweet", noteField().getText().toString());
        noteField().setText("very sweet");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("very sweet", prefs("userpreset_Custard").getString("note", null));

        cardAction("Custard", NOTE);
        // Neutral removes the key entirely and shows a toast.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prefs("userpreset_Custard").contains("note"));
        assertEquals(app.getString(R.string.note_removed), ShadowToast.getTextOfLatestToast());
    }

    private TextView noteField() {
        // The note input inside the latest dialog.
        return ((TextInputLayout) dialog().findViewById(R.id.tilRecipeNote)).getEditText();
    }

    @Test
    public void categoryIsChosenForARecipeAndResetToAll() {
        categories(ALL);
        writeRecipe("Custard", "", true, "Vanilla");
        start();
        cardAction("Custard", CATEGORY);
        // With only "All" stored, choosing a category shows this toast instead.
        assertEquals(app.getString(R.string.add_category_first), ShadowToast.getTextOfLatestToast());

        categories(ALL, FRUIT);
        cardAction("Custard", CATEGORY);
        LinearLayout choices = dialog().findViewById(R.id.llCategoryContainer);
        assertEquals(1, choices.getChildCount()); // "All" is no choice
        press(DialogInterface.BUTTON_POSITIVE);
        // OK with nothing chosen keeps the dialog open and asks for a choice.
        assertTrue(dialog().isShowing());
        assertEquals(app.getString(R.string.choose_category), ShadowToast.getTextOfLatestToast());
        choices.getChildAt(0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
        SharedPreferences recipe = prefs("userpreset_Custard");
        assertEquals("Fruit", recipe.getString("categoryName", null));
        // The recipe takes both colour strings from the Fruit entry.
        assertEquals("-16776961", recipe.getString("categoryBtnColor", null));
        assertEquals("-1", recipe.getString("categoryTextColor", null));
        idle();
        assertEquals(View.VISIBLE, card("Custard").findViewById(R.id.tvCategoryName).getVisibility());

        cardAction("Custard", CATEGORY);
        // This recipe already has a category, so OK with nothing chosen is accepted and resets it
        // to All with colour "0".
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("All", recipe.getString("categoryName", null));
        assertEquals("0", recipe.getString("categoryBtnColor", null));
        idle();
        // The label is made invisible rather than removed.
        assertEquals(View.INVISIBLE, card("Custard").findViewById(R.id.tvCategoryName).getVisibility());
    }

    @Test
    public void addedCategoryIsStoredAndAppearsInTheBar() {
        categories(ALL, FRUIT);
        writeRecipe("Custard", "", true, "Vanilla");
        start();
        activity.findViewById(R.id.btnAddCategory).performClick();
        ShadowActivity.IntentForResult request = screen().getNextStartedActivityForResult();
        assertEquals(CategoryManagerActivity.class.getName(), request.intent.getComponent().getClassName());
        // The category manager is requested with code 2.
        assertEquals(2, request.requestCode);

        CategoryManagerActivity manager = Robolectric.buildActivity(CategoryManagerActivity.class, request.intent).setup().get();
        manager.findViewById(R.id.btnSaveCategory).performClick();
        // An empty name keeps the manager open and sets an error on the name field.
        assertFalse(manager.isFinishing());
        assertEquals(app.getString(R.string.enter_category_name),
                ((TextInputLayout) manager.findViewById(R.id.tilCategoryName)).getError().toString());
        ((TextInputLayout) manager.findViewById(R.id.tilCategoryName)).getEditText().setText("Dessert");
        ((ViewGroup) manager.findViewById(R.id.llBtnColors)).getChildAt(2).performClick();
        ((ViewGroup) manager.findViewById(R.id.llTextColors)).getChildAt(7).performClick();
        manager.findViewById(R.id.btnSaveCategory).performClick();
        assertTrue(manager.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
        Intent result = shadowOf(manager).getResultIntent();
        // Concatenating an int writes it as signed decimal, as the other colour strings are. The
        // new entry gets order "3", after the two stored entries.
        String json = "[\"Dessert\",\"" + 0xFFFFEB3B + "\",\"" + 0xFF212121 + "\",\"3\"]";
        assertEquals(json, result.getStringExtra("newCategory"));
        assertEquals(json, prefs("spCategories").getString("3", null));

        screen().receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
        // The OK result adds the new category at the end of the bar.
        assertEquals(Arrays.asList("All", "Fruit", "Dessert"), bar());
    }

    @Test
    public void deleteModeDeletesACategoryAndItsRecipesGoBackToAll() {
        categories(ALL, FRUIT);
        writeRecipe("Strawberry", "Fruit", true, "Strawberry");
        start();
        activity.findViewById(R.id.btnDelCategory).performClick();
        // isPrepareToDelete is read directly from the activity as the delete-mode flag.
        assertTrue(activity.isPrepareToDelete);
        idle();
        categoryButton("Fruit").performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The deleted category's key "2" is removed from spCategories.
        assertFalse(prefs("spCategories").contains("2"));
        assertEquals("All", prefs("userpreset_Strawberry").getString("categoryName", null));
        // The moved recipe gets All with text colour "0", the same as a recipe written with no
        // category.
        assertEquals("0", prefs("userpreset_Strawberry").getString("categoryTextColor", null));
        assertEquals(app.getString(R.string.category_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isPrepareToDelete); // one category left ends delete mode
        idle();
        assertEquals(Arrays.asList("All"), bar());

        activity.findViewById(R.id.btnDelCategory).performClick();
        assertFalse(activity.isPrepareToDelete); // nothing left to delete
    }

    @Test
    public void draggingACategoryKeepsTheNewOrder() {
        categories(ALL, FRUIT, DESSERT);
        writeRecipe("Custard", "", true, "Vanilla");
        start();
        RecyclerView bar = activity.findViewById(R.id.rvCategories);
        View dessert = bar.getChildAt(2);
        // Every touch stays on the bar's middle line, so only x changes.
        float y = bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The press starts at the centre of the third button, Dessert.
        float from = dessert.getLeft() + dessert.getWidth() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // long press starts the drag
        float to = bar.getChildAt(1).getLeft();
        // Moves left in 5 px steps until reaching the left edge of the second button, and runs the
        // looper after each move so the drag can follow.
        for (float x = from; x >= to; x -= 5) {
            bar.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            idle();
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0));
        // Lets the drop settle and the new order be stored before the screen is rebuilt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // A new screen reads the stored order, so the assert checks what was saved, not only what
        // the old bar showed.
        start();
        assertEquals(Arrays.asList("All", "Dessert", "Fruit"), bar());
    }

    @Test
    public void drawerCalculatorItemReportsCategoryChangesToTheCalculatorThatStartedIt() {
        categories(ALL, FRUIT);
        writeRecipe("Custard", "", true, "Vanilla");
        start();
        // The drawer item at index 1 is the one checked when the screen opens.
        assertTrue(((NavigationView) activity.findViewById(R.id.recipes_nav_view)).getMenu().getItem(1).isChecked());
        chooseFromDrawer(R.id.calcItem);
        assertTrue(activity.isFinishing());
        // With no category change, the calculator item finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, screen().getResultCode());

        start();
        Intent created = new Intent().putExtra("newCategory", DESSERT);
        activity.findViewById(R.id.btnAddCategory).performClick();
        // Delivers a "newCategory" result to the screen, as the category manager does. After it,
        // the same drawer item finishes with RESULT_OK.
        screen().receiveResult(screen().getNextStartedActivity(), Activity.RESULT_OK, created);
        chooseFromDrawer(R.id.calcItem);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, screen().getResultCode());

        // With "activity" set to "RecipesActivity" in the "lang" preferences, the calculator item
        // starts CalculatorActivity instead of only finishing.
        prefs("lang").edit().putString("activity", "RecipesActivity").commit();
        start();
        chooseFromDrawer(R.id.calcItem);
        assertEquals(CalculatorActivity.class.getName(), screen().getNextStartedActivity().getComponent().getClassName());
    }
}
