/*
 * Applies a picked year to the liquid chart when Yes is pressed in the liquid year dialog. The
 * fragment first checks whether liquid purchases exist in that year. If so, the custom flag and
 * year are stored, monthly totals are reset and rebuilt, the liquid chart is set up again and the
 * dialog closes; if not, a toast reports no purchases and the dialog stays.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.renvator.vapeassistant.R;

class LiquidYearConfirmListener implements View.OnClickListener {
    final LiquidYearShowListener showListener;
    final DialogInterface dialog;
    LiquidYearConfirmListener(LiquidYearShowListener liquidYearShowListener, DialogInterface alertDialog) {
        showListener = liquidYearShowListener;
        dialog = alertDialog;
    }

    @Override
    public void onClick(View v) {
        if (showListener.itemListener.owner.fragment.hasExpensesForCategory(showListener.picker.getValue(), ExpensesVapeFragment.LIQUID)) {
            showListener.itemListener.owner.fragment.isCustomDateLiquid = true;
            // Must be set before the accumulation call, which reads this field.
            showListener.itemListener.owner.fragment.customYearLiquid = showListener.picker.getValue();
            showListener.itemListener.owner.fragment.resetMonthlyTotals(ExpensesVapeFragment.LIQUID);
            showListener.itemListener.owner.fragment.accumulateMonthlyTotals(true,
                    showListener.itemListener.owner.fragment.customYearLiquid);
            showListener.itemListener.owner.fragment.setupLiquidChart();
            dialog.dismiss();
            return;
        }
        Toast.makeText(showListener.itemListener.owner.fragment.context, R.string.no_purchases,
                Toast.LENGTH_SHORT).show();
    }
}
