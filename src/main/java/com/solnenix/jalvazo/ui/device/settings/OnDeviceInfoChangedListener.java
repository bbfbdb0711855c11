/*
 * Callback the settings fragment uses to hand newly applied device info to its host.
 */
package com.solnenix.jalvazo.ui.device.settings;

import com.solnenix.jalvazo.model.device.DeviceInfo;

interface OnDeviceInfoChangedListener {
    void onDeviceInfoChanged(DeviceInfo info);
}
