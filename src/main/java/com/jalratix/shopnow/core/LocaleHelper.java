package com.jalratix.shopnow.core;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleHelper {
    /**
     * Returns a context whose resources use the given language; the given context is left as it
     * is. As in Manager.applyLocale, an empty code or "default" selects the device locale, and
     * anything else becomes a language-only Locale, e.g. "ar" becomes new Locale("ar").
     */
    public static Context setLocale(Context context, String languageCode) {
        Locale locale;
        if (TextUtils.isEmpty(languageCode) || languageCode.equals("default")) {
            locale = Locale.getDefault();
        } else {
            locale = new Locale(languageCode);
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
