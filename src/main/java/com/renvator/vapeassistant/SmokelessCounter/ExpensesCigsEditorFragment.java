/*
 * Edits a start date picked on three NumberPickers plus cigarette cost settings (per day, per
 * pack, pack price, currency), all kept in the private preferences file "spSmokelessCounter".
 * onCreateView finds the views, attaches the input watchers, then fills the fields from
 * preferences and picks a currency, in that order, so the watchers already judge the loaded text.
 * Each text watcher flags its field when its pattern fails and greys or colors the save button
 * from the three fields' state. The click listener re-checks that state, plus that the date is not
 * in the future, before rewriting the preferences and, when the widget flag is on, broadcasting a
 * widget update. A banner ad and an in-app billing helper follow the fragment lifecycle.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.AppCompatSpinner;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.renvator.vapeassistant.Helper;
import com.renvator.vapeassistant.NumberPickerCounterManager;
import com.renvator.vapeassistant.R;
import com.renvator.vapeassistant.util.AdViewHelper;
import com.renvator.vapeassistant.util.IabHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements IabHelper.iAdLoader so the billing helper can be handed this fragment; its loadAd
 * puts a smart banner into the layout given to AdViewHelper.
 */
public class ExpensesCigsEditorFragment extends Fragment implements IabHelper.iAdLoader{
    private TextInputLayout cigsPerDayLayout;
    private TextInputLayout cigsInPackLayout;
    private TextInputLayout costOfPackLayout;
    private NumberPicker dayPicker, monthPicker, yearPicker;
    /**
     * Opened in onCreateView on the file "spSmokelessCounter"; every key this fragment reads or
     * writes lives there.
     */
    private SharedPreferences preferences;
    private TextView nextButton;
    /**
     * Taken from getContext() at the start of onCreateView; the watchers, the spinner setup and
     * the SIM lookup all use it, so none of them may run earlier.
     */
    private Context context;
    private AppCompatSpinner currencySpinner;
    private TextView tipTextView;
    /**
     * Created in onCreateView and set to null after dispose in onDestroy, which is why onDestroy
     * checks it first.
     */
    private IabHelper iabHelper;
    private AdViewHelper adViewHelper;


    //listener, которы слушает нажатие на кнопку сохранить
    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SharedPreferences.Editor editor;

            //сохраняем значения
            editor = preferences.edit();

            // The date check comes first: a future date shows the back_from_future toast even when
            // the text fields are invalid, and nothing is written.
            if (isDateInPast(dayPicker.getValue(), monthPicker.getValue(), yearPicker.getValue())) {

                // Repeats the test the watchers use to color the button, so a tap on a grey button
                // still saves nothing.
                if (!cigsPerDayLayout.getEditText().getText().toString().isEmpty() && !cigsPerDayLayout.isErrorEnabled()
                        && !costOfPackLayout.getEditText().getText().toString().isEmpty() && !costOfPackLayout.isErrorEnabled()
                        && !cigsInPackLayout.getEditText().getText().toString().isEmpty() && !cigsInPackLayout.isErrorEnabled()) {
                    // Clearing wipes every key in "spSmokelessCounter", so the widget flag is put
                    // back for the check below.
                    boolean hasWidgetFlag = preferences.contains("isWidgetEnabled");
                    boolean isWidgetEnabled = preferences.getBoolean("isWidgetEnabled", false);
                    editor.clear().apply();
                    if (hasWidgetFlag)
                        editor.putBoolean("isWidgetEnabled", isWidgetEnabled);
                    //значения 1 счетчика
                    editor.putInt("day", dayPicker.getValue());
                    editor.putInt("month", monthPicker.getValue());
                    editor.putInt("year", yearPicker.getValue());
                    editor.putString("costOfPack", costOfPackLayout.getEditText().getText().toString());
                    // This key, escaped first letter included, must stay identical to the one read
                    // in loadSavedValues, or the saved pack size would not load back.
                    editor.putString("\u0441igsInPack", cigsInPackLayout.getEditText().getText().toString());
                    editor.putString("cigsPerDay", cigsPerDayLayout.getEditText().getText().toString());
                    // The spinner's visible text is stored, and setupCurrencySpinner finds it
                    // again by exact string match in R.array.currency.
                    editor.putString("currency", currencySpinner.getSelectedItem().toString());
                    editor.apply();

                    // apply() writes to disk in the background, so the file may not be written yet
                    // when this toast appears.
                    Toast.makeText(context, getString(R.string.saved), Toast.LENGTH_SHORT).show();

                    // apply() updates the in-memory values at once, so this sees the flag restored
                    // above; with the contains check in front, the default true is never used.
                    if (preferences.contains("isWidgetEnabled") && preferences.getBoolean("isWidgetEnabled", true))
                        updateWidget(context);
                } else {
                    // Flashes the tip in the error color, then restores it after 2000 ms;
                    // 0x76000000 is the ARGB int the tip is reset to.
                    tipTextView.setTextColor(ContextCompat.getColor(context, R.color.text_error_color));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tipTextView.setTextColor(0x76000000);
                        }
                    }, 2000);

                }
            }
            else
                Toast.makeText(context, R.string.back_from_future, Toast.LENGTH_SHORT).show();
        }
    };


    //если введённое время больше текущего, то выводим false
    public static boolean isDateInPast(int day, int month, int year){
        Date dateToCompare = null;
        // SimpleDateFormat is lenient by default, so an impossible day rolls over: 31.2.2021
        // parses as 3 March 2021, at midnight in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.M.yyyy",Locale.US);
        try {
            dateToCompare = sdf.parse(day+"."+month+"."+year);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Today counts as past: picking today gives midnight, and the current moment is later, so
        // the result is true; picking tomorrow gives false.
        return new Date().after(dateToCompare);
    }

    //обновление виджетов приложения
    public static void updateWidget(Context context){
        Intent updateIntent = new Intent(context, WidgetProvider.class);
        updateIntent.setAction("UPDATE_WIDGET");
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent, so
        // the send below uses the new one; the broadcast reaches WidgetProvider with action
        // UPDATE_WIDGET.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    private void setupPickers(View view) {
        dayPicker = (NumberPicker) view.findViewById(R.id.dayPicker);
        monthPicker = (NumberPicker) view.findViewById(R.id.monthPicker);
        yearPicker = (NumberPicker) view.findViewById(R.id.yearPicker);

        // One manager instance listens to all three pickers and is built with all three, so a
        // change to any picker reaches the same object.
        NumberPickerCounterManager numberPickerCounterManager = new NumberPickerCounterManager(
                dayPicker, monthPicker, yearPicker);

        dayPicker.setOnValueChangedListener(numberPickerCounterManager);
        monthPicker.setOnValueChangedListener(numberPickerCounterManager);
        yearPicker.setOnValueChangedListener(numberPickerCounterManager);
    }

    private void setupTextWatchers(View view) {
        nextButton = (TextView) view.findViewById(R.id.btnCounterNext);
        nextButton.setOnClickListener(nextClickListener);

        // Positive whole numbers without a leading zero: "20" and "105" match, "0" and "05" do
        // not.
        final Pattern countPattern = Pattern.compile("^([1-9]+[0-9]+|[1-9]+)$");

        // Prices start with 1-9 and may carry one dot with optional decimals: "12", "12." and
        // "12.50" match; "0.5", ".5" and "1.2.3" do not.
        final Pattern pricePattern = Pattern.compile("^([1-9]+|[1-9]+[0-9]+|[1-9]+[\\.]|[1-9]+[\\.][0-9]+|[1-9]+[0-9]+[\\.]|[1-9]+[0-9]+[\\.][0-9]+)$");

        cigsPerDayLayout = (TextInputLayout) view.findViewById(R.id.tilCigsPerDay);
        costOfPackLayout = (TextInputLayout) view.findViewById(R.id.tilCostOfPack);
        cigsInPackLayout = (TextInputLayout) view.findViewById(R.id.tilCountOfCigsInPack);

        // Every field gets the same watcher shape: onTextChanged sets or clears the field's error
        // and greys the button, then afterTextChanged, which Android calls after it, sees the
        // updated error flags and restores the active color only when all three fields are filled
        // and error-free.
        costOfPackLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                if (!cigsPerDayLayout.getEditText().getText().toString().isEmpty() && !cigsPerDayLayout.isErrorEnabled()
                        && !costOfPackLayout.getEditText().getText().toString().isEmpty() && !costOfPackLayout.isErrorEnabled()
                        && !cigsInPackLayout.getEditText().getText().toString().isEmpty() && !cigsInPackLayout.isErrorEnabled())
                    nextButton.setBackgroundColor(ContextCompat.getColor(context, R.color.actionbar_color));
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    Matcher matcher = pricePattern.matcher(s);
                    boolean found = matcher.find();

                    if (!found) {
                        costOfPackLayout.setErrorEnabled(true);
                        costOfPackLayout.setError(getString(R.string.incorrect_value));
                        nextButton.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_btn_color));
                    } else {

                        // Clearing the error does not recolor the button here; afterTextChanged
                        // decides that from all three fields.
                        costOfPackLayout.setErrorEnabled(false);
                    }
                } else {
                    // Empty input clears any error instead of flagging it, but still greys the
                    // button because an empty field blocks saving.
                    nextButton.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_btn_color));
                    if (costOfPackLayout.isErrorEnabled()) {
                        costOfPackLayout.setErrorEnabled(false);
                    }
                }
            }
        });

        // Cigarettes per day use countPattern, so zero or a decimal value is flagged.
        cigsPerDayLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) {

                if (!cigsPerDayLayout.getEditText().getText().toString().isEmpty() && !cigsPerDayLayout.isErrorEnabled()
                        && !costOfPackLayout.getEditText().getText().toString().isEmpty() && !costOfPackLayout.isErrorEnabled()
                        && !cigsInPackLayout.getEditText().getText().toString().isEmpty() && !cigsInPackLayout.isErrorEnabled())
                    nextButton.setBackgroundColor(ContextCompat.getColor(context, R.color.actionbar_color));
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {

                    Matcher matcher = countPattern.matcher(s);

                    boolean found = matcher.find();

                    if (!found) {
                        cigsPerDayLayout.setErrorEnabled(true);
                        cigsPerDayLayout.setError(getString(R.string.incorrect_value));
                        nextButton.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_btn_color));
                    } else {
                        cigsPerDayLayout.setErrorEnabled(false);
                    }
                } else {
                    nextButton.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_btn_color));

                    if (cigsPerDayLayout.isErrorEnabled()) {

                        cigsPerDayLayout.setErrorEnabled(false);

                    }
                }
            }
        });

        // Same as the per-day watcher, applied to the number of cigarettes in a pack.
        cigsInPackLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) {

                if (!cigsPerDayLayout.getEditText().getText().toString().isEmpty() && !cigsPerDayLayout.isErrorEnabled()
                        && !costOfPackLayout.getEditText().getText().toString().isEmpty() && !costOfPackLayout.isErrorEnabled()
                        && !cigsInPackLayout.getEditText().getText().toString().isEmpty() && !cigsInPackLayout.isErrorEnabled())
                    nextButton.setBackgroundColor(ContextCompat.getColor(context, R.color.actionbar_color));
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    Matcher matcher = countPattern.matcher(s);

                    boolean found = matcher.find();

                    if (!found) {
                        cigsInPackLayout.setErrorEnabled(true);
                        cigsInPackLayout.setError(getString(R.string.incorrect_value));
                        nextButton.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_btn_color));
                    } else {

                        cigsInPackLayout.setErrorEnabled(false);
                    }
                } else {
                    nextButton.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_btn_color));
                    if (cigsInPackLayout.isErrorEnabled()) {

                        cigsInPackLayout.setErrorEnabled(false);

                    }
                }
            }
        });
    }

    /**
     * Returns a country code: the SIM's, uppercased; else the default locale's; else "us" when the
     * lookup throws or ends up blank.
     */
    private String getSimCountry() {
        String defaultCountryCode = "us";

        String simCountryCode;
        try {
            // get ISO 3166-1 alpha-2 country code for this country
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountryIso = tm.getSimCountryIso();
            // Anything other than exactly two characters, an empty string included, falls through
            // to the device locale.
            if (simCountryIso != null && simCountryIso.length() == 2) { // SIM country code is available
                simCountryCode = simCountryIso.toUpperCase(Locale.US);
            } else {
                if (Locale.getDefault().getCountry() == null) { // device's locale is not available
                    simCountryCode = defaultCountryCode;
                } else { // uses device's locale
                    simCountryCode = Locale.getDefault().getCountry().toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {
            simCountryCode = defaultCountryCode;
        }

        // Locale.getCountry() gives an empty string for a locale with no country, so such a device
        // ends up with "us" here.
        if (simCountryCode.trim().isEmpty())
            return defaultCountryCode;
        else
            return simCountryCode;
    }

    private void setupCurrencySpinner() {
        ArrayAdapter currencySpinnerAdapter;
        String defaultCurrencyCode;
        int position;
        List<String> currencyArray = Arrays.asList(getResources().getStringArray(R.array.currency));

        // Creating adapter for spinner
        currencySpinnerAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, currencyArray);

        // Drop down layout style
        currencySpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        currencySpinner.setAdapter(currencySpinnerAdapter);

        // Currency.getInstance throws for a country code it does not know and gives null for a
        // country with no currency; then "USD" is taken. The list may not contain the code found;
        // then indexOf returns -1 and setSelection(-1) leaves the selection undefined.
        Currency currency = null;
        try {
            currency = Currency.getInstance(new Locale("", getSimCountry()));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        defaultCurrencyCode = currency != null ? currency.getCurrencyCode() : "USD";

        // The saved currency wins; the SIM or locale currency is only the default for a
        // preferences file without a "currency" key.
        position = currencyArray.indexOf(preferences.getString("currency", defaultCurrencyCode));

        currencySpinner.setSelection(position);
    }

    //загрузка сохранённых значений
    private void loadSavedValues() {
        // setText fires the watchers attached in setupTextWatchers, so loaded values are validated
        // and the button colored as if they were typed.
        cigsPerDayLayout.getEditText().setText(preferences.getString("cigsPerDay",""));
        cigsInPackLayout.getEditText().setText(preferences.getString("\u0441igsInPack", ""));
        costOfPackLayout.getEditText().setText(preferences.getString("costOfPack", ""));

        // Without a saved date the pickers are set to 1.1.2020.
        dayPicker.setValue(preferences.getInt("day", 1));
        monthPicker.setValue(preferences.getInt("month", 1));
        yearPicker.setValue(preferences.getInt("year", 2020));

    }

    @Override
    public void onDestroy() {
        // The ad is destroyed before super.onDestroy; the billing helper is disposed after it, and
        // its exceptions are only logged.
        adViewHelper.destroy();
        super.onDestroy();

        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            iabHelper = null;
        }
    }

    @Override
    public void onPause() {
        // The ad pauses before the fragment does and resumes after it in onResume, so the two
        // calls mirror each other.
        adViewHelper.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adViewHelper.resume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        // Cloning the inflater with a ContextThemeWrapper makes the layout use the theme from
        // Helper.getThemeId rather than the activity's own.
        LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), Helper.getThemeId(context)));
        View view = localInflater.inflate(R.layout.smokeless_counter_editor_activity_layout, container, false);

        //это фрагмент содержит пункты меню
        setHasOptionsMenu(true);

//содержит функции для работы с рекламой
        adViewHelper = new AdViewHelper(context, (LinearLayout) view.findViewById(R.id.counterEditorLinearLayout), this);

        currencySpinner = (AppCompatSpinner) view.findViewById(R.id.spinnerCurrency);
        tipTextView = (TextView) view.findViewById(R.id.tvCounterEditorTip);

        preferences = context.getSharedPreferences("spSmokelessCounter", Context.MODE_PRIVATE);


        // Order matters: the watchers must exist before loadSavedValues so the loaded text is
        // checked, and the spinner needs the preferences opened just above.
        setupPickers(view);
        setupTextWatchers(view);
        loadSavedValues();
        // Selects the saved "currency", else the one of the SIM or locale.
        setupCurrencySpinner();

        //запуск in-app billing сервиса
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        iabHelper = new IabHelper(context, base64EncodedPublicKey);
        // The helper is given itself and this fragment as the iAdLoader; what happens once setup
        // ends is decided inside IabHelper.
        iabHelper.startSetup(iabHelper, this);
        return view;
    }

    @Override
    public void loadAd() {
        // Called through the iAdLoader interface; the banner goes into the layout given to
        // AdViewHelper in onCreateView.
        adViewHelper.loadAd(AdSize.SMART_BANNER);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Nothing extra is stored; onCreateView refills the fields from preferences each time the
        // view is created.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A smart banner sizes itself to the screen width, so a new banner is requested after a
        // configuration change such as rotation.
        adViewHelper.loadAd(AdSize.SMART_BANNER);
    }
}
