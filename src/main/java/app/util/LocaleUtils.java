/*
 * Sets a locale on the given Configuration in place, delegating to a private nested helper that
 * calls Configuration.setLocale.
 */
package app.util;

import android.content.res.Configuration;

import java.util.Locale;

public abstract class LocaleUtils {

    public static void setLocale(final Configuration configuration, final Locale locale) {
        LocaleSetter.setLocale(configuration, locale);
    }

    private static abstract class LocaleSetter {

        public static void setLocale(final Configuration configuration, final Locale locale) {
            configuration.setLocale(locale);
        }
    }
}
