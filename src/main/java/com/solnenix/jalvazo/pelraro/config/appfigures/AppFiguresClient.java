package com.solnenix.jalvazo.pelraro.config.appfigures;

import android.text.TextUtils;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.json.JsonFactory;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;

import java.util.Collection;

/**
 * Typed client where each resource accessor builds a request and runs it through initialize before
 * returning it, so callers only need to execute it.
 */
public final class AppFiguresClient extends AbstractGoogleJsonClient {

    private AppFiguresClient(AppFiguresClientBuilder builder) {
        super(builder);
    }

    /**
     * Returns an accessor for the countries resource.
     *
     * @return the resource collection
     */
    public CountriesResource countries() {
        return new CountriesResource();
    }

    /**
     * The "countries" collection of methods.
     */
    public final class CountriesResource {

        /**
         * Creates an initialized request for the list of countries.
         *
         * @return the request
         */
        public CountriesRequest list() throws java.io.IOException {
            CountriesRequest request = new CountriesRequest();
            // Initialization must happen before the request is handed out, so the returned request
            // is already set up by the base client.
            initialize(request);
            return request;
        }

        /**
         * Request for the "data/countries" endpoint.
         */
        public final class CountriesRequest extends AppFiguresPreferenceBase<AppFiguresCountryList> {

            protected CountriesRequest() {
                // The path is relative and resolves under the root and service path given by the
                // builder. There is no request body.
                super(AppFiguresClient.this, "GET", "data/countries", null, AppFiguresCountryList.class);
            }
        }
    }

    /**
     * Returns an accessor for the products resource.
     *
     * @return the resource collection
     */
    public ProductsResource products() {
        return new ProductsResource();
    }

    /**
     * The "products" collection of methods.
     */
    public final class ProductsResource {

        /**
         * Creates an initialized request for the products of the authenticated user.
         *
         * @param storeIds ids of the stores to filter by, or {@code null} for no filter
         *
         * @return the request
         */
        public ProductsRequest mine(Collection<String> storeIds) throws java.io.IOException {
            ProductsRequest request = new ProductsRequest(storeIds);
            initialize(request);
            return request;
        }

        /**
         * Request for the "products/mine" endpoint.
         */
        public final class ProductsRequest extends AppFiguresPreferenceBase<AppFiguresProductList> {

            private final Collection<String> storeIds;

            protected ProductsRequest(Collection<String> storeIds) {
                super(AppFiguresClient.this, "GET", "products/mine", null, AppFiguresProductList.class);
                this.storeIds = storeIds;
            }

            // Adds the store filter, joined by ';', when store ids were given.
            @Override
            public GenericUrl buildHttpRequestUrl() {
                GenericUrl params = super.buildHttpRequestUrl();
                // An empty collection counts as no filter, the same as null, so the server never
                // receives an empty store parameter.
                if (storeIds != null && !storeIds.isEmpty()) {
                    params.put("store", TextUtils.join(";", storeIds));
                }
                return params;
            }
        }
    }

    /**
     * Returns an accessor for the stores resource.
     *
     * @return the resource collection
     */
    public StoresResource stores() {
        return new StoresResource();
    }

    /**
     * The "stores" collection of methods.
     */
    public final class StoresResource {

        /**
         * Creates an initialized request for the list of stores.
         *
         * @return the request
         */
        public StoresRequest list() throws java.io.IOException {
            StoresRequest request = new StoresRequest();
            initialize(request);
            return request;
        }

        /**
         * Request for the "data/stores" endpoint.
         */
        public final class StoresRequest extends AppFiguresPreferenceBase<AppFiguresStoreList> {

            protected StoresRequest() {
                super(AppFiguresClient.this, "GET", "data/stores", null, AppFiguresStoreList.class);
            }
        }
    }

    /**
     * Builder for {@link AppFiguresClient}.
     */
    public static final class AppFiguresClientBuilder extends AbstractGoogleJsonClient.Builder {

        /**
         * Creates a new builder.
         *
         * @param transport        the transport to use for requests
         * @param jsonFactory      the factory for converting to/from JSON
         * @param httpRequestInitializer the HTTP request initializer or {@code null}
         */
        public AppFiguresClientBuilder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            // The service path is joined to the root, so relative request paths such as
            // "data/countries" resolve under the versioned path.
            super(transport, jsonFactory, System.getProperty("jalvazo.appfigures.url", "https://api.appfigures.com") + "/", "v2/", httpRequestInitializer, false);
        }

        /**
         * Builds a new instance of {@link AppFiguresClient}.
         */
        @Override
        public AppFiguresClient build() {
            // Each call makes a new client from the builder's current state.
            return new AppFiguresClient(this);
        }
    }
}
