/*
 * Runs an OAuth2 browser sign-in inside a WebView and reports the outcome through the base class's
 * notify methods. setOAuth2Params must come first. startAuthorization then generates a fresh state
 * value, checks the URLs, clears cookies and loads the authorization URL. The inner WebViewClient
 * intercepts navigation to the redirect URI. For response type token it reads access_token from
 * the fragment; for code it passes the code to exchangeCode, which also receives codes scraped
 * from the title of Google's approval page. exchangeCode starts a GetTokensTask that POSTs the
 * code to the token URL off the UI thread and parses JSON or form-encoded replies.
 */
package com.solnenix.jalvazo.client.oauth2;

import app.util.CookieHelper;
import util.Logger;
import app.util.PasswordPatterns;
import app.util.RandomHolder;
import app.util.UriUtils;

import codec.Base64Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.util.Objects;
import com.google.gson.JsonSyntaxException;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.NoContentException;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestRunner;
import com.solnenix.jalvazo.client.oauth.OAuthException;
import com.solnenix.jalvazo.client.oauth.OAuthWebViewBase;
import com.solnenix.jalvazo.utils.gson.GsonCodec;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;

import androidx.collection.ArrayMap;
import collection.UriCache;

/**
 * Implements common OAuth2 flow (Authorization code with Implicit grant types).
 *
 *
 * In your code:
 *
 * 1) Setup OAuth2 parameters
 * {@link #setOAuth2Params(OAuth2Params)}
 *
 * 2) Start authorization
 * {@link #startAuthorization()}
 */
public class OAuth2WebView extends OAuthWebViewBase {

    /**
     * Maps URL strings to parsed Uri objects so repeated callbacks for the same URL reuse one
     * parse. Entries are filled by getCachedUri.
     */
    private final UriCache uriCache = new UriCache();
    private GetTokensTask tokenTask;
    private OAuth2Params params;
    /**
     * Set by each startAuthorization call and compared against the state returned on redirect; it
     * is null until authorization starts.
     */
    private String state;
    /**
     * Holds the last authorization code passed to exchangeCode. This lets a code that arrives
     * twice, for example through both the redirect and the title path, start only one token
     * request.
     */
    private String currentUrl;

    public class OAuth2WebViewClient extends WebViewClient {
        /**
         * Parsed lazily from params on first use and then kept for the lifetime of this client.
         */
        private Uri redirectUri;

        protected OAuth2WebViewClient() {
        }

        protected final boolean isRedirectUri(Uri uri) {
            return UriUtils.isSameUri(this.getRedirectUri(), uri);
        }

        /**
         * Throws IllegalStateException when no params have been set yet. Later calls return the
         * first parsed value even if params are replaced afterwards.
         */
        private Uri getRedirectUri() {
            if (this.redirectUri == null) {
                if (OAuth2WebView.getParams(OAuth2WebView.this) == null) {
                    throw new IllegalStateException("Call setOAuth2Params() first");
                }
                this.redirectUri = OAuth2WebView.cachedUriOf(OAuth2WebView.this, OAuth2WebView.getParams(OAuth2WebView.this).getRedirectUri());
            }
            return this.redirectUri;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            super.onPageStarted(view, url, icon);
            OAuth2WebView.this.notifyPageStarted();
        }

        /**
         * Only acts on the https page accounts.google.com/o/oauth2/approval. That page returns its
         * result in the page title rather than through a redirect, so this path needs the state
         * that startAuthorization generated.
         */
        private void onPageFinishedGoogle(WebView view, String url) {
            Uri uri = OAuth2WebView.cachedUriOf(OAuth2WebView.this, url);
            if ("https".equals(uri.getScheme()) &&
                    "accounts.google.com".equals(uri.getHost()) &&
                    "/o/oauth2/approval".equals(uri.getPath())) {
                // The page title carries the query parameters 'code' and 'state';
                // extract them from it and exchange 'code' for an access token.

                String title = OAuth2WebView.this.getTitle();
                int stateStartsAt = title.lastIndexOf("state");
                if (stateStartsAt != -1) {
                    // Finds the last space before "state", searching backward. For the title
                    // "Success state=abc&code=xyz" this yields "state=abc&code=xyz". With no
                    // space, -1 + 1 = 0 and the whole title is used.
                    int paramsStartAt = TextUtils.lastIndexOf(title, ' ', 0 /* start */, stateStartsAt);
                    // The dummy scheme and host turn the title text into a parsable query string.
                    String pseudoUrl = "s://h?" + title.substring(paramsStartAt + 1);

                    uri = Uri.parse(pseudoUrl);
                    String returnedState = uri.getQueryParameter("state");
                    if (!OAuth2WebView.getState(OAuth2WebView.this).equals(returnedState)) {
                        Logger.warn(OAuth2WebView.class.getSimpleName(), "state parameter is null or does not match");
                        OAuth2WebView.this.notifyError(new OAuthException("State parameter is null or does not match"));

                    } else {
                        String code = uri.getQueryParameter("code");
                        if (!TextUtils.isEmpty(code)) {
                            OAuth2WebView.this.exchangeCode(code);
                        } else {
                            Logger.warn(OAuth2WebView.class.getSimpleName(), "code parameter is null or empty");
                            OAuth2WebView.this.notifyError(new OAuthException("code parameter is null or empty"));
                        }
                    }

                } else {
                    // A title without "state" is reported as a canceled token request rather than
                    // as an error.
                    OAuth2WebView.this.notifyTokenRequestCanceled();
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            OAuth2WebView.this.notifyPageFinished();
            // Runs after the base notification on every finished page; pages that are not Google's
            // approval page are ignored.
            onPageFinishedGoogle(view, url);
        }

        /**
         * Returns true whenever the URI carries access_token. An empty value is reported as an
         * error; otherwise the token is delivered. It returns false only when the parameter is
         * absent, so callers can let the navigation continue.
         */
        private boolean findToken(Uri returnedUri) {
            String accessToken = returnedUri.getQueryParameter("access_token");
            if (accessToken != null) {
                if (accessToken.isEmpty()) {
                    OAuth2WebView.this.notifyError(new OAuthException(OAuth2WebView.this.getContext().getString(R.string.lm_error_getting_token)));
                    return true;
                } else {
                    String refreshToken = returnedUri.getQueryParameter("refresh_token");
                    String tokenType = returnedUri.getQueryParameter("token_type");
                    String expiresInStr = returnedUri.getQueryParameter("expires_in");
                    Long expiresInAsUnixEpoch = null;
                    if (!TextUtils.isEmpty(expiresInStr)) {
                        try {
                            // Turns the relative expires_in into absolute seconds. With the clock
                            // at 1000 s and expires_in=3600, the stored expiry is 4600. A value
                            // that is not a number is logged and leaves the expiry null.
                            expiresInAsUnixEpoch = System.currentTimeMillis() / 1000 + Long.parseLong(expiresInStr);
                        } catch (NumberFormatException e) {
                            Logger.warn(OAuth2WebView.class.getSimpleName(), "expires_in is not a valid long: " + expiresInStr);
                        }
                    }

                    OAuth2WebView.this.notifyTokenRetrieved(new OAuth2Token(accessToken, refreshToken, tokenType, expiresInAsUnixEpoch));
                    return true;
                }
            }
            return false;
        }

        /**
         * Returning true stops the WebView from loading the redirect target. Non-redirect URLs,
         * response types other than token or code, and redirects that carry no result all fall
         * through to the default handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = OAuth2WebView.cachedUriOf(OAuth2WebView.this, url);
            if (isRedirectUri(uri)) {
                String returnedState = uri.getQueryParameter("state");
                String responseType = OAuth2WebView.getParams(OAuth2WebView.this).getResponseType();

                switch (responseType) {
                    case "token": {
                        String fragment = uri.getFragment();
                        if (!TextUtils.isEmpty(fragment)) {
                            // The fragment, for example access_token=t&state=s, is parsed as a
                            // query string behind a dummy scheme and host.
                            Uri fragmentUri = Uri.parse("s://h?" + fragment);
                            // The 'state' argument may also arrive within the fragment part.
                            if (!Objects.equal(OAuth2WebView.getState(OAuth2WebView.this), returnedState) &&
                                    !Objects.equal(OAuth2WebView.getState(OAuth2WebView.this), fragmentUri.getQueryParameter("state"))) {
                                // The state error fires only when neither the query state nor the
                                // fragment state matches the stored one.
                                Logger.warn(OAuth2WebView.class.getSimpleName(), "Is redirect Uri, but 'state' parameter not or does not match");
                                OAuth2WebView.this.notifyError(new OAuthException(view.getResources().getString(R.string.lm_auth_error_invalid_state)));
                                return true;
                            }

                            if (findToken(fragmentUri)) {
                                return true;
                            }
                        }
                        break;
                    }

                    // State is checked before the code is read, so a mismatched redirect never
                    // triggers a token exchange.
                    case "code": {
                        if (!Objects.equal(OAuth2WebView.getState(OAuth2WebView.this), returnedState)) {
                            Logger.warn(OAuth2WebView.class.getSimpleName(), "Is redirect Uri, but 'state' parameter not found or does not match");
                            OAuth2WebView.this.notifyError(new OAuthException(view.getResources().getString(R.string.lm_auth_error_invalid_state)));
                            return true;
                        }

                        String code = uri.getQueryParameter("code");
                        if (code != null) {
                            OAuth2WebView.this.exchangeCode(code);
                            return true;
                        } else {
                            // Without a code, the redirect's query string is still searched for a
                            // directly issued access_token.
                            if (findToken(uri)) {
                                return true;
                            }
                        }
                        break;
                    }
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public OAuth2WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OAuth2WebView(Context context) {
        super(context);
        init();
    }

    /**
     * Cancels with interruption only a task that has not finished; a null or finished task is left
     * alone.
     */
    private void cancelTokenTask() {
        if (tokenTask != null && AsyncTask.Status.FINISHED != tokenTask.getStatus()) {
            tokenTask.cancel(true);
        }
    }

    private void startTokenTask(String code) {
        tokenTask = new GetTokensTask(getContext(), code);
        // THREAD_POOL_EXECUTOR lets the request run alongside other AsyncTasks instead of queuing
        // on the default serial executor.
        tokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR /* executor */);
    }

    /**
     * Hashes the four request parameters together with the current time and a random long using
     * SHA-256, then Base64-encodes the digest. If SHA-256 or UTF-8 is unavailable, it falls back
     * to the current time in milliseconds. Params must be set, or the first update throws.
     */
    private String generateState() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            Charset utf8 = Charset.forName("UTF-8");
            digest.update(params.getAuthorizationUrl().getBytes(utf8));
            digest.update(params.getRedirectUri().getBytes(utf8));
            digest.update(params.getResponseType().getBytes(utf8));
            digest.update(params.getScope().getBytes(utf8));

            digest.update(Long.toString(System.currentTimeMillis()).getBytes(utf8));
            digest.update(Long.toString(RandomHolder.getRandom().nextLong()).getBytes(utf8));

            return Base64Util.encode(digest.digest(), false);

        } catch (NoSuchAlgorithmException | UnsupportedCharsetException e) {
            return Long.toString(System.currentTimeMillis());
        }
    }

    /**
     * Called from both constructors, so an overriding createWebViewClient runs before a subclass's
     * own fields are initialized. JavaScript is enabled for the provider's pages.
     */
    private void init() {
        clearCache(true);
        getSettings().setJavaScriptEnabled(true);

        WebViewClient oauthClient = createWebViewClient();
        setWebViewClient(oauthClient);
    }

    private Uri getCachedUri(String url) {
        Uri uri = (Uri) uriCache.get(url);
        if (uri == null) {
            uri = Uri.parse(url);
            uriCache.put(url, uri);
        }
        return uri;
    }

    protected OAuth2WebViewClient createWebViewClient() {
        return new OAuth2WebViewClient();
    }

    /**
     * Invoked on the background thread after the default form entries are added and before the
     * POST is sent, so overrides may add, replace or remove entries.
     */
    protected void customizeTokenParams(Map<String, String> params) {
        // Hook for subclasses to adjust the token request parameters.
    }

    /**
     * Ignores a code equal to the previous one. Otherwise it cancels any running request before
     * starting a new one, so at most one exchange is in flight.
     */
    protected final void exchangeCode(String code) {
        if (!code.equals(currentUrl)) {
            currentUrl = code;
            OAuth2WebView.this.cancelTokenTask();
            OAuth2WebView.this.startTokenTask(code);
        }
    }

    @Override
    public final void startAuthorization() {
        if (params == null) {
            throw new IllegalStateException("Call setOAuth2Params() first");
        }

        // A new state is generated before the URL checks, so even a failed start replaces the
        // previous state value.
        this.state = generateState();

        if (!PasswordPatterns.URL_PATTERN.matcher(params.getAuthorizationUrl()).matches()) {
            Logger.warn(OAuth2WebView.class.getSimpleName(), "Invalid authorization url: " + params.getAuthorizationUrl());
            notifyError(new OAuthException(getResources().getString(R.string.lm_auth_error_invalid_request_url)));
            return;
        }

        // The token URL is required only for the code flow; the token flow never contacts it.
        if ("code".equals(params.getResponseType()) && !PasswordPatterns.URL_PATTERN.matcher(params.getAccessTokenUrl()).matches()) {
            Logger.warn(OAuth2WebView.class.getSimpleName(), "Invalid authorization url: " + params.getAccessTokenUrl());
            notifyError(new OAuthException(getResources().getString(R.string.lm_auth_error_invalid_token_url)));
            return;
        }

        final Uri.Builder builder = Uri.parse(params.getAuthorizationUrl()).buildUpon();
        builder.appendQueryParameter("client_id", params.getClientId());
        builder.appendQueryParameter("redirect_uri", params.getRedirectUri());
        builder.appendQueryParameter("response_type", params.getResponseType());
        builder.appendQueryParameter("scope", params.getScope());
        builder.appendQueryParameter("state", state);

        // The authorization page is loaded once the cookies have been removed.
        CookieHelper cookieHelper = CookieHelper.create();
        // The authorization page is loaded only from the callback, once all cookies are gone, so a
        // previous session's cookies cannot carry over into this sign-in.
        cookieHelper.removeAllCookies(CookieManager.getInstance(), new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                loadUrl(builder.toString());
            }
        });
    }

    public OAuth2Params getOAuth2Params() {
        return params;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a pending token request once the view leaves the window.
        cancelTokenTask();
    }

    public void setOAuth2Params(OAuth2Params params) {
        // Validity is checked before the field is assigned, so if checkForValidity throws, the
        // previous params stay in place.
        params.checkForValidity();
        this.params = params;
    }

    public void setUserAgentString(String userAgent) {
        getSettings().setUserAgentString(userAgent);
    }

    /**
     * Exchanges an authorization code for a token on a worker thread and posts the outcome back to
     * the view on the UI thread.
     */
    private final class GetTokensTask extends AsyncTask<Void /* params */, Void /* progress */, RequestResult<OAuth2Token>> {

        private final Context context;
        private final String code;
        private final String tag = "GetTokensTask";

        public GetTokensTask(Context context, String code) {
            this.context = context;
            this.code = code;
        }

        /**
         * Maps each failure to a RequestResult: a null result becomes IOException, a request
         * exception is passed through, and an empty body becomes NoContentException. A body is
         * tried as JSON, then as a bare query string, then as a full URI. Of the checked
         * exceptions, only CertificateException is caught here.
         */
        protected RequestResult<OAuth2Token> requestToken(Void... args) {
            try {
                HttpRequestFactory requestFactory = ApiClientFactory.getInstance(this.context).getDefaultRequestFactory();

                // Capacity 5 matches the five entries added when a client secret is present.
                Map<String, String> urlParams = new ArrayMap<>(5);
                urlParams.put("redirect_uri", getParams(OAuth2WebView.this).getRedirectUri());
                urlParams.put("client_id", getParams(OAuth2WebView.this).getClientId());
                // client_secret is sent only when it is non-empty.
                if (!TextUtils.isEmpty(getParams(OAuth2WebView.this).getClientSecret())) {
                    urlParams.put("client_secret", getParams(OAuth2WebView.this).getClientSecret());
                }
                urlParams.put("grant_type", "authorization_code");
                urlParams.put("code", this.code);

                customizeTokenParams(urlParams);

                RequestResult<String> tokenResult = RequestRunner.newBuilder(this.context)
                        .setRequestFactory(requestFactory)
                        .setMethod("POST")
                        .setUrl(getParams(OAuth2WebView.this).getAccessTokenUrl())
                        .setResultType(String.class)
                        .setFormBody(urlParams)
                        .build()
                        .enableDebugLogging()
                        .execute();

                if (tokenResult == null) {
                    return new RequestResult<>(new IOException());

                } else if (tokenResult.exception != null) {
                    return new RequestResult<>(tokenResult.exception);

                } else {
                    if (TextUtils.isEmpty(tokenResult.result)) {
                        return new RequestResult<>(new NoContentException());
                    }

                    OAuth2Token t = parseJsonToken(tokenResult.result);
                    if (t == null) {
                        t = parseFragmentToken(tokenResult.result);
                    }
                    if (t == null) {
                        t = parseQueryToken(tokenResult.result);
                    }

                    // A parsed token without an access token is treated as a failure, with a fixed
                    // English message if the view has no context.
                    if (t == null || TextUtils.isEmpty(t.getAccessToken())) {
                        Context context = OAuth2WebView.this.getContext();
                        return new RequestResult<>(new OAuthException(context != null ? context.getString(R.string.lm_error_getting_token) : "Access token not received"));

                    } else {
                        Long expiresInAsUnixEpoch = t.getExpiresInAsUnixEpoch();
                        if (expiresInAsUnixEpoch != null) {
                            // Converts relative seconds into absolute seconds. With expires_in
                            // 3600 and the clock at 1000 s, the token stores 4600.
                            t.setExpiresInAsUnixEpoch(System.currentTimeMillis() / 1000 + expiresInAsUnixEpoch);
                        }

                        return new RequestResult<>(t);
                    }
                }

            } catch (CertificateException e) {
                return new RequestResult<>(e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            OAuth2WebView.this.notifyTokenRequestStarted();
        }

        @Override
        protected RequestResult<OAuth2Token> doInBackground(Void... args) {
            return requestToken(args);
        }

        @Override
        protected void onPostExecute(RequestResult<OAuth2Token> result) {
            deliverResult(result);
        }

        /**
         * Does nothing when the view has no context. Every exception is reported with the
         * invalid-state message, with the cause attached, and a token with an empty access token
         * is reported as an error.
         */
        protected void deliverResult(RequestResult<OAuth2Token> result) {
            super.onPostExecute(result);

            Context context = OAuth2WebView.this.getContext();
            if (context != null) {
                if (result.exception != null) {
                    Logger.error(tag, "onPostExecute()", result.exception);
                    OAuth2WebView.this.notifyError(new OAuthException(context.getString(R.string.lm_auth_error_invalid_state), result.exception));

                } else {
                    OAuth2Token t = result.result;
                    if (TextUtils.isEmpty(t.getAccessToken())) {
                        OAuth2WebView.this.notifyError(new OAuthException(context.getString(R.string.lm_error_getting_token)));

                    } else {
                        OAuth2WebView.this.notifyTokenRetrieved(t);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            OAuth2WebView.this.notifyTokenRequestCanceled();
        }

        /**
         * Returns null on malformed JSON or no content, so the caller can try the other formats.
         */
        private OAuth2Token parseJsonToken(String body) {
            try {
                return (OAuth2Token) GsonCodec.fromJson(body, OAuth2Token.class);
            } catch (JsonSyntaxException | NoContentException e) {
                return null;
            }
        }

        private OAuth2Token parseFragmentToken(String body) {
            OAuth2Token t = null;
            // Accepts only a body that does not start with '=' and consists solely of characters
            // allowed in a URL or %XX escapes. Such a body, for example
            // access_token=t&expires_in=60, is parsed as a query string behind a dummy scheme and
            // host.
            if (body.indexOf('=') != 0 && body.matches("(?:(?:[a-zA-Z0-9\u00a0-\ud7ff\uf900-\ufdcf\ufdf0-\uffef\\;\\/\\?\\:\\@\\&\\=\\#\\~\\-\\.\\+\\!\\*\\'\\(\\)\\,\\_])|(?:\\%[a-fA-F0-9]{2}))*")) {
                t = parseQueryToken("s://h?" + body);
            }
            return t;
        }

        private OAuth2Token parseQueryToken(String body) {
            Uri bodyUri = OAuth2WebView.cachedUriOf(OAuth2WebView.this, body);
            // A URI with no query parameters yields null, so the caller reports that no access
            // token was received.
            if (!bodyUri.getQueryParameterNames().isEmpty()) {
                return new OAuth2Token(bodyUri);
            }
            return null;
        }
    }

    /**
     * Static accessors through which the inner classes reach the view's private state.
     */
    static String getState(OAuth2WebView oAuth2WebView) {
        return oAuth2WebView.state;
    }

    static Uri cachedUriOf(OAuth2WebView oAuth2WebView, String s) {
        return oAuth2WebView.getCachedUri(s);
    }

    static OAuth2Params getParams(OAuth2WebView oAuth2WebView) {
        return oAuth2WebView.params;
    }
}
