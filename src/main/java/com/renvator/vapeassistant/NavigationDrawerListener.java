/*
 * Handles taps on the navigation drawer. It closes the drawer at once, then 270 ms later runs a
 * Runnable that starts the chosen screen with CLEAR_TOP. From the recipes screen, the calculator
 * item instead finishes that screen with a result. When the host is CalculatorActivity, the
 * calculator's shared value map and result table are emptied before leaving, and the calculator is
 * kept. Other hosts are finished after the next screen starts. Tapping an item that is already
 * checked does nothing, except for presets.
 */
package com.renvator.vapeassistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.widget.TableLayout;

import com.renvator.vapeassistant.Recipes.RecipesActivity;
import com.renvator.vapeassistant.SmokelessCounter.ExpensesActivity;

import java.util.concurrent.ConcurrentHashMap;

public class NavigationDrawerListener implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawerLayout;
    /**
     * Set only by the four-argument constructor; null when the two-argument one is used.
     */
    private ConcurrentHashMap<String, Double[]> calculatorValues;
    private TableLayout resultTable;
    private Activity activity;
    /**
     * Shared by the Runnables and overwritten each time one runs.
     */
    private Intent intent;
    /**
     * Never assigned in this class, so it stays false and the recipes-to-calculator result is
     * RESULT_CANCELED.
     */
    private boolean resultOk;

    /**
     * For hosts other than CalculatorActivity. The calculator fields stay null, and the branches
     * that clear them run only for a CalculatorActivity host, so the calculator must use the other
     * constructor.
     */
    public NavigationDrawerListener(Activity activity, DrawerLayout drawerLayout){
        this.activity = activity;
        this.drawerLayout = drawerLayout;
    }

    public NavigationDrawerListener(Activity activity, DrawerLayout drawerLayout, ConcurrentHashMap<String, Double[]> calculatorValues, TableLayout resultTable){
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.calculatorValues = calculatorValues;
        this.resultTable = resultTable;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        Runnable run;
        // Bound to the calling thread's looper, which for a UI callback is the main thread, so the
        // posted Runnable runs there.
        Handler handler = new Handler ();
        // Closed before the switch, so the drawer also closes on ignored taps: a checked item or
        // an unknown id.
        drawerLayout.closeDrawers();

        switch (item.getItemId()){

            case R.id.smokelessCounterItem:
                // A checked item is treated as the screen already shown, so nothing is posted.
                if (item.isChecked()){
                    return false;
                }
                if (activity instanceof CalculatorActivity){
                    calculatorValues.clear();
                    if (resultTable.getChildCount() > 0) {
                        resultTable.removeAllViews();
                    }
                }
                run = new Runnable() {
                    @Override
                    public void run() {
                        intent = new Intent (activity, ExpensesActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        // The calculator stays beneath the new screen; any other host is replaced.
                        if (!(activity instanceof CalculatorActivity)) {
                            activity.finish();
                        }
                    }
                };
                break;

            case R.id.calcItem:
                if (item.isChecked()){
                    return false;
                }
                // From recipes, going back to the calculator means finishing with a result rather
                // than starting a new calculator. The result reaches a caller only if recipes was
                // started for a result, as the presets branch does from the calculator.
                if (activity instanceof RecipesActivity){
                    run = new Runnable() {
                        @Override
                        public void run() {
                            // A local Intent, not the shared field, carrying only the flag.
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.setResult((resultOk ? Activity.RESULT_OK : Activity.RESULT_CANCELED ), intent );
                            activity.finish();
                        }
                    };
                }else {
                    run = new Runnable() {
                        @Override
                        public void run() {
                            intent = new Intent(activity, CalculatorActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    };
                }
                break;

            // This branch has no isChecked test, so tapping presets while on recipes starts
            // RecipesActivity again with CLEAR_TOP and finishes the current one.
            case R.id.presetsItem:
                if (activity instanceof CalculatorActivity){
                    calculatorValues.clear();
                    if (resultTable.getChildCount() > 0) {
                        resultTable.removeAllViews();
                    }
                    run = new Runnable() {
                        @Override
                        public void run() {
                            intent = new Intent(activity, RecipesActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Request code 2 is the code under which the calculator gets back the
                            // result set by the recipes screen.
                            activity.startActivityForResult(intent, 2);
                            if (!(activity instanceof CalculatorActivity)) {
                                activity.finish();
                            }
                        }
                    };
                }else {
                    run = new Runnable() {
                        @Override
                        public void run() {
                            intent = new Intent (activity, RecipesActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                            if (!(activity instanceof CalculatorActivity)) {
                                activity.finish();
                            }
                        }
                    };
                }
                break;

            case R.id.dropsConverter:
                if (item.isChecked()) {
                    return false;
                }
                if (activity instanceof CalculatorActivity){
                    calculatorValues.clear();
                    if (resultTable.getChildCount() > 0) {
                        resultTable.removeAllViews();
                    }
                }
                run = new Runnable() {
                    @Override
                    public void run() {
                        intent = new Intent (activity, ConverterActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        if (!(activity instanceof CalculatorActivity)){
                            activity.finish();
                        }
                    }
                };
                break;

            case R.id.diluent:
                if (item.isChecked()){
                    return false;
                }
                if (activity instanceof CalculatorActivity){
                    calculatorValues.clear();
                    if (resultTable.getChildCount() > 0) {
                        resultTable.removeAllViews();
                    }
                }
                run = new Runnable() {
                    @Override
                    public void run() {
                        intent = new Intent (activity, DiluentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        if (!(activity instanceof CalculatorActivity)) {
                            activity.finish();
                        }
                    }
                };
                break;

            case R.id.ohmslawItem:
                if (item.isChecked()){
                    return false;
                }
                if (activity instanceof CalculatorActivity){
                    calculatorValues.clear();
                    if (resultTable.getChildCount() > 0) {
                        resultTable.removeAllViews();
                    }
                }
                run = new Runnable() {
                    @Override
                    public void run() {
                        intent = new Intent (activity, OhmsLawActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        if (!(activity instanceof CalculatorActivity)) {
                            activity.finish();
                        }
                    }
                };
                break;

            case R.id.aboutItem:
                if (item.isChecked()){
                    return false;
                }
                if (activity instanceof CalculatorActivity){
                    calculatorValues.clear();
                    if (resultTable.getChildCount() > 0) {
                        resultTable.removeAllViews();
                    }
                }
                run = new Runnable() {
                    @Override
                    public void run() {
                        intent = new Intent (activity, AboutActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        if (!(activity instanceof CalculatorActivity)) {
                            activity.finish();
                        }
                    }
                };
                break;

            default:

                // An unknown id returns before anything is posted, so run is assigned on every
                // path that reaches postDelayed.
                return false;
        }

        // The screen switch happens 270 ms after the drawer began closing; the clearing of
        // calculator values above has already happened.
        handler.postDelayed (run,270);

        // Returning false means NavigationView does not show the tapped item as selected.
        return false;
    }

}
