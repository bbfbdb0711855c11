/*
 * Builds a ClientInfo for this install from the app-name resource, a tablet flag resource, the OS
 * release and the default locale, plus fixed version and platform strings.
 */
package com.solnenix.jalvazo.client;

import android.content.Context;
import android.os.Build;

import model.ClientInfo;

import java.util.Locale;
import com.solnenix.jalvazo.R;

public final class ClientInfoProvider {
    private final Context context;

    public ClientInfoProvider(Context context) {
        this.context = context;
    }

    public final ClientInfo getClientInfo() {
        String string = this.context.getString(R.string.client_app_name);
        // Device type is read from a boolean resource, not measured from the screen.
        ClientInfo.DeviceType deviceType = this.context.getResources().getBoolean(R.bool.is_tablet) ? ClientInfo.DeviceType.Tablet : ClientInfo.DeviceType.Phone;
        String str = Build.VERSION.RELEASE;
        Locale locale = Locale.getDefault();
        return new ClientInfo(string, "2.10.4", deviceType, "Android", str, locale);
    }
}
