package com.solnenix.jalvazo.client.facebook;

import api.JsonApiRequest;

import com.google.api.client.util.Key;

public abstract class FacebookRequest extends JsonApiRequest {
    @Key("access_token")
    private String mAccessToken;

    FacebookRequest(FacebookClient facebookClient, String requestMethod, String uriTemplate, Object content, Class responseClass) {
        super(facebookClient, requestMethod, uriTemplate, content, responseClass);
    }
}
