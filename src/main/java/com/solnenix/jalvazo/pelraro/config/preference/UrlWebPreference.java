package com.solnenix.jalvazo.pelraro.config.preference;

import app.util.ConversionUtils;
import app.util.PasswordPatterns;
import app.util.ToastHelper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;

/**
 * Preference that shows a Web page in the preference {@link Activity}.
 */
public final class UrlWebPreference extends ActivityWidgetPreference {

    //region Fields
    /**
     * The web page URL corresponding to the preference.
     */
    private final String url;
    //endregion

    //region Construction
    /**
     * Creates a new instance.
     * @param activity An instance of {@link Activity}.
     * @param schemaProperty An instance of {@link WidgetSettingsSchemaProperty} corresponding to the preference.
     */
    public UrlWebPreference(@NonNull final Activity activity,
                            @NonNull final WidgetSettingsSchemaProperty schemaProperty) {
        super(activity);
        // Null when the schema property has no "url" entry.
        this.url = ConversionUtils.toStringOrNull(schemaProperty.get("url"));
    }
    //endregion

    //region ActivityPreference Implementation
    @Override
    protected void startPreferenceActivity(@NonNull final Activity activity, @NonNull final ActivityPreferenceData data) {
        // Checked before the pattern match, because Pattern.matcher throws on a null input.
        if (TextUtils.isEmpty(this.url)) {
            ToastHelper.getInstance().showText(activity, "\"url\" was not set by developer", Toast.LENGTH_SHORT);
            return;
        }

        // A malformed URL shows a toast and the page is never opened.
        if (!PasswordPatterns.urlPattern.matcher(this.url).matches()) {
            ToastHelper.getInstance().showText(activity, "\"url\" is invalid: " + this.url, Toast.LENGTH_LONG);
            return;
        }

        final Intent intent = new Intent(activity, WebPageWidgetPreferenceActivity.class);
        // The keys are literal strings, so renaming one changes what the started activity
        // receives.
        intent.putExtra("url", this.url);
        intent.putExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA", data);
        activity.startActivity(intent);
    }
    //endregion
}
