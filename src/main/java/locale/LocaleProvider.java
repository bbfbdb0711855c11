/*
 * Reads the primary system locale from Resources.getSystem(). It uses the locale list on API 24
 * and later and the deprecated single field before that. A null result falls back to the JVM
 * default. getInstance makes the same call.
 */
package locale;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * The locale the app formats and requests content in: the user's system locale. It is read from
 * the system configuration rather than Locale.getDefault(), which the activities overwrite.
 */
public final class LocaleProvider {

    private LocaleProvider() {
    }

    public static Locale getLocale() {
        final Configuration configuration = Resources.getSystem().getConfiguration();
        final Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Index 0 is the user's first preferred locale.
            locale = configuration.getLocales().get(0);
        } else {
            //noinspection deprecation
            locale = configuration.locale;
        }
        return locale != null ? locale : Locale.getDefault();
    }

    public static Locale getInstance() {
        return getLocale();
    }
}
