package com.solnenix.jalvazo.ui.inbox;

import G6.l_2;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import androidx.lifecycle.F_2;
import androidx.lifecycle.G_2;
import androidx.lifecycle.I_2;
import androidx.lifecycle.J_2;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.c_2;
import androidx.lifecycle.d_2;
import androidx.lifecycle.m_2;
import androidx.lifecycle.r_2;

import app.events.EventLiveData;
import app.events.EventMutableLiveData;

import u6.g_2;
import u6.h_2;

import V.a_2;

import settings.AppSettings;

public final class InboxViewModel extends G_2 implements d_2 {

  public static final class Companion {

    private Companion() {}
  }

  public static final Companion Companion = new Companion();

  private final ConnectivityManager connectivityManager;
  private final AppSettings preferences;
  /**
   * Built on first access, so the first reader sees the connectivity state at that moment.
   */
  private final g_2 lazyInbox;
  private final r_2 connectivity;

  private final ConnectivityManager.NetworkCallback networkCallback;

  public static final class ViewModelFactory implements I_2.b_2 {

    private final ConnectivityManager connectivityManager;
    private final AppSettings preferences;

    public ViewModelFactory(ConnectivityManager connectivityManager, AppSettings preferences) {
      l_2.f(connectivityManager, "connectivityManager");
      l_2.f(preferences, "preferences");
      this.connectivityManager = connectivityManager;
      this.preferences = preferences;
    }

    @Override
    public G_2 a(Class modelClass) {
      l_2.f(modelClass, "modelClass");
      return new InboxViewModel(this.connectivityManager, this.preferences);
    }

    @Override
    public G_2 b(Class modelClass, a_2 extras) {
      return J_2.b(this, modelClass, extras);
    }
  }

  public InboxViewModel(ConnectivityManager connectivityManager, AppSettings preferences) {
    l_2.f(connectivityManager, "connectivityManager");
    l_2.f(preferences, "preferences");
    this.connectivityManager = connectivityManager;
    this.preferences = preferences;
    // Defers creation until inboxLiveData is first called.
    this.lazyInbox = h_2.a(() -> createInbox());
    this.connectivity = new r_2();
    this.networkCallback = new ConnectivityManager.NetworkCallback() {

      @Override // android.net.ConnectivityManager.NetworkCallback
      public void onAvailable(Network network) {
        l_2.f(network, "network");
        super.onAvailable(network);
        // Each time a network becomes available, a fresh inbox event is posted, so observers
        // reload after reconnecting.
        InboxViewModel.this.connectivity.n(Boolean.TRUE);
        InboxViewModel.this.inboxLiveData().postEventValue("https://my-staging.maker.example/inbox");
      }

      @Override // android.net.ConnectivityManager.NetworkCallback
      public void onLost(Network network) {
        l_2.f(network, "network");
        super.onLost(network);
        InboxViewModel.this.connectivity.n(Boolean.FALSE);
      }
    };
  }

  /**
   * Posts the inbox address right away only if connectivity is already known to be up. Otherwise
   * the first event comes from onAvailable.
   */
  private EventMutableLiveData createInbox() {
    EventMutableLiveData inbox = new EventMutableLiveData();
    if (l_2.a(this.connectivity.f(), Boolean.TRUE)) {
      inbox.postEventValue("https://my-staging.maker.example/inbox");
    }
    return inbox;
  }

  private final EventMutableLiveData inboxLiveData() {
    return (EventMutableLiveData) this.lazyInbox.getValue();
  }

  private final void startNetworkMonitoring() {
    NetworkRequest request =
        new NetworkRequest.Builder()
            .addCapability(12)
            .addTransportType(1)
            .addTransportType(0)
            .build();

    // Seeds the connectivity value from the current network before the callback is registered, so
    // observers get a value even if no callback ever fires.
    NetworkInfo activeNetwork = this.connectivityManager.getActiveNetworkInfo();
    this.connectivity.n(activeNetwork != null && activeNetwork.isConnected());
    this.connectivityManager.requestNetwork(request, this.networkCallback);
  }

  private final void stopNetworkMonitoring() {
    this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
  }

  @Override
  public void a(m_2 owner) {
    c_2.d(this, owner);
  }

  @Override
  public void b(m_2 owner) {
    c_2.a(this, owner);
  }

  @Override
  public void d(m_2 owner) {
    c_2.c(this, owner);
  }

  /**
   * Stops monitoring when the owner stops, balancing the start in h.
   */
  @Override
  public void e(m_2 owner) {
    l_2.f(owner, "owner");
    c_2.f(this, owner);
    stopNetworkMonitoring();
  }

  @Override
  public void f(m_2 owner) {
    c_2.b(this, owner);
  }

  @Override
  public void h(m_2 owner) {
    l_2.f(owner, "owner");
    c_2.e(this, owner);
    startNetworkMonitoring();
    // Stored in seconds, for example 1700000000123 ms becomes 1700000000.
    this.preferences.setInboxLastVisit(System.currentTimeMillis() / 1000);
  }

  public final EventLiveData getInbox() {
    return inboxLiveData();
  }

  public final LiveData getConnectivity() {
    return F_2.a(this.connectivity);
  }
}
