/*
 * Builds a coil-winding calculator screen: it applies the theme, loads the layout, fills four
 * spinners with wire-type and wire-gauge lists, and sets up a navigation drawer that hides the
 * soft keyboard when it opens or closes. Spinner selections are matched by their display text and
 * turned into diameter and resistivity values held in fields of the activity. onClick reads the
 * coil-count tab and three text fields, combines them with those fields, and passes them through
 * the calc methods, which also read the shared voltage and coilType fields. initViews must run
 * before initSpinners, because the latter attaches adapters and listeners to the spinner fields it
 * fills.
 */
package com.renvator.vapeassistant.Coils;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.gigamole.navigationtabstrip.NavigationTabStrip;
import com.renvator.vapeassistant.LocaleUtils;
import com.renvator.vapeassistant.R;

import java.util.Arrays;
import java.util.List;

/**
 * Holds both the wire settings chosen in the spinners and the view references that onClick reads
 * when the user asks for a result.
 */
public class CoilsActivity extends AppCompatActivity{

    // Values for the coil settings
    private double voltage = 3.7;
    /**
     * Read by calcWrapLength, where it scales the axial rise, and by calcCoilResistance, where the
     * value 3 selects the parallel branch; nothing in this class assigns it after this default of
     * 0.
     */
    private int coilType = 0;
    /**
     * Wire diameters in millimetres, taken from the gauge label; each keeps its default of 0.0
     * until its spinner's item listener has run.
     */
    private double innerWireDiameter;
    /**
     * Resistivity per wire material, set by the type listeners; like the diameters it is 0.0 until
     * a matching label is selected.
     */
    private double innerWireResistivity;
    private double outerWireDiameter;
    private double outerWireResistivity;

    private DrawerLayout drawerLayout;
    private InputMethodManager inputMethodManager;
    private NavigationTabStrip coilsCountStrip;
    private AppCompatSpinner innerWireTypeSpinner, innerWireDiamSpinner, outerWireTypeSpinner, outerWireDiamSpinner;
    /**
     * Text inputs for coil inner diameter, wrap count and leg length, parsed in onClick.
     */
    private TextInputLayout innerCoilDiamLayout, wrapsCountLayout, legsLengthLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the inflated views
        // would not pick it up; vector resource support is switched on before inflation for the
        // same reason.
        setTheme(LocaleUtils.theme);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coils_activity_layout);
        drawerLayout = findViewById(R.id.coilsDrawerLayout);
        // Cached here so the drawer callbacks can hide the keyboard without looking the service up
        // on every open or close.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // initSpinners dereferences the spinner fields and initDrawer uses drawerLayout from the
        // line above, so this order is required.
        initViews();
        initSpinners();
        initDrawer();
    }

    //Methods for calculating coils values
    private double calcWireResistance(double indiam, double turns, double d, double legs, double resistivity) {
        // Rounds the length product to a whole number before applying resistivity and
        // cross-section. For example, indiam 3, turns 5, d 0.5, legs 10 gives 9.4248 * 10 * 6.4 =
        // 603.19, rounded to 603; with resistivity 1, 603 / 0.19635 / 100 = 30.71.
        return Math.round(((indiam * 3.14159265359) * (turns / d) * ((legs / 10) * 6 + 0.4))) * resistivity / ((3.14159265359 * Math.pow(d / 2, 2))) / 100;
    }

    private double calcCoilResistance(double resistivity, double turns, double d, double coils, double wraps, double legsLength, double area, double coilDiam, double parallelResistance) {
        // calcWrapLength is called with d in its indiam slot and wraps in its d slot, so arguments
        // are matched by position, not by name. The result is divided by coils * turns, so a zero
        // there yields Infinity or NaN from double division rather than an exception.
        double singleCoilResistance = ((calcWrapLength(d, turns, wraps, legsLength, coilDiam) + (turns * d)) * resistivity / area / 1000) / (coils * turns);
        // Coil type 3 combines the single-coil value with parallelResistance as two resistances in
        // parallel. For example, 1.0 and 0.5 give 0.5 / 1.5 = 0.333.
        if (coilType == 3) {
            return (singleCoilResistance * parallelResistance) / (singleCoilResistance + parallelResistance);
        }
        return singleCoilResistance;
    }

    private double calcPowerLimit(double indiam, double coils, double area, double wraps, double outdiam) {
        // Subtracts a term built from outer diameter, inner diameter, coil count, area and wraps
        // from 43, then divides by 100. For example, outdiam 2, indiam 0.5, coils 1, area 0.1,
        // wraps 5 gives 1 * 1 * 0.18 * 5 * 6.283 * 0.3 = 1.696, so (43 - 1.696) / 100 = 0.413.
        double power = (43 - (outdiam / 2) * (indiam * 2 * (coils * area * 1.8) * wraps) * 6.28318530718 * 0.3) / 100;
        // Floors the result: any value at or below 0.2, negatives included, comes back as exactly
        // 0.2.
        if (power <= 0.2)
            power = 0.2;
        return power;
    }

    private double calcCoilFactor(double resistivity, double turns, double d, double indiam, double area) {
        // Apart from its arguments, voltage is the only class state this reads.
        return Math.pow(voltage * (voltage / (resistivity * ((turns * d) + indiam) / area / 1000 / turns)) / (Math.pow(10, -8) * 5.521977407215143 * d * Math.pow(10, -3) * indiam * Math.pow(10, -3)), 0);
    }

    private double calcWrapLength(double indiam, double turns, double d, double legsLength, double coilDiam) {

        // Each wrap is treated as the hypotenuse of one circumference (coilDiam * π) and an axial
        // rise scaled by coilType. With the default coilType 0 the rise term is 0, so with
        // coilDiam 3 this is 9.42 * d, plus both legs (legsLength * 2).
        return Math.sqrt(Math.pow((coilDiam * 3.14159265359), 2) + Math.pow((indiam * turns * coilType), 2)) * d + legsLength * 2;
    }

    // Initializing spinners of the inner/outer wire's type and thickness
    private void initSpinners()
    {
        // The listeners below compare the selected item's text with fixed labels, so entries in
        // these resource arrays must match those case labels exactly or the selection is ignored.
        List<String> wireTypes = Arrays.asList(this.getResources().getStringArray(R.array.wire_type));
        List<String> coilDiameters = Arrays.asList(this.getResources().getStringArray(R.array.coil_diam));
        // One adapter per list is shared by the inner and outer spinners, so both show the same
        // entries.
        ArrayAdapter<String> spinnerWireTypeAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, wireTypes);
        ArrayAdapter<String> spinnerCoilThicknessAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, coilDiameters);

        // The collapsed and dropdown views use separate layouts; without this call the dropdown
        // would fall back to the item layout.
        spinnerWireTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerCoilThicknessAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        innerWireTypeSpinner.setAdapter(spinnerWireTypeAdapter);
        innerWireDiamSpinner.setAdapter(spinnerCoilThicknessAdapter);
        outerWireTypeSpinner.setAdapter(spinnerWireTypeAdapter);
        outerWireDiamSpinner.setAdapter(spinnerCoilThicknessAdapter);

        // These listeners only raise a flag and return false, so the spinner still receives the
        // touch and opens its dropdown.
        innerWireTypeSpinner.setOnTouchListener(innerWireTypeTouchListener);
        innerWireDiamSpinner.setOnTouchListener(innerWireDiamTouchListener);
        outerWireTypeSpinner.setOnTouchListener(outerWireTypeTouchListener);
        outerWireDiamSpinner.setOnTouchListener(outerWireDiamTouchListener);

        // Each item listener writes exactly one field, so the inner and outer settings can be
        // changed independently.
        innerWireTypeSpinner.setOnItemSelectedListener(innerWireTypeListener);
        outerWireTypeSpinner.setOnItemSelectedListener(outerWireTypeListener);
        innerWireDiamSpinner.setOnItemSelectedListener(innerWireDiamListener);
        outerWireDiamSpinner.setOnItemSelectedListener(outerWireDiamListener);
    }

    // Initializing navigation drawer
    private void initDrawer() {
        Toolbar toolbar = findViewById(R.id.coilsToolBar);
        toolbar.setTitle("Калькулятор намотки");
        setSupportActionBar(toolbar);
        // The toggle links the drawer to the toolbar's navigation button; both overrides call
        // super first so the toggle's own open/close handling still runs.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close){
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Hides the keyboard using the window token of the view that currently has focus.
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        };
        drawerLayout.addDrawerListener(toggle);
        // Brings the toolbar indicator in line with the drawer's current open or closed state
        // after the listener is added.
        toggle.syncState();
    }
    /**
     * Each flag starts false and is set to true by the matching touch listener; nothing in this
     * class resets them.
     */
    boolean innerWireTypeTouched, innerWireDiamTouched, outerWireTypeTouched, outerWireDiamTouched;

    private void initViews() {
        NavigationTabStrip coilTypeStrip = findViewById(R.id.ntsCoilType);
        // The coil-count strip is kept in a field because onClick reads its selected tab index.
        coilsCountStrip = findViewById(R.id.ntsCoilsCount);
        innerWireTypeSpinner = findViewById(R.id.spinnerInnerWireType);
        innerWireDiamSpinner = findViewById(R.id.spinnerInnerWireDiam);
        outerWireTypeSpinner = findViewById(R.id.spinnerOuterWireType);
        outerWireDiamSpinner = findViewById(R.id.spinnerOuterWireDiam);
        innerCoilDiamLayout = findViewById(R.id.tilInnerCoilDiam);
        wrapsCountLayout = findViewById(R.id.tilWrapsCount);
        legsLengthLayout = findViewById(R.id.tilLegsLength);
    }
    /**
     * Returning false leaves the event unconsumed, so the spinner's normal touch handling
     * continues after the flag is set.
     */
    View.OnTouchListener innerWireTypeTouchListener = new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEvent) {
            innerWireTypeTouched = true;
            return false;
        }
    };
    View.OnTouchListener innerWireDiamTouchListener = new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEvent) {
            innerWireDiamTouched = true;
            return false;
        }
    };
    View.OnTouchListener outerWireTypeTouchListener = new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEvent) {
            outerWireTypeTouched = true;
            return false;
        }
    };
    View.OnTouchListener outerWireDiamTouchListener = new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEvent) {
            outerWireDiamTouched = true;
            return false;
        }
    };
    /**
     * Maps the selected gauge label to its diameter in millimetres; a label with no matching case
     * leaves innerWireDiameter at its previous value.
     */
    AdapterView.OnItemSelectedListener innerWireDiamListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Java's switch on a String uses equals, so the match is case-sensitive and must be
            // exact, spacing included.
            switch (adapterView.getItemAtPosition(i).toString()) {
                case "AWG 40 (0.0799 mm)":
                    innerWireDiameter = 0.0799;
                    break;
                case "AWG 39 (0.0897 mm)":
                    innerWireDiameter = 0.0897;
                    break;
                case "AWG 38 (0.101 mm)":
                    innerWireDiameter = 0.101;
                    break;
                case "AWG 37 (0.113 mm)":
                    innerWireDiameter = 0.113;
                    break;
                case "AWG 36 (0.127 mm)":
                    innerWireDiameter = 0.127;
                    break;
                case "AWG 35 (0.143 mm)":
                    innerWireDiameter = 0.143;
                    break;
                case "AWG 34 (0.16 mm)":
                    innerWireDiameter = 0.16;
                    break;
                case "AWG 33 (0.18 mm)":
                    innerWireDiameter = 0.18;
                    break;
                case "AWG 32 (0.202 mm)":
                    innerWireDiameter = 0.202;
                    break;
                case "AWG 31 (0.227 mm)":
                    innerWireDiameter = 0.227;
                    break;
                case "AWG 30 (0.255 mm)":
                    innerWireDiameter = 0.255;
                    break;
                case "AWG 29 (0.286 mm)":
                    innerWireDiameter = 0.286;
                    break;
                case "AWG 28 (0.321 mm)":
                    innerWireDiameter = 0.321;
                    break;
                case "AWG 27 (0.361 mm)":
                    innerWireDiameter = 0.361;
                    break;
                case "AWG 26 (0.405 mm)":
                    innerWireDiameter = 0.405;
                    break;
                case "AWG 25 (0.455 mm)":
                    innerWireDiameter = 0.455;
                    break;
                case "AWG 24 (0.511 mm)":
                    innerWireDiameter = 0.511;
                    break;
                case "AWG 23 (0.573 mm)":
                    innerWireDiameter = 0.573;
                    break;
                case "AWG 22 (0.644 mm)":
                    innerWireDiameter = 0.644;
                    break;
                case "AWG 21 (0.723 mm)":
                    innerWireDiameter = 0.723;
                    break;
                case "AWG 20 (0.812 mm)":
                    innerWireDiameter = 0.812;
                    break;
                case "AWG 19 (0.912 mm)":
                    innerWireDiameter = 0.912;
                    break;
                case "AWG 18 (1.024 mm)":
                    innerWireDiameter = 1.024;
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {}
    };
    /**
     * Same label-to-diameter table as the inner listener, but it writes outerWireDiameter, so the
     * two gauges are stored separately.
     */
    AdapterView.OnItemSelectedListener outerWireDiamListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            switch (adapterView.getItemAtPosition(i).toString()) {
                case "AWG 40 (0.0799 mm)":
                    outerWireDiameter = 0.0799;
                    break;
                case "AWG 39 (0.0897 mm)":
                    outerWireDiameter = 0.0897;
                    break;
                case "AWG 38 (0.101 mm)":
                    outerWireDiameter = 0.101;
                    break;
                case "AWG 37 (0.113 mm)":
                    outerWireDiameter = 0.113;
                    break;
                case "AWG 36 (0.127 mm)":
                    outerWireDiameter = 0.127;
                    break;
                case "AWG 35 (0.143 mm)":
                    outerWireDiameter = 0.143;
                    break;
                case "AWG 34 (0.16 mm)":
                    outerWireDiameter = 0.16;
                    break;
                case "AWG 33 (0.18 mm)":
                    outerWireDiameter = 0.18;
                    break;
                case "AWG 32 (0.202 mm)":
                    outerWireDiameter = 0.202;
                    break;
                case "AWG 31 (0.227 mm)":
                    outerWireDiameter = 0.227;
                    break;
                case "AWG 30 (0.255 mm)":
                    outerWireDiameter = 0.255;
                    break;
                case "AWG 29 (0.286 mm)":
                    outerWireDiameter = 0.286;
                    break;
                case "AWG 28 (0.321 mm)":
                    outerWireDiameter = 0.321;
                    break;
                case "AWG 27 (0.361 mm)":
                    outerWireDiameter = 0.361;
                    break;
                case "AWG 26 (0.405 mm)":
                    outerWireDiameter = 0.405;
                    break;
                case "AWG 25 (0.455 mm)":
                    outerWireDiameter = 0.455;
                    break;
                case "AWG 24 (0.511 mm)":
                    outerWireDiameter = 0.511;
                    break;
                case "AWG 23 (0.573 mm)":
                    outerWireDiameter = 0.573;
                    break;
                case "AWG 22 (0.644 mm)":
                    outerWireDiameter = 0.644;
                    break;
                case "AWG 21 (0.723 mm)":
                    outerWireDiameter = 0.723;
                    break;
                case "AWG 20 (0.812 mm)":
                    outerWireDiameter = 0.812;
                    break;
                case "AWG 19 (0.912 mm)":
                    outerWireDiameter = 0.912;
                    break;
                case "AWG 18 (1.024 mm)":
                    outerWireDiameter = 1.024;
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };
    /**
     * Maps the material label to a resistivity value; an unmatched label keeps the previous
     * innerWireResistivity.
     */
    AdapterView.OnItemSelectedListener innerWireTypeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            switch (adapterView.getItemAtPosition(i).toString()) {
                case "Nickel 200":
                    innerWireResistivity = 0.09;
                    break;
                case "NiFe 30":
                    innerWireResistivity = 0.24;
                    break;
                case "NiFe 48":
                    innerWireResistivity = 0.36;
                    break;
                case "SS AISI 316":
                    innerWireResistivity = 0.74;
                    break;
                case "SS AISI 304":
                    innerWireResistivity = 0.8;
                    break;
                case "Nichrome Ni80":
                    innerWireResistivity = 1.08;
                    break;
                case "Nichrome Ni60":
                    innerWireResistivity = 1.11;
                    break;
                case "Kanthal D":
                    innerWireResistivity = 1.35;
                    break;
                case "Kanthal A1":
                    innerWireResistivity = 1.45;
                    break;
                case "Kanthal A":
                    innerWireResistivity = 1.39;
                    break;
                case "Titanium G1":
                    innerWireResistivity = 0.49;
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };
    /**
     * Same material table as the inner listener, writing outerWireResistivity instead.
     */
    AdapterView.OnItemSelectedListener outerWireTypeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            switch (adapterView.getItemAtPosition(i).toString()) {
                case "Nickel 200":
                    outerWireResistivity = 0.09;
                    break;
                case "NiFe 30":
                    outerWireResistivity = 0.24;
                    break;
                case "NiFe 48":
                    outerWireResistivity = 0.36;
                    break;
                case "SS AISI 316":
                    outerWireResistivity = 0.74;
                    break;
                case "SS AISI 304":
                    outerWireResistivity = 0.8;
                    break;
                case "Nichrome Ni80":
                    outerWireResistivity = 1.08;
                    break;
                case "Nichrome Ni60":
                    outerWireResistivity = 1.11;
                    break;
                case "Kanthal D":
                    outerWireResistivity = 1.35;
                    break;
                case "Kanthal A1":
                    outerWireResistivity = 1.45;
                    break;
                case "Kanthal A":
                    outerWireResistivity = 1.39;
                    break;
                case "Titanium G1":
                    outerWireResistivity = 0.49;
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Takes a View, so it fits the click-handler signature; it reads all inputs fresh on each call
     * instead of caching them.
     */
    public void onClick(View view) {

        // Tab indices start at 0, so the first tab means one coil and index 1 means two.
        double coilsCount = coilsCountStrip.getTabIndex() + 1;
        double innerDiam = innerWireDiameter;
        // All three fields must hold numbers; else the user is asked for them.
        double coilDiam, wrapsCount, legsLength;
        try {
            // Any text that Double.parseDouble rejects raises NumberFormatException, which the
            // catch below turns into a message.
            coilDiam = Double.parseDouble(innerCoilDiamLayout.getEditText().getText().toString());
            wrapsCount = Double.parseDouble(wrapsCountLayout.getEditText().getText().toString());
            legsLength = Double.parseDouble(legsLengthLayout.getEditText().getText().toString());
        } catch (NumberFormatException e) {
            // Returning after the toast means no calculation runs on partial input.
            Toast.makeText(this, R.string.enter_the_correct_values, Toast.LENGTH_SHORT).show();
            return;
        }
        double wireLength = 0;
        double innerResistivity = innerWireResistivity;
        double wireDiam = outerWireDiameter;
        double outerResistivity = outerWireResistivity;
        // Cross-section of the inner wire from its diameter; for 0.511 mm, π * 0.2555² = 0.2051.
        double innerArea = 3.14159265359 * Math.pow(innerDiam / 2, 2);

        // Inner wire diameter plus coil inner diameter, for example 0.511 + 3 = 3.511.
        double coilOuterDiam = innerDiam + coilDiam;
        calcPowerLimit(innerDiam, coilsCount, wireLength, wrapsCount, coilOuterDiam);
        // Arguments go by position: innerDiam fills indiam, wireLength fills turns and wrapsCount
        // fills d.
        double wrapLength = calcWrapLength(innerDiam, wireLength, wrapsCount, legsLength, coilOuterDiam);
        // wrapLength fills the turns slot, wireDiam fills d and wireLength fills legs.
        double wireResistanceCalculated = calcWireResistance(innerDiam, wrapLength, wireDiam, wireLength, outerResistivity);
        // wireResistanceCalculated only affects the result when coilType is 3, where it becomes
        // the second parallel resistance.
        double coilResistanceCalculated = calcCoilResistance(innerResistivity, wireLength, wireDiam, coilsCount, wrapsCount, legsLength, innerArea, coilOuterDiam, wireResistanceCalculated);
        Math.pow(voltage, 2);
        // innerDiam fills the d slot and wrapLength fills indiam, again matched by position.
        double coilTcrFactor = calcCoilFactor(innerResistivity, wireLength, innerDiam, wrapLength, innerArea);
    }
}
