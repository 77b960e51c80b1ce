/*
 * Exercises the drops converter screen under Robolectric. The shared inputs (liquid amount, drops
 * per ml and density) are typed first. Then each conversion field is set, and its partner field
 * and direction chevron are checked. Further tests cover refused input, state kept across
 * recreation, and drawer navigation to the Ohm's law screen and back. The field and choose helpers
 * are package-visible and are reused by the Ohm's law tests.
 */
package com.renvator.vapeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConverterActivityTest {
    /**
     * Kept so a test can recreate the same activity; start must run before it is used.
     */
    private ActivityController<ConverterActivity> controller;

    private ConverterActivity start() {
        controller = Robolectric.buildActivity(ConverterActivity.class).setup();
        return controller.get();
    }

    static EditText field(android.app.Activity activity, int id) {
        // The ids passed in name TextInputLayouts, not EditTexts, so the cast fails for any other
        // view.
        return ((TextInputLayout) activity.findViewById(id)).getEditText();
    }

    /** Types as on the keyboard: into the field's own text, through its input filters. */
    private static String type(ConverterActivity activity, int id, String text) {
        EditText field = field(activity, id);
        field.getText().clear();
        field.getText().append(text);
        // Returns what the filters let through. Since the field was cleared first, an empty result
        // means the whole text was refused.
        return field.getText().toString();
    }

    private static void fillShared(ConverterActivity activity) {
        type(activity, R.id.tilLiquidAmount, "30");
        type(activity, R.id.tilDropsPerML, "20");
        type(activity, R.id.tilDensityConverter, "1.038");
    }

    /** Chooses a drawer item as a tap does, then lets the drawer's delayed start run. */
    static Intent choose(android.app.Activity activity, int navId, int itemId) {
        ((CustomNavigationView) activity.findViewById(navId)).getMenu().performIdentifierAction(itemId, 0);
        // The clock is advanced 300 ms so that work the drawer posts with a delay has run before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Null when the chosen item started nothing, as for the screen already shown.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachPairConvertsBothWaysAndTurnsItsChevron() {
        ConverterActivity activity = start();
        // The expected texts agree with 30 ml, 20 drops per ml and density 1.038. Five percent of
        // 30 ml is 1.5 ml, which is 30 drops and 1.5 × 1.038 = 1.557 g. Likewise 2 ml is 40 drops
        // and 2.076 g.
        fillShared(activity);
        // typed field, typed text, partner field, expected partner text, chevron, expected tag
        Object[][] cases = {
                {R.id.tilPercentToDrops, "5", R.id.tilDropsToPercent, "30.000", R.id.imPercentToDrops, "toRight"},
                {R.id.tilDropsToPercent, "30", R.id.tilPercentToDrops, "5.000", R.id.imPercentToDrops, "toLeft"},
                {R.id.tilPercentToMl, "5", R.id.tilMlToPercent, "1.500", R.id.imPercentToMl, "toRight"},
                {R.id.tilMlToPercent, "1.5", R.id.tilPercentToMl, "5.000", R.id.imPercentToMl, "toLeft"},
                {R.id.tilMlToDrops, "2", R.id.tilDropsToMl, "40.000", R.id.imMlToDrops, "toRight"},
                {R.id.tilDropsToMl, "50", R.id.tilMlToDrops, "2.500", R.id.imMlToDrops, "toLeft"},
                {R.id.tilPercentToGrams, "5", R.id.tilGramsToPercent, "1.557", R.id.imPercentToGrams, "toRight"},
                {R.id.tilGramsToPercent, "1.557", R.id.tilPercentToGrams, "5.000", R.id.imPercentToGrams, "toLeft"},
                {R.id.tilMlToGrams, "2", R.id.tilGramsToMl, "2.076", R.id.imMlToGrams, "toRight"},
                {R.id.tilGramsToMl, "2.076", R.id.tilMlToGrams, "2.000", R.id.imMlToGrams, "toLeft"},
                {R.id.tilDropsToGrams, "40", R.id.tilGramsToDrops, "2.076", R.id.imDropsToGrams, "toRight"},
                {R.id.tilGramsToDrops, "2.076", R.id.tilDropsToGrams, "40.000", R.id.imDropsToGrams, "toLeft"},
        };
        for (Object[] c : cases) {
            // Setting the text is enough for the partner to be filled. The cases share one
            // activity and run in order, each overwriting fields that earlier cases set.
            field(activity, (int) c[0]).setText((String) c[1]);
            String name = activity.getResources().getResourceEntryName((int) c[0]);
            // The typed field's resource entry name is the assertion message, so a failure names
            // the pair. Results are shown with three decimals.
            assertEquals(name, c[3], field(activity, (int) c[2]).getText().toString());
            // The chevron's tag records the direction: toRight after the left field of a pair is
            // typed, toLeft after the right one.
            assertEquals(name, c[5], activity.findViewById((int) c[4]).getTag());
        }
    }

    @Test
    public void invalidOrIncompleteEntryComputesNothing() {
        ConverterActivity activity = start();
        field(activity, R.id.tilLiquidAmount).setText("30");
        field(activity, R.id.tilPercentToDrops).setText("5");
        // Drops per ml is still empty, so nothing is computed even though amount and percent are
        // set.
        assertEquals("", field(activity, R.id.tilDropsToPercent).getText().toString());

        field(activity, R.id.tilDropsPerML).setText("20");
        // A leading zero counts as invalid input.
        field(activity, R.id.tilPercentToDrops).setText("05");
        TextInputLayout typed = activity.findViewById(R.id.tilPercentToDrops);
        assertTrue(typed.isErrorEnabled());
        // The error text is a single space, which enables the error state on the layout, and the
        // partner stays empty.
        assertEquals(" ", typed.getError().toString());
        assertEquals("", field(activity, R.id.tilDropsToPercent).getText().toString());

        field(activity, R.id.tilPercentToDrops).setText("5");
        // A valid value turns the error off again, and the partner gets 30.000 (5% of 30 ml at 20
        // drops per ml).
        assertFalse(typed.isErrorEnabled());
        assertEquals("30.000", field(activity, R.id.tilDropsToPercent).getText().toString());
    }

    @Test
    public void textsAndRangeFiltersSurviveRecreation() {
        fillShared(start());
        field(controller.get(), R.id.tilMlToDrops).setText("2");
        // recreate destroys the activity and builds a new one from saved state, and get returns
        // the new instance.
        ConverterActivity activity = controller.recreate().get();
        assertEquals("30", field(activity, R.id.tilLiquidAmount).getText().toString());
        assertEquals("1.038", field(activity, R.id.tilDensityConverter).getText().toString());
        // The computed partner survives as well: 2 ml at 20 drops per ml is 40 drops.
        assertEquals("40.000", field(activity, R.id.tilDropsToMl).getText().toString());

        // drops/ml stays within 1..100, and the density keeps its form
        assertEquals("", type(activity, R.id.tilDropsPerML, "0"));
        // A lone decimal point is refused by the density filter, and 10001 by the liquid amount
        // filter.
        assertEquals("", type(activity, R.id.tilDensityConverter, "."));
        assertEquals("", type(activity, R.id.tilLiquidAmount, "10001"));
    }

    @Test
    public void drawerLeadsToOhmsLawAndBack() {
        ConverterActivity converter = start();
        // Choosing the item for the screen already open starts nothing and leaves the screen
        // running.
        assertNull(choose(converter, R.id.converter_nav_view, R.id.dropsConverter));
        assertFalse(converter.isFinishing());

        DrawerLayout drawer = converter.findViewById(R.id.converterDrawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        // Back with the drawer open does not finish the activity.
        converter.onBackPressed();
        assertFalse(converter.isFinishing());

        Intent toOhms = choose(converter, R.id.converter_nav_view, R.id.ohmslawItem);
        assertEquals(OhmsLawActivity.class.getName(), toOhms.getComponent().getClassName());
        // Moving to another screen finishes the one left behind.
        assertTrue(converter.isFinishing());

        // The Ohm's law screen is built from the intent the converter started, so the way back
        // starts from real navigation.
        OhmsLawActivity ohms = Robolectric.buildActivity(OhmsLawActivity.class, toOhms).setup().get();
        Intent toConverter = choose(ohms, R.id.ohms_nav_view, R.id.dropsConverter);
        assertEquals(ConverterActivity.class.getName(), toConverter.getComponent().getClassName());
        assertTrue(ohms.isFinishing());
    }
}
