/*
 * Closeable store of events addressed by EventInfoBuilder keys, supporting bulk put, remove and
 * read, a size, per-key lookup, count and time update, and opening a StoredEvent with a
 * device-info listener.
 */
package app.events2;

import app.transport.DeviceInfoListener;
import app.transport.EventInfoBuilder;

import java.io.Closeable;

public interface EventStore extends Closeable {

	void removeAll(Iterable iterable);

	void putAll(Iterable iterable);

	Iterable getAll();

	int size();

	StoredEvent open(EventInfoBuilder eventInfoBuilder, DeviceInfoListener deviceInfoListener);

	boolean contains(EventInfoBuilder eventInfoBuilder);

	long getCount(EventInfoBuilder eventInfoBuilder);

	void setTime(EventInfoBuilder eventInfoBuilder, long timestamp);

	Iterable getByKey(EventInfoBuilder eventInfoBuilder);
}
