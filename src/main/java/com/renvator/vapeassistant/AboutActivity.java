/*
 * Shows the app's name and version, with the drawer, banner and billing of the other screens.
 */
package com.renvator.vapeassistant;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.renvator.vapeassistant.util.AdViewHelper;
import com.renvator.vapeassistant.util.IabHelper;

import java.util.Locale;

public class AboutActivity extends AppCompatActivity implements IabHelper.iAdLoader {
    private DrawerLayout drawerLayout;
    private AdViewHelper adHelper;
    private IabHelper billingHelper;

    @Override
    protected void attachBaseContext(Context newBase) {
        // From API 25 up, a language saved under "lang" in the "lang" preferences that differs
        // from the system's first locale wraps the context; the default is the system language, so
        // nothing saved means no wrap. Example: system "en", saved "de" gives Locale("de").
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Locale systemLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
            String lang = newBase.getSharedPreferences("lang", MODE_PRIVATE)
                    .getString("lang", systemLocale.getLanguage());
            if (!systemLocale.getLanguage().equals(lang)) {
                newBase = CustomContextWrapper.wrapWithLocale(newBase, new Locale(lang));
            }
        }
        super.attachBaseContext(newBase);
    }

    /**
     * Called through IabHelper.iAdLoader; this activity is passed to startSetup as that loader.
     */
    @Override
    public void loadAd() {
        adHelper.loadAd(AdSize.SMART_BANNER);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is shut.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets can rotate here, and the smart banner's size follows the screen width, so a
        // new configuration loads the banner again.
        adHelper.loadAd(AdSize.SMART_BANNER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate inflates anything.
        setTheme(LocaleUtils.theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity_layout);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Created first, because loadAd, onConfigurationChanged, onPause, onResume and onDestroy
        // all use adHelper without a null check.
        adHelper = new AdViewHelper(this, (LinearLayout) findViewById(R.id.aboutLinearLayout));
        drawerLayout = findViewById(R.id.aboutDrawerLayout);
        Toolbar toolbar = findViewById(R.id.about_tool_bar);
        toolbar.setTitle(R.string.about);
        setSupportActionBar(toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        CustomNavigationView navigationView = findViewById(R.id.about_nav_view);
        // Index 6 must match this screen's place in the drawer menu's order.
        navigationView.getMenu().getItem(6).setChecked(true);
        navigationView.setNavigationItemSelectedListener(new NavigationDrawerListener(this, drawerLayout));
        // The own package always exists, so the exception is only logged and the text keeps its
        // layout value.
        try {
            ((TextView) findViewById(R.id.tvVersion)).setText(getString(R.string.version,
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Helper.applyKeepScreenOn(this);
        billingHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingHelper.startSetup(billingHelper, this);
    }

    @Override
    public void onDestroy() {
        adHelper.destroy();
        super.onDestroy();
        // Cleared after disposal so the helper is never disposed twice; a failure there is only
        // logged.
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            billingHelper = null;
        }
    }

    @Override
    public void onPause() {
        adHelper.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner resumes after super.onResume and pauses before super.onPause, mirroring each
        // other.
        adHelper.resume();
    }
}
