// Stand-in for com.ericsson.neptune.i18n.I18nLocaleUtil (Ericsson Neptune platform i18n library, not on any
// registry): the locale of the request that the current thread serves (set by LocaleFilter), and the platform's
// default locale (setting neptune.i18n.defaultLocale, e.g. "fr_FR"; default en_US).
package com.ericsson.neptune.i18n;

import java.util.Locale;

public final class I18nLocaleUtil {

    public static final String DEFAULT_LOCALE_SETTING = "neptune.i18n.defaultLocale";

    private static final ThreadLocal<Locale> THREAD_LOCALE = new ThreadLocal<>();

    private I18nLocaleUtil() {
    }

    public static Locale getDefaultLocale() {
        String s = System.getProperty(DEFAULT_LOCALE_SETTING);
        return s == null || s.trim().isEmpty() ? Locale.US : toLocale(s.trim());
    }

    /** The current thread's locale; the default locale when none is set. */
    public static Locale getThreadScopeLocale() {
        Locale l = THREAD_LOCALE.get();
        return l == null ? getDefaultLocale() : l;
    }

    public static void setThreadScopeLocale(Locale locale) {
        if (locale == null) {
            THREAD_LOCALE.remove();
        } else {
            THREAD_LOCALE.set(locale);
        }
    }

    public static void clearThreadScopeLocale() {
        THREAD_LOCALE.remove();
    }

    /** "en_US" or "en-US" to a Locale; "en" to a language-only Locale. */
    public static Locale toLocale(String text) {
        String[] parts = text.replace('-', '_').split("_", 3);
        if (parts.length == 1) {
            return new Locale(parts[0]);
        }
        if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }
}
