/*
 * Robolectric tests that drive the expenses screen end to end: each test seeds purchases through
 * the DAO and the quit counter through shared preferences, starts ExpensesActivity, then works its
 * fields, popups and dialogs as a user would. The assertions read back stored rows, preference
 * values, list rows, pie chart texts and slices, toasts and the home screen widget. Every helper
 * that looks up views reads the controller field, so start must run before any of them. Each
 * interaction is followed by idle, because the main looper only runs posted work when the test
 * drains it.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.gigamole.navigationtabstrip.NavigationTabStrip;
import com.renvator.vapeassistant.Databases.DbHelper;
import com.renvator.vapeassistant.Databases.PurchaseModel;
import com.renvator.vapeassistant.Databases.PurchaseModelDao;
import com.renvator.vapeassistant.HostDataDir;
import com.renvator.vapeassistant.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExpensesActivityTest {
    /**
     * Taken from the clock when the class loads, so the future-year and current-year checks follow
     * the real date.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    private Context app;
    private PurchaseModelDao purchaseDao;
    private SharedPreferences counter;
    private ActivityController<ExpensesActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostDataDir.link(app);
        // The application object is cast to DbHelper for its expenses session; rows inserted
        // through this DAO before start are what the screen loads.
        purchaseDao = ((DbHelper) app).getExpensesSession().getPurchaseModelDao();
        // The same preferences file is seeded by setCounter and checked by the counter and widget
        // tests.
        counter = app.getSharedPreferences("spSmokelessCounter", Context.MODE_PRIVATE);
    }

    // --- the screen as the app starts and joins it ---

    private ExpensesActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; idle then runs
        // whatever those steps posted to the main looper.
        controller = Robolectric.buildActivity(ExpensesActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** As the drawer starts it. */
    private ExpensesActivity start() {
        // Opens the screen with no action set, unlike the widget path, which passes its own intent
        // to start.
        return start(new Intent(app, ExpensesActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MenuItem toggleItem() {
        // The toolbar item whose title flips between "Totals" and "Editor" as the screen switches
        // modes.
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.editData);
    }

    private void toggle() {
        ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.editData, 0);
        idle();
    }

    /**
     * Lists the fragment classes in fragment manager order; the tests expect the vape page first
     * and the counter page second.
     */
    private List<Class<?>> pages() {
        List<Class<?>> pages = new ArrayList<>();
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments())
            pages.add(fragment.getClass());
        return pages;
    }

    /**
     * Returns the first fragment of the given type and fails the test by name when there is none,
     * for example after a toggle has swapped the editors out.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return type.cast(fragment);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static <V extends View> V view(Fragment page, int id) {
        // getView is null for a fragment without a view, so this only works on pages that are
        // attached and showing.
        return page.getView().findViewById(id);
    }

    private static void type(Fragment page, int id, String text) {
        ((TextInputLayout) view(page, id)).getEditText().setText(text);
    }

    private static void click(View view) {
        // Each click is followed by idle so that dialogs, toasts and list reloads posted by the
        // click exist before the next lookup.
        view.performClick();
        idle();
    }

    private static void pickDate(TextInputLayout field, String ddMMyyyy) {
        // A tap on the date field opens a DatePickerDialog, which is then read back as the latest
        // dialog shown.
        click(field.getEditText());
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] date = ddMMyyyy.split("\\.");
        // DatePicker months count from zero, so "05.03.2020" becomes updateDate(2020, 2, 5).
        dialog.updateDate(Integer.parseInt(date[2]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[0]));
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Opens the popup of a button and chooses one of its items. */
    private static void menu(View button, int itemId) {
        click(button);
        // The popup's items sit in a ListView somewhere inside the latest popup window, so the
        // content view is searched for it.
        ListView list = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // A null view is passed, which the popup's click listener accepts here because it
                // only needs the position.
                list.performItemClick(null, i, 0);
                idle();
                return;
            }
        throw new AssertionError("no menu item");
    }

    private static <V> V find(View view, Class<V> type) {
        // Depth first: the view itself is checked first, then each child in turn, and the first
        // match wins; null means no match in that whole subtree.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The latest dialog of the screen, not of a date picker. */
    private static AlertDialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // A DatePickerDialog extends the platform AlertDialog, not the support one, so the
        // instanceof check skips it and finds the screen's own dialog beneath. If no support
        // AlertDialog was shown, the index drops below zero and get throws.
        for (int i = dialogs.size() - 1; ; i--)
            if (dialogs.get(i) instanceof AlertDialog) return (AlertDialog) dialogs.get(i);
    }

    private static void confirm() {
        // Clicks OK on the screen's dialog; whether it then closes is up to the screen, since
        // refused input keeps it open.
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static TextInputLayout dialogField(int id) {
        return dialog().findViewById(id);
    }

    private static String toast() {
        // Robolectric clears toasts between tests, but within a test this is only the latest one,
        // so each check must follow the step that raised it.
        return ShadowToast.getTextOfLatestToast();
    }

    private static Date date(String ddMMyyyy) throws Exception {
        // Parses to midnight in the default time zone; the fixed US locale keeps the digit parsing
        // the same wherever the tests run.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.US).parse(ddMMyyyy);
    }

    /** At 00:05 of the day, as the add form stores it. */
    private void buy(String type, String name, String price, Date day) {
        // 5 * 60000 ms is 300 000 ms, that is five minutes after the midnight that date() returns.
        purchaseDao.insert(new PurchaseModel(type, name, price, new Date(day.getTime() + 5 * 60000)));
    }

    private List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            names.add(((PurchasesAdapter) list.getAdapter()).getItem(i).getPurchaseName());
        return names;
    }

    private static View row(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so only
        // rows on screen can be read this way.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String center(Fragment page, int chartId) {
        return ((PieChart) view(page, chartId)).getCenterText().toString();
    }

    private static List<Float> slices(Fragment page, int chartId) {
        List<Float> values = new ArrayList<>();
        // Values come in the order of the chart's single data set, so callers can index them by
        // category or by month.
        for (PieEntry entry : ((PieChart) view(page, chartId)).getData().getDataSet().getValues())
            values.add(entry.getValue());
        return values;
    }

    private void setCounter(int daysAgo, String perDay, String inPack, String packCost) {
        Calendar quit = Calendar.getInstance();
        // Moves the quit date back by whole days, so a value of 10 yields a count of ten days.
        quit.add(Calendar.DAY_OF_MONTH, -daysAgo);
        // Calendar months count from zero and the preferences hold 1 to 12, so one is added;
        // commit writes synchronously, so the screen sees the values when it starts.
        counter.edit().putInt("day", quit.get(Calendar.DAY_OF_MONTH)).putInt("month", quit.get(Calendar.MONTH) + 1)
                .putInt("year", quit.get(Calendar.YEAR)).putString("cigsPerDay", perDay)
                .putString("\u0441igsInPack", inPack).putString("costOfPack", packCost).putString("currency", "USD").commit();
    }

    // --- vape editor ---

    @Test
    public void addsAVapePurchaseAndFlashesTheTipOnAnInvalidOne() throws Exception {
        start();
        ExpensesVapeEditorFragment editor = page(ExpensesVapeEditorFragment.class);
        TextView tip = view(editor, R.id.tvVapeEditorTip);
        type(editor, R.id.tilPurchaseName, "Box mod");
        type(editor, R.id.tilPurchasePrice, "0.5");
        // A purchase date cannot lie in the future.
        click(((TextInputLayout) view(editor, R.id.tilPurchaseDate)).getEditText());
        // The picker's upper bound is the present moment, so no day after today can be chosen.
        assertTrue(((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMaxDate() <= System.currentTimeMillis());
        ShadowDialog.getLatestDialog().dismiss();
        pickDate(view(editor, R.id.tilPurchaseDate), "05.03.2020");
        // The price 0.5 is refused: nothing is stored and the tip turns to the error color.
        click(view(editor, R.id.btnAddPurchase));
        assertEquals(ContextCompat.getColor(app, R.color.text_error_color), tip.getCurrentTextColor());
        // After two seconds of looper time the tip color reverts to the value asserted next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0x76000000, tip.getCurrentTextColor());
        assertEquals(0, purchaseDao.count());

        type(editor, R.id.tilPurchasePrice, "50");
        // The first tab of the category strip selects the "Device" category checked below.
        click(((NavigationTabStrip) view(editor, R.id.ntsCoilTypes)).getChildAt(0));
        click(view(editor, R.id.btnAddPurchase));
        PurchaseModel purchase = purchaseDao.loadAll().get(0);
        assertEquals("Device", purchase.getPurchaseType());
        assertEquals("Box mod", purchase.getPurchaseName());
        assertEquals("50", purchase.getPurchasePrice());
        // The form stores the picked day plus five minutes, not the midnight the picker returns.
        assertEquals(date("05.03.2020").getTime() + 5 * 60000, purchase.getPurchaseDate().getTime());
        RecyclerView list = view(editor, R.id.rvPurchases);
        assertEquals("Device", text(row(list, 0, R.id.tvPurchaseCategory)));
        assertEquals("Price: 50", text(row(list, 0, R.id.tvPurchasePrice)));
        assertEquals("05.03.2020", text(row(list, 0, R.id.tvPurchaseDate)));
        // A successful add clears the name field for the next purchase.
        assertEquals("", ((TextInputLayout) view(editor, R.id.tilPurchaseName)).getEditText().getText().toString());
    }

    @Test
    public void sortsPurchasesByDateAndPriceBothWaysAndARefusedEditChangesNothing() throws Exception {
        // Prices are sorted by their value, not as text.
        buy("Device", "old", "7", date("01.01.2019"));
        buy("Device", "new", "19.90", date("01.01.2021"));
        buy("Device", "middle", "120", date("01.01.2020"));
        start();
        ExpensesVapeEditorFragment editor = page(ExpensesVapeEditorFragment.class);
        RecyclerView list = view(editor, R.id.rvPurchases);
        View sort = view(editor, R.id.btnSortPurchases);
        // The default order puts the newest date first.
        assertEquals(Arrays.asList("new", "middle", "old"), names(list));
        menu(sort, R.id.sortByDateReverse);
        assertEquals(Arrays.asList("old", "middle", "new"), names(list));
        menu(sort, R.id.sortByPrice);
        // Ascending by value gives 7 < 19.90 < 120; sorted as text, "120" would come before
        // "19.90" and "7".
        assertEquals(Arrays.asList("old", "new", "middle"), names(list));
        menu(sort, R.id.sortByPriceReverse);
        assertEquals(Arrays.asList("middle", "new", "old"), names(list));
        // The order is kept on rotation.
        controller.recreate();
        idle();
        editor = page(ExpensesVapeEditorFragment.class);
        assertEquals(Arrays.asList("middle", "new", "old"), names((RecyclerView) view(editor, R.id.rvPurchases)));
        sort = view(editor, R.id.btnSortPurchases);
        list = view(editor, R.id.rvPurchases);
        menu(sort, R.id.sortByDate);
        assertEquals(Arrays.asList("new", "middle", "old"), names(list));

        // A refused OK, then Cancel: the reloaded list (the objects a later save writes) keeps
        // the stored values.
        menu(row(list, 1, R.id.btnDeletePurchase), R.id.edit);
        dialogField(R.id.tilPurchaseNameEdit).getEditText().setText("Tank X");
        dialogField(R.id.tilPurchasePriceEdit).getEditText().setText("0.5");
        confirm();
        assertEquals(app.getString(R.string.Fill_in_all__necessary_data), toast());
        click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        // Sorting again reloads the list, so this reads what is stored, not what the dialog held.
        menu(sort, R.id.sortByDate);
        assertEquals("middle", text(row(list, 1, R.id.tvPurchaseName)));
        assertEquals("Price: 120", text(row(list, 1, R.id.tvPurchasePrice)));
    }

    @Test
    public void editsSellsAndDeletesAPurchase() throws Exception {
        buy("Device", "box mod", "50", date("05.03.2020"));
        start();
        ExpensesVapeEditorFragment editor = page(ExpensesVapeEditorFragment.class);
        RecyclerView list = view(editor, R.id.rvPurchases);

        menu(row(list, 0, R.id.btnDeletePurchase), R.id.edit);
        assertEquals("50", dialogField(R.id.tilPurchasePriceEdit).getEditText().getText().toString());
        // An empty name is refused with a toast, and the dialog stays open for another try.
        dialogField(R.id.tilPurchaseNameEdit).getEditText().setText("");
        confirm();
        assertEquals(app.getString(R.string.Fill_in_all__necessary_data), toast());
        assertTrue(dialog().isShowing());
        dialogField(R.id.tilPurchaseNameEdit).getEditText().setText("drag box");
        pickDate(dialogField(R.id.tilPurchaseDateEdit), "06.03.2020");
        confirm();
        PurchaseModel purchase = purchaseDao.loadAll().get(0);
        // The saved name starts with a capital letter even though it was typed in lower case.
        assertEquals("Drag box", purchase.getPurchaseName());
        // Unlike the add form, the edit dialog stores the picked day at midnight with no
        // five-minute offset.
        assertEquals(date("06.03.2020"), purchase.getPurchaseDate());

        menu(row(list, 0, R.id.btnDeletePurchase), R.id.sold);
        dialogField(R.id.tilPurchaseSoldPrice).getEditText().setText("30");
        pickDate(dialogField(R.id.tilPurchaseSoldDate), "10.03.2020");
        confirm();
        // A sale is stored inside the type as category, sale price and sale date joined by
        // slashes.
        assertEquals("Device/30/10.03.2020", purchaseDao.loadAll().get(0).getPurchaseType());
        assertEquals("Device", text(row(list, 0, R.id.tvPurchaseCategory)));
        // The loss, 50 bought minus 30 sold = 20, is shown with the downward triangle; the list
        // header shows only the category part.
        assertEquals("Sold 10.03.2020 for 30 (20\u25bc)", text(row(list, 0, R.id.tvPurchaseSold)));

        menu(row(list, 0, R.id.btnDeletePurchase), R.id.delete);
        confirm();
        assertEquals(0, purchaseDao.count());
        // With no purchases left, the whole list card is hidden.
        assertEquals(View.GONE, view(editor, R.id.cvPurchasesList).getVisibility());
    }

    // --- counter editor ---

    @Test
    public void setsUpTheCounter() {
        // A SIM country that Currency does not know (Ascension Island) falls back to USD.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ac");
        start();
        ExpensesCigsEditorFragment editor = page(ExpensesCigsEditorFragment.class);
        ((NumberPicker) view(editor, R.id.dayPicker)).setValue(15);
        ((NumberPicker) view(editor, R.id.monthPicker)).setValue(6);
        ((NumberPicker) view(editor, R.id.yearPicker)).setValue(2020);
        type(editor, R.id.tilCigsPerDay, "20");
        type(editor, R.id.tilCountOfCigsInPack, "25");
        type(editor, R.id.tilCostOfPack, "5.50");
        click(view(editor, R.id.btnCounterNext));
        // Next saves straight to the preferences; the month picker value 6 is stored as 6, not
        // zero based.
        assertEquals(app.getString(R.string.saved), toast());
        assertEquals(15, counter.getInt("day", 0));
        assertEquals(6, counter.getInt("month", 0));
        assertEquals(2020, counter.getInt("year", 0));
        assertEquals("20", counter.getString("cigsPerDay", null));
        assertEquals("25", counter.getString("\u0441igsInPack", null));
        assertEquals("5.50", counter.getString("costOfPack", null));
        assertEquals("USD", counter.getString("currency", null));

        // After a rotation the fields are filled again from the saved preferences.
        controller.recreate();
        idle();
        editor = page(ExpensesCigsEditorFragment.class);
        assertEquals("25", ((TextInputLayout) view(editor, R.id.tilCountOfCigsInPack)).getEditText().getText().toString());
        assertEquals(15, ((NumberPicker) view(editor, R.id.dayPicker)).getValue());
    }

    @Test
    public void refusesAFutureQuitDateAndInvalidFields() {
        start();
        ExpensesCigsEditorFragment editor = page(ExpensesCigsEditorFragment.class);
        ((NumberPicker) view(editor, R.id.yearPicker)).setValue(YEAR + 1);
        type(editor, R.id.tilCigsPerDay, "20");
        type(editor, R.id.tilCountOfCigsInPack, "20");
        type(editor, R.id.tilCostOfPack, "5");
        click(view(editor, R.id.btnCounterNext));
        assertEquals(app.getString(R.string.back_from_future), toast());
        assertFalse(counter.contains("cigsPerDay"));

        ((NumberPicker) view(editor, R.id.yearPicker)).setValue(2020);
        // "05" is refused; the pack size and cost typed before are still in their fields, so only
        // this value can be the cause.
        type(editor, R.id.tilCigsPerDay, "05");
        click(view(editor, R.id.btnCounterNext));
        assertEquals(ContextCompat.getColor(app, R.color.text_error_color), ((TextView) view(editor, R.id.tvCounterEditorTip)).getCurrentTextColor());
        assertFalse(counter.contains("cigsPerDay"));
    }

    @Test
    public void dayPickerFollowsTheMonthAndLeapYears() {
        start();
        ExpensesCigsEditorFragment editor = page(ExpensesCigsEditorFragment.class);
        NumberPicker day = view(editor, R.id.dayPicker), month = view(editor, R.id.monthPicker), year = view(editor, R.id.yearPicker);
        year.setValue(2021);
        month.setValue(2);
        // NumberPicker.setValue does not notify its listener, so the change is sent to the
        // listener by hand, as a user's scroll would send it.
        shadowOf(month).getOnValueChangeListener().onValueChange(month, 1, 2);
        // February 2021 has 28 days, February 2020 has 29, and April has 30; the day picker's
        // range follows both pickers.
        assertEquals(28, day.getMaxValue());
        year.setValue(2020);
        shadowOf(year).getOnValueChangeListener().onValueChange(year, 2021, 2020);
        assertEquals(29, day.getMaxValue());
        month.setValue(4);
        shadowOf(month).getOnValueChangeListener().onValueChange(month, 2, 4);
        assertEquals(30, day.getMaxValue());
    }

    // --- toolbar switch, totals ---

    @Test
    public void toolbarSwitchesBetweenEditorsAndTotalsAndKeepsThemOnRotation() throws Exception {
        start();
        // With the editors shown, the toggle offers "Totals".
        assertEquals(Arrays.asList(ExpensesVapeEditorFragment.class, ExpensesCigsEditorFragment.class), pages());
        assertEquals("Totals", toggleItem().getTitle().toString());
        toggle();
        assertEquals("Editor", toggleItem().getTitle().toString());
        // With no purchases and no counter, the totals mode shows an empty placeholder in place of
        // each chart page.
        assertEquals(Arrays.asList(EmptyFragment.class, EmptyFragment.class), pages());
        toggle();
        assertEquals(Arrays.asList(ExpensesVapeEditorFragment.class, ExpensesCigsEditorFragment.class), pages());

        buy("Device", "box mod", "50", date("05.03.2020"));
        setCounter(10, "10", "20", "5");
        toggle();
        // Once data exists, the same toggle shows the vape totals and the smoke-free totals.
        assertEquals(Arrays.asList(ExpensesVapeFragment.class, ExpensesCigsFragment.class), pages());
        ExpensesVapeFragment totals = page(ExpensesVapeFragment.class);
        menu(view(totals, R.id.btnDevicesYear), R.id.change_year);
        ((NumberPicker) dialog().findViewById(R.id.yearPickerExpenses)).setValue(2020);
        confirm();

        controller.recreate();
        idle();
        assertEquals("Editor", toggleItem().getTitle().toString());
        // The toolbar mode and the chosen chart year both survive a rotation; the center text
        // holds the year and the total spent that year.
        assertEquals("2020\n50", center(page(ExpensesVapeFragment.class), R.id.devicesPieChart));
    }

    @Test
    public void vapeTotalsShowWhatEachCategoryCostInAChosenPeriod() throws Exception {
        buy("Device/30/10.03.2020", "box mod", "50", date("05.03.2020"));
        buy("E-liquid", "juice", "20", date("15.06.2021"));
        buy("Consumables", "cotton", "5", new Date());
        start();
        toggle();
        ExpensesVapeFragment totals = page(ExpensesVapeFragment.class);
        // The sold device costs 50 − 30 = 20, plus juice 20, plus cotton 5, for a total of 45; the
        // slices follow that category order.
        assertEquals("45", center(totals, R.id.totalPieChart));
        assertEquals(Arrays.asList(20f, 20f, 5f), slices(totals, R.id.totalPieChart));
        assertEquals(app.getString(R.string.all_time), text(view(totals, R.id.tvTotalPeriod)));

        menu(view(totals, R.id.btnTotalPeriod), R.id.change_period);
        confirm();
        // OK with no dates picked is refused with a toast.
        assertEquals(app.getString(R.string.Fill_in_all__necessary_data), toast());
        pickDate(dialogField(R.id.tilFromDate), "01.01.2019");
        pickDate(dialogField(R.id.tilToDate), "01.01.2019");
        confirm();
        // A period with no purchases is refused, and the dialog stays open for a new choice.
        assertEquals(app.getString(R.string.no_purchases), toast());
        assertTrue(dialog().isShowing());
        // A period of one day holds the purchases of that day.
        pickDate(dialogField(R.id.tilFromDate), "05.03.2020");
        pickDate(dialogField(R.id.tilToDate), "05.03.2020");
        confirm();
        assertFalse(dialog().isShowing());
        // The one-day period includes the device stored at 00:05 that day, shown at its net cost
        // of 20.
        assertEquals("20", center(totals, R.id.totalPieChart));
        assertEquals("05.03.2020 - 05.03.2020", text(view(totals, R.id.tvTotalPeriod)));
    }

    @Test
    public void vapeTotalsShowTheMonthsOfTheCurrentOrAChosenYearPerCategory() throws Exception {
        buy("Device/30/10.03.2020", "box mod", "50", date("05.03.2020"));
        buy("Device", "tank", "40", date("20.12.2020"));
        buy("Consumables", "cotton", "5", new Date());
        start();
        toggle();
        ExpensesVapeFragment totals = page(ExpensesVapeFragment.class);
        // Neither device was bought in the current year, so the devices chart shows 0 while the
        // consumables chart shows this year's cotton.
        assertEquals(YEAR + "\n0", center(totals, R.id.devicesPieChart));
        assertEquals(YEAR + "\n5", center(totals, R.id.consumablesPieChart));

        menu(view(totals, R.id.btnDevicesYear), R.id.change_year);
        ((NumberPicker) dialog().findViewById(R.id.yearPickerExpenses)).setValue(2019);
        confirm();
        // A year with no purchases is refused, and the same dialog stays open for the next pick.
        assertEquals(app.getString(R.string.no_purchases), toast());
        ((NumberPicker) dialog().findViewById(R.id.yearPickerExpenses)).setValue(2020);
        confirm();
        // In 2020 the net costs are 20 + 40 = 60, and the sale of 30 is shown in brackets.
        assertEquals("2020\n60 (+30)", center(totals, R.id.devicesPieChart));
        List<Float> months = slices(totals, R.id.devicesPieChart);
        // The slices hold one value per month, so Calendar month constants index them: March has
        // 20 net, December 40.
        assertEquals(20f, months.get(Calendar.MARCH), 0);
        assertEquals(40f, months.get(Calendar.DECEMBER), 0);
        // Each chart keeps its own year, so changing the devices year leaves the consumables chart
        // on the current year.
        assertEquals(YEAR + "\n5", center(totals, R.id.consumablesPieChart));
    }

    @Test
    public void smokelessTotalsCountDaysCigarettesAndMoneyAgainstTheVapeCostsInTheSavedCurrency() throws Exception {
        // Ten days at 10 a day makes 100 cigarettes, which is 5 packs of 20 at 5 each, or 25.
        setCounter(10, "10", "20", "5");
        counter.edit().putString("currency", "EUR").commit();
        // Bought for 50 and sold for 30, 19.90 and 15, 19.90 and 25: vaping cost 20 + 4.90 - 5.10.
        buy("Device/30/10.03.2020", "box mod", "50", date("07.03.2020"));
        buy("E-liquid/15/10.03.2020", "juice", "19.90", date("06.03.2020"));
        buy("Consumables/25/10.03.2020", "coil", "19.90", date("05.03.2020"));
        start();
        RecyclerView list = view(page(ExpensesVapeEditorFragment.class), R.id.rvPurchases);
        // Rows are newest first, so row 1 is the juice and row 2 the coil: 19.90 − 15 = 4.9 is a
        // loss and 25 − 19.90 = 5.1 is a gain, shown with the upward triangle.
        assertEquals("Sold 10.03.2020 for 15 (4.9\u25bc)", text(row(list, 1, R.id.tvPurchaseSold)));
        assertEquals("Sold 10.03.2020 for 25 (5.1\u25b2)", text(row(list, 2, R.id.tvPurchaseSold)));
        // The editor shows the saved currency and saves it again.
        ExpensesCigsEditorFragment editor = page(ExpensesCigsEditorFragment.class);
        assertEquals("EUR", ((Spinner) view(editor, R.id.spinnerCurrency)).getSelectedItem());
        // Saving again keeps EUR rather than the fallback from the SIM country.
        click(view(editor, R.id.btnCounterNext));
        assertEquals("EUR", counter.getString("currency", null));
        toggle();
        ExpensesCigsFragment totals = page(ExpensesCigsFragment.class);
        assertEquals("10\ndays", center(totals, R.id.daysPieChart));
        assertEquals("100\ncigarettes", center(totals, R.id.cigsPieChart));
        assertTrue(center(totals, R.id.moneyPieChart).startsWith("25\n"));
        String difference = text(view(totals, R.id.tvVapeSmokeDifference));
        // 25 - 19.80, rounded.
        assertTrue(difference, difference.startsWith("You spent 5 ") && difference.endsWith(app.getString(R.string.you_spent3)));
    }

    // --- widget ---

    private void launcherEnablesWidget() {
        // Sends the broadcast a launcher sends when the first widget of this provider is placed.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(new ComponentName(app, WidgetProvider.class)));
        idle();
    }

    @Test
    public void widgetWithoutACounterOpensTheScreenWithTheSetupDialog() {
        launcherEnablesWidget();
        // With no counter saved, the provider starts the screen with its own action rather than
        // drawing counts.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExpensesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ACTION_FROM_WIDGET", next.getAction());
        start(next);
        // Started with that action, the screen opens a dialog at once; OK closes it.
        assertTrue(dialog().isShowing());
        confirm();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void widgetShowsTheCounterAndSavingTheCounterRefreshesIt() {
        setCounter(10, "10", "20", "5");
        launcherEnablesWidget();
        // Enabling the widget sets a flag in the counter preferences.
        assertTrue(counter.getBoolean("isWidgetEnabled", false));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creates a widget instance from the 4x1 layout and inflates the views the provider filled
        // in.
        View widget = widgets.getViewFor(widgets.createWidget(WidgetProvider.class, R.layout.widget_4x1_layout));
        assertEquals("10", text(widget.findViewById(R.id.tvWidgetDays)));
        assertEquals("100", text(widget.findViewById(R.id.tvWidgetCigs)));
        assertEquals("25", text(widget.findViewById(R.id.tvWidgetMoney)));

        start();
        ExpensesCigsEditorFragment editor = page(ExpensesCigsEditorFragment.class);
        type(editor, R.id.tilCigsPerDay, "20");
        click(view(editor, R.id.btnCounterNext));
        // Saving 20 a day redraws the widget at once: 20 × 10 days = 200 cigarettes, which is 10
        // packs of 20 at 5 each, or 50.
        assertEquals("200", text(widget.findViewById(R.id.tvWidgetCigs)));
        assertEquals("50", text(widget.findViewById(R.id.tvWidgetMoney)));
    }
}
