/*
 * Wraps a value for one-time delivery: the first getContentIfNotHandled call returns it and every
 * later call returns null.
 */
package app.events;

public class ConsumableEvent {
    private final Object content;
    private boolean handled;

    public ConsumableEvent(Object content) {
        this.content = content;
    }

    public final Object getContentIfNotHandled() {
        if (handled) {
            return null;
        } else {
            handled = true;
            return this.content;
        }
    }
}
