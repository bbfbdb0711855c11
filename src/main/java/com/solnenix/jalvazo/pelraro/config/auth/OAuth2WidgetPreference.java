/*
 * Builds an OAuth2 login entry for a widget settings schema. The constructor reads client, URL,
 * scope and token-placement settings from the schema property. startPreferenceActivity checks
 * those settings before launching OAuth2WidgetPreferenceActivity with an OAuth2Params built from
 * them. A missing or invalid setting shows a long toast naming the offending key, and nothing is
 * launched. When the stored value changes, onValueChanged shows a logged-in or logout label
 * depending on whether the value map holds a non-empty access_token.
 */
package com.solnenix.jalvazo.pelraro.config.auth;

import app.util.CollectionUtils;
import app.util.ConversionUtils;
import util.Logger;
import app.util.ToastHelper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.oauth2.OAuth2Params;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;

import java.util.Locale;
import java.util.Map;

public final class OAuth2WidgetPreference extends ActivityWidgetPreference {
    private static final String TAG = "OAuth2WidgetPreference";
    /**
     * Static, so each constructor call overwrites it for every instance; startPreferenceActivity
     * compares the schema's object class against the value from the most recent construction.
     */
    private static String mTypeOAuth2;

    static final String EXTRA_ACCESS_TOKEN_URL = "_access_token_url";
    static final String EXTRA_AUTHORIZATION_URL = "_authorization_url";
    public static final String EXTRA_CLIENT_ID = "_client_id";
    public static final String EXTRA_CLIENT_SECRET = "_client_secret";
    /**
     * Intent extra key for the built params; OAuth2WebFragment.createArgs and handleArgs use the
     * same key for the fragment arguments.
     */
    public static final String EXTRA_OAUTH2_PARAMS = "EXTRA_OAUTH2_PARAMS";
    public static final String EXTRA_REDIRECT_URI = "_redirect_uri";
    static final String EXTRA_RESPONSE_TYPE = "_response_type";
    public static final String EXTRA_SCOPE = "_scope";
    public static final String EXTRA_TOKEN_IN_BODY = "_access_token_req_auth_auth_in_body";
    public static final String EXTRA_TOKEN_IN_HEADER = "_access_token_req_auth_in_header";

    private final String mAccessTokenUrl;

    private final String mAuthorizationUrl;

    private final String mResponseType;

    private final String mClientSecret;

    private final String mRedirectUri;

    private final String mClientId;

    private final String mScope;

    /**
     * Boxed, so a key absent from the schema leaves null here; a non-Boolean value under the key
     * makes the cast in the constructor throw ClassCastException.
     */
    private Boolean mTokenHeader;

    private Boolean mTokenBody;

    public OAuth2WidgetPreference(Activity activity, WidgetSettingsSchemaProperty schemaProperty,
                                  String typeOAuth2) {
        super(activity);

        // Each string field is checked later with TextUtils.isEmpty, so null and empty both count
        // as unset.
        mAuthorizationUrl = ConversionUtils.toStringOrNull(schemaProperty.get
                (EXTRA_AUTHORIZATION_URL));
        mAccessTokenUrl = ConversionUtils.toStringOrNull(schemaProperty.get
                (EXTRA_ACCESS_TOKEN_URL));
        mResponseType = ConversionUtils.toStringOrNull(schemaProperty.get(EXTRA_RESPONSE_TYPE));
        mRedirectUri = ConversionUtils.toStringOrNull(schemaProperty.get(EXTRA_REDIRECT_URI));
        mClientSecret = ConversionUtils.toStringOrNull(schemaProperty.get(EXTRA_CLIENT_SECRET));
        mClientId = ConversionUtils.toStringOrNull(schemaProperty.get(EXTRA_CLIENT_ID));
        mScope = ConversionUtils.toStringOrNull(schemaProperty.get(EXTRA_SCOPE));
        mTokenHeader = (Boolean) schemaProperty.get(EXTRA_TOKEN_IN_HEADER);
        mTokenBody = (Boolean) schemaProperty.get(EXTRA_TOKEN_IN_BODY);
        mTypeOAuth2 = typeOAuth2;
    }

    @Override
    protected void startPreferenceActivity(final Activity activity,
                                           ActivityWidgetPreference.ActivityPreferenceData data) {
        // The schema property must be an object of the class given to the constructor; anything
        // else throws rather than showing a toast.
        if(!"object".equals(data.schemaProperty.getType())) {
            throw new RuntimeException("Property type is not OBJECT");
        }

        if(!mTypeOAuth2.equals(data.schemaProperty.getObjectClass())) {
            throw new RuntimeException("Property class is not OAUTH2");
        }

        // Required settings are checked in this order, and only the first missing one is reported.
        // For example, with both client id and redirect URI empty, the toast names only
        // _client_id.
        if(TextUtils.isEmpty(mClientId)) {
            ToastHelper.getInstance().showText(activity, "“" + EXTRA_CLIENT_ID + "” was not set by " +
                    "developer", Toast.LENGTH_LONG);
            return;
        }

        if(TextUtils.isEmpty(mAuthorizationUrl)) {
            ToastHelper.getInstance().showText(activity, "“" + EXTRA_AUTHORIZATION_URL + "” was not set " +
                    "by developer", Toast.LENGTH_LONG);
            return;
        }

        if(TextUtils.isEmpty(mRedirectUri)) {
            ToastHelper.getInstance().showText(activity, "“" + EXTRA_REDIRECT_URI + "” was not set by " +
                    "developer", Toast.LENGTH_LONG);
            return;
        }

        if(TextUtils.isEmpty(mResponseType)) {
            ToastHelper.getInstance().showText(activity, "“" + EXTRA_RESPONSE_TYPE + "” was not set by " +
                    "developer", Toast.LENGTH_LONG);
            return;
        }

        // With code, an empty access token URL shows a toast and stops. With token, the URL is not
        // needed, so a configured one only logs a warning. Any other value, e.g. id_token, shows
        // “_response_type” is “id_token”, expected “code” or “token” and stops.
        switch(mResponseType) {
            case "code":
                if(TextUtils.isEmpty(mAccessTokenUrl)) {
                    ToastHelper.getInstance().showText(activity, "“" + EXTRA_ACCESS_TOKEN_URL + "” was " +
                            "not set by developer", Toast.LENGTH_LONG);
                    return;
                }

                break;

            case "token":
                if(!TextUtils.isEmpty(mAccessTokenUrl)) {
                    Logger.warn(TAG, "\"" + EXTRA_ACCESS_TOKEN_URL + "\" is set, but " +
                            "\"" + EXTRA_RESPONSE_TYPE + "\" = \"token\". Ignoring.");
                }

                break;

            default:
                ToastHelper.getInstance().showText(activity,
                        String.format(Locale.US, "“%s” is “%s”, expected “code” or “token”",
                                EXTRA_RESPONSE_TYPE, mResponseType), Toast.LENGTH_LONG);
                return;
        }

        // Scope, client secret and the two token-placement flags may still be null here; only the
        // fields checked above are guaranteed non-empty.
        final OAuth2Params params = OAuth2Params.builder()
                .authorizationUrl(mAuthorizationUrl)
                .accessTokenUrl(mAccessTokenUrl)
                .redirectUri(mRedirectUri)
                .responseType(mResponseType)
                .scope(mScope)
                .clientId(mClientId)
                .clientSecret(mClientSecret)
                .tokenInHeader(mTokenHeader)
                .tokenInBody(mTokenBody)
                .build();
        final Intent intent = new Intent(activity, OAuth2WidgetPreferenceActivity.class);
        // The preference data travels under a fixed key string and the params under
        // EXTRA_OAUTH2_PARAMS, so the launched activity can read both from the intent.
        intent.putExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA", data);
        intent.putExtra(EXTRA_OAUTH2_PARAMS, params);
        activity.startActivity(intent);
    }

    @Override
    protected void onValueChanged(Object value) {
        super.onValueChanged(value);

        // The value is treated as a map of settings, and a value that is not a Map throws
        // ClassCastException at this cast.
        final Map<String, ?> objectValue = (Map<String, ?>) value;

        final String accessToken = ConversionUtils.toStringOrNull(CollectionUtils.safeGet
                (objectValue, "access_token"));
        // A null or empty access_token counts as logged out: a map holding access_token abc picks
        // the logged-in label, while an empty map picks the logout label.
        final boolean loggedIn = !TextUtils.isEmpty(accessToken);
        final int resId = loggedIn ? R.string.oauth2_widget_button_logged_in :
                R.string.oauth2_widget_button_logout;
        final CharSequence text = getActivity().getText(resId);

        // Inside an array, the label replaces the title and the summary is cleared; otherwise the
        // label goes into the summary and the title stays.
        if(isInArray()) {
            setTitle(text);
            setSummary(null);
        } else {
            setSummary(text);
        }
    }
}
