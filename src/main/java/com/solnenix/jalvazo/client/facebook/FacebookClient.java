/*
 * Graph API client on the Google HTTP client's JSON client base. meRequests and searchRequests
 * return factories whose create methods build requests bound to this client instance and pass them
 * through its initialize hook; executing such a request parses the response into GraphUser or
 * GraphList.
 */
package com.solnenix.jalvazo.client.facebook;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;

import java.io.IOException;

public final class FacebookClient extends AbstractGoogleJsonClient {

    public static final class FacebookClientBuilder extends AbstractGoogleJsonClient.Builder {
        public FacebookClientBuilder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            // The root URL comes from a system property when set, else the public Graph host, and
            // gets a slash appended, so an override should not end with one. The final false turns
            // off the legacy data wrapper, so responses are parsed as returned.
            super(transport, jsonFactory, System.getProperty("jalvazo.facebook.url", "https://graph.facebook.com") + "/", "v5.0.1/", httpRequestInitializer, false);
        }

        @Override
        public FacebookClient build() {
            return new FacebookClient(this);
        }
    }

    public final class MeRequestFactory {

        public final class MeRequest extends FacebookRequest {
            protected MeRequest() {
                super(FacebookClient.this, "GET", "me", null, GraphUser.class);
            }
        }

        public MeRequest create() throws IOException {
            MeRequest meRequest = new MeRequest();
            FacebookClient.this.initialize(meRequest);
            return meRequest;
        }
    }

    public final class SearchRequestFactory {

        public final class SearchRequest extends FacebookRequest {
            @Key("q")
            private final String mQuery;
            @Key("type")
            private final String mType;

            protected SearchRequest(String query, String type) {
                super(FacebookClient.this, "GET", "search", null, GraphList.class);
                this.mQuery = query;
                this.mType = type;
            }
        }

        public SearchRequest create(String query, String type) throws IOException {
            SearchRequest searchRequest = new SearchRequest(query, type);
            FacebookClient.this.initialize(searchRequest);
            return searchRequest;
        }
    }

    public SearchRequestFactory searchRequests() {
        return new SearchRequestFactory();
    }

    public MeRequestFactory meRequests() {
        return new MeRequestFactory();
    }

    /**
     * Private: instances come only from FacebookClientBuilder.build.
     */
    private FacebookClient(FacebookClientBuilder builder) {
        super(builder);
    }
}
