/*
 * Tests the Ohm's law screen. Any two of power, current, voltage and resistance are filled, and
 * the calculate button gives all four. The battery run-time section turns the resulting current
 * into minutes and a puff count. Results are read back in a fixed order and shown with two
 * decimals. Other tests cover the tip and errors for wrong input and, on a tablet layout, state
 * kept across recreation.
 */
package com.renvator.vapeassistant;

import static com.renvator.vapeassistant.ConverterActivityTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class OhmsLawActivityTest {
    /**
     * Same order as RESULTS and as the arguments of calculate: power, current, voltage,
     * resistance.
     */
    private static final int[] INPUTS = {R.id.textInputPower, R.id.textInputAmperage,
            R.id.textInputVoltage, R.id.textInputResistance};
    private static final int[] RESULTS = {R.id.tvPower, R.id.tvAmperage, R.id.tvVoltage, R.id.tvResistance};

    private ActivityController<OhmsLawActivity> controller;

    private OhmsLawActivity start() {
        controller = Robolectric.buildActivity(OhmsLawActivity.class).setup();
        return controller.get();
    }

    /** Taps the first button showing the text (the Ohm's law buttons come before the run-time ones). */
    private static void tap(OhmsLawActivity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId),
                View.FIND_VIEWS_WITH_TEXT);
        // get(0) throws when no view shows the label.
        found.get(0).performClick();
    }

    /** Fills power, current, voltage and resistance (null leaves a field empty) and calculates. */
    private static void calculate(OhmsLawActivity activity, String... values) {
        for (int i = 0; i < INPUTS.length; i++) {
            // null becomes an empty field, which counts as a value not given.
            field(activity, INPUTS[i]).setText(values[i] == null ? "" : values[i]);
        }
        tap(activity, R.string.tools_calculate);
    }

    private static String text(OhmsLawActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String results(OhmsLawActivity activity) {
        StringBuilder shown = new StringBuilder();
        for (int id : RESULTS) {
            shown.append(text(activity, id)).append(' ');
        }
        // The four results joined by spaces, in RESULTS order.
        return shown.toString().trim();
    }

    private static void runTime(OhmsLawActivity activity, String mah, String puff) {
        field(activity, R.id.etMah).setText(mah);
        field(activity, R.id.etPuff).setText(puff);
        // The run time uses the current from the last calculation.
        activity.findViewById(R.id.btnUpTimeResult).performClick();
    }

    @Test
    public void twoValuesGiveTheOtherTwoAndTheBatteryRunTime() {
        OhmsLawActivity activity = start();
        calculate(activity, null, null, "4.2", "0.5");
        // V = 4.2 and R = 0.5 give I = 4.2 / 0.5 = 8.4 and P = 4.2 × 8.4 = 35.28.
        assertEquals("35.28 8.40 4.20 0.50", results(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardViewOmResult).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnUpTimeResult).getVisibility());

        runTime(activity, "3000", "3");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardViewUpTimeResult).getVisibility());
        // 3000 mAh at 8.4 A lasts 3 / 8.4 h = 21.43 minutes, or 1285.7 s. At 3 s a puff, that is
        // 428.6 puffs, shown as 429.
        assertEquals("429", text(activity, R.id.tvPuffs));
        assertEquals("21.43 minutes", text(activity, R.id.tvUpTime));
        runTime(activity, "3000", "");
        // With no puff length, the puff count is hidden while the run time stays shown.
        assertEquals(View.GONE, activity.findViewById(R.id.tvPuffs).getVisibility());
        assertEquals("21.43 minutes", text(activity, R.id.tvUpTime));

        activity.findViewById(R.id.btnUpTimeClear).performClick();
        // The run-time clear button empties the battery input.
        assertEquals("", field(activity, R.id.etMah).getText().toString());
        tap(activity, R.string.tools_clear);
        for (int id : INPUTS) {
            assertEquals("", field(activity, id).getText().toString());
        }
        // Clearing the inputs leaves the last results on screen.
        assertEquals("35.28 8.40 4.20 0.50", results(activity));
    }

    @Test
    public void eachPairOfInputsTakesItsFormulas() {
        OhmsLawActivity activity = start();
        calculate(activity, "40", null, null, "0.5");
        // P and R give I = √(P / R) = √80 = 8.94 and V = √(P × R) = √20 = 4.47.
        assertEquals("40.00 8.94 4.47 0.50", results(activity));
        calculate(activity, null, "2", null, "1.5");
        // V = I × R = 3 and P = I² × R = 6.
        assertEquals("6.00 2.00 3.00 1.50", results(activity));
        calculate(activity, "40", null, "5", null);
        // I = P / V = 8 and R = V / I = 0.625, shown rounded to 0.63.
        assertEquals("40.00 8.00 5.00 0.63", results(activity));
        calculate(activity, null, "2", "6", null);
        // P = V × I = 12 and R = V / I = 3.
        assertEquals("12.00 2.00 6.00 3.00", results(activity));
    }

    @Test
    public void otherThanTwoValuesFlashTheTip() {
        OhmsLawActivity activity = start();
        TextView tip = activity.findViewById(R.id.tvOmTip);
        calculate(activity, "40", null, "5", "0.5");
        // Three values are one too many: the tip turns the error colour and no result card is
        // shown.
        assertEquals(ContextCompat.getColor(activity, R.color.text_error_color), tip.getCurrentTextColor());
        assertEquals(View.GONE, activity.findViewById(R.id.cardViewOmResult).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds later, the tip is back at the colour 0x76000000.
        assertEquals(0x76000000, tip.getCurrentTextColor());
    }

    @Test
    public void wrongInputIsMarkedAndBlocksTheResult() {
        OhmsLawActivity activity = start();
        calculate(activity, "05", null, null, "0.5");
        TextInputLayout power = activity.findViewById(R.id.textInputPower);
        // A leading zero marks the field as incorrect and brings up the toast.
        assertEquals(activity.getString(R.string.incorrect_value), power.getError().toString());
        assertEquals(activity.getString(R.string.enter_the_correct_values), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.cardViewOmResult).getVisibility());
        // a zero gives no current, so the run time prompts on the amperage input; the prompt
        // does not hold back Ohm's law from two other values
        calculate(activity, null, null, "4.2", "0");
        runTime(activity, "3000", "3");
        assertEquals(activity.getString(R.string.enter_amperage),
                ((TextInputLayout) activity.findViewById(R.id.textInputAmperage)).getError().toString());
        field(activity, R.id.textInputResistance).setText("0.5");
        tap(activity, R.string.tools_calculate);
        assertEquals("35.28 8.40 4.20 0.50", results(activity));

        calculate(activity, "40", null, null, "0.5");
        runTime(activity, "0", "3");
        // etMah names a TextInputLayout. A capacity of zero marks it and keeps the run-time card
        // hidden.
        assertTrue(((TextInputLayout) activity.findViewById(R.id.etMah)).isErrorEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.cardViewUpTimeResult).getVisibility());
        runTime(activity, "3000", "3.");
        // "3." is read as 3 s. At 40 W and 0.5 Ω, I = 8.94 A, so 3 Ah lasts 1207.5 s, or 402.5
        // puffs of 3 s, shown as 403.
        assertEquals("403", text(activity, R.id.tvPuffs));
    }

    @Test
    @Config(qualifiers = "sw600dp-port")
    public void resultsAndShownCardsSurviveRecreationOnTablets() {
        OhmsLawActivity activity = start();
        calculate(activity, null, null, "4.2", "0.5");
        runTime(activity, "3000", "3");
        activity = controller.recreate().get();
        assertEquals("4.2", field(activity, R.id.textInputVoltage).getText().toString());
        // The inputs, the results and the visibility of both cards are restored on the new
        // instance.
        assertEquals("35.28 8.40 4.20 0.50", results(activity));
        assertEquals("21.43 minutes", text(activity, R.id.tvUpTime));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardViewOmResult).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardViewUpTimeResult).getVisibility());
    }
}
