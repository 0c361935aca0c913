package com.jalratix.shopnow.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility methods common to localization.
 */
public class LocaleUtils {
    private static final Set<String> RTL_LANGUAGES;

    static {
        final Set<String> rtl_languages = new HashSet<String>();
        rtl_languages.add("ar"); // Arabic
        rtl_languages.add("dv"); // Divehi
        rtl_languages.add("fa"); // Persian
        rtl_languages.add("ha"); // Hausa
        rtl_languages.add("he"); // Hebrew
        // Hebrew and Yiddish appear under both the current and the older codes that
        // java.util.Locale still reports.
        rtl_languages.add("iw"); // Hebrew
        rtl_languages.add("ji"); // Yiddish
        rtl_languages.add("ps"); // Pashto
        rtl_languages.add("ur"); // Urdu
        rtl_languages.add("yi"); // Yiddish
        RTL_LANGUAGES = Collections.unmodifiableSet(rtl_languages);
    }

    /**
     * A helper method to determine if a given locale uses right-to-left layout.
     *
     * @param language a language code.
     * @return true if the language is a right-to-left language.
     */
    public static boolean isRtlLanguage(String language) {
        if (language == null) {
            return false;
        }

        // Exact, case-sensitive match against bare lowercase codes, so "AR" or "ar-SA" return
        // false.
        return RTL_LANGUAGES.contains(language);
    }
}
