/*
 * Validates an input field as the user types and shows or clears an error on the TextInputLayout.
 * Each change is matched against a regex chosen by the hosting context and the layout's id. An
 * empty field clears any error.
 */
package com.renvator.vapeassistant;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextInputLayoutManager implements TextWatcher {

    private Context context;
    /**
     * Accepts 1–9, or a single digit followed by a point and digits. "0.5" and "1.05" pass, while
     * "10" and "1." fail.
     */
    private Pattern densityPattern =
            Pattern.compile("^([1-9]|[0][\\.][0-9]+|[1-9][\\.][0-9]+)$");
    /**
     * Accepts whole numbers 1–99, or one or two integer digits with one or two decimals. "0.5" and
     * "12.25" pass, while "0", "100" and "1.234" fail.
     */
    private Pattern amountPattern =
            Pattern.compile(
                    "^([1-9]|[1-9][0-9]|[0-9][\\.][0-9]|[0-9][\\.][0-9][0-9]" +
                            "|[0-9][0-9][\\.][0-9]|[0-9][0-9][\\.][0-9][0-9])$");
    /**
     * Accepts whole numbers 1 to 100. "0" and "101" fail.
     */
    private Pattern percentPattern =
            Pattern.compile("^([1-9]|[1-9][0-9]|[1][0][0])$");

    /**
     * Used for values that do not start with 0. It allows a trailing point while typing: "2." and
     * "12.5" pass.
     */
    private Pattern ohmsPattern =
            Pattern.compile("^([1-9]+[\\.][0-9]+|[1-9]+|[1-9]+[\\.]|[1-9]+[0-9]+|" +
                    "[1-9]+[0-9]+[\\.]|[1-9]+[0-9]+[\\.][0-9]+)$");
    /**
     * Covers a leading zero: "0", "0." and "0.25" pass, while "00" fails.
     */
    private Pattern zeroPrefixPattern =
            Pattern.compile("^([0]|[0][\\.]|[0][\\.][0-9]+)$");

    private TextInputLayout inputLayout;

    public TextInputLayoutManager(Context context, TextInputLayout inputLayout) {
        this.inputLayout = inputLayout;
        this.context = context;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if (charSequence.length() > 0) {
            // In the Ohm's law screen, the first character picks the pattern. Elsewhere, the
            // layout id picks it.
            if (context instanceof OhmsLawActivity) {
                if (String.valueOf(charSequence.charAt(0)).equals("0"))
                    checkPattern(zeroPrefixPattern, charSequence);
                else
                    checkPattern(ohmsPattern, charSequence);
            } else {
                // A layout whose id is none of these three is never checked, so its error state is
                // left unchanged.
                if (inputLayout.getId() == R.id.etAmountRecipeRow)
                    checkPattern(amountPattern, charSequence);
                if (inputLayout.getId() == R.id.etDensityRecipeRow)
                    checkPattern(densityPattern, charSequence);
                if (inputLayout.getId() == R.id.etPgRercentRecipeRow)
                    checkPattern(percentPattern, charSequence);
            }
        } else {
            if (inputLayout.isErrorEnabled())
                inputLayout.setErrorEnabled(false);
        }
    }

    private void checkPattern(Pattern pattern, CharSequence charSequence) {
        Matcher m = pattern.matcher(charSequence);
        // The patterns are anchored with ^ and $, so find() here behaves as a whole-string match.
        if (!m.find()) {
            inputLayout.setErrorEnabled(true);
            inputLayout.setError(context.getString(R.string.incorrect_value));
        } else {
            inputLayout.setErrorEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
