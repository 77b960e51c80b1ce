package com.renvator.vapeassistant.util;

import android.content.Context;

/**
 * Stand-in for the in-app billing helper (the Play billing service is not rebuilt). It answers
 * unpaid: the "remove ads" purchase is never found, so setup always hands on to the screen's ad
 * loader.
 */
public class IabHelper {

    /** A screen that shows a banner when ads have not been removed. */
    public interface iAdLoader {
        void loadAd();
    }

    /** Thrown by dispose() while an asynchronous billing operation is running. */
    public static class IabAsyncInProgressException extends Exception {
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Looks up the "remove ads" purchase; as it is never there, the banner is loaded. */
    public void startSetup(IabHelper iabHelper, iAdLoader adLoader) {
        adLoader.loadAd();
    }

    public void dispose() throws IabAsyncInProgressException {
    }
}
