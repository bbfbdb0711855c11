/*
 * Drives a three-legged OAuth 1.0 sign-in inside a WebView using the Google HTTP client's OAuth
 * classes. After setOAuthParams validates and stores the parameters, startAuthorization runs
 * PreProcessTokenTask off the UI thread to get a temporary token and build the authorization URL,
 * which the view then loads. When the provider redirects to the configured redirect URI, the
 * WebViewClient either reports a cancel or hands the callback to ProcessTokenTask, which trades
 * the token and verifier for an access token. Both tasks share one HMAC signer whose token secret
 * carries over from the first leg to the second, so they must run in that order.
 */
package com.solnenix.jalvazo.client.oauth;

import util.Logger;

import com.google.api.client.auth.oauth.OAuthAuthorizeTemporaryTokenUrl;
import com.google.api.client.auth.oauth.OAuthCredentialsResponse;
import com.google.api.client.auth.oauth.OAuthGetAccessToken;
import com.google.api.client.auth.oauth.OAuthGetTemporaryToken;
import com.google.api.client.auth.oauth.OAuthHmacSigner;
import com.google.api.client.http.javanet.NetHttpTransport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.RequestResult;

import java.io.IOException;

public class OAuthWebView extends OAuthWebViewBase {

    /**
     * One signer for the whole flow. The temporary token's secret that PreProcessTokenTask stores
     * here signs the access-token request in ProcessTokenTask, and the access token's secret
     * replaces it afterwards.
     */
    private final OAuthHmacSigner session;

    /**
     * Null until setOAuthParams is called; startAuthorization refuses to run before then.
     */
    private OAuthParams params;
    /**
     * Latest task of each kind, kept so a restart or a detach can cancel it; null before the first
     * start.
     */
    private PreProcessTokenTask preProcessTask;
    private ProcessTokenTask processTask;

    public OAuthWebView(Context ctx) {
        super(ctx);
        this.session = new OAuthHmacSigner();
        this.configure();
    }

    /**
     * Static accessors that the inner tasks and the WebViewClient use to reach this view's params,
     * signer and redirect handling.
     */
    static OAuthParams getParams(OAuthWebView oAuthWebView) {
        return oAuthWebView.params;
    }

    static OAuthHmacSigner getSession(OAuthWebView oAuthWebView) {
        return oAuthWebView.session;
    }

    static void processRedirect(OAuthWebView oAuthWebView, Uri callbackUri) {
        oAuthWebView.startProcessToken(callbackUri);
    }

    /**
     * Cancels, with interruption, only a task that exists and has not finished. A cancelled
     * AsyncTask skips onPostExecute, so its result never reaches the listener.
     */
    private void cancelPreProcess() {
        if (this.preProcessTask != null && this.preProcessTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.preProcessTask.cancel(true);
        }
    }

    private void cancelProcessToken() {
        if (this.processTask != null && this.processTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.processTask.cancel(true);
        }
    }

    /**
     * Captures the consumer key and secret as they are at start time. executeOnExecutor with the
     * thread pool runs the task alongside other AsyncTasks instead of queueing it on the serial
     * default executor.
     */
    private void startPreProcess() {
        preProcessTask = new PreProcessTokenTask(this.params.getConsumerKey(),
                this.params.getConsumerSecret());
        this.preProcessTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startProcessToken(Uri callbackUri) {
        processTask = new ProcessTokenTask(callbackUri);
        this.processTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * clearCache(true) also deletes the disk cache. JavaScript is enabled for the provider's page,
     * and the client installed here watches for the redirect.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configure() {
        this.clearCache(true);
        this.getSettings().setJavaScriptEnabled(true);
        this.setWebViewClient(this.createWebViewClient());
    }

    /**
     * A second call cancels a pending pre-process task before starting a new one, so only the
     * latest temporary-token request can load a page; a running token exchange is left alone.
     */
    @Override
    public void startAuthorization() {
        if (this.params == null) {
            throw new IllegalStateException("Call setOAuthParams() first");
        }
        this.cancelPreProcess();
        this.startPreProcess();
    }

    /**
     * Page start and finish are forwarded to the listener, and only the redirect URI is
     * intercepted.
     */
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                notifyPageFinished();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                notifyPageStarted();
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(params.getRedirectUri())) {
                    final Uri callbackUri = Uri.parse(url);
                    if (!TextUtils.isEmpty(callbackUri.getQueryParameter(OAuthConstants.PARAM_DENIED))) {
                        notifyTokenRequestCanceled();
                        return true;
                    }
                    if (!TextUtils.isEmpty(
                            callbackUri.getQueryParameter(OAuthConstants.PARAM_OAUTH_TOKEN))) {
                        notifyTokenRequestStarted();
                        processRedirect(OAuthWebView.this, callbackUri);
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    /**
     * Stops both tasks so no result arrives after the view leaves the window; the base class
     * clears the attached flag first.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.cancelPreProcess();
        this.cancelProcessToken();
    }

    /**
     * Validates before storing. An IllegalStateException names the first empty field, checked in
     * this order: request token URL, authorization URL, redirect URI, consumer key, consumer
     * secret. On that exception any earlier params stay in place. The access token URL is not
     * checked.
     */
    public void setOAuthParams(OAuthParams value) {
        value.validate();
        this.params = value;
    }

    /**
     * First leg: runs requestTemporaryToken in the background and loads the resulting
     * authorization URL on the UI thread.
     */
    private final class PreProcessTokenTask extends AsyncTask<Void, Void, RequestResult<String>> {

        private final String tag = "PreProcessTokenTask";

        private final String consumerKey;
        private final String consumerSecret;

        PreProcessTokenTask(String consumerKey, String consumerSecret) {
            this.consumerKey = consumerKey;
            this.consumerSecret = consumerSecret;
        }

        @Override
        protected RequestResult<String> doInBackground(Void... params) {
            // Renames the pooled thread, which keeps this name for later tasks it runs.
            Thread.currentThread().setName(tag);
            return requestTemporaryToken(this.consumerKey, this.consumerSecret);
        }

        @Override
        protected void onPostExecute(RequestResult<String> result) {
            handleResult(result);
        }

        /**
         * A success loads the URL even if the view is detached. A failure, including an empty URL
         * with no exception, is logged, and it is reported only while a context exists and the
         * view is attached.
         */
        private void handleResult(RequestResult<String> result) {
            if (result.exception == null && !TextUtils.isEmpty(result.result)) {
                loadUrl(result.result);
            } else {
                Logger.log(tag, "onPostExecute()", result.exception);
                final Context context = getContext();
                if (context != null && isAttached()) {
                    notifyError(new OAuthException(context.getString(R.string.oauth_unknown_error)));
                }
            }
        }

        /**
         * Returns failures inside the RequestResult instead of throwing, so handleResult sees them
         * on the UI thread; only IOException from the network call is caught.
         */
        protected RequestResult<String> requestTemporaryToken(String consumerKey,
                String consumerSecret) {
            if (TextUtils.isEmpty(consumerKey)) {
                return new RequestResult<>(new Exception("consumer_key is null or invalid"));
            }
            if (TextUtils.isEmpty(consumerSecret)) {
                return new RequestResult<>(new Exception("consumer_secret is null or invalid"));
            }
            // Prepare the signer to get a temporary token
            getSession(OAuthWebView.this).clientSharedSecret = consumerSecret;
            // Clears any token secret left by an earlier run, so the temporary-token request is
            // signed with the consumer secret alone.
            getSession(OAuthWebView.this).tokenSharedSecret = null;
            try {
                final OAuthGetTemporaryToken httpRequestTask =
                        new OAuthGetTemporaryToken(getParams(OAuthWebView.this).getRequestTokenUrl());
                httpRequestTask.transport = new NetHttpTransport();
                httpRequestTask.signer = getSession(OAuthWebView.this);
                httpRequestTask.consumerKey = consumerKey;
                // The redirect URI is sent as the callback, and it is the URL that
                // shouldOverrideUrlLoading later watches for.
                httpRequestTask.callback = getParams(OAuthWebView.this).getRedirectUri();
                final OAuthCredentialsResponse httpResponse = httpRequestTask.execute();
                // exchangeAccessToken sets only clientSharedSecret before its call, so this value is still in
                // the session then.
                getSession(OAuthWebView.this).tokenSharedSecret = httpResponse.tokenSecret;
                final OAuthAuthorizeTemporaryTokenUrl httpRequestTask2 =
                        new OAuthAuthorizeTemporaryTokenUrl(getParams(OAuthWebView.this).getAuthorizationUrl());
                // The authorization URL carries the temporary token, which comes back as
                // oauth_token on the redirect.
                httpRequestTask2.temporaryToken = httpResponse.token;
                return new RequestResult<>(httpRequestTask2.build());
            } catch (IOException e) {
                return new RequestResult<>(e);
            }
        }
    }

    /**
     * Second leg: exchanges the callback's token and verifier for an access token and reports it
     * to the listener.
     */
    private final class ProcessTokenTask extends AsyncTask<Void, Void, RequestResult<OAuthToken>> {

        private final String tag = "ProcessTokenTask";

        private final Uri callbackUri;

        ProcessTokenTask(Uri callbackUri) {
            this.callbackUri = callbackUri;
        }

        @Override
        protected RequestResult<OAuthToken> doInBackground(Void... params) {
            Thread.currentThread().setName(tag);
            return exchangeAccessToken(this.callbackUri);
        }

        @Override
        protected void onPostExecute(RequestResult<OAuthToken> result) {
            handleResult(result);
        }

        private void handleResult(RequestResult<OAuthToken> result) {
            final Context context = getContext();
            // A result that arrives after detach, or without a context, is dropped silently with
            // no listener call.
            if (context == null || !isAttached()) {
                return;
            }
            if (result.exception != null) {
                Logger.log(tag, "onPostExecute()", result.exception);
                notifyError(new OAuthException(context.getString(R.string.oauth_unknown_error)));
                return;
            }
            notifyTokenRetrieved(result.result);
        }

        /**
         * Either query value is null if it is absent from the callback URL; nothing here checks
         * them before the request.
         */
        protected RequestResult<OAuthToken> exchangeAccessToken(Uri callbackUri) {
            final String oauthToken = callbackUri.getQueryParameter(OAuthConstants.PARAM_OAUTH_TOKEN);
            final String oauthVerifier = callbackUri.getQueryParameter(OAuthConstants.PARAM_OAUTH_VERIFIER);
            // Resets the client secret from params. The token secret must still be the one stored
            // by requestTemporaryToken, since it signs this request.
            getSession(OAuthWebView.this).clientSharedSecret = getParams(OAuthWebView.this).getConsumerSecret();
            final OAuthGetAccessToken httpRequestTask =
                    new OAuthGetAccessToken(getParams(OAuthWebView.this).getAccessTokenUrl());
            httpRequestTask.transport = new NetHttpTransport();
            httpRequestTask.temporaryToken = oauthToken;
            httpRequestTask.signer = getSession(OAuthWebView.this);
            httpRequestTask.consumerKey = getParams(OAuthWebView.this).getConsumerKey();
            httpRequestTask.verifier = oauthVerifier;
            try {
                final OAuthCredentialsResponse httpResponse = httpRequestTask.execute();
                // Leaves the access token's secret in the session and passes the token and secret
                // to the listener as an OAuthToken.
                getSession(OAuthWebView.this).tokenSharedSecret = httpResponse.tokenSecret;
                return new RequestResult<>(new OAuthToken(httpResponse.token, httpResponse.tokenSecret));
            } catch (IOException e) {
                return new RequestResult<>(e);
            }
        }
    }
}
