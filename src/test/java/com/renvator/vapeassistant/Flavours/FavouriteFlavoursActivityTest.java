/*
 * Tests the flavour library screen end to end against the app's flavour table. Before each test,
 * the splash screen imports the vendor flavour files. The library is then opened for a result, and
 * its pager tabs are driven through their lists, toolbar search, row popup menus and edit dialogs.
 * Each check reads the screen and the table together, through helpers that switch tabs, find rows,
 * submit searches and confirm dialogs. Results handed back to the caller are read from the
 * finished activity's result code and intent.
 */
package com.renvator.vapeassistant.Flavours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renvator.vapeassistant.Databases.DbHelper;
import com.renvator.vapeassistant.Databases.FlavourModel;
import com.renvator.vapeassistant.Databases.FlavourModelDao;
import com.renvator.vapeassistant.Popups;
import com.renvator.vapeassistant.R;
import com.renvator.vapeassistant.SplashScreenActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavouriteFlavoursActivityTest {
    /**
     * Listed in pager order, since a class's index here is the page tab() selects. A change to the
     * page order must be made here too.
     */
    private static final List<Class<?>> TABS = Arrays.asList(UsersFlavoursFragment.class,
            TPAFragment.class, CapellaFragment.class, FlavourArtFragment.class,
            FlavorWestFragment.class, FlavorahFragment.class, RealFlavorsFragment.class);

    private Context app;
    private String favourites;
    private ActivityController<FavouriteFlavoursActivity> controller;
    private FavouriteFlavoursActivity activity;

    @Before
    public void fillFlavoursTable() {
        // The splash imports the vendor files on the calling thread, as on a first start.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Running the splash fills the table that the library lists; every vendor row the tests
        // expect comes from this import.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        // The favourites label is both the manufacturer value of user flavours in the table and
        // the prefix of their row names.
        favourites = app.getString(R.string.favourites);
    }

    /** Starts the library as the recipe editor does: for a result, with no extras. */
    private void open() {
        controller = Robolectric.buildActivity(FavouriteFlavoursActivity.class,
                new Intent(app, FavouriteFlavoursActivity.class)).setup();
        activity = controller.get();
        // Idling runs anything posted during setup before the test goes on.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FlavourModelDao dao() {
        // The application object doubles as the DbHelper that owns the flavours session.
        return ((DbHelper) app).getFlavoursSession().getFlavourModelDao();
    }

    private List<FlavourModel> stored(String manufacturer) {
        // Sorted by name, the order the rows appear in, so row 0 and stored(...).get(0) are the
        // same flavour.
        return dao().queryBuilder().where(FlavourModelDao.Properties.FlavourManufacturer.eq(manufacturer))
                .orderAsc(FlavourModelDao.Properties.FlavourName).list();
    }

    private View tab(Class<?> fragmentClass) {
        ((ViewPager) activity.findViewById(R.id.favFlavoursViewPager)).setCurrentItem(TABS.indexOf(fragmentClass), false);
        // The page change attaches its fragment only once the main looper runs.
        idle();
        // Only fragments the manager holds are searched, so a page that is not attached ends in
        // the AssertionError below.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(fragmentClass + " is not shown");
    }

    private static RecyclerView list(View tab) {
        return tab.findViewById(R.id.rvFlavoursStorage);
    }

    private static View row(View tab, int position) {
        // A row that is not laid out gives a null holder, and a NullPointerException here.
        return list(tab).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> names(View tab) {
        List<String> names = new ArrayList<>();
        // Reads every row by position, so every row of the list must be laid out.
        for (int i = 0; i < list(tab).getAdapter().getItemCount(); i++) {
            names.add(text(row(tab, i), R.id.tvFlavourName));
        }
        return names;
    }

    /** Submits a query in the toolbar's search field of the tab shown. */
    private void search(String query) {
        Toolbar toolbar = activity.findViewById(R.id.favFlavoursToolBar);
        ((SearchView) toolbar.getMenu().findItem(R.id.searchFlavour).getActionView()).setQuery(query, true);
        // The adapter's filter works on a thread of its own and posts its result back.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        idle();
    }

    /** Taps the row's menu button, then the given item of the popup menu. */
    private void chooseFromRowMenu(View tab, int position, int itemId) {
        row(tab, position).findViewById(R.id.btnEditFlavour).performClick();
        idle();
        // The popup's list is taken from Popups.lastList for this activity, after the button tap
        // has been idled.
        ListView menu = Popups.lastList(activity);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                // Every item whose id matches is clicked. If none matches, nothing happens, and
                // the failure shows only in a later assertion.
                menu.performItemClick(null, i, i);
            }
        }
        idle();
    }


    private static AlertDialog dialog() {
        // The latest dialog shown anywhere in the test; the cast fails if it is not an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int layoutId, String text) {
        ((TextInputLayout) dialog.findViewById(layoutId)).getEditText().setText(text);
    }

    private static void confirm(AlertDialog dialog) {
        // Clicking the button runs the dialog's own handler. A refused entry leaves the dialog
        // open, as the edit tests check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void vendorTabListsNumberedRowsAndEmptyFavouritesShowTheTip() {
        open();
        View favouritesTab = tab(UsersFlavoursFragment.class);
        // With no favourites, the list is hidden and the tip is shown.
        assertEquals(View.GONE, list(favouritesTab).getVisibility());
        assertEquals(View.VISIBLE, favouritesTab.findViewById(R.id.tvEmptyFlavoursTip).getVisibility());

        View tpa = tab(TPAFragment.class);
        // Rows show the vendor label, a bar and the flavour name, sorted by name.
        assertEquals(Arrays.asList("TPA/TFA | Bavarian Cream", "TPA/TFA | Graham Cracker",
                "TPA/TFA | Strawberry (Ripe)", "TPA/TFA | Vanilla Custard"), names(tpa));
        View second = row(tpa, 1);
        // Row numbers are one-based with a trailing dot.
        assertEquals("2.", text(second, R.id.tvFlavourNumber));
        assertEquals("1.050", text(second, R.id.tvFlavourDensity));
        assertEquals("34", text(second, R.id.tvFlavourDropsPerMl));
        // Every vendor tab after TPA holds three imported flavours.
        for (Class<?> vendor : TABS.subList(2, TABS.size())) {
            assertEquals(3, names(tab(vendor)).size());
        }

        activity.onBackPressed();
        // Back without a pick reports RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void searchKeepsTheRowsWhoseNameHasTheQuery() {
        open();
        View capella = tab(CapellaFragment.class);
        search("straw");
        // The match ignores case: straw finds Strawberry.
        assertEquals(Arrays.asList("Capella | Sweet Strawberry"), names(capella));
    }

    @Test
    public void tappingAFlavourReturnsItsNameDropsAndDensity() {
        open();
        // A tap on a row is a pick, and the library finishes.
        row(tab(FlavorahFragment.class), 0).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The name extra is the bare stored name, not the labelled row text.
        assertEquals(stored("Flavorah").get(0).getFlavourName(), result.getStringExtra("name"));
        assertEquals(stored("Flavorah").get(0).getFlavourDropsPerMl(), result.getStringExtra("drops"));
        assertEquals(stored("Flavorah").get(0).getFlavourDensity(), result.getStringExtra("density"));
    }

    @Test
    public void editingAVendorFlavourRefusesAnEmptyDensityThenSavesAndReportsTheChange() {
        open();
        View flavourArt = tab(FlavourArtFragment.class);
        chooseFromRowMenu(flavourArt, 0, R.id.editFlavour);
        AlertDialog dialog = dialog();
        type(dialog, R.id.tilFlavourDensityEdit, "");
        // A blank density is refused with a toast, and the dialog stays open.
        confirm(dialog);
        assertEquals(app.getString(R.string.Fill_in_all__necessary_data), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        type(dialog, R.id.tilFlavourDensityEdit, "1.1");
        type(dialog, R.id.tilFlavourDropsPerMlEdit, "40");
        confirm(dialog);
        // Valid values close the dialog and are written to the table.
        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.information_updated), ShadowToast.getTextOfLatestToast());
        FlavourModel edited = stored("FlavourArt").get(0);
        assertEquals("1.1", edited.getFlavourDensity());
        assertEquals("40", edited.getFlavourDropsPerMl());
        // The row shows the new density without the tab being reopened.
        assertEquals("1.1", text(row(flavourArt, 0), R.id.tvFlavourDensity));

        // The change survives a rotation, and Up reports it.
        controller.recreate();
        // The controller's new instance replaces the field, since the old activity is destroyed.
        activity = controller.get();
        // Up arrives as the home menu item. After an edit it returns RESULT_OK with the
        // flavoursUpdated extra, even across the recreation.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("flavoursUpdated", false));
    }

    @Test
    public void aRefusedEditThenCancelLeavesTheStoredValuesForALaterEditAndPick() {
        // Inserted before open, so the favourites tab starts with one row.
        dao().insert(new FlavourModel(favourites, "Kiwi", "1.0", "30"));
        open();
        chooseFromRowMenu(tab(FlavorahFragment.class), 0, R.id.editFlavour);
        type(dialog(), R.id.tilFlavourDensityEdit, "");
        // The refused confirm keeps the same dialog showing, so dialog() still returns it for the
        // cancel that follows.
        confirm(dialog());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        View favouritesTab = tab(UsersFlavoursFragment.class);
        chooseFromRowMenu(favouritesTab, 0, R.id.editUserFlavour);
        // A name of only whitespace counts as blank and is refused.
        type(dialog(), R.id.tilUserFlavourNameEdit, " ");
        confirm(dialog());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        chooseFromRowMenu(favouritesTab, 0, R.id.editUserFlavour);
        // Reopening the editor shows the stored name, not the refused one.
        assertEquals("Kiwi", ((TextInputLayout) dialog().findViewById(R.id.tilUserFlavourNameEdit)).getEditText().getText().toString());

        row(tab(FlavorahFragment.class), 0).performClick();
        // The refused density edit left the stored value, which the pick still hands back.
        assertEquals("1.037", shadowOf(activity).getResultIntent().getStringExtra("density"));
    }

    @Test
    public void addingToFavouritesCutsTheVendorLabelAndRefusesASecondCopy() {
        open();
        View tpa = tab(TPAFragment.class);
        // Adding copies the vendor row into the favourites under the favourites label.
        chooseFromRowMenu(tpa, 0, R.id.toFavFlavours);
        assertEquals(app.getString(R.string.flavor_added_to_favorites), ShadowToast.getTextOfLatestToast());
        // Adding the same flavour a second time only brings the already-in-list toast.
        chooseFromRowMenu(tpa, 0, R.id.toFavFlavours);
        assertEquals(app.getString(R.string.flavor_already_in_list), ShadowToast.getTextOfLatestToast());

        chooseFromRowMenu(tab(RealFlavorsFragment.class), 0, R.id.toFavFlavours);
        List<FlavourModel> added = stored(favourites);
        // The vendor label is cut off, so the stored name is the bare flavour name.
        assertEquals("Bavarian Cream", added.get(0).getFlavourName());
        assertEquals("Cheesecake", added.get(1).getFlavourName());
        // The density is copied along with the flavour.
        assertEquals("1.045", added.get(1).getFlavourDensity());
        // Only two rows exist, so the repeated add wrote nothing.
        assertEquals(2, added.size());

        View favouritesTab = tab(UsersFlavoursFragment.class);
        assertEquals(View.VISIBLE, list(favouritesTab).getVisibility());
        // The tab shows its list again, each row prefixed with the favourites label.
        assertEquals(Arrays.asList(favourites + " | Bavarian Cream", favourites + " | Cheesecake"), names(favouritesTab));
    }

    @Test
    public void favouritesAreEditedAndDeletedAndSearchFollowsTheList() {
        // Both favourites are stored before opening, so by name order rows 0 and 1 are Apple and
        // Banana.
        dao().insert(new FlavourModel(favourites, "Apple", "1.0", "30"));
        dao().insert(new FlavourModel(favourites, "Banana", "1.0", "30"));
        open();
        View favouritesTab = tab(UsersFlavoursFragment.class);
        chooseFromRowMenu(favouritesTab, 0, R.id.editUserFlavour);
        AlertDialog dialog = dialog();
        type(dialog, R.id.tilUserFlavourNameEdit, "apple pie");
        confirm(dialog);
        // The edited name is stored with its first letter capitalised.
        assertEquals("Apple pie", stored(favourites).get(0).getFlavourName());
        assertEquals(favourites + " | Apple pie", text(row(favouritesTab, 0), R.id.tvFlavourName));

        // Row 1 is Banana, and deleting it removes it from the table.
        chooseFromRowMenu(favouritesTab, 1, R.id.delUserFlavour);
        assertEquals(1, stored(favourites).size());
        search("banana");
        // Search runs over the list as it is after the delete, so the removed name finds nothing.
        assertEquals(0, list(favouritesTab).getAdapter().getItemCount());

        // A favourite added from the next tab reaches the list that search runs over.
        chooseFromRowMenu(tab(TPAFragment.class), 3, R.id.toFavFlavours);
        // The tab view is looked up again after paging to TPA and back.
        favouritesTab = tab(UsersFlavoursFragment.class);
        search("vanilla");
        // TPA row 3 is Vanilla Custard. Finding it shows that the favourite added from the other
        // tab reached the searched list.
        assertEquals(Arrays.asList(favourites + " | Vanilla Custard"), names(favouritesTab));

        chooseFromRowMenu(favouritesTab, 0, R.id.delUserFlavour);
        // Two deletes from the top remove both remaining favourites, Apple pie and Vanilla
        // Custard.
        chooseFromRowMenu(favouritesTab, 0, R.id.delUserFlavour);
        // An emptied list brings the tip back.
        assertEquals(View.VISIBLE, favouritesTab.findViewById(R.id.tvEmptyFlavoursTip).getVisibility());
    }
}
