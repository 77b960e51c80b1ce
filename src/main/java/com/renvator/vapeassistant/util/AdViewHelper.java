/*
 * Places a banner ad in a bottom-aligned container inside a given LinearLayout, keeps it hidden
 * until an ad arrives, and retries failed loads on a timer with changing banner sizes. Each loadAd
 * call first tears down the previous AdView and any queued retry through destroy. It then builds a
 * new AdView, picks its ad unit from the hosting activity's class (and, on the expenses screen,
 * from the fragment), and sends a request shaped by a stored consent value. The listener feeds
 * failures back into loadAd through the handler, using the static retryState to pick the next size
 * and delay.
 */
package com.renvator.vapeassistant.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.renvator.vapeassistant.AboutActivity;
import com.renvator.vapeassistant.BackupAndRestoreRecipesActivity;
import com.renvator.vapeassistant.BackupAndRestoreSettingsActivity;
import com.renvator.vapeassistant.CalculatorActivity;
import com.renvator.vapeassistant.ConverterActivity;
import com.renvator.vapeassistant.DiluentActivity;
import com.renvator.vapeassistant.ELRParserActivity;
import com.renvator.vapeassistant.OhmsLawActivity;
import com.renvator.vapeassistant.R;
import com.renvator.vapeassistant.RecipeEditorActivity;
import com.renvator.vapeassistant.Recipes.Categories.CategoryManagerActivity;
import com.renvator.vapeassistant.ResultActivity;
import com.renvator.vapeassistant.SmokelessCounter.ExpensesActivity;
import com.renvator.vapeassistant.SmokelessCounter.ExpensesCigsEditorFragment;
import com.renvator.vapeassistant.SmokelessCounter.ExpensesCigsFragment;
import com.renvator.vapeassistant.SmokelessCounter.ExpensesVapeEditorFragment;
import com.renvator.vapeassistant.SmokelessCounter.ExpensesVapeFragment;

public class AdViewHelper {

    /**
     * Null until the first loadAd; each later loadAd destroys the previous view and replaces it,
     * so pause and resume act only on the newest one.
     */
    private AdView adView;
    /**
     * The only view this helper adds to the caller's layout; it holds the AdView, stays GONE until
     * onAdLoaded and returns to GONE on each failure, so a failing ad takes no space.
     */
    private FrameLayout adContainer;
    private Context context;
    /**
     * Built with the no-argument constructor, so retries run on the Looper of the thread that
     * created the helper.
     */
    private Handler handler;
    private AdListener adListener;
    /**
     * Static, so every helper in the process shares one retry position; the activity constructor
     * resets it to 0, while the fragment constructor leaves it where the last helper put it.
     */
    private static int retryState;
    /**
     * Set only by the fragment constructor and read in loadAd only when the context is an
     * ExpensesActivity; for activity helpers it stays null, and instanceof is false for null.
     */
    private Fragment fragment;

    // setAdView for activities
    public AdViewHelper(Context context, LinearLayout adLayout) {
        this.context = context;

        adContainer = new FrameLayout(this.context);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

        adContainer.setLayoutParams(layout);

        handler = new Handler();

        retryState = 0;

        adContainer.setVisibility(View.GONE);

        adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adContainer.setVisibility(View.GONE);

                // Clears any retry still queued before posting a new one, so at most one delayed
                // loadAd is pending on this handler.
                handler.removeCallbacksAndMessages(null);

                // Retry cycle: states 0, 1 and 2 wait 5000 ms and try the sizes BANNER, LARGE_BANNER and SMART_BANNER in
                // turn; state 3 waits 30000 ms, tries BANNER again and wraps back to 0. A full cycle is
                // 5 + 5 + 5 + 30 = 45 seconds.
                switch (retryState) {
                    case 0:
                        retryState = 1;
                        Log.d("AdFailedErrorCode", "0");
                        handler.postDelayed(() -> loadAd(AdSize.BANNER), 5000);
                        break;
                    case 1:
                        retryState = 2;
                        Log.d("AdFailedErrorCode", "1");
                        handler.postDelayed(() -> loadAd(AdSize.LARGE_BANNER), 5000);
                        break;
                    case 2:
                        retryState = 3;
                        Log.d("AdFailedErrorCode", "2");
                        handler.postDelayed(() -> loadAd(AdSize.SMART_BANNER), 5000);
                        break;
                    case 3:
                        retryState = 0;
                        Log.d("AdFailedErrorCode", "3");
                        handler.postDelayed(() -> loadAd(AdSize.BANNER), 30000);
                        break;
                }
            }

            @Override
            public void onAdLoaded() {
                // retryState is not reset on success, so a later failure continues from the state
                // the cycle had reached.
                adContainer.setVisibility(View.VISIBLE);
            }
        };
        // The container is attached now, but nothing is requested until the caller invokes loadAd.
        adLayout.addView(adContainer);
    }

    // setAdview for fragments
    public AdViewHelper(Context context, LinearLayout adLayout, Fragment fragment) {
        // Same setup as the activity constructor plus the fragment used to choose the expenses ad
        // unit; retryState is left untouched.
        this.context = context;
        adContainer = new FrameLayout(this.context);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

        adContainer.setLayoutParams(layout);
        this.fragment = fragment;
        handler = new Handler();

        adContainer.setVisibility(View.GONE);
        adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adContainer.setVisibility(View.GONE);

                handler.removeCallbacksAndMessages(null);

                // Same four-state cycle as the activity constructor, reading and advancing the
                // shared static retryState.
                switch (retryState) {
                    case 0:
                        retryState = 1;
                        Log.d("AdFailedErrorCode", "0");
                        handler.postDelayed(() -> loadAd(AdSize.BANNER), 5000);
                        break;
                    case 1:
                        retryState = 2;
                        Log.d("AdFailedErrorCode", "1");
                        handler.postDelayed(() -> loadAd(AdSize.LARGE_BANNER), 5000);
                        break;
                    case 2:
                        retryState = 3;
                        Log.d("AdFailedErrorCode", "2");
                        handler.postDelayed(() -> loadAd(AdSize.SMART_BANNER), 5000);
                        break;
                    case 3:
                        retryState = 0;
                        Log.d("AdFailedErrorCode", "3");
                        handler.postDelayed(() -> loadAd(AdSize.BANNER), 30000);
                        break;
                }
            }

            @Override
            public void onAdLoaded() {
                adContainer.setVisibility(View.VISIBLE);
            }
        };
        adLayout.addView(adContainer);
    }

    /**
     * Safe to call before any ad exists because every field is null-checked; loadAd calls it
     * first, which is the case where adView is still null.
     */
    public void destroy() {
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (adView != null) adView.destroy();
        if (adContainer != null) adContainer.removeAllViews();
    }

    /**
     * Rebuilds the ad from scratch at the given size; since destroy runs first, a retry that lands
     * here also cancels any other queued retry.
     */
    public final void loadAd(final AdSize adSize) {
        AppCompatImageView imageView = new AppCompatImageView(context);
        adContainer.addView(imageView);
        destroy();

        adView = new AdView(context);
        adView.setAdSize(adSize);

        // The first matching activity class decides the unit; the order only matters if one of
        // these activities extends another.
        if (context instanceof CalculatorActivity) {
            adView.setAdUnitId("CALCULATOR_AD_UNIT_ID");
        } else if (context instanceof OhmsLawActivity) {
            adView.setAdUnitId("OHMS_LAW_AD_UNIT_ID");
        } else if (context instanceof ConverterActivity) {
            adView.setAdUnitId("CONVERTER_AD_UNIT_ID");
        } else if (context instanceof AboutActivity) {
            adView.setAdUnitId("ABOUT_AD_UNIT_ID");
        } else if (context instanceof BackupAndRestoreRecipesActivity) {
            adView.setAdUnitId("BACKUP_RECIPES_AD_UNIT_ID");
        } else if (context instanceof RecipeEditorActivity) {
            adView.setAdUnitId("RECIPE_EDITOR_AD_UNIT_ID");
        } else if (context instanceof DiluentActivity) {
            adView.setAdUnitId("DILUENT_AD_UNIT_ID");
        } else if (context instanceof CategoryManagerActivity) {
            adView.setAdUnitId("CATEGORY_MANAGER_AD_UNIT_ID");
        } else if (context instanceof BackupAndRestoreSettingsActivity) {
            adView.setAdUnitId("BACKUP_SETTINGS_AD_UNIT_ID");
        } else if (context instanceof ResultActivity) {
            adView.setAdUnitId("RESULT_AD_UNIT_ID");
        } else if (context instanceof ELRParserActivity) {
            adView.setAdUnitId("ELR_PARSER_AD_UNIT_ID");
        } else if (context instanceof ExpensesActivity) {
            // These are separate ifs rather than else-if, so if the fragment matched more than one
            // type, the last match would set the unit.
            if (fragment instanceof ExpensesVapeEditorFragment)
                adView.setAdUnitId("EXPENSES_VAPE_EDITOR_AD_UNIT_ID");

            if (fragment instanceof ExpensesCigsEditorFragment)
                adView.setAdUnitId("EXPENSES_CIGS_EDITOR_AD_UNIT_ID");

            if (fragment instanceof ExpensesVapeFragment)
                adView.setAdUnitId("EXPENSES_VAPE_AD_UNIT_ID");

            if (fragment instanceof ExpensesCigsFragment)
                adView.setAdUnitId("EXPENSES_CIGS_AD_UNIT_ID");
        }
        // Attaching the listener is what starts the retry cycle and the show/hide of the
        // container.
        adView.setAdListener(adListener);

        adContainer.addView(adView);

        // Consent is read from a private preferences file named gdpr, under a key taken from a
        // string resource.
        SharedPreferences sharedPreferences = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);

        AdRequest adRequest;

        if (sharedPreferences.contains(context.getString(R.string.gdpr_preference))) {

            // Only the value 2 changes the request: it adds the AdMob npa extra set to "1", asking
            // for non-personalized ads. Values 3 and 4, any other value, and a missing key in the
            // else branch all send a plain request.
            switch (sharedPreferences.getInt(context.getString(R.string.gdpr_preference), 0)) {
                case 2: {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");

                    AdRequest.Builder nonPersonalBuilder = new AdRequest.Builder();
                    nonPersonalBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    adRequest = nonPersonalBuilder.build();
                    adView.loadAd(adRequest);
                    return;
                }
                case 3:
                case 4: {
                    adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                    return;
                }
                default:
                    adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
            }
        } else {
            adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Does nothing until the first loadAd has created an AdView.
     */
    public final void pause() {
        if (adView != null) adView.pause();
    }

    public final void resume() {
        if (adView != null) adView.resume();
    }
}
