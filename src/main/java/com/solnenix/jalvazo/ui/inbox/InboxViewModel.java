/*
 * Tracks network connectivity for the inbox screen and emits the inbox address as a one-shot event
 * whenever a network becomes available. A LifecycleOwner must register this object as an observer.
 * onStart begins monitoring through the shared network callback and records the visit time, and
 * onStop unregisters that callback, so the two must stay paired. Connectivity is exposed as a
 * de-duplicated Boolean stream, and the event stream is built lazily on first read.
 */
package com.solnenix.jalvazo.ui.inbox;

import kotlin.jvm.internal.Intrinsics;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.LiveData;

import app.events.EventLiveData;
import app.events.EventMutableLiveData;

import kotlin.Lazy;
import kotlin.LazyKt;

import androidx.lifecycle.viewmodel.CreationExtras;

import settings.AppSettings;

public final class InboxViewModel extends ViewModel implements DefaultLifecycleObserver {

  public static final class Companion {

    private Companion() {}
  }

  public static final Companion Companion = new Companion();

  private final ConnectivityManager connectivityManager;
  private final AppSettings preferences;
  /**
   * Holds the event stream, which is built on the first call to inboxLiveData from either getInbox
   * or onAvailable.
   */
  private final Lazy lazyInbox;
  private final MutableLiveData connectivity;

  /**
   * One callback instance is used for both register and unregister, which is how
   * ConnectivityManager matches the two calls.
   */
  private final ConnectivityManager.NetworkCallback networkCallback;

  public static final class ViewModelFactory implements ViewModelProvider.Factory {

    private final ConnectivityManager connectivityManager;
    private final AppSettings preferences;

    public ViewModelFactory(ConnectivityManager connectivityManager, AppSettings preferences) {
      Intrinsics.checkNotNullParameter(connectivityManager, "connectivityManager");
      Intrinsics.checkNotNullParameter(preferences, "preferences");
      this.connectivityManager = connectivityManager;
      this.preferences = preferences;
    }

    @Override
    public ViewModel create(Class modelClass) {
      Intrinsics.checkNotNullParameter(modelClass, "modelClass");
      // modelClass is only checked for null; an InboxViewModel is returned whatever class was
      // asked for.
      return new InboxViewModel(this.connectivityManager, this.preferences);
    }

    @Override
    public ViewModel create(Class modelClass, CreationExtras extras) {
      // The library default for this overload forwards to create(Class), so both paths build the
      // same model.
      return ViewModelProvider.Factory.super.create(modelClass, extras);
    }
  }

  /** The inbox page; the jalvazo.inbox.url setting points it elsewhere (here: the cloud stand-in). */
  private static final String INBOX_URL = System.getProperty("jalvazo.inbox.url", "https://my-staging.maker.example/inbox");

  public InboxViewModel(ConnectivityManager connectivityManager, AppSettings preferences) {
    Intrinsics.checkNotNullParameter(connectivityManager, "connectivityManager");
    Intrinsics.checkNotNullParameter(preferences, "preferences");
    this.connectivityManager = connectivityManager;
    this.preferences = preferences;
    this.lazyInbox = LazyKt.lazy(() -> createInbox());
    this.connectivity = new MutableLiveData();
    this.networkCallback = new ConnectivityManager.NetworkCallback() {

      @Override // android.net.ConnectivityManager.NetworkCallback
      public void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        super.onAvailable(network);
        InboxViewModel.this.connectivity.postValue(Boolean.TRUE);
        // postValue and postEventValue are used because this callback may run off the main thread;
        // each newly available network emits the address again.
        InboxViewModel.this.inboxLiveData().postEventValue(INBOX_URL);
      }

      @Override // android.net.ConnectivityManager.NetworkCallback
      public void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        super.onLost(network);
        // Losing a network only clears the connectivity flag; no inbox event is emitted.
        InboxViewModel.this.connectivity.postValue(Boolean.FALSE);
      }
    };
  }

  private EventMutableLiveData createInbox() {
    EventMutableLiveData inbox = new EventMutableLiveData();
    // Because connectivity is set with postValue, its value may still be null or stale just after
    // monitoring starts, and then no initial event is sent.
    if (Intrinsics.areEqual(this.connectivity.getValue(), Boolean.TRUE)) {
      inbox.postEventValue(INBOX_URL);
    }
    return inbox;
  }

  private final EventMutableLiveData inboxLiveData() {
    return (EventMutableLiveData) this.lazyInbox.getValue();
  }

  private final void startNetworkMonitoring() {
    // The request names one capability and two transport types as raw integer constants; a network
    // with either transport type matches.
    NetworkRequest request =
        new NetworkRequest.Builder()
            .addCapability(12)
            .addTransportType(1)
            .addTransportType(0)
            .build();

    NetworkInfo activeNetwork = this.connectivityManager.getActiveNetworkInfo();
    // Seeds the flag from the current active network before the callback reports anything; a
    // missing network counts as disconnected.
    this.connectivity.postValue(activeNetwork != null && activeNetwork.isConnected());
    this.connectivityManager.requestNetwork(request, this.networkCallback);
  }

  private final void stopNetworkMonitoring() {
    this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
  }

  @Override
  public void onResume(LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onResume(owner);
  }

  @Override
  public void onCreate(LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onCreate(owner);
  }

  @Override
  public void onPause(LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onPause(owner);
  }

  /**
   * Stops monitoring when the owner stops, balancing the start in onStart.
   */
  @Override
  public void onStop(LifecycleOwner owner) {
    Intrinsics.checkNotNullParameter(owner, "owner");
    DefaultLifecycleObserver.super.onStop(owner);
    stopNetworkMonitoring();
  }

  @Override
  public void onDestroy(LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onDestroy(owner);
  }

  @Override
  public void onStart(LifecycleOwner owner) {
    Intrinsics.checkNotNullParameter(owner, "owner");
    DefaultLifecycleObserver.super.onStart(owner);
    startNetworkMonitoring();
    // Stores the visit time in whole seconds; for example, 5999 ms becomes 5 after integer
    // division.
    this.preferences.setInboxLastVisit(System.currentTimeMillis() / 1000);
  }

  public final EventLiveData getInbox() {
    return inboxLiveData();
  }

  public final LiveData<Boolean> getConnectivity() {
    // Each call wraps the flag in a new distinctUntilChanged stream, so repeated TRUE posts from
    // onAvailable reach observers only once per change.
    return Transformations.distinctUntilChanged(this.connectivity);
  }
}
