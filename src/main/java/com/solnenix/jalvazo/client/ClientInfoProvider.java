package com.solnenix.jalvazo.client;

import android.content.Context;
import android.os.Build;

import model.ClientInfo;

import java.util.Locale;

public final class ClientInfoProvider {
    private final Context context;

    public ClientInfoProvider(Context context) {
        this.context = context;
    }

    public final ClientInfo getClientInfo() {
        String string = this.context.getString(2131886742);
        ClientInfo.DeviceType deviceType = this.context.getResources().getBoolean(2131034114) ? ClientInfo.DeviceType.Tablet : ClientInfo.DeviceType.Phone;
        String str = Build.VERSION.RELEASE;
        Locale locale = Locale.getDefault();
        return new ClientInfo(string, "2.10.4", deviceType, "Android", str, locale);
    }
}
