package com.renvator.vapeassistant;

import android.widget.NumberPicker;

/**
 * Keeps two percentage pickers summing to at most 100 by changing the paired picker.
 */
public class NumberPickerCalcManager implements NumberPicker.OnValueChangeListener {

    private NumberPicker pairedPicker;
    private NumberPicker primaryPicker;

    public NumberPickerCalcManager(NumberPicker pairedPicker, NumberPicker primaryPicker){
        this.pairedPicker = pairedPicker;
        this.primaryPicker = primaryPicker;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // newVal is the value of the picker this listener is attached to; e.g. primary 30 and new
        // 50 give sum 80, so the pair becomes 20.
        int sum = primaryPicker.getValue() + newVal;
        int countedPair = 100 - sum;

        if (pairedPicker == null){
            return;
        }
        if (countedPair >= 0){
            pairedPicker.setValue(countedPair);
        }else {
            // When the sum is over 100, e.g. new 80 with primary 30, the primary is lowered to 100
            // - 80 = 20.
            primaryPicker.setValue(100 - newVal);
        }
    }

}
