/*
 * Shows and edits an AppFigures sign-in setting for a widget. The constructor reads the client key
 * and secret directly from the schema property. startPreferenceActivity checks that the property
 * is an object of class appfigures_auth and that both credentials are set, then opens the login
 * activity with them and the preference data as extras. When the stored value changes, the summary
 * reports whether both OAuth token parts are present.
 */
package com.solnenix.jalvazo.pelraro.config.appfigures;

import app.util.ConversionUtils;
import app.util.ToastHelper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;

import java.util.Map;

public final class AppFiguresAuthWidgetPreference extends ActivityWidgetPreference {

    /**
     * Both come from the schema property and may be null; startPreferenceActivity will not launch
     * while either is empty.
     */
    private final String clientKey;
    private final String clientSecret;

    public AppFiguresAuthWidgetPreference(Activity activity, WidgetSettingsSchemaProperty schemaProperty) {
        super(activity);
        clientKey = ConversionUtils.toStringOrNull(schemaProperty.get("_client_key"));
        clientSecret = ConversionUtils.toStringOrNull(schemaProperty.get("_client_secret"));
    }

    @Override
    protected void onValueChanged(Object value) {
        // Routes the generic callback to the map overload; the stored value is expected to be a
        // map or null.
        onValueChanged((Map<String, Object>) value);
    }

    @Override
    protected void startPreferenceActivity(Activity activity, ActivityPreferenceData data) {
        // A schema mismatch throws, as a programming error, while missing credentials only show a
        // toast and return.
        if (!"object".equals(data.schemaProperty.getType())) {
            throw new RuntimeException("Property type is not OBJECT");
        }
        if (!"appfigures_auth".equals(data.schemaProperty.getObjectClass())) {
            throw new RuntimeException("Property class is not APPFIGURES_AUTH");
        }
        if (TextUtils.isEmpty(clientKey)) {
            ToastHelper.getInstance().showText(activity, "\"_client_key\" was not set by developer", Toast.LENGTH_LONG);
            return;
        }
        if (TextUtils.isEmpty(clientSecret)) {
            ToastHelper.getInstance().showText(activity, "\"_client_secret\" was not set by developer", Toast.LENGTH_LONG);
            return;
        }

        Intent intent = new Intent(activity, AppFiguresLoginPreferenceActivity.class);
        intent.putExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA", data);
        intent.putExtra("_client_key", clientKey);
        intent.putExtra("_client_secret", clientSecret);

        activity.startActivity(intent);
    }

    protected void onValueChanged(Map<String, Object> value) {
        super.onValueChanged(value);
        CharSequence summary = null;
        boolean authenticated = false;
        // Signed in only when both oauth_token and oauth_token_secret are non-empty; a token
        // without its secret counts as signed out.
        if (value != null) {
            String oauthToken = ConversionUtils.toStringOrNull(value.get("oauth_token"));
            String oauthTokenSecret = ConversionUtils.toStringOrNull(value.get("oauth_token_secret"));
            if (!TextUtils.isEmpty(oauthToken) && !TextUtils.isEmpty(oauthTokenSecret)) {
                authenticated = true;
                String email = ConversionUtils.toStringOrNull(value.get("user_email"));
                if (!TextUtils.isEmpty(email)) {
                    summary = getActivity().getString(R.string.message_app_enabled_for_email, email);
                } else {
                    summary = null;
                }
            }
        }
        // Example: both tokens but no user_email gives the plain enabled message, adding an email
        // puts it in the message, and a missing token part gives the auth-required message.
        if (authenticated) {
            if (TextUtils.isEmpty(summary)) {
                summary = getActivity().getText(R.string.message_app_enabled);
            }
        } else {
            summary = getActivity().getText(R.string.message_app_auth_is_required);
        }

        // Inside an array the status becomes the item title and the summary is cleared.
        if (isInArray()) {
            setTitle(summary);
            setSummary(null);
        } else {
            setSummary(summary);
        }
    }
}
