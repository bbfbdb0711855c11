/*
 * Runs the authorization-code login for an external OAuth2 provider and hands the resulting token
 * back to the calling activity. Once the account loads, a login fragment is shown; its login
 * button calls logIn, which builds the authorization URL with a fresh state value and starts
 * OAuth2RedirectActivity for a result. When that activity returns RESULT_OK, the returned URI's
 * code and state are checked against the stored state, and a GetTokensTask posts the code to the
 * token endpoint on a thread pool. The task tries several response formats in turn and, on
 * success, finishes this activity with the token as its result. The pending state is kept across
 * recreation through the saved instance state.
 */
package com.solnenix.jalvazo.pelraro.config.auth;

import app.util.FragmentNavigator;
import util.Logger;
import app.util.Base64Utils;

import codec.Base64Util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.google.api.client.http.HttpRequestFactory;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.NoContentException;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestRunner;
import com.solnenix.jalvazo.client.oauth.OAuthException;
import com.solnenix.jalvazo.client.oauth2.OAuth2Config;
import com.solnenix.jalvazo.client.oauth2.OAuth2Params;
import com.solnenix.jalvazo.client.oauth2.OAuth2Token;
import com.solnenix.jalvazo.pelraro.config.preference.WidgetPreferenceActivity;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.TokenAuthOption;
import com.solnenix.jalvazo.model.web.WebSettings.JSAuthObject;
import com.solnenix.jalvazo.utils.gson.GsonCodec;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.collection.SimpleArrayMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Oauth2ExtActivity extends WidgetPreferenceActivity implements Oauth2ExtFragment.Oauth2ExtFragmentCallback {
    /**
     * Request code for the redirect activity; onActivityResult starts the token exchange only for
     * this code.
     */
    public static final int GET_TOKEN_REQUEST_CODE = 0xE7;

    /**
     * Intent extra key for the optional JS auth object, whose custom token headers are added to
     * the token request.
     */
    public static final String EXTRA_AUTH_WEB_OBJECT = "EXTRA_AUTH_WEB_OBJECT";

    private static final String GA_SCREEN_NAME = "Widget Settings OAuth2_EXT Login";

    /**
     * Used both as the fragment tag, so onBackPressed can find the fragment, and as the log tag.
     */
    private static final String TAG_FRAGMENT_OAUTH = "TAG_FRAGMENT_OAUTH_2_EXT";

    /**
     * Saved-state key for mState, so a state issued before the activity was recreated can still be
     * matched on return.
     */
    private static final String STATE_OAUTH2_STATE = "STATE_OAUTH2_STATE";

    /**
     * Cache of parsed URIs keyed by their source string, filled by uriForString.
     */
    private final SimpleArrayMap mUriMap = new SimpleArrayMap();

    /**
     * Required; handleIntent throws when the launching intent lacks it.
     */
    private OAuth2Params mOAuth2Params;

    /**
     * May be null; only the token request reads it, and it skips custom headers when it is absent.
     */
    private JSAuthObject mJSAuthObject;

    /**
     * State sent with the last authorization request; null when no request is pending, and cleared
     * as soon as a result is checked.
     */
    private String mState;

    /**
     * Builds the OAuth2 state: 16 random bytes are Base64-encoded into a nonce, wrapped in a JSON
     * object with type_app and nonce, serialised with Gson and Base64-encoded again; if building
     * the JSON fails, the bare nonce is returned instead.
     */
    private String generateAntiForgeryToken() {
        byte[] nonceBytes = new byte[16];
        new SecureRandom().nextBytes(nonceBytes);
        String nonce = Base64Util.encode(nonceBytes, false);
        try {
            Charset charset = StandardCharsets.UTF_8;
            final JSONObject root = new JSONObject();
            root.put("type_app", "oauth2_ext");
            root.put("nonce", nonce);
            return Base64Util.encode((new Gson().toJson(root)).getBytes(charset), false);
        } catch (UnsupportedCharsetException | JSONException e) {
        }
        return nonce;
    }

    /**
     * The provider config picks the parameter name, client_key or client_id; logIn and the token
     * request both use it, so both requests carry the same name.
     */
    private String getClientIdKey() {
        return mOAuth2Params.getConfig().getUseClientKeyInsteadOfClientId() ? "client_key" : "client_id";
    }

    /**
     * Builds a message from whichever of error_description, error_reason and error_code the
     * redirect URI carries and shows it in a dialog; a null URI shows nothing.
     */
    private void handleError(Uri data) {
        if (data != null) {
            String errorDescription = data.getQueryParameter("error_description");
            String errorReason = data.getQueryParameter("error_reason");
            String errorCode = data.getQueryParameter("error_code");
            StringBuilder msg = new StringBuilder();
            if (errorDescription == null && errorReason == null && errorCode == null) {
                msg.append("Unable to login due to an unknown error");
            } else if (errorDescription == null) {
                msg.append("Unable to login due to error (");
                msg.append(errorReason);
                msg.append(" : ");
                if (errorCode != null) {
                    msg.append(errorCode);
                }
                msg.append(")");
            } else {
                msg.append("Unable to login (");
                msg.append(errorDescription);
                msg.append(" : ");
                msg.append(errorReason);
                msg.append(" : ");
                if (errorCode != null) {
                    msg.append(errorCode);
                }
                msg.append(")");
            }

            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_error)
                    .setMessage(msg.toString())
                    .setPositiveButton(R.string.app_got_it, null)
                    .create()
                    .show();
        }
    }

    /**
     * Appends client id, redirect_uri, response_type, scope and state to the authorization URL and
     * launches the redirect activity with the params. The answer comes back through
     * onActivityResult.
     */
    private void logIn() {
        Uri.Builder uriBuilder = Uri.parse(this.mOAuth2Params.getAuthorizationUrl()).buildUpon();
        uriBuilder.appendQueryParameter(getClientIdKey(), this.mOAuth2Params.getClientId());
        uriBuilder.appendQueryParameter("redirect_uri", this.mOAuth2Params.getRedirectUri());
        uriBuilder.appendQueryParameter("response_type", this.mOAuth2Params.getResponseType());
        uriBuilder.appendQueryParameter("scope", this.mOAuth2Params.getScope());
        // The state must be stored before launching, because startGetTokenTask compares the
        // returned state with this field.
        this.mState = generateAntiForgeryToken();
        uriBuilder.appendQueryParameter("state", this.mState);
        Intent intent = new Intent(this, OAuth2RedirectActivity.class);
        intent.putExtra("EXTRA_OAUTH2_PARAMS", this.mOAuth2Params);
        intent.setData(uriBuilder.build());
        startActivityForResult(intent, GET_TOKEN_REQUEST_CODE);
    }

    /**
     * A null token is passed through unchanged, so logging out also ends the activity with
     * RESULT_OK and a null token extra.
     */
    private void notifyOnTokenRetrieved(OAuth2Token token) {
        Intent intent = new Intent();
        intent.putExtra("token", token);
        // -1 is RESULT_OK.
        setResult(-1, intent);
        finish();
    }

    /**
     * Treats the redirect result as one-shot: the expected state is taken and the field cleared
     * before any check, so the same state cannot be accepted twice.
     */
    private void startGetTokenTask(Intent data) {
        Uri uri = data.getData();
        String expectedState = this.mState;
        this.mState = null;
        // Proceeds only when the URI has a code and its state equals the stored one; otherwise,
        // including when no request was pending, the URI's error parameters are shown.
        if (uri == null || uri.getQueryParameter("code") == null
                || expectedState == null || !expectedState.equals(uri.getQueryParameter("state"))) {
            handleError(uri);
        } else {
            Logger.debug(TAG_FRAGMENT_OAUTH, "Code received");
            EnumSet<TokenAuthOption> ops = EnumSet.noneOf(TokenAuthOption.class);
            // Client credentials go in the Authorization header if the params or the config ask
            // for it, otherwise in the form body; doInBackground may still add both when the
            // config flags demand it.
            if (mOAuth2Params.getTokenHeader() || mOAuth2Params.getConfig().getSendAccessTokenReqAuthInHeader()) {
                ops.add(TokenAuthOption.GET_TOKEN_AUTH_IN_HEADERS);
            } else {
                ops.add(TokenAuthOption.GET_TOKEN_AUTH_IN_BODY);
            }

            new GetTokensTask(this, uri.getQueryParameter("code"), ops)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Parses a string once and reuses the Uri for later calls with the same string.
     */
    private Uri uriForString(String uriString) {
        Uri uri = (Uri) this.mUriMap.get(uriString);
        if (uri == null) {
            uri = Uri.parse(uriString);
            this.mUriMap.put(uriString, uri);
        }
        return uri;
    }

    public String getGAScreenName() {
        return "Widget Settings OAuth2_EXT Login";
    }

    /**
     * Throws IllegalArgumentException when EXTRA_OAUTH2_PARAMS is missing, since logIn and the
     * token task dereference the params without checks.
     */
    protected void handleIntent(Intent intent) {
        this.mOAuth2Params = intent.getParcelableExtra("EXTRA_OAUTH2_PARAMS");
        this.mJSAuthObject = intent.getParcelableExtra(EXTRA_AUTH_WEB_OBJECT);
        if (this.mOAuth2Params == null) {
            throw new IllegalArgumentException("EXTRA_OAUTH2_PARAMS must not be null");
        }
    }

    /**
     * Shows the login fragment with the loaded account and the OAuth2 params as arguments; the
     * fragment reports clicks back through the Oauth2ExtFragmentCallback methods below.
     */
    public void onAccountLoaded(AccountVO account) {
        super.onAccountLoaded(account);

        showSupportFragment(new FragmentNavigator.FragmentSpec.FragmentSpecBuilder()
                .setContainerId(R.id.widget_frame_container)
                .setTag(TAG_FRAGMENT_OAUTH)
                .setFragmentClass(Oauth2ExtFragment.class)
                .setArgs(Oauth2ExtFragment.createArgs(account, this.mOAuth2Params))
                .build());
    }

    /**
     * Cancelled or failed results are ignored, and the activity stays open with the login
     * fragment.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == -1) {
            switch (requestCode) {
                case GET_TOKEN_REQUEST_CODE:
                    startGetTokenTask(data);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Back is consumed if the tagged fragment is an AbstractOAuthLoginFragment that reports
     * closing its web view; otherwise the default back handling runs.
     */
    public void onBackPressed() {
        boolean closeWebViewIfShown = false;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_OAUTH);
        if (fragment instanceof AbstractOAuthLoginFragment) {
            closeWebViewIfShown = ((AbstractOAuthLoginFragment) fragment).closeWebViewIfShown();
        }
        if (!closeWebViewIfShown) {
            super.onBackPressed();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending state so a code returned after recreation still passes the state
        // check.
        if (savedInstanceState != null) {
            this.mState = savedInstanceState.getString(STATE_OAUTH2_STATE);
        }
        setContentView(R.layout.v_3_activity_single_fragment);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_OAUTH2_STATE, this.mState);
    }

    /**
     * Logout finishes with a null token; see notifyOnTokenRetrieved.
     */
    public void onLogOutClicked() {
        notifyOnTokenRetrieved(null);
    }

    public void onLoginClicked() {
        logIn();
    }

    protected boolean shouldReportGAScreen() {
        return true;
    }

    /**
     * Exchanges the authorization code for a token off the main thread. As an inner class it reads
     * the activity's params, JS auth object, client id key and URI cache.
     */
    private final class GetTokensTask extends AsyncTask<Void, Void, RequestResult<OAuth2Token>> {
        /**
         * Selects where client credentials go; the config flags can add the other placement on
         * top.
         */
        private final EnumSet<TokenAuthOption> mAuthType;

        private final String TAG;
        private final String mCode;
        private final Context mContext;

        /**
         * Defaults to sending the client secret in the body.
         */
        public GetTokensTask(Context context, String code) {
            TAG = "GetTokensTask";

            this.mContext = context;
            this.mCode = code;
            this.mAuthType = EnumSet.of(TokenAuthOption.GET_TOKEN_AUTH_IN_BODY);
        }

        public GetTokensTask(Context context, String code, TokenAuthOption authOption) {
            TAG = "GetTokensTask";

            this.mContext = context;
            this.mCode = code;
            this.mAuthType = EnumSet.of(authOption);
        }

        /**
         * Used by startGetTokenTask with the option set chosen there.
         */
        GetTokensTask(Context context, String code, EnumSet<TokenAuthOption> authOptions) {
            TAG = "GetTokensTask";

            this.mContext = context;
            this.mCode = code;
            this.mAuthType = authOptions;
        }

        // A form-encoded body is parsed as the query part of a dummy URI.
        private OAuth2Token fromFacebookStyleResponse(String result) {
            // Accepts the body only when it does not start with '=' (char 61) and consists solely
            // of URI characters and percent escapes, i.e. a form-encoded string such as
            // access_token=abc&expires=60.
            boolean isFacebookResult = result.indexOf(61) != 0 && result.matches("(?:(?:[a-zA-Z0-9\u00a0-\ud7ff\uf900-\ufdcf\ufdf0-\uffef\\;\\/\\?\\:\\@\\&\\=\\#\\~\\-\\.\\+\\!\\*\\'\\(\\)\\,\\_])|(?:\\%[a-fA-F0-9]{2}))*");
            if (isFacebookResult) {
                return fromUriResponse("s://h?" + result);
            }
            return null;
        }

        /**
         * Parses a standard JSON token response; malformed or empty JSON, or a token that fails
         * isValid, gives null so the next format can be tried.
         */
        private OAuth2Token fromJsonRfc6749Response(String response) {
            OAuth2Token oAuth2Token;
            try {
                oAuth2Token = (OAuth2Token) GsonCodec.fromJson(response, OAuth2Token.class);
            } catch (JsonSyntaxException | NoContentException e) {
                return null;
            }
            return oAuth2Token.isValid() ? oAuth2Token : null;
        }

        /**
         * Reads a token nested under a top-level "data" object; null when that field is missing,
         * invalid or the JSON cannot be parsed.
         */
        private OAuth2Token fromTikTokResponse(String response) {
            OAuth2Token oAuth2Token = null;
            try {
                TikTokResponse tikTokResponse = (TikTokResponse) GsonCodec.fromJson(response, TikTokResponse.class);
                if (tikTokResponse.mData != null && tikTokResponse.mData.isValid()) {
                    oAuth2Token = tikTokResponse.mData;
                }
            } catch (JsonSyntaxException | NoContentException e) {
                oAuth2Token = null;
            }
            return oAuth2Token;
        }

        /**
         * Gives a token only when the string parses to a URI with at least one query parameter;
         * the token is built from the URI's string form.
         */
        private OAuth2Token fromUriResponse(String result) {
            Uri uri = uriForString(result);
            if (!uri.getQueryParameterNames().isEmpty()) {
                return new OAuth2Token(uri.toString());
            }
            return null;
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Posts the code as a form to the access-token URL, then tries JSON, the "data" wrapper,
         * form-encoded and URI formats in that order. Any failure is returned as a RequestResult
         * carrying the exception rather than thrown.
         */
        protected RequestResult<OAuth2Token> doInBackground(Void... params) {
            try {
                HttpRequestFactory requestFactory = ApiClientFactory.getInstance(this.mContext).getDefaultRequestFactory();
                Map<String, String> postParams = new androidx.collection.ArrayMap<>(5);
                OAuth2Config config = mOAuth2Params.getConfig();
                // redirect_uri is sent only when the config requires it at token retrieval.
                if (config.getUseRedirectUriOnTokenRetrieval()) {
                    postParams.put("redirect_uri", mOAuth2Params.getRedirectUri());
                }
                postParams.put(getClientIdKey(), mOAuth2Params.getClientId());
                // The secret goes in the body only if it is non-empty and body placement is
                // selected by the options or the config.
                if (!TextUtils.isEmpty(mOAuth2Params.getClientSecret())) {
                    if (this.mAuthType.contains(TokenAuthOption.GET_TOKEN_AUTH_IN_BODY) || config.getSendAccessTokenReqAuthInBody()) {
                        postParams.put("client_secret", mOAuth2Params.getClientSecret());
                    }
                }
                postParams.put("grant_type", "authorization_code");
                postParams.put("code", this.mCode);
                RequestRunner.Builder builder = RequestRunner.newBuilder(this.mContext)
                        .setRequestFactory(requestFactory)
                        .setMethod("POST")
                        .setUrl(mOAuth2Params.getAccessTokenUrl())
                        .setResultType(String.class)
                        .setFormBody(postParams);

                // Header auth is "Basic " plus the Base64 of "id:secret", e.g. client abc with
                // secret xyz encodes the string abc:xyz.
                if (this.mAuthType.contains(TokenAuthOption.GET_TOKEN_AUTH_IN_HEADERS) || mOAuth2Params.getConfig().getSendAccessTokenReqAuthInHeader()) {
                    StringBuilder basicAuth = new StringBuilder("Basic ");
                    basicAuth.append(Base64Utils.encodeBase64(mOAuth2Params.getClientId() + ":" + mOAuth2Params.getClientSecret()));
                    builder.setAuthorization(basicAuth.toString());
                }

                // Each non-empty header map from the JS auth object's custom token headers is
                // added to the request; empty maps are skipped.
                if (mJSAuthObject != null &&
                        mJSAuthObject.getAuthObjParams().getCustomTokenHeaders() != null) {
                    List<HashMap> customHeaders = mJSAuthObject.getAuthObjParams().getCustomTokenHeaders();
                    if (customHeaders != null && !customHeaders.isEmpty()) {
                        for (HashMap headers : customHeaders) {
                            if (!headers.isEmpty()) {
                                builder.addHeaders(headers);
                            }
                        }
                    }
                }
                // A missing result becomes an IOException, a request error is passed through, and
                // an empty body becomes a NoContentException, so the parsers below only see
                // non-empty text.
                RequestResult<String> requestResult = builder.build().execute();
                if (requestResult == null) {
                    return new RequestResult(new IOException());
                }
                if (requestResult.exception != null) {
                    return new RequestResult(requestResult.exception);
                }
                if (TextUtils.isEmpty(requestResult.result)) {
                    return new RequestResult(new NoContentException());
                }
                final OAuth2Token token = fromJsonRfc6749Response(requestResult.result);
                // The "data" wrapper is tried only when plain JSON failed and the access-token URL
                // contains tiktok.com; otherwise the JSON result, possibly null, is kept.
                OAuth2Token oAuth2Token = (token != null || !mOAuth2Params.getAccessTokenUrl().contains("tiktok.com")) ? token : fromTikTokResponse(requestResult.result);
                if (oAuth2Token == null) {
                    oAuth2Token = fromFacebookStyleResponse(requestResult.result);
                }
                if (oAuth2Token == null) {
                    // Last fallback treats the raw body as a full URI with a query string.
                    oAuth2Token = fromUriResponse(requestResult.result);
                }
                // A parsed token with an empty access token counts as a failure too.
                if (oAuth2Token == null || TextUtils.isEmpty(oAuth2Token.getAccessToken())) {
                    return new RequestResult(new OAuthException(Oauth2ExtActivity.this != null ? Oauth2ExtActivity.this.getString(R.string.ext_app_auth_err) : "Access token not received"));
                }
                // The parsed expiry is relative seconds; adding the current epoch seconds makes it
                // absolute, e.g. 3600 at 1,700,000,000 gives 1,700,003,600.
                Long expirationTime = oAuth2Token.getExpiresInAsUnixEpoch();
                if (expirationTime != null) {
                    oAuth2Token.setExpiresInAsUnixEpoch((System.currentTimeMillis() / 1000) + expirationTime);
                }
                return new RequestResult(oAuth2Token);
            } catch (CertificateException e) {
                return new RequestResult(e);
            }
        }

        /**
         * Runs on the main thread. Errors are only logged, so the activity stays open; a token
         * with an access token finishes the activity with it.
         */
        protected void onPostExecute(RequestResult<OAuth2Token> result) {
            super.onPostExecute(result);
            if (result.exception != null) {
                Logger.error(TAG, "onPostExecute()", result.exception);
                return;
            }
            OAuth2Token token = result.result;
            if (!TextUtils.isEmpty(token.getAccessToken())) {
                notifyOnTokenRetrieved(token);
            }
        }

        /**
         * Gson target whose "data" field holds the token, read by fromTikTokResponse.
         */
        class TikTokResponse implements GsonSerializable {
            @com.google.gson.annotations.SerializedName("data")
            public OAuth2Token mData;
        }
    }
}
