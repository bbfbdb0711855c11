/*
 * Runs an OAuth2 sign-in screen for a Google credentials widget preference. Arguments carry the
 * client id, secret, scope and the preference's object class; handleArgs reads them in onCreate
 * and again in onArgumentsChanged. The login button either asks the host context to log in through
 * an external browser or starts the in-app web flow that createViewWeb configures.
 * getUserInBackground turns a token into a User whose id and name are the account email, and
 * createCredentialSetting stores that email with the tokens. bindViewToData later rebuilds the
 * token from the stored setting and starts a token check. Buttons are made unclickable on click
 * and clickable again when the matching view is shown.
 */
package com.solnenix.jalvazo.pelraro.config.general.google;

import oauth.GoogleOAuth;

import util.Logger;

import session.AccessTokenCredential;
import com.solnenix.jalvazo.client.oauth2.OAuth2WebView;

import com.google.api.client.http.javanet.NetHttpTransport;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.api.client.http.HttpResponseException;
import com.google.api.services.oauth2.model.Userinfo;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.oauth2.OAuth2HandlerFactory;
import com.solnenix.jalvazo.client.oauth2.OAuth2Params;
import com.solnenix.jalvazo.client.oauth2.OAuth2Token;
import com.solnenix.jalvazo.client.oauth2.OAuth2TokenApi;
import com.solnenix.jalvazo.client.oauth2.OAuth2TokenValidator;
import com.solnenix.jalvazo.pelraro.config.auth.AbstractOAuthLoginFragment;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Map;

import com.google.api.services.oauth2.Oauth2;

import org.json.JSONException;

public abstract class AbstractGoogleCredentialsFragment extends AbstractOAuthLoginFragment<OAuth2Token>
{
	/** Implemented by the host context to start login in an external browser. **/
	public interface LoginRequestListener {
		/**
		 * Called instead of startLogin when the login mode is EXTERNAL_BROWSER and the host
		 * context implements this interface.
		 */
		void makeLogin();
	}

	/**
	 * The preference object class taken from EXTRA_TYPE. It keeps its previous value when later
	 * arguments lack that key.
	 */
	private String loginType;

	/**
	 * Stays null when the attached context does not implement LoginRequestListener. The login
	 * button then falls back to the in-app flow.
	 */
	private LoginRequestListener loginListener;

	private static final String EXTRA_INSTANCE_STATE = AbstractGoogleCredentialsFragment.class.getName() + ".EXTRA_INSTANCE_STATE";

	private static final String EXTRA_CLIENT_ID = "EXTRA_CLIENT_ID";
	private static final String EXTRA_CLIENT_SECRET = "EXTRA_CLIENT_SECRET";
	private static final String EXTRA_SCOPE = "EXTRA_SCOPE";
	private static final String TAG = "AbstractGoogleCredentialsFragment";
	private static final String EXTRA_TYPE = "EXTRA_TYPE";

	private String clientId;
	private String clientSecret;
	private String scope;

	/**
	 * True when the object class is "email_credentials3", compared without regard to case. Email
	 * and analytics credentials of this kind may have an empty client secret.
	 */
	private boolean isEmailCredentials;
	private boolean isAnalyticsCredentials;

	private TextView userNameView;
	private TextView subtitleView;
	private View logoutButton;

	private View loginButton;

	protected abstract CharSequence getLoginLabel();

	protected abstract CharSequence getLoggedInSummary();

	/**
	 * Extends the base login arguments with client data. EXTRA_TYPE is copied from the
	 * preference's schema property, so preferenceData.schemaProperty must be set.
	 */
	public static Bundle createGoogleArgs(final ActivityWidgetPreference.ActivityPreferenceData preferenceData,
	                                      final AccountVO account, final String clientId,
	                                      final String clientSecret, final String scope)
	{
		final Bundle result = AbstractOAuthLoginFragment.createArgs(preferenceData, account);
		result.putString(EXTRA_CLIENT_ID, clientId);
		result.putString(EXTRA_CLIENT_SECRET, clientSecret);
		result.putString(EXTRA_SCOPE, scope);
		result.putString(EXTRA_TYPE, preferenceData.schemaProperty.getObjectClass());
		return result;
	}

	/**
	 * Makes sure the userinfo email scope is requested, because getUserInBackground needs the
	 * account email. An empty or null scope becomes that scope alone. A scope like "a b" without
	 * it becomes "a b" plus a space and that scope. A scope that already contains it is returned
	 * unchanged.
	 */
	private String withRequiredScope(final String scope)
	{
		boolean hasRequiredScope = false;
		String resultScope = scope;
		if (!TextUtils.isEmpty(scope))
		{
			hasRequiredScope =
					scope.contains("https://www.googleapis.com/auth/userinfo.email");
		}

		if (hasRequiredScope)
		{
			return resultScope;
		}
		else if (TextUtils.isEmpty(scope))
		{
			resultScope = "https://www.googleapis.com/auth/userinfo.email";
			hasRequiredScope = true;
		}

		if (!hasRequiredScope)
		{
			resultScope += " " + "https://www.googleapis.com/auth/userinfo.email";
		}

		return resultScope;
	}

	/**
	 * The listed credential types log in through an external browser. Every other type uses the
	 * in-app web view.
	 */
	private LoginMode determineLoginMode() {
		switch (loginType) {
			case "calendar_credentials2":
			case "google_analytics_credentials2":
			case "google_analytics_credentials3":
			case "email_credentials2":
			case "email_credentials3":
				return LoginMode.EXTERNAL_BROWSER;
			default:
				return LoginMode.DEFAULT;
		}
	}

	/**
	 * Throws IllegalArgumentException for null arguments, an empty client id, or an empty secret
	 * on any type other than the two credential types that allow one. Scope is read last and may
	 * be null, which withRequiredScope handles.
	 */
	private void handleArgs(final Bundle arguments)
	{
		if (arguments == null)
		{
			throw new IllegalArgumentException("args must not be null");
		}

		if (arguments.getString(EXTRA_TYPE, null) != null) {
			loginType = arguments.getString(EXTRA_TYPE);
		}

		clientId = arguments.getString(EXTRA_CLIENT_ID);
		if (TextUtils.isEmpty(clientId))
		{
			throw new IllegalArgumentException("EXTRA_API_KEY must not be null or empty");
		}

		// Relies on getActivityPreferenceData(), so base arguments must already be available when
		// this runs.
		isEmailCredentials = getActivityPreferenceData().schemaProperty.getObjectClass().equalsIgnoreCase("email_credentials3");
		isAnalyticsCredentials = getActivityPreferenceData().schemaProperty.getObjectClass().equalsIgnoreCase("google_analytics_credentials3");

		clientSecret = arguments.getString(EXTRA_CLIENT_SECRET);
		if (TextUtils.isEmpty(clientSecret) && !isEmailCredentials && !isAnalyticsCredentials)
		{
			throw new IllegalArgumentException("EXTRA_API_SECRET must not be null or empty");
		}

		scope = arguments.getString(EXTRA_SCOPE);
	}

	public void onArgumentsChanged(final Bundle flags)
	{
		super.onArgumentsChanged(flags);
		handleArgs(flags);
	}

	/**
	 * A ClassCastException here is expected for hosts without external-browser support. It is only
	 * logged.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			loginListener = (LoginRequestListener) context;
		} catch (ClassCastException e) {
			Logger.error(TAG, e.getMessage());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleArgs(getArguments());
	}

	/**
	 * Validation and refresh use the same client id and secret that the web flow used to obtain
	 * the token.
	 */
	@Override
	protected OAuth2TokenValidator.ValidationResult checkOrRefreshToken(final Activity activity, final OAuth2Token token)
	{
		return OAuth2TokenValidator.validateAndRefresh(activity, GoogleOAuth.AUTH_V2_URI, clientId, clientSecret, token);
	}

	@Override
	protected GsonSerializable createCredentialSetting(final User user, final OAuth2Token token)
	{
		final GoogleCredentialSetting credentialSetting = new GoogleCredentialSetting();
		// The user id holds the account email, because getUserInBackground sets both id and name
		// from it.
		credentialSetting.setEmail(user.getId());
		credentialSetting.setAccessToken(token.getAccessToken());
		credentialSetting.setRefreshToken(token.getRefreshToken());
		return credentialSetting;
	}

	@Override
	protected RequestResult getUserInBackground(final OAuth2Token token)
	{
		try
		{
			// The API root URL can be overridden through the system property, and otherwise uses
			// the library default. The request is made with the access token only.
			final Userinfo userInfo = new Oauth2.Builder(
					new NetHttpTransport(),
					com.google.api.client.json.gson.GsonFactory.getDefaultInstance(),
					new AccessTokenCredential(token.getAccessToken()))
					.setApplicationName(getString(R.string.lib_info_name))
					.setRootUrl(System.getProperty("jalvazo.googleapis.url", Oauth2.DEFAULT_ROOT_URL))
					.build().userinfo().get().execute();

			final User user = new User();
			user.setId(userInfo.getEmail());
			user.setName(userInfo.getEmail());
			return new RequestResult(user);
		}
		catch (final IOException ex)
		{
			// Network failures are returned inside the result rather than thrown. isLoginException
			// then decides whether an HTTP 400 means the login was rejected.
			return new RequestResult(ex);
		}
	}

	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The text views exist only after createViewLogOut has run. Before that, nothing extra is
		// saved.
		if (userNameView == null || subtitleView == null)
		{
			return;
		}

		final InstanceState instanceState = new InstanceState();
		instanceState.title = userNameView.getText();
		instanceState.summary = subtitleView.getText();

		// Restored in createViewLogOut from the same key, so the signed-in texts survive
		// recreation before the user is fetched again.
		outState.putParcelable(EXTRA_INSTANCE_STATE, instanceState);
	}

	@Override
	protected View createViewWeb(final LayoutInflater inflater, final Bundle savedInstanceState)
	{
		final OAuth2WebView webView = new OAuth2WebView(getActivity());
		webView.setId(R.id.abstract_oauth_login_fragment_web_view);

		// Uses the authorization code response type with the out-of-band redirect. The token
		// endpoint base follows the same system property override that getUserInBackground uses
		// for its root URL.
		webView.setOAuth2Params(
				OAuth2Params.builder()
						.responseType("code")
						.authorizationUrl(GoogleOAuth.AUTH_V2_URI.toString())
						.accessTokenUrl(System.getProperty("jalvazo.googleapis.url", "https://www.googleapis.com") + "/oauth2/v4/token")
						.redirectUri("urn:ietf:wg:oauth:2.0:oob")
						.clientId(clientId)
						.clientSecret(clientSecret)
						.scope(withRequiredScope(scope))
						.build()
		);

		return webView;
	}

	@Override
	protected View createViewLogIn(final LayoutInflater inflater, final Bundle savedInstanceState)
	{
		final View container = inflater.inflate(R.layout.login_google_v2, null);
		final TextView loginLabelView = container.findViewById(R.id.login_label);
		loginLabelView.setText(getLoginLabel());

		loginButton = container.findViewById(R.id.login_google);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Disabled to ignore repeated taps. showViewLogin makes the button clickable
				// again.
				view.setClickable(false);
				if (determineLoginMode().equals(LoginMode.EXTERNAL_BROWSER) && (loginListener != null)) {
					loginListener.makeLogin();
				} else {
					AbstractGoogleCredentialsFragment.this.startLogin();
				}
			}
		});

		return container;
	}

	@Override
	protected View createViewLogOut(final LayoutInflater inflater, final Bundle savedInstanceState)
	{
		final View container = inflater.inflate(R.layout.logged_in, null);

		userNameView = container.findViewById(R.id.title);

		subtitleView = container.findViewById(R.id.summary);

		logoutButton = container.findViewById(R.id.logout);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.setClickable(false);
				AbstractGoogleCredentialsFragment.this.onSignOutClick();
			}
		});

		if (savedInstanceState != null)
		{
			final InstanceState instanceState = savedInstanceState.getParcelable(EXTRA_INSTANCE_STATE);
			if (instanceState != null)
			{
				userNameView.setText(instanceState.title);
				subtitleView.setText(instanceState.summary);
			}
		}

		return container;
	}

	@Override
	protected boolean isLoginException(final Exception ex)
	{
		// Only an HTTP 400 response counts as a login failure. Other errors, including non-HTTP
		// exceptions, return false.
		if (ex instanceof HttpResponseException)
		{
			return ((HttpResponseException) ex).getStatusCode() == 400;
		}

		return false;
	}

	@Override
	protected void bindViewToUser(final User user)
	{
		// A user with an empty name still gets the generic success text. A null user clears only
		// the title and leaves the summary as it was.
		if (user != null)
		{
			final String title = user.getName();
			if (TextUtils.isEmpty(title))
			{
				userNameView.setText(R.string.login_sign_in_success);
			}
			else
			{
				userNameView.setText(getString(R.string.login_sign_in_success_for, title));
			}

			subtitleView.setText(getLoggedInSummary());
		}
		else
		{
			userNameView.setText(null);
		}
	}

	@Override
	protected void bindViewToData(final ActivityWidgetPreference.ActivityPreferenceData preferenceData)
	{
		final Map<String, Object> settings = preferenceData.widgetContainer.widget.getSettings();
		if (settings != null)
		{
			// The widget settings hold the credential map under the preference label, in the form
			// produced by createCredentialSetting.
			final Object value = settings.get(preferenceData.label);
			if (value instanceof Map)
			{
				try
				{
					final GoogleCredentialSetting credentialSetting = GsonSerializableUtils.mapToSerializable(
							(Map<String, String>) value, GoogleCredentialSetting.class);

					final String name = credentialSetting.getEmail();
					final String accessToken = credentialSetting.getAccessToken();
					final String refreshToken = credentialSetting.getRefreshToken();

					// All three values must be non-empty to restore the session. Otherwise, and
					// also on a parse error, the code falls through to onLoggedOut.
					if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(accessToken) &&
							!TextUtils.isEmpty(refreshToken))
					{
						final OAuth2Token token = new OAuth2Token(accessToken, refreshToken);
						// The token is set and the view shown as logged in before the background
						// check. The check can then validate or refresh the token while the user
						// already sees the restored state.
						setToken(token);

						final User user = new User();
						user.setId(name);
						user.setName(name);
						bindViewToUser(user);
						onLoggedIn();

						startCheckTokenTask(user, token);
						return;
					}
				}
				catch (final JSONException ex)
				{
					Logger.errorWithException(TAG, "bindViewToData(): Exception when parsing " +
							GoogleCredentialSetting.class.getSimpleName(), ex);
				}
			}
		}

		onLoggedOut();
	}

	@Override
	public String getScope()
	{
		return scope;
	}

	@Override
	protected void signOutInBackground(final OAuth2Token token) throws java.io.IOException
	{
		// Revocation is skipped when no handler is registered for the authorization URI or the
		// fragment has no context. A CertificateException is only logged, while an IOException
		// propagates to the caller.
		final OAuth2TokenApi api = OAuth2HandlerFactory.getHandler(GoogleOAuth.AUTH_V2_URI);
		if (api != null)
		{
			try
			{
				if (getContext() != null)
				{
					api.revokeToken(
							ApiClientFactory.getInstance(getContext())
									.getDefaultRequestFactory(),
							clientId,
							clientSecret,
							token);
				}
			}

			catch (CertificateException ex)
			{
				Logger.errorWithException(TAG, "signOutInBackground() failed to create request factories", ex);
			}
		}
	}

	@Override
	protected void showViewLogin()
	{
		super.showViewLogin();
		// Re-enables the button that was disabled in its click handler. loginButton must have been
		// created by createViewLogIn before this runs.
		loginButton.setClickable(true);
	}

	@Override
	protected void showViewLogout()
	{
		super.showViewLogout();
		// Re-enables the logout button disabled on click. It requires createViewLogOut to have
		// run.
		logoutButton.setClickable(true);
	}

	private enum LoginMode {
		DEFAULT,
		EXTERNAL_BROWSER
	}

	/**
	 * Parcelable holder for the two signed-in texts. writeToParcel and the parcel constructor must
	 * keep the same order, title then summary.
	 */
	private static final class InstanceState implements Parcelable
	{
		CharSequence title;
		CharSequence summary;

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags)
		{
			TextUtils.writeToParcel(title, dest, 0);
			TextUtils.writeToParcel(summary, dest, 0);
		}

		public static final Creator<InstanceState> CREATOR = new Creator<InstanceState>()
		{
			@Override
			public InstanceState createFromParcel(final Parcel source)
			{
				return new InstanceState(source);
			}

			@Override
			public InstanceState[] newArray(final int size)
			{
				return new InstanceState[size];
			}
		};

		InstanceState() {}

		private InstanceState(final Parcel parcel)
		{
			// Reads in the same order that writeToParcel wrote.
			title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
			summary = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
		}
	}
}
