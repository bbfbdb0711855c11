/*
 * Supplies the shared no-op store whenever a DeviceInfoStore is requested.
 */
package com.solnenix.jalvazo.content;

public abstract class DeviceInfoStoreProvider {

    public static DeviceInfoStore getInstance()
    {
         return NullDeviceInfoStore.getSharedInstance();
    }

}
