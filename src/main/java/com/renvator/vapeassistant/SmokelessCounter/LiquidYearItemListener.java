/*
 * Opens the liquid year dialog when the change-year menu item is chosen. It inflates a custom
 * title and a year-picker body and builds a styled AlertDialog with Yes and Cancel. The picker is
 * passed to a show listener, which attaches the confirm handler once the dialog is visible.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.LinearLayout;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

import com.renvator.vapeassistant.LocaleUtils;
import com.renvator.vapeassistant.R;

class LiquidYearItemListener implements MenuItem.OnMenuItemClickListener {
    final LiquidYearMenuListener owner;
    LiquidYearItemListener(LiquidYearMenuListener liquidYearMenuListener) {
        owner = liquidYearMenuListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        LinearLayout titleLayout = (LinearLayout) owner.fragment.activity.getLayoutInflater().inflate(R.layout.custom_title_ad_set_custom_year, null);
        LinearLayout viewLayout = (LinearLayout) owner.fragment.activity.getLayoutInflater().inflate(R.layout.custom_view_ad_year_selector, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.fragment.context,
                LocaleUtils.alertDialogStyle);
        builder.setCustomTitle(titleLayout);
        builder.setView(viewLayout);
        // Yes receives its real handler after show, so the dialog is closed only when the purchase
        // check passes.
        builder.setPositiveButton(R.string.yes, null);
        builder.setNegativeButton(R.string.cancel, null);
        MaterialNumberPicker yearPicker = (MaterialNumberPicker) viewLayout.findViewById(R.id.yearPickerExpenses);
        Dialog dialog = builder.create();
        dialog.setOnShowListener(new LiquidYearShowListener(this, yearPicker));
        dialog.show();
        // True marks the menu click as handled.
        return true;
    }
}
