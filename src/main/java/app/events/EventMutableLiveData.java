/*
 * Lets callers post a raw value, wrapped in a fresh ConsumableEvent, from any thread.
 */
package app.events;

public final class EventMutableLiveData<T> extends EventLiveData<T> {
    public final void postEventValue(T eventValue) {
        super.postValue(new ConsumableEvent(eventValue));
    }
}
