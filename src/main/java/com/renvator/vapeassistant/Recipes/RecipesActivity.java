/*
 * Lists recipe presets read from the SharedPreferences files whose names contain userpreset_,
 * above a horizontal bar of categories from the "spCategories" prefs; a click on a category or a
 * submitted search filters the list. onCreate sets up the toolbar, the drawer and both adapters,
 * then refreshPresetList shows either the list or an empty-state message. The category display
 * order is stored as a JSON list of names under "sortedCategories" in "displayRV" and applied
 * again by getSortedCategories. Results from child activities (request codes 2, 4, 6 and 9) add a
 * category or reload presets from disk. Three flags survive recreation through Icepick.
 */
package com.renvator.vapeassistant.Recipes;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvator.vapeassistant.AboutActivity;
import com.renvator.vapeassistant.BackupAndRestoreRecipesActivity;
import com.renvator.vapeassistant.CalculatorActivity;
import com.renvator.vapeassistant.ConverterActivity;
import com.renvator.vapeassistant.CustomContextWrapper;
import com.renvator.vapeassistant.CustomItemDecoration;
import com.renvator.vapeassistant.DiluentActivity;
import com.renvator.vapeassistant.ELRParserActivity;
import com.renvator.vapeassistant.Helper;
import com.renvator.vapeassistant.LocaleUtils;
import com.renvator.vapeassistant.OhmsLawActivity;
import com.renvator.vapeassistant.R;
import com.renvator.vapeassistant.Recipes.Categories.CategoriesAdapter;
import com.renvator.vapeassistant.Recipes.Categories.CategoryManagerActivity;
import com.renvator.vapeassistant.Recipes.Categories.CategoryModel;
import com.renvator.vapeassistant.Recipes.Categories.CustomItemDecorationCategories;
import com.renvator.vapeassistant.Recipes.Categories.DragAndDrop.EditItemTouchHelperCallback;
import com.renvator.vapeassistant.Recipes.Categories.DragAndDrop.OnCategoriesListChangedListener;
import com.renvator.vapeassistant.Recipes.Categories.DragAndDrop.OnStartDragListener;
import com.renvator.vapeassistant.SmokelessCounter.ExpensesActivity;

import icepick.Icepick;
import icepick.State;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the listener for the category bar's drag, reorder, click and count callbacks, and takes
 * updated recipe lists from RecipesAdapter.
 */
public class RecipesActivity extends AppCompatActivity
        implements OnStartDragListener,
        OnCategoriesListChangedListener,
        CategoriesAdapter.OnCategoryClickListener,
        RecipesAdapter.iUpdateRV,
        CategoriesAdapter.iCheckCategoriesAmount {

    /**
     * Filled by Helper.addExportKeys in onCreate before the first loadPresets call; loadPresets
     * needs it non-null to drop these keys from a preset's extra entries.
     */
    public static ArrayList<String> excludedKeys;

    /**
     * isPrepareToDelete is true while the delete button has the error tint and the drag helper is
     * detached; isCategoriesChanged decides RESULT_OK or RESULT_CANCELED when this screen returns
     * to its caller; isRecipeStartScreen is recomputed from prefs in every onCreate.
     */
    @State
    boolean isPrepareToDelete, isCategoriesChanged, isRecipeStartScreen;
    /**
     * Each entry maps a key to a JSON array of four strings; loadCategories orders the entries
     * with sortByKey.
     */
    public SharedPreferences categoriesPrefs;
    private RecyclerView presetsRecycler, categoriesRecycler;
    private DrawerLayout drawerLayout;
    private RecipesAdapter recipesAdapter;
    private CategoriesAdapter categoriesAdapter;
    private AppCompatImageButton deleteCategoryButton;
    private ItemTouchHelper itemTouchHelper;
    private SharedPreferences displayPrefs;
    private Context context;
    /**
     * Folder scanned by loadPresets on create and after each child activity that reloads presets.
     */
    private File presetsDir;

    /**
     * Only a submitted query is acted on: it reruns the recipe filter, and returning false leaves
     * the SearchView's default handling in place.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String newText) {
            recipesAdapter.getFilter().filter(newText);
            return false;
        }
    };

    /**
     * Makes one RecipeModel per regular file whose name contains userpreset_ anywhere, opening it
     * again as a SharedPreferences file. Returns an empty list when presetsDir does not exist.
     * Missing keys default to 0, "" or isPercent true. The two color strings go through
     * Integer.parseInt, so a non-numeric stored value throws NumberFormatException.
     */
    private List<RecipeModel> loadPresets(File[] listFiles) {
        final List<RecipeModel> presetsList = new ArrayList<>();
        if (presetsDir.exists()) {
            for (File file : listFiles) {
                if (file.getName().contains("userpreset_") && file.isFile()) {
                    String xmlName = file.getName();
                    // Drops the last four characters, the .xml suffix, so that for example
                    // userpreset_mix.xml opens the prefs named userpreset_mix.
                    String fileName = xmlName.substring(0, xmlName.length() - 4);
                    SharedPreferences prefs = getSharedPreferences(fileName, MODE_PRIVATE);
                    // Presets with more than the standard keys also get their extra entries passed along
                    if (prefs.getAll().entrySet().size() <= 10 || prefs.getAll().entrySet().size() == 13
                            || prefs.getAll().entrySet().size() == 14 & prefs.contains("note")) {
                        // Reached when the file holds at most 10 entries, exactly 13, or exactly
                        // 14 with a note key present; these presets get only the standard fields.
                        presetsList.add(new RecipeModel(
                                prefs.getString("categoryName", ""),
                                Integer.parseInt(prefs.getString("categoryBtnColor", "0")),
                                Integer.parseInt(prefs.getString("categoryTextColor", "0")),
                                fileName,
                                prefs.getInt("amountBase", 0),
                                prefs.getFloat("amountNicotine", 0),
                                prefs.getInt("nicotineStrange", 0),
                                prefs.getInt("vgBase", 0),
                                prefs.getInt("pgBase", 0),
                                prefs.getInt("adBase", 0),
                                prefs.getInt("vgNicotine", 0),
                                prefs.getInt("pgNicotine", 0),
                                prefs.getInt("adNicotine", 0),
                                prefs.getBoolean("isPercent", true)
                        ));
                    } else {
                        // Every other size keeps all entries whose key is not in excludedKeys,
                        // keyed by preference name, and passes them to the constructor overload
                        // that takes extra entries.
                        Map<String, ?> oldMap = prefs.getAll();
                        HashMap newMap = new HashMap<>();
                        for (Map.Entry entry : oldMap.entrySet()) {
                            if (!excludedKeys.contains(entry.getKey())) {
                                newMap.put(entry.getKey(), entry);
                            }
                        }
                        presetsList.add(new RecipeModel(
                                prefs.getString("categoryName", ""),
                                Integer.parseInt(prefs.getString("categoryBtnColor", "0")),
                                Integer.parseInt(prefs.getString("categoryTextColor", "0")),
                                fileName,
                                prefs.getInt("amountBase", 0),
                                prefs.getFloat("amountNicotine", 0),
                                prefs.getInt("nicotineStrange", 0),
                                prefs.getInt("vgBase", 0),
                                prefs.getInt("pgBase", 0),
                                prefs.getInt("adBase", 0),
                                prefs.getInt("vgNicotine", 0),
                                prefs.getInt("pgNicotine", 0),
                                prefs.getInt("adNicotine", 0),
                                newMap,
                                prefs.getBoolean("isPercent", true)));
                    }
                }
            }
        }
        return presetsList;
    }

    /**
     * true gives the stock tint, clears isPrepareToDelete, asks the adapter to highlight pending
     * items without animation, and attaches a new drag helper to the bar. false gives the error
     * tint, sets isPrepareToDelete, turns animation back on and detaches the current helper. The
     * false branch needs itemTouchHelper to exist already, from setupCategoriesList or an earlier
     * true call.
     */
    private void setDeleteMode(boolean isEnabled) {
        if (isEnabled) {
            PorterDuffColorFilter dimBtn = new PorterDuffColorFilter(ContextCompat.getColor(this,
                    R.color.btn_stock_color),
                    PorterDuff.Mode.SRC_ATOP);
            deleteCategoryButton.setColorFilter(dimBtn);
            isPrepareToDelete = false;
            categoriesAdapter.setHighlightPending(true);
            categoriesAdapter.setAnimationEnabled(false);
            EditItemTouchHelperCallback callback = new EditItemTouchHelperCallback(categoriesAdapter);
            // Replaces the field, so onStartDrag and the next detach both work on this new helper.
            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(categoriesRecycler);
            // A full rebind so every visible category picks up the new highlight setting.
            categoriesAdapter.notifyDataSetChanged();
        } else {
            PorterDuffColorFilter dimBtn = new PorterDuffColorFilter(ContextCompat.getColor(this,
                    R.color.text_error_color),
                    PorterDuff.Mode.SRC_ATOP);
            deleteCategoryButton.setColorFilter(dimBtn);
            isPrepareToDelete = true;
            categoriesAdapter.setAnimationEnabled(true);
            itemTouchHelper.attachToRecyclerView(null);
        }
    }

    /**
     * Sets the bar up as a horizontal LinearLayoutManager with a 0.5dp decoration and attaches the
     * drag helper. Only the non-empty branch of refreshPresetList calls it, so the bar has no
     * adapter until at least one recipe exists.
     */
    private void setupCategoriesList() {
        categoriesRecycler.setHasFixedSize(true);
        CustomItemDecorationCategories customItemDecoration =
                new CustomItemDecorationCategories((int) getResources().
                        getDimension(R.dimen.card_margin_0_5dp), false);
        categoriesRecycler.addItemDecoration(customItemDecoration);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        categoriesRecycler.setLayoutManager(layoutManager);
        categoriesRecycler.setNestedScrollingEnabled(false);
        categoriesRecycler.setAdapter(categoriesAdapter);
        EditItemTouchHelperCallback callback = new EditItemTouchHelperCallback(categoriesAdapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(categoriesRecycler);
    }

    /**
     * Marks the second menu item as the current screen. A tap closes the drawer at once and runs
     * the chosen navigation 250 ms later on a Handler, so the switch comes after the drawer has
     * started closing. Known items return false, which leaves the tapped item unchecked; unknown
     * ids return false without posting anything.
     */
    private void setupNavigation() {
        NavigationView navigationView = findViewById(R.id.recipes_nav_view);
        MenuItem presetsItem = navigationView.getMenu().getItem(1);
        presetsItem.setChecked(true);
        //Listener for the navigation view
        navigationView.setNavigationItemSelectedListener(
                item -> {
                    // A one-element array lets the lambdas below assign the Intent, since a
                    // captured local variable must be effectively final.
                    final Intent[] intent = new Intent[1];
                    java.lang.Runnable pendingRunnable;
                    final Handler navigationDrawerHandler = new Handler();
                    drawerLayout.closeDrawers();
                    switch (item.getItemId()) {
                        case R.id.diluent:
                            pendingRunnable = () -> {
                                intent[0] = new Intent(context, DiluentActivity.class);
                                intent[0].addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent[0]);
                                finish();
                            };
                            break;
                        case R.id.calcItem:
                            pendingRunnable = () -> {
                                // When recipes are the preferred start screen, the calculator is
                                // started fresh. Otherwise this screen only finishes and reports
                                // RESULT_OK if categories or recipes changed
                                // (isCategoriesChanged), else RESULT_CANCELED.
                                if (isRecipeStartScreen) {
                                    intent[0] = new Intent(context, CalculatorActivity.class);
                                    intent[0].addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent[0]);
                                } else {
                                    Intent returnIntent = new Intent();
                                    returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    if (isCategoriesChanged) {
                                        setResult(RESULT_OK, returnIntent);
                                    } else {
                                        setResult(RESULT_CANCELED, returnIntent);
                                    }
                                }
                                finish();
                            };
                            break;
                        case R.id.ohmslawItem:
                            pendingRunnable = () -> {
                                intent[0] = new Intent(context, OhmsLawActivity.class);
                                intent[0].addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent[0]);
                                finish();
                            };
                            break;
                        case R.id.dropsConverter:
                            pendingRunnable = () -> {
                                intent[0] = new Intent(context, ConverterActivity.class);
                                intent[0].addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent[0]);
                                finish();
                            };
                            break;
                        case R.id.smokelessCounterItem:
                            pendingRunnable = () -> {
                                intent[0] = new Intent(context, ExpensesActivity.class);
                                intent[0].addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent[0]);
                                finish();
                            };
                            break;

                        case R.id.aboutItem:
                            pendingRunnable = () -> {
                                intent[0] = new Intent(context, AboutActivity.class);
                                intent[0].addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent[0]);
                                finish();
                            };
                            break;
                        default:
                            return false;
                    }
                    // Only the branches that assigned pendingRunnable reach this line, because the
                    // default branch has already returned.
                    navigationDrawerHandler.postDelayed(pendingRunnable, 250);
                    return false;
                });
    }

    /**
     * Reads the adapter's current count. With zero items it hides the list and the category bar
     * and shows the empty message. Otherwise it configures the list's layout, decoration and
     * adapter, sets up the category bar, and shows both. Besides onCreate, it is called after a
     * backup/restore or import that fills a list that was hidden.
     */
    private void refreshPresetList() {
        TextView noRecipesTV = findViewById(R.id.tvNoRecipes);
        RelativeLayout rlCategories = findViewById(R.id.rlCategories);
        if (recipesAdapter.getItemCount() == 0) {
            presetsRecycler.setVisibility(View.GONE);
            rlCategories.setVisibility(View.GONE);
            noRecipesTV.setVisibility(View.VISIBLE);
        } else {
            presetsRecycler.setHasFixedSize(true);
            CustomItemDecoration customItemDecoration = new CustomItemDecoration((int) getResources().
                    getDimension(R.dimen.card_margin_3_5dp), (int) getResources().
                    getDimension(R.dimen.card_margin_2dp), false);
            presetsRecycler.addItemDecoration(customItemDecoration);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            presetsRecycler.setLayoutManager(layoutManager);
            presetsRecycler.setNestedScrollingEnabled(false);
            presetsRecycler.setAdapter(recipesAdapter);
            setupCategoriesList();
            rlCategories.setVisibility(View.VISIBLE);
            presetsRecycler.setVisibility(View.VISIBLE);
            noRecipesTV.setVisibility(View.GONE);

        }
    }

    private void setupToolbar() {
        Toolbar toolbar;
        toolbar = findViewById(R.id.presets_tool_bar);
        toolbar.setTitle(getString(R.string.presets));
        setSupportActionBar(toolbar);
        // Hides the soft keyboard on both open and close of the drawer, so a keyboard left up by
        // the search field does not stay over the drawer.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                InputMethodManager inputMethodManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(toolbar.getWindowToken(), 0);

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                InputMethodManager inputMethodManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(toolbar.getWindowToken(), 0);
            }
        };

        drawerLayout.addDrawerListener(toggle);
        // Brings the toggle icon in line with the drawer's current open or closed state.
        toggle.syncState();
    }

    /**
     * Entries come in sortByKey order, the "all" label first and then ascending numeric keys. Each
     * value is cast to String and parsed as a JSON array; an array with fewer than four elements
     * throws ArrayIndexOutOfBoundsException.
     */
    private List<CategoryModel> loadCategories() {
        final List<CategoryModel> categoriesList = new ArrayList<>();
        for (Map.Entry entry : (Set<Map.Entry>) sortByKey(categoriesPrefs.getAll()).entrySet()) {
            String json = (String) entry.getValue();
            String[] values = new Gson().fromJson(json, String[].class);
            categoriesList.add(new CategoryModel(values[0], values[1], values[2], values[3]));
        }
        return categoriesList;
    }

    /**
     * Returns false when the "activity" key in the "lang" prefs is missing or equals
     * CalculatorActivity ignoring case, and true for any other stored value.
     */
    private boolean isRecipeStartScreenPreferred() {
        SharedPreferences prefs = getSharedPreferences("lang", Context.MODE_PRIVATE);
        final String mainActivity = "CalculatorActivity";
        return !prefs.getString("activity", mainActivity).
                equalsIgnoreCase(mainActivity);

    }

    /**
     * The result comes back in onActivityResult with request code 2.
     */
    public void onOpenCategoryManagerClick(View view) {
        Intent intent = new Intent(context, CategoryManagerActivity.class);
        startActivityForResult(intent, 2); // 2 = categoryCreated
    }

    /**
     * Keys must be integer strings or the localized "all" label. Any other key makes parseInt
     * throw. The comparator sorts descending and reverse makes it ascending. The "all" entry
     * sorts after every number, so it comes first.
     */
    public Map sortByKey(Map unsortedMap) {
        List list = new LinkedList<>(unsortedMap.entrySet());
        Collections.sort(list, (o1, o2) -> {
            if (((Map.Entry) (o1)).getKey().toString().equals(getString(R.string.all)) ||
                    ((Map.Entry) (o2)).getKey().toString().equals(getString(R.string.all))) {
                return Boolean.compare(((Map.Entry) (o1)).getKey().toString().equals(getString(R.string.all)),
                        ((Map.Entry) (o2)).getKey().toString().equals(getString(R.string.all)));
            }
            Integer key1 = null;
            Integer key2 = null;
            // Keys reach this point only when neither is the "all" label.
            key1 = Integer.parseInt(((Map.Entry) (o1)).getKey().toString());
            key2 = Integer.parseInt(((Map.Entry) (o2)).getKey().toString());
            return (key2).compareTo(key1);
        });
        // Worked example: keys 3, all, 1 sort under the comparator to 3, 1, all, and reversing
        // gives all, 1, 3.
        Collections.reverse(list);
        // A LinkedHashMap keeps insertion order, so callers iterate the entries in the sorted
        // order.
        Map sortedMap = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }

    /**
     * On API 25 and above, compares the system's first locale with the language saved under "lang"
     * in the "lang" prefs; when they differ, the base context is wrapped with a Locale for the
     * saved language so resources load in it. With nothing saved, the system language is the
     * default and the context passes through unwrapped. Below API 25 it always passes through.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Locale langLoc, newLoc = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                langLoc = Resources.getSystem().getConfiguration().getLocales().get(0);
            } else {
                langLoc = Resources.getSystem().getConfiguration().locale;
            }
            SharedPreferences localeSharedPreferences = newBase.
                    getSharedPreferences("lang", MODE_PRIVATE);
            String lang = localeSharedPreferences.getString("lang", langLoc.getLanguage());
            if (!langLoc.getLanguage().equals(lang)) {
                newLoc = new Locale(lang);
                super.attachBaseContext(CustomContextWrapper.wrapWithLocale(newBase, newLoc));
                // Returning here keeps attachBaseContext from being called a second time with the
                // unwrapped context.
                return;
            }
        }
        super.attachBaseContext(newBase);
    }

    /**
     * Drag uses whichever helper setupCategoriesList or setDeleteMode created last.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Gives the same state as setDeleteMode(true): stock tint, drag helper attached,
     * isPrepareToDelete cleared.
     */
    @Override
    public void onLastCategory() {
        setDeleteMode(true);
    }

    /**
     * Filters the recipe list by the clicked category's name through the adapter's category
     * filter.
     */
    @Override
    public void onCategoryClick(String catName) {
        recipesAdapter.getCategoryFilter().filter(catName);
    }

    /**
     * Puts categories in the saved name order and appends any category the saved list lacks.
     * Example: saved ["B","A"] with loaded [A, B, C] gives B, A, C. Saved names with no matching
     * category are skipped. With nothing saved, the loadCategories order is returned unchanged.
     */
    public List<CategoryModel> getSortedCategories() {
        List<CategoryModel> unsortedCategories =  loadCategories();
        List<CategoryModel> categories = new ArrayList<>();
        String sortedJsonCategories = displayPrefs.getString("sortedCategories", "");
        if (!sortedJsonCategories.isEmpty()) {
            Type type = new TypeToken<List<String>>() {
            }.getType();
            List<String> sortedCategories = new Gson().fromJson(sortedJsonCategories, type);
            if (sortedCategories != null && sortedCategories.size() > 0) {
                for (String cName : sortedCategories) {
                    for (CategoryModel category : unsortedCategories) {
                        if (category.getName().equals(cName)) {
                            categories.add(category);
                            // Removing inside the for-each is followed straight away by break, so
                            // the iterator is never advanced again after the change and no
                            // ConcurrentModificationException occurs.
                            unsortedCategories.remove(category);
                            break;
                        }
                    }
                }
            }
            if (unsortedCategories.size() > 0) {
                categories.addAll(unsortedCategories);
            }
            return categories;
        }
        return unsortedCategories;
    }

    /**
     * Also sets isCategoriesChanged, so returning through the calculator item reports RESULT_OK.
     */
    @Override
    public void setRecipes(List<RecipeModel> list) { // Update the RecipesAdapter Data
        recipesAdapter.setRecipes(list);
        isCategoriesChanged = true;
    }

    /**
     * Stores only the names, in list order; getSortedCategories reads them back on the next
     * launch.
     */
    @Override
    public void onCategoriesListChanged(List<CategoryModel> list) {
        List<String> cNames = new ArrayList<>();
        for (CategoryModel category : list) {
            cNames.add(category.getName());
        }
        String json = new Gson().toJson(cNames);
        displayPrefs.edit().putString("sortedCategories", json).apply();
    }

    /**
     * Each handled request code reacts only to RESULT_OK; any other result leaves the screen
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result Intent must carry "newCategory" as a JSON array of 4 strings. The bar then
        // scrolls to the new category, the last item.
        if (requestCode == 2 && resultCode == RESULT_OK) { // Category Created
            categoriesAdapter.notifyDataSetChanged();
            String json = data.getStringExtra("newCategory");
            String[] values = new Gson().fromJson(json, String[].class);
            CategoryModel category = new CategoryModel(values[0], values[1], values[2], values[3]);
            categoriesAdapter.addCategory(category);
            categoriesRecycler.smoothScrollToPosition(categoriesAdapter.getItemCount() - 1);
            isCategoriesChanged = true;
            categoriesAdapter.notifyDataSetChanged();
        }
        if (requestCode == 4 && resultCode == RESULT_OK) { // Backup&Restore Create/Restore
            // Reloads every preset from disk, because the backup activity may have created or
            // restored preset files.
            recipesAdapter.setRecipes(loadPresets(presetsDir.listFiles()));
            // Rebuilds the views only when the list was hidden and now has items; a list that was
            // already visible updates through the adapter alone.
            if (presetsRecycler != null && presetsRecycler.getVisibility() !=
                    View.VISIBLE && recipesAdapter.getItemCount() > 0) {
                refreshPresetList();
            }
        }

        if (requestCode == 6 && resultCode == RESULT_OK) { // ELR Import
            recipesAdapter.setRecipes(loadPresets(presetsDir.listFiles()));
            if (presetsRecycler != null && presetsRecycler.getVisibility() !=
                    View.VISIBLE && recipesAdapter.getItemCount() > 0) {
                refreshPresetList();
            }
        }
        if (requestCode == 9 && resultCode == RESULT_OK) {
            // Reloads the presets without changing which views are visible.
            recipesAdapter.setRecipes(loadPresets(presetsDir.listFiles()));
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press, so the activity is not left while the drawer is
        // showing.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters: the theme is set before super.onCreate; Icepick restores the flags before
     * anything reads them; excludedKeys is filled before loadPresets; categoriesAdapter exists
     * before refreshPresetList attaches it. isRecipeStartScreen is computed last and overwrites
     * any restored value. Phones are locked to portrait, tablets are not.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(LocaleUtils.theme);
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        setContentView(R.layout.presets_activity_layout);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        context = this;

        drawerLayout = findViewById(R.id.presetsDrawerLayout);
        presetsRecycler = findViewById(R.id.presets_rv);
        categoriesRecycler = findViewById(R.id.rvCategories);
        deleteCategoryButton = findViewById(R.id.btnDelCategory);
        categoriesPrefs = getSharedPreferences("spCategories", MODE_PRIVATE);
        displayPrefs = getSharedPreferences("displayRV", MODE_PRIVATE);
        presetsDir = new File("data/data/com.renvator.vapeassistant/shared_prefs/");

        setupToolbar();
        setupNavigation();
        excludedKeys = new ArrayList<>();
        Helper.addExportKeys(excludedKeys);
        Helper.applyKeepScreenOn(this);

        recipesAdapter = new RecipesAdapter(loadPresets(presetsDir.listFiles()));
        categoriesAdapter = new CategoriesAdapter(getSortedCategories(), this, this, this);
        refreshPresetList();
        isRecipeStartScreen = isRecipeStartScreenPreferred();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_menu_recipes, menu);
        // The SearchView gets queryListener, so only a submitted query filters the recipes.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(queryListener);
        searchView.setQueryHint(getString(R.string.name_tablerow));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Ties the SearchView to this activity's searchable configuration through the
        // SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        return true;
    }

    /**
     * With more than one category, each click toggles between the two modes. With one category or
     * none, a click can only call setDeleteMode(true), and only when isPrepareToDelete is set, so
     * that state can be left but not entered.
     */
    public void onDeleteCategoryClick(View btnView) {
        //prepareToDelete = true - setDeleteMode(false) and vise versa
        if (categoriesAdapter.getItemCount() > 1) {
            if (!isPrepareToDelete) {
                setDeleteMode(false);
            } else {
                setDeleteMode(true);
            }
        } else if (isPrepareToDelete) {
            setDeleteMode(true);
        }
    }

    /**
     * home is consumed without action. Search fades the action view in over 600 ms and expands it.
     * Backup and import start activities for result codes 4 and 6, then fall through to super like
     * any unhandled item.
     */
    @SuppressLint("InflateParams")
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {

            case android.R.id.home:
                return true;

            case R.id.action_search:
                Animation aniFade = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                aniFade.setDuration(600);
                item.getActionView().startAnimation(aniFade);
                MenuItemCompat.expandActionView(item);
                return true;

            case R.id.backupRecipes:
                intent = new Intent(context, BackupAndRestoreRecipesActivity.class);
                // Tells the backup screen whether any preset is loaded at all.
                intent.putExtra("isFilesExist", recipesAdapter.getItemCount() != 0);
                startActivityForResult(intent, 4);
                break;

            case R.id.importELR:
                intent = new Intent(this, ELRParserActivity.class);
                startActivityForResult(intent, 6);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Icepick has already restored the flags in onCreate. When isPrepareToDelete comes back true,
     * each reachable path calls setDeleteMode(false), which puts back the error tint, keeps the
     * flag true and detaches the drag helper. When it comes back false, nothing runs here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (isPrepareToDelete) {
            if (categoriesAdapter.getItemCount() > 1) {
                if (!isPrepareToDelete) {
                    setDeleteMode(true);
                } else {
                    setDeleteMode(false);
                }
            } else if (isPrepareToDelete) {
                setDeleteMode(false);
            }
        }
    }

    /**
     * The flags are written into outState before the framework saves its own state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Icepick.saveInstanceState(this, outState);
        super.onSaveInstanceState(outState);
    }

}
