/*
 * Once the consumables year dialog is on screen, replaces its Yes button's click handler with a
 * confirm listener built from this object and the dialog, so the dialog closes only when that
 * listener calls dismiss.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

class ConsumablesYearShowListener implements DialogInterface.OnShowListener {
    final ConsumablesYearItemListener itemListener;
    final MaterialNumberPicker picker;
    ConsumablesYearShowListener(ConsumablesYearItemListener consumablesYearItemListener, MaterialNumberPicker yearPicker) {
        itemListener = consumablesYearItemListener;
        picker = yearPicker;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ConsumablesYearConfirmListener(this, dialog));
    }
}
