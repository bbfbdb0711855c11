/*
 * Runs schedule entry edits and the schedule sound change for a device as queued background work
 * and reports each outcome as a local broadcast. Static helpers build an intent carrying action,
 * device and account through createIntent, add the entry or sound, and enqueue it under job ID
 * 4000. onHandleWork dispatches by action to a handler that reads and checks the extras, sends one
 * JalvaZo.Schedule2 request with the plain request factory and then broadcasts a matching FINISHED
 * action. An IOException or CertificateException is attached to the reply as EXTRA_EXCEPTION
 * rather than thrown, so receivers see a failure as a reply carrying that extra.
 */
package com.solnenix.jalvazo.services;

import util.Logger;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.model.device.Schedule;
import com.solnenix.jalvazo.model.device.ScheduleEntry;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

import java.io.IOException;
import java.security.cert.CertificateException;

public class ScheduleModeService extends JobIntentService {
    private static final String TAG = "ScheduleModeService";
    /**
     * Request actions; onHandleWork throws for any action outside these five.
     */
    private static final String ACTION_ENTRY_ADD = "ACTION_ENTRY_ADD";
    private static final String ACTION_ENTRY_UPDATE = "ACTION_ENTRY_UPDATE";
    private static final String ACTION_ENTRY_DELETE = "ACTION_ENTRY_DELETE";
    private static final String ACTION_ENTRY_DELETE_ALL = "ACTION_ENTRY_DELETE_ALL";

    private static final String ACTION_SET_SCHEDULE_SOUND = "ACTION_SET_SCHEDULE_SOUND";

    /**
     * Extra keys shared by the helpers and the handlers; the reply uses its own EXTRA_EXCEPTION
     * key.
     */
    private static final String EXTRA_DEVICE = ".extras.DEVICE";
    private static final String EXTRA_ACCOUNT = ".extras.ACCOUNT";
    private static final String EXTRA_ENTRY = ".extras.EXTRA_ENTRY";
    private static final String EXTRA_SCHEDULE_SOUND = ".extras.EXTRA_SCHEDULE_SOUND";
    
    /**
     * Reply actions sent through broadcastManager, one per request action; the reply goes out
     * whether the request succeeded or failed.
     */
    private static final String ACTION_ENTRY_ADD_FINISHED =
            "com.solnenix.jalvazo.services.ACTION_ENTRY_ADD_FINISHED";
    private static final String ACTION_ENTRY_UPDATE_FINISHED =
            "com.solnenix.jalvazo.services.ACTION_ENTRY_UPDATE_FINISHED";
    private static final String ACTION_ENTRY_DELETE_FINISHED =
            "com.solnenix.jalvazo.services.ACTION_ENTRY_DELETE_FINISHED";
    private static final String ACTION_ENTRY_DELETE_ALL_FINISHED =
            "com.solnenix.jalvazo.services.ACTION_ENTRY_DELETE_ALL_FINISHED";
    private static final String ACTION_SET_SCHEDULE_SOUND_FINISHED =
            "com.solnenix.jalvazo.services.ACTION_SET_SCHEDULE_SOUND_FINISHED";

    /**
     * Set in onCreate, which runs before onHandleWork handles any work.
     */
    private LocalBroadcastManager broadcastManager;

    public static void addEntry(@NonNull final Context context,
                                @NonNull final AccountVO account, @NonNull final DeviceVO device,
                                @NonNull final ScheduleEntry entry) {
        final Intent intent = createIntent(context, ACTION_ENTRY_ADD, device, account);
        intent.putExtra(EXTRA_ENTRY, entry);
        // Every helper uses job ID 4000; JobIntentService expects one ID for all work of the same
        // service class.
        enqueueWork(context, ScheduleModeService.class, 4000, intent);
    }

    /**
     * Every request carries device and account; each handler throws if either is missing.
     */
    private static Intent createIntent(@NonNull final Context context, @NonNull final String action,
                                       @NonNull final DeviceVO device,
                                       @NonNull final AccountVO account) {
        final Intent intent = new Intent(context, ScheduleModeService.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_ACCOUNT, account);
        return intent;
    }

    /**
     * Sends the one given entry; handleEntryDeleteAll passes it to deleteScheduleEntry.
     */
    public static void deleteAllEntries(@NonNull final Context context,
                                        @NonNull final AccountVO account,
                                        @NonNull final DeviceVO device,
                                        @NonNull final ScheduleEntry entry) {
        final Intent intent = createIntent(context, ACTION_ENTRY_DELETE_ALL, device, account);
        intent.putExtra(EXTRA_ENTRY, entry);
        enqueueWork(context, ScheduleModeService.class, 4000, intent);
    }

    /**
     * Queued as ACTION_ENTRY_DELETE, which onHandleWork routes to handleEntryChange with the
     * delete reply action.
     */
    public static void deleteEntry(@NonNull final Context context,
                                   @NonNull final AccountVO account,
                                   @NonNull final DeviceVO device,
                                   @NonNull final ScheduleEntry entry) {
        final Intent intent = createIntent(context, ACTION_ENTRY_DELETE, device, account);
        intent.putExtra(EXTRA_ENTRY, entry);
        enqueueWork(context, ScheduleModeService.class, 4000, intent);
    }

    /**
     * Throws RuntimeException if account, device or entry is missing, and then no reply is
     * broadcast; request failures go into the reply instead.
     */
    private void handleEntryAdd(final Intent intent) {
        final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        if (account == null) {
            throw new RuntimeException("EXTRA_ACCOUNT is null or not passed");
        }
        final DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
        if (device == null) {
            throw new RuntimeException("EXTRA_DEVICE is null or not passed");
        }
        final ScheduleEntry entry = intent.getParcelableExtra(EXTRA_ENTRY);
        if (entry == null) {
            throw new RuntimeException("EXTRA_ENTRY is null or not passed");
        }
        // Created before the request so a caught failure can be attached; a reply without the
        // exception extra means the add succeeded.
        final Intent replyIntent = new Intent(ACTION_ENTRY_ADD_FINISHED);
        try {
            ApiClientFactory factory = ApiClientFactory.getInstance(this);
            JalvaZo.Schedule2.addScheduleEntry(this,
                factory.getPlainRequestFactory(),
                RequestTimeout.JALVAZO_DEFAULT, account, device, entry);
        } catch (IOException | CertificateException e) {
            Logger.error(TAG, "onActionEntryAdd()", e);
            replyIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION", e);
        }
        // Sent after the request finishes either way; an uncaught RuntimeException from the
        // request skips it.
        broadcastManager.sendBroadcast(replyIntent);
    }

    /**
     * Same validation and reply pattern as handleEntryAdd, but calls deleteScheduleEntry for the
     * entry and replies with ACTION_ENTRY_DELETE_ALL_FINISHED.
     */
    private void handleEntryDeleteAll(final Intent intent) {
        final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        if (account == null) {
            throw new RuntimeException("EXTRA_ACCOUNT is null or not passed");
        }
        final DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
        if (device == null) {
            throw new RuntimeException("EXTRA_DEVICE is null or not passed");
        }
        final ScheduleEntry entry = intent.getParcelableExtra(EXTRA_ENTRY);
        if (entry == null) {
            throw new RuntimeException("EXTRA_ENTRY is null or not passed");
        }
        final Intent replyIntent = new Intent(ACTION_ENTRY_DELETE_ALL_FINISHED);
        try {
            ApiClientFactory factory = ApiClientFactory.getInstance(this);
            JalvaZo.Schedule2.deleteScheduleEntry(this,
                factory.getPlainRequestFactory(),
                RequestTimeout.JALVAZO_DEFAULT, account, device, entry);
        } catch (IOException | CertificateException e) {
            Logger.error(TAG, "onActionEntryDelete()", e);
            replyIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION", e);
        }
        broadcastManager.sendBroadcast(replyIntent);
    }

    /**
     * Serves both ACTION_ENTRY_UPDATE and ACTION_ENTRY_DELETE: both send updateScheduleEntry with
     * the entry, and only the reply action passed in by onHandleWork differs. Example: a request
     * queued by deleteEntry sends an update call and replies with ACTION_ENTRY_DELETE_FINISHED.
     */
    private void handleEntryChange(final Intent intent, final String intentAction) {
        final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        if (account == null) {
            throw new RuntimeException("EXTRA_ACCOUNT is null or not passed");
        }
        final DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
        if (device == null) {
            throw new RuntimeException("EXTRA_DEVICE is null or not passed");
        }
        final ScheduleEntry entry = intent.getParcelableExtra(EXTRA_ENTRY);
        if (entry == null) {
            throw new RuntimeException("EXTRA_ENTRY is null or not passed");
        }
        final Intent replyIntent = new Intent(intentAction);
        try {
            ApiClientFactory factory = ApiClientFactory.getInstance(this);
            JalvaZo.Schedule2.updateScheduleEntry(this,
                factory.getPlainRequestFactory(),
                RequestTimeout.JALVAZO_DEFAULT, account, device, entry);
        } catch (IOException | CertificateException e) {
            Logger.error(TAG, "onActionEntryAdd()", e);
            replyIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION", e);
        }
        broadcastManager.sendBroadcast(replyIntent);
    }

    private void handleSetScheduleSound(final Intent intent) {
        final AccountVO account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        if (account == null) {
            throw new RuntimeException("EXTRA_ACCOUNT is null or not passed");
        }
        DeviceVO device = intent.getParcelableExtra(EXTRA_DEVICE);
        if (device == null) {
            throw new RuntimeException("EXTRA_DEVICE is null or not passed");
        }
        final Schedule.ScheduleSound sound = intent.getParcelableExtra(EXTRA_SCHEDULE_SOUND);
        // The category is set to notifications on the sound read from the intent before it is
        // sent, whatever the caller set.
        sound.setCategory("notifications");
        final Intent replyIntent = new Intent(ACTION_SET_SCHEDULE_SOUND_FINISHED);
        try {
            ApiClientFactory factory = ApiClientFactory.getInstance(this);
            JalvaZo.Schedule2.updateScheduleSound(this,
                factory.getPlainRequestFactory(),
                RequestTimeout.JALVAZO_DEFAULT, account, device, sound);
        } catch (IOException | CertificateException e) {
            Logger.error(TAG, "onActionSetScheduleSound()", e);
            replyIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION", e);
        }
        broadcastManager.sendBroadcast(replyIntent);
    }

    /**
     * The caller's sound is parceled into the intent; handleSetScheduleSound fixes its category
     * before sending.
     */
    public static void setScheduleSound(@NonNull final Context context,
                                        @NonNull final AccountVO account,
                                        @NonNull final DeviceVO device,
                                        @NonNull final Schedule.ScheduleSound sound) {
        final Intent intent = createIntent(context, ACTION_SET_SCHEDULE_SOUND, device, account);
        intent.putExtra(EXTRA_SCHEDULE_SOUND, sound);
        enqueueWork(context, ScheduleModeService.class, 4000, intent);
    }

    public static void updateEntry(@NonNull final Context context, @NonNull final AccountVO account,
                                   @NonNull final DeviceVO device,
                                   @NonNull final ScheduleEntry entry) {
        final Intent intent = createIntent(context, ACTION_ENTRY_UPDATE, device, account);
        intent.putExtra(EXTRA_ENTRY, entry);
        enqueueWork(context, ScheduleModeService.class, 4000, intent);
    }

    /**
     * Called on JobIntentService's background thread, one work item at a time; a null intent or
     * action is skipped silently, while an unknown action throws.
     */
    @Override
    protected void onHandleWork(final Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_ENTRY_ADD:
                handleEntryAdd(intent);
                break;
            case ACTION_ENTRY_UPDATE:
                handleEntryChange(intent, ACTION_ENTRY_UPDATE_FINISHED);
                break;
            case ACTION_ENTRY_DELETE:
                handleEntryChange(intent, ACTION_ENTRY_DELETE_FINISHED);
                break;
            case ACTION_ENTRY_DELETE_ALL:
                handleEntryDeleteAll(intent);
                break;
            case ACTION_SET_SCHEDULE_SOUND:
                handleSetScheduleSound(intent);
                break;
            default:
                throw new IllegalArgumentException("Unhandled action: " + action);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
}
