/*
 * Shows how long the user has gone without smoking, how many cigarettes that avoided and how much
 * money it saved, as three single-slice pie charts with the totals in their centres, and compares
 * that saving with what the purchase database records as spent. onCreateView loads the
 * "spSmokelessCounter" preferences, picks chart colours from the theme, then runs
 * updateStatistics, which derives the day count, cigarette count and money figure and hands them
 * to the draw methods and showSmokeDifference. An IabHelper is started with this fragment as its
 * ad loader, and the lifecycle callbacks pass pause, resume and destroy on to the AdViewHelper.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.android.gms.ads.AdSize;
import com.renvator.vapeassistant.Databases.DbHelper;
import com.renvator.vapeassistant.Databases.PurchaseModel;
import com.renvator.vapeassistant.Databases.PurchaseModelDao;
import com.renvator.vapeassistant.Helper;
import com.renvator.vapeassistant.R;
import com.renvator.vapeassistant.util.AdViewHelper;
import com.renvator.vapeassistant.util.IabHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

public class ExpensesCigsFragment extends Fragment implements IabHelper.iAdLoader {
    /**
     * Created in onCreateView, so the lifecycle methods below assume the view was built before
     * they run.
     */
    private AdViewHelper adViewHelper;
    private Context context;

    @Override
    public void onDestroy() {
        // The banner is destroyed before the billing helper is disposed; a dispose failure is only
        // logged and the field is cleared either way.
        adViewHelper.destroy();
        super.onDestroy();
        if (iabHelper != null) try {
            iabHelper.dispose();
        } catch (IabHelper.IabAsyncInProgressException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        iabHelper = null;
    }

    @Override
    public void onPause() {
        adViewHelper.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adViewHelper.resume();
    }

    private SharedPreferences preferences;
    /**
     * Set by initColors and read by every draw method for the chart hole and centre text, so
     * initColors must run before any chart is drawn.
     */
    private int backgroundColor, textColor;
    private IabHelper iabHelper;

    /**
     * Formats today with the same pattern and parses it back, so both dates are at midnight and
     * the difference is whole days. The quit date comes from the "day", "month" and "year" ints,
     * defaulting to 1.1.2000. A parse failure leaves the result at 0, and a quit date in the
     * future gives a negative count.
     */
    public static long getDaysSince(SharedPreferences preferences) {//get number of days since the quitting date, without formatting
        java.util.Calendar cal = java.util.Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.M.yyyy", Locale.US);
        String currentDate = dateFormat.format(cal.getTime());
        String date = preferences.getInt("day", 1) + "." + preferences.getInt("month", 1) + "." + preferences.getInt("year", 2000);
        Date today = null, quitDate = null;
        try {
            quitDate = dateFormat.parse(date);
            today = dateFormat.parse(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long elapsedMillis = 0;
        if (quitDate != null && today != null) elapsedMillis = today.getTime() - quitDate.getTime();
        // Integer division truncates toward zero, so 36 hours of difference counts as 1 day.
        return elapsedMillis / (1000 * 60 * 60 * 24);
    }
    @SuppressLint("SetTextI18n")
    private void showSmokeDifference(View rootView, long smokingExp) {
        // Every stored purchase is read; the descending date order does not change the sum.
        QueryBuilder<PurchaseModel> queryBuilder = ((DbHelper) getActivity().getApplication()).getExpensesSession().getPurchaseModelDao().queryBuilder();
        queryBuilder.orderDesc(PurchaseModelDao.Properties.PurchaseDate);
        Query<PurchaseModel> query = queryBuilder.build();
        // With no purchases the difference text is left as the layout defines it.
        if (query.list().size() > 0) {
            double purchaseTotalSum = 0;
            for (PurchaseModel purchase : query.list()) {
                float purchasePriceRaw;
                String purchaseType = purchase.getPurchaseType();
                // A type containing "/" carries the sale price between its first and second slash.
                // The stored price minus that amount is what the item cost. This fails if there is
                // no second slash or the text is not a number.
                if (purchaseType.contains("/")) {
                    String soldPrice = purchaseType.substring(StringUtils.ordinalIndexOf(purchaseType, "/", 1) + 1, StringUtils.ordinalIndexOf(purchaseType, "/", 2));
                    purchasePriceRaw = Float.parseFloat(purchase.getPurchasePrice()) - Float.parseFloat(soldPrice);
                } else purchasePriceRaw = Float.parseFloat(purchase.getPurchasePrice());
                purchaseTotalSum += purchasePriceRaw;
            }
            TextView tvVapeSmokeDifference = (TextView) rootView.findViewById(R.id.tvVapeSmokeDifference);
            tvVapeSmokeDifference.setVisibility(View.VISIBLE);
            String currencySymbol;
            try {
                // An unknown currency code makes Currency.getInstance throw, and the catch then
                // shows the raw code string, such as "USD", instead of a symbol.
                currencySymbol = Currency.getInstance(preferences.getString("currency", "USD")).getSymbol(new Locale(getCountryCode()));
            } catch (Exception e) {
                currencySymbol = preferences.getString("currency", "USD");
            }
            // If purchases total 120 and the smoking cost is 300, the else branch shows 180 with
            // the you_spent3 wording; equal amounts also take the else branch and show 0.
            if (purchaseTotalSum > smokingExp) {
                tvVapeSmokeDifference.setText(getString(R.string.you_spent) + " " + String.valueOf(Math.round(purchaseTotalSum - smokingExp)) + " " + currencySymbol + " " + getString(R.string.you_spent2));
            } else {
                tvVapeSmokeDifference.setText(getString(R.string.you_spent) + " " + String.valueOf(Math.round(smokingExp - purchaseTotalSum)) + " " + currencySymbol + " " + getString(R.string.you_spent3));

            }
        }
    }


    private void updateStatistics(View rootView) {
        float cigsInPack = Float.parseFloat(preferences.getString("\u0441igsInPack", "0"));
        float costOfPack = Float.parseFloat(preferences.getString("costOfPack", "0"));
        float cigsPerDay = Float.parseFloat(preferences.getString("cigsPerDay", "0"));
        // The daily cost is the pack price scaled by the share of a pack smoked per day: a pack of
        // 20 at 10 with 20 a day gives 10 per day, so 30 days give 300.
        float costOfDay = costOfPack * (cigsPerDay / cigsInPack);
        long days = getDaysSince(preferences);
        // The plural lookups truncate to int, while the cigarette chart value is rounded, so a
        // count like 7.5 selects the plural for 7 but displays 8.
        String labelDays = getResources().getQuantityString(R.plurals.plurals_days, (int) days);
        String labelCigarettes = getResources().getQuantityString(R.plurals.plurals_cigarettes, (int) (cigsPerDay * days));
        // getDaysSince is evaluated a second time here rather than reusing days.
        drawDaysChart(rootView, getDaysSince(preferences), labelDays);
        drawCigsChart(rootView, Math.round(days * cigsPerDay), labelCigarettes);
        try {
            Currency currency = Currency.getInstance(preferences.getString("currency", "USD"));
            drawMoneyChart(rootView, Math.round(days * costOfDay), currency.getSymbol(new Locale(getCountryCode())));
        } catch (Exception e) {
            drawMoneyChart(rootView, Math.round(days * costOfDay), preferences.getString("currency", "USD"));
        }
        showSmokeDifference(rootView, Math.round(days * costOfDay));
        // The widget is refreshed only when the flag has been stored and is true; a missing key
        // skips the refresh despite the true default.
        if (preferences.contains("isWidgetEnabled")) {
            if (preferences.getBoolean("isWidgetEnabled", true)) {
                ExpensesCigsEditorFragment.updateWidget(context);
            }
        }
    }

    /**
     * Returns an upper-case ISO code from the SIM when it has exactly two letters, otherwise the
     * default locale's country in upper case. Any exception, such as a missing telephony service,
     * is swallowed and leaves the lower-case "us" fallback.
     */
    private String getCountryCode() {
        String countryCode = "us";
        try {
            // first we trying to get the user's country iso code from sim card(if one is installed)
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                countryCode = simCountry.toUpperCase(Locale.US);
            } else if (Locale.getDefault().getCountry() != null) { //If phone has no sim card, we get country locale
                countryCode = Locale.getDefault().getCountry().toUpperCase(Locale.US);
            }
        } catch (Exception e) {
        }
        return countryCode;
    }

    private void initColors(){
        // The dark colour set applies when the theme id matches either resource; every other theme
        // gets the light background and widget text colour.
        if (Helper.getThemeId(context) == R.style.AppThemeDark || Helper.getThemeId(context) == R.string.abc_font_family_caption_material) {
            backgroundColor = ContextCompat.getColor(context, R.color.card_background_dark);
            textColor = Color.WHITE;
        } else {
            backgroundColor = ContextCompat.getColor(context, R.color.white_background_color);
            textColor = ContextCompat.getColor(context, R.color.text_widget_21_color);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context is stored first because initColors, getCountryCode and updateStatistics all
        // read this field.
        context = getContext();
        // The inflater is cloned with the app's chosen theme so the inflated views follow it
        // rather than the activity's default.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), Helper.getThemeId(context)));
        View rootView = inflater.inflate(R.layout.smokeless_counter_activity_layout, container, false);
        setHasOptionsMenu(true);
        adViewHelper = new AdViewHelper(context, (LinearLayout) rootView.findViewById(R.id.counterLinearLayout), this);
        // Preferences must be loaded before updateStatistics, which reads every counter value from
        // them.
        preferences = context.getSharedPreferences("spSmokelessCounter", Context.MODE_PRIVATE);
        initColors();
        updateStatistics(rootView);

        //Starting iabHelper
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        iabHelper = new IabHelper(context, base64EncodedPublicKey);
        // The ad loader is registered after the views exist, because loadAd loads into the
        // AdViewHelper built above.
        iabHelper.startSetup(iabHelper, this);
        return rootView;

    }


    /**
     * A single entry fills the whole ring, so the slice only frames the centre text, which shows
     * the count and its plural label.
     */
    public void drawCigsChart(View rootView, long amountOfCigarettes, String labelCigarettes) {
        ArrayList<PieEntry> entries = new ArrayList<>();//Drawing the first pie chart (amount of cigarettes)
        entries.add(new PieEntry(amountOfCigarettes, ""));
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        dataSet.setColor(Color.parseColor("#f7bf00"));
        dataSet.setDrawValues(false);
        PieData data = new PieData(dataSet);
        PieChart cigsPieChart = rootView.findViewById(R.id.cigsPieChart);
        cigsPieChart.getDescription().setEnabled(false);
        cigsPieChart.animateY(800, Easing.EasingOption.EaseInOutQuad);
        cigsPieChart.setRotationEnabled(false);
        cigsPieChart.setData(data);
        cigsPieChart.setTouchEnabled(false);
        cigsPieChart.setCenterText(String.valueOf(amountOfCigarettes) + "\n" + labelCigarettes);
        cigsPieChart.setCenterTextColor(textColor);
        cigsPieChart.setHoleColor(backgroundColor);
        // Clearing highlights and disabling touch keeps the ring in one colour with no selection
        // shift.
        cigsPieChart.highlightValues(null);
        cigsPieChart.setDrawEntryLabels(false);
        cigsPieChart.setDrawSliceText(false);
        cigsPieChart.invalidate();
        Legend legend = cigsPieChart.getLegend();
        legend.setEnabled(false);
    }

    @Override
    public void loadAd() {
        adViewHelper.loadAd(AdSize.SMART_BANNER);
    }

    /**
     * Built the same way as drawCigsChart; the centre text is the day count with its plural label.
     */
    public void drawDaysChart(View rootView, long days, String labelDays) {
        ArrayList<PieEntry> entries = new ArrayList<>();//Drawing the second pie chart (amount of days without smoking)
        entries.add(new PieEntry(days, ""));

        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        dataSet.setColor(Color.parseColor("#57814e"));
        dataSet.setDrawValues(false);
        PieData data = new PieData(dataSet);
        PieChart daysPieChart = rootView.findViewById(R.id.daysPieChart);
        daysPieChart.getDescription().setEnabled(false);
        daysPieChart.animateY(800, Easing.EasingOption.EaseInOutQuad);
        daysPieChart.setRotationEnabled(true);
        daysPieChart.setData(data);
        daysPieChart.setTouchEnabled(false);
        daysPieChart.setCenterText(String.valueOf(days) + "\n" + labelDays);
        daysPieChart.setHoleColor(backgroundColor);
        daysPieChart.setCenterTextColor(textColor);
        daysPieChart.highlightValues(null);
        daysPieChart.setDrawEntryLabels(false);
        daysPieChart.setDrawSliceText(false);

        daysPieChart.invalidate();
        Legend legend = daysPieChart.getLegend();
        legend.setEnabled(false);
    }

    /**
     * The value shown is already rounded by updateStatistics, and the second line is the currency
     * symbol or, on failure, the raw code.
     */
    public void drawMoneyChart(View rootView, long moneySaved, String currencySymbol) {
        ArrayList<PieEntry> entries = new ArrayList<>();//Drawing the third pie chart (amount of money saved)
        entries.add(new PieEntry(moneySaved, ""));
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        dataSet.setColor(Color.parseColor("#4e6c96"));
        dataSet.setDrawValues(false);
        PieData data = new PieData(dataSet);
        PieChart moneyPieChart = rootView.findViewById(R.id.moneyPieChart);
        moneyPieChart.getDescription().setEnabled(false);
        moneyPieChart.animateY(800, Easing.EasingOption.EaseInOutQuad);
        moneyPieChart.setRotationEnabled(false);
        moneyPieChart.setData(data);
        moneyPieChart.setTouchEnabled(false);
        moneyPieChart.setCenterText(String.valueOf(moneySaved) + "\n" + currencySymbol);
        moneyPieChart.setCenterTextColor(textColor);
        moneyPieChart.setHoleColor(backgroundColor);
        moneyPieChart.highlightValues(null);
        moneyPieChart.setDrawEntryLabels(false);
        moneyPieChart.setDrawSliceText(false);
        moneyPieChart.invalidate();
        Legend legend = moneyPieChart.getLegend();
        legend.setEnabled(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A new smart banner is requested after the configuration change, such as a rotation that
        // alters the screen width.
        adViewHelper.loadAd(AdSize.SMART_BANNER);
    }
}
