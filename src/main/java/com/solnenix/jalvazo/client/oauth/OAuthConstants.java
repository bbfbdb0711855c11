package com.solnenix.jalvazo.client.oauth;

/**
 * <h1>oAuth Constants</h1>
 * OAuth parameter names, kept in one place to avoid
 * manual typos on url parameters.
 */
public abstract class OAuthConstants {

    /**
     * The "denied" parameter
     */
    public static final String PARAM_DENIED = "denied";

    /**
     * The "oauth_token" parameter
     */
    public static final String PARAM_OAUTH_TOKEN = "oauth_token";

    /**
     * The "oauth_verifier" parameter
     */
    public static final String PARAM_OAUTH_VERIFIER = "oauth_verifier";

    /**
     * The request token request parameter
     */
    public static final String REQUEST_TOKEN_URL = "_request_token_url";

    /**
     * The authorization request parameter
     */
    public static final String AUTHORIZATION_URL = "_authorization_url";

    /**
     * The redirect URL request parameter
     */
    public static final String REDIRECT_URI = "_redirect_uri";

    /**
     * The consumer key request parameter
     */
    public static final String CONSUMER_KEY = "_consumer_key";

    /**
     * The consumer secret request parameter
     */
    public static final String CONSUMER_SECRET = "_consumer_secret";
}
