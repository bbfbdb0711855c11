/*
 * Builds a platform NetworkRequest through a fluent builder and hands it back as an untyped
 * Object. builder() returns a RequestBuilder that forwards each transport and capability call to
 * NetworkRequest.Builder. build() wraps the finished request in a NetworkRequestHolder, whose
 * getRequest returns it through the private RequestSource.
 */
package app.network.nsd;

import android.net.NetworkRequest;

public final class NetworkRequestHolder {

    private interface RequestSource {

        /**
         * Returns the request as Object; callers cast it to NetworkRequest themselves.
         */
        Object getRequest();
    }

    private static final class RequestHolder implements RequestSource {

        private final NetworkRequest request;

        RequestHolder(NetworkRequest request) {
            super();
            this.request = request;
        }

        @Override
        public Object getRequest() {
            return request;
        }
    }

    public interface RequestBuilderApi {

        RequestBuilderApi addTransport(int transportType);

        RequestBuilderApi addCapability(int capability);

        RequestBuilderApi removeCapability(int capability);

        NetworkRequestHolder build();
    }

    private static final class RequestBuilder implements RequestBuilderApi {

        private final NetworkRequest.Builder builder;

        RequestBuilder() {
            super();
            builder = new NetworkRequest.Builder();
        }

        /**
         * Each method forwards to the platform builder and returns this, so calls can be chained
         * before build().
         */
        public RequestBuilderApi addTransport(int transportType) {
            builder.addTransportType(transportType);
            return this;
        }

        public RequestBuilderApi addCapability(int capability) {
            builder.addCapability(capability);
            return this;
        }

        public RequestBuilderApi removeCapability(int capability) {
            builder.removeCapability(capability);
            return this;
        }

        @Override
        public NetworkRequestHolder build() {
            return new NetworkRequestHolder(builder.build());
        }
    }

    private final RequestSource impl;

    NetworkRequestHolder(NetworkRequest request) {
        super();
        impl = new RequestHolder(request);
    }

    /**
     * Each call starts a fresh, empty platform builder.
     */
    public static RequestBuilderApi builder() {
        return new RequestBuilder();
    }

    public Object getRequest() {
        return impl.getRequest();
    }
}
