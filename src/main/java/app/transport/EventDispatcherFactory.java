/*
 * Builds EventDispatcher instances from injected providers. get() draws one value from each
 * provider and passes them to the constructor in its order, uptime clock before wall clock, so
 * those two arguments must not be swapped. newInstance builds directly from ready values without
 * the providers.
 */
package app.transport;

import javax.inject.Provider;

import app.inject.InjectFactory;
import app.transport.jobs.EventStore;
import app.transport.jobs.RuntimeInitializer;
import app.transport.scheduler.Transport;
import app.transport.time.Clock;

public final class EventDispatcherFactory implements InjectFactory {
	private final Provider<Clock> uptimeClockProvider;
	private final Provider<Clock> wallClockProvider;
	private final Provider<Transport> transportProvider;
	private final Provider<EventStore> storeProvider;
	private final Provider<RuntimeInitializer> configProvider;

	public EventDispatcherFactory(Provider<Clock> uptimeClockProvider,
								  Provider<Clock> wallClockProvider,
								  Provider<Transport> transportProvider,
								  Provider<EventStore> storeProvider,
								  Provider<RuntimeInitializer> configProvider) {
		this.uptimeClockProvider = uptimeClockProvider;
		this.wallClockProvider = wallClockProvider;
		this.transportProvider = transportProvider;
		this.storeProvider = storeProvider;
		this.configProvider = configProvider;
	}

	public static EventDispatcherFactory create(Provider<Clock> uptimeClockProvider,
												Provider<Clock> wallClockProvider,
												Provider<Transport> transportProvider,
												Provider<EventStore> storeProvider,
												Provider<RuntimeInitializer> configProvider) {
		return new EventDispatcherFactory(uptimeClockProvider, wallClockProvider, transportProvider, storeProvider, configProvider);
	}

	public static EventDispatcher newInstance(Clock uptimeClock, Clock wallClock, Transport transport, EventStore store, RuntimeInitializer runtimeInitializer) {
		return new EventDispatcher(uptimeClock, wallClock, transport, store, runtimeInitializer);
	}

	/**
	 * Each call creates a new dispatcher, so its runtime initializer runs again every time; the
	 * providers decide whether the parts are shared.
	 */
	@Override
	public EventDispatcher get() {
		return newInstance(
				(Clock) uptimeClockProvider.get(),
				(Clock) wallClockProvider.get(),
				(Transport) transportProvider.get(),
				(EventStore) storeProvider.get(),
				(RuntimeInitializer) configProvider.get());
	}
}
