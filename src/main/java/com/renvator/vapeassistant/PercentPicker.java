package com.renvator.vapeassistant;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * A VG, PG or AD picker of the recipe editor and the calculator: a NumberPicker running from 0 to
 * 100 percent. The screens set and read the values but no range.
 */
public class PercentPicker extends NumberPicker {
    public PercentPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxValue(100);
    }
}
