/*
 * Screen for an Ohm's law calculator plus a battery run-time and puff-count estimate. Input fields
 * get validating text watchers in initViews; the calculate buttons check those errors, then
 * updateCalculations derives power, current, resistance and voltage from exactly two entered
 * values. updateUpTimeAndPuffs reads the formatted amperage result back as its current, so the
 * Ohm's law step must run before the run-time step. Field texts and results are stored under
 * string keys in onSaveInstanceState and read back in onRestoreInstanceState, while the two
 * card-visibility flags go through Icepick. Ads, in-app billing, the drawer, the toolbar and a
 * per-user language preference are wired up in onCreate and attachBaseContext.
 */
package com.renvator.vapeassistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.renvator.vapeassistant.util.AdViewHelper;
import com.renvator.vapeassistant.util.IabHelper;

import icepick.Icepick;
import icepick.State;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OhmsLawActivity extends AppCompatActivity implements IabHelper.iAdLoader {

    /* Ads plugin */
    private AdViewHelper adViewHelper;
    /* in-app billing */
    private IabHelper iabHelper;

    private DrawerLayout drawerLayout;
    private TextView omTipView;
    private InputMethodManager inputMethodManager;

    /**
     * Result views for the four quantities; amperageResult's text is also parsed as the current by
     * updateUpTimeAndPuffs, and an empty amperageResult blocks the run-time step.
     */
    private TextView powerResult;
    private TextView amperageResult;
    private TextView voltageResult;
    private TextView resistanceResult;
    private TextInputLayout powerInput;
    private TextInputLayout amperageInput;
    private TextInputLayout voltageInput;
    private TextInputLayout resistanceInput;

    private TextInputLayout puffInput;
    private TextInputLayout mahInput;
    private TextView upTimeResult;
    private TextView puffsResult;

    /**
     * The four Ohm's law input layouts, used only for counting how many are filled; their order in
     * the array has no effect.
     */
    private TextInputLayout[] omInputLayouts;

    private CardView upTimeResultCard;
    private CardView omResultCard;
    private CardView upTimeCard;

    /**
     * Set when the run-time result has been shown; kept across recreation by Icepick and read on
     * tablets in portrait to restore the result card.
     */
    @State
    boolean isUpTimeResultVisible;
    /**
     * Set once a two-value Ohm's law calculation has run; on tablets it decides whether the result
     * cards are shown after recreation.
     */
    @State
    boolean isOhmResultVisible = false;

    /**
     * Counts filled inputs
     *
     * @return count
     */
    private int countFilledInputs(TextInputLayout[] inputs) {
        // A field counts as filled when its text is not empty, so text made only of spaces also
        // counts; onCalcOmClick proceeds only when this returns 2.
        short count = 0;
        for (TextInputLayout input : inputs) {
            if (!input.getEditText().getText().toString().equals("")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Main calculations  ohms
     */
    private void updateCalculations() {
        // isCalculated is reset before each of the four stages, so only the first matching pair in
        // a stage writes that quantity.
        boolean isCalculated = false;
        double power = 0;
        double amperage = 0;
        double voltage = 0;
        double resistance = 0;

        // Entered values are echoed to the results with two decimals in Locale.US, so the dot
        // separator lets updateUpTimeAndPuffs parse amperageResult again; an empty field leaves
        // its quantity at 0.
        if (!powerInput.getEditText().getText().toString().isEmpty()) {
            power = Double.parseDouble(powerInput.getEditText().getText().toString());
            powerResult.setText(String.valueOf(String.format(Locale.US, "%.2f", power)));
        }
        if (!amperageInput.getEditText().getText().toString().isEmpty()) {
            amperage = Double.parseDouble(amperageInput.getEditText().getText().toString());
            amperageResult.setText(String.valueOf(String.format(Locale.US, "%.2f", amperage)));
        }
        if (!voltageInput.getEditText().getText().toString().isEmpty()) {
            voltage = Double.parseDouble(voltageInput.getEditText().getText().toString());
            voltageResult.setText(String.valueOf(String.format(Locale.US, "%.2f", voltage)));
        }
        if (!resistanceInput.getEditText().getText().toString().isEmpty()) {
            resistance = Double.parseDouble(resistanceInput.getEditText().getText().toString());
            resistanceResult.setText(String.valueOf(String.format(Locale.US, "%.2f", resistance)));
        }
        // Zero or negative values fail every "> 0" check below and act as if they were not
        // entered.
        OhmsLaw ohmsLaw = new OhmsLaw(power, voltage, amperage, resistance);
        // Power stage: the first available pair among voltage-current, current-resistance and
        // voltage-resistance wins, and the result is written back to both the local and the helper
        // so later stages use it.
        if (voltage > 0 && amperage > 0) {
            power = ohmsLaw.powerFromVoltageCurrent();
            ohmsLaw.setPower(power);
            powerResult.setText(String.valueOf(String.format(Locale.US, "%.2f", power)));
            isCalculated = true;
        }
        if (!isCalculated) {
            if (amperage > 0 && resistance > 0) {
                power = ohmsLaw.powerFromCurrentResistance();
                powerResult.setText(String.valueOf(String.format(Locale.US, "%.2f", power)));
                ohmsLaw.setPower(power);
                isCalculated = true;
            }
        }
        if (!isCalculated) {
            if (voltage > 0 && resistance > 0) {
                power = ohmsLaw.powerFromVoltageResistance();
                ohmsLaw.setPower(power);
                powerResult.setText(String.valueOf(String.format(Locale.US, "%.2f", power)));
            }
        }
        // Current stage, now also able to use the power derived above. For example, with only
        // voltage 4 and resistance 0.5 entered, power came from the voltage-resistance branch and
        // current comes from voltage-resistance here.
        isCalculated = false;
        if (voltage > 0 && resistance > 0) {
            amperage = ohmsLaw.currentFromVoltageResistance();
            amperageResult.setText(String.valueOf(String.format(Locale.US, "%.2f", amperage)));
            ohmsLaw.setCurrent(amperage);
            isCalculated = true;
        }
        if (!isCalculated) {
            if (power > 0 && voltage > 0) {
                amperage = ohmsLaw.currentFromPowerVoltage();
                amperageResult.setText(String.valueOf(String.format(Locale.US, "%.2f", amperage)));
                ohmsLaw.setCurrent(amperage);
                isCalculated = true;
            }
        }
        if (!isCalculated) {
            if (power > 0 && resistance > 0) {
                amperage = ohmsLaw.currentFromPowerResistance();
                amperageResult.setText(String.valueOf(String.format(Locale.US, "%.2f", amperage)));
                ohmsLaw.setCurrent(amperage);
            }
        }
        // Resistance stage: it is recomputed even when it was entered, first from power and
        // current, which by now are both derived in the voltage-resistance example.
        isCalculated = false;
        if (power > 0 && amperage > 0) {
            resistance = ohmsLaw.resistanceFromPowerCurrent();
            resistanceResult.setText(String.valueOf(String.format(Locale.US, "%.2f", resistance)));
            ohmsLaw.setResistance(resistance);
            isCalculated = true;
        }
        if (!isCalculated) {
            if (voltage > 0 && amperage > 0) {
                resistance = ohmsLaw.resistanceFromVoltageCurrent();
                resistanceResult.setText(String.valueOf(String.format(Locale.US, "%.2f", resistance)));
                ohmsLaw.setResistance(resistance);
                isCalculated = true;
            }
        }
        if (!isCalculated) {
            if (voltage > 0 && power > 0) {
                resistance = ohmsLaw.resistanceFromVoltagePower();
                resistanceResult.setText(String.valueOf(String.format(Locale.US, "%.2f", resistance)));
                ohmsLaw.setResistance(resistance);
            }
        }
        // Voltage stage, last, so it can use the power and resistance from the earlier stages; in
        // the example it is recomputed from power and resistance.
        isCalculated = false;
        if (power > 0 && resistance > 0) {
            voltage = ohmsLaw.voltageFromPowerResistance();
            voltageResult.setText(String.valueOf(String.format(Locale.US, "%.2f", voltage)));
            ohmsLaw.setVoltage(voltage);
            isCalculated = true;
        }
        if (!isCalculated) {
            if (amperage > 0 && resistance > 0) {
                voltage = ohmsLaw.voltageFromCurrentResistance();
                voltageResult.setText(String.valueOf(String.format(Locale.US, "%.2f", voltage)));
                ohmsLaw.setVoltage(voltage);
                isCalculated = true;
            }
        }
        if (!isCalculated) {
            if (power > 0 && amperage > 0) {
                voltage = ohmsLaw.voltageFromPowerCurrent();
                voltageResult.setText(String.valueOf(String.format(Locale.US, "%.2f", voltage)));
                ohmsLaw.setVoltage(voltage);
            }
        }
    } // end updateCalculations


    /**
     * Init views
     */
    private void initViews() {
        upTimeResultCard = (CardView) findViewById(R.id.cardViewUpTimeResult);
        omResultCard = (CardView) findViewById(R.id.cardViewOmResult);
        upTimeCard = (CardView) findViewById(R.id.cardViewUpTime);

        powerResult = (TextView) findViewById(R.id.tvPower);
        amperageResult = (TextView) findViewById(R.id.tvAmperage);
        voltageResult = (TextView) findViewById(R.id.tvVoltage);
        resistanceResult = (TextView) findViewById(R.id.tvResistance);

        powerInput = (TextInputLayout) findViewById(R.id.textInputPower);
        amperageInput = (TextInputLayout) findViewById(R.id.textInputAmperage);
        voltageInput = (TextInputLayout) findViewById(R.id.textInputVoltage);
        resistanceInput = (TextInputLayout) findViewById(R.id.textInputResistance);


        puffInput = (TextInputLayout) findViewById(R.id.etPuff);
        mahInput = (TextInputLayout) findViewById(R.id.etMah);
        upTimeResult = (TextView) findViewById(R.id.tvUpTime);
        puffsResult = (TextView) findViewById(R.id.tvPuffs);


        // Each of the four Ohm's law fields gets its own TextInputLayoutManager bound to this
        // activity and that layout.
        TextInputLayoutManager powerInputWatcher = new TextInputLayoutManager(this, powerInput);
        TextInputLayoutManager amperageInputWatcher = new TextInputLayoutManager(this, amperageInput);
        TextInputLayoutManager voltageInputWatcher = new TextInputLayoutManager(this, voltageInput);
        TextInputLayoutManager resistanceInputWatcher = new TextInputLayoutManager(this, resistanceInput);

        powerInput.getEditText().addTextChangedListener(powerInputWatcher);
        amperageInput.getEditText().addTextChangedListener(amperageInputWatcher);
        voltageInput.getEditText().addTextChangedListener(voltageInputWatcher);
        resistanceInput.getEditText().addTextChangedListener(resistanceInputWatcher);


        // Capacity accepts only whole numbers with a non-zero first digit: "5" and "2500" match,
        // while "0", "05" and "2.5" do not.
        final Pattern pWholeNumber = Pattern.compile("^([1-9]|[1-9]+[0-9]+)$"); // mah
        // Puff length with a non-zero first digit, allowing an optional decimal point and
        // fraction: "1", "12", "1.", "12.5" and "1.5" all match.
        final Pattern pAcceptTypeNum = Pattern.compile("^([1-9]+[0-9]+[\\.]|[1-9]+[0-9]+|[1-9]+[0-9]+[\\.][0-9]+|[1-9]+[\\.][0-9]+|[1-9]+|[1-9]+[\\.])$"); // puff
        // Puff length starting with zero: "0", "0." and "0.25" match, while "05" does not.
        final Pattern pCaseZeroAcceptTypeNum = Pattern.compile("^([0]|[0][\\.]|[0][\\.][0-9]+)$"); // puffs


        mahInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A non-matching text sets the error and returns; an emptied field clears a shown
                // error, and when no error is shown it returns without change.
                if (s.length() > 0) {
                    Matcher m = pWholeNumber.matcher(s);
                    if (!m.find()) {
                        mahInput.setErrorEnabled(true);
                        mahInput.setError(getString(R.string.incorrect_value));
                        return;
                    }
                } else if (!mahInput.isErrorEnabled()) {
                    return;
                }
                mahInput.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        puffInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    String firstChar = String.valueOf(s.charAt(0));
                    // The first character picks the pattern, so leading-zero and non-zero entries
                    // are checked by different rules.
                    if (firstChar.equals("0")) {
                        Matcher m0 = pCaseZeroAcceptTypeNum.matcher(s);
                        if (!m0.find()) {
                            puffInput.setErrorEnabled(true);
                            puffInput.setError(getString(R.string.incorrect_value));
                            return;
                        }
                    } else {
                        Matcher m = pAcceptTypeNum.matcher(s);
                        if (!m.find()) {
                            puffInput.setError(getString(R.string.incorrect_value));
                            return;
                        }
                    }
                } else if (!puffInput.isErrorEnabled()) {
                    return;
                }
                puffInput.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        /*ohm's law inputs, counted in onCalcOmClick*/
        omInputLayouts = new TextInputLayout[4];
        // The Ohm's law layouts are collected here for countFilledInputs.
        omInputLayouts[0] = powerInput;
        omInputLayouts[1] = resistanceInput;
        omInputLayouts[2] = amperageInput;
        omInputLayouts[3] = voltageInput;


    } // end initViews


    private void setupNavigationDrawer() {
        // Menu item 2 is checked so the drawer marks this screen as the current one.
        CustomNavigationView navigationView = (CustomNavigationView) findViewById(R.id.ohms_nav_view);
        navigationView.getMenu().getItem(2).setChecked(true);
        navigationView.setNavigationItemSelectedListener(new NavigationDrawerListener(this, drawerLayout));
    }

    /**
     * Setup toolbar
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.ohms_tool_bar);
        toolbar.setTitle(getString(R.string.ohms_law));
        setSupportActionBar(toolbar);
        // The toggle links the drawer to the toolbar's navigation button; opening or closing the
        // drawer hides the keyboard, using omTipView only for its window token.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                inputMethodManager.hideSoftInputFromWindow(omTipView.getWindowToken(), 0);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                inputMethodManager.hideSoftInputFromWindow(omTipView.getWindowToken(), 0);
            }
        };
        // syncState makes the navigation icon match the drawer's current open or closed state.
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

    } // end setupToolbar

    @Override
    protected void attachBaseContext(Context newBase) {
        // On SDK levels from N_MR1 on, the language saved under "lang" defaults to the system
        // language, and the context is wrapped with a new locale only when the two differ.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                locale = Resources.getSystem().getConfiguration().getLocales().get(0);
            else locale = Resources.getSystem().getConfiguration().locale;
            SharedPreferences sharedPreferences = newBase.getSharedPreferences("lang",
                    MODE_PRIVATE);
            String lang = sharedPreferences.getString("lang", locale.getLanguage());
            if (!locale.getLanguage().equals(lang))
                newBase = CustomContextWrapper.wrapWithLocale(newBase, new Locale(lang));
        }
        super.attachBaseContext(newBase);
    }

    @Override
    public void loadAd() {
        // Requests a smart banner; this method is the IabHelper.iAdLoader callback.
        adViewHelper.loadAd(AdSize.SMART_BANNER);
    }

    /**
     * Onclick listener of clear ohm edittexts
     *
     * @param view -- VIEW
     */
    public void clearOmEditTexts(View view) {
        // Setting empty text fires each field's watcher, which clears any shown error; the result
        // views keep their values.
        powerInput.getEditText().setText("");
        voltageInput.getEditText().setText("");
        amperageInput.getEditText().setText("");
        resistanceInput.getEditText().setText("");
    }

    /**
     * Clear upTime edit texts
     *
     * @param view -- VIEW
     */
    public void clearUpTimeEditTexts(View view) {
        puffInput.getEditText().setText("");
        mahInput.getEditText().setText("");
    }

    /**
     * Derives run time and puffs from capacity in mAh, amperageResult and puff length in seconds.
     * Example: 3000 mAh at 20 A gives 3/20 = 0.15 h, which is 540 s or "9.00 minutes"; 540 s with
     * 4 s puffs rounds to 135. Callers must ensure mah is filled and amperageResult is numeric.
     */
    public void updateUpTimeAndPuffs() {
        TextView puffsTip = (TextView) findViewById(R.id.tvPuffsTip);
        double puffs = 0;
        if (!puffInput.getEditText().getText().toString().isEmpty()) {
            // The puffs label and value are revealed only when a puff length is given; otherwise
            // both are hidden.
            if (!puffInput.getEditText().getText().toString().isEmpty() && puffsResult.getVisibility() != View.VISIBLE) {
                puffsTip.setVisibility(View.VISIBLE);
                puffsResult.setVisibility(View.VISIBLE);
            }
            puffs = Math.round(((Double.parseDouble(mahInput.getEditText().getText().toString()) / 1000.0)
                    / Double.parseDouble(amperageResult.getText().toString())) * 60 * 60
                    / Double.parseDouble(puffInput.getEditText().getText().toString()));
            puffsResult = (TextView) findViewById(R.id.tvPuffs);
            // Math.round yields a whole number, but puffs is a double, so "135.0" would show;
            // trailing zeros and then the dot are stripped to give "135".
            puffsResult.setText(String.valueOf(puffs).contains(".") ?
                    String.valueOf(puffs).replaceAll("0*$", "").replaceAll("\\.$", "") : String.valueOf(puffs));
        } else {
            puffsTip.setVisibility(View.GONE);
            puffsResult.setVisibility(View.GONE);
        }
        double upTime;
        upTime = (((Double.parseDouble(mahInput.getEditText().getText().toString()) / 1000.0)
                / Double.parseDouble(amperageResult.getText().toString())) * 60 * 60) / 60;
        upTimeResult.setText(String.valueOf(String.format(Locale.US, "%.2f", upTime)));
        upTimeResult.append(" " + getString(R.string.minutes));
    }


    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and only leaves the screen when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }

    }


    /**
     * Onclick ohms calculate button
     *
     * @param view -- VIEW
     */
    public void onCalcOmClick(View view) {
        // The run-time step's prompt on the amperage input is no wrong value: check its text again.
        if (getString(R.string.enter_amperage).equals(amperageInput.getError()))
            new TextInputLayoutManager(this, amperageInput).onTextChanged(amperageInput.getEditText().getText(), 0, 0, 0);
        // Any field still showing an error blocks the calculation with a toast; otherwise exactly
        // two filled fields are required, since two known quantities fix the other two.
        if (powerInput.isErrorEnabled() || amperageInput.isErrorEnabled() || resistanceInput.isErrorEnabled() || voltageInput.isErrorEnabled()) {
            Toast.makeText(this, R.string.enter_the_correct_values, Toast.LENGTH_SHORT).show();
        } else if (countFilledInputs(omInputLayouts) == 2) {
            isOhmResultVisible = true;
            // On landscape tablets the run-time result card is shown together with the Ohm's law
            // result.
            if (getResources().getBoolean(R.bool.isTablet) & getResources().getBoolean(R.bool.isLand))
                upTimeResultCard.setVisibility(View.VISIBLE);
            inputMethodManager.hideSoftInputFromWindow(omTipView.getWindowToken(), 0);
            CardView upTimeClear = (CardView) findViewById(R.id.btnUpTimeClear);
            CardView upTimeResult = (CardView) findViewById(R.id.btnUpTimeResult);
            if (omResultCard.getVisibility() != View.VISIBLE) {
                omResultCard.setVisibility(View.VISIBLE);
            }
            // Runs after the result card is made visible; the run-time inputs and buttons are
            // revealed afterwards, because run time needs the amperage computed here.
            updateCalculations();
            if (upTimeCard.getVisibility() != View.VISIBLE) {
                upTimeCard.setVisibility(View.VISIBLE);
            }
            if (upTimeClear.getVisibility() != View.VISIBLE) {
                upTimeClear.setVisibility(View.VISIBLE);
            }
            if (upTimeResult.getVisibility() != View.VISIBLE) {
                upTimeResult.setVisibility(View.VISIBLE);
            }
        } else {
            // With zero, one, three or four fields filled, the tip turns to the error color and is
            // reset after 2000 ms.
            omTipView.setTextColor(ContextCompat.getColor(this, R.color.text_error_color));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    omTipView.setTextColor(0x76000000);
                }
            }, 2000);
        }
    }

    /**
     * Onclick upTime calculate button
     *
     * @param view -- VIEW
     */
    public void onCalcUpTimeClick(View view) {
        // An empty amperage result means the Ohm's law step has not run; the prompt set here is
        // checked again by onCalcOmClick.
        if (amperageResult.getText().toString().equals("")) {
            amperageInput.setError(getString(R.string.enter_amperage));
        } else if (mahInput.getEditText().getText().toString().isEmpty() || mahInput.isErrorEnabled() || puffInput.isErrorEnabled()
                || puffInput.getEditText().getText().toString().matches("0\\.?0*")) {
            Toast.makeText(this, R.string.enter_the_correct_values, Toast.LENGTH_SHORT).show();
        } else {
            inputMethodManager.hideSoftInputFromWindow(omTipView.getWindowToken(), 0);
            isUpTimeResultVisible = true;
            if (upTimeResultCard.getVisibility() != View.VISIBLE) {
                upTimeResultCard.setVisibility(View.VISIBLE);
                // The card is made focusable in touch mode so that requestFocus can move focus
                // onto it.
                upTimeResultCard.setFocusableInTouchMode(true);
                upTimeResultCard.requestFocus();
            }
            updateUpTimeAndPuffs();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The banner is reloaded because a smart banner's size follows the screen width, which a
        // configuration change can alter.
        adViewHelper.loadAd(AdSize.SMART_BANNER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and inflation so that the views use it.
        setTheme(LocaleUtils.theme);
        super.onCreate(savedInstanceState);
        // The Icepick flags are restored before the views are set up; on a first launch, with a
        // null Bundle, they keep their defaults.
        Icepick.restoreInstanceState(this, savedInstanceState);

        setContentView(R.layout.ohmslaw_activity_layout);
        // Phones are locked to portrait; only tablets rotate, which is why the restore path checks
        // isLand only on tablets.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        adViewHelper = new AdViewHelper(this, (LinearLayout) findViewById(R.id.ohmsLawLinearLayout));
        drawerLayout = (DrawerLayout) findViewById(R.id.ohmsDrawerLayout);
        omTipView = (TextView) findViewById(R.id.tvOmTip);
        // drawerLayout, omTipView and inputMethodManager must be set before setupToolbar, because
        // its drawer callbacks use them.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        initViews();

        /*toolBar*/
        setupToolbar();
        /*navigationView*/
        setupNavigationDrawer();

        Helper.applyKeepScreenOn(this);

        /*Init billing helper*/
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        iabHelper = new IabHelper(this, base64EncodedPublicKey);

        /*Init AdsHelper*/
        iabHelper.startSetup(iabHelper, this);

    } // end onCreate

    @Override
    public void onDestroy() {
        // The ad view is destroyed before super.onDestroy; billing is disposed afterwards, and any
        // exception from dispose is only printed.
        adViewHelper.destroy();
        super.onDestroy();
        /*in app billing*/
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Nulling the helper makes a second onDestroy pass skip the dispose.
            iabHelper = null;
        }
    }


    @Override
    public void onPause() {
        // Ads are paused here and resumed in onResume, matching the activity's visible period.
        adViewHelper.pause();
        super.onPause();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the views exist. Setting the texts fires the validators again,
        // and the keys must match those written in onSaveInstanceState.
        powerInput.getEditText().setText(savedInstanceState.getString("etPower"));
        amperageInput.getEditText().setText(savedInstanceState.getString("etAmperage"));
        resistanceInput.getEditText().setText(savedInstanceState.getString("etResistance"));
        voltageInput.getEditText().setText(savedInstanceState.getString("etVoltage"));

        powerResult.setText(savedInstanceState.getString("tvPower"));
        amperageResult.setText(savedInstanceState.getString("tvAmperage"));
        voltageResult.setText(savedInstanceState.getString("tvVoltage"));
        resistanceResult.setText(savedInstanceState.getString("tvResistance"));

        mahInput.getEditText().setText(savedInstanceState.getString("etMah"));
        puffInput.getEditText().setText(savedInstanceState.getString("etPuff"));
        upTimeResult.setText(savedInstanceState.getString("tvUpTime"));
        puffsResult.setText(savedInstanceState.getString("tvPuffs"));

        // Card visibility is restored only on tablets; on phones the cards keep the state set up
        // by onCreate.
        if (getResources().getBoolean(R.bool.isTablet)) {
            if (getResources().getBoolean(R.bool.isLand)) {
                /*in landscape mode on tablets the ohm result card is always visible*/
                omResultCard.setVisibility(View.VISIBLE);
                upTimeResultCard.setVisibility(isOhmResultVisible ? View.VISIBLE : View.GONE);
            } else {
                omResultCard.setVisibility(isOhmResultVisible ? View.VISIBLE : View.GONE);
                upTimeResultCard.setVisibility(isUpTimeResultVisible ? View.VISIBLE : View.GONE);
            }
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        adViewHelper.resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Raw input texts and shown results are saved under keys read back in
        // onSaveInstanceState's counterpart, onRestoreInstanceState.
        outState.putString("etPower", powerInput.getEditText().getText().toString());
        outState.putString("etAmperage", amperageInput.getEditText().getText().toString());
        outState.putString("etResistance", resistanceInput.getEditText().getText().toString());
        outState.putString("etVoltage", voltageInput.getEditText().getText().toString());

        outState.putString("tvPower", powerResult.getText().toString());
        outState.putString("tvAmperage", amperageResult.getText().toString());
        outState.putString("tvVoltage", voltageResult.getText().toString());
        outState.putString("tvResistance", resistanceResult.getText().toString());

        outState.putString("etMah", mahInput.getEditText().getText().toString());
        outState.putString("etPuff", puffInput.getEditText().getText().toString());
        outState.putString("tvUpTime", upTimeResult.getText().toString());
        outState.putString("tvPuffs", puffsResult.getText().toString());

        // The Icepick flags go into the same Bundle before super.onSaveInstanceState.
        Icepick.saveInstanceState(this, outState);
        super.onSaveInstanceState(outState);
    }
}
