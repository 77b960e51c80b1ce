/*
 * Validates and applies a custom date range for the total expenses view. On Yes it requires text
 * in both date fields, parses both with the editor's shared date formatter and asks greenDAO for
 * purchases in that range. If any exist, the two strings are stored on the fragment, the range is
 * loaded and the custom-total flag is set before the dialog closes; an empty result only shows a
 * toast and leaves the dialog open.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.renvator.vapeassistant.Databases.PurchaseModelDao;
import com.renvator.vapeassistant.R;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

class DateRangeConfirmListener implements View.OnClickListener {
    final DateRangeShowListener showListener;
    final DialogInterface dialog;
    DateRangeConfirmListener(DateRangeShowListener dateRangeShowListener, DialogInterface alertDialog) {
        showListener = dateRangeShowListener;
        dialog = alertDialog;
    }

    @Override
    public void onClick(View v) {
        // The toast appears when either the start or the end field is empty, so both must be
        // filled to continue.
        if (showListener.fromLayout.getEditText().getText().toString().isEmpty() &&
                showListener.fromLayout.getEditText().getText().toString().isEmpty() ||
                showListener.toLayout.getEditText().getText().toString().isEmpty() &&
                        showListener.toLayout.getEditText().getText().toString().isEmpty()) {
            Toast.makeText(showListener.itemListener.owner.fragment.context, R.string.Fill_in_all__necessary_data,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Date dateFrom = null;
        Date dateTo = null;
        try {
            dateFrom = ExpensesVapeEditorFragment.dateFormatter.parse(showListener.fromLayout.getEditText().getText().toString());
            dateTo = ExpensesVapeEditorFragment.dateFormatter.parse(showListener.toLayout.getEditText().getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        QueryBuilder purchaseModelQueryBuilder = showListener.itemListener.owner.fragment.purchaseDao.queryBuilder();
        // Filters purchases whose date lies between the start of the first day and the end of the
        // last one.
        purchaseModelQueryBuilder.where(PurchaseModelDao.Properties.PurchaseDate.between(dateFrom.getTime(), dateTo.getTime() + 86399999));
        List totalExpensesList = purchaseModelQueryBuilder.list();
        if (totalExpensesList.size() > 0) {
            // The raw field text, not the parsed dates, is kept on the fragment and handed to the
            // range loader; the custom-total flag is set only after the load.
            showListener.itemListener.owner.fragment.savedDateFrom = showListener.fromLayout.getEditText().getText().toString();
            showListener.itemListener.owner.fragment.savedDateTo = showListener.toLayout.getEditText().getText().toString();
            showListener.itemListener.owner.fragment.loadCustomDateRange(showListener.itemListener.owner.fragment.savedDateFrom,
                    showListener.itemListener.owner.fragment.savedDateTo);
            showListener.itemListener.owner.fragment.isCustomDateTotal = true;
            dialog.dismiss();
        } else {
            Toast.makeText(showListener.itemListener.owner.fragment.context, R.string.no_purchases,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
