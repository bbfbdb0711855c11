/*
 * Fans lifecycle events from an activity or fragment out to weakly held LifecycleCallbacks, and
 * records how far the host has got as a chain of state objects. Each dispatch method notifies the
 * live callbacks, drops those whose referents were collected, and then advances the state. A
 * callback registered late is replayed the chain, oldest event first, while one unregistered early
 * is sent the closing events it would otherwise miss. All calls are expected on the main thread,
 * since neither the set nor the state is synchronized.
 */
package com.solnenix.jalvazo.content;

import util.EquatableWeakReference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.MainThread;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@MainThread
final class LifecycleCallbacksHelper {

    // Tracks the most recent lifecycle state, chained to the states before it, so that newly
    // registered callbacks can be replayed up to the current state.
    private LifecycleState currentState;

    /**
     * Weak references let callbacks be collected without unregistering; lookups depend on a new
     * EquatableWeakReference matching the stored one for the same callback.
     */
    private final Set<WeakReference<LifecycleCallbacks>> callbacks = new HashSet<>();

    protected void dispatchActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Removing through the iterator prunes cleared references during the walk. A callback must
        // not register or unregister from inside a dispatch, because changing the HashSet
        // mid-iteration can make the iterator throw ConcurrentModificationException.
        final Iterator<WeakReference<LifecycleCallbacks>> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            final LifecycleCallbacks callback = iterator.next().get();
            if (callback != null) {
                callback.onActivityResult(requestCode, resultCode, data);
            } else {
                iterator.remove();
            }
        }
    }

    protected void dispatchAttach(final Context context) {
        final Iterator<WeakReference<LifecycleCallbacks>> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            final LifecycleCallbacks callback = iterator.next().get();
            if (callback != null) {
                callback.onAttach(context);
            } else {
                iterator.remove();
            }
        }
        // The state moves only after every callback has been notified, and attach starts a fresh
        // chain with no earlier state.
        currentState = new AttachedState(context);
    }

    protected void dispatchCreate(final Bundle savedInstanceState) {
        final Iterator<WeakReference<LifecycleCallbacks>> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            final LifecycleCallbacks callback = iterator.next().get();
            if (callback != null) {
                callback.onCreate(savedInstanceState);
            } else {
                iterator.remove();
            }
        }
        // The cast needs dispatchAttach to have run just before, or no state to exist yet, since
        // casting null succeeds; any other current state throws ClassCastException.
        currentState = new BundleState((AttachedState)currentState, savedInstanceState);
    }

    protected void dispatchDestroy() {
        final Iterator<WeakReference<LifecycleCallbacks>> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            final LifecycleCallbacks callback = iterator.next().get();
            if (callback != null) {
                callback.onDestroy();
            } else {
                iterator.remove();
            }
        }
        // The paused, stopped, destroyed and detached states are shared singletons with no earlier
        // link, so a callback registered now is replayed only onDestroy.
        currentState = DestroyedState.getInstance();
    }

    protected void dispatchDetach() {
        final Iterator<WeakReference<LifecycleCallbacks>> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            final LifecycleCallbacks callback = iterator.next().get();
            if (callback != null) {
                callback.onDetach();
            } else {
                iterator.remove();
            }
        }
        // After detach, registering replays only onDetach and unregistering sends nothing.
        currentState = DetachedState.getInstance();
    }

    protected void dispatchPause() {
        final Iterator<WeakReference<LifecycleCallbacks>> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            final LifecycleCallbacks callback = iterator.next().get();
            if (callback != null) {
                callback.onPause();
            } else {
                iterator.remove();
            }
        }
        // Registering while paused replays just onPause, without the attach, create or start
        // events.
        currentState = PausedState.getInstance();
    }

    protected void dispatchResume() {
        final Iterator<WeakReference<LifecycleCallbacks>> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            final LifecycleCallbacks callback = iterator.next().get();
            if (callback != null) {
                callback.onResume();
            } else {
                iterator.remove();
            }
        }
        // Resume links to the start state only when start came directly before. Attach, create,
        // start and resume build a four-link chain, while pause followed by resume leaves a
        // ResumedState with no link, which replays just onResume.
        if (currentState instanceof StartedState) {
            currentState = new ResumedState((StartedState)currentState);
        } else {
            currentState = new ResumedState();
        }
    }

    /**
     * Saving state leaves the current state unchanged and is never replayed.
     */
    protected void dispatchSaveInstanceState(final Bundle outState) {
        final Iterator<WeakReference<LifecycleCallbacks>> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            final LifecycleCallbacks callback = iterator.next().get();
            if (callback != null) {
                callback.onSaveInstanceState(outState);
            } else {
                iterator.remove();
            }
        }
    }

    protected void dispatchStart() {
        final Iterator<WeakReference<LifecycleCallbacks>> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            final LifecycleCallbacks callback = iterator.next().get();
            if (callback != null) {
                callback.onStart();
            } else {
                iterator.remove();
            }
        }
        // Start links to the create state only when create came directly before; a restart after
        // stop begins a new chain that holds just onStart.
        if (currentState instanceof BundleState) {
            currentState = new StartedState((BundleState)currentState);
        } else {
            currentState = new StartedState();
        }
    }

    protected void dispatchStop() {
        final Iterator<WeakReference<LifecycleCallbacks>> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            final LifecycleCallbacks callback = iterator.next().get();
            if (callback != null) {
                callback.onStop();
            } else {
                iterator.remove();
            }
        }
        currentState = StoppedState.getInstance();
    }

    /**
     * If the callback is already in the set, add returns false, so it gets no second replay.
     */
    protected final void registerCallback(final LifecycleCallbacks callback) {
        final WeakReference<LifecycleCallbacks> ref = new EquatableWeakReference<>(callback);
        if (callbacks.add(ref)) {
            if (currentState != null) {
                // Replay the lifecycle callbacks of the states already passed for the newly
                // added callback.
                currentState.dispatch(callback);
            }
        }
    }

    /**
     * Removing a callback sends it the events from pause through detach that it has not yet seen,
     * depending on how far the host has got.
     */
    protected final void unregisterCallback(final LifecycleCallbacks callback) {
        final WeakReference<LifecycleCallbacks> ref = new EquatableWeakReference<>(callback);
        if (callbacks.remove(ref)) {
            // From a created, started or resumed state, all four closing events go out in order;
            // for example, unregistering while started yields onPause, onStop, onDestroy and
            // onDetach. In the attached or detached state, or before any event, nothing is sent.
            if (currentState instanceof BundleState ||
                    currentState instanceof StartedState ||
                    currentState instanceof ResumedState) {
                PausedState.getInstance().dispatch(callback);
                StoppedState.getInstance().dispatch(callback);
                DestroyedState.getInstance().dispatch(callback);
                DetachedState.getInstance().dispatch(callback);
            } else if (currentState instanceof PausedState) {
                StoppedState.getInstance().dispatch(callback);
                DestroyedState.getInstance().dispatch(callback);
                DetachedState.getInstance().dispatch(callback);
            } else if (currentState instanceof StoppedState) {
                DestroyedState.getInstance().dispatch(callback);
                DetachedState.getInstance().dispatch(callback);
            } else if (currentState instanceof DestroyedState) {
                DetachedState.getInstance().dispatch(callback);
            }
        }
    }

    /**
     * Base of the state chain: dispatch recurses to the oldest link first, and each subclass then
     * sends its own event, so a replay follows the original order.
     */
    private abstract static class LifecycleState {

        private final LifecycleState previous;

        LifecycleState() {
            this(null);
        }

        LifecycleState(final LifecycleState previous) {
            this.previous = previous;
        }

        protected void dispatch(final LifecycleCallbacks callback) {
            if (previous != null) {
                previous.dispatch(callback);
            }
        }

    }

    /**
     * Holds the Context strongly until a later dispatch replaces this state; replaying this state
     * calls onAttach with that Context.
     */
    private static final class AttachedState extends LifecycleState {

        private final Context context;

        AttachedState(final Context context) {
            this.context = context;
        }

        @Override
        protected void dispatch(final LifecycleCallbacks callback) {
            super.dispatch(callback);
            callback.onAttach(context);
        }

    }

    /**
     * Replays the same saved-state Bundle that was passed to create, which may be null.
     */
    private static final class BundleState extends LifecycleState {

        private final Bundle bundle;

        BundleState(final AttachedState previous, final Bundle bundle) {
            super(previous);
            this.bundle = bundle;
        }

        @Override
        protected void dispatch(final LifecycleCallbacks callback) {
            super.dispatch(callback);
            callback.onCreate(bundle);
        }

    }

    private static final class StartedState extends LifecycleState {

        /**
         * No-argument form, used when start did not directly follow create.
         */
        StartedState() {
        }

        StartedState(final BundleState previous) {
            super(previous);
        }

        @Override
        protected void dispatch(final LifecycleCallbacks callback) {
            super.dispatch(callback);
            callback.onStart();
        }
    }

    private static final class ResumedState extends LifecycleState {

        /**
         * No-argument form, used when resume did not directly follow start.
         */
        ResumedState() {
        }

        ResumedState(final StartedState previous) {
            super(previous);
        }

        @Override
        protected void dispatch(final LifecycleCallbacks callback) {
            super.dispatch(callback);
            callback.onResume();
        }
    }

    private static final class PausedState extends LifecycleState {

        /**
         * Static singleton shared by every helper; it holds no per-host data and has no earlier
         * link.
         */
        private static final PausedState instance = new PausedState();

        static PausedState getInstance() {
            return instance;
        }

        @Override
        protected void dispatch(final LifecycleCallbacks callback) {
            super.dispatch(callback);
            callback.onPause();
        }

    }

    private static final class StoppedState extends LifecycleState {

        private static final StoppedState instance = new StoppedState();

        static StoppedState getInstance() {
            return instance;
        }

        @Override
        protected void dispatch(final LifecycleCallbacks callback) {
            super.dispatch(callback);
            callback.onStop();
        }

    }

    private static final class DestroyedState extends LifecycleState {

        private static final DestroyedState instance = new DestroyedState();

        static DestroyedState getInstance() {
            return instance;
        }

        @Override
        protected void dispatch(final LifecycleCallbacks callback) {
            super.dispatch(callback);
            callback.onDestroy();
        }

    }

    private static final class DetachedState extends LifecycleState {

        /**
         * Last of the shared singletons; replaying it sends only onDetach.
         */
        private static final DetachedState instance = new DetachedState();

        static DetachedState getInstance() {
            return instance;
        }

        @Override
        protected void dispatch(final LifecycleCallbacks callback) {
            super.dispatch(callback);
            callback.onDetach();
        }

    }

}
