/*
 * Keeps the day picker's maximum in line with the chosen month and year. A month change sets the
 * maximum to that month's length, and a year change adjusts it only for February. Months are
 * matched as values 1 to 12, and any other value leaves the maximum unchanged. The work is chosen
 * by the picker's view id, so only pickers with the ids monthPicker or yearPicker have any effect;
 * the day picker and any other id do nothing.
 */
package com.renvator.vapeassistant;

import android.widget.NumberPicker;

import java.util.GregorianCalendar;

public class NumberPickerCounterManager implements NumberPicker.OnValueChangeListener {

    private NumberPicker dayPicker;
    private NumberPicker monthPicker;
    private NumberPicker yearPicker;

    public NumberPickerCounterManager(NumberPicker dayPicker, NumberPicker monthPicker, NumberPicker yearPicker){
        this.dayPicker = dayPicker;
        this.monthPicker = monthPicker;
        this.yearPicker = yearPicker;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

        // The current values are read from the pickers, not from oldVal and newVal.
        switch (picker.getId()){
            case R.id.monthPicker:
                if (monthPicker.getValue() == 1){
                    dayPicker.setMaxValue(31);
                }
                // For example, month 2 with year 2024 gives 29, and with year 2023 gives 28.
                if (monthPicker.getValue() == 2 && isLeapYear(yearPicker.getValue())){
                    dayPicker.setMaxValue(29);
                }
                if (monthPicker.getValue() == 2 && !isLeapYear(yearPicker.getValue())){
                    dayPicker.setMaxValue(28);
                }
                if (monthPicker.getValue() == 3){
                    dayPicker.setMaxValue(31);
                }
                if (monthPicker.getValue() == 4){
                    dayPicker.setMaxValue(30);
                }
                if (monthPicker.getValue() == 5){
                    dayPicker.setMaxValue(31);
                }
                if (monthPicker.getValue() == 6){
                    dayPicker.setMaxValue(30);
                }
                if (monthPicker.getValue() == 7){
                    dayPicker.setMaxValue(31);
                }
                if (monthPicker.getValue() == 8){
                    dayPicker.setMaxValue(31);
                }
                if (monthPicker.getValue() == 9){
                    dayPicker.setMaxValue(30);
                }
                if (monthPicker.getValue() == 10){
                    dayPicker.setMaxValue(31);
                }
                if (monthPicker.getValue() == 11){
                    dayPicker.setMaxValue(30);
                }
                if (monthPicker.getValue() == 12){
                    dayPicker.setMaxValue(31);
                }
                break;
            // Only February depends on the year; for any other month a year change leaves the day
            // maximum as it was.
            case R.id.yearPicker:
                if (isLeapYear(yearPicker.getValue()) && monthPicker.getValue() == 2){
                    dayPicker.setMaxValue(29);
                }
                if (!isLeapYear(yearPicker.getValue()) && monthPicker.getValue() == 2){
                    dayPicker.setMaxValue(28);
                }
        }
    }

    /**
     * Makes a new calendar on each call; for Gregorian years, centuries are leap only when
     * divisible by 400, so 2000 gives true and 1900 gives false.
     */
    private boolean isLeapYear(int year){

        GregorianCalendar cal = new GregorianCalendar();
        return cal.isLeapYear(year);
    }

}
