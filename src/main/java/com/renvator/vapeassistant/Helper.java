/*
 * Collects static utilities the screens share: theme lookup, ordering of Double[] maps by the
 * value at index 3, and rewriting stored category labels for the current language. It also holds a
 * fixed list of export keys and checks on stored purchases and preferences. Theme, screen and
 * counter settings come from SharedPreferences. The category rewrite and the purchase check go
 * through the DAO sessions of the application, which must be a DbHelper. No method keeps state
 * between calls; each reads what it needs from the Context or Activity passed in.
 */
package com.renvator.vapeassistant;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.renvator.vapeassistant.Databases.DbHelper;
import com.renvator.vapeassistant.Databases.FlavourModel;
import com.renvator.vapeassistant.Databases.FlavourModelDao;
import com.renvator.vapeassistant.Databases.PurchaseModel;
import com.renvator.vapeassistant.Databases.PurchaseModelDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

public class Helper {

    /**
     * Reads the saved id from "themeId" in "spTheme", defaulting to AppTheme. Two string resource
     * ids are also accepted as saved values and mapped to the light and dark styles; any other
     * saved id is returned unchanged.
     */
    public static int getThemeId(Context context) {
        int savedResId = context.getSharedPreferences("spTheme", Context.MODE_PRIVATE).getInt("themeId", R.style.AppTheme);
        switch (savedResId) {
            case R.string.abc_font_family_button_material:
            case R.style.AppTheme:
                return R.style.AppTheme;
            case R.string.abc_font_family_caption_material:
            case R.style.AppThemeDark:
                return R.style.AppThemeDark;
            default:
                return savedResId;
        }
    }

    /**
     * Orders entries by the Double at index 3 of each value, ascending. Values are sorted first
     * and keys alphabetically, then each sorted value takes the first remaining key whose array is
     * equal element by element. Removing that key lets equal arrays under different keys each be
     * placed once. Example: {"b": [.., 2], "a": [.., 1]} yields a then b. Each array needs a
     * non-null element at index 3, which the comparator unboxes.
     */
    public static LinkedHashMap<String, Double[]> sortMapByTag(HashMap<String, Double[]> unsortMap) {
        List<String> keys = new ArrayList<>(unsortMap.keySet());
        List<Double[]> values = new ArrayList<>(unsortMap.values());
        // Newer devices get a typed comparator; at KitKat and below a raw one copies each element
        // into a Double[] before comparing index 3. Double.compare sorts NaN last.
        Collections.sort(values, Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? new Comparator<Double[]>() {
            public int compare(Double[] doubles, Double[] doubles2) {
                return Double.compare(doubles[3], doubles2[3]);
            }
        } : new Comparator() {
            @Override
            public int compare(Object a1, Object a2) {
                Double[] double1 = Arrays.copyOf((Object[]) a1, ((Object[])a1).length, Double[].class);
                Double[] double2 = Arrays.copyOf((Object[])a2, ((Object[])a2).length, Double[].class);
                return Double.compare(double1[3], double2[3]);
            }
        });
        // Sorting keys makes the match loop pick the alphabetically first key when several hold
        // equal arrays.
        Collections.sort(keys);
        LinkedHashMap<String, Double[]> sortedMap = new LinkedHashMap<>();
        Iterator<Double[]> valueIterator;
        Iterator<String> keyIterator;
        // On newer devices the stored value is the array taken from values(), the same object the
        // input map holds, so changes to the result reach the input. The older branch stores a
        // copy made with Arrays.copyOf.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            valueIterator = values.iterator();
            while (valueIterator.hasNext()) {
                Double[] aListValue = valueIterator.next();
                keyIterator = keys.iterator();
                while (keyIterator.hasNext()) {
                    String aListKey = keyIterator.next();
                    Double[] aMapValue = unsortMap.get(aListKey);
                    // Matching is by content with Arrays.equals, so the work grows with the square
                    // of the entry count.
                    if (Arrays.equals(aMapValue, aListValue)) {
                        keyIterator.remove();
                        sortedMap.put(aListKey, aListValue);
                        break;
                    }
                }
            }
        } else {
            // Below KitKat the values are walked as Object[], matching the raw comparator above.
            for (Object anArray : values) {
                Object[] aListValue2 = (Object[]) anArray;
                keyIterator = keys.iterator();
                while (keyIterator.hasNext()) {
                    String aListKey = keyIterator.next();
                    Double[] aMapValue = unsortMap.get(aListKey);

                    // Copies the map value to the length of the sorted value, padding with null or
                    // truncating, before comparing.
                    Double[] aListDouble = Arrays.copyOf(aMapValue, aListValue2.length, Double[].class);

                    if (Arrays.equals(aListDouble, aListValue2)) {
                        keyIterator.remove();
                        Double[] aMapDouble = Arrays.copyOf(unsortMap.get(aListKey), aListValue2.length, Double[].class);
                        sortedMap.put(aListKey, aMapDouble);
                        break;
                    }
                }
            }
        }
        return sortedMap;
    }

    /**
     * Same ordering as sortMapByTag; the key list is a snapshot, so entries changed during the
     * sort may fail to match and be dropped.
     */
    public static LinkedHashMap<String, Double[]> sortConcurrentMapByTag(ConcurrentHashMap<String, Double[]> unsortMap) {
        // Apart from the parameter type the steps match sortMapByTag, including the
        // shared-versus-copied difference between the two SDK branches.
        List<String> keys = new ArrayList<>(unsortMap.keySet());
        List<Double[]> values = new ArrayList<>(unsortMap.values());
        Collections.sort(values, (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) ? new Comparator<Double[]>() {
            public int compare(Double[] doubles, Double[] doubles2) {
                return Double.compare(doubles[3], doubles2[3]);
            }
        } : new Comparator() {
            @Override
            public int compare(Object a1, Object a2) {
                Double[] double1 = Arrays.copyOf((Object[]) a1, ((Object[])a1).length, Double[].class);
                Double[] double2 = Arrays.copyOf((Object[])a2, ((Object[])a2).length, Double[].class);
                return Double.compare(double1[3], double2[3]);
            }
        });
        Collections.sort(keys);
        LinkedHashMap<String, Double[]> sortedMap = new LinkedHashMap<>();
        Iterator<Double[]> valueIterator;
        Iterator<String> keyIterator;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            valueIterator = values.iterator();
            while (valueIterator.hasNext()) {
                Double[] aListValue = valueIterator.next();
                keyIterator = keys.iterator();
                while (keyIterator.hasNext()) {
                    String aListKey = keyIterator.next();
                    Double[] aMapValue = unsortMap.get(aListKey);
                    if (Arrays.equals(aMapValue, aListValue)) {
                        keyIterator.remove();
                        sortedMap.put(aListKey, aListValue);
                        break;
                    }
                }
            }
        } else {
            Object[] aListValue2;
            for (Object anArray : values) {
                aListValue2 = (Object[]) anArray;
                keyIterator = keys.iterator();
                while (keyIterator.hasNext()) {
                    String aListKey = keyIterator.next();
                    Double[] aMapValue = unsortMap.get(aListKey);

                    Double[] aListDouble = Arrays.copyOf(aMapValue, aListValue2.length, Double[].class);

                    if (Arrays.equals(aListDouble, aListValue2)) {
                        keyIterator.remove();
                        Double[] aMapDouble = Arrays.copyOf(unsortMap.get(aListKey), aListValue2.length, Double[].class);
                        sortedMap.put(aListKey, aMapDouble);
                        break;
                    }
                }
            }
        }
        return sortedMap;
    }

    /**
     * Writes the "All" category for the current language and theme, then walks stored purchases
     * and favourite flavours against category names read at the start. The label comes from the
     * "lang" preference; "en" and any code not listed keep "All".
     */
    public static void localizeCategories(Context context, Activity activity) {
        String categoryDevice = context.getString(R.string.device);
        String categoryElq = context.getString(R.string.eliquid);
        String categoryCons = context.getString(R.string.consumables);
        String categoryFav = context.getString(R.string.favourites);
        String all = "All";
        SharedPreferences spLang = context.getSharedPreferences("lang", Context.MODE_PRIVATE);
        SharedPreferences spCategories = context.getSharedPreferences("spCategories", Context.MODE_PRIVATE);
        switch (spLang.getString("lang", "en")) {
            case "it":
                all = "Tutti";
                break;
            case "bg":
                all = "Всички";
                break;
            case "ru":
                all = "Все";
                break;
            case "pl":
                all = "Wszystkie";
                break;
            case "de":
                all = "Alle";
                break;
            case "pt":
                all = "Todo";
                break;
            case "uk":
                all = "Всі";
                break;
            case "el":
                all = "όλα";
                break;
        }
        // The entry under key "1" in "spCategories" is a JSON array of four strings, built by Gson
        // from the label, two numeric strings that differ by theme, and "1".
        if (getThemeId(context) == R.style.AppThemeDark || getThemeId(context) == R.string.abc_font_family_caption_material) {
            String[] categoryAll = new String[]
                    {
                            all,
                            "-13553359",
                            "-328966",
                            String.valueOf(1)
                    };
            Gson gson = new Gson();
            String json = gson.toJson(categoryAll);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            spCategories.edit().putString("1", json).apply();
        } else {
            String[] categoryAll = new String[]
                    {
                            all,
                            "-328966",
                            "-9276814",
                            String.valueOf(1)
                    };
            Gson gson = new Gson();
            String json = gson.toJson(categoryAll);
            spCategories.edit().putString("1", json).apply();
        }
        // Both DAOs come from the application object, so the Activity's application must be a
        // DbHelper.
        AbstractDao<PurchaseModel, Long> purchaseModelDao = ((DbHelper) activity.getApplication()).getExpensesSession().getPurchaseModelDao();
        QueryBuilder<PurchaseModel> purchaseQueryBuilder = purchaseModelDao.queryBuilder();
        purchaseQueryBuilder.orderDesc(PurchaseModelDao.Properties.PurchaseDate);
        Query<PurchaseModel> purchaseModelQuery = purchaseQueryBuilder.build();
        // list() runs the query each time it is called, so the loop iterates a second fetch of the
        // same rows.
        if (purchaseModelQuery.list().size() > 0) {
            for (PurchaseModel purchase : purchaseModelQuery.list()) {
                if (purchase.getPurchaseType().equals(categoryDevice)) {
                    purchase.setPurchaseType(context.getString(R.string.device));
                } else if (purchase.getPurchaseType().equals(categoryElq)) {
                    purchase.setPurchaseType(context.getString(R.string.eliquid));
                } else if (purchase.getPurchaseType().equals(categoryCons)) {
                    purchase.setPurchaseType(context.getString(R.string.consumables));
                }
                // Writes every purchase back with update, whether or not its type matched one of
                // the three names; the flavours below are updated only on a match.
                purchaseModelDao.update(purchase);
            }
        }
        AbstractDao<FlavourModel, Long> flavourModelDao = ((DbHelper) activity.getApplication()).getFlavoursSession().getFlavourModelDao();
        QueryBuilder<FlavourModel> flavourQueryBuilder = flavourModelDao.queryBuilder();
        flavourQueryBuilder.orderDesc(FlavourModelDao.Properties.FlavourName);
        Query<FlavourModel> flavourModelQuery = flavourQueryBuilder.build();
        if (flavourModelQuery.list().size() > 0) {
            for (FlavourModel flavour : flavourModelQuery.list()) {
                if (flavour.getFlavourManufacturer().equals(categoryFav)) {
                    flavour.setFlavourManufacturer(context.getString(R.string.favourites));
                    flavourModelDao.update(flavour);
                }
            }
        }
    }

    /**
     * Appends 14 fixed key names in this order; calling it twice adds them twice, as nothing
     * checks for duplicates.
     */
    public static void addExportKeys(ArrayList<String> tempSortedKeys) {
        tempSortedKeys.add("nicotineStrange");
        tempSortedKeys.add("vgNicotine");
        tempSortedKeys.add("pgNicotine");
        tempSortedKeys.add("adNicotine");
        tempSortedKeys.add("vgBase");
        tempSortedKeys.add("pgBase");
        tempSortedKeys.add("adBase");
        tempSortedKeys.add("amountBase");
        tempSortedKeys.add("amountNicotine");
        tempSortedKeys.add("isPercent");
        tempSortedKeys.add("categoryName");
        tempSortedKeys.add("categoryBtnColor");
        tempSortedKeys.add("categoryTextColor");
        tempSortedKeys.add("note");
    }

    /**
     * Loads every purchase and tests the count; the date ordering does not affect the result.
     */
    public static boolean hasPurchases(Activity activity) {
        QueryBuilder<PurchaseModel> purchaseModelQueryBuilder = ((DbHelper) activity.getApplication()).getExpensesSession().getPurchaseModelDao().queryBuilder();
        purchaseModelQueryBuilder.orderDesc(PurchaseModelDao.Properties.PurchaseDate);
        Query<PurchaseModel> purchaseModelQuery = purchaseModelQueryBuilder.build();
        return purchaseModelQuery.list().size() > 0;
    }

    public static void applyKeepScreenOn(Activity activity) {
        SharedPreferences spScreenSettings = activity.getSharedPreferences("screen_settings", Context.MODE_PRIVATE);
        // With no saved setting the window flags are left as they are, neither added nor cleared.
        if (spScreenSettings.contains("isScreenKeepOn")) {
            boolean isScreenKeepOn = spScreenSettings.getBoolean("isScreenKeepOn", false);
            Window window = activity.getWindow();
            if (isScreenKeepOn) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    public static boolean hasSmokelessCounter(Context context) {
        // The file is checked before getSharedPreferences is called, so without it the preferences
        // are not opened and the result is false. With it, the result is whether "cigsPerDay" is
        // stored.
        File spDir = new File("data/data/com.renvator.vapeassistant/shared_prefs/spSmokelessCounter.xml");
        if (spDir.exists()) {
            SharedPreferences spSmokelessCounter = context.getSharedPreferences("spSmokelessCounter", Context.MODE_PRIVATE);
            return spSmokelessCounter.contains("cigsPerDay");
        }
        return false;
    }
}
