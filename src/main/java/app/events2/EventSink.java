/*
 * Receiver contract for timestamped event records, with flushing and session access.
 */
package app.events2;

import app.metrics.EventRecord;
import app.metrics.Session;

public interface EventSink {
	void flush();

	void onEvent(long timestamp, EventRecord.AppFiguresBase event, String extra);

	Session getSession();
}
