/*
 * Holds everything needed to write refreshed tokens back: the application context, account, device
 * id, widget, settings key and expected email. updateTokens is synchronized on the session, so
 * concurrent refreshes through one session run one after another, and each sends the whole widget
 * settings.
 */
package session;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solnenix.jalvazo.model.device.DeviceAppWidget;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.services.WidgetManagerService;

import java.util.HashMap;
import java.util.Map;

/**
 * Ties a set of OAuth credentials stored in a widget's settings (under one settings key) to the
 * account and device the widget lives on, so that tokens refreshed while the widget is configured
 * are written back to the widget settings and sent to the device.
 */
public final class AccountSession {

    private static final String EMAIL = "email";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";

    @NonNull
    private final Context context;

    @NonNull
    private final AccountVO account;

    private final long deviceId;

    @NonNull
    private final String settingsKey;

    @NonNull
    private final DeviceAppWidget widget;

    @Nullable
    private final String email;

    public AccountSession(@NonNull final Context context, @NonNull final AccountVO account, final long deviceId,
                          @NonNull final String settingsKey, @NonNull final DeviceAppWidget widget,
                          @Nullable final String email) {
        // The application context is kept so the session does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.account = account;
        this.deviceId = deviceId;
        this.settingsKey = settingsKey;
        this.widget = widget;
        this.email = email;
    }

    /**
     * Stores the new tokens in the credentials the widget settings hold under the settings key
     * and sends the updated settings to the device. Credentials that meanwhile belong to another
     * email are left alone.
     */
    @SuppressWarnings("unchecked")
    public synchronized void updateTokens(@Nullable final String accessToken, @Nullable final String refreshToken) {
        // A widget with no settings gets a new empty map attached, so the first token update
        // creates the settings.
        Map<String, Object> settings = widget.getSettings();
        if (settings == null) {
            settings = new HashMap<>();
            widget.setSettings(settings);
        }
        final Object stored = settings.get(settingsKey);
        final Map<String, Object> credentials = stored instanceof Map
                ? (Map<String, Object>) stored : new HashMap<String, Object>();
        final Object storedEmail = credentials.get(EMAIL);
        // An email mismatch ends the call with nothing written or sent. A null stored email or a
        // null session email skips this check.
        if (storedEmail != null && email != null && !TextUtils.equals(storedEmail.toString(), email)) {
            return;
        }
        // The session email is written only when the credentials have none, so an existing email
        // is never replaced.
        if (storedEmail == null && email != null) {
            credentials.put(EMAIL, email);
        }
        // Both tokens are overwritten, even when the new value is null.
        credentials.put(ACCESS_TOKEN, accessToken);
        credentials.put(REFRESH_TOKEN, refreshToken);
        // Putting the map back matters when it was just created; an existing map is the same
        // object already stored there.
        settings.put(settingsKey, credentials);
        WidgetManagerService.sendWidgetSettings(context, account, deviceId, widget);
    }
}
