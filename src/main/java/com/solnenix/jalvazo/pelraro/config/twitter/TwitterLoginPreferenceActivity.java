/*
 * Hosts the Twitter OAuth login for one widget preference. The activity reads the consumer key and
 * secret from its intent. It waits until both the preference data and the account have arrived, in
 * either order, and then shows the login fragment with both keys added to its arguments. The
 * fragment restores a stored login from the widget settings. It builds the OAuth web view, and it
 * uses twitter4j clients built from the consumer keys plus the user's access token to verify
 * credentials, fetch the user and sign out. A completed login is stored as a TwitterAuthSetting.
 */
package com.solnenix.jalvazo.pelraro.config.twitter;

import app.util.FragmentNavigator;
import util.Logger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.oauth.OAuthParams;
import com.solnenix.jalvazo.client.oauth.OAuthToken;
import com.solnenix.jalvazo.client.oauth.OAuthWebView;
import com.solnenix.jalvazo.client.oauth2.OAuth2TokenValidator;
import com.solnenix.jalvazo.pelraro.config.auth.AbstractOAuthLoginFragment;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.preference.WidgetPreferenceActivity;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import java.util.Map;

import org.json.JSONException;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public final class TwitterLoginPreferenceActivity
        extends WidgetPreferenceActivity
{
    /**
     * Read from the intent in handleIntent and copied into the fragment arguments by
     * showLoginFragment.
     */
    private String mApiKey;

    private String mApiSecret;

    /**
     * Set once onDataRetrieved has run. Together with a loaded account, it allows
     * showLoginFragment to proceed.
     */
    private boolean mDataRetrieved;

    @Override
    public String getGAScreenName()
    {
        return "Widget Settings Twitter Log In";
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        super.handleIntent(intent);

        mApiKey = intent.getStringExtra(TwitterLoginPreferenceFragment.EXTRA_API_KEY);
        // TwitterAuthPreference already refuses to launch without a key. Reaching this point
        // without one is a caller error, so the activity throws.
        if (TextUtils.isEmpty(mApiKey))
        {
            throw new IllegalArgumentException("EXTRA_API_KEY must not be null or empty");
        }

        mApiSecret = intent.getStringExtra(TwitterLoginPreferenceFragment.EXTRA_API_SECRET);
        if (TextUtils.isEmpty(mApiSecret))
        {
            throw new IllegalArgumentException("EXTRA_API_SECRET must not be null or empty");
        }
    }

    @Override
    public void onAccountLoaded(AccountVO account)
    {
        super.onAccountLoaded(account);

        // The account may arrive before or after the preference data; showLoginFragment does
        // nothing until both are present, so whichever arrives last shows the fragment.
        showLoginFragment();
    }

    @Override
    public void onBackPressed()
    {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_LOGIN");

        // Back first closes the login web view if the fragment shows one. Only when there is no
        // such fragment, or nothing was closed, does normal back handling run.
        if (!(fragment instanceof AbstractOAuthLoginFragment) || !((AbstractOAuthLoginFragment)fragment).closeWebViewIfShown())
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.empty_fragment_tag);
    }

    @Override
    protected void onDataRetrieved(ActivityWidgetPreference.ActivityPreferenceData data)
    {
        super.onDataRetrieved(data);

        mDataRetrieved = true;

        // This is the second of the two triggers; see onAccountLoaded.
        showLoginFragment();
    }

    @Override
    protected boolean shouldReportGAScreen()
    {
        return true;
    }

    private void showLoginFragment()
    {
        // Both callbacks call this method, so this check is what makes their order irrelevant.
        if (!mDataRetrieved || getAccountVO() == null)
        {
            return;
        }

        // The fragment's handleArgs throws if either key is missing, so both must be added on top
        // of the common OAuth arguments.
        final Bundle args = AbstractOAuthLoginFragment.createArgs(getPreferenceData(), getAccountVO());
        args.putString(TwitterLoginPreferenceFragment.EXTRA_API_KEY, mApiKey);
        args.putString(TwitterLoginPreferenceFragment.EXTRA_API_SECRET, mApiSecret);

        // This tag must match the one onBackPressed looks up, or back would no longer close the
        // web view.
        showSupportFragment(new FragmentNavigator.FragmentSpec.FragmentSpecBuilder()
                .setTag("TAG_FRAGMENT_LOGIN")
                .setContainerId(R.id.container)
                .setFragmentClass(TwitterLoginPreferenceFragment.class)
                .setArgs(args)
                .build());
    }

    public static final class TwitterLoginPreferenceFragment
            extends AbstractOAuthLoginFragment<OAuthToken>
    {
        /**
         * The same names are used for the activity's intent extras and for the fragment's
         * arguments.
         */
        static final String EXTRA_API_KEY = "EXTRA_API_KEY";

        static final String EXTRA_API_SECRET = "EXTRA_API_SECRET";

        /**
         * The key under which onSaveInstanceState stores the shown user name text.
         */
        private static final String EXTRA_INSTANCE_STATE = "com.solnenix.jalvazo.pelraro.config.twitter.TwitterLoginPreferenceFragment.EXTRA_INSTANCE_STATE";

        private String mApiKey;

        private String mApiSecret;

        /**
         * The login and logout buttons are set in createViewLogIn and createViewLogOut. They are
         * disabled on click and re-enabled by showViewLogin and showViewLogout.
         */
        private View mLoginButton;

        private View mLogoutButton;

        private TextView mUserNameView;

        @Override
        protected OAuth2TokenValidator.ValidationResult checkOrRefreshToken(Activity activity, OAuthToken token)
        {
            // The result always carries the token that was passed in, unchanged. A failed
            // verifyCredentials call adds its exception as the error, and no other token is
            // fetched.
            final OAuth2TokenValidator.ValidationResult result = new OAuth2TokenValidator.ValidationResult();

            final AccessToken accessToken = new AccessToken(token.getToken(), token.getTokenSecret());
            final Twitter twitter = new TwitterFactory().getInstance();
            twitter.setOAuthConsumer(mApiKey, mApiSecret);
            twitter.setOAuthAccessToken(accessToken);
            result.setToken(token);

            try
            {
                twitter.verifyCredentials();
            }
            catch (TwitterException exception)
            {
                result.setError(exception);
            }

            return result;
        }

        @Override
        protected GsonSerializable createCredentialSetting(User user, OAuthToken oAuthToken)
        {
            // The keys written here are the ones bindViewToData and TwitterAuthPreference read
            // back.
            final TwitterAuthSetting setting = new TwitterAuthSetting();

            setting.setUserId(user.getId());
            setting.setUserName(user.getName());
            setting.setAccessToken(oAuthToken.getToken());
            setting.setAccessSecret(oAuthToken.getTokenSecret());

            return setting;
        }

        @Override
        protected String getScope()
        {
            // No scope is sent with this login.
            return null;
        }

        @Override
        protected RequestResult<User> getUserInBackground(OAuthToken token)
        {
            final AccessToken accessToken = new AccessToken(token.getToken(), token.getTokenSecret());
            final Twitter twitter = new TwitterFactory().getInstance();
            twitter.setOAuthConsumer(mApiKey, mApiSecret);
            twitter.setOAuthAccessToken(accessToken);

            try
            {
                // verifyCredentials both checks the token and returns the account. The numeric id
                // becomes a string, for example 12345 becomes "12345", to fit the string id of
                // User.
                final twitter4j.User twitterUser = twitter.verifyCredentials();
                final User user = new User();

                user.setId(Long.toString(twitterUser.getId()));
                user.setName(twitterUser.getName());
                return new RequestResult<>(user);
            }
            catch (TwitterException exception)
            {
                // Failures are returned inside the result rather than thrown, so the caller
                // decides how to report them.
                return new RequestResult<>(exception);
            }
        }

        @Override
        protected void signOutInBackground(OAuthToken token) throws TwitterException
        {
            final AccessToken accessToken = new AccessToken(token.getToken(), token.getTokenSecret());
            final Twitter twitter = new TwitterFactory().getInstance();
            twitter.setOAuthConsumer(mApiKey, mApiSecret);
            twitter.setOAuthAccessToken(accessToken);
            twitter.invalidateOAuth2Token();
        }

        @Override
        protected void bindViewToData(ActivityWidgetPreference.ActivityPreferenceData data)
        {
            // Any path that does not return below ends as logged out: settings missing, value not
            // a map, a parse error, or any of the four fields empty.
            final Map<String, Object> settings = data.widgetContainer.widget.getSettings();
            if (settings != null)
            {
                final Object object = settings.get(data.label);
                if (object instanceof Map)
                {
                    @SuppressWarnings("unchecked")
                    final Map<String, Object> map = (Map<String, Object>)object;

                    try
                    {
                        final TwitterAuthSetting setting =
                                GsonSerializableUtils.mapToSerializable(map, TwitterAuthSetting.class);

                        final String user_id = setting.getUserId();
                        final String user_name = setting.getUserName();
                        final String access_token = setting.getAccessToken();
                        final String access_secret = setting.getAccessSecret();

                        // All four fields must be non-empty; a setting that has a token but no
                        // user name counts as logged out.
                        if (!TextUtils.isEmpty(user_id)
                                && !TextUtils.isEmpty(user_name)
                                && !TextUtils.isEmpty(access_token)
                                && !TextUtils.isEmpty(access_secret))
                        {
                            final OAuthToken token = new OAuthToken(access_token, access_secret);
                            // The token is set and the user view is filled before onLoggedIn, then
                            // the stored token and user are passed to startCheckTokenTask.
                            setToken(token);

                            final User user = new User();
                            user.setId(user_id);
                            user.setName(user_name);

                            bindViewToUser(user);
                            onLoggedIn();
                            startCheckTokenTask(user, token);
                            return;
                        }
                    }
                    catch (JSONException exception)
                    {
                        // A stored value that cannot be parsed is logged and then treated as
                        // logged out.
                        Logger.log("TwitterLoginPreferenceActivity", "bindViewToData(): Exception when parsing TwitterAuthSetting", exception);
                    }
                }
            }

            onLoggedOut();
        }

        @Override
        protected void bindViewToUser(User user)
        {
            // mUserNameView is assigned only in createViewLogOut, so the logout view must have
            // been created before this runs. A null user clears the text. A user without a name
            // gets the not-retrieved text.
            if (user != null)
            {
                final String userName = user.getName();
                if (TextUtils.isEmpty(userName))
                {
                    mUserNameView.setText(R.string.TwitterLoginPreferenceFragment_userNotRetrieved);
                }
                else
                {
                    mUserNameView.setText(getString(R.string.TwitterLoginPreferenceFragment_userRetrieved, userName));
                }
            }
            else
            {
                mUserNameView.setText(null);
            }
        }

        @Override
        protected View createViewLogIn(LayoutInflater inflater, Bundle savedInstanceState)
        {
            final View rootView = inflater.inflate(R.layout.fragment_twitter_log_in_device_widget_config, null);

            mLoginButton = rootView.findViewById(R.id.log_in);
            mLoginButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Disabling the button stops repeated taps from starting several logins;
                    // showViewLogin makes it clickable again.
                    view.setClickable(false);
                    startLogin();
                }
            });

            return rootView;
        }

        @Override
        protected View createViewLogOut(LayoutInflater inflater, Bundle savedInstanceState)
        {
            final View rootView = inflater.inflate(R.layout.fragment_twitter_log_out_device_widget_config, null);

            mUserNameView = (TextView)rootView.findViewById(R.id.user_name);

            mLogoutButton = rootView.findViewById(R.id.log_out);
            mLogoutButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // As with login, this stops repeated sign-outs until showViewLogout re-enables
                    // the button.
                    view.setClickable(false);
                    onSignOutClick();
                }
            });

            return rootView;
        }

        @Override
        protected View createViewWeb(LayoutInflater inflater, Bundle savedInstanceState)
        {
            final OAuthWebView webView = new OAuthWebView(getActivity());
            webView.setId(R.id.abstract_oauth_login_fragment_web_view);

            // All three endpoints share one base, taken from the system property
            // jalvazo.twitter.url and otherwise defaulting to the public Twitter API host, so
            // setting the property moves all three together.
            final OAuthParams oAuthParams = OAuthParams.newBuilder()
                    .setRequestTokenUrl(System.getProperty("jalvazo.twitter.url", "https://api.twitter.com") + "/oauth/request_token")
                    .setAccessTokenUrl(System.getProperty("jalvazo.twitter.url", "https://api.twitter.com") + "/oauth/access_token")
                    .setAuthorizationUrl(System.getProperty("jalvazo.twitter.url", "https://api.twitter.com") + "/oauth/authorize")
                    .setRedirectUri("https://callback.example")
                    .setConsumerKey(mApiKey)
                    .setConsumerSecret(mApiSecret)
                    .build();

            webView.setOAuthParams(oAuthParams);

            return webView;
        }

        @Override
        protected boolean isLoginException(Exception e)
        {
            // Only a TwitterException not caused by a network problem counts as a login failure.
            // Network failures and every other exception type return false.
            if (e instanceof TwitterException)
            {
                return !((TwitterException)e).isCausedByNetworkIssue();
            }
            else
            {
                return false;
            }
        }

        /**
         * Used by both onCreate and onArgumentsChanged, so new arguments must also carry both keys
         * or this throws.
         */
        private void handleArgs(Bundle args)
        {
            if (args == null)
            {
                throw new IllegalArgumentException("args must not be null");
            }

            mApiKey = args.getString(EXTRA_API_KEY);
            if (TextUtils.isEmpty(mApiKey))
            {
                throw new IllegalArgumentException("EXTRA_API_KEY must not be null or empty");
            }

            mApiSecret = args.getString(EXTRA_API_SECRET);
            if (TextUtils.isEmpty(mApiSecret))
            {
                throw new IllegalArgumentException("EXTRA_API_SECRET must not be null or empty");
            }
        }

        @Override
        public void onArgumentsChanged(Bundle args)
        {
            super.onArgumentsChanged(args);

            handleArgs(args);
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            handleArgs(getArguments());
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            super.onSaveInstanceState(outState);

            // State is saved only once the logout view exists. It keeps the displayed user name
            // text, spans included.
            if (mUserNameView != null)
            {
                final InstanceState state = new InstanceState();
                state.mText = mUserNameView.getText();
                outState.putParcelable(EXTRA_INSTANCE_STATE, state);
            }
        }

        @Override
        protected void showViewLogin()
        {
            super.showViewLogin();

            mLoginButton.setClickable(true);
        }

        @Override
        protected void showViewLogout()
        {
            super.showViewLogout();

            mLogoutButton.setClickable(true);
        }

        /**
         * Wraps the user name text for the saved state. It is written with TextUtils.writeToParcel
         * and read with TextUtils.CHAR_SEQUENCE_CREATOR, which are counterparts and keep text
         * styling.
         */
        private static final class InstanceState implements Parcelable
        {
            public static final Parcelable.Creator<InstanceState> CREATOR = new Parcelable.Creator<InstanceState>()
            {
                @Override
                public InstanceState createFromParcel(Parcel in)
                {
                    return new InstanceState(in);
                }

                @Override
                public InstanceState[] newArray(int size)
                {
                    return new InstanceState[size];
                }
            };

            CharSequence mText;

            @Override
            public int describeContents()
            {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags)
            {
                TextUtils.writeToParcel(mText, dest, 0);
            }

            InstanceState()
            {

            }

            InstanceState(Parcel in)
            {
                mText = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            }
        }
    }
}
