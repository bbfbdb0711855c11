/*
 * Builds a client interceptor that wraps each outgoing call so that, when the call starts, a fixed
 * set of extra headers is merged into the headers being sent. One Metadata instance is held and
 * reused for every call the interceptor sees.
 */
package app.grpc.stubs;

import static com.google.common.base.Preconditions.checkNotNull;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

/**
 * Utility methods for creating client interceptors which add extra headers to each call.
 *
 */
public abstract class HeaderInterceptors {
   public static ClientInterceptor create(Metadata extraHeaders) {
    return new HeaderClientInterceptor(extraHeaders);
  }

  private static final class HeaderClientInterceptor implements ClientInterceptor {

    private final Metadata extraHeaders;


    HeaderClientInterceptor(Metadata extraHeaders) {
      // A null header set fails here, when the interceptor is built, rather than later when a call
      // starts.
      this.extraHeaders = checkNotNull(extraHeaders, "extraHeaders");
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(
            MethodDescriptor<ReqT, RespT> method, CallOptions callOptions,
            Channel next) {
      return new HeaderAddingClientCall<>(next.newCall(method, callOptions));
    }

    private final class HeaderAddingClientCall<ReqT, RespT> extends
            ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT> {

      HeaderAddingClientCall(ClientCall<ReqT, RespT> call) {
        super(call);
      }

      @Override
      public void start(ClientCall.Listener<RespT> listener, Metadata headers) {
        // Merging before delegating start means the extra headers go out with the request; merge
        // adds entries, so a key already present gains extra values instead of being replaced.
        headers.merge(extraHeaders);
        super.start(listener, headers);
      }
    }
  }
}
