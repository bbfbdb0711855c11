/*
 * Wraps each observer so it forwards a value only while a pending flag raised by setValue is still
 * up, and lowers the flag on delivery.
 */
package livedata;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

/**
 * LiveData for one-off events: each value set is delivered once, so an observer that subscribes
 * later (e.g. after a configuration change) does not receive it again.
 */
public class EventLiveData<T> extends MutableLiveData<T> {
    /**
     * One flag is shared by all observers, so when several are active only the first one notified
     * receives each value.
     */
    private boolean pending;

    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<? super T> observer) {
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(T value) {
                if (pending) {
                    pending = false;
                    observer.onChanged(value);
                }
            }
        });
    }

    @Override
    public void setValue(T value) {
        // The flag must be raised before super.setValue, because that call dispatches to active
        // observers at once. Raised afterwards, the wrappers would drop the value.
        pending = true;
        super.setValue(value);
    }
}
