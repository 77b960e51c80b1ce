/*
 * Builds and shows the from/to date dialog when the change-period menu item is picked. A custom
 * title and body are inflated into a styled AlertDialog with Yes and Cancel. Each date field's
 * click is handled by an OnSetDateClickListener for that field. Both fields then go to a show
 * listener, which attaches the confirm handler once the dialog is visible.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.app.Dialog;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.renvator.vapeassistant.LocaleUtils;
import com.renvator.vapeassistant.OnSetDateClickListener;
import com.renvator.vapeassistant.R;

class DateRangeItemListener implements MenuItem.OnMenuItemClickListener {
    final DateRangeMenuListener owner;
    DateRangeItemListener(DateRangeMenuListener dateRangeMenuListener) {
        owner = dateRangeMenuListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        LinearLayout titleLayout = (LinearLayout) owner.fragment.activity.getLayoutInflater().inflate(R.layout.custom_title_ad_set_tofrom_date, null);
        LinearLayout viewLayout = (LinearLayout) owner.fragment.activity.getLayoutInflater().inflate(R.layout.custom_view_ad_set_tofrom_date, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.fragment.context,
                LocaleUtils.alertDialogStyle);
        builder.setCustomTitle(titleLayout);
        builder.setView(viewLayout);
        // Yes gets its real handler after show, so a missing field or an empty result keeps the
        // dialog open instead of closing it.
        builder.setPositiveButton(R.string.yes, null);
        builder.setNegativeButton(R.string.cancel, null);
        TextInputLayout fromDateLayout = (TextInputLayout) viewLayout.findViewById(R.id.tilFromDate);
        fromDateLayout.getEditText().setOnClickListener(new OnSetDateClickListener(owner.fragment.context, fromDateLayout,
                false));
        TextInputLayout toDateLayout = (TextInputLayout) viewLayout.findViewById(R.id.tilToDate);
        toDateLayout.getEditText().setOnClickListener(new OnSetDateClickListener(owner.fragment.context, toDateLayout,
                false));
        Dialog dialog = builder.create();
        dialog.setOnShowListener(new DateRangeShowListener(this, fromDateLayout, toDateLayout));
        dialog.show();
        // True consumes the menu click.
        return true;
    }
}
