/*
 * Sets the mode icon and the battery badge on TextViews of a device list. applyModeIcon puts one
 * icon for each known mode at the end of the text and clears the icons otherwise. applyCountBadge
 * picks one of five battery-level icons, can stack a charging overlay on it, and shows or hides
 * the badge. applyDeviceBadge feeds it a device's battery fields.
 */
package com.solnenix.jalvazo.helpers;

import util.Logger;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.DeviceVO;

public abstract class DeviceListHelper {
    private static final String LOG_TAG = "DeviceListHelper";

    public static void applyModeIcon(@NonNull final TextView modeTextView, final String mode) {
        // A null or empty mode skips the lookup and goes straight to clearing the icons at the
        // bottom.
        if (!TextUtils.isEmpty(mode)) {
            try {
                @DrawableRes
                final int iconRes;
                switch (mode) {
                    case "auto":
                        iconRes = R.drawable.ic_mode_auto_16dp;
                        break;
                    case "kiosk":
                        iconRes = R.drawable.ic_mode_lock_16dp;
                        break;
                    case "manual":
                        iconRes = R.drawable.ic_mode_click_16dp;
                        break;
                    case "schedule":
                        iconRes = R.drawable.ic_mode_schedule_16dp;
                        break;
                    default:
                        // An unknown mode throws here, is caught and logged below, and also ends
                        // with the icons cleared, so the view never keeps an icon from an earlier
                        // mode.
                        throw new IllegalArgumentException("Unexpected mode value: " + mode);
                }
                modeTextView.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    iconRes,
                    0
                );
                // Returning skips the clearing step, which runs only for empty or unknown modes.
                return;
            } catch (final IllegalArgumentException e) {
                Logger.error(LOG_TAG, "applyModeIcon()", e);
            }
        }
        modeTextView.setCompoundDrawables(null, null, null, null);
    }

    public static void applyCountBadge(final TextView badge, final int count, final boolean charging) {
        if (count > 0) {
            int iconId;
            // Buckets the level: 1 to 12 uses the 1 icon, 13 to 37 the 25 icon, 38 to 62 the 50
            // icon, 63 to 87 the 75 icon, and 88 and up the 100 icon. For example, 40 gets the 50
            // icon.
            if (count <= 12) {
                iconId = R.drawable.ic_device_list_alert_1_16dp;
            } else if (count <= 37) {
                iconId = R.drawable.ic_device_list_alert_25_16dp;
            } else if (count <= 62) {
                iconId = R.drawable.ic_device_list_alert_50_16dp;
            } else if (count <= 87) {
                iconId = R.drawable.ic_device_list_alert_75_16dp;
            } else {
                iconId = R.drawable.ic_device_list_alert_100_16dp;
            }

            final Context context = badge.getContext();
            badge.setText(context.getString(R.string.device_list_battery_level, count));

            if (charging) {
                final Resources res = context.getResources();
                final Drawable[] layers = new Drawable[2];
                layers[0] = ResourcesCompat.getDrawable(res, iconId, context.getTheme());
                layers[1] = ResourcesCompat.getDrawable(res, R.drawable.ic_device_list_alert_charging, context.getTheme());
                // Later layers are drawn over earlier ones, so the charging mark sits on top of
                // the level icon.
                final LayerDrawable icon = new LayerDrawable(layers);
                badge.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            } else {
                badge.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
            }
            badge.setVisibility(View.VISIBLE);
        } else {
            // Zero or negative counts hide the badge, and it takes no layout space.
            badge.setVisibility(View.GONE);
        }
    }

    public static void applyDeviceBadge(final TextView deviceBadge, final DeviceVO device) {
        applyCountBadge(deviceBadge, device.batteryLevel, device.batteryIsCharging);
    }
}
