package app.grpc.stubs;

import static com.google.common.base.Preconditions.checkNotNull;

import io.grpc.CallOptions;
import io.grpc.Channel;

import java.util.concurrent.TimeUnit;

/**
 * Base class for gRPC stubs.
 *
 */
public abstract class AbstractStub {
  /**
   * Both fields are non-null and final. The options change only by building a new stub, never by
   * mutating this one.
   */
  private final Channel channel;
  private final CallOptions callOptions;

  /**
   * Factory method type for creating new instances of the subclass type.
   */
  public interface StubFactory{
    AbstractStub create(Channel channel, CallOptions callOptions);
  }

  protected AbstractStub(Channel channel, CallOptions callOptions) {
    this.channel = checkNotNull(channel, "channel");
    this.callOptions = checkNotNull(callOptions, "callOptions");
  }

  public final CallOptions getCallOptions() {
    return callOptions;
  }

  public final Channel getChannel() {
    return channel;
  }

  /**
   * Returns a new stub whose call options carry a deadline after the given duration.
   *
   * @param duration after which the call times out.
   * @param unit of duration for duration
   */
  public final AbstractStub withDeadlineAfter(long duration, TimeUnit unit) {
    // Returns a new stub of the subclass type through build(), leaving this instance's options
    // untouched. The deadline is measured from the time of this call.
    return build(channel, callOptions.withDeadlineAfter(duration, unit));
  }

  /**
   * Create a new instance of the subclass type with the specified channel and call options.
   */
  protected abstract AbstractStub build(
      Channel channel, CallOptions callOptions);
}
