package app.grpc.stubs;

import io.grpc.CallOptions;
import io.grpc.Channel;

/**
 * Base class for blocking stubs. Its factory methods mark the call options with the blocking stub type.
 *
 */
public abstract class AbstractBlockingStub extends AbstractStub {
  protected AbstractBlockingStub(Channel channel, CallOptions callOptions) {
    super(channel, callOptions);
  }

  public static AbstractStub create(StubFactory factory,
      Channel channel) {
    return createWithOptions(factory, channel, CallOptions.DEFAULT);
  }

  public static AbstractStub createWithOptions(
      StubFactory factory,
      Channel channel,
      CallOptions callOptions) {
    // The BLOCKING stub type is added on top of the given options, so every stub made by these
    // factories carries it.
    return factory.create(channel, callOptions.withOption(
        ClientCalls.STUB_TYPE_OPTION, ClientCalls.StubType.BLOCKING));
  }
}
