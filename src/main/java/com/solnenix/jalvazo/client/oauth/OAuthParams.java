package com.solnenix.jalvazo.client.oauth;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * "3-legged" oAuth provider specific params to allow
 * get a request and access tokens.
 */
public final class OAuthParams implements Parcelable
{
    /**
     * Rebuilds instances written by writeToParcel. newArray only allocates, so every slot starts
     * as null.
     */
    public static final Creator<OAuthParams> CREATOR = new Creator<OAuthParams>()
            {
                @Override
                public OAuthParams createFromParcel(Parcel source)
                {
                    return new OAuthParams(source);
                }

                @Override
                public OAuthParams[] newArray(int size)
                {
                    return new OAuthParams[size];
                }
            };

    private String consumerKey;
    private String consumerSecret;
    private String authorizationUrl;
    private String redirectUri;
    private String accessTokenUrl;
    private String requestTokenUrl;

    /**
     * Only the builder and the parcel constructor create instances, so fields are set nowhere
     * else.
     */
    private OAuthParams()
    {
        // Nothing to do here. Instances are created
        // with the builder.
    }

    /**
     * Reads must follow the exact order of writeToParcel: key, secret, authorization URL, redirect
     * URI, access token URL, request token URL. Swapping two reads would silently exchange their
     * values.
     */
    private OAuthParams(Parcel source)
    {
        consumerKey = source.readString();
        consumerSecret = source.readString();
        authorizationUrl = source.readString();
        redirectUri = source.readString();
        accessTokenUrl = source.readString();
        requestTokenUrl = source.readString();
    }

    /**
     * Creates an oAuth params builder
     *
     * @return an instance of {@link OAuthParamsBuilder} used to
     * create {@link OAuthParams} objects.
     */
    public static OAuthParamsBuilder newBuilder()
    {
        return new OAuthParamsBuilder();
    }

    /**
     * Gets the absolute URL where access tokens are retrieved
     *
     * @return the absolute URL where access tokens are retrieved
     */
    public String getAccessTokenUrl()
    {
        return this.accessTokenUrl;
    }

    /**
     * Gets the absolute URL where the resource owner authorizes the request.
     *
     * @return the absolute URL where the resource owner authorizes the request.
     */
    public String getAuthorizationUrl()
    {
        return this.authorizationUrl;
    }

    /**
     * Gets the consumer key in use.
     *
     * @return the consumer key in use
     */
    String getConsumerKey()
    {
        // The key, secret, redirect URI and request token URL have package-private getters, so
        // only code in this package reads them.
        return this.consumerKey;
    }

    /**
     * Gets the consumer secret in use.
     *
     * @return the consumer secret in use
     */
    String getConsumerSecret()
    {
        return this.consumerSecret;
    }

    /**
     * Gets the callback redirect url. In other words, the url that must be present
     * on the request as a callback to another url.
     *
     * @return redirect url, that was originally set before building the request.
     */
    String getRedirectUri()
    {
        return this.redirectUri;
    }

    /**
     * Gets the absolute URL where request tokens are retrieved
     *
     * @return the absolute URL where request tokens are retrieved
     */
    String getRequestTokenUrl()
    {
        return this.requestTokenUrl;
    }

    /**
     * Ensures contract before building the request.<br>
     * It checks that request token url, authorization url, redirect uri,
     * consumer key and consumer secret are set.
     */
    void validate()
    {
        // Checks run in this order, so the exception names the request token URL first even when
        // several values are missing. Null and empty strings both fail. The access token URL is
        // not checked here.
        if (TextUtils.isEmpty(this.requestTokenUrl))
        {
            throw new IllegalStateException(OAuthConstants.REQUEST_TOKEN_URL + " not set");
        }
        if (TextUtils.isEmpty(this.authorizationUrl))
        {
            throw new IllegalStateException(OAuthConstants.AUTHORIZATION_URL + " not set");
        }
        if (TextUtils.isEmpty(this.redirectUri))
        {
            throw new IllegalStateException(OAuthConstants.REDIRECT_URI + " not set");
        }
        if (TextUtils.isEmpty(this.consumerKey))
        {
            throw new IllegalStateException(OAuthConstants.CONSUMER_KEY + " not set");
        }
        if (TextUtils.isEmpty(this.consumerSecret))
        {
            throw new IllegalStateException(OAuthConstants.CONSUMER_SECRET + " not set");
        }
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Keep this order in step with the parcel constructor. A null field is written and read
        // back as null.
        dest.writeString(this.consumerKey);
        dest.writeString(this.consumerSecret);
        dest.writeString(this.authorizationUrl);
        dest.writeString(this.redirectUri);
        dest.writeString(this.accessTokenUrl);
        dest.writeString(this.requestTokenUrl);
    }

    /**
     * <h1>OAuth params builder</h1>
     * This class allows to easily create oAuth params.
     */
    public static final class OAuthParamsBuilder
    {

        private String consumerKey;
        private String consumerSecret;
        private String authorizationUrl;
        private String redirectUri;
        private String accessTokenUrl;
        private String requestTokenUrl;

        private OAuthParamsBuilder()
        {
            // Helps to ensure that users don't instantiate the builder
            // outside of the class methods.
        }

        /**
         * Creates an oAuth params.
         *
         * @return an oAuth params
         */
        public OAuthParams build()
        {
            // Does not validate; OAuthWebView.setOAuthParams does that. Values are copied at this
            // point, so later builder calls do not change an instance already built, and one
            // builder can produce several instances.
            final OAuthParams result = new OAuthParams();
            result.consumerKey = this.consumerKey;
            result.consumerSecret = this.consumerSecret;
            result.authorizationUrl = this.authorizationUrl;
            result.redirectUri = this.redirectUri;
            result.accessTokenUrl = this.accessTokenUrl;
            result.requestTokenUrl = this.requestTokenUrl;
            return result;
        }

        /**
         * Sets the absolute URL where access token are retrieved.
         *
         * @param value the absolute URL where access token are retrieved.
         * @return the OAuthParamsBuilder object to allow for chaining of calls
         * to set methods.
         * @see #setRequestTokenUrl(String)
         */
        public OAuthParamsBuilder setAccessTokenUrl(String value)
        {
            // In every setter the last call wins, and passing null clears a value set earlier.
            this.accessTokenUrl = value;
            return this;
        }

        /**
         * Sets the absolute URL where resource owner authorize the request.
         *
         * @param value the absolute URL where resource owner authorize the request
         * @return the OAuthParamsBuilder object to allow for chaining of calls
         * to set methods.
         */
        public OAuthParamsBuilder setAuthorizationUrl(String value)
        {
            this.authorizationUrl = value;
            return this;
        }

        /**
         * Sets the consumer key used to identify incoming requests.
         *
         * @param value the consumer key used to identify incoming requests.
         * @return the OAuthParamsBuilder object to allow for chaining of calls
         * to set methods.
         */
        public OAuthParamsBuilder setConsumerKey(String value)
        {
            this.consumerKey = value;
            return this;
        }

        /**
         * Sets the consumer secret used to generate signature for incoming requests.
         *
         * @param value the consumer secret used to generate signature for incoming requests.
         * @return the OAuthParamsBuilder object to allow for chaining of calls
         * to set methods.
         */
        public OAuthParamsBuilder setConsumerSecret(String value)
        {
            this.consumerSecret = value;
            return this;
        }

        /**
         * Sets the redirect URI, which the authorization redirects the user back to after providing
         * authorization.
         *
         * @param value the redirect URI, which the authorization redirects the user back to after providing
         *              authorization.
         * @return the OAuthParamsBuilder object to allow for chaining of calls
         * to set methods.
         */
        public OAuthParamsBuilder setRedirectUri(String value)
        {
            this.redirectUri = value;
            return this;
        }

        /**
         * Sets the absolute URL where request tokens are retrieved.
         *
         * @param value the absolute URL where request tokens are retrieved.
         * @return the OAuthParamsBuilder object to allow for chaining of calls
         * to set methods.
         * @see #setAccessTokenUrl(String)
         */
        public OAuthParamsBuilder setRequestTokenUrl(String value)
        {
            this.requestTokenUrl = value;
            return this;
        }
    }
}
