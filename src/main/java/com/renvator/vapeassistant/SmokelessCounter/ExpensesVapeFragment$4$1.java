package com.renvator.vapeassistant.SmokelessCounter;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.LinearLayout;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

import com.renvator.vapeassistant.LocaleUtils;
import com.renvator.vapeassistant.R;

/**
 * Menu listener for the year-change item; it opens a dialog with a custom title and a year picker,
 * both inflated from the owning fragment's activity.
 */
class ExpensesVapeFragment$4$1 implements MenuItem.OnMenuItemClickListener {
    final ExpensesVapeFragment$4 this$1;

    ExpensesVapeFragment$4$1(ExpensesVapeFragment$4 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        LinearLayout customTitle = (LinearLayout) this.this$1.this$0.activity.getLayoutInflater().inflate(R.layout.custom_title_ad_set_custom_year, null);
        LinearLayout customView = (LinearLayout) this.this$1.this$0.activity.getLayoutInflater().inflate(R.layout.custom_view_ad_year_selector, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.this$1.this$0.context, LocaleUtils.alertDialogStyle);
        builder.a(customTitle);
        builder.b(customView);
        // Both buttons get a null listener here, so tapping either just closes the dialog; any
        // year handling is wired after show.
        builder.c(R.string.yes, null);
        builder.a(R.string.cancel, null);
        final MaterialNumberPicker myPicker = (MaterialNumberPicker) customView.findViewById(R.id.yearPickerExpenses);
        Dialog alertDialog = builder.a();
        // The picker is handed to the show listener because the dialog's buttons only exist once
        // it is shown.
        alertDialog.setOnShowListener(new ExpensesVapeFragment$4$1$1(this, myPicker));
        alertDialog.show();
        // Returning true marks the click as consumed.
        return true;
    }
}
