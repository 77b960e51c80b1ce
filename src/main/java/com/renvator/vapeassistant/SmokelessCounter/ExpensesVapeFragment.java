/*
 * Draws four pie charts of vape spending from the purchase table: a total split into devices,
 * e-liquid and consumables, and a twelve-month chart for each of those three. onCreateView
 * restores the saved flags, dates and years, fills the total chart from all purchases or the saved
 * period, then fills monthlyTotals in four accumulate passes before drawing each year chart. A
 * purchase's category is the first '/'-separated part of its type and its cost is its price less
 * the sale price in the second part. For one category, resetMonthlyTotals, accumulateMonthlyTotals
 * and its setup chart method must run in that order, because a year chart reads the monthly sums
 * directly.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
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

import icepick.Icepick;
import icepick.State;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Vape totals: what all purchases cost, or those of a chosen from/to period, split by category, and
 * per category the monthly sums of the current or a chosen year. A sold item costs its price less
 * what it was sold for. The period and year dialogs are the DateRange* and *Year* listeners.
 */
public class ExpensesVapeFragment extends Fragment implements IabHelper.iAdLoader {
    // The category numbers the year listeners pass.
    static final int DEVICES = 2, LIQUID = 3, CONSUMABLES = 4;

    /**
     * These flags say whether the total chart shows a chosen period and whether each category
     * shows a chosen year; Icepick keeps them across recreation.
     */
    @State
    boolean isCustomDateTotal;
    @State
    boolean isCustomDateDevices;
    @State
    boolean isCustomDateLiquid;
    @State
    boolean isCustomDateConsumables;
    /**
     * Kept as dd.MM.yyyy text so loadCustomDateRange can parse them again after a restart.
     */
    @State
    String savedDateFrom;
    @State
    String savedDateTo;
    /**
     * Only read when the matching flag is set; until a year is chosen they hold 0.
     */
    @State
    int customYearDevices;
    @State
    int customYearLiquid;
    @State
    int customYearConsumables;

    /**
     * Per category, for the year its chart shows: what its purchases cost, and what the sold ones
     * brought back.
     */
    @State
    float deviceDiffTotal;
    @State
    float deviceDiffPlus;
    @State
    float liquidDiffTotal;
    @State
    float liquidDiffPlus;
    @State
    float consumablesDiffTotal;
    @State
    float consumablesDiffPlus;

    Context context;
    Activity activity;
    PurchaseModelDao purchaseDao;
    private View rootView;
    private AdViewHelper adViewHelper;
    private IabHelper iabHelper;

    /** The 12 monthly sums of each category by its number; null from a reset until accumulated. */
    private final float[][] monthlyTotals = new float[CONSUMABLES + 1][];

    /**
     * The same three colours colour the slices of the total chart in category order.
     */
    private final int deviceColor = Color.parseColor("#4e6c96");
    private final int eliquidColor = Color.parseColor("#57814e");
    private final int consumablesColor = Color.parseColor("#f7bf00");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        activity = getActivity();
        // Restored before any chart is built, since the flags, dates and years decide what gets
        // loaded.
        Icepick.restoreInstanceState(this, savedInstanceState);
        // The clone inflates the layout with the theme Helper.getThemeId picks, not the host
        // activity's own theme.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(activity, Helper.getThemeId(context)));
        rootView = inflater.inflate(R.layout.expenses_vape_fragment, container, false);
        adViewHelper = new AdViewHelper(context, (LinearLayout) rootView.findViewById(R.id.expensesVapeLinearLayout), this);
        purchaseDao = ((DbHelper) activity.getApplication()).getExpensesSession().getPurchaseModelDao();

        rootView.findViewById(R.id.btnTotalPeriod).setOnClickListener(new DateRangeMenuListener(this));
        rootView.findViewById(R.id.btnDevicesYear).setOnClickListener(new DevicesYearMenuListener(this));
        rootView.findViewById(R.id.btnLiquidYear).setOnClickListener(new LiquidYearMenuListener(this));
        rootView.findViewById(R.id.btnConsumablesYear).setOnClickListener(new ConsumablesYearMenuListener(this));

        // With a saved period the total chart is rebuilt for it; otherwise it covers every
        // purchase.
        if (isCustomDateTotal)
            loadCustomDateRange(savedDateFrom, savedDateTo);
        else
            setupTotalChart(purchaseDao.loadAll(), getString(R.string.all_time));
        // The categories without a chosen year show the current one.
        accumulateMonthlyTotals(false, Calendar.getInstance().get(Calendar.YEAR));
        // Each pass fills only categories with a chosen year equal to its year that are still
        // null, so two categories sharing a year are filled by the first pass and skipped by the
        // second, and nothing is counted twice.
        accumulateMonthlyTotals(true, customYearDevices);
        accumulateMonthlyTotals(true, customYearLiquid);
        accumulateMonthlyTotals(true, customYearConsumables);
        setupDeviceChart();
        setupLiquidChart();
        setupConsumablesChart();

        iabHelper = new IabHelper(context, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        iabHelper.startSetup(iabHelper, this);
        return rootView;
    }

    /** 2 devices, 3 e-liquid, any other type 4 consumables, as the purchase list colours them. */
    private int categoryOf(PurchaseModel purchase) {
        // Only the part before the first '/' is compared with the device and e-liquid strings; any
        // other value counts as consumables.
        String type = purchase.getPurchaseType().split("/")[0];
        if (type.equals(getString(R.string.device)))
            return DEVICES;
        if (type.equals(getString(R.string.eliquid)))
            return LIQUID;
        return CONSUMABLES;
    }

    /** A sold purchase keeps "category/soldPrice/soldDate" in its type. */
    private float soldFor(PurchaseModel purchase) {
        String[] type = purchase.getPurchaseType().split("/");
        // A type without a '/' part means unsold, giving 0.
        return type.length > 1 ? Float.parseFloat(type[1]) : 0;
    }

    private float costOf(PurchaseModel purchase) {
        // For price "50" and type "Device/20/…" the cost is 50 − 20 = 30, and 20 counts as money
        // returned.
        return Float.parseFloat(purchase.getPurchasePrice()) - soldFor(purchase);
    }

    private static Calendar calendarOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private boolean isCustomDate(int category) {
        // Any number other than 2 or 3 reads the consumables flag.
        return category == DEVICES ? isCustomDateDevices : category == LIQUID ? isCustomDateLiquid : isCustomDateConsumables;
    }

    private int yearShown(int category) {
        if (!isCustomDate(category))
            return Calendar.getInstance().get(Calendar.YEAR);
        // A category without a chosen year shows the current one, whatever its stored custom year
        // holds.
        return category == DEVICES ? customYearDevices : category == LIQUID ? customYearLiquid : customYearConsumables;
    }

    boolean hasExpensesForCategory(int year, int category) {
        // Reads every purchase and stops at the first one of the category dated in that year.
        for (PurchaseModel purchase : purchaseDao.loadAll()) {
            if (categoryOf(purchase) == category && calendarOf(purchase.getPurchaseDate()).get(Calendar.YEAR) == year)
                return true;
        }
        return false;
    }

    void resetMonthlyTotals(int category) {
        // Null marks the category for the next accumulate pass whose flag and year match; until
        // then its chart cannot be drawn.
        monthlyTotals[category] = null;
    }

    /**
     * Sums the purchases of the year into the months of each category that was reset and shows that
     * year: a chosen one when isCustomYear, else the current one. The others keep their sums.
     */
    void accumulateMonthlyTotals(boolean isCustomYear, int year) {
        // Indexed by category number, so slots 0 and 1 stay unused.
        float[] spent = new float[CONSUMABLES + 1];
        float[] returned = new float[CONSUMABLES + 1];
        boolean[] filling = new boolean[CONSUMABLES + 1];
        for (int category = DEVICES; category <= CONSUMABLES; category++) {
            // A category is filled only when it is null, its chosen-year flag equals isCustomYear
            // and the year it shows equals year; e.g. devices with a chosen year Y are filled by a
            // custom-year pass with Y, but never by the current-year pass.
            filling[category] = monthlyTotals[category] == null && isCustomDate(category) == isCustomYear && yearShown(category) == year;
            if (filling[category])
                monthlyTotals[category] = new float[12];
        }
        for (PurchaseModel purchase : purchaseDao.loadAll()) {
            int category = categoryOf(purchase);
            Calendar date = calendarOf(purchase.getPurchaseDate());
            if (filling[category] && date.get(Calendar.YEAR) == year) {
                // Calendar.MONTH runs from 0 to 11, matching the twelve slots.
                monthlyTotals[category][date.get(Calendar.MONTH)] += costOf(purchase);
                spent[category] += costOf(purchase);
                returned[category] += soldFor(purchase);
            }
        }
        // The diff fields change only for categories filled in this pass, so the others keep their
        // earlier values.
        if (filling[DEVICES]) {
            deviceDiffTotal = spent[DEVICES];
            deviceDiffPlus = returned[DEVICES];
        }
        if (filling[LIQUID]) {
            liquidDiffTotal = spent[LIQUID];
            liquidDiffPlus = returned[LIQUID];
        }
        if (filling[CONSUMABLES]) {
            consumablesDiffTotal = spent[CONSUMABLES];
            consumablesDiffPlus = returned[CONSUMABLES];
        }
    }

    void setupDeviceChart() {
        setupYearChart(R.id.devicesPieChart, DEVICES, deviceDiffTotal, deviceDiffPlus, deviceColor);
    }

    void setupLiquidChart() {
        setupYearChart(R.id.liquidPieChart, LIQUID, liquidDiffTotal, liquidDiffPlus, eliquidColor);
    }

    void setupConsumablesChart() {
        setupYearChart(R.id.consumablesPieChart, CONSUMABLES, consumablesDiffTotal, consumablesDiffPlus, consumablesColor);
    }

    /** The centre shows the year, what it cost and, after sales, "(+ what they brought back)". */
    private void setupYearChart(int chartId, int category, float spent, float returned, int color) {
        // Short month names of the default locale; only indexes 0 to 11 are read.
        String[] months = new DateFormatSymbols().getShortMonths();
        ArrayList<PieEntry> entries = new ArrayList<>();
        // Needs this category's sums; after a reset without a refill the array is null.
        for (int month = 0; month < 12; month++)
            entries.add(new PieEntry(monthlyTotals[category][month], months[month]));
        // With spent 120 and returned 35 the centre reads the year, then "120 (+35)"; with nothing
        // returned the bracket is left out.
        String centerText = yearShown(category) + "\n" + format(spent);
        if (returned > 0)
            centerText += " (+" + format(returned) + ")";
        drawChart(chartId, entries, centerText, color);
    }

    /** Shows the purchases from the first day through the last one, both dd.MM.yyyy. */
    void loadCustomDateRange(String from, String to) {
        try {
            // Its own format: after a restart the editor page that sets the shared one may not exist yet.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
            long fromTime = dateFormat.parse(from).getTime();
            // 86399999 ms is one day (24·60·60·1000 ms) less 1, so the last day is covered up to
            // its final millisecond.
            long toTime = dateFormat.parse(to).getTime() + 86399999;
            // Both ends of the range are included; if either date fails to parse, only the stack
            // trace is logged and the chart keeps what it showed.
            setupTotalChart(purchaseDao.queryBuilder().where(PurchaseModelDao.Properties.PurchaseDate.between(fromTime, toTime)).list(),
                    from + " - " + to);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void setupTotalChart(List<PurchaseModel> purchases, String period) {
        float[] spent = new float[CONSUMABLES + 1];
        float total = 0;
        for (PurchaseModel purchase : purchases) {
            // The total is net of sales, the same as the sum of the three slices.
            spent[categoryOf(purchase)] += costOf(purchase);
            total += costOf(purchase);
        }
        ArrayList<PieEntry> entries = new ArrayList<>();
        entries.add(new PieEntry(spent[DEVICES], getString(R.string.devices)));
        entries.add(new PieEntry(spent[LIQUID], getString(R.string.eliquid)));
        entries.add(new PieEntry(spent[CONSUMABLES], getString(R.string.consumables)));
        ((TextView) rootView.findViewById(R.id.tvTotalPeriod)).setText(period);
        // Colours are given in the same order as the entries, so each category keeps its colour.
        drawChart(R.id.totalPieChart, entries, format(total), deviceColor, eliquidColor, consumablesColor);
    }

    /**
     * A year chart passes one colour, so all its month slices share it and only the slice spacing
     * separates them.
     */
    private void drawChart(int chartId, List<PieEntry> entries, String centerText, int... colors) {
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSliceSpace(3f);
        dataSet.setColors(colors);
        // With slice values hidden and touch disabled, the centre text carries the numbers.
        dataSet.setDrawValues(false);
        PieChart chart = rootView.findViewById(chartId);
        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setTouchEnabled(false);
        chart.setData(new PieData(dataSet));
        chart.setCenterText(centerText);
        chart.invalidate();
    }

    private static String format(float amount) {
        // Up to two decimals without trailing zeros: 7.0 gives "7", 3.456 gives "3.46".
        return new DecimalFormat("0.##").format(amount);
    }

    @Override
    public void loadAd() {
        adViewHelper.loadAd(AdSize.SMART_BANNER);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the flags, dates, years and diff sums; monthlyTotals is not saved and is rebuilt
        // in onCreateView.
        Icepick.saveInstanceState(this, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        adViewHelper.destroy();
        super.onDestroy();
        // Setting the field to null below makes a second call skip the dispose.
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException | IllegalArgumentException e) {
                // A dispose failure is only logged.
                e.printStackTrace();
            }
            iabHelper = null;
        }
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Loads the banner again after a configuration change such as rotation, so it matches the
        // new screen width.
        adViewHelper.loadAd(AdSize.SMART_BANNER);
    }
}
