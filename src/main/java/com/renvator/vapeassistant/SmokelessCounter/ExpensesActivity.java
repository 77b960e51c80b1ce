/*
 * Screen with two tabs, vape and cigarettes, that the toolbar's editData item switches between
 * editor fragments and totals fragments. On start the pager always shows the editors. menuItemName
 * holds the item's current label and survives recreation through Icepick, and onPrepareOptionsMenu
 * reapplies it. onCreate must find drawerLayout and get inputMethodManager before setupToolbar,
 * because the drawer toggle and the navigation listener both use them. attachBaseContext can
 * replace the base context with one that uses the language saved in preferences.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.renvator.vapeassistant.CustomContextWrapper;
import com.renvator.vapeassistant.Helper;
import com.renvator.vapeassistant.LocaleUtils;
import com.renvator.vapeassistant.NavigationDrawerListener;
import com.renvator.vapeassistant.R;

import icepick.Icepick;
import icepick.State;

import java.util.Locale;

public class ExpensesActivity extends AppCompatActivity {


    /**
     * Label of the editData menu item, which names the mode it switches to. It stays null until
     * the first toggle, and while it is null the menu keeps the title chosen in
     * onCreateOptionsMenu.
     */
    @State
    String menuItemName;


    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    private DrawerLayout drawerLayout;
    private InputMethodManager inputMethodManager;
    /**
     * Kept so that setupViewPager can check the launch action.
     */
    private Intent intent;

    private void setupNavigationView() {
        NavigationView navigationView = findViewById(R.id.expensesNavView);
        // Marks the fourth drawer entry as this screen, so this depends on the order of the drawer
        // menu.
        navigationView.getMenu().getItem(3).setChecked(true);
        navigationView.setNavigationItemSelectedListener(new NavigationDrawerListener(this, drawerLayout));
    }


    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.smokeless_counter));
        setSupportActionBar(toolbar);

        // Hides the soft keyboard both when the drawer opens and when it closes, so a keyboard
        // left open from an editor field does not cover the drawer or the page.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                inputMethodManager.hideSoftInputFromWindow(toolbar.getWindowToken(), 0);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                inputMethodManager.hideSoftInputFromWindow(toolbar.getWindowToken(), 0);
            }
        };
        drawerLayout.addDrawerListener(toggle);
        // Matches the hamburger icon to the drawer's current open or closed state.
        toggle.syncState();
    }

    @SuppressLint("InflateParams")
    private void setupViewPager() {
        // The activity always starts in editor mode. In onCreateOptionsMenu the first page is then
        // an editor fragment, neither instanceof check matches, and the item reads "totals".
        viewPagerAdapter.addFragment(new ExpensesVapeEditorFragment(), getString(R.string.vape));
        viewPagerAdapter.addFragment(new ExpensesCigsEditorFragment(), getString(R.string.cigarettes));
        viewPager.setAdapter(viewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // The nested if is the whole body. The dialog appears only when the activity was launched
        // with action "ACTION_FROM_WIDGET" and Helper.hasSmokelessCounter is false.
        if (intent.getAction() != null && intent.getAction().equals("ACTION_FROM_WIDGET"))
            if (!Helper.hasSmokelessCounter(this)) {

                // Inflated with a null root because the dialog supplies the parent, which is why
                // the InflateParams warning is suppressed.
                LinearLayout titleLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.custom_title_ad_setup_widget, null);
                LinearLayout viewLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.custom_view_ad_setup_widget, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this, LocaleUtils.alertDialogStyle);
                builder.setCustomTitle(titleLayout);
                builder.setView(viewLayout);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // This runs only on API 25 and up. The saved "lang" preference defaults to the system
        // language, so with nothing saved no wrapping happens. For example, if the system language
        // is "en" and "ru" is saved, the context is wrapped with Locale("ru").
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                locale = Resources.getSystem().getConfiguration().getLocales().get(0);
            else
                locale = Resources.getSystem().getConfiguration().locale;
            SharedPreferences preferences = newBase.getSharedPreferences("lang", MODE_PRIVATE);
            String localeName = preferences.getString("lang", locale.getLanguage());
            if (!locale.getLanguage().equals(localeName))
                newBase = CustomContextWrapper.wrapWithLocale(newBase, new Locale(localeName));
        }
        super.attachBaseContext(newBase);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to every view inflated
        // afterwards.
        setTheme(LocaleUtils.theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expenses_activity_layout);
        intent = getIntent();
        // Restores menuItemName. On first launch savedInstanceState is null and the injector
        // leaves the field as it is.
        Icepick.restoreInstanceState(this,savedInstanceState);
        // Only non-tablet devices are locked to portrait.
        if (!getResources().getBoolean(R.bool.isTablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        drawerLayout = findViewById(R.id.expensesDrawerLayout);
        tabLayout = findViewById(R.id.tablayout);
        viewPager = findViewById(R.id.viewpager);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setOffscreenPageLimit(0);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        Helper.applyKeepScreenOn(this);
        setupToolbar();
        setupNavigationView();
        setupViewPager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu_counter, menu);

        // The title follows the current first page. Totals content, or its empty placeholder,
        // offers "editor", and anything else offers "totals".
        if ((viewPagerAdapter.getItem(0) instanceof ExpensesVapeFragment) || (viewPagerAdapter.getItem(0) instanceof EmptyFragment)) {
            menu.findItem(R.id.editData).setTitle(getString(R.string.editor));
        } else {
            menu.findItem(R.id.editData).setTitle(getString(R.string.totals));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.editData) {
            // Modes are told apart by comparing the item's title text. Going to totals shows a
            // summary fragment for each tab, or EmptyFragment when Helper reports no purchases or
            // no smokeless counter data.
            if (item.getTitle().toString().equals(getString(R.string.totals))) {
                viewPagerAdapter.clear();
                item.setTitle(getString(R.string.editor));
                // Stored so that, after recreation, onPrepareOptionsMenu restores this label.
                menuItemName = getString(R.string.editor);
                if (Helper.hasPurchases(this))
                    viewPagerAdapter.addFragment(new ExpensesVapeFragment(), getString(R.string.vape));
                else
                    viewPagerAdapter.addFragment(new EmptyFragment(), getString(R.string.vape));
                if (Helper.hasSmokelessCounter(this))
                    viewPagerAdapter.addFragment(new ExpensesCigsFragment(), getString(R.string.cigarettes));
                else
                    viewPagerAdapter.addFragment(new EmptyFragment(), getString(R.string.cigarettes));
            } else {
                viewPagerAdapter.clear();
                item.setTitle(getString(R.string.totals));
                menuItemName = getString(R.string.totals);
                viewPagerAdapter.addFragment(new ExpensesVapeEditorFragment(), getString(R.string.vape));
                viewPagerAdapter.addFragment(new ExpensesCigsEditorFragment(), getString(R.string.cigarettes));
            }
            // Setting the adapter again makes the pager rebuild its pages from the refilled
            // fragment list.
            viewPager.setAdapter(viewPagerAdapter);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Closes the keyboard that an editor field may have left open.
            imm.hideSoftInputFromWindow(tabLayout.getWindowToken(), 0);
        }
        // Returns true for every item, including items other than editData.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menuItemName != null)
            menu.findItem(R.id.editData).setTitle(menuItemName);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // menuItemName is written into outState before the superclass saves its own state.
        Icepick.saveInstanceState(this,outState);
        super.onSaveInstanceState(outState);
    }
}
