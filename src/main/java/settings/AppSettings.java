/*
 * Process-wide singleton over one private preferences file, created lazily from the application
 * context with double-checked locking on a volatile field. Each setter writes with apply, which
 * updates the in-memory values at once and saves to disk in the background. Only setAccountId also
 * sends a local broadcast. Favourite icons are stored as one JSON list per id and are rewritten
 * whole on every change.
 */
package settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnenix.jalvazo.model.web.IconInfo;

import java.time.LocalDateTime;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's own settings, kept in one private SharedPreferences file. The account id is -1 when
 * no account is signed in.
 */
public final class AppSettings {

    /**
     * Changing the file name or any key below leaves previously stored values unread.
     */
    private static final String PREFS_NAME = "app_settings";

    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_AUTHENTICATED = "authenticated";
    private static final String KEY_SETUP_STARTED = "setup_started";
    private static final String KEY_DEVICE_SETUP_RUNNING = "device_setup_running";
    private static final String KEY_SMILE_BADGE_DISMISSED = "smile_badge_dismissed";
    private static final String KEY_SHOW_DEVICE_LIST_GUIDE = "show_device_list_guide";
    private static final String KEY_FIRST_GUIDE_ENABLED = "first_guide_enabled";
    private static final String KEY_SECOND_GUIDE_ENABLED = "second_guide_enabled";
    private static final String KEY_THIRD_GUIDE_ENABLED = "third_guide_enabled";
    private static final String KEY_STORAGE_ALLOWED = "storage_allowed";
    private static final String KEY_INBOX_LAST_VISIT = "inbox_last_visit";
    private static final String KEY_POLL_TOKEN = "poll_token";
    private static final String KEY_NOTIFICATION_REMINDER_TIME = "notification_reminder_time";
    /**
     * Suffixed with the device remote id, giving one entry per device.
     */
    private static final String KEY_NOTIFICATIONS_SUMMARY_PREFIX = "notifications_summary_";
    /**
     * Suffixed with the numeric id, giving one JSON array per id.
     */
    private static final String KEY_FAVOURITE_ICONS_PREFIX = "favourite_icons_";

    /**
     * volatile, so a thread that sees a non-null instance also sees it fully built.
     */
    private static volatile AppSettings instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private AppSettings(Context context) {
        // Always the application context, passed by getInstance, so the singleton does not keep an
        // activity alive.
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static AppSettings getInstance(Context context) {
        // The second check inside the lock stops two threads that both saw null from building two
        // instances.
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    // The first caller's context is used, and later calls ignore their argument.
                    instance = new AppSettings(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    // account

    public long getAccountId() {
        return prefs.getLong(KEY_ACCOUNT_ID, -1L);
    }

    /** Screens that show the account (device list, drawer, activation) hear of the change. */
    public void setAccountId(long accountId) {
        // The broadcast is sent right after apply, and because apply updates memory at once,
        // receivers calling getAccountId already see the new id.
        prefs.edit().putLong(KEY_ACCOUNT_ID, accountId).apply();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.solnenix.jalvazo.ACTION_ACCOUNT_CHANGED"));
    }

    public long getAccount() {
        // Returns the same value as getAccountId.
        return getAccountId();
    }

    public boolean isLoggedIn() {
        // Signed in means a stored id other than -1; writing -1 with setAccountId therefore reads
        // as signed out.
        return getAccountId() != -1L;
    }

    public void setAuthenticated(boolean authenticated) {
        prefs.edit().putBoolean(KEY_AUTHENTICATED, authenticated).apply();
    }

    // device setup

    public void setSetupStarted(boolean started) {
        prefs.edit().putBoolean(KEY_SETUP_STARTED, started).apply();
    }

    public void setDeviceSetupRunning(boolean running) {
        prefs.edit().putBoolean(KEY_DEVICE_SETUP_RUNNING, running).apply();
    }

    // hints and guides

    public boolean isSmileBadgeDismissed() {
        return prefs.getBoolean(KEY_SMILE_BADGE_DISMISSED, false);
    }

    public void setSmileBadgeDismissed(boolean dismissed) {
        prefs.edit().putBoolean(KEY_SMILE_BADGE_DISMISSED, dismissed).apply();
    }

    public boolean isShowTooltip() {
        // Reads the key written by setShowDeviceListGuide and defaults to true, so the guide shows
        // until false is stored.
        return prefs.getBoolean(KEY_SHOW_DEVICE_LIST_GUIDE, true);
    }

    public void setShowDeviceListGuide(boolean show) {
        prefs.edit().putBoolean(KEY_SHOW_DEVICE_LIST_GUIDE, show).apply();
    }

    public boolean isFirstGuideEnabled() {
        // The three guide flags are independent keys, and each defaults to true.
        return prefs.getBoolean(KEY_FIRST_GUIDE_ENABLED, true);
    }

    public void setFirstGuideEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_FIRST_GUIDE_ENABLED, enabled).apply();
    }

    public boolean isSecondGuideEnabled() {
        return prefs.getBoolean(KEY_SECOND_GUIDE_ENABLED, true);
    }

    public void setSecondGuideEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_SECOND_GUIDE_ENABLED, enabled).apply();
    }

    public boolean isThirdGuideEnabled() {
        return prefs.getBoolean(KEY_THIRD_GUIDE_ENABLED, true);
    }

    public void setThirdGuideEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_THIRD_GUIDE_ENABLED, enabled).apply();
    }

    // support

    /**
     * Whether the user allows the app to write its own log file for support; off until set.
     */
    public boolean isStorageAllowed() {
        return prefs.getBoolean(KEY_STORAGE_ALLOWED, false);
    }

    // inbox and notifications

    /**
     * @param lastVisit seconds since the epoch
     */
    public void setInboxLastVisit(long lastVisit) {
        prefs.edit().putLong(KEY_INBOX_LAST_VISIT, lastVisit).apply();
    }

    /**
     * Null until a token has been stored.
     */
    public Long getPollToken() {
        // contains tells a missing token from a stored 0, which getLong alone could not; the 0
        // default is never returned for a missing key.
        return prefs.contains(KEY_POLL_TOKEN) ? prefs.getLong(KEY_POLL_TOKEN, 0L) : null;
    }

    /**
     * Null until a time has been stored.
     */
    public LocalDateTime getNotificationReminderTime() {
        final String value = prefs.getString(KEY_NOTIFICATION_REMINDER_TIME, null);
        // Parses the ISO text written by setNotificationReminderTime; text in any other form makes
        // parse throw DateTimeParseException.
        return value != null ? LocalDateTime.parse(value) : null;
    }

    public void setNotificationReminderTime(LocalDateTime time) {
        // Writing null through putString removes the key, so a later read returns null.
        prefs.edit().putString(KEY_NOTIFICATION_REMINDER_TIME, time != null ? time.toString() : null).apply();
    }

    /**
     * Stores the notifications filter summary of one device, keyed by its remote id.
     */
    public void saveNotificationsSummary(String summary, String deviceRemoteId) {
        // A null deviceRemoteId becomes the text "null" in the key, through string concatenation.
        prefs.edit().putString(KEY_NOTIFICATIONS_SUMMARY_PREFIX + deviceRemoteId, summary).apply();
    }

    /**
     * The summary saved by saveNotificationsSummary for the device, or null.
     */
    public String getNotificationsFilterValue(String deviceRemoteId) {
        return prefs.getString(KEY_NOTIFICATIONS_SUMMARY_PREFIX + deviceRemoteId, null);
    }

    // favourite icons, kept as a JSON list per id

    /**
     * Returns a new, modifiable set; changes to it are not stored.
     */
    public Set<IconInfo> getFavouriteIcons(long id) {
        final String json = prefs.getString(KEY_FAVOURITE_ICONS_PREFIX + id, null);
        // LinkedHashSet keeps the stored order and drops duplicates according to IconInfo's equals
        // and hashCode.
        final Set<IconInfo> icons = new LinkedHashSet<>();
        if (json != null) {
            // The anonymous TypeToken keeps the generic list type, so Gson builds IconInfo objects
            // rather than maps.
            final List<IconInfo> list = gson.fromJson(json, new TypeToken<List<IconInfo>>() {}.getType());
            if (list != null) {
                icons.addAll(list);
            }
        }
        return icons;
    }

    /**
     * synchronized keeps each read-modify-write whole among add and remove calls on this instance,
     * and because apply updates memory at once, the next read sees the saved list.
     */
    public synchronized void addFavourite(IconInfo icon, long id) {
        final Set<IconInfo> icons = getFavouriteIcons(id);
        // add returns false for an icon already present, and nothing is written then.
        if (icons.add(icon)) {
            saveFavouriteIcons(icons, id);
        }
    }

    public synchronized void removeFavourite(IconInfo icon, long id) {
        final Set<IconInfo> icons = getFavouriteIcons(id);
        // remove returns false for an icon that is absent, and nothing is written then.
        if (icons.remove(icon)) {
            saveFavouriteIcons(icons, id);
        }
    }

    public void addFavouriteIcon(IconInfo icon, long id) {
        // Delegates to addFavourite, sharing its lock.
        addFavourite(icon, id);
    }

    public void removeFavouriteIcon(IconInfo icon, long id) {
        removeFavourite(icon, id);
    }

    private void saveFavouriteIcons(Set<IconInfo> icons, long id) {
        // The whole set is serialized as a JSON array in iteration order and replaces the previous
        // entry for this id.
        prefs.edit().putString(KEY_FAVOURITE_ICONS_PREFIX + id, gson.toJson(icons)).apply();
    }
}
