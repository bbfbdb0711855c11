/*
 * Holds the screen state for SpotifyActivity: a lazily created installed flag and a stream of
 * destination events. It checks installation through an AppChecker held only by weak reference. It
 * listens to the activity's lifecycle so the flag is refreshed on every resume. The two public
 * actions each post a fixed destination for the activity to launch.
 */
package com.solnenix.jalvazo.ui.streaming.spotify;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.events.EventLiveData;
import app.events.EventMutableLiveData;

import java.lang.ref.WeakReference;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SpotifyViewModel extends ViewModel implements DefaultLifecycleObserver {
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * SpotifyActivity implements this by querying the package manager.
     */
    public interface AppChecker {
        boolean isPackageInstalled(String packageName);
    }

    public static final Companion Companion;
    private final EventMutableLiveData destinations;
    private final Lazy state;
    /**
     * Held weakly so the view model does not keep the activity reachable; it is replaced by each
     * call to setActivityRef.
     */
    private WeakReference activityRef;

    static {
        Companion = new Companion(null);
    }

    public SpotifyViewModel() {
        this.destinations = new EventMutableLiveData();
        // Starts empty, so any check before setActivityRef reports not installed.
        this.activityRef = new WeakReference(null);
        // The state is built on first access, which takes its first value from whatever
        // activityRef holds at that moment.
        this.state = LazyKt.lazy(new Function0() {
            @Override
            public final Object invoke() {
                return SpotifyViewModel.createState(SpotifyViewModel.this);
            }
        });
    }

    private final boolean isSpotifyInstalled() {
        // The referent must implement AppChecker. A reference never set, or already cleared,
        // yields false.
        AppChecker checker = (AppChecker)this.activityRef.get();
        return checker == null ? false : checker.isPackageInstalled("com.spotify.music");
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        // Re-reading on every resume means an install or removal done while this screen was away
        // shows up on return.
        this.getState().setValue(this.isSpotifyInstalled());
    }

    // The remaining lifecycle callbacks keep their default behaviour
    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    private static final MutableLiveData createState(SpotifyViewModel spotifyViewModel) {
        // Boxes the install check result as the initial LiveData value.
        return new MutableLiveData(Boolean.valueOf(spotifyViewModel.isSpotifyInstalled()));
    }

    public final void connectSpotify() {
        // SpotifyActivity opens this fixed URL through StoreLauncher.openUrl.
        this.destinations.postEventValue(new SpotifyDestination.SpotifyConnectPage("https://spotify.com/connect"));
    }

    public final EventLiveData getDestinations() {
        return this.destinations;
    }

    private final MutableLiveData getState() {
        return (MutableLiveData)this.state.getValue();
    }

    /**
     * Exposes the state as read-only LiveData so only this class can set it.
     */
    public final LiveData getStateLiveData() {
        return this.getState();
    }

    public final void openSpotifyApp() {
        // The package name here must match the one checked in isSpotifyInstalled, or the label and
        // the launch target would disagree.
        this.destinations.postEventValue(new SpotifyDestination.SpotifyApp("spotify:open", "com.spotify.music"));
    }

    public final void setActivityRef(WeakReference activityRef) {
        this.activityRef = activityRef;
    }
}
