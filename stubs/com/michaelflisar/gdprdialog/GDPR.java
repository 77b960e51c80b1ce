package com.michaelflisar.gdprdialog;

import android.content.Context;

/**
 * Stand-in for the GDPR consent dialog library, which no registry serves. The app only
 * initialises it on start; this stand-in stores no consent, so the ads helper finds none and
 * builds a plain request.
 */
public class GDPR {
    private static final GDPR INSTANCE = new GDPR();

    public static GDPR getInstance() {
        return INSTANCE;
    }

    public GDPR init(Context context) {
        return this;
    }
}
