/*
 * Hosts the flavour tabs: a favourites tab followed by one tab per manufacturer, each a fragment
 * in a ViewPager linked to a TabLayout. A local broadcast receiver sets isFlavoursUpdated whenever
 * any fragment sends "flavoursUpdated", and the flag survives recreation through Icepick. Leaving
 * by back or by the toolbar home button returns RESULT_OK with a "flavoursUpdated" extra only if
 * the flag was set. attachBaseContext swaps in the language saved in preferences before resources
 * are loaded.
 */
package com.renvator.vapeassistant.Flavours;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.renvator.vapeassistant.CustomContextWrapper;
import com.renvator.vapeassistant.Helper;
import com.renvator.vapeassistant.LocaleUtils;
import com.renvator.vapeassistant.R;
import com.renvator.vapeassistant.SmokelessCounter.ViewPagerAdapter;

import icepick.Icepick;
import icepick.State;

import java.util.Locale;

public class FavouriteFlavoursActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    /**
     * Package-private rather than private because the Icepick injector reads and writes it
     * directly; false until a broadcast arrives.
     */
    @State boolean isFlavoursUpdated = false;
    private BroadcastReceiver flavoursUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isFlavoursUpdated = true;
        }

    };

    private void setupToolbar() {
        Toolbar toolbar =  findViewById(R.id.favFlavoursToolBar);
        toolbar.setTitle(getString(R.string.flavours));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Tab order follows the addFragment calls, so favourites is index 0 and the manufacturers
     * follow in this order.
     */
    private void setupViewPager() {
        viewPagerAdapter.addFragment(new UsersFlavoursFragment(),getString(R.string.favourites));
        viewPagerAdapter.addFragment(new TPAFragment(),"TPA/TFA");
        viewPagerAdapter.addFragment(new CapellaFragment(),"Capella");
        viewPagerAdapter.addFragment(new FlavourArtFragment(),"FlavourArt");
        viewPagerAdapter.addFragment(new FlavorWestFragment(),"FlavorWest");
        viewPagerAdapter.addFragment(new FlavorahFragment(),"Flavorah");
        viewPagerAdapter.addFragment(new RealFlavorsFragment(),"Real Flavors");
        viewPager.setAdapter(viewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Only on API 25 and up is the saved "lang" preference applied. It defaults to the system
        // language, and the context is wrapped only when the two differ: system "en" with saved
        // "de" gives a context using new Locale("de").
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = Resources.getSystem().getConfiguration().getLocales().get(0);
            } else {
                locale = Resources.getSystem().getConfiguration().locale;
            }
            SharedPreferences sharedPref;
            sharedPref = base.getSharedPreferences("lang", MODE_PRIVATE);
            Context context = base;
            String lang = sharedPref.getString("lang", locale.getLanguage());

            if (!locale.getLanguage().equals(lang)) {
                Locale newLocale = new Locale(lang);
                context = CustomContextWrapper.wrapWithLocale(base, newLocale);
            }
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    public void onBackPressed() {
        // Same result logic as the home case in onOptionsItemSelected; setResult comes before
        // finish so the caller receives it.
        int resultCode = Activity.RESULT_CANCELED;
        Intent intent = new Intent();
        if (isFlavoursUpdated) {
            resultCode = Activity.RESULT_OK;
            intent.putExtra("flavoursUpdated", true);
        }
        setResult(resultCode, intent);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView for views to pick it up;
        // the flag is restored right after super so recreation keeps a pending update.
        setTheme(LocaleUtils.appThemeNoDrawer);
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        setContentView(R.layout.favourite_flavours_activity_layout);
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // Phones are locked to portrait; only tablets may rotate.
        if (!isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Helper.applyKeepScreenOn(this);
        setupToolbar();
        tabLayout = findViewById(R.id.favFlavoursTabLayout);
        viewPager = findViewById(R.id.favFlavoursViewPager);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        setupViewPager();
        // Registered here and unregistered in onDestroy, so updates are caught for the whole
        // activity lifetime, even from tabs off screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(flavoursUpdatedReceiver, new IntentFilter("flavoursUpdated"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores isFlavoursUpdated in outState so the restore in onCreate can read it back.
        Icepick.saveInstanceState(this, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(flavoursUpdatedReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                int resultCode = Activity.RESULT_CANCELED;
                Intent intent = new Intent();
                if (isFlavoursUpdated) {
                    resultCode = Activity.RESULT_OK;
                    intent.putExtra("flavoursUpdated", true);
                }
                setResult(resultCode, intent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
