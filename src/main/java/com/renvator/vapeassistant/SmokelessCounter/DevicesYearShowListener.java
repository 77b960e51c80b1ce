/*
 * Once the devices year dialog is showing, gives its Yes button a confirm listener built with this
 * object and the dialog, so the dialog only closes when that listener calls dismiss.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

class DevicesYearShowListener implements DialogInterface.OnShowListener {
    final DevicesYearItemListener itemListener;
    final MaterialNumberPicker picker;
    DevicesYearShowListener(DevicesYearItemListener devicesYearItemListener, MaterialNumberPicker materialNumberPicker) {
        itemListener = devicesYearItemListener;
        picker = materialNumberPicker;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DevicesYearConfirmListener(this, dialog));
    }
}
