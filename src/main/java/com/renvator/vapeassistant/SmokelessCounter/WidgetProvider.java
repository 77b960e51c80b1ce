/*
 * Drives a home-screen widget showing days counted, cigarettes not smoked and money saved, all
 * read from the spSmokelessCounter preferences. Both the system's onUpdate and the app's
 * UPDATE_WIDGET broadcast, handled in onReceive, go through updateWidget, which refreshes the
 * given instances. onEnabled and onDisabled keep an isWidgetEnabled flag in the same preferences.
 * When Helper reports no counter, onEnabled opens ExpensesActivity instead of setting the flag.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.renvator.vapeassistant.Formulas;
import com.renvator.vapeassistant.Helper;
import com.renvator.vapeassistant.R;

public class WidgetProvider extends AppWidgetProvider{
    /**
     * Reassigned from the context in every callback, since a new provider instance may handle each
     * broadcast.
     */
    private SharedPreferences prefs;
    public void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int[] appWidgetIds) {
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_4x1_layout);
        prefs = context.getSharedPreferences("spSmokelessCounter" ,Context.MODE_PRIVATE);

        // When the flag is missing, this call only writes it and leaves the widget's views
        // untouched; the numbers appear from the next update on.
        if (!prefs.contains("isWidgetEnabled")) {
            prefs.edit().putBoolean("isWidgetEnabled", true).apply();
        } else {
            // Settings are stored as strings and parsed as floats, with "0" used when a key is
            // absent; the day count comes from ExpensesCigsFragment.getDaysSince on the same
            // preferences.
            long cigsSaved = Formulas.scaleToLong(Float.parseFloat(prefs.getString("cigsPerDay", "0")),
                    ExpensesCigsFragment.getDaysSince(prefs));
            float moneySaved = Formulas.scaleFloat(
                    Float.parseFloat(prefs.getString("сigsInPack", "0")),
                    Float.parseFloat(prefs.getString("cigsPerDay", "0")),
                    Float.parseFloat(prefs.getString("costOfPack", "0")),
                    ExpensesCigsFragment.getDaysSince(prefs)
            );
            widgetView.setTextViewText(R.id.tvWidgetDays,
                    String.valueOf(ExpensesCigsFragment.getDaysSince(prefs)));
            widgetView.setTextViewText(R.id.tvWidgetCigs, String.valueOf(cigsSaved));
            // Money is rounded to the nearest whole unit for display, so 123.5 shows as 124.
            widgetView.setTextViewText(R.id.tvWidgetMoney, String.valueOf(Math.round(moneySaved)));
            appWidgetManager.updateAppWidget(appWidgetIds, widgetView);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        prefs = context.getSharedPreferences("spSmokelessCounter" ,Context.MODE_PRIVATE);
        // Runs when the last instance is removed; the flag is set to false only if it was ever
        // written.
        if (prefs.contains("isWidgetEnabled")) {
            prefs.edit().putBoolean("isWidgetEnabled", false).apply();
        }
    }

    @Override
    public void onEnabled(Context context) {
        // If Helper reports no counter, the expenses screen is opened with action
        // ACTION_FROM_WIDGET and the flag is left as it is.
        if (Helper.hasSmokelessCounter(context)) {
            super.onEnabled(context);
            prefs = context.getSharedPreferences("spSmokelessCounter", Context.MODE_PRIVATE);
            if (!prefs.contains("isWidgetEnabled") || !prefs.getBoolean("isWidgetEnabled", false)) {
                prefs.edit().putBoolean("isWidgetEnabled", true).apply();
            }
        } else {
            Intent intent = new Intent(context, ExpensesActivity.class);
            intent.setAction("ACTION_FROM_WIDGET");
            // NEW_TASK is needed to start an activity from a non-activity context such as this
            // receiver.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate, onEnabled and the other
        // callbacks; the custom action is handled after that.
        super.onReceive(context, intent);
        if (intent.getAction().equals("UPDATE_WIDGET")) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName widgetComponent = new ComponentName(context.getPackageName(), WidgetProvider.class.getName());
            // Looks up every placed instance of this provider, because the custom broadcast
            // carries no widget ids.
            int[] widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);
            updateWidget(context, appWidgetManager, widgetIds);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateWidget(context, appWidgetManager, appWidgetIds);
    }
}
