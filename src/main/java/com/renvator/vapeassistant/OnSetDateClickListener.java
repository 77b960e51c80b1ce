package com.renvator.vapeassistant;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Opens a date picker on today's date and writes the chosen date into the field as dd.MM.yyyy,
 * the form the expenses screens parse. With noFutureDate no day after today can be chosen.
 */
public class OnSetDateClickListener implements View.OnClickListener {
    private Context context;
    private TextInputLayout dateLayout;
    private boolean noFutureDate;

    public OnSetDateClickListener(Context context, TextInputLayout dateLayout, boolean noFutureDate) {
        this.context = context;
        this.dateLayout = dateLayout;
        this.noFutureDate = noFutureDate;
    }

    @Override
    public void onClick(View v) {
        Calendar today = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The picker's months start at 0.
                dateLayout.getEditText().setText(String.format(Locale.US, "%02d.%02d.%04d", dayOfMonth, month + 1, year));
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        if (noFutureDate) {
            dialog.getDatePicker().setMaxDate(today.getTimeInMillis());
        }
        dialog.show();
    }
}
