/*
 * Holds the dispatcher and its database for one application context; closing the component closes
 * the database.
 */
package app.transport;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

import app.transport.persistence.EventDatabase;

abstract class EventDispatcherComponent implements Closeable {

	interface Builder {
		Builder setApplicationContext(Context context);
		EventDispatcherComponent build();
	}

	abstract EventDispatcher getRuntime();
	abstract EventDatabase getDatabase();

	@Override
	public void close() throws IOException {
		getDatabase().close();
	}
}
