/*
 * Four small nicotine calculators on one screen: the strength and amount of a mix of two liquids,
 * the liquid amount for a dilution, the nicotine concentration of a mix, and the nicotine for a
 * target amount. Each field is watched by its own DiluentTextWatcher of the calculator's mode,
 * which checks the field and shows the result once all fields of the mode are filled.
 */
package com.renvator.vapeassistant;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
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

public class DiluentActivity extends AppCompatActivity implements IabHelper.iAdLoader {
    private DrawerLayout drawerLayout;
    private AdViewHelper adHelper;
    private IabHelper billingHelper;

    @Override
    protected void attachBaseContext(Context newBase) {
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

    @Override
    public void loadAd() {
        adHelper.loadAd(AdSize.SMART_BANNER);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adHelper.loadAd(AdSize.SMART_BANNER);
    }

    /**
     * Fields by mode, in the watcher's order amount, ratio, strength, target: 1 the first liquid's
     * ml and mg/ml, then the second's; 2 the target strength, the nicotine ml and its strength; 3
     * the liquid ml, the nicotine ml and its strength; 4 the liquid ml, the target strength and the
     * nicotine's strength.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(LocaleUtils.theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diluent_activity_layout);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        adHelper = new AdViewHelper(this, (LinearLayout) findViewById(R.id.diluentLinearLayout));
        drawerLayout = findViewById(R.id.diluentDrawerLayout);
        setupToolbar();
        setupNavigation();
        watch(1, R.id.tvMixResult, R.id.tvMixTotal, R.id.tilMixAmount1, R.id.tilMixStrength1,
                R.id.tilMixAmount2, R.id.tilMixStrength2);
        watch(2, R.id.tvDilutionResult, R.id.tvDilutionParts, R.id.tilDilutionTarget,
                R.id.tilDilutionNicotine, R.id.tilDilutionStrength);
        watch(3, R.id.tvConcentrationResult, 0, R.id.tilConcentrationAmount,
                R.id.tilConcentrationNicotine, R.id.tilConcentrationStrength);
        watch(4, R.id.tvNicotineResult, 0, R.id.tilNicotineAmount, R.id.tilNicotineTarget,
                R.id.tilNicotineStrength);
        Helper.applyKeepScreenOn(this);
        billingHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingHelper.startSetup(billingHelper, this);
    }

    @Override
    public void onDestroy() {
        adHelper.destroy();
        super.onDestroy();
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
        adHelper.resume();
    }

    /**
     * Gives each field of a mode its own watcher. Mode 1 reads a target field and shows a second
     * result, mode 2 shows a second result, modes 3 and 4 one result (no second id, 0).
     */
    private void watch(int mode, int resultId, int secondResultId, int... fieldIds) {
        TextInputLayout[] fields = new TextInputLayout[4];
        for (int i = 0; i < fieldIds.length; i++) {
            fields[i] = findViewById(fieldIds[i]);
        }
        TextView result = findViewById(resultId);
        TextView secondResult = secondResultId == 0 ? null : (TextView) findViewById(secondResultId);
        for (int i = 0; i < fieldIds.length; i++) {
            DiluentTextWatcher watcher = mode == 1
                    ? new DiluentTextWatcher(this, fields[i], fields[0], fields[1], fields[2],
                    fields[3], result, secondResult, mode)
                    : mode == 2
                    ? new DiluentTextWatcher(this, fields[i], fields[0], fields[1], fields[2],
                    result, secondResult, mode)
                    : new DiluentTextWatcher(this, fields[i], fields[0], fields[1], fields[2],
                    result, mode);
            fields[i].getEditText().addTextChangedListener(watcher);
        }
    }

    private void setupNavigation() {
        CustomNavigationView navigationView = findViewById(R.id.diluent_nav_view);
        navigationView.getMenu().getItem(5).setChecked(true);
        navigationView.setNavigationItemSelectedListener(new NavigationDrawerListener(this, drawerLayout));
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.diluent_tool_bar);
        toolbar.setTitle(R.string.diluent);
        setSupportActionBar(toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
    }
}
