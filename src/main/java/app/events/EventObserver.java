package app.events;

import F6.l_2;

import androidx.lifecycle.Observer;

public final class EventObserver implements Observer<ConsumableEvent> {

    private final l_2 handler;

    public EventObserver(l_2 onEventUnhandledContent) {
        G6.l_2.f(onEventUnhandledContent, "onEventUnhandledContent");
        handler = onEventUnhandledContent;
    }

    @Override
    public void onChanged(ConsumableEvent event) {
        G6.l_2.f(event, "event");
        // This marks the event handled, so a second observer or a redelivery after resubscribing
        // gets null.
        Object value = event.getContentIfNotHandled();
        // Null means already consumed or null content; either way the handler is skipped.
        if (value != null) {
            handler.e(value);
        }
    }


}
