/*
 * Validates numeric text as the user edits it and, when every field it reads holds a number,
 * recomputes one liquid-mixing result and shows it. afterTextChanged checks the edited text
 * against numberPattern and sets or clears the error on inputLayout. It then checks the other
 * layouts with the same pattern, parses them with Double.parseDouble and passes the numbers to a
 * static Formulas method chosen by mode. Results are formatted by decimalFormat and written to
 * resultView, and in modes 1 and 2 also to secondResultView. If any field fails the pattern, the
 * views keep their previous text.
 */
package com.renvator.vapeassistant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiluentTextWatcher implements TextWatcher{

    private Context context;
    /**
     * The layouts are operands by position, not by meaning: each mode parses amountLayout,
     * ratioLayout and strengthLayout as the inputs of its formula, and only mode 1 also reads
     * targetLayout.
     */
    private TextInputLayout inputLayout, amountLayout, ratioLayout, strengthLayout, targetLayout;
    /**
     * Modes 1 and 2 write secondResultView; modes 3 and 4 write only resultView.
     */
    private TextView resultView, secondResultView;
    //Mode 1 - strength and amount of a mix of two liquids
    //Mode 2 - Liquid amount for a dilution
    //Mode 3 - Nicotine concentration
    //Mode 4 - Nicotine for target amount
    private int mode;
    //Pattern for nicotine number ^([0]|[1-9]+|[1-9][0-9]+|[0-9]+\.[0-9]+|[0-9]+\.)$
    private Pattern numberPattern = Pattern.compile("^([0]|[1-9]+|[1-9][0-9]+|[0-9]+[\\.][0-9]+|[0-9]+[\\.])$");
    /**
     * Every constructor sets this to pattern "0.##" with English symbols, so results show at most
     * two fraction digits, drop trailing zeros and always use a dot: 2.456 shows as "2.46" and 5.0
     * as "5".
     */
    private DecimalFormat decimalFormat;

    /**
     * The only constructor that sets every field, as mode 1 needs both targetLayout and
     * secondResultView.
     */
    public DiluentTextWatcher(Context context, TextInputLayout inputLayout,
                       TextInputLayout amountLayout, TextInputLayout ratioLayout, TextInputLayout strengthLayout,
                       TextInputLayout targetLayout,
                       TextView resultView, TextView secondResultView, int mode){
        this.context = context;
        this.inputLayout = inputLayout;
        this.amountLayout = amountLayout;
        this.ratioLayout = ratioLayout;
        this.strengthLayout = strengthLayout;
        this.targetLayout = targetLayout;
        this.resultView = resultView;
        this.secondResultView = secondResultView;
        this.mode = mode;
        decimalFormat = new DecimalFormat("0.##");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.ENGLISH);
        decimalFormat.setDecimalFormatSymbols(dfs);
    }

    /**
     * Leaves targetLayout and secondResultView null, so it fits only the modes that write just
     * resultView, which are modes 3 and 4.
     */
    public DiluentTextWatcher(Context context, TextInputLayout inputLayout,
                       TextInputLayout amountLayout, TextInputLayout ratioLayout, TextInputLayout strengthLayout,
                       TextView resultView, int mode){
        this.context = context;
        this.inputLayout = inputLayout;
        this.amountLayout = amountLayout;
        this.ratioLayout = ratioLayout;
        this.strengthLayout = strengthLayout;
        this.resultView = resultView;
        this.mode = mode;
        decimalFormat = new DecimalFormat("0.##");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.ENGLISH);
        decimalFormat.setDecimalFormatSymbols(dfs);
    }

    /**
     * Sets everything but targetLayout, which mode 1 alone reads, so it fits modes 2 to 4.
     */
    public DiluentTextWatcher(Context context, TextInputLayout inputLayout,
                       TextInputLayout amountLayout, TextInputLayout ratioLayout, TextInputLayout strengthLayout,
                       TextView resultView, TextView secondResultView, int mode){
        this.context = context;
        this.inputLayout = inputLayout;
        this.amountLayout = amountLayout;
        this.ratioLayout = ratioLayout;
        this.strengthLayout = strengthLayout;
        this.resultView = resultView;
        this.secondResultView = secondResultView;
        this.mode = mode;
        decimalFormat = new DecimalFormat("0.##");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.ENGLISH);
        decimalFormat.setDecimalFormatSymbols(dfs);
    }

    /**
     * Nothing is done before or during a change; all work waits until the Editable is final in
     * afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @SuppressLint("SetTextI18n")
    @Override
    public void afterTextChanged(Editable s) {
        // numberPattern is anchored at both ends, so find() succeeds only when the whole text is a
        // number: "0", an integer without a leading zero, or digits with a dot and optional
        // fraction digits. "12.", "0.5" and "7" pass, while "05", ".5" and "-1" fail.
        // Double.parseDouble accepts every form that passes, including "12.".
        Matcher numberMatcher = numberPattern.matcher(s);

        // Empty text goes to the else branch, which neither flags an error nor recalculates.
        if(s.length() > 0){

            switch (mode){
                case 1:
                    if(!numberMatcher.find()){
                        inputLayout.setErrorEnabled(true);
                        inputLayout.setError(context.getString(R.string.incorrect_value));
                    } else {
                        inputLayout.setErrorEnabled(false);

                        // The other fields are checked silently; if one is empty or malformed
                        // nothing is parsed and both result views keep their last text.
                        if(numberPattern.matcher(amountLayout.getEditText().getText()).find() &&
                                numberPattern.matcher(ratioLayout.getEditText().getText()).find() &&
                                numberPattern.matcher(strengthLayout.getEditText().getText()).find() &&
                                numberPattern.matcher(targetLayout.getEditText().getText()).find()){

                            // weightedMix takes (volume, value) pairs: amount with ratio, and
                            // strength with target. Example: amount 10, ratio 6, strength 20,
                            // target 3 gives (60 + 60) / 30 = 4.
                            double strength = Formulas.weightedMix(Double.parseDouble(amountLayout.getEditText().getText().toString()),
                                    Double.parseDouble(ratioLayout.getEditText().getText().toString()),
                                    Double.parseDouble(strengthLayout.getEditText().getText().toString()),
                                    Double.parseDouble(targetLayout.getEditText().getText().toString()));
                            resultView.setText(decimalFormat.format(strength) + " " + context.getString(R.string.mg_ml));
                            // The second line is amount plus strength, here 10 + 20 = 30; with
                            // both at 0 the mean above is 0 / 0, which is NaN.
                            secondResultView.setText(decimalFormat.format(Formulas.sum(Double.parseDouble(amountLayout.getEditText().getText().toString()),
                                    Double.parseDouble(strengthLayout.getEditText().getText().toString()))) + " " + context.getString(R.string.ml_liquid));
                        }
                    }
                    break;
                case 2:
                    if(!numberMatcher.find()){
                        inputLayout.setErrorEnabled(true);
                        inputLayout.setError(context.getString(R.string.incorrect_value));
                    } else {
                        inputLayout.setErrorEnabled(false);

                        if(numberPattern.matcher(amountLayout.getEditText().getText()).find() &&
                                numberPattern.matcher(ratioLayout.getEditText().getText()).find() &&
                                numberPattern.matcher(strengthLayout.getEditText().getText()).find()){
                            double amount = Double.parseDouble(amountLayout.getEditText().getText().toString());

                            // productOverRatio divides by amount, so zero is refused with an error
                            // on amountLayout instead of producing infinity or NaN.
                            if(amount != 0){
                                amountLayout.setErrorEnabled(false);
                                double ratio = Double.parseDouble(ratioLayout.getEditText().getText().toString());
                                // productOverRatio(amount, ratio, strength) is ratio * strength /
                                // amount. Example: amount 20, ratio 3, strength 100 gives 15, and
                                // remainingBase is then 15 - 3 = 12.
                                double totalVolume = Formulas.productOverRatio(amount, ratio, Double.parseDouble(strengthLayout.getEditText().getText().toString()));
                                double remainingBase = totalVolume - ratio;

                                resultView.setText(decimalFormat.format(totalVolume) + " " + context.getString(R.string.ml_liquid));
                                // When the ratio part alone fills or exceeds the total
                                // (remainingBase 0 or less), a fixed message replaces the split.
                                if(remainingBase > 0) {
                                    secondResultView.setText(decimalFormat.format(remainingBase) + " " + context.getString(R.string.ml_liquid) + " " +
                                            decimalFormat.format(ratio) + " " + context.getString(R.string.ml_nicotine));
                                } else {
                                    // The int overload of setText loads the string resource by id.
                                    secondResultView.setText(R.string.negative_value);
                                }

                            } else {
                                amountLayout.setErrorEnabled(true);
                                amountLayout.setError(context.getString(R.string.incorrect_value));
                            }
                        }
                    }
                    break;
                case 3:
                    if(!numberMatcher.find()){
                        inputLayout.setErrorEnabled(true);
                        inputLayout.setError(context.getString(R.string.incorrect_value));
                    } else {
                        inputLayout.setErrorEnabled(false);

                        if(numberPattern.matcher(amountLayout.getEditText().getText()).find() &&
                                numberPattern.matcher(ratioLayout.getEditText().getText()).find() &&
                                numberPattern.matcher(strengthLayout.getEditText().getText()).find()){
                            double nicotineConcentration = Double.parseDouble(amountLayout.getEditText().getText().toString());
                            // ratioProduct divides by this value, so zero is flagged on
                            // amountLayout and no result is written.
                            if(nicotineConcentration == 0){
                                amountLayout.setErrorEnabled(true);
                                amountLayout.setError(context.getString(R.string.incorrect_value));
                            } else {
                                double baseRatio = Double.parseDouble(ratioLayout.getEditText().getText().toString());
                                double targetAmount = Double.parseDouble(strengthLayout.getEditText().getText().toString());
                                // Computes baseRatio * targetAmount / nicotineConcentration; for
                                // 30, 3 and 50 that is 3 * 50 / 30 = 5.
                                double concentration = Formulas.ratioProduct(nicotineConcentration, baseRatio, targetAmount);

                                resultView.setText(String.valueOf(decimalFormat.format(concentration)) + " " + context.getString(R.string.mg_ml));
                            }
                        }
                    }
                    break;
                case 4:
                    if(!numberMatcher.find()){
                        inputLayout.setErrorEnabled(true);
                        inputLayout.setError(context.getString(R.string.incorrect_value));
                    } else {
                        inputLayout.setErrorEnabled(false);

                        if(numberPattern.matcher(amountLayout.getEditText().getText()).find() &&
                                numberPattern.matcher(ratioLayout.getEditText().getText()).find() &&
                                numberPattern.matcher(strengthLayout.getEditText().getText()).find()){
                            double strength = Double.parseDouble(strengthLayout.getEditText().getText().toString());
                            // percentVolume divides by the strength field, so zero is flagged on
                            // strengthLayout and the result is left as it was.
                            if(strength == 0){
                                strengthLayout.setErrorEnabled(true);
                                strengthLayout.setError(context.getString(R.string.incorrect_value));
                            } else {
                                double finalVolume = Double.parseDouble(amountLayout.getEditText().getText().toString());
                                double baseRatio = Double.parseDouble(ratioLayout.getEditText().getText().toString());
                                // Reads the same text as strength, parsed again, so targetAmount
                                // always equals strength here.
                                double targetAmount = Double.parseDouble(strengthLayout.getEditText().getText().toString());
                                // percentVolume reduces to baseRatio * finalVolume / targetAmount:
                                // final 30, base 3 and target 18 give 5.
                                double nicotineAmount = Formulas.percentVolume(finalVolume, baseRatio, targetAmount);

                                resultView.setText(String.valueOf(decimalFormat.format(nicotineAmount) + " " + context.getString(R.string.ml_nicotine)));
                            }
                        }
                    }
                    break;
                default:break;
            }
        } else {
            // Clearing the text removes only this input's error; the result views and any errors
            // on other layouts stay as they are.
            if(inputLayout.isErrorEnabled()){
                inputLayout.setErrorEnabled(false);
            }
        }
    }

}
