/*
 * Lets the user attach mail credentials to a widget setting in one of two ways: signing in to a
 * Google account through OAuth 2, or typing IMAP server details by hand. The activity's
 * ViewAnimator shows a chooser as child 0 and, as child 1, a container holding either the Google
 * credentials fragment or the IMAP form fragment. On the browser path, doAuth builds an
 * authorization URI carrying a random state and starts a redirect activity; when the authorization
 * code comes back, handleIntent checks the state and GetTokensTask exchanges the code for tokens,
 * which go to the Google fragment. The IMAP form first runs a background sync against the server,
 * then stores the credentials in the widget's settings map under the preference label and sends
 * the widget to the service. onCreate and onDataRetrieved both call bindViewToData, which does
 * nothing until both have run.
 */
package com.solnenix.jalvazo.pelraro.config.email;

import app.util.FragmentNavigator;
import util.Logger;
import app.util.ToastHelper;
import app.util.ViewUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.http.HttpRequestFactory;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.NoContentException;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestRunner;
import com.solnenix.jalvazo.client.oauth.OAuthException;
import com.solnenix.jalvazo.client.oauth2.OAuth2Params;
import com.solnenix.jalvazo.client.oauth2.OAuth2Token;
import com.solnenix.jalvazo.client.oauth2.OAuth2TokenValidator;
import com.solnenix.jalvazo.pelraro.config.auth.AbstractOAuthLoginFragment;
import com.solnenix.jalvazo.pelraro.config.auth.OAuth2RedirectActivity;
import com.solnenix.jalvazo.pelraro.config.general.google.AbstractGoogleCredentialsFragment;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference.ActivityPreferenceData;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.pelraro.config.preference.CheckboxPreference;
import com.solnenix.jalvazo.pelraro.config.preference.PreferenceAdapter;
import com.solnenix.jalvazo.pelraro.config.preference.PreferenceGroup2;
import com.solnenix.jalvazo.pelraro.config.preference.TextValuePreference;
import com.solnenix.jalvazo.pelraro.config.preference.WidgetPreferenceActivity;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.services.WidgetManagerService;
import com.solnenix.jalvazo.ui.AnimatedFragment;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.utils.gson.GsonCodec;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArrayMap;
import collection.UriCache;
import codec.Base64Util;
import app.mail.folders.RemoteFolderHelper;
import app.mail.folders.RemoteFolderHelperFactory;
import oauth.GoogleOAuth;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the chooser and the two credential fragments, handles clicks on the server-settings button
 * itself, and only logs Play services connection failures.
 */
public final class SMTPCredentialsPreferenceActivity extends WidgetPreferenceActivity
        implements
            View.OnClickListener,
            GoogleApiClient.OnConnectionFailedListener
{

    /**
     * Client id, secret and scope come from intent extras on a normal launch, or from the
     * OAuth2Params extra when a redirect arrives; they feed both the Google fragment arguments and
     * the authorization request.
     */
    private String clientId;
    private String clientSecret;
    private String scope;
    /**
     * Child 0 is the login chooser and child 1 is the fragment container; isLoginShown and every
     * show method depend on this order.
     */
    private ViewAnimator animator;
    /**
     * Object class of the schema property, set in bindViewToData; the chooser click compares it
     * against the two browser-flow keys.
     */
    private String settingsKey;

    /**
     * Service names from EXTRA_SERVICES; a missing "google-mail" or "imap" entry hides the
     * matching chooser button, while null keeps both buttons visible.
     */
    private List services;

    /**
     * dataLoaded and viewCreated gate bindViewToData; pendingGoogleLogin records a Google login
     * asked for before the account was available.
     */
    private boolean dataLoaded;
    private boolean viewCreated;
    private boolean pendingGoogleLogin;
    /**
     * Set to false once credentials are stored, so back and home stop returning to the chooser and
     * leave the screen instead.
     */
    private boolean chooserEnabled = true;

    /**
     * True for the "email_credentials3" object class; the client secret then becomes optional, and
     * the redirect URI is built from the client id instead of the fixed https address.
     */
    private boolean useCustomClient = false;

    /**
     * Read only on the redirect path in handleIntent; GetTokensTask takes the client id and secret
     * from it, so the task is started only after it is set.
     */
    private OAuth2Params oauthParams;
    /**
     * Static, so the state created by the instance that opened the browser is still there when
     * another instance receives the redirect; it is cleared as soon as a redirect is checked.
     */
    private static String pendingState;

    /**
     * Called after an IMAP check succeeds and when the Google fragment shows its logged-in view.
     */
    void markLoggedIn() {
        chooserEnabled = false;
    }

    // Parsed Uris, keyed by their string form.
    private final UriCache uriCache = new UriCache();

    /**
     * Does nothing until the account has loaded. The keys "email_credentials2" and
     * "email_credentials3" take the browser OAuth flow; any other key opens the Google fragment
     * and starts the login at once.
     */
    private final View.OnClickListener chooserClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if( getAccountVO() == null )
                return;

            if( settingsKey.equals( "email_credentials2" ) || settingsKey.equals( "email_credentials3" ) )
                doAuth();
            else
                showGoogleLogin(true);
        }

    } ;

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // The layout has to be set before the animator and the two chooser buttons can be looked
        // up.
        setContentView( com.solnenix.jalvazo.R.layout.act_smtp_credential_prefs );

        animator = (ViewAnimator)findViewById( com.solnenix.jalvazo.R.id.animator );

        findViewById( com.solnenix.jalvazo.R.id.choose_google_account ).setOnClickListener( chooserClickListener );
        findViewById( com.solnenix.jalvazo.R.id.choose_server_settings ).setOnClickListener( this );

        // Marks the views ready, then tries to bind; binding still waits until onDataRetrieved has
        // also run.
        viewCreated = true;
        bindViewToData();
    }

    @Override
    protected void onDataRetrieved( final ActivityPreferenceData preferenceData )
    {
        super.onDataRetrieved( preferenceData );

        // Sets dataLoaded before binding, then replays a Google login that was deferred for lack
        // of data or account.
        dataLoaded = true;
        bindViewToData();

        if(pendingGoogleLogin)
            showGoogleLogin(false);
    }

    @Override
    public void onAccountLoaded( AccountVO account )
    {
        super.onAccountLoaded( account );

        // A deferred Google login is replayed here only if the preference data is also loaded,
        // because the fragment arguments are built from it.
        if(pendingGoogleLogin && dataLoaded)
            showGoogleLogin(false);
    }

    @Override
    protected void handleIntent( final Intent intent )
    {
        super.handleIntent( intent );

        if( getPreferenceData() != null )
        {
            // Computed before the extras are read, because the client-secret check below depends
            // on it.
            useCustomClient = getPreferenceData().schemaProperty.getObjectClass().equalsIgnoreCase( "email_credentials3" );
        }


        Uri uri = getIntent().getData();
        // Without a "code" query parameter this is an ordinary launch that carries configuration
        // extras; with one, it is the OAuth redirect.
        if( getIntent().getData() == null || uri == null || uri.getQueryParameter( "code" ) == null )
        {
            // A launch without EXTRA_CLIENT_ID returns quietly and keeps whatever values were
            // already set; with the extra present, an empty id, an empty secret (unless a custom
            // client is used) or an empty service list throws.
            if( intent.getStringExtra( "EXTRA_CLIENT_ID" ) == null )
                return;
            clientId = intent.getStringExtra( "EXTRA_CLIENT_ID" );
            if( TextUtils.isEmpty( clientId ) )
                throw new IllegalArgumentException( "EXTRA_CLIENT_ID must not be null or empty" );

            clientSecret = intent.getStringExtra( "EXTRA_CLIENT_SECRET" );

            if( TextUtils.isEmpty( clientSecret ) && !useCustomClient)
                throw new IllegalArgumentException( "EXTRA_CLIENT_SECRET must not be null or empty" );

            final List<String> providedServices = intent.getStringArrayListExtra( "EXTRA_SERVICES" );
            if( providedServices == null || providedServices.isEmpty() )
                throw new IllegalArgumentException( "EXTRA_SERVICES must not be null or empty" );

            services = providedServices;
            scope = intent.getStringExtra( "EXTRA_SCOPE" );
        }
        else
        {
            // Puts the Google fragment in place first, so notifyOnTokenRetrieved can find it once
            // the exchange finishes.
            showGoogleLogin(false);

            Logger.debug( "SMTPCredentialsPreferenceActivity", "Code received" );

            oauthParams = (OAuth2Params)getIntent().getParcelableExtra( "EXTRA_OAUTH2_PARAMS" );
            clientId = oauthParams.getClientId();
            clientSecret = oauthParams.getClientSecret();
            scope = oauthParams.getScope();

            final String code = uri.getQueryParameter( "code" );
            // Must equal the redirect_uri sent in buildAuthorizationUri, because the token
            // endpoint compares the two; both use the same expression.
            final String uriRedirect = useCustomClient? OAuth2TokenValidator.reverseDomainName( clientId ) + "://" : "https://developer.vendor.example/redirect";
            // The state is cleared before the comparison, so each redirect can be used only once;
            // a missing or different state skips the exchange without any message.
            final String expectedState = pendingState;
            pendingState = null;
            if( expectedState != null && expectedState.equals( uri.getQueryParameter( "state" ) ) )
                new GetTokensTask( this, code, uriRedirect).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        }

    }

    @Override
    public void onConnectionFailed( final ConnectionResult result )
    {
        // Failures are only logged; nothing on screen changes.
        Logger.debug( "SMTPCredentialsPreferenceActivity", "Connection failed: " + result.getErrorMessage() );
    }

    @Override
    public void onClick( final View v )
    {
        switch( v.getId() )
        {
            case com.solnenix.jalvazo.R.id.choose_server_settings:
                showImapLogin();
                break;
            default:
                // Only the server-settings button registers this listener; any other id throws.
                throw new RuntimeException( "Unexpected View click: " + v.getId() );
        }
    }

    @Override
    public void onBackPressed()
    {
        // An open OAuth web view is closed first. After that, back leaves the login view for the
        // chooser while the chooser is still enabled, and otherwise finishes normally.
        final Fragment fragment = getSupportFragmentManager().findFragmentById( com.solnenix.jalvazo.R.id.child_fragment_container );
        if( fragment instanceof AbstractOAuthLoginFragment && ( (AbstractOAuthLoginFragment)fragment ).closeWebViewIfShown() )
            return;

        if( isLoginShown() )
            showLoginChooser();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem item )
    {
        switch( item.getItemId() )
        {
            case android.R.id.home:
            {
                // Same order as onBackPressed: close the web view, then go back to the chooser,
                // and only then fall through to the default up handling.
                final Fragment fragment = getSupportFragmentManager().findFragmentById( com.solnenix.jalvazo.R.id.child_fragment_container );
                if( fragment instanceof AbstractOAuthLoginFragment && ( (AbstractOAuthLoginFragment)fragment ).closeWebViewIfShown() )
                    return true;

                if( isLoginShown() )
                {
                    showLoginChooser();
                    return true;
                }
                return super.onOptionsItemSelected( item );
            }

            default:
                return super.onOptionsItemSelected( item );
        }
    }

    private boolean isLoginShown()
    {
        // Counts as shown only while child 1 is displayed and the user has not logged in yet.
        return chooserEnabled && animator != null && animator.getDisplayedChild() == 1;
    }

    private void bindViewToData()
    {
        // Needs both the layout and the preference data, whichever arrives last.
        if( !viewCreated || !dataLoaded )
            return;


        // Hides chooser buttons for services the caller did not list; with a null list both stay.
        if( services != null && !services.contains( "google-mail" ) )
            findViewById( com.solnenix.jalvazo.R.id.choose_google_account ).setVisibility( View.GONE );
        if( services != null && !services.contains( "imap" ) )
            findViewById( com.solnenix.jalvazo.R.id.choose_server_settings ).setVisibility( View.GONE );


        final ActivityPreferenceData data = getPreferenceData();
        // The widget's settings map holds one nested map per preference, keyed by the preference
        // label.
        final Map settings = data.widgetContainer.widget.getSettings();

        settingsKey = data.schemaProperty.getObjectClass();

        if( settings != null )
        {
            final Map settingMap = (Map)settings.get( getPreferenceData().label );
            if( settingMap != null )
            {
                try
                {
                    final SMTPCredentialSetting setting = GsonSerializableUtils.mapToSerializable( settingMap, SMTPCredentialSetting.class );
                    // A stored, logged-in setting skips the chooser and opens the matching
                    // fragment without starting a new login; for example, a saved IMAP setting
                    // opens the form already filled in.
                    if( setting.isLoggedIn() )
                    {
                        chooserEnabled = false;

                        final SMTPCredentialSetting.MailService serviceType = setting.getServiceAsEnum();
                        switch( serviceType )
                        {
                            case GOOGLE_MAIL:
                                showGoogleLogin(false);
                                return;
                            case IMAP:
                                showImapLogin();
                                return;
                            default:
                                Logger.warn( "SMTPCredentialsPreferenceActivity", "bindViewToData(): Unexpected ServiceType: " + serviceType );
                                break;
                        }
                    }
                }
                catch( final JSONException e )
                {
                    // A setting that cannot be parsed is logged, and the chooser below is shown
                    // instead.
                    Logger.error( "SMTPCredentialsPreferenceActivity", "bindViewToData() Exception when parsing SMTPCredentialSetting", e );
                    // Choose another login possibility.
                }
            }
        }
        // Reached when there is no stored setting, it is not logged in, or its service type is
        // unknown.
        ViewUtils.setDisplayedChildIfChanged( animator, 0 );
    }

    private void showLoginChooser()
    {
        // Removes the child fragment, shows the chooser and reports the screen to analytics.
        removeFragment( getFragmentManager() );
        ViewUtils.setDisplayedChildIfChanged( animator, 0 );

        reportScreenOpened( "Widget Settings Email Choose Log In Type" );
    }

    /**
     * Returns the Uri from the cache for this exact string, parsing and storing it on a miss, so
     * repeated token strings are parsed only once.
     */
    private Uri uriForString( final String string )
    {
        Uri uri = (Uri)uriCache.get( string );
        if( uri == null )
        {
            uri = Uri.parse( string );
            uriCache.put( string, uri );
        }
        return uri;
    }

    /**
     * Opens the Google credentials fragment with arguments built from the preference data, the
     * account and the client settings; startWithLogin tells the fragment whether to begin signing
     * in as soon as its view exists.
     */
    private void showGoogleLogin(final boolean startWithLogin)
    {
        final AccountVO account = getAccountVO();
        if( account != null )
        {
            pendingGoogleLogin = false;
            final Bundle extras =
                    AbstractGoogleCredentialsFragment.createGoogleArgs( getPreferenceData(), account, clientId, clientSecret, scope );
            extras.putBoolean( "EXTRA_START_WITH_LOGIN", startWithLogin );

            // When fragment transactions are not allowed, the fragment is not replaced, but the
            // animator still switches to child 1.
            if( areFragmentTransactionsAllowed() )
            {
                removeFragment( getFragmentManager() );
                showSupportFragment( new FragmentNavigator.FragmentSpec.FragmentSpecBuilder()
                        .setContainerId( com.solnenix.jalvazo.R.id.child_fragment_container )
                        .setFragmentClass( SMTPGoogleCredentialsFragment.class )
                        .setArgs( extras )
                        .build() );
            }
            ViewUtils.setDisplayedChildIfChanged( animator, 1 );
        }
        else
        {
            // With no account yet, the request is kept; onAccountLoaded or onDataRetrieved replays
            // it later with startWithLogin false.
            pendingGoogleLogin = true;
        }

        // The screen is reported even when the login is only deferred.
        reportScreenOpened( "Widget Settings Email Google Log In" );
    }

    /**
     * Packs the preference data, the OAuth parameters, the client id, the account and the
     * authorization URI for OAuth2RedirectActivity, using the same extra keys that handleIntent
     * reads; the secret is left out for a custom client.
     */
    private Intent createRedirectIntent(OAuth2Params oauthParams, Uri uri)
    {
        Intent intent = new Intent(this, OAuth2RedirectActivity.class);
        intent.putExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA",
                (Parcelable)getIntent().getParcelableExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA"));
        intent.putExtra("EXTRA_OAUTH2_PARAMS", oauthParams);
        intent.putExtra("EXTRA_CLIENT_ID", clientId);
        if( !useCustomClient )
            intent.putExtra("EXTRA_CLIENT_SECRET", clientSecret);
        intent.putExtra("extra_account", getAccountVO());
        intent.setData(uri);

        return intent;
    }

    /**
     * Sets the token endpoint from the "jalvazo.googleapis.url" system property, or the default
     * host when it is unset, and makes sure the requested scope includes the e-mail scope.
     */
    private OAuth2Params buildOAuth2Params()
    {
        OAuth2Params.Builder builder = OAuth2Params.builder()
                .responseType( "code" )
                .authorizationUrl( GoogleOAuth.AUTH_V2_URI.toString() )
                .accessTokenUrl( System.getProperty( "jalvazo.googleapis.url", "https://www.googleapis.com" ) + "/oauth2/v4/token" )
                .redirectUri( "urn:ietf:wg:oauth:2.0:oob" )
                .clientId( clientId )
                .scope( ensureScope( scope ) );
        if( !useCustomClient )
            builder.clientSecret( clientSecret );

        return builder.build();
    }

    /**
     * Starts the browser flow: build the parameters, build the authorization URI (which also sets
     * pendingState), and open the redirect activity.
     */
    private void doAuth()
    {
        OAuth2Params oAuth2Params = buildOAuth2Params();
        Intent intent = createRedirectIntent(oAuth2Params, buildAuthorizationUri(oAuth2Params));
        startActivity(intent);
    }

    /**
     * Builds the authorization request from the params, adding access_type=offline and
     * prompt=consent so that Google also returns a refresh token.
     */
    private Uri buildAuthorizationUri(OAuth2Params params)
    {
        final Uri.Builder builder = Uri.parse(params.getAuthorizationUrl())
                .buildUpon();
        builder.appendQueryParameter( "response_type", params.getResponseType() );

        builder.appendQueryParameter( "access_type", "offline" );
        builder.appendQueryParameter( "prompt", "consent" );

        // The redirect_uri comes from this expression rather than from params, whose redirect URI
        // is the out-of-band value; it has to match the one used in handleIntent.
        builder.appendQueryParameter( "redirect_uri", useCustomClient ? OAuth2TokenValidator.reverseDomainName( clientId ) + "://" : "https://developer.vendor.example/redirect" );
        builder.appendQueryParameter( "client_id", params.getClientId() );
        builder.appendQueryParameter( "scope", params.getScope() );
        // Every call replaces the previous state, so only a redirect from the most recent request
        // passes the check.
        pendingState = generateAntiForgeryToken();
        builder.appendQueryParameter("state", pendingState);

        Logger.debug("SMTPCredentialsPreferenceActivity", "Uri google: "+ builder.toString());
        return builder.build();
    }

    // Makes sure the e-mail scope is requested.
    private String ensureScope( final String scope )
    {
        final boolean contain;
        // For example, a null or empty scope gives just the e-mail scope; "a b" gives "a b"
        // followed by a space and the e-mail scope; a scope already containing it anywhere as a
        // substring is returned unchanged.
        final String scopeString = !TextUtils.isEmpty( scope ) ? scope : "https://www.googleapis.com/auth/userinfo.email";
        if( !TextUtils.isEmpty( scope ) )
        {
            contain = scope.contains( "https://www.googleapis.com/auth/userinfo.email" );
        }
        else
        {
            contain = true;
        }
        return !contain ? scopeString + " https://www.googleapis.com/auth/userinfo.email" : scopeString;
    }

    /**
     * Builds the OAuth state value: a JSON object with an app-type field and a random nonce,
     * serialised with Gson and then Base64-encoded from its UTF-8 bytes.
     */
    private String generateAntiForgeryToken()
    {
        try
        {
            final Charset utf8 = Charset.forName( "UTF-8" );
            final JSONObject cred = new JSONObject();
            cred.put( "type_app", "Email" );
            // A random number below 2^130 written in base 32, so at most 26 digits.
            cred.put( "nonce", new BigInteger( 130, new SecureRandom() ).toString( 32 ) );

            return Base64Util.encode( new Gson().toJson( cred ).getBytes( utf8 ), false );
        }
        catch( UnsupportedCharsetException e )
        {
            // If the charset or the JSON step fails, the current time in milliseconds is used as
            // the state instead.
            return Long.toString( System.currentTimeMillis() );
        }
        catch( JSONException e )
        {
            return Long.toString( System.currentTimeMillis() );
        }
    }

    /**
     * The form fragment reads the preference data from EXTRA_DATA in readArguments and throws if
     * it is missing, so it must always be supplied here.
     */
    private void showImapLogin()
    {
        final Bundle extras = new Bundle();
        extras.putParcelable( "com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA", getPreferenceData() );

        showFragment( com.solnenix.jalvazo.R.id.child_fragment_container, SMTPCredentialsPreferenceFragment.class, extras );
        ViewUtils.setDisplayedChildIfChanged( animator, 1 );

        reportScreenOpened( "Widget Settings Email IMAP Log In" );
    }

    /**
     * Inner, non-static task: it reads the activity's oauthParams and hands its result to the
     * activity on the main thread.
     */
    private final class GetTokensTask extends AsyncTask<Void, Void, RequestResult<OAuth2Token>>
    {

        private final String tag = "GetTokensTask";

        private final Context context;
        private final String code;
        private final String redirectUri;

        public GetTokensTask(final Context context, final String code, final String redirectUri)
        {
            this.context = context;
            this.code = code;
            this.redirectUri = redirectUri;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Posts the authorization code to the token endpoint as a form body and turns the response
         * into a RequestResult that holds either a token or an exception.
         */
        protected RequestResult<OAuth2Token> requestTokens(Void... args)
        {

            try {
                HttpRequestFactory requestFactory = ApiClientFactory.getInstance( context ).getDefaultRequestFactory();

                // Form fields for the authorization_code grant; the redirect_uri must match the
                // one used in the authorization request.
                Map<String, String> params = new ArrayMap( 5 );
                params.put("redirect_uri", redirectUri);
                params.put("client_id", oauthParams.getClientId());
                // The client secret is sent only when it is present, which is not the case for
                // custom clients.
                if( !TextUtils.isEmpty(oauthParams.getClientSecret()))
                    params.put( "client_secret", oauthParams.getClientSecret() );
                params.put("grant_type", "authorization_code");
                params.put("code", code);

                RequestResult<String> results =
                        RequestRunner.newBuilder( context )
                                .setRequestFactory( requestFactory )
                                .setMethod( "POST" )
                                .setUrl( System.getProperty( "jalvazo.googleapis.url", "https://www.googleapis.com" ) + "/oauth2/v4/token" )
                                .setResultType( String.class )
                                .setFormBody( params )
                                .prepare()
                                .build()
                                .execute();

                // A request exception is passed on as is; an empty body becomes
                // NoContentException; a null result becomes IOException.
                if (results != null)
                {
                    if (results.exception != null)
                    {
                        return new RequestResult<OAuth2Token>( results.exception );
                    }
                    else if (!TextUtils.isEmpty( results.result ))
                    {
                        // JSON body
                        OAuth2Token oAuth2Token = parseJsonToken( results.result );

                        // url-encoded body
                        if ( oAuth2Token == null  )
                        {
                            oAuth2Token =  parseUrlEncodedToken( results.result );
                        }

                        // uri with query parameters
                        if ( oAuth2Token == null )
                        {
                            oAuth2Token = parseUriToken( results.result );
                        }

                        // The parsers are tried in turn (JSON, then url-encoded, then URI query),
                        // and a result is accepted only if it has a non-empty access token.
                        if( oAuth2Token != null && !TextUtils.isEmpty(oAuth2Token.getAccessToken()) )
                        {
                            // Turns a relative lifetime into absolute epoch seconds: at now = 1000
                            // s, an expires_in of 3600 is stored as 4600.
                            final Long expiresIn = oAuth2Token.getExpiresInAsUnixEpoch();
                            if( expiresIn != null )
                            {
                                oAuth2Token.setExpiresInAsUnixEpoch( System.currentTimeMillis() / 1000 + expiresIn.longValue() );
                            }
                            return new RequestResult<>( oAuth2Token );
                        }
                        else
                        {
                            // The error text comes from a string resource.
                            return new RequestResult<OAuth2Token>( new OAuthException( SMTPCredentialsPreferenceActivity.this!=null?
                                    SMTPCredentialsPreferenceActivity.this.getString( com.solnenix.jalvazo.R.string.error_email_access_token_not_received):
                                    "Access token not received" ) );
                        }
                    }
                    else
                        return new RequestResult<OAuth2Token>( new NoContentException() );
                }
                else
                    return new RequestResult<OAuth2Token>( new IOException() );
            }
            catch (CertificateException e) {
                // A certificate problem from the request factory is returned as a failed result
                // rather than thrown.
                return new RequestResult<OAuth2Token>( e );
            }
        }

        @Override
        protected RequestResult<OAuth2Token> doInBackground(Void... params)
        {
            // Runs on a pool thread; the result goes to onPostExecute.
            return requestTokens( params );
        }


        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        protected void handleResult( final RequestResult<OAuth2Token> result )
        {
            // Failures are only logged, so the user sees no message when the exchange fails.
            super.onPostExecute( result );
            Context activity = SMTPCredentialsPreferenceActivity.this;


            if( activity != null)
            {
                if (result.exception != null)
                {
                    Logger.error(tag, "onPostExecute()", result.exception);
                    return;
                }

                OAuth2Token token = result.result;
                if (!TextUtils.isEmpty(token.getAccessToken()))
                {
                    // Only a non-empty access token is forwarded to the Google fragment.
                    notifyOnTokenRetrieved( token );
                }
            }
        }

        @Override
        protected void onPostExecute( final RequestResult<OAuth2Token> result ) {handleResult( result );}



        /**
         * Returns null on malformed JSON or an empty body, so the caller can try the next format.
         */
        private OAuth2Token parseJsonToken( String jsonToken )
        {
            try
            {
                OAuth2Token token = (OAuth2Token)GsonCodec.fromJson( jsonToken , OAuth2Token.class );
                return token;
            } catch (JsonSyntaxException | NoContentException e) {
                return null;
            }
        }

        private OAuth2Token parseUrlEncodedToken( String urlParams )
        {
            OAuth2Token token = null;
            // Rejects a body that starts with '=' (a value with no key); a body without any '='
            // still passes, because indexOf then returns -1.
            if( urlParams.indexOf( '=' ) != 0 )
            {
                //encoded data sanity check
                final String regex = "(?:(?:[a-zA-Z0-9\u00A0-\uD7FF\uF900-\uFDCF\uFDF0-\uFFEF\\;\\/\\?\\:\\@\\&\\=\\#\\~\\-\\.\\+\\!\\*\\'\\(\\)\\,\\_])|(?:\\%[a-fA-F0-9]{2}))*";
                // Accepts only URI-legal characters and %XX escapes; for example,
                // "access_token=abc&expires_in=3600" matches, but a body containing a space does
                // not.
                if( urlParams.matches( regex ) )
                {
                    //We have no "first" part in the uri, so a placeholder is prepended
                    token = parseUriToken( "s://h?" + urlParams ) ;
                }
            }
            return token;
        }

        /**
         * Uses the cached parse; a string with no query parameters gives null, and otherwise the
         * token is built from the whole URI string.
         */
        private OAuth2Token parseUriToken(String uriTokens)
        {
            OAuth2Token token = null;
            final Uri parsedUri = uriForString( uriTokens );
            if(!parsedUri.getQueryParameterNames().isEmpty() )
            {
                token = new OAuth2Token(parsedUri.toString());
            }
            return token;
        }

    }

    /**
     * The token reaches only an SMTPGoogleCredentialsFragment in the container; with any other
     * fragment it is dropped, and child 1 is shown either way.
     */
    private void notifyOnTokenRetrieved( final OAuth2Token token )
    {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(com.solnenix.jalvazo.R.id.child_fragment_container);
        if( fragment instanceof SMTPGoogleCredentialsFragment )
        {
            ( (SMTPGoogleCredentialsFragment)fragment ).onTokenRetrieved2( token );
        }
        ViewUtils.setDisplayedChildIfChanged( animator, 1 );
    }

    /**
     * IMAP form with five fields. Editing a field reveals the check menu item; checking syncs with
     * the server, and on success the credentials are stored and sent; delete clears the settings,
     * and the finished broadcast then navigates up.
     */
    public static final class SMTPCredentialsPreferenceFragment extends AnimatedFragment
            implements
            BasePreference.DialogPreference2.EditorListener, AdapterView.OnItemClickListener
    {

        /**
         * Adapter over the five preference fields, attached to the list in onViewCreated.
         */
        private PreferenceAdapter listAdapter;
        private TextValuePreference emailField;
        private TextValuePreference passwordField;
        private TextValuePreference hostField;
        private TextValuePreference portField;
        private CheckboxPreference sslField;

        /**
         * The latest connection check, cancelled before a new one starts and in onDestroy.
         */
        private SMTPCredentialsCheckTask checkTask;
        private ToastHelper serviceHelper;
        private LocalBroadcastManager broadcastManager;

        /**
         * While true, the menu shows only a progress spinner.
         */
        private boolean progressVisible;
        /**
         * True only after a delete, so the settings-finished broadcast navigates up only in that
         * case and not after a save.
         */
        private boolean saving;
        /**
         * Set by an accepted editor dialog and cleared by the settings-finished broadcast; it
         * decides whether the check item is visible.
         */
        private boolean hasChanges;
        /**
         * Taken from the stored setting; it shows the delete item.
         */
        private boolean loggedIn;

        private ActivityPreferenceData preferenceData;

        /**
         * When the service reports that settings were updated, this clears the change flag and the
         * progress spinner; after a delete it also navigates up to the parent with the device id
         * and preference data.
         */
        private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive( final Context context, final Intent intent )
            {
                hasChanges = false;
                setProgressVisible( false );
                if( saving )
                {
                    final BaseActivity activity = (BaseActivity)getActivity();

                    if( activity != null )
                    {
                        final Intent upIntent = activity.getSupportParentActivityIntent();
                        if( upIntent != null )
                        {
                            upIntent.putExtra( "com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", preferenceData.deviceId );
                            upIntent.putExtra( "com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA", preferenceData );
                            activity.supportNavigateUpTo( upIntent );
                        }
                    }
                }
            }
        };

        @Override
        protected void updateArguments( final Bundle args )
        {
            super.updateArguments( args );

            // New arguments rebind every field from the new preference data.
            readArguments( args );
        }

        @Override
        public void onCreate( final Bundle savedInstanceState )
        {
            super.onCreate( savedInstanceState );
            setHasOptionsMenu( true );
            serviceHelper = ToastHelper.getInstance();

            broadcastManager = LocalBroadcastManager.getInstance( getActivity() );
            // Registered in onCreate and unregistered in onDestroy, so broadcasts still arrive
            // while the view is destroyed but the fragment is alive.
            broadcastManager.registerReceiver( settingsReceiver, new IntentFilter( "com.solnenix.jalvazo.services.ACTION_WIDGET_UPDATE_SETTINGS_FINISHED" ) );

            // The fields must exist before readArguments, because binding writes values into them.
            createPreferenceFields();
            readArguments( getArguments() );
        }

        @Override
        public void onViewCreated( final View view, final Bundle savedInstanceState )
        {
            super.onViewCreated( view, savedInstanceState );

            final AbsListView listView = (AbsListView)view.findViewById( android.R.id.list );
            listView.setAdapter( listAdapter );
            listView.setOnItemClickListener( this );
            showContent();
        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();
            // Unregisters the receiver and cancels a running check; the task refers to the
            // fragment only weakly.
            broadcastManager.unregisterReceiver( settingsReceiver );

            cancelCheck();
        }

        @Override
        public void onPositive( final BasePreference.DialogPreference2 dialog, final Object value )
        {
            // Only the first change refreshes the menu so the check item appears; later changes
            // find hasChanges already set.
            if( !hasChanges )
            {
                final AppCompatActivity activity = (AppCompatActivity) getActivity();
                if( activity != null )
                    activity.supportInvalidateOptionsMenu();
            }
            hasChanges = true;
        }

        @Override
        public void onNegative( final BasePreference.DialogPreference2 dialog, final Object value )
        {

        }

        @Override
        public void onNeutral( final BasePreference.DialogPreference2 dialog, final Object value )
        {

        }

        @Override
        public void onCancel2( final BasePreference.DialogPreference2 dialog, final Object value )
        {

        }

        /**
         * Clears the fields first so values from earlier arguments do not remain. The port is
         * stored as text, for example 993 becomes "993", because startConnectionCheck reads it
         * back as a String.
         */
        private void bindDataToPreferences( final ActivityPreferenceData data )
        {

            clearFields();

            loggedIn = false;
            final Map settings = data.widgetContainer.widget.getSettings();
            if( settings != null )
            {
                final Map settingMap = (Map)settings.get( data.label );
                if( settingMap != null )
                {
                    try
                    {
                        final SMTPCredentialSetting setting =
                                GsonSerializableUtils.mapToSerializable( settingMap, SMTPCredentialSetting.class );
                        emailField.setWidgetValue( setting.getEmail() );
                        passwordField.setWidgetValue( setting.getPassword() );
                        hostField.setWidgetValue( setting.getHostname() );
                        portField.setWidgetValue( Integer.toString( setting.getPort() ) );
                        sslField.setWidgetValue( setting.getUseSSL() );

                        if( setting.isLoggedIn() )
                            loggedIn = true;
                    }
                    catch( final JSONException e )
                    {
                        Logger.error( "SMTPCredentialsPreferenceFragment", "bindDataToPreferenceValues(): exception when parsing SMTPCredentialSetting",
                                e );
                    }
                }
            }

            // Refreshes the menu so the delete item follows the new loggedIn value.
            final AppCompatActivity activity = (AppCompatActivity)getActivity();
            if( activity != null )
                activity.invalidateOptionsMenu();
        }

        private void clearFields()
        {
            emailField.setWidgetValue( null );
            passwordField.setWidgetValue( null );
            hostField.setWidgetValue( null );
            portField.setWidgetValue( null );
            sslField.setWidgetValue( Boolean.FALSE );
        }

        /**
         * Creates the five fields, titled from string resources and in list order, with this
         * fragment as the editor listener for each.
         */
        private void createPreferenceFields()
        {
            final Activity context = getActivity();
            final PreferenceGroup2 preferenceFields = new PreferenceGroup2( context );

            final Resources res = context.getResources();
            emailField = new TextValuePreference( context );
            emailField.setTitle( com.solnenix.jalvazo.R.string.e_mail );
            emailField.setEditorTitle( res.getText( com.solnenix.jalvazo.R.string.e_mail ) );
            emailField.setInputType( InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
            passwordField = new TextValuePreference( context );
            passwordField.setTitle( com.solnenix.jalvazo.R.string.password );
            passwordField.setEditorTitle( res.getText( com.solnenix.jalvazo.R.string.password ) );
            passwordField.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
            hostField = new TextValuePreference( context );
            hostField.setTitle( com.solnenix.jalvazo.R.string.hostname );
            hostField.setEditorTitle( res.getText( com.solnenix.jalvazo.R.string.hostname ) );
            // These flags switch off keyboard suggestions for host names.
            hostField.setInputType( InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );
            portField = new TextValuePreference( context );
            portField.setTitle( com.solnenix.jalvazo.R.string.port );
            portField.setEditorTitle( res.getText( com.solnenix.jalvazo.R.string.port ) );
            // The port editor accepts only digits.
            portField.setInputType( InputType.TYPE_CLASS_NUMBER );
            sslField = new CheckboxPreference( context );
            sslField.setTitle( com.solnenix.jalvazo.R.string.use_ssl );
            sslField.setEditorTitle( res.getText( com.solnenix.jalvazo.R.string.use_ssl ) );

            emailField.setEditorListener( this );
            passwordField.setEditorListener( this );
            hostField.setEditorListener( this );
            portField.setEditorListener( this );
            sslField.setEditorListener( this );

            preferenceFields.addChild( emailField );
            preferenceFields.addChild( passwordField );
            preferenceFields.addChild( hostField );
            preferenceFields.addChild( portField );
            preferenceFields.addChild( sslField );

            listAdapter = new PreferenceAdapter( preferenceFields );
        }

        /**
         * Throws if the bundle or its EXTRA_DATA is missing; otherwise keeps the data for saving
         * and binds it into the fields.
         */
        private void readArguments( Bundle extras )
        {
            if( extras == null )
                throw new RuntimeException( "No arguments supplied" );

            final ActivityPreferenceData data = extras.getParcelable( "com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA" );
            if( data == null )
                throw new RuntimeException( "EXTRA_DATA is null or not supplied" );
            this.preferenceData = data;
            bindDataToPreferences( data );
        }

        /**
         * Static, and holds the fragment only through a WeakReference, so a running check does not
         * keep a destroyed fragment in memory.
         */
        private static final class SMTPCredentialsCheckTask extends AsyncTask<Void, Void, Exception>
        {
            private final RemoteFolderHelper checker;
            private final WeakReference<SMTPCredentialsPreferenceFragment> fragmentRef;
            private final SMTPCredentialSetting credentials;

            SMTPCredentialsCheckTask( final Context context, final SMTPCredentialsPreferenceFragment fragment, final String hostname,
                    final String port, final String email, final String password, final boolean useSSL )
            {
                fragmentRef = new WeakReference<SMTPCredentialsPreferenceFragment>( fragment );

                final SMTPCredentialSetting credentials = new SMTPCredentialSetting();
                credentials.setService( SMTPCredentialSetting.MailService.IMAP );
                credentials.setHostname( hostname );
                // A port too large for an int, such as "99999999999", makes parseInt throw a
                // NumberFormatException in the constructor, on the main thread.
                credentials.setPort( Integer.parseInt( port ) );
                credentials.setEmail( email );
                credentials.setPassword( password );
                credentials.setUseSSL( useSSL );

                this.credentials = credentials;
                // The helper is built from the credentials alone; its other arguments are null.
                checker = RemoteFolderHelperFactory.createHelper( context, credentials, null, null, null, null, null );
            }

            /**
             * Any failure from sync is logged and returned rather than thrown; a null result means
             * the connection worked.
             */
            protected Exception checkConnection( Void... p )
            {
                // Renames the pool thread it runs on; the name stays after the task ends.
                Thread.currentThread().setName( "SMTPCredentialsCheckTask" );
                Exception result = null;
                try
                {
                    checker.sync();
                }
                catch( Exception e )
                {
                    final String tag = "SMTPCredentialsCheckTask";
                    Logger.warn( tag, e.toString() );
                    result = e;
                }
                return result;
            }

            protected void handleCheckResult( final Exception result )
            {
                // Reports to the fragment only if it still exists.
                super.onPostExecute( result );
                final SMTPCredentialsPreferenceFragment fragment = fragmentRef.get();
                if( fragment != null )
                    fragment.onCheckFinished( credentials, result );
            }

            @Override
            protected Exception doInBackground( Void[] p )
            {
                return checkConnection( p );
            }

            @Override
            protected void onPostExecute( final Exception result ) { handleCheckResult( result ); }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                // Runs on the main thread before the background work, so the spinner appears at
                // once.
                final SMTPCredentialsPreferenceFragment fragment = fragmentRef.get();
                if( fragment != null )
                    fragment.setProgressVisible( true );
            }
        }

        private void cancelCheck()
        {
            // A check that is still running is cancelled with interruption; a finished one is left
            // alone.
            if( checkTask != null && checkTask.getStatus() != AsyncTask.Status.FINISHED )
                checkTask.cancel( true );
        }

        /**
         * Validates the fields in the order email, password, host, port; the first failure shows a
         * toast and stops. For example, "user@" fails the email pattern. An unset SSL box counts
         * as false.
         */
        private void startConnectionCheck()
        {
            final Activity activity = getActivity();
            if( activity == null )
                return;

            final String email, password, hostname, port;

            email = (String)emailField.getWidgetValue();
            if( email == null || email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher( email ).matches() )
            {
                serviceHelper.showToast( activity, com.solnenix.jalvazo.R.string.msg_error_no_or_invalid_email, Toast.LENGTH_LONG);
                return;
            }

            password = (String)passwordField.getWidgetValue();
            if( password == null || password.isEmpty() )
            {
                serviceHelper.showToast( activity, com.solnenix.jalvazo.R.string.msg_error_no_password, Toast.LENGTH_LONG);
                return;
            }

            hostname = (String)hostField.getWidgetValue();
            if( hostname == null || hostname.isEmpty() )
            {
                serviceHelper.showToast( activity, com.solnenix.jalvazo.R.string.msg_error_no_server, Toast.LENGTH_LONG);
                return;
            }

            port = (String)portField.getWidgetValue();
            if( port == null || port.isEmpty() )
            {
                serviceHelper.showToast( activity, com.solnenix.jalvazo.R.string.msg_error_no_port, Toast.LENGTH_LONG);
                return;
            }

            final boolean useSSL;
            final Boolean oSSL = (Boolean)sslField.getWidgetValue();
            useSSL = oSSL != null ? oSSL.booleanValue() : false;

            checkTask = new SMTPCredentialsCheckTask( activity, this, hostname, port, email, password, useSSL );
            checkTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        }

        /**
         * A MessagingException shows the server-failure toast, and any other exception shows the
         * internet-failure toast; either way the spinner is hidden and nothing is saved.
         */
        void onCheckFinished( final SMTPCredentialSetting credentials, final Exception exception )
        {
            final SMTPCredentialsPreferenceActivity activity = (SMTPCredentialsPreferenceActivity)getActivity();
            if( activity == null )
            {
                return;
            }

            if( exception != null )
            {
                if( exception instanceof MessagingException )
                {
                    serviceHelper.showToast(activity, com.solnenix.jalvazo.R.string.msg_error_server_connection_failed, Toast.LENGTH_SHORT );
                    setProgressVisible( false );
                    return;
                }
                else
                {
                    serviceHelper.showToast(activity, com.solnenix.jalvazo.R.string.msg_error_internet_connection_failed, Toast.LENGTH_SHORT );
                    setProgressVisible( false );
                    return;
                }
            }

            // On success the activity is marked logged in, so back no longer returns to the
            // chooser.
            activity.markLoggedIn();

            Map settings = preferenceData.widgetContainer.widget.getSettings();
            if( settings == null )
            {
                settings = new ArrayMap();
                preferenceData.widgetContainer.widget.setSettings( settings );
            }
            // The whole credential, password included, is stored as a map under this preference's
            // label; a settings map is created when the widget has none.
            settings.put( preferenceData.label, GsonSerializableUtils.serializableToMap( credentials ) );

            final AccountVO account = activity.getAccountVO();
            if( account != null )
            {
                // saving stays false so the finished broadcast does not navigate up; the widget is
                // sent only when an account is loaded.
                saving = false;
                activity.notifyPreferenceDataChanged();
                WidgetManagerService.sendWidgetSettings( activity, account, preferenceData.deviceId, preferenceData.widgetContainer.widget );
            }
        }

        @Override
        public void onCreateOptionsMenu( final Menu menu, final MenuInflater inflater )
        {
            super.onCreateOptionsMenu( menu, inflater );
            inflater.inflate( com.solnenix.jalvazo.R.menu.menu_smtp, menu );

            // During a check only the progress item shows; otherwise check appears after edits and
            // delete appears when logged in.
            if( progressVisible )
            {
                menu.findItem( com.solnenix.jalvazo.R.id.menu_check ).setVisible( false );
                menu.findItem( com.solnenix.jalvazo.R.id.menu_delete ).setVisible( false );
                final MenuItem progressItem = menu.findItem( com.solnenix.jalvazo.R.id.menu_progress );
                progressItem.setVisible( true );
                progressItem.setActionView( new ProgressBar( getActivity() ) );
            }
            else
            {
                menu.findItem( com.solnenix.jalvazo.R.id.menu_check ).setVisible( hasChanges );
                menu.findItem( com.solnenix.jalvazo.R.id.menu_delete ).setVisible( loggedIn );
            }
        }

        @Override
        public boolean onOptionsItemSelected( final MenuItem item )
        {
            switch( item.getItemId() )
            {
                // Cancels any earlier check so only one runs at a time.
                case com.solnenix.jalvazo.R.id.menu_check:
                    cancelCheck();
                    startConnectionCheck();
                    return true;
                case com.solnenix.jalvazo.R.id.menu_delete:
                    clearServiceSettings();
                    return true;
            }
            return super.onOptionsItemSelected( item );
        }

        void applyProgressVisible( AppCompatActivity activity, final boolean visible )
        {
            // Refreshes the menu only when the value actually changes.
            if( this.progressVisible != visible )
            {
                this.progressVisible = visible;
                activity.supportInvalidateOptionsMenu();
            }
        }

        void setProgressVisible( final boolean visible )
        {
            final AppCompatActivity activity = (AppCompatActivity)getActivity();
            if( activity != null )
                applyProgressVisible( activity, visible );
        }

        /**
         * Clears the entire settings map, not only this label's entry, then sets saving so the
         * finished broadcast navigates up; nothing happens without an account or without a
         * settings map.
         */
        private void clearServiceSettings()
        {
            SMTPCredentialsPreferenceActivity activity = (SMTPCredentialsPreferenceActivity)getActivity();
            if( activity == null )
                return;

            final AccountVO account = activity.getAccountVO();

            if( account != null )
            {
                final Map settings = preferenceData.widgetContainer.widget.getSettings();

                if( settings == null )
                    return;

                settings.clear();
                saving = true;
                showPlaceholder();
                activity.notifyPreferenceDataChanged();
                WidgetManagerService.sendWidgetSettings( activity, account, preferenceData.deviceId, preferenceData.widgetContainer.widget );
            }
        }

        @Override
        public void onItemClick( final AdapterView<?> adapterView, final View view, final int position, final long id )
        {
            // Opens the editor of the tapped preference.
            final BasePreference preference = (BasePreference)adapterView.getItemAtPosition( position );
            if( preference != null )
                preference.performClick();
        }
    }

    /**
     * Google sign-in variant hosted by this activity: it can start the login right after its view
     * is created, return to the activity's chooser instead of its own login view, and receive
     * tokens from the browser flow.
     */
    public static final class SMTPGoogleCredentialsFragment extends AbstractGoogleCredentialsFragment
    {

        private String clientId2;
        private String clientSecret2;
        private String scope2;
        private boolean startWithLogin;

        @Override
        protected CharSequence getLoginLabel()
        {
            return getText( com.solnenix.jalvazo.R.string.choose_account_title );
        }

        @Override
        protected CharSequence getLoggedInSummary()
        {
            return getText( com.solnenix.jalvazo.R.string.logged_in_to );
        }

        /**
         * Reads the start flag, the client id and the secret; a secret may be missing only when
         * EXTRA_TYPE is "email_credentials3".
         */
        private void handleArgs( Bundle extras )
        {
            if( extras == null )
                throw new RuntimeException( "No arguments" );

            // Set to start the login immediately after inflate.
            startWithLogin = extras.getBoolean( "EXTRA_START_WITH_LOGIN" );

            this.clientId2 = extras.getString( "EXTRA_CLIENT_ID" );
            if( TextUtils.isEmpty( clientId2 ) )
                throw new IllegalArgumentException( "EXTRA_CLIENT_ID must not be null or empty" );

            final String type = extras.getString( "EXTRA_TYPE" );
            final boolean customCredentials = type != null && type.equalsIgnoreCase( "email_credentials3" );

            clientSecret2 = extras.getString( "EXTRA_CLIENT_SECRET" );
            if( TextUtils.isEmpty( clientSecret2 ) && !customCredentials )
                throw new IllegalArgumentException( "EXTRA_API_SECRET must not be null or empty" );

            scope2 = extras.getString( "EXTRA_SCOPE" );
        }

        /**
         * One-shot: the flag is cleared before startLogin, so later calls do nothing.
         */
        private void startPendingLogin()
        {
            if( startWithLogin )
            {
                startWithLogin = false;
                startLogin();
            }
        }

        @Override
        protected void showViewLogin()
        {
            // While a login is about to start this does nothing; otherwise, inside this activity
            // it returns to the chooser instead of the fragment's own login view.
            if( !startWithLogin )
            {
                final FragmentActivity activity = getActivity();
                if( activity instanceof SMTPCredentialsPreferenceActivity )
                {
                    ( (SMTPCredentialsPreferenceActivity)activity ).showLoginChooser();
                    return;
                }
                super.showViewLogin();
            }
        }

        @Override
        public void onArgumentsChanged( Bundle arguments )
        {
            super.onArgumentsChanged( arguments );
            // New arguments are read again and can start a fresh login.
            handleArgs( arguments );
            startPendingLogin();
        }

        @Override
        public void onCreate( final Bundle savedInstanceState )
        {
            super.onCreate( savedInstanceState );
            // Arguments are read in onCreate, but the login waits for onViewCreated.
            handleArgs( getArguments() );
        }

        @Override
        public void onViewCreated( final View view, final Bundle savedInstanceState )
        {
            super.onViewCreated( view, savedInstanceState );
            startPendingLogin();
        }

        @Override
        protected void clearAuthorizationData( final Map map )
        {
            super.clearAuthorizationData( map );
            // Also removes the "filter_folders" entry from the map.
            map.remove( "filter_folders" );
        }

        public void onTokenRetrieved2( OAuth2Token token )
        {
            // Passes the token from the browser flow to startGetEmailTask.
            startGetEmailTask( token );
        }

        @Override
        protected void showViewLogout()
        {
            super.showViewLogout();


            final FragmentActivity activity = getActivity();


            // Once the base class has shown its logout view, the host activity is marked logged
            // in.
            if( activity instanceof SMTPCredentialsPreferenceActivity )
                ( (SMTPCredentialsPreferenceActivity)activity ).markLoggedIn();
        }

        @Override
        protected GsonSerializable createCredentialSetting( AbstractOAuthLoginFragment.User user, OAuth2Token token )
        {
            final SMTPCredentialSetting credentials = new SMTPCredentialSetting();
            // The client id is stored only when there is no secret, which is the custom-client
            // case.
            if( this.clientSecret2 == null )
                credentials.setClientId( this.clientId2 );
            // The user's id is stored as the e-mail address, and the service is marked as Google
            // mail along with both tokens.
            credentials.setEmail( user.getId() );
            credentials.setService( SMTPCredentialSetting.MailService.GOOGLE_MAIL );
            credentials.setAccessToken( token.getAccessToken() );
            credentials.setRefreshToken( token.getRefreshToken() );
            return credentials;
        }
    }

}
