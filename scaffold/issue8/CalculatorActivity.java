package com.renvator.vapeassistant;

import android.support.v7.app.AppCompatActivity;

/** Scaffold: a skeleton until the calculator is written in its own area. */
public class CalculatorActivity extends AppCompatActivity {

    /** Inclusive and independent of argument order, as the editor's own copy. */
    public static boolean isInRange(int minValue, int maxValue, int inputValue) {
        return maxValue > minValue ? inputValue >= minValue && inputValue <= maxValue :
                inputValue >= maxValue && inputValue <= minValue;
    }
}
