/*
 * Drives the coil calculator screen under Robolectric. One test selects every entry of the four
 * wire spinners and reads the activity's private value fields through reflection. The other
 * presses the calculate button with the inputs as setup leaves them and expects the prompt toast.
 * Each test builds its own activity, so no state carries from one to the other.
 */
package com.renvator.vapeassistant.Coils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;

import com.renvator.vapeassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CoilsActivityTest {

    /** Picks every entry in turn; each must be matched by its listener to a value of its own. */
    private static int distinctValues(CoilsActivity activity, int spinnerId, String field) throws Exception {
        AppCompatSpinner spinner = activity.findViewById(spinnerId);
        // Reflection ties the helper to the field name passed in. A renamed field throws
        // NoSuchFieldException, and getDouble fails unless the field is a double or a primitive
        // that widens to one.
        java.lang.reflect.Field value = CoilsActivity.class.getDeclaredField(field);
        value.setAccessible(true);
        Set<Double> values = new HashSet<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            spinner.setSelection(i);
            // Idling the main looper lets the selection listener run before the field is read, so
            // the value belongs to the entry just selected.
            shadowOf(Looper.getMainLooper()).idle();
            values.add(value.getDouble(activity));
        }
        // Equal values collapse in the set, so two entries that map to one value would lower the
        // count.
        return values.size();
    }

    @Test
    public void opensAndItsPickersTakeValues() throws Exception {
        CoilsActivity activity = Robolectric.buildActivity(CoilsActivity.class).setup().get();
        // The expected counts are the number of different values each spinner yields: 11 for
        // either wire type and 23 for either diameter.
        assertEquals(11, distinctValues(activity, R.id.spinnerInnerWireType, "innerWireResistivity"));
        assertEquals(23, distinctValues(activity, R.id.spinnerInnerWireDiam, "innerWireDiameter"));
        assertEquals(11, distinctValues(activity, R.id.spinnerOuterWireType, "outerWireResistivity"));
        assertEquals(23, distinctValues(activity, R.id.spinnerOuterWireDiam, "outerWireDiameter"));
    }

    @Test
    public void calculateWithAFieldThatHoldsNoNumberAsksForTheValues() {
        CoilsActivity activity = Robolectric.buildActivity(CoilsActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.tools_calculate),
                View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text matches the calculate label is taken as the button, and get(0)
        // throws if none shows it.
        found.get(0).performClick();
        assertEquals(activity.getString(R.string.enter_the_correct_values), ShadowToast.getTextOfLatestToast());
    }
}
