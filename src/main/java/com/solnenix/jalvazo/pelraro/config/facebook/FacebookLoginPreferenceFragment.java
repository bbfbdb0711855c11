/*
 * Runs the Facebook OAuth2 login inside a widget preference, filling in the login, logout and
 * web-view states that AbstractOAuthLoginFragment switches between. bindViewToData turns stored
 * widget settings into a token and shows the logged-in user. After a web login,
 * getUserInBackground fetches the Graph user's name, and createCredentialSetting turns the user
 * and token into the setting to store. The OAuth2 parameters come from the fragment arguments.
 * They are required in onCreate and again whenever the arguments change, and they feed both the
 * web view and the requested scope.
 */
package com.solnenix.jalvazo.pelraro.config.facebook;

import android.text.style.TextAppearanceSpan;
import util.Logger;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.api.client.http.HttpResponseException;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.SharedRequestFactories;
import com.solnenix.jalvazo.client.facebook.FacebookClientFactory;
import com.solnenix.jalvazo.client.facebook.GraphUser;
import com.solnenix.jalvazo.client.oauth2.OAuth2Params;
import com.solnenix.jalvazo.client.oauth2.OAuth2Token;
import com.solnenix.jalvazo.client.oauth2.OAuth2TokenValidator;
import com.solnenix.jalvazo.client.oauth2.OAuth2WebView;
import com.solnenix.jalvazo.pelraro.config.auth.AbstractOAuthLoginFragment;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;

public final class FacebookLoginPreferenceFragment
		extends AbstractOAuthLoginFragment<OAuth2Token> {

	/**
	 * Bundle key for the displayed user-name text, written in onSaveInstanceState and read back in
	 * createViewLogOut.
	 */
	private static final String EXTRA_INSTANCE_STATE = "com.solnenix.jalvazo.pelraro.config.facebook.FacebookLoginPreferenceFragment.EXTRA_INSTANCE_STATE";

	private View loginButton;

	private OAuth2Params oauth2Params;
	private View signOutButton;
	private TextView userNameView;

	/**
	 * Throws rather than continuing without parameters, since createViewWeb and getScope
	 * dereference oauth2Params directly.
	 */
	private void handleArgs(@Nullable final Bundle args) {
		if (args == null) {
			throw new IllegalArgumentException("Arguments must be supplied");
		}

		oauth2Params = args.getParcelable("EXTRA_OAUTH2_PARAMS");
		if (oauth2Params == null) {
			throw new IllegalArgumentException("EXTRA_OAUTH2_PARAMS must not be null");
		}
	}

	@Override
	protected void bindViewToData(final ActivityWidgetPreference.ActivityPreferenceData data) {
		// Settings are looked up by this preference's label. The value must be a map holding the
		// stored credential; a missing or non-map value falls through to onLoggedOut.
		Map settings = data.widgetContainer.widget.getSettings();
		if (settings != null) {
			Object propVal = settings.get(data.label);
			if (propVal instanceof Map) {
				Map map = (Map) propVal;
				try {
					FacebookOAuth2Setting auth2Setting =
							GsonSerializableUtils
							.mapToSerializable(map, FacebookOAuth2Setting.class);

					String accessToken = auth2Setting.getAccessToken();
					String refreshToken = auth2Setting.getRefreshToken();
					Long expiresIn = auth2Setting.getExpiresIn();
					String tokenType = auth2Setting.getTokenType();

					// An empty or missing access token falls through to onLoggedOut below, as does
					// a parse failure, so only a stored token leads to the logged-in view.
					if (!TextUtils.isEmpty(accessToken)) {
						OAuth2Token token =
								new OAuth2Token(accessToken, refreshToken, tokenType, expiresIn);

						setToken(token);

						User user = new User();
						user.setId(auth2Setting.getUser());

						// The stored user name serves as both id and name.
						user.setName(auth2Setting.getUser());

						bindViewToUser(user);
						onLoggedIn();
						// The logged-in state is shown first, then the user and token are handed
						// to the base class's check task.
						startCheckTokenTask(user, token);

						return;
					}
				} catch (JSONException e) {
					Logger.logError("LoginPreferenceFragment", "bindViewToData(): Exception when parsing OAuth2Setting", e);
				}
			}
		}

		onLoggedOut();
	}

	@Override
	protected void bindViewToUser(final User user) {
		if (user == null) {
			userNameView.setText(null);
		} else {
			String name = user.getName();
			if (!TextUtils.isEmpty(name)) {
				CharSequence userNameText = getString(R.string.fb_logged_in_as, name);
				SpannableString spannableString = new SpannableString(userNameText);
				// The highlight covers only the place where the name appears in the formatted
				// string; for a five-letter name found at index 12, the span runs from 12 to 17.
				int i = TextUtils.indexOf(spannableString, name);
				if (i != -1) {
					spannableString.setSpan(new TextAppearanceSpan(getContext(), R.style.JalvazoTheme_PreferenceItemValue_Link_Green),
							i, i + name.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
				userNameView.setText(spannableString);
			} else {
				userNameView.setText(null);
			}
		}
	}

	@Override
	protected View createViewLogIn(final LayoutInflater inflater, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.widget_preference_fragment_facebook_login_view_in, null);
		loginButton = view.findViewById(R.id.button_login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Stays unclickable until showViewLogin enables it again, so repeated taps cannot
				// start a second login.
				v.setClickable(false);
				startLogin();
			}
		});

		return view;
	}

	@Override
	protected View createViewLogOut(final LayoutInflater inflater, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.widget_preference_fragment_facebook_login_view_out, null);

		userNameView = view.findViewById(R.id.user_name);

		signOutButton = view.findViewById(R.id.button_sign_out);
		signOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Stays unclickable until showViewLogout enables it again, so a second tap cannot
				// repeat the sign-out.
				v.setClickable(false);
				onSignOutClick();
			}
		});

		// Restores the styled text saved by onSaveInstanceState when the view is recreated.
		if (savedInstanceState != null) {
			InstanceState instanceState = savedInstanceState.getParcelable(EXTRA_INSTANCE_STATE);
			if (instanceState != null) {
				userNameView.setText(instanceState.text);
			}
		}

		return view;
	}

	@Override
	protected View createViewWeb(final LayoutInflater inflater, final Bundle savedInstanceState) {
		OAuth2WebView oAuth2WebView = new OAuth2WebView(getActivity());
		oAuth2WebView.setId(R.id.abstract_oauth_login_fragment_web_view);
		oAuth2WebView.setOAuth2Params(oauth2Params);
		return oAuth2WebView;
	}

	@Override
	protected String getScope() {
		return oauth2Params.getScope();
	}

	@Override
	protected boolean isLoginException(Exception exception) {
		// Only HTTP error responses count as login failures here.
		return exception instanceof HttpResponseException;
	}

	@Override
	public void onArgumentsChanged(final Bundle args) {
		super.onArgumentsChanged(args);
		handleArgs(args);
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleArgs(getArguments());
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// userNameView exists only after createViewLogOut has run, so nothing is saved before
		// that.
		if (userNameView != null) {
			InstanceState instanceState = new InstanceState();
			instanceState.text = userNameView.getText();
			outState.putParcelable(EXTRA_INSTANCE_STATE, instanceState);
		}
	}

	@Override
	protected void showViewLogin() {
		super.showViewLogin();
		loginButton.setClickable(true);
	}

	@Override
	protected void showViewLogout() {
		super.showViewLogout();
		signOutButton.setClickable(true);
	}

	@Override
	protected void signOutInBackground(final OAuth2Token token) {

	}

	@Override
	protected OAuth2TokenValidator.ValidationResult checkOrRefreshToken(final Activity activity, final OAuth2Token token) {
		// No request is made; the result simply carries the given token unchanged.
		OAuth2TokenValidator.ValidationResult validationResult = new OAuth2TokenValidator.ValidationResult();
		validationResult.setToken(token);
		return validationResult;
	}

	@Override
	protected GsonSerializable createCredentialSetting(final User user, final OAuth2Token token) {
		FacebookOAuth2Setting auth2Setting = new FacebookOAuth2Setting();
		auth2Setting.setAccessToken(token.getAccessToken());
		auth2Setting.setRefreshToken(token.getRefreshToken());

		// The expiry is stored both as a number and as formatted text, and only when the token has
		// one; otherwise both fields stay unset.
		Long expiresInAsUnixEpoch = token.getExpiresInAsUnixEpoch();
		if (expiresInAsUnixEpoch != null) {
			auth2Setting.setExpiresIn(token.getExpiresInAsUnixEpoch());
			auth2Setting.setAccessTokenExpiresAsDate(new Date(expiresInAsUnixEpoch));
		}
		auth2Setting.setTokenType(token.getType());

		// This name is what bindViewToData later reads back as both id and name.
		auth2Setting.setUser(user.getName());
		return auth2Setting;
	}

	@Override
	protected RequestResult getUserInBackground(final OAuth2Token token) {
		try {
			// Fetches the current user with the given token; only the name is copied into the
			// returned User, so its id stays unset.
			GraphUser user = (GraphUser)
					FacebookClientFactory.create(SharedRequestFactories.getInstance(getContext()).getFactoryB(), token)
							.meRequests()
							.create()
							.execute();
			User u = new User();
			u.setName(user.getName());
			return new RequestResult(u);
		} catch (IOException | CertificateException e) {
			return new RequestResult(e);
		}
	}

	/**
	 * Parcelable holder for the user-name text. TextUtils writes and reads the CharSequence with
	 * its parcelable spans, such as the name highlight.
	 */
	private static final class InstanceState implements Parcelable {
		public static final Parcelable.Creator<InstanceState> CREATOR = new Parcelable.Creator<InstanceState>() {
			@Override
			public InstanceState createFromParcel(final Parcel source) {
				return new InstanceState(source);
			}

			@Override
			public InstanceState[] newArray(final int size) {
				return new InstanceState[size];
			}
		};
		CharSequence text;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			TextUtils.writeToParcel(text, dest, 0);
		}

		InstanceState() {
		}

		InstanceState(final Parcel source) {
			text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
		}
	}
}
