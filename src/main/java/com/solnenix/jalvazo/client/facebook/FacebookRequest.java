/*
 * Base for Graph requests that fixes the client type; the access_token @Key field is sent as a
 * query parameter whenever it is non-null.
 */
package com.solnenix.jalvazo.client.facebook;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.util.Key;

public abstract class FacebookRequest extends AbstractGoogleJsonClientRequest {
    @Key("access_token")
    private String mAccessToken;

    FacebookRequest(FacebookClient facebookClient, String requestMethod, String uriTemplate, Object content, Class responseClass) {
        super(facebookClient, requestMethod, uriTemplate, content, responseClass);
    }
}
