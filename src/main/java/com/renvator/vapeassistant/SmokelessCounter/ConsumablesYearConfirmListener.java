/*
 * Handles the Yes button of the consumables year dialog. It reads the picked year, asks the
 * fragment whether any consumables purchases exist for it, and only then stores the year, rebuilds
 * the monthly totals, redraws the consumables chart and closes the dialog. With no purchases a
 * toast appears and the dialog stays open for another pick.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.renvator.vapeassistant.R;

class ConsumablesYearConfirmListener implements View.OnClickListener {
    final ConsumablesYearShowListener showListener;
    final DialogInterface dialog;
    ConsumablesYearConfirmListener(ConsumablesYearShowListener consumablesYearShowListener, DialogInterface alertDialog) {
        showListener = consumablesYearShowListener;
        dialog = alertDialog;
    }

    @Override
    public void onClick(View v) {
        if (showListener.itemListener.owner.fragment.hasExpensesForCategory(showListener.picker.getValue(), ExpensesVapeFragment.CONSUMABLES)) {
            showListener.itemListener.owner.fragment.isCustomDateConsumables = true;
            // Stored before the accumulation call, because that call reads the year back from this
            // field.
            showListener.itemListener.owner.fragment.customYearConsumables = showListener.picker.getValue();
            showListener.itemListener.owner.fragment.resetMonthlyTotals(ExpensesVapeFragment.CONSUMABLES);
            showListener.itemListener.owner.fragment.accumulateMonthlyTotals(true,
                    showListener.itemListener.owner.fragment.customYearConsumables);
            showListener.itemListener.owner.fragment.setupConsumablesChart();
            dialog.dismiss();
            return;
        }
        Toast.makeText(showListener.itemListener.owner.fragment.context, R.string.no_purchases,
                Toast.LENGTH_SHORT).show();
    }
}
