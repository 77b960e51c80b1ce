/*
 * Sets up the app at start: it picks a theme, stores three matching style ids in static fields,
 * renames older shared-preferences XML files to their current names, copies saved favourite
 * flavours into the flavours database once, and on platforms below N_MR1 overrides the app
 * resources' locale with a saved language. The file renames must run before the favourites check,
 * because a rename that finds the old favourites file also migrates it and sets the flag the check
 * reads. On those older platforms applyLocale also runs after each configuration change, so the
 * saved language is set again on the updated configuration.
 */
package com.renvator.vapeassistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;

import com.michaelflisar.gdprdialog.GDPR;
import com.renvator.vapeassistant.Databases.DbHelper;
import com.renvator.vapeassistant.Databases.FlavourModel;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.greenrobot.greendao.AbstractDao;

public class LocaleUtils extends DbHelper {
    /**
     * Static, so other classes can read the chosen style ids without a reference to this object;
     * they are set in onCreate and stay zero until it runs.
     */
    public static int theme;
    public static int alertDialogStyle;
    public static int appThemeNoDrawer;
    public static int gdprDialogStyle;

    static {
        // Runs once when the class loads, before onCreate, so vector drawables can be inflated
        // from resources through the compat library.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Uses the same version guard as onCreate, so the saved language is never reapplied here
        // on N_MR1 and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1){
            applyLocale();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        theme = Helper.getThemeId(this);
        // The branch below picks the three companion style ids from this theme id: the dark ids
        // when it matches either compared id, the light ids otherwise.
        setTheme(theme);
        if (theme == R.string.abc_font_family_caption_material || theme == R.style.AppThemeDark) {
            alertDialogStyle = R.style.AlertDialogStyleDark;
            appThemeNoDrawer = R.style.AppThemeNoDrawerDark;
            gdprDialogStyle = R.style.GDPRDialogStyleDark;
        } else {
            alertDialogStyle = R.style.AlertDialogStyleLight;
            appThemeNoDrawer = R.style.AppThemeNoDrawerLight;
            gdprDialogStyle = R.style.GDPRDialogStyleLight;
        }
        // If the rename finds the old favourites file, it migrates it and sets
        // isUserFlavoursMigrated, so the following check then does nothing.
        migrateSharedPrefFiles();
        migrateFavouritesIfNeeded();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1){
            applyLocale();
        }

        GDPR.getInstance().init(this);
    }

    /**
     * Adds one FlavourModel row per key in spFavoriteFlavours, filed under the localized
     * favourites string with "n/a" in the other two fields, and ignores the stored values. An
     * empty or missing file adds no rows but still sets the flag, so the migration runs at most
     * once per install unless the flag is cleared.
     */
    private void migrateFavourites(File spFavouritesFile){
        SharedPreferences preferences = getSharedPreferences("spFavoriteFlavours", Context.MODE_PRIVATE);
        AbstractDao<FlavourModel, Long> dao = getFlavoursSession().getFlavourModelDao();
        for (Map.Entry<String,?> entry : preferences.getAll().entrySet()){
            FlavourModel flavourModel = new FlavourModel(getString(R.string.favourites), entry.getKey(), "n/a", "n/a");
            dao.insert(flavourModel);
        }
        getSharedPreferences("spDbHelper", MODE_PRIVATE).edit().putBoolean("isUserFlavoursMigrated", true).apply();
        preferences.edit().clear().apply();
        // deleteQuietly does not throw when the file is missing or cannot be deleted.
        FileUtils.deleteQuietly(spFavouritesFile);
    }

    /**
     * Each block renames a file only if the old one exists. The boolean from renameTo is ignored,
     * so a failed rename leaves the old file, and the same step is tried on the next launch. The
     * last pair goes from spDisplayRV.xml to displayRV.xml.
     */
    private void migrateSharedPrefFiles(){
        File oldSpDensityValuesFile = new File("data/data/com.renvator.vapeassistant/shared_prefs/density_values.xml");
        File newSpDensityValuesFile = new File("data/data/com.renvator.vapeassistant/shared_prefs/spDensityValues.xml");
        if (oldSpDensityValuesFile.exists()){
            oldSpDensityValuesFile.renameTo(newSpDensityValuesFile);
        }
        File oldSpFavouritesFile = new File("data/data/com.renvator.vapeassistant/shared_prefs/favorite_flavors_storage.xml");
        if (oldSpFavouritesFile.exists()){
            File newSpFavouritesFile = new File("data/data/com.renvator.vapeassistant/shared_prefs/spFavoriteFlavours.xml");
            oldSpFavouritesFile.renameTo(newSpFavouritesFile);
            // The new path is passed so the file deleted after migration is the one just read
            // through the spFavoriteFlavours preferences.
            migrateFavourites(newSpFavouritesFile);
        }
        File oldSpSmokeLessCounterFile = new File("data/data/com.renvator.vapeassistant/shared_prefs/smokeless_counter.xml");
        if (oldSpSmokeLessCounterFile.exists()){
            File newSpSmokeLessCounterFile = new File("data/data/com.renvator.vapeassistant/shared_prefs/spSmokelessCounter.xml");
            oldSpSmokeLessCounterFile.renameTo(newSpSmokeLessCounterFile);
        }
        File oldSpBaseRatioFile = new File("data/data/com.renvator.vapeassistant/shared_prefs/usersRatio.xml");
        if (oldSpBaseRatioFile.exists()){
            File newSpBaseRatioFile = new File("data/data/com.renvator.vapeassistant/shared_prefs/spBaseRatio.xml");
            oldSpBaseRatioFile.renameTo(newSpBaseRatioFile);
        }
        File oldSpDisplayRVFile = new File("data/data/com.renvator.vapeassistant/shared_prefs/spDisplayRV.xml");
        if (oldSpDisplayRVFile.exists()){
            File newSpDisplayRVFile = new File("data/data/com.renvator.vapeassistant/shared_prefs/displayRV.xml");
            oldSpDisplayRVFile.renameTo(newSpDisplayRVFile);
        }
    }

    /**
     * Runs on every launch but does work only while the flag is false; the favourites file need
     * not exist.
     */
    private void migrateFavouritesIfNeeded(){
        SharedPreferences sharedPreferences = getSharedPreferences("spDbHelper", Context.MODE_PRIVATE);
        boolean isUserFlavoursMigrated = sharedPreferences.getBoolean("isUserFlavoursMigrated", false);
        if (!isUserFlavoursMigrated){
            File spFavouritesFile = new File("data/data/com.renvator.vapeassistant/shared_prefs/spFavoriteFlavours.xml");
            migrateFavourites(spFavouritesFile);
        }
    }

    /**
     * Compares the system's language with the one saved under "lang" and rewrites only this app's
     * resource configuration. For example, system "en" and saved "de" sets a Locale("de"). With
     * nothing saved, the default equals the system language and nothing changes.
     */
    public void applyLocale(){
        String language;
        Locale systemLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // From N on, the first entry of the locale list is taken; older versions have only the
            // single locale field.
            systemLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
        }else {
            systemLocale = Resources.getSystem().getConfiguration().locale;
        }
        language = systemLocale.getLanguage();

        SharedPreferences prefs = getSharedPreferences("lang", Context.MODE_PRIVATE);
        String pref = prefs.getString("lang", language);

        // Only the language codes are compared, so a saved value equal to the system language
        // leaves the configuration untouched.
        if (!systemLocale.getLanguage().equals(pref)) {
            Locale locale = new Locale(pref);

            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = locale;
            res.updateConfiguration(conf, dm);
        }
    }

}
