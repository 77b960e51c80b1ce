/*
 * Robolectric tests of how the splash screen imports the bundled flavour list into the database
 * and then chooses the next screen. Each test calls startSplash, which builds the activity, checks
 * that it has finished, and returns the intent it started. The tests then count flavour rows per
 * manufacturer through the DAO and read the "spDbHelper" flags that record which batches are
 * stored. setUp must run first, because its executor override is what lets the import finish
 * inside startSplash.
 */
package com.renvator.vapeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.renvator.vapeassistant.Databases.DbHelper;
import com.renvator.vapeassistant.Databases.FlavourModelDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    private Context app;
    private SharedPreferences dbPrefs;

    @Before
    public void setUp() {
        // The import runs on the calling thread, so the splash has finished when setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        dbPrefs = app.getSharedPreferences("spDbHelper", Context.MODE_PRIVATE);
    }

    private Intent startSplash() {
        // setup() drives the activity through create, start and resume, so with the executor
        // override it has already started the next screen here.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        // Returns the intent that this splash started, for the caller to check its target class.
        return shadowOf(splash).getNextStartedActivity();
    }

    private long count(String manufacturer) {
        return flavourDao().queryBuilder()
                .where(FlavourModelDao.Properties.FlavourManufacturer.eq(manufacturer)).count();
    }

    private FlavourModelDao flavourDao() {
        // Casts the application, so the test application must be a DbHelper, or this throws
        // ClassCastException.
        return ((DbHelper) app).getFlavoursSession().getFlavourModelDao();
    }

    @Test
    public void firstStartImportsEveryVendorOnceAndOpensTheCalculator() {
        Intent next = startSplash();
        assertEquals("com.renvator.vapeassistant.CalculatorActivity", next.getComponent().getClassName());
        // The six vendors give 4 + 3 * 5 = 19 rows, which is the total the second start must leave
        // unchanged.
        assertEquals(4, count("TPA"));
        assertEquals(3, count("FlavourArt"));
        assertEquals(3, count("Flavor West"));
        assertEquals(3, count("Flavorah"));
        assertEquals(3, count("Capella"));
        assertEquals(3, count("Real Flavors"));
        assertTrue(dbPrefs.getBoolean("isDbCreated", false));
        assertTrue(dbPrefs.getBoolean("isFlavorahCapRealAdded", false));
        assertEquals("[\"All\",\"-328966\",\"-9276814\",\"1\"]",
                app.getSharedPreferences("spCategories", Context.MODE_PRIVATE).getString("1", null));

        // Both flags are now true, so this start must import nothing.
        startSplash();
        assertEquals(19, flavourDao().count());
    }

    @Test
    public void upgradeAddsOnlyTheLastThreeVendors() {
        // Models a database that already holds the first vendors but not Flavorah, Capella or Real
        // Flavors.
        dbPrefs.edit().putBoolean("isDbCreated", true).putBoolean("isFlavorahCapRealAdded", false).apply();
        startSplash();
        // No TPA rows shows that the first batch is skipped while isDbCreated is true.
        assertEquals(0, count("TPA"));
        assertEquals(3, count("Flavorah"));
        assertEquals(3, count("Capella"));
        assertEquals(3, count("Real Flavors"));
        assertTrue(dbPrefs.getBoolean("isFlavorahCapRealAdded", false));
    }

    @Test
    public void aFailedImportStillOpensTheAppKeepsNoRowsAndRetriesOnlyWhatFailed() {
        // Capella's rows are refused, as by a full disk.
        flavourDao().getDatabase().execSQL("CREATE TRIGGER refuse BEFORE INSERT ON FLAVOUR_MODEL"
                + " WHEN NEW.FLAVOUR_MANUFACTURER = 'Capella' BEGIN SELECT RAISE(ABORT, 'full'); END");
        assertEquals("com.renvator.vapeassistant.CalculatorActivity", startSplash().getComponent().getClassName());
        // Zero rows means the rows written before Capella's failure were not kept either.
        assertEquals(0, flavourDao().count());
        // The default of true means this passes only if the flag was actually stored as false.
        assertFalse(dbPrefs.getBoolean("isDbCreated", true));

        // Marks the first batch as done, so the next start attempts only the last three vendors,
        // which still meet the trigger.
        dbPrefs.edit().putBoolean("isDbCreated", true).apply();
        startSplash();
        // Flavorah is in the same batch as Capella, so its rows are dropped along with Capella's.
        assertEquals(0, count("Flavorah"));
        assertTrue(dbPrefs.getBoolean("isDbCreated", false));
        flavourDao().getDatabase().execSQL("DROP TRIGGER refuse");
        // With the trigger gone, the retry adds only the last batch: 3 + 3 + 3 = 9 rows, and no
        // TPA rows.
        startSplash();
        assertEquals(0, count("TPA"));
        assertEquals(9, flavourDao().count());
    }

    @Test
    public void storedStartScreenIsOpenedFromItsPackage() {
        SharedPreferences lang = app.getSharedPreferences("lang", Context.MODE_PRIVATE);
        // The stored value is a bare class name, and the splash must resolve it to a class in its
        // own subpackage.
        lang.edit().putString("activity", "ExpensesActivity").apply();
        assertEquals("com.renvator.vapeassistant.SmokelessCounter.ExpensesActivity",
                startSplash().getComponent().getClassName());
        lang.edit().putString("activity", "RecipesActivity").apply();
        assertEquals("com.renvator.vapeassistant.Recipes.RecipesActivity",
                startSplash().getComponent().getClassName());
    }
}
