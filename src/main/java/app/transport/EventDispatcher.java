/*
 * Turns event requests into jobs, hands them to a transport, and holds the process-wide instance
 * behind initialize and getInstance. initialize must run first, building the component once with
 * the application context; getInstance then returns the dispatcher from that component. send
 * stamps each request with both clocks, its encoded payload and its event code, then passes it on
 * with the event's priority.
 */
package app.transport;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

import app.transport.api.Encoding;
import app.transport.api.EventCallback;
import app.transport.api.EventFactory;
import app.transport.jobs.EventStore;
import app.transport.jobs.RuntimeInitializer;
import app.transport.scheduler.Transport;
import app.transport.time.Clock;

public class EventDispatcher implements EventSender {

	private final EventStore store;
	private final Clock wallClock;
	private final Clock uptimeClock;
	private final Transport transport;

	private static volatile EventDispatcherComponent instance;

	EventDispatcher(Clock uptimeClock, Clock wallClock, Transport transport, EventStore store, RuntimeInitializer runtimeInitializer) {
		this.uptimeClock = uptimeClock;
		this.wallClock = wallClock;
		this.transport = transport;
		this.store = store;
		// The initializer runs during construction, so it is done before the dispatcher can send
		// anything.
		runtimeInitializer.initialize();
	}

	private JobInfo createJobInfo(EventRequest request) {
		return JobInfo.builder()
				.setUptime(uptimeClock.getTime())
				.setWallTime(wallClock.getTime())
				.setTransportName(request.getTransportName())
				.setPayload(new EncodedPayload(request.getEncoding(), request.getPayload()))
				.setCode(request.getEvent().getCode())
				.build();
	}

	public static EventDispatcher getInstance() {
		EventDispatcherComponent component = instance;
		// Calling getInstance before initialize fails here instead of returning null.
		if (component == null) {
			throw new IllegalStateException("Not initialized!");
		}
		return component.getRuntime();
	}

	private static Set encodingsOf(Event event) {
		if (event instanceof EventWithEncodings) {
			// Events that declare encodings expose them as a read-only view; all others get only
			// the "proto" encoding.
			return Collections.unmodifiableSet(((EventWithEncodings)event).getEncodings());
		} else {
			return Collections.singleton(Encoding.of("proto"));
		}
	}

	public static void initialize(Context context) {
		// Double-checked locking on the volatile field builds the component at most once; later
		// calls, even with another context, are ignored.
		if (instance == null) {
			synchronized (EventDispatcher.class) {
				if (instance == null) {
					instance = DaggerEventDispatcherComponent.builder()
							.setApplicationContext(context)
							.build();
				}
			}
		}
	}

	@Override
	public void send(EventRequest request, EventCallback eventCallback) {
		transport.send(request.getContext().withPriority(request.getEvent().getPriority()), createJobInfo(request), eventCallback);
	}

	public EventStore getStore (){
		return  store;
	}

	public EventFactory createFactory(Event event) {
		return new EventFactoryImpl(encodingsOf(event), EventInfo.builder().setName(event.getName()).setExtras(event.getExtras()).build(), this);
	}



}
