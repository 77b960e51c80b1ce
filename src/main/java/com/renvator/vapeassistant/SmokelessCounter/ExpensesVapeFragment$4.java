package com.renvator.vapeassistant.SmokelessCounter;

import android.support.v7.widget.PopupMenu;
import android.view.View;

import com.renvator.vapeassistant.R;

/**
 * Click listener that pops up the custom-year menu anchored to the tapped view.
 */
class ExpensesVapeFragment$4 implements View.OnClickListener {
    final ExpensesVapeFragment this$0;

    ExpensesVapeFragment$4(ExpensesVapeFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View anchor) {
        PopupMenu popup = new PopupMenu(this.this$0.context, anchor);
        popup.a(R.menu.custom_year_menu);
        popup.b(5);
        // Only the change_year item gets a listener; other items in the menu do nothing here.
        popup.getMenu().findItem(R.id.change_year).setOnMenuItemClickListener(new ExpensesVapeFragment$4$1(this));
        popup.c();
    }
}
