/*
 * Checks the diluent calculator's four sections by typing into their fields and reading the result
 * texts: mixing two liquids, diluting to a target strength, the concentration of a mix, and the
 * nicotine needed for a target. Each test gets a fresh activity from setUp, and setting a field's
 * text is enough for the results to update. Leading zeros and zero divisors must raise the
 * incorrect-value error, and a dilution that cannot reach its target must show the negative-value
 * text. The last test opens the about screen from the drawer.
 */
package com.renvator.vapeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DiluentActivityTest {
    private DiluentActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(DiluentActivity.class).setup().get();
    }

    /** Types the values into the fields, one after the other. */
    private void type(int[] fields, String... values) {
        for (int i = 0; i < fields.length; i++) {
            // Values pair with fields by index, so passing fewer values than fields throws
            // ArrayIndexOutOfBoundsException.
            layout(fields[i]).getEditText().setText(values[i]);
        }
    }

    private TextInputLayout layout(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String error(int id) {
        // Returns null while the layout's error is off, which keeps a disabled error apart from
        // any error text.
        return layout(id).isErrorEnabled() ? layout(id).getError().toString() : null;
    }

    private String incorrect() {
        return activity.getString(R.string.incorrect_value);
    }

    @Test
    public void mixOfTwoLiquidsGivesItsStrengthAndAmountAndAWrongNumberIsMarked() {
        // The drawer marks this screen as checked at menu index 5.
        assertTrue(((CustomNavigationView) activity.findViewById(R.id.diluent_nav_view)).getMenu().getItem(5).isChecked());
        int[] fields = {R.id.tilMixAmount1, R.id.tilMixStrength1, R.id.tilMixAmount2, R.id.tilMixStrength2};
        type(fields, "10", "6", "20", "3");
        // (10 × 6 + 20 × 3) / 30 = 4 mg/ml, over 30 ml in all.
        assertEquals("4 mg/ml", text(R.id.tvMixResult));
        assertEquals("30 ml of liquid", text(R.id.tvMixTotal));
        type(fields, "15", "12", "5", "0");
        // (15 × 12 + 5 × 0) / 20 = 9 mg/ml, so a strength of zero is accepted.
        assertEquals("9 mg/ml", text(R.id.tvMixResult));
        assertEquals("20 ml of liquid", text(R.id.tvMixTotal));

        layout(R.id.tilMixStrength2).getEditText().setText("01");
        // A leading zero is refused with the incorrect-value error on that field.
        assertEquals(incorrect(), error(R.id.tilMixStrength2));
        layout(R.id.tilMixStrength2).getEditText().setText("");
        // Emptying the field clears its error.
        assertFalse(layout(R.id.tilMixStrength2).isErrorEnabled());
        // no mix is computed while another field holds no number
        type(fields, ".", "12", "5", "0");
        // The total still shows the 20 ml of the previous mix, so no new result was written.
        assertEquals("20 ml of liquid", text(R.id.tvMixTotal));
    }

    @Test
    public void dilutionGivesTheLiquidAmountAndRefusesAZeroTargetAndANegativeBase() {
        int[] fields = {R.id.tilDilutionTarget, R.id.tilDilutionNicotine, R.id.tilDilutionStrength};
        type(fields, "3", "10", "18");
        // Taking 10 ml of 18 mg/ml nicotine down to 3 mg/ml gives 10 × 18 / 3 = 60 ml in all, 50
        // of them base liquid.
        assertEquals("60 ml of liquid", text(R.id.tvDilutionResult));
        assertEquals("50 ml of liquid 10 ml of nicotine", text(R.id.tvDilutionParts));
        type(fields, "6", "10", "20");
        // 200 / 6 = 33.33 ml. Results show at most two decimals, and a whole number such as 60
        // shows none.
        assertEquals("33.33 ml of liquid", text(R.id.tvDilutionResult));
        assertEquals("23.33 ml of liquid 10 ml of nicotine", text(R.id.tvDilutionParts));

        type(fields, "20", "10", "6");
        // Reaching 20 from 6 mg/ml would need 10 × 6 / 20 = 3 ml in all, less than the 10 ml of
        // nicotine, so the parts line shows the negative-value text.
        assertEquals(activity.getString(R.string.negative_value), text(R.id.tvDilutionParts));
        layout(R.id.tilDilutionTarget).getEditText().setText("0");
        // A target of zero is marked as incorrect.
        assertEquals(incorrect(), error(R.id.tilDilutionTarget));
    }

    @Test
    public void concentrationOfAMixIsComputedAndAZeroAmountRefused() {
        int[] fields = {R.id.tilConcentrationAmount, R.id.tilConcentrationNicotine, R.id.tilConcentrationStrength};
        type(fields, "30", "10", "20");
        // 10 ml at 20 mg/ml in 30 ml gives 200 / 30 = 6.67 mg/ml.
        assertEquals("6.67 mg/ml", text(R.id.tvConcentrationResult));
        type(fields, "100", "5", "72");
        // 5 × 72 / 100 = 3.6, shown with one decimal.
        assertEquals("3.6 mg/ml", text(R.id.tvConcentrationResult));
        layout(R.id.tilConcentrationAmount).getEditText().setText("0");
        assertEquals(incorrect(), error(R.id.tilConcentrationAmount));
    }

    @Test
    public void nicotineForATargetIsComputedAndAZeroStrengthRefused() {
        int[] fields = {R.id.tilNicotineAmount, R.id.tilNicotineTarget, R.id.tilNicotineStrength};
        type(fields, "30", "6", "20");
        // 30 ml at 6 mg/ml needs 30 × 6 / 20 = 9 ml of 20 mg/ml nicotine.
        assertEquals("9 ml of nicotine", text(R.id.tvNicotineResult));
        type(fields, "100", "3", "18");
        // 100 × 3 / 18 = 16.67.
        assertEquals("16.67 ml of nicotine", text(R.id.tvNicotineResult));
        layout(R.id.tilNicotineStrength).getEditText().setText("0");
        // A strength of zero would divide by zero, so it is marked as incorrect instead.
        assertEquals(incorrect(), error(R.id.tilNicotineStrength));
    }

    @Test
    public void theAboutScreenOpensFromTheDrawer() {
        ((CustomNavigationView) activity.findViewById(R.id.diluent_nav_view)).getMenu()
                .performIdentifierAction(R.id.aboutItem, 0);
        // The 300 ms advance lets the drawer's delayed start run before the intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Leaving for another screen finishes the diluent screen.
        assertTrue(activity.isFinishing());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
        // The about screen marks its own drawer entry, at menu index 6.
        assertTrue(((CustomNavigationView) about.findViewById(R.id.about_nav_view)).getMenu().getItem(6).isChecked());
    }
}
