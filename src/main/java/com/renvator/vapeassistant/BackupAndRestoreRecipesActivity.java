package com.renvator.vapeassistant;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.renvator.vapeassistant.util.AdViewHelper;
import com.renvator.vapeassistant.util.IabHelper;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Backs up the saved recipes, every userpreset_*.xml of the app's shared_prefs, into one folder
 * of the app's external files dir (no storage permission needed), and copies them back on
 * restore. The recipes screen starts it for result 4 with extra isFilesExist; RESULT_OK after a
 * backup or a restore makes that screen reload its list.
 */
public class BackupAndRestoreRecipesActivity extends AppCompatActivity implements IabHelper.iAdLoader {
    private File presetsDir, backupDir;
    private AdViewHelper adHelper;
    private IabHelper billingHelper;

    /**
     * From API 25 up, a language stored in "lang" that differs from the system language wraps the
     * context with that locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Locale locale = Resources.getSystem().getConfiguration().getLocales().get(0);
            String lang = newBase.getSharedPreferences("lang", MODE_PRIVATE).getString("lang", locale.getLanguage());
            if (!locale.getLanguage().equals(lang)) {
                newBase = CustomContextWrapper.wrapWithLocale(newBase, new Locale(lang));
            }
        }
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(LocaleUtils.appThemeNoDrawer);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_recipes_activity_layout);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Helper.applyKeepScreenOn(this);
        Toolbar toolbar = findViewById(R.id.backup_recipes_tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        presetsDir = new File("data/data/com.renvator.vapeassistant/shared_prefs/");
        backupDir = new File(getExternalFilesDir(null), "recipes_backup");
        // With no recipes there is nothing to back up.
        if (!getIntent().getBooleanExtra("isFilesExist", false)) {
            findViewById(R.id.btnBackupRecipes).setVisibility(View.GONE);
        }
        adHelper = new AdViewHelper(this, (LinearLayout) findViewById(R.id.backupRecipesLinearLayout));
        billingHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingHelper.startSetup(billingHelper, this);
    }

    private static File[] listRecipes(File dir) {
        File[] recipes = dir.listFiles((folder, name) -> name.startsWith("userpreset_") && name.endsWith(".xml"));
        return recipes == null ? new File[0] : recipes;
    }

    /** A new backup replaces the previous one. */
    public void onBackupClick(View view) {
        try {
            FileUtils.deleteDirectory(backupDir);
            for (File recipe : listRecipes(presetsDir)) {
                FileUtils.copyFileToDirectory(recipe, backupDir);
            }
            Toast.makeText(this, R.string.recipes_backed_up, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the backed-up recipes over the ones of the same name. Each copy gets a new date, so
     * opening it with MODE_MULTI_PROCESS makes a recipe the app already holds in memory reload
     * from the file.
     */
    public void onRestoreClick(View view) {
        File[] backup = listRecipes(backupDir);
        if (backup.length == 0) {
            Toast.makeText(this, R.string.no_recipes_backup, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            for (File recipe : backup) {
                FileUtils.copyFileToDirectory(recipe, presetsDir, false);
                String fileName = recipe.getName();
                getSharedPreferences(fileName.substring(0, fileName.length() - 4), MODE_MULTI_PROCESS);
            }
            setResult(RESULT_OK);
            finish();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void loadAd() {
        adHelper.loadAd(AdSize.SMART_BANNER);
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

    @Override
    public void onDestroy() {
        adHelper.destroy();
        super.onDestroy();
        try {
            billingHelper.dispose();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }
}
