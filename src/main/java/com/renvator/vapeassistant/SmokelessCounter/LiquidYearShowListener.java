/*
 * Once the liquid year dialog is showing, gives its Yes button a confirm listener built with this
 * object and the dialog, so the dialog closes only when that listener dismisses it.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

class LiquidYearShowListener implements DialogInterface.OnShowListener {
    final LiquidYearItemListener itemListener;
    final MaterialNumberPicker picker;
    LiquidYearShowListener(LiquidYearItemListener liquidYearItemListener, MaterialNumberPicker materialNumberPicker) {
        itemListener = liquidYearItemListener;
        picker = materialNumberPicker;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new LiquidYearConfirmListener(this, dialog));
    }
}
