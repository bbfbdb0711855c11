/*
 * Lets a widget preference sign in to an OAuth2 service, keep the resulting token in the widget's
 * settings, and sign out again, by filling in the hooks of AbstractOAuthLoginFragment. createArgs
 * packs the OAuth2 parameters and a login type into the fragment arguments. handleArgs reads them
 * in onCreate and again whenever the arguments change, and saved instance state can replace the
 * parameters after recreation. bindViewToData restores a stored token into the logged-in view. The
 * login button either starts the built-in web flow, through an OAuth2WebView set up with the same
 * parameters, or hands off to a LoginListener that the host context may implement, while token
 * checks and revocation use the authorization URL and client credentials from mOAuth2Params.
 */
package com.solnenix.jalvazo.pelraro.config.auth;

import util.Logger;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.api.client.http.HttpResponseException;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.oauth2.OAuth2HandlerFactory;
import com.solnenix.jalvazo.client.oauth2.OAuth2Params;
import com.solnenix.jalvazo.client.oauth2.OAuth2Token;
import com.solnenix.jalvazo.client.oauth2.OAuth2TokenApi;
import com.solnenix.jalvazo.client.oauth2.OAuth2TokenValidator;
import com.solnenix.jalvazo.client.oauth2.OAuth2WebView;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import java.security.cert.CertificateException;
import java.util.Map;

import org.json.JSONException;

public class OAuth2WidgetPreferenceFragment extends AbstractOAuthLoginFragment<OAuth2Token> {
    /**
     * Implemented by the host context to take over sign-in; onAttach picks it up by casting the
     * context, and the login button calls makeLogin instead of starting the built-in web flow when
     * the type or token URL rules that flow out.
     */
    public interface LoginListener {
        public void makeLogin();
    }
    private static final String TAG = "LoginPreferenceFragment";

    /**
     * Bundle key under which onSaveInstanceState stores an InstanceState and onCreate reads it
     * back.
     */
    private static final String KEY_INSTANCE_STATE  = "com.solnenix.jalvazo.pelraro.config.auth.OAuth2WidgetPreferenceFragment.KEY_INSTANCE_STATE";

    /**
     * Argument key for the schema property's object class; the login button compares this value
     * against "oauth2_auth_ext".
     */
    static final String EXTRA_TYPE = "EXTRA_TYPE";

    /**
     * Assigned only when the arguments carry a non-null EXTRA_TYPE, so a later bundle without that
     * key leaves the previous value in place.
     */
    private String typeLogin;
    // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
    private View                    mBtnLogIn;
    private View                    mBtnLogOut;
    private OAuth2Params            mOAuth2Params;
    /**
     * Becomes true once setOAuth2Params installs parameters that differ from the current ones;
     * while it is true, onArgumentsChanged leaves mOAuth2Params alone.
     */
    private boolean                 mSetOAuth2ParamsCalled;
    /**
     * Stays null when the host context does not implement LoginListener; the login button then
     * either starts the built-in flow or makes itself clickable again.
     */
    private LoginListener mLoginListener;


    /**
     * Extends the base arguments with the OAuth2 parameters and the schema property's object
     * class, stored under the same keys that handleArgs reads back.
     */
    public static Bundle createArgs(final ActivityWidgetPreference.ActivityPreferenceData data, final AccountVO accountVO, final OAuth2Params oauth2Params) {
        final Bundle args = AbstractOAuthLoginFragment.createArgs(data, accountVO);
        args.putParcelable("EXTRA_OAUTH2_PARAMS", oauth2Params);
        args.putString(EXTRA_TYPE, data.schemaProperty.getObjectClass());
        return args;
    }

    // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
    private void handleArgs(final Bundle args, final boolean onlyIfNotSet) {
        if (args == null) {
            throw new IllegalArgumentException("Arguments must be supplied");
        }

        if (args.getString(EXTRA_TYPE, null) != null) {
            typeLogin = args.getString(EXTRA_TYPE);
        }

        // For example, onlyIfNotSet true with mSetOAuth2ParamsCalled true gives !(true), which is
        // false, so the current parameters survive; all other combinations reload them.
        if (!(onlyIfNotSet && mSetOAuth2ParamsCalled)) {
            mOAuth2Params = args.getParcelable("EXTRA_OAUTH2_PARAMS");
            if (mOAuth2Params == null) {
                throw new IllegalArgumentException("EXTRA_OAUTH2_PARAMS must not be null");
            }
        }
    }
    // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
    @Override
    protected void bindViewToData(final ActivityWidgetPreference.ActivityPreferenceData data) {
        // Looks up the stored credential under the preference label; it must be a map that
        // deserialises into OAuth2Setting with a non-empty access token, otherwise control falls
        // through to onLoggedOut.
        final Map<String, Object> settings = data.widgetContainer.widget.getSettings();
        if (settings != null) {
            final Object value = settings.get(data.label);
            if (value instanceof Map) {
                final Map<String, Object> map = (Map<String, Object>)value;
                try {
                    final OAuth2Setting setting = GsonSerializableUtils.mapToSerializable(map, OAuth2Setting.class);
                    final String accessToken = setting.getAccessToken();
                    final String refreshToken = setting.getRefreshToken();
                    final Long expiresIn = setting.getExpiresIn();
                    final String tokenType = setting.getTokenType();

                    if (!TextUtils.isEmpty(accessToken)) {
                        // Rebuilds the token from the saved fields; expiresIn holds the value that
                        // createCredentialSetting took from getExpiresInAsUnixEpoch.
                        final OAuth2Token token = new OAuth2Token(accessToken, refreshToken, tokenType, expiresIn);
                        setToken(token);

                        // The view switches to logged-in at once from the stored token, and
                        // startCheckTokenTask then checks that token in the background.
                        final User user = new User();
                        bindViewToUser(user);
                        onLoggedIn();

                        startCheckTokenTask(user, token);

                        // Returning here skips onLoggedOut below, which every other path reaches,
                        // including a JSONException thrown while parsing.
                        return;
                    }
                } catch (final JSONException e) {
                    Logger.logWithException(TAG, "bindViewToData(): Exception when parsing OAuth2Setting", e);
                }
            }
        }
        onLoggedOut();
    }
    // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
    @Override
    protected void bindViewToUser(final User user) {
        // The user argument is not read, because the logged-in view shows no per-user details.
        onLoggedIn();
    }
    // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
    @Override
    protected android.view.View createViewLogIn(final LayoutInflater layoutInflater, final Bundle savedInstanceState) {
        final android.view.View viewLogIn = layoutInflater.inflate(R.layout.content_widget_login, null);

        {
            final TextView textView = (TextView)viewLogIn.findViewById(R.id.textView);
            overrideNotLoggedInText(textView);
        }

        {
            mBtnLogIn = viewLogIn.findViewById(R.id.btnLogIn);
            mBtnLogIn.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(final android.view.View v) {
                    // Disabled at once so that repeated taps cannot start a second login;
                    // showViewLogin makes it clickable again, and the last branch below does so
                    // when nothing was started.
                    v.setClickable(false);
                    // The built-in web login runs only if the type is not "oauth2_auth_ext" and
                    // either the token URL is not Google's v4 endpoint or no listener is attached.
                    // Every other case goes to the host's LoginListener when one is attached.
                    if(!typeLoginOf(OAuth2WidgetPreferenceFragment.this).equals("oauth2_auth_ext") && (!oauth2ParamsOf(OAuth2WidgetPreferenceFragment.this).getAccessTokenUrl().equals("https://www.googleapis.com/oauth2/v4/token")||loginListenerOf(OAuth2WidgetPreferenceFragment.this)==null)) {
                        startLogin();
                    }else if (loginListenerOf(OAuth2WidgetPreferenceFragment.this) != null) {
                        loginListenerOf(OAuth2WidgetPreferenceFragment.this).makeLogin();
                    }else {
                        v.setClickable(true);
                    }
                }
            });
        }

        return viewLogIn;
    }
    // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
    @Override
    protected android.view.View createViewLogOut(final LayoutInflater layoutInflater, final Bundle savedInstanceState) {
        final android.view.View viewLogOut = layoutInflater.inflate(R.layout.content_widget_logout, null);
        {
            final TextView textView = (TextView)viewLogOut.findViewById(R.id.txtvLoggedin);
            overrideLoggedInText(textView);
        }
        {
            final TextView textView = (TextView)viewLogOut.findViewById(R.id.txtvAccountMessage);
            overrideLoggedInSummary(textView);
        }
        {
            // Kept for showViewLogout, which makes the button clickable again after the click
            // handler disables it.
            mBtnLogOut = viewLogOut.findViewById(R.id.btnLogOut);
            mBtnLogOut.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(final android.view.View v) {
                    // Disabling before onSignOutClick stops a second tap from starting another
                    // sign-out while the first is still running.
                    v.setClickable(false);
                    onSignOutClick();
                }
            });
        }
        return viewLogOut;
    }
    // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
    @Override
    protected android.view.View createViewWeb(
            final LayoutInflater layoutInflater,
            final Bundle         savedInstanceState
    ) {
        // Created in code rather than inflated; the id lets setOAuth2Params find this view later
        // and push new parameters into it.
        final OAuth2WebView viewWeb = new OAuth2WebView(getActivity());
        viewWeb.setId(R.id.abstract_oauth_login_fragment_web_view);
        viewWeb.setOAuth2Params(mOAuth2Params);
        return viewWeb;
    }
    // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
    public OAuth2Params getOAuth2Params() {
        return mOAuth2Params;
    }
    // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
    @Override
    protected String getScope() {
        return mOAuth2Params.getScope();
    }
    // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
    @Override
    protected boolean isLoginException(final Exception e) {
        // Only HTTP error responses count as login exceptions; every other exception type gives
        // false.
        return e instanceof HttpResponseException;
    }

    /**
     * Empty hooks that subclasses can override to change the texts; createViewLogIn and
     * createViewLogOut call them right after inflating their layouts.
     */
    protected void overrideNotLoggedInText(final TextView textView) {
        // Overriding step.
    }

    protected void overrideLoggedInText(final TextView textView) {
        // Overriding step.
    }

    protected void overrideLoggedInSummary(final TextView textView) {
        // Overriding step.
    }

    // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
    @Override
    public void onArgumentsChanged(final Bundle args) {
        // Passing true keeps parameters installed by setOAuth2Params instead of replacing them
        // with those in the new arguments.
        super.onArgumentsChanged(args);
        handleArgs(args, true);
    }
    // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // A context that does not implement LoginListener throws here; the exception is only
            // logged and mLoginListener keeps its previous value.
            mLoginListener = (LoginListener)context;
        } catch (final ClassCastException e) {
            Logger.logMessage(TAG, e.getMessage());
        }
    }

    /**
     * Static accessors like this one and typeLoginOf and oauth2ParamsOf let the anonymous click
     * listener read the fragment's private fields.
     */
    static LoginListener loginListenerOf(OAuth2WidgetPreferenceFragment preferenceFragment) {
        return preferenceFragment.mLoginListener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read first so that the saved state below can override them; a fragment
        // without arguments throws from handleArgs.
        handleArgs(getArguments(), false);

        if (savedInstanceState != null) {
            final InstanceState instanceState = savedInstanceState.getParcelable(KEY_INSTANCE_STATE);
            if (instanceState != null) {
                mOAuth2Params = instanceState.mOAuth2Params;
                mSetOAuth2ParamsCalled = instanceState.mSetOAuth2ParamsCalled;
            }
        }
    }
    // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves the flag together with the parameters, so that after recreation onArgumentsChanged
        // still keeps parameters that setOAuth2Params installed.
        super.onSaveInstanceState(outState);

        final InstanceState instanceState = new InstanceState();
        instanceState.mOAuth2Params = mOAuth2Params;
        instanceState.mSetOAuth2ParamsCalled = mSetOAuth2ParamsCalled;
        outState.putParcelable(KEY_INSTANCE_STATE, instanceState);
    }
    // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
    public void setOAuth2Params(final OAuth2Params oauth2Params) {
        // Equal parameters are ignored, so the flag is set only on a real change; a web view that
        // already exists also gets the new parameters, so a login that is in progress uses them.
        if (!mOAuth2Params.equals(oauth2Params)) {
            mOAuth2Params = oauth2Params;
            mSetOAuth2ParamsCalled = true;

            final android.view.View widgetView = getView();
            if (widgetView != null) {
                final OAuth2WebView webView = (OAuth2WebView)widgetView.findViewById(R.id.abstract_oauth_login_fragment_web_view);
                if (webView != null) {
                    webView.setOAuth2Params(oauth2Params);
                }
            }
        }
    }


    static String typeLoginOf(OAuth2WidgetPreferenceFragment objectClassOAuth) {
        return objectClassOAuth.typeLogin;
    }

    static OAuth2Params oauth2ParamsOf(OAuth2WidgetPreferenceFragment objectClassOAuth) {
        return objectClassOAuth.mOAuth2Params;
    }

    /**
     * Starts startGetEmailTask with a token supplied by the caller instead of one from the
     * built-in web view.
     */
    public void setYoutubeToken(OAuth2Token token) {
        startGetEmailTask(token);
    }

    // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
    @Override
    protected void showViewLogin() {
        super.showViewLogin();

        // The null check covers the case where the login view has not been created yet.
        if (mBtnLogIn != null) {
            mBtnLogIn.setClickable(true);
        }
    }

    // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
    @Override
    protected void showViewLogout() {
        super.showViewLogout();
        mBtnLogOut.setClickable(true);
    }
    @Override
    protected OAuth2TokenValidator.ValidationResult checkOrRefreshToken(final Activity activity, final OAuth2Token token) {
        // Validation and refresh are keyed by the authorization URL rather than the token URL,
        // together with the client id and secret.
        return OAuth2TokenValidator.validateAndRefresh(
                activity,
                Uri.parse(mOAuth2Params.getAuthorizationUrl()),
                mOAuth2Params.getClientId(),
                mOAuth2Params.getClientSecret(),
                token);
    }
    @Override
    protected GsonSerializable createCredentialSetting(final User user, final OAuth2Token token) {
        // These fields mirror what bindViewToData reads back; the expiry is saved as the value of
        // getExpiresInAsUnixEpoch rather than as a duration.
        final OAuth2Setting setting = new OAuth2Setting();
        setting.setAccessToken(token.getAccessToken());
        setting.setRefreshToken(token.getRefreshToken());
        setting.setExpiresIn(token.getExpiresInAsUnixEpoch());
        setting.setTokenType(token.getType());
        return setting;
    }
    @Override
    protected RequestResult<User> getUserInBackground(final OAuth2Token token) {
        // Builds an empty User without any network request, so no account details are fetched.
        return new RequestResult<>(new User());
    }
    @Override
    protected void signOutInBackground(final OAuth2Token token) throws java.io.IOException {
        // The handler is chosen from the authorization URL; when none matches, nothing is revoked
        // remotely. A CertificateException while building the request factory is logged and
        // swallowed, while IOException propagates to the caller.
        final OAuth2TokenApi oauth2TokenApi = OAuth2HandlerFactory.getHandler(Uri.parse(mOAuth2Params.getAuthorizationUrl()));
        if (oauth2TokenApi != null) {
            try {
                oauth2TokenApi.revokeToken(
                        ApiClientFactory.getInstance(getContext()).getDefaultRequestFactory(),
                        mOAuth2Params.getClientId(),
                        mOAuth2Params.getClientSecret(),
                        token);
            } catch (final CertificateException e) {
                Logger.logWithException(TAG, "signOutInBackground() failed to create request factories", e);
            }
        }
    }
    // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
    private static final class InstanceState implements Parcelable {
        // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
        public static final Creator<InstanceState> CREATOR = new Creator<InstanceState>() {
            @Override
            public InstanceState createFromParcel(final Parcel in) {
                // Delegates to the reading constructor, which must read fields in the order
                // writeToParcel writes them: the parameters first, then the flag as an int.
                return new InstanceState(in);
            }
            @Override
            public InstanceState[] newArray(final int size) {
                return new InstanceState[size];
            }
        };
        // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
        OAuth2Params    mOAuth2Params;
        boolean         mSetOAuth2ParamsCalled;
        // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
        InstanceState() {
        }
        // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
        InstanceState(final Parcel parcel) {
            mOAuth2Params = parcel.readParcelable(OAuth2Params.class.getClassLoader());
            // Any non-zero int reads as true, matching the 1 or 0 that writeToParcel writes.
            mSetOAuth2ParamsCalled = (parcel.readInt() != 0);
        }
        // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
        @Override
        public int describeContents() {
            return 0;
        }
        // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
        @Override
        public void writeToParcel(final Parcel parcel, final int flags) {
            // Flags 0 writes the parameters as a plain value; the boolean goes out as an int
            // because the flag is read back with readInt.
            parcel.writeParcelable(mOAuth2Params, 0);
            parcel.writeInt(mSetOAuth2ParamsCalled ? 1 : 0);
        }
        // ------------------------------------------------------------------|---------|---------|---------|---------|---------|---------|---------|
    }
}
