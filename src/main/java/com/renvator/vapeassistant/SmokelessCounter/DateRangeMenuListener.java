/*
 * Responds to a click on the total expenses period control by showing a right-aligned popup menu
 * at the clicked view, links its change-period item to the date range dialog, and passes itself
 * along so the later listeners reach the fragment through this object.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.View;

import com.renvator.vapeassistant.R;

class DateRangeMenuListener implements View.OnClickListener {
    final ExpensesVapeFragment fragment;
    DateRangeMenuListener(ExpensesVapeFragment expensesVapeFragment) {
        fragment = expensesVapeFragment;
    }

    @Override
    public void onClick(View v) {
        PopupMenu periodPopupMenu = new PopupMenu(fragment.context, v);
        periodPopupMenu.inflate(R.menu.set_fromto_date_menu);
        periodPopupMenu.setGravity(Gravity.RIGHT);
        periodPopupMenu.getMenu().findItem(R.id.change_period).setOnMenuItemClickListener(new DateRangeItemListener(this));
        periodPopupMenu.show();
    }
}
