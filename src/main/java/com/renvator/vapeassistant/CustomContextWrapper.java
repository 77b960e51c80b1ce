package com.renvator.vapeassistant;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/** Gives a screen resources in the language the user chose instead of the system one. */
public class CustomContextWrapper extends ContextWrapper {

    private CustomContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrapWithLocale(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return new CustomContextWrapper(context.createConfigurationContext(configuration));
    }
}
