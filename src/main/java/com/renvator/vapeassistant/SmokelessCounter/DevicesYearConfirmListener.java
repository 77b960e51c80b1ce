/*
 * Applies a picked year to the devices chart when Yes is pressed in the devices year dialog. The
 * fragment first checks for devices purchases in that year. If some exist, the year and custom
 * flag are stored, monthly totals are reset and rebuilt for it, the devices chart is set up again
 * and the dialog is dismissed; otherwise a toast reports no purchases and the dialog remains.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.renvator.vapeassistant.R;

class DevicesYearConfirmListener implements View.OnClickListener {
    final DevicesYearShowListener showListener;
    final DialogInterface dialog;
    DevicesYearConfirmListener(DevicesYearShowListener devicesYearShowListener, DialogInterface alertDialog) {
        showListener = devicesYearShowListener;
        dialog = alertDialog;
    }

    @Override
    public void onClick(View v) {
        if (showListener.itemListener.owner.fragment.hasExpensesForCategory(showListener.picker.getValue(), ExpensesVapeFragment.DEVICES)) {
            showListener.itemListener.owner.fragment.isCustomDateDevices = true;
            // Set before accumulating, since that call reads the year from this field.
            showListener.itemListener.owner.fragment.customYearDevices = showListener.picker.getValue();
            showListener.itemListener.owner.fragment.resetMonthlyTotals(ExpensesVapeFragment.DEVICES);
            showListener.itemListener.owner.fragment.accumulateMonthlyTotals(true,
                    showListener.itemListener.owner.fragment.customYearDevices);
            showListener.itemListener.owner.fragment.setupDeviceChart();
            dialog.dismiss();
            return;
        }
        Toast.makeText(showListener.itemListener.owner.fragment.context, R.string.no_purchases,
                Toast.LENGTH_SHORT).show();
    }
}
