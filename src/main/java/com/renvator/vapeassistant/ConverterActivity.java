/*
 * Runs a screen of two-way converters between the percent, millilitre, drop and gram fields.
 * Typing in either field of a pair recomputes the other field through Formulas. Three shared
 * inputs feed the pairs: liquid amount, drops per ml and density. Each pair's watchers check that
 * the needed inputs are filled, validate the typed number against two regular expressions, turn a
 * chevron toward the field being computed, and write a three-decimal result into the partner
 * field. Each watcher detaches its partner's watcher for the length of its own edit. The activity
 * also sets up a drawer and toolbar, applies a saved language, runs a banner through the lifecycle
 * callbacks, starts IabHelper, and saves and restores all fifteen fields by key.
 */
package com.renvator.vapeassistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.renvator.vapeassistant.util.AdViewHelper;
import com.renvator.vapeassistant.util.IabHelper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements IabHelper.iAdLoader so that loadAd can be reached through the helper. The view and
 * helper fields are assigned in onCreate and initViews, so none of them may be used before
 * onCreate runs.
 */
public class ConverterActivity extends AppCompatActivity implements IabHelper.iAdLoader {

    /**
     * Used only by the drawer toggle in setupToolbar, to hide the keyboard when the drawer opens
     * or closes.
     */
    private InputMethodManager inputMethodManager;
    private DrawerLayout drawerLayout;
    /**
     * Created in initViews and installed as the only filter on the density field.
     */
    private DensityInputFilter densityFilter;
    private AdViewHelper adViewHelper;

    /**
     * The liquid amount, drops per ml and density layouts are shared inputs with no watchers of
     * their own. Editing them does not refresh results already shown; a pair recomputes only when
     * one of its own fields is typed in.
     */
    private TextInputLayout liquidAmountLayout;
    private TextInputLayout dropsPerMlLayout;
    private TextInputLayout densityConverterLayout;
    private TextInputLayout percentToDropsLayout;
    /**
     * The twelve layouts from percentToDrops onward form six pairs, each field paired with the one
     * declared next to it, one field for each direction of a conversion.
     */
    private TextInputLayout dropsToPercentLayout;
    private TextInputLayout percentToMlLayout;
    private TextInputLayout mlToPercentLayout;
    private TextInputLayout mlToDropsLayout;
    private TextInputLayout dropsToMlLayout;
    private TextInputLayout percentToGramsLayout;
    private TextInputLayout gramsToPercentLayout;
    private TextInputLayout mlToGramsLayout;
    private TextInputLayout gramsToMlLayout;
    private TextInputLayout dropsToGramsLayout;
    private TextInputLayout gramsToDropsLayout;

    /**
     * One icon per pair is shared by both directions. Its tag, "toLeft" or "toRight", records the
     * current image so the image is swapped only when the direction changes.
     */
    private AppCompatImageView percentToDropsIcon;
    private AppCompatImageView percentToMlIcon;
    private AppCompatImageView mlToDropsIcon;
    private AppCompatImageView percentToGramsIcon;
    private AppCompatImageView mlToGramsIcon;
    private AppCompatImageView dropsToGramsIcon;

    /**
     * Accepts input that starts with 0 only as "0", "0." or "0." followed by digits. So "0.25"
     * passes, while "00" and "05" fail.
     */
    private Pattern zeroPattern = Pattern.compile("^([0]|[0][\\.]|[0][\\.][0-9]+)$");
    /**
     * Accepts an unsigned number whose first digit is 1-9, with at most one point and an optional
     * fraction. "7", "12." and "12.5" pass; ".5", "1.2.3" and "-3" fail. Because of the ^ and $
     * anchors, find() acts as a full match.
     */
    private Pattern nonZeroPattern = Pattern.compile("^([1-9]+[\\.][0-9]+|[1-9]+|[1-9]+[\\.]|[1-9]+[0-9]+|" +
                                         "[1-9]+[0-9]+[\\.]|[1-9]+[0-9]+[\\.][0-9]+)$");
    /**
     * Scratch matcher that isValidInput overwrites on every call; nothing else reads it.
     */
    private Matcher matcher;

    /**
     * Created in onCreate and set to null after dispose in onDestroy; the null check in onDestroy
     * relies on that.
     */
    private IabHelper iabHelper;

    /**
     * Left side of the percent/drops pair. Once liquid amount and drops per ml are filled, it
     * writes Formulas.percentProduct of liquid amount, drops per ml and this field, in that order,
     * into the drops field.
     */
    private TextWatcher percentToDropsWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text, as after clearing the field, leaves the partner field as it was instead
            // of zeroing it.
            if(s.length() > 0){
                if(!liquidAmountLayout.getEditText().getText().toString().isEmpty() && !dropsPerMlLayout.getEditText().getText().toString().isEmpty() &&
                        !percentToDropsLayout.getEditText().getText().toString().isEmpty()) {
                    // The chevron turns even if the input then fails validation, so it shows the
                    // side last edited, not the last conversion that succeeded.
                    setChevronRight(percentToDropsIcon);
                    // Locale.US keeps the decimal separator as '.', so a written result such as
                    // "12.500" or "0.250" matches the patterns again and parses with
                    // Double.parseDouble if the user later edits that field.
                    if (isValidInput(s, percentToDropsLayout))
                        dropsToPercentLayout.getEditText().setText(String.valueOf(String.format(Locale.US, "%.3f",
                                Formulas.percentProduct(
                                        Double.parseDouble(liquidAmountLayout.getEditText().getText().toString()),
                                        Double.parseDouble(dropsPerMlLayout.getEditText().getText().toString()),
                                        Double.parseDouble(percentToDropsLayout.getEditText().getText().toString())))));
                }
            }
        }
        // The paired watcher is detached while this field changes so that the update does not loop back
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            dropsToPercentLayout.getEditText().removeTextChangedListener(dropsToPercentWatcher);
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Re-attaching here restores the pair before the next edit. Without it, the drops
            // field would stop converting back after the first change to this field.
            dropsToPercentLayout.getEditText().addTextChangedListener(dropsToPercentWatcher);
        }
    };

    /**
     * Right side of the same pair, doing the reverse conversion with Formulas.strengthPercent. It
     * has the same gating, writes into the percent field and turns the shared chevron left.
     */
    private TextWatcher dropsToPercentWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() > 0){
                if(!liquidAmountLayout.getEditText().getText().toString().isEmpty() && !dropsPerMlLayout.getEditText().getText().toString().isEmpty() &&
                        !dropsToPercentLayout.getEditText().getText().toString().isEmpty()) {
                    setChevronLeft(percentToDropsIcon);
                    if (isValidInput(s, dropsToPercentLayout))
                        percentToDropsLayout.getEditText().setText(String.valueOf( String.format(Locale.US, "%.3f",
                                Formulas.strengthPercent(
                                        Double.parseDouble(liquidAmountLayout.getEditText().getText().toString()),
                                        Double.parseDouble(dropsPerMlLayout.getEditText().getText().toString()),
                                        Double.parseDouble(dropsToPercentLayout.getEditText().getText().toString())))));
                }
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Detaching percentToDropsWatcher stops the write into the percent field from
            // converting straight back into this field.
            percentToDropsLayout.getEditText().removeTextChangedListener(percentToDropsWatcher);
        }
        @Override
        public void afterTextChanged(Editable s) {
            percentToDropsLayout.getEditText().addTextChangedListener(percentToDropsWatcher);
        }
    };

    /**
     * Percent/ml pair. Drops per ml must be filled even though only liquid amount and this field
     * are passed to Formulas.applyPercent.
     */
    private TextWatcher percentToMlWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() > 0) {
                if (!liquidAmountLayout.getEditText().getText().toString().isEmpty() && !dropsPerMlLayout.getEditText().getText().toString().isEmpty() &&
                        !percentToMlLayout.getEditText().getText().toString().isEmpty()) {
                    setChevronRight(percentToMlIcon);
                    if (isValidInput(s, percentToMlLayout))
                        mlToPercentLayout.getEditText().setText(String.valueOf(String.format(Locale.US, "%.3f",
                                Formulas.applyPercent(
                                        Double.parseDouble(liquidAmountLayout.getEditText().getText().toString()),
                                        Double.parseDouble(percentToMlLayout.getEditText().getText().toString())))));
                }
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mlToPercentLayout.getEditText().removeTextChangedListener(mlToPercentWatcher);
        }

        @Override
        public void afterTextChanged(Editable s) {
            mlToPercentLayout.getEditText().addTextChangedListener(mlToPercentWatcher);
        }
    };

    /**
     * Reverse of the percent/ml conversion through Formulas.fromPercent, with the same two
     * filled-field checks.
     */
    private TextWatcher mlToPercentWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() > 0) {
                if (!liquidAmountLayout.getEditText().getText().toString().isEmpty() && !dropsPerMlLayout.getEditText().getText().toString().isEmpty() &&
                        !mlToPercentLayout.getEditText().getText().toString().isEmpty()) {
                    setChevronLeft(percentToMlIcon);
                    if (isValidInput(s, mlToPercentLayout))
                        percentToMlLayout.getEditText().setText(String.valueOf(String.format(Locale.US, "%.3f",
                                Formulas.fromPercent(
                                        Double.parseDouble(liquidAmountLayout.getEditText().getText().toString()),
                                        Double.parseDouble(mlToPercentLayout.getEditText().getText().toString())))));
                }
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            percentToMlLayout.getEditText().removeTextChangedListener(percentToMlWatcher);
        }

        @Override
        public void afterTextChanged(Editable s) {
            percentToMlLayout.getEditText().addTextChangedListener(percentToMlWatcher);
        }
    };

    /**
     * Ml/drops pair. It is gated on liquid amount and drops per ml, though the result uses only
     * this field and drops per ml, passed to Formulas.product.
     */
    private TextWatcher mlToDropsWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() > 0) {
                if (!liquidAmountLayout.getEditText().getText().toString().isEmpty() && !dropsPerMlLayout.getEditText().getText().toString().isEmpty() &&
                        !mlToDropsLayout.getEditText().getText().toString().isEmpty()) {
                    setChevronRight(mlToDropsIcon);
                    if (isValidInput(s, mlToDropsLayout))
                        dropsToMlLayout.getEditText().setText(String.valueOf(String.format(Locale.US, "%.3f",
                                Formulas.product(
                                        Double.parseDouble(mlToDropsLayout.getEditText().getText().toString()),
                                        Double.parseDouble(dropsPerMlLayout.getEditText().getText().toString())))));
                }
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            dropsToMlLayout.getEditText().removeTextChangedListener(dropsToMlWatcher);
        }

        @Override
        public void afterTextChanged(Editable s) {
            dropsToMlLayout.getEditText().addTextChangedListener(dropsToMlWatcher);
        }
    };

    /**
     * Reverse direction through Formulas.ratio, with this field first and drops per ml second.
     */
    private TextWatcher dropsToMlWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() > 0) {
                if (!liquidAmountLayout.getEditText().getText().toString().isEmpty() && !dropsPerMlLayout.getEditText().getText().toString().isEmpty() &&
                        !dropsToMlLayout.getEditText().getText().toString().isEmpty()) {
                    setChevronLeft(mlToDropsIcon);
                    if (isValidInput(s, dropsToMlLayout))
                        mlToDropsLayout.getEditText().setText(String.valueOf(String.format(Locale.US, "%.3f",
                                Formulas.ratio(
                                        Double.parseDouble(dropsToMlLayout.getEditText().getText().toString()),
                                        Double.parseDouble(dropsPerMlLayout.getEditText().getText().toString())))));
                }
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mlToDropsLayout.getEditText().removeTextChangedListener(mlToDropsWatcher);
        }

        @Override
        public void afterTextChanged(Editable s) {
            mlToDropsLayout.getEditText().addTextChangedListener(mlToDropsWatcher);
        }
    };

    /**
     * Percent/gram pair, gated on liquid amount and density rather than drops per ml. It passes
     * liquid amount, this field and density, in that order, to Formulas.applyPercentScaled.
     */
    private TextWatcher percentToGramsWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() > 0){
                if(!liquidAmountLayout.getEditText().getText().toString().isEmpty() && !percentToGramsLayout.getEditText().getText().toString().isEmpty() &&
                        !densityConverterLayout.getEditText().getText().toString().isEmpty()){
                    setChevronRight(percentToGramsIcon);
                    if(isValidInput(s, percentToGramsLayout)){
                        gramsToPercentLayout.getEditText().setText(String.valueOf(String.format(Locale.US, "%.3f",
                                Formulas.applyPercentScaled(
                                        Double.parseDouble(liquidAmountLayout.getEditText().getText().toString()),
                                        Double.parseDouble(percentToGramsLayout.getEditText().getText().toString()),
                                        Double.parseDouble(densityConverterLayout.getEditText().getText().toString())))));
                    }
                }

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            gramsToPercentLayout.getEditText().removeTextChangedListener(gramsToPercentWatcher);
        }

        @Override
        public void afterTextChanged(Editable s) {
            gramsToPercentLayout.getEditText().addTextChangedListener(gramsToPercentWatcher);
        }
    };

    /**
     * Inverse through Formulas.inversePercent, with the same argument order: liquid amount, this
     * field, density.
     */
    private TextWatcher gramsToPercentWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() > 0){
                if(!liquidAmountLayout.getEditText().getText().toString().isEmpty() && !gramsToPercentLayout.getEditText().getText().toString().isEmpty() &&
                        !densityConverterLayout.getEditText().getText().toString().isEmpty()){
                    setChevronLeft(percentToGramsIcon);
                    if(isValidInput(s, gramsToPercentLayout)){
                        percentToGramsLayout.getEditText().setText(String.valueOf(String.format(Locale.US, "%.3f",
                                Formulas.inversePercent(
                                        Double.parseDouble(liquidAmountLayout.getEditText().getText().toString()),
                                        Double.parseDouble(gramsToPercentLayout.getEditText().getText().toString()),
                                        Double.parseDouble(densityConverterLayout.getEditText().getText().toString())))));
                    }
                }

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            percentToGramsLayout.getEditText().removeTextChangedListener(percentToGramsWatcher);
        }

        @Override
        public void afterTextChanged(Editable s) {
            percentToGramsLayout.getEditText().addTextChangedListener(percentToGramsWatcher);
        }
    };

    /**
     * Ml/gram pair. It depends only on this field and density, so liquid amount may be empty here.
     */
    private TextWatcher mlToGramsWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() > 0){
                if(!mlToGramsLayout.getEditText().getText().toString().isEmpty() &&
                        !densityConverterLayout.getEditText().getText().toString().isEmpty()){
                    setChevronRight(mlToGramsIcon);
                    if(isValidInput(s, mlToGramsLayout)){
                        gramsToMlLayout.getEditText().setText(String.valueOf(String.format(Locale.US, "%.3f",
                                Formulas.multiply(
                                        Double.parseDouble(mlToGramsLayout.getEditText().getText().toString()),
                                        Double.parseDouble(densityConverterLayout.getEditText().getText().toString())))));
                    }
                }

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            gramsToMlLayout.getEditText().removeTextChangedListener(gramsToMlWatcher);
        }

        @Override
        public void afterTextChanged(Editable s) {
            gramsToMlLayout.getEditText().addTextChangedListener(gramsToMlWatcher);
        }
    };

    /**
     * Reverse through Formulas.quotient, with this field first and density second.
     */
    private TextWatcher gramsToMlWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() > 0){
                if(!gramsToMlLayout.getEditText().getText().toString().isEmpty() &&
                        !densityConverterLayout.getEditText().getText().toString().isEmpty()){
                    setChevronLeft(mlToGramsIcon);
                    if(isValidInput(s, gramsToMlLayout)){
                        mlToGramsLayout.getEditText().setText(String.valueOf(String.format(Locale.US, "%.3f",
                                Formulas.quotient(
                                        Double.parseDouble(gramsToMlLayout.getEditText().getText().toString()),
                                        Double.parseDouble(densityConverterLayout.getEditText().getText().toString())))));
                    }
                }

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mlToGramsLayout.getEditText().removeTextChangedListener(mlToGramsWatcher);
        }

        @Override
        public void afterTextChanged(Editable s) {
            mlToGramsLayout.getEditText().addTextChangedListener(mlToGramsWatcher);
        }
    };

    /**
     * Drop/gram pair, gated on drops per ml and density. Formulas.ratioVolume receives drops,
     * drops per ml and density, in that order.
     */
    private TextWatcher dropsToGramsWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() > 0){
                if(!dropsPerMlLayout.getEditText().getText().toString().isEmpty() &&
                        !dropsToGramsLayout.getEditText().getText().toString().isEmpty() &&
                            !densityConverterLayout.getEditText().getText().toString().isEmpty()){
                    setChevronRight(dropsToGramsIcon);
                    if(isValidInput(s, dropsToGramsLayout)){
                        gramsToDropsLayout.getEditText().setText(String.valueOf(String.format(Locale.US, "%.3f",
                                Formulas.ratioVolume(
                                        Double.parseDouble(dropsToGramsLayout.getEditText().getText().toString()),
                                        Double.parseDouble(dropsPerMlLayout.getEditText().getText().toString()),
                                        Double.parseDouble(densityConverterLayout.getEditText().getText().toString())))));
                    }
                }

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            gramsToDropsLayout.getEditText().removeTextChangedListener(gramsToDropsWatcher);
        }

        @Override
        public void afterTextChanged(Editable s) {
            gramsToDropsLayout.getEditText().addTextChangedListener(gramsToDropsWatcher);
        }
    };

    /**
     * Reverse through Formulas.quotientScaled, whose argument order differs from the forward call:
     * grams, density, drops per ml. Swapping the last two would change the results without any
     * error.
     */
    private TextWatcher gramsToDropsWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() > 0){
                if(!gramsToDropsLayout.getEditText().getText().toString().isEmpty() &&
                        !dropsPerMlLayout.getEditText().getText().toString().isEmpty() &&
                            !densityConverterLayout.getEditText().getText().toString().isEmpty()){
                    setChevronLeft(dropsToGramsIcon);
                    if(isValidInput(s, gramsToDropsLayout)){
                        dropsToGramsLayout.getEditText().setText(String.valueOf(String.format(Locale.US, "%.3f",
                                Formulas.quotientScaled(
                                        Double.parseDouble(gramsToDropsLayout.getEditText().getText().toString()),
                                        Double.parseDouble(densityConverterLayout.getEditText().getText().toString()),
                                        Double.parseDouble(dropsPerMlLayout.getEditText().getText().toString())))));
                    }
                }

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            dropsToGramsLayout.getEditText().removeTextChangedListener(dropsToGramsWatcher);
        }

        @Override
        public void afterTextChanged(Editable s) {
            dropsToGramsLayout.getEditText().addTextChangedListener(dropsToGramsWatcher);
        }
    };

    /**
     * Shows the left chevron and records it in the tag. The tag check skips setImageResource on
     * every later keystroke in the same direction. The icon must already carry a tag from the
     * layout, because getTag().toString() is called with no null check.
     */
    private void setChevronLeft(ImageView imageView){
        if(!imageView.getTag().toString().equals("toLeft")) {
            imageView.setImageResource(R.drawable.ic_chevron_left_24dp);
            imageView.setTag("toLeft");
        }
    }

    /**
     * Picks a pattern by the first character. Input starting with '0' goes to zeroPattern; all
     * other input, including text starting with '.' or '-', goes to nonZeroPattern. On a match it
     * clears the field's error state and returns true. On a miss it turns the error on with a
     * single-space message, which marks the field without showing words, and returns false. Empty
     * input returns false without touching the error state.
     */
    private boolean isValidInput(CharSequence charSequence, TextInputLayout textInputLayout) {
        if(charSequence.length() > 0){
            if(String.valueOf(charSequence.charAt(0)).equals("0")){
                matcher = zeroPattern.matcher(charSequence);
                if (matcher.find()) {
                    textInputLayout.setErrorEnabled(false);
                    return true;
                }
            } else {
                matcher = nonZeroPattern.matcher(charSequence);
                if (matcher.find()) {
                    textInputLayout.setErrorEnabled(false);
                    return true;
                }
            }
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(" ");
            return false;
        }
        return false;
    }

    /**
     * Counterpart of setChevronLeft for the "toRight" tag. Both methods compare against the same
     * tag strings they set, which is what keeps the image from reloading on each keystroke.
     */
    private void setChevronRight(ImageView imageView){
        if(!imageView.getTag().toString().equals("toRight")) {
            imageView.setImageResource(R.drawable.ic_chevron_right_24dp);
            imageView.setTag("toRight");
        }
    }

    /**
     * Marks the menu item at index 4 as the current screen, so this depends on the order of the
     * drawer menu. NavigationDrawerListener receives drawerLayout, which onCreate assigns before
     * calling this.
     */
    private void setupNavigation() {
        CustomNavigationView navigationView = (CustomNavigationView) findViewById(R.id.converter_nav_view);
        MenuItem converterItem = navigationView.getMenu().getItem(4);
        converterItem.setChecked(true);
        navigationView.setNavigationItemSelectedListener(new NavigationDrawerListener(this, drawerLayout));
    }

    /**
     * Installs the toolbar as the action bar and links the drawer toggle to it. drawerLayout and
     * inputMethodManager must already be set, which onCreate does before calling this.
     */
    private void setupToolbar() {
        Toolbar appBar = (Toolbar) findViewById(R.id.converter_tool_bar);
        appBar.setTitle(getString(R.string.converter));
        setSupportActionBar(appBar);

        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                appBar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                // Any view's window token can be used to hide the keyboard. liquidAmountLayout is
                // assigned later in onCreate by initViews, before the user can open the drawer.
                inputMethodManager.hideSoftInputFromWindow(liquidAmountLayout.getWindowToken(), 0);
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                inputMethodManager.hideSoftInputFromWindow(liquidAmountLayout.getWindowToken(), 0);
            }
        };
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // syncState sets the toggle icon to match whether the drawer is currently open or closed.
        actionBarDrawerToggle.syncState();
    }

    /**
     * Builds the text the edit would produce by placing source between dest[0, dstart) and
     * dest[dend, end). It keeps the edit only if that text parses as an integer that
     * CalculatorActivity.isInRange(1, 100, ...) approves. Returning null keeps the edit; returning
     * "" drops the inserted characters. Example: with "5" in the field, typing "0" gives "50",
     * which parses and goes to the range check, while typing "." gives "5.", which throws
     * NumberFormatException and is dropped. A deletion still goes through, because its source is
     * already empty.
     */
    private InputFilter dropsPerMlFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                int value = Integer.parseInt(dest.subSequence(0, dstart).toString() + source + dest.subSequence(dend, dest.length()));
                if (CalculatorActivity.isInRange(1, 100, value))
                    return null;
            } catch (NumberFormatException nfe) { }
            return "";
        }
    };

    /**
     * Same splice-and-parse test as dropsPerMlFilter, with 1 and 10000 passed to isInRange.
     * Decimals never parse as integers, so liquid amount only ever holds whole-number text.
     */
    private InputFilter liquidAmountFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                int value = Integer.parseInt(dest.subSequence(0, dstart).toString() + source + dest.subSequence(dend, dest.length()));
                if (CalculatorActivity.isInRange(1, 10000, value))
                    return null;
            } catch (NumberFormatException nfe) { }
            return "";
        }
    };

    /**
     * Looks up the icons and layouts, installs the three input filters, then attaches both
     * watchers of each pair. Each watcher reads its partner's layout field, so both layouts of a
     * pair are assigned before either watcher goes on.
     */
    private void initViews() {

        densityFilter = new DensityInputFilter(1, 6);

        percentToDropsIcon = (AppCompatImageView) findViewById(R.id.imPercentToDrops);
        percentToMlIcon = (AppCompatImageView) findViewById(R.id.imPercentToMl);
        mlToDropsIcon = (AppCompatImageView) findViewById(R.id.imMlToDrops);
        mlToGramsIcon = (AppCompatImageView) findViewById(R.id.imMlToGrams);
        dropsToGramsIcon = (AppCompatImageView) findViewById(R.id.imDropsToGrams);
        percentToGramsIcon = (AppCompatImageView) findViewById(R.id.imPercentToGrams);

        liquidAmountLayout = (TextInputLayout) findViewById(R.id.tilLiquidAmount);
        dropsPerMlLayout = (TextInputLayout) findViewById(R.id.tilDropsPerML);

        densityConverterLayout = (TextInputLayout) findViewById(R.id.tilDensityConverter);
        // setFilters replaces the field's whole filter array, so any filter set in XML, such as a
        // maxLength, no longer applies to these three fields.
        densityConverterLayout.getEditText().setFilters(new InputFilter[] {densityFilter});

        dropsPerMlLayout.getEditText().setFilters(new InputFilter[] {dropsPerMlFilter});

        liquidAmountLayout.getEditText().setFilters(new InputFilter[] {liquidAmountFilter});

        percentToDropsLayout = (TextInputLayout) findViewById(R.id.tilPercentToDrops);
        dropsToPercentLayout = (TextInputLayout) findViewById(R.id.tilDropsToPercent);
        percentToDropsLayout.getEditText().addTextChangedListener(percentToDropsWatcher);
        dropsToPercentLayout.getEditText().addTextChangedListener(dropsToPercentWatcher);

        percentToMlLayout = (TextInputLayout) findViewById(R.id.tilPercentToMl);
        mlToPercentLayout = (TextInputLayout) findViewById(R.id.tilMlToPercent);
        percentToMlLayout.getEditText().addTextChangedListener(percentToMlWatcher);
        mlToPercentLayout.getEditText().addTextChangedListener(mlToPercentWatcher);

        mlToDropsLayout = (TextInputLayout) findViewById(R.id.tilMlToDrops);
        dropsToMlLayout = (TextInputLayout) findViewById(R.id.tilDropsToMl);
        mlToDropsLayout.getEditText().addTextChangedListener(mlToDropsWatcher);
        dropsToMlLayout.getEditText().addTextChangedListener(dropsToMlWatcher);

        percentToGramsLayout = (TextInputLayout) findViewById(R.id.tilPercentToGrams);
        gramsToPercentLayout = (TextInputLayout) findViewById(R.id.tilGramsToPercent);
        percentToGramsLayout.getEditText().addTextChangedListener(percentToGramsWatcher);
        gramsToPercentLayout.getEditText().addTextChangedListener(gramsToPercentWatcher);

        mlToGramsLayout = (TextInputLayout) findViewById(R.id.tilMlToGrams);
        gramsToMlLayout = (TextInputLayout) findViewById(R.id.tilGramsToMl);
        mlToGramsLayout.getEditText().addTextChangedListener(mlToGramsWatcher);
        gramsToMlLayout.getEditText().addTextChangedListener(gramsToMlWatcher);

        dropsToGramsLayout = (TextInputLayout) findViewById(R.id.tilDropsToGrams);
        gramsToDropsLayout = (TextInputLayout) findViewById(R.id.tilGramsToDrops);
        dropsToGramsLayout.getEditText().addTextChangedListener(dropsToGramsWatcher);
        gramsToDropsLayout.getEditText().addTextChangedListener(gramsToDropsWatcher);
    }

    /**
     * Runs before onCreate, so preferences are read through newBase rather than this activity. On
     * API 25 and later it compares the system language with the "lang" entry of the "lang"
     * preferences file, which defaults to the system language. It wraps the context through
     * CustomContextWrapper only when the two differ: with system "en" and saved "de", the activity
     * gets a context built for Locale("de"). On earlier APIs the base context is passed on
     * unchanged.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

            Locale systemLocale = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    ? Resources.getSystem().getConfiguration().getLocales().get(0)
                    : Resources.getSystem().getConfiguration().locale;

            SharedPreferences prefs = newBase.getSharedPreferences("lang", MODE_PRIVATE);
            String diffLang = prefs.getString("lang", systemLocale.getLanguage());
            if (!systemLocale.getLanguage().equals(diffLang))
                newBase = CustomContextWrapper.wrapWithLocale(newBase, new Locale(diffLang));
        }
        super.attachBaseContext(newBase);
    }

    /**
     * Callback of IabHelper.iAdLoader. It requests a smart banner into the layout that was given
     * to adViewHelper in onCreate.
     */
    @Override
    public void loadAd() {
        adViewHelper.loadAd(AdSize.SMART_BANNER);
    }

    /**
     * Back first closes an open drawer. Only when the drawer is closed does it fall through to the
     * default handling.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Requests the smart banner again whenever the configuration changes, so its size follows the
     * new screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adViewHelper.loadAd(AdSize.SMART_BANNER);
    }

    /**
     * Order matters here. The theme is set before super.onCreate and setContentView so the
     * inflated views use it. drawerLayout and inputMethodManager are assigned before setupToolbar,
     * setupNavigation and initViews, which rely on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(LocaleUtils.theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.converter_layout);

        // Phones, as judged by the isTablet resource, are locked to portrait; tablets keep free
        // rotation.
        if (!getResources().getBoolean(R.bool.isTablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        adViewHelper = new AdViewHelper(this, (LinearLayout) findViewById(R.id.converterLinearLayout));
        drawerLayout = (DrawerLayout) findViewById(R.id.converterDrawerLayout);
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        setupToolbar();
        setupNavigation();
        initViews();

        Helper.applyKeepScreenOn(this);

        iabHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        // Runs last in onCreate, after adViewHelper exists, so a loadAd callback coming from this
        // setup finds the helper set.
        iabHelper.startSetup(iabHelper, this);
    }

    /**
     * Frees the banner before super.onDestroy, then disposes iabHelper. dispose can throw
     * IabAsyncInProgressException or IllegalArgumentException; these are only printed, so
     * destruction still completes. The field is then nulled, so a second pass skips disposal.
     */
    @Override
    public void onDestroy() {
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

    /**
     * Pauses the banner before super.onPause. onResume mirrors this by resuming it after
     * super.onResume.
     */
    @Override
    public void onPause() {
        adViewHelper.pause();
        super.onPause();
    }

    /**
     * Runs after onCreate, so every layout and watcher already exists. Each setText passes through
     * the filters and fires that field's watcher. Within a pair, the left field's watcher first
     * writes the right field; then the right field is set to its saved text, and its watcher
     * rewrites the left field from it. So when the right value is non-empty and valid, it is kept
     * as saved, the left value is recomputed, and the chevron ends pointing left.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The shared inputs are restored before any pair, so the pair watchers fired below find
        // them filled.
        liquidAmountLayout.getEditText().setText(savedInstanceState.getString("tilLiquidAmount"));
        dropsPerMlLayout.getEditText().setText(savedInstanceState.getString("tilDropsPerML"));

        densityConverterLayout.getEditText().setText(savedInstanceState.getString("tilDensityConverter"));

        percentToDropsLayout.getEditText().setText(savedInstanceState.getString("tilPercentToDrops"));
        dropsToPercentLayout.getEditText().setText(savedInstanceState.getString("tilDropsToPercent"));

        percentToMlLayout.getEditText().setText(savedInstanceState.getString("tilPercentToMl"));
        mlToPercentLayout.getEditText().setText(savedInstanceState.getString("tilMlToPercent"));

        mlToDropsLayout.getEditText().setText(savedInstanceState.getString("tilMlToDrops"));
        dropsToMlLayout.getEditText().setText(savedInstanceState.getString("tilDropsToMl"));

        percentToGramsLayout.getEditText().setText(savedInstanceState.getString("tilPercentToGrams"));
        gramsToPercentLayout.getEditText().setText(savedInstanceState.getString("tilGramsToPercent"));

        mlToGramsLayout.getEditText().setText(savedInstanceState.getString("tilMlToGrams"));
        gramsToMlLayout.getEditText().setText(savedInstanceState.getString("tilGramsToMl"));

        dropsToGramsLayout.getEditText().setText(savedInstanceState.getString("tilDropsToGrams"));
        gramsToDropsLayout.getEditText().setText(savedInstanceState.getString("tilGramsToDrops"));
    }

    @Override
    public void onResume() {
        super.onResume();
        adViewHelper.resume();
    }

    /**
     * Stores the raw text of all fifteen fields, which onRestoreInstanceState reads back key for
     * key. Renaming a key in only one of the two methods loses that field when the activity is
     * recreated. Chevron tags and error states are not stored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("tilLiquidAmount", liquidAmountLayout.getEditText().getText().toString());
        outState.putString("tilDropsPerML", dropsPerMlLayout.getEditText().getText().toString());

        outState.putString("tilDensityConverter", densityConverterLayout.getEditText().getText().toString());

        outState.putString("tilPercentToDrops", percentToDropsLayout.getEditText().getText().toString());
        outState.putString("tilDropsToPercent", dropsToPercentLayout.getEditText().getText().toString());

        outState.putString("tilPercentToMl", percentToMlLayout.getEditText().getText().toString());
        outState.putString("tilMlToPercent", mlToPercentLayout.getEditText().getText().toString());

        outState.putString("tilMlToDrops", mlToDropsLayout.getEditText().getText().toString());
        outState.putString("tilDropsToMl", dropsToMlLayout.getEditText().getText().toString());

        outState.putString("tilPercentToGrams", percentToGramsLayout.getEditText().getText().toString());
        outState.putString("tilGramsToPercent", gramsToPercentLayout.getEditText().getText().toString());

        outState.putString("tilMlToGrams", mlToGramsLayout.getEditText().getText().toString());
        outState.putString("tilGramsToMl", gramsToMlLayout.getEditText().getText().toString());

        outState.putString("tilDropsToGrams", dropsToGramsLayout.getEditText().getText().toString());
        outState.putString("tilGramsToDrops", gramsToDropsLayout.getEditText().getText().toString());

        super.onSaveInstanceState(outState);
    }
}
