/*
 * Holds the two date input layouts for the range dialog and, once the dialog is shown, swaps the
 * Yes button's click handler for the confirm listener that reads these layouts, so the dialog
 * stays open until that listener dismisses it.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;

class DateRangeShowListener implements DialogInterface.OnShowListener {
    final DateRangeItemListener itemListener;
    final TextInputLayout fromLayout;
    final TextInputLayout toLayout;
    DateRangeShowListener(DateRangeItemListener dateRangeItemListener, TextInputLayout tilFromDate, TextInputLayout tilToDate) {
        itemListener = dateRangeItemListener;
        fromLayout = tilFromDate;
        toLayout = tilToDate;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DateRangeConfirmListener(this, dialog));
    }
}
