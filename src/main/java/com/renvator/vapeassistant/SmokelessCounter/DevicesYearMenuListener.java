/*
 * Responds to a click on the devices chart's year control by showing a right-aligned popup menu at
 * the clicked view, whose change-year item opens the year dialog, and passes this object on so
 * later listeners reach the fragment.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.View;

import com.renvator.vapeassistant.R;

class DevicesYearMenuListener implements View.OnClickListener {
    final ExpensesVapeFragment fragment;
    DevicesYearMenuListener(ExpensesVapeFragment expensesVapeFragment) {
        fragment = expensesVapeFragment;
    }

    @Override
    public void onClick(View v) {
        PopupMenu yearPopupMenu = new PopupMenu(fragment.context, v);
        yearPopupMenu.inflate(R.menu.custom_year_menu);
        yearPopupMenu.setGravity(Gravity.RIGHT);
        yearPopupMenu.getMenu().findItem(R.id.change_year).setOnMenuItemClickListener(new DevicesYearItemListener(this));
        yearPopupMenu.show();
    }
}
