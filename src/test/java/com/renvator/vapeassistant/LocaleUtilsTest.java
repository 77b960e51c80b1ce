/*
 * Starts the app as it would after an upgrade from a version that kept its data in two older
 * shared-preferences files. It then checks what the application's start did with them. The density
 * file must be renamed to spDensityValues, the favourite flavours moved into the flavour table,
 * and the migration flag set.
 */
package com.renvator.vapeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvator.vapeassistant.Databases.FlavourModel;
import com.renvator.vapeassistant.Databases.FlavourModelDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = LocaleUtilsTest.UpgradedApp.class)
public class LocaleUtilsTest {

    /** The app as it starts on a device where an earlier version left its old prefs files. */
    public static class UpgradedApp extends LocaleUtils {
        @Override
        public void onCreate() {
            try {
                // The link must exist before the prefs are written, so that the app's relative
                // data paths reach the data dir.
                HostDataDir.link(this);
            } catch (IOException e) {
                // onCreate cannot throw IOException, so a failed link stops the start with an
                // unchecked exception.
                throw new IllegalStateException(e);
            }
            // commit writes synchronously, so the old files are on disk before super.onCreate
            // runs.
            getSharedPreferences("favorite_flavors_storage", MODE_PRIVATE).edit().putString("Mint", "1.0").commit();
            getSharedPreferences("density_values", MODE_PRIVATE).edit().putFloat("pgDensity", 1.04f).commit();
            // Called last, so the app's own start finds the old files already in place.
            super.onCreate();
        }
    }

    @Test
    public void startAfterAnUpgradeRenamesTheOldPrefsFilesAndMovesTheFavouritesIntoTheTable() {
        LocaleUtils app = (LocaleUtils) RuntimeEnvironment.getApplication();
        File prefsDir = new File(app.getApplicationInfo().dataDir, "shared_prefs");
        // The old file is gone, and its value is readable under the new name.
        assertFalse(new File(prefsDir, "density_values.xml").exists());
        assertEquals(1.04f, app.getSharedPreferences("spDensityValues", Context.MODE_PRIVATE)
                .getFloat("pgDensity", 0), 0);
        assertFalse(new File(prefsDir, "favorite_flavors_storage.xml").exists());
        List<FlavourModel> favourites = app.getFlavoursSession().getFlavourModelDao().queryBuilder()
                .where(FlavourModelDao.Properties.FlavourManufacturer.eq(app.getString(R.string.favourites)))
                .list();
        assertEquals(1, favourites.size());
        assertEquals("Mint", favourites.get(0).getFlavourName());
        // The flag records that the favourites move is done.
        assertTrue(app.getSharedPreferences("spDbHelper", Context.MODE_PRIVATE)
                .getBoolean("isUserFlavoursMigrated", false));
    }
}
