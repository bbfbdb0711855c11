/*
 * LiveData base type for one-shot events carried as ConsumableEvent values.
 */
package app.events;

import androidx.lifecycle.LiveData;

public abstract class EventLiveData<T> extends LiveData<ConsumableEvent> {
}
