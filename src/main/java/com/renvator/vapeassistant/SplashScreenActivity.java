/*
 * Shows a splash layout while flavour data is imported, then opens the next screen. onCreate sets
 * the layout and runs startDbCreation. That method reads two flags from the "spDbHelper"
 * preferences and picks one of three DbCreator modes. DbCreator finds the progress bar in
 * onPreExecute. On its worker thread it loads bundled JSON asset files into the flavour table
 * through loadFlavours and readAsset, inside one transaction. It then updates the flags and starts
 * the activity named in the "lang" preferences. Progress reaches the bar through publishProgress
 * and onProgressUpdate.
 */
package com.renvator.vapeassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.renvator.vapeassistant.Databases.DbHelper;
import com.renvator.vapeassistant.Databases.FlavourModel;
import com.renvator.vapeassistant.Databases.FlavourModelDao;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Holds the activity only through a WeakReference. The two flags passed in by startDbCreation
     * decide which asset files, if any, are imported.
     */
    static class DbCreator extends AsyncTask<Void, Integer, Void> {

        /**
         * Looked up on the UI thread in onPreExecute. onProgressUpdate looks it up again if that
         * lookup gave null.
         */
        @SuppressLint("StaticFieldLeak")
        private NumberProgressBar progressBar;
        private final WeakReference<Activity> activityRef;
        private SharedPreferences prefs;
        /**
         * When true, the six-file import is skipped.
         */
        private boolean dbAlreadyCreated;
        /**
         * Only read when dbAlreadyCreated is true. When both flags are true, nothing is imported
         * and the task only navigates.
         */
        private boolean flavorahAdded;

        private DbCreator(Activity activity, boolean dbAlreadyCreated, boolean flavorahAdded,
                          SharedPreferences prefs) {
            this.activityRef = new WeakReference<>(activity);
            this.dbAlreadyCreated = dbAlreadyCreated;
            this.flavorahAdded = flavorahAdded;
            this.prefs = prefs;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the view lookup belongs
            // here and not on the worker thread.
            progressBar = activityRef.get().findViewById(R.id.number_progress_bar);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The stored value is a simple class name, defaulting to CalculatorActivity. Two names
            // map to subpackages and all others to the root package. For example,
            // "RecipesActivity" becomes com.renvator.vapeassistant.Recipes.RecipesActivity. The
            // match ignores case, but the stored spelling is appended as it is.
            SharedPreferences sharedPreferences = activityRef.get().getApplication().
                    getSharedPreferences("lang", MODE_PRIVATE);
            String className = sharedPreferences.getString("activity",
                    "CalculatorActivity");
            String fullClassName;
            if (className.equalsIgnoreCase("ExpensesActivity"))
                fullClassName = "com.renvator.vapeassistant.SmokelessCounter." + className;
            else if (className.equalsIgnoreCase("RecipesActivity"))
                fullClassName = "com.renvator.vapeassistant.Recipes." + className;
            else
                fullClassName = "com.renvator.vapeassistant." + className;

            // The Application object is cast to DbHelper to reach the session that supplies the
            // flavour DAO.
            DbHelper flavoursApplication = (DbHelper) activityRef.get().getApplication();
            FlavourModelDao flavourDao = flavoursApplication.getFlavoursSession().getFlavourModelDao();

            // Each branch starts the next activity itself from the worker thread, also when a load
            // throws. The files are loaded in one transaction, so a failed import keeps no rows.
            if (!dbAlreadyCreated) {
                try {
                    flavourDao.getDatabase().beginTransaction();
                    loadFlavours(flavourDao, "tpa_flavours.json", "tpaFlavours", activityRef);
                    loadFlavours(flavourDao, "flavourart_flavours.json", "flavourArtFlavours", activityRef);
                    loadFlavours(flavourDao, "flavorwest_flavours.json", "flavorWestFlavours", activityRef);
                    loadFlavours(flavourDao, "flavorah_flavours.json", "flavorahFlavours", activityRef);
                    loadFlavours(flavourDao, "capella_flavours.json", "capellaFlavours", activityRef);
                    loadFlavours(flavourDao, "realflavors_flavours.json", "realflavorsFlavours", activityRef);
                    // Marking the transaction successful before endTransaction is what commits the
                    // inserts. Ending it without this mark rolls them back.
                    flavourDao.getDatabase().setTransactionSuccessful();
                    flavourDao.getDatabase().endTransaction();
                    // Both flags are set because this import already covers the three later files.
                    // The next launch therefore takes the nothing-to-load branch.
                    prefs.edit().putBoolean("isDbCreated", true).apply();
                    prefs.edit().putBoolean("isFlavorahCapRealAdded", true).apply();
                    Intent intent = new Intent().setClassName("com.renvator.vapeassistant",
                            fullClassName);
                    activityRef.get().startActivity(intent);
                    activityRef.get().finish();
                } catch (Exception ex) {
                    // The rows inserted before the failure are rolled back, and the next launch
                    // inserts every file again from the start.
                    if (flavourDao.getDatabase().inTransaction()) flavourDao.getDatabase().endTransaction();
                    // isFlavorahCapRealAdded is left as it was, so the next launch repeats the
                    // full import.
                    prefs.edit().putBoolean("isDbCreated", false).apply();
                    activityRef.get().startActivity(new Intent().setClassName("com.renvator.vapeassistant", fullClassName));
                    activityRef.get().finish();
                }
            } else {
                if (!flavorahAdded) {
                    try {
                        flavourDao.getDatabase().beginTransaction();
                        loadFlavours(flavourDao, "flavorah_flavours.json", "flavorahFlavours", activityRef);
                        // The three calls here add 99 in total. This is on top of the per-row
                        // ticks that loadFlavours publishes for these three vendors.
                        publishProgress(33);
                        loadFlavours(flavourDao, "capella_flavours.json", "capellaFlavours", activityRef);
                        publishProgress(33);
                        loadFlavours(flavourDao, "realflavors_flavours.json", "realflavorsFlavours", activityRef);
                        publishProgress(33);
                        flavourDao.getDatabase().setTransactionSuccessful();
                        flavourDao.getDatabase().endTransaction();
                        prefs.edit().putBoolean("isFlavorahCapRealAdded", true).apply();
                        Intent intent = new Intent().setClassName("com.renvator.vapeassistant",
                                fullClassName);
                        activityRef.get().startActivity(intent);
                        activityRef.get().finish();
                    } catch (Exception ex) {
                        // After a failure here, the next launch loads only these three files again.
                        if (flavourDao.getDatabase().inTransaction()) flavourDao.getDatabase().endTransaction();
                        prefs.edit().putBoolean("isFlavorahCapRealAdded", false).apply();
                        activityRef.get().startActivity(new Intent().setClassName("com.renvator.vapeassistant", fullClassName));
                        activityRef.get().finish();
                    }
                } else {
                    // Both imports are recorded as done, so the task goes straight to the next
                    // activity.
                    Intent intent = new Intent().setClassName("com.renvator.vapeassistant",
                            fullClassName);
                    activityRef.get().startActivity(intent);
                    activityRef.get().finish();
                }
            }
            // There is no onPostExecute. All navigation happens inside doInBackground.
            return null;
        }

        /**
         * Parses one asset file and inserts one FlavourModel per element of the array keyed by
         * vendor. The same vendor string selects the row indexes at which a progress tick of 1 is
         * published. A missing key or field throws JSONException, which the caller's catch
         * handles.
         */
        private void loadFlavours(FlavourModelDao flavoursDao, String file, String vendor,
                                  WeakReference<Activity> activityRef) throws JSONException {
            JSONObject root = new JSONObject(readAsset(file, activityRef));
            JSONArray flavoursArray = root.getJSONArray(vendor);
            JSONObject flavourJson;

            for (int i = 0; i < flavoursArray.length(); i++) {
                flavourJson = flavoursArray.getJSONObject(i);

                // All four values are read as strings. getString throws if a field is absent,
                // which stops the import midway.
                FlavourModel flavour = new FlavourModel(flavourJson.getString("flavourManufacturer"),
                        flavourJson.getString("flavourName"),
                        flavourJson.getString("flavourDensity"),
                        flavourJson.getString("flavourDropsPerMl"));

                flavoursDao.insert(flavour);

                // A vendor string not listed here leaves the index at -1, so that file's rows are
                // inserted without any progress ticks.
                int vendorIndex = -1;
                switch (vendor) {
                    case "tpaFlavours":
                        vendorIndex = 0;
                        break;
                    case "flavourArtFlavours":
                        vendorIndex = 1;
                        break;
                    case "flavorWestFlavours":
                        vendorIndex = 2;
                        break;
                    case "flavorahFlavours":
                        vendorIndex = 3;
                        break;
                    case "capellaFlavours":
                        vendorIndex = 4;
                        break;
                    case "realflavorsFlavours":
                        vendorIndex = 5;
                        break;
                }

                switch (vendorIndex) {
                    case 0:
                        // Each listed row index that is reached publishes 1. Vendor 0 therefore
                        // gives 15 ticks, but only if its array has more than 306 elements.
                        switch (i) {
                            case 20:
                            case 40:
                            case 60:
                            case 80:
                            case 100:
                            case 120:
                            case 140:
                            case 160:
                            case 180:
                            case 200:
                            case 230:
                            case 260:
                            case 280:
                            case 293:
                            case 306:
                                publishProgress(1);
                                break;
                        }
                        break;
                    case 1:
                        switch (i) {
                            case 12:
                            case 25:
                            case 39:
                            case 52:
                            case 65:
                            case 78:
                            case 91:
                            case 105:
                            case 116:
                            case 132:
                            case 143:
                            case 156:
                            case 169:
                            case 175:
                            case 188:
                                publishProgress(1);
                                break;
                        }
                        break;
                    case 2:
                        switch (i) {
                            case 23:
                            case 45:
                            case 69:
                            case 92:
                            case 115:
                            case 138:
                            case 159:
                            case 182:
                            case 205:
                            case 228:
                            case 250:
                            case 273:
                            case 295:
                            case 318:
                            case 335:
                                publishProgress(1);
                                break;
                        }
                        break;
                    case 3:
                        switch (i) {
                            case 12:
                            case 24:
                            case 36:
                            case 48:
                            case 60:
                            case 72:
                            case 84:
                            case 96:
                            case 108:
                            case 120:
                            case 132:
                            case 144:
                            case 156:
                            case 167:
                            case 181:
                                publishProgress(1);
                                break;
                        }
                        break;
                    case 4:
                        switch (i) {
                            case 8:
                            case 16:
                            case 24:
                            case 33:
                            case 41:
                            case 48:
                            case 56:
                            case 65:
                            case 73:
                            case 80:
                            case 90:
                            case 100:
                            case 108:
                            case 115:
                            case 124:
                                publishProgress(1);
                                break;
                        }
                        break;
                    case 5:
                        // This vendor has 25 tick indexes while each of the other five has 15. A
                        // full six-file import therefore publishes 5 × 15 + 25 = 100 at most.
                        switch (i) {
                            case 15:
                            case 25:
                            case 32:
                            case 47:
                            case 62:
                            case 77:
                            case 85:
                            case 94:
                            case 109:
                            case 124:
                            case 135:
                            case 140:
                            case 148:
                            case 156:
                            case 171:
                            case 187:
                            case 195:
                            case 203:
                            case 218:
                            case 222:
                            case 224:
                            case 227:
                            case 229:
                            case 231:
                            case 234:
                                publishProgress(1);
                                break;
                        }
                        break;
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress accumulates: each update adds values[0] to the bar's current value rather
            // than setting an absolute position.
            if (progressBar != null)
                progressBar.setProgress(progressBar.getProgress() + values[0]);
            else {
                progressBar = activityRef.get().findViewById(R.id.number_progress_bar);
                progressBar.setProgress(progressBar.getProgress() + values[0]);
            }
            super.onProgressUpdate(values);
        }
    }
    /**
     * Reads a whole asset into a buffer sized by available() and decodes it as UTF-8. It returns
     * null on IOException.
     */
    private static String readAsset(String filename, WeakReference<Activity> activityRef) {
        String json;
        try {
            InputStream is = activityRef.get().getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Decides the mode from two flags. If isDbCreated is false, the full import runs. If
     * isDbCreated is true and isFlavorahCapRealAdded is false, only the three later files load. A
     * task is started even when both are true, because only DbCreator starts the next activity.
     */
    private void startDbCreation() {
        SharedPreferences prefs = getSharedPreferences("spDbHelper", MODE_PRIVATE);
        if (!prefs.getBoolean("isDbCreated", false)) {
            DbCreator dbCreator = new DbCreator(this, false, false,prefs);
            dbCreator.execute();
        } else if (!prefs.getBoolean("isFlavorahCapRealAdded", false)) {
            DbCreator dbCreator = new DbCreator(this, true, false, prefs);
            dbCreator.execute();
        } else {
            DbCreator dbCreator = new DbCreator(this, true, true, prefs);
            dbCreator.execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen_activity_layout);
        // The "All" category is written by Helper.localizeCategories, which nothing else calls on
        // a new install.
        if (!getSharedPreferences("spCategories", MODE_PRIVATE).contains("1")) {
            Helper.localizeCategories(this, this);
        }
        // Called after setContentView so that onPreExecute can find the progress bar in the
        // inflated layout.
        startDbCreation();
    }
}
