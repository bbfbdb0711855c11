/*
 * Base for started services whose subclasses implement only onHandleIntent, which runs off the
 * main thread on a single-thread executor. The executor is created in onCreate and torn down in
 * onDestroy.
 */
package service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

import app.concurrent.CancelableThreadPoolExecutor;

/**
 * Runs onHandleIntent for each start on one background thread, in order. A start whose intent has
 * CANCEL_PENDING_TASKS set first cancels the pending tasks carrying the same TAG. The service
 * stops itself once the task of its latest start has run.
 */
public abstract class BaseIntentService extends Service {

    /**
     * A start with this tag can have its pending task cancelled by a later start that carries the
     * same tag and EXTRA_CANCEL_PENDING_TASKS.
     */
    public static final String EXTRA_TAG =
            "com.solnenix.jalvazo.services.CancelableThreadPoolIntentService.extras.TAG";
    public static final String EXTRA_CANCEL_PENDING_TASKS =
            "com.solnenix.jalvazo.services.CancelableThreadPoolIntentService.extras.CANCEL_PENDING_TASKS";

    private CancelableThreadPoolExecutor executor;

    protected BaseIntentService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = CancelableThreadPoolExecutor.createSingleThread();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent is not handled; stopSelf(startId) still lets the service stop if this was
        // the latest start.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final String tag = intent.getStringExtra(EXTRA_TAG);
        if (tag != null && intent.getBooleanExtra(EXTRA_CANCEL_PENDING_TASKS, false)) {
            // The cancel runs before the new task is submitted, so it drops only earlier pending
            // tasks with that tag and leaves the new one alone.
            executor.cancelByTag(tag);
        }
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    onHandleIntent(intent);
                } finally {
                    // This runs even if onHandleIntent throws. stopSelf(startId) stops the service
                    // only when startId is the most recent start, so starts still queued keep it
                    // running.
                    stopSelf(startId);
                }
            }
        };
        if (tag != null) {
            executor.submitTagged(tag, task);
        } else {
            executor.submit(task);
        }
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending tasks are cancelled before shutdown, so intents still queued are dropped when
        // the service is destroyed.
        executor.cancelAll();
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding is not supported.
        return null;
    }

    protected abstract void onHandleIntent(@NonNull Intent intent);
}
