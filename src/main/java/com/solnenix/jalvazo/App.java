/*
 * Sets up process-wide services at launch and keeps a count of started activities. onCreate runs
 * the gateway monitor, the initializer and the notification setup in turn, then installs lifecycle
 * callbacks that raise the count on each start and lower it on each stop. isAppInForeground reads
 * that count from any Context. The analytics tracker is created lazily under the instance lock.
 * getAccount looks up the signed-in account through the content provider on every call.
 */
package com.solnenix.jalvazo;

import app.network.nsd.GatewayMonitor;
import settings.AppSettings;
import setup.Initializer;
import util.Logger;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.solnenix.jalvazo.content.provider.ProviderReturnedNullException;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.ui.notifications.NotificationsManager;

/**
 * The application: holds the analytics tracker, looks up the signed-in account and counts the
 * started activities to tell whether the app is in the foreground.
 */
public class App extends Application {

    private static final String TAG = "App";

    /**
     * Null until the first getTracker call; only that synchronized method writes it.
     */
    private Tracker tracker;

    /**
     * Activities between onStart and onStop; only touched on the main thread.
     */
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        // Tracks the Wi-Fi gateway (the device's hotspot during setup) for the whole process.
        GatewayMonitor.getInstance().register(this);
        // Drawee views inflate on many screens: the image pipeline is there before the first one.
        Initializer.initialize(this);
        // The channels cloud messages post on (Android 8+ drops notifications without one).
        new NotificationsManager((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .initNotificationCategories(this);
        // Only the start and stop callbacks matter for the count; the others are left empty.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Switching between two of the app's activities keeps the count above zero,
                // because the new one starts (1 to 2) before the old one stops (2 to 1).
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The count reaches 0 only when the last started activity stops, for example when
                // the user leaves the app.
                startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * True while at least one activity of the app is started (visible).
     */
    public static boolean isAppInForeground(Context context) {
        // Going through the application context lets any Context be passed. When that context is
        // not this App class, the answer is false.
        final Context appContext = context.getApplicationContext();
        return appContext instanceof App && ((App) appContext).startedActivities > 0;
    }

    /**
     * The app-wide tracker, created on first use.
     */
    public synchronized Tracker getTracker() {
        // The lock makes concurrent first calls create only one tracker.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
        }
        return tracker;
    }

    /**
     * The signed-in account, read from the provider by the id in AppSettings. Null when no account
     * is signed in or its row cannot be read.
     */
    @Nullable
    public AccountVO getAccount() {
        // An id of -1 means no account is signed in; the method then returns null without querying
        // the provider.
        final long accountId = AppSettings.getInstance(this).getAccountId();
        if (accountId == -1L) {
            return null;
        }
        try {
            // Nothing is cached here, so each call queries the provider again.
            return AccountVO.getById(getContentResolver(), accountId);
        } catch (ProviderReturnedNullException e) {
            // The failure is logged and turned into null, so callers handle it like having no
            // account.
            Logger.e(TAG, "getAccount() failed", e);
            return null;
        }
    }
}
