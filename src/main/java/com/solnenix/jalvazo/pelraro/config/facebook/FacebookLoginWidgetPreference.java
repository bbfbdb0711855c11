/*
 * Shows a widget setting that holds Facebook credentials and, on tap, opens
 * FacebookLoginPreferenceActivity with the OAuth2 parameters needed to log in. The app id, secret
 * and permission list come from the schema property given to the constructor.
 * startPreferenceActivity checks the property type and class, and it shows a toast and stops if
 * any of the three values is missing. Otherwise it builds the authorization and token endpoints
 * and packs them into the intent. When the stored value changes, onValueChanged parses it and
 * shows the saved user name, or a default text, as the title or summary.
 */
package com.solnenix.jalvazo.pelraro.config.facebook;

import app.util.ConversionUtils;
import util.Logger;
import app.util.ToastHelper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.api.client.util.Joiner;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.oauth2.OAuth2Params;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

/***
 * The Facebook login preference.
 * After user logging in, the user's facebook name will be shown here, tapping it will jump to
 * FacebookLoginPreferenceActivity.
 */
public final class FacebookLoginWidgetPreference extends ActivityWidgetPreference {

	private final String appId;
	private final String appSecret;
	private final List<String> permissions;

	public FacebookLoginWidgetPreference(final Activity activity,
										 final WidgetSettingsSchemaProperty property) {
		super(activity);
		// Missing values are not rejected here; startPreferenceActivity checks each of the three
		// before use.
		this.appId = ConversionUtils.toStringOrNull(property.get("app_id"));
		this.appSecret = ConversionUtils.toStringOrNull(property.get("app_secrete"));
		this.permissions =
				ConversionUtils.convertList(String.class, property.get("permissions"));
	}

	@Override
	protected void onValueChanged(Object newValue) {
		// Routes to the Map overload; a value that is not a Map would fail this cast.
		onValueChanged((Map) newValue);
	}

	@Override
	protected void startPreferenceActivity(final Activity activity, final ActivityWidgetPreference.ActivityPreferenceData data) {
		// A schema mismatch throws, while a missing developer value below only shows a toast and
		// returns.
		if (!"object".equals(data.schemaProperty.getType())) {
			throw new RuntimeException("Property type is not OBJECT");
		}

		if (!"facebook_auth".equals(data.schemaProperty.getObjectClass())) {
			throw new RuntimeException("Property class is not FACEBOOK_AUTH");
		}

		// Prompt user if developer has not supplied app id.
		if (TextUtils.isEmpty(appId)) {
			ToastHelper toastHelper = ToastHelper.getInstance();
			String msg = "\"app_id\" was not set by developer";
			toastHelper.showText(getActivity(), msg, Toast.LENGTH_LONG);
			return;
		}

		// Prompt user if developer has not supplied app secret.
		if (TextUtils.isEmpty(appSecret)) {
			ToastHelper toastHelper = ToastHelper.getInstance();
			String msg = "\"app_secrete\" was not set by developer";
			toastHelper.showText(getActivity(), msg, Toast.LENGTH_LONG);
			return;
		}

		// Prompt user if developer has not supplied permissions.
		if (permissions == null || permissions.isEmpty()) {
			ToastHelper toastHelper = ToastHelper.getInstance();
			String msg = "\"permissions\" was not set by developer";
			toastHelper.showText(getActivity(), msg, Toast.LENGTH_LONG);
			return;
		}

		// The base URL can be overridden by the system property. The scope is the permissions
		// joined by single spaces, so ["x", "y"] becomes "x y".
		OAuth2Params params = OAuth2Params.builder()
				.accessTokenUrl(System.getProperty("jalvazo.facebook.url", "https://graph.facebook.com") + "/v5.0.1/oauth/access_token")
				.authorizationUrl(System.getProperty("jalvazo.facebook.url", "https://graph.facebook.com") + "/v5.0.1/oauth/authorize")
				.redirectUri("https://developer.example/redirect")
				.responseType("code")
				.clientId(appId)
				.clientSecret(appSecret)
				.scope(Joiner.on(' ').join(permissions))
				.build();

		Intent intent = new Intent(activity, FacebookLoginPreferenceActivity.class);
		// FacebookLoginPreferenceActivity reads the EXTRA_OAUTH2_PARAMS extra and throws if it is
		// absent.
		intent.putExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA", data);
		intent.putExtra("EXTRA_OAUTH2_PARAMS", params);
		activity.startActivity(intent);
	}

	/**
	 * Change the summary of this widget settings.
	 *
	 * @param map preference info.
	 */
	protected void onValueChanged(Map map) {
		super.onValueChanged(map);
		// If the widget has been configured before, parse the old settings
		CharSequence summary = getActivity().getText(R.string.fb_name_unknown);

		if (map != null) {
			try {
				FacebookOAuth2Setting auth2Setting =
						GsonSerializableUtils
						.mapToSerializable(map, FacebookOAuth2Setting.class);
				// The name replaces the default text only when both the access token and the user
				// name are non-empty; a parse error keeps the default.
				if (!TextUtils.isEmpty(auth2Setting.getAccessToken())) {
					String userName = auth2Setting.getUser();
					if (userName != null && !userName.isEmpty()) {
						summary = userName;
					}
				}
			} catch (JSONException e) {
				Logger.logError("FacebookLoginWidgetPreference", "onValueChanged() Exception when parsing FacebookAuthSetting", e);
			}
		}

		// Inside an array, the text serves as the item title and the summary is cleared.
		if (isInArray()) {
			// Set the array item text.
			setTitle(summary);
			setSummary(null);
		} else {
			setSummary(summary);
		}
	}
}
