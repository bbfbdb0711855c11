/*
 * Observer that unwraps each ConsumableEvent and calls the handler only for content not yet taken,
 * so re-delivered events are skipped.
 */
package app.events;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import androidx.lifecycle.Observer;

public final class EventObserver implements Observer<ConsumableEvent> {

    private final Function1 handler;

    public EventObserver(Function1 onEventUnhandledContent) {
        Intrinsics.checkNotNullParameter(onEventUnhandledContent, "onEventUnhandledContent");
        handler = onEventUnhandledContent;
    }

    @Override
    public void onChanged(ConsumableEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Null means the content was already consumed by an earlier delivery; null content is
        // skipped too.
        Object value = event.getContentIfNotHandled();
        if (value != null) {
            handler.invoke(value);
        }
    }


}
