package com.renvator.vapeassistant;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Keeps a density field a plain decimal number: at most digitsBeforePoint digits before the point
 * and digitsAfterPoint after it, with at least one digit before the point.
 */
public class DensityInputFilter implements InputFilter {
    private final Pattern pattern;

    public DensityInputFilter(int digitsBeforePoint, int digitsAfterPoint) {
        pattern = Pattern.compile("(\\d{1," + digitsBeforePoint + "}(\\.\\d{0," + digitsAfterPoint + "})?)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        return pattern.matcher(result).matches() ? null : dest.subSequence(dstart, dend);
    }
}
