package com.solnenix.jalvazo.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.solnenix.jalvazo.model.notifications.GattUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Phone notifications mirrored to the device over Bluetooth LE (Robolectric's Bluetooth stands in for the radio). */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private StatusBarNotification posted(String pkg, int uid, String title, String text) {
        Notification n = new Notification.Builder(app, "c").setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification(pkg, pkg, 1, null, uid, 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    @Test
    public void chosenAppsNotificationIsEncodedOntoTheDevicesCharacteristicsButASystemAppsIsNot() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onListenerConnected();

        // The Bluetooth settings ask the service to connect the device; the device then connects back.
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        app.sendBroadcast(new Intent("com.jalvazo.bluetooth.le.ACTION_GATT_CONNECT").setPackage(app.getPackageName()).putExtra("EXTRA_DATA", device));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(service.gattServer).notifyConnection(device);
        shadowOf(Looper.getMainLooper()).idle();

        BluetoothGattService gatt = service.gattServer.getService(GattUtils.SERVICE_UUID);
        StatusBarNotification ann = posted("com.whatsapp", 1001, "Ann", "Hi");
        service.onNotificationPosted(ann);
        // NOTIFICATION_ADDED, index 0, category 0, 1 in category, then the notification's id, taken from its key (little-endian)
        byte[] id = java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(Math.abs(ann.getKey().hashCode())).array();
        byte[] added = {0, 0, 0, 1, id[0], id[1], id[2], id[3]};
        assertArrayEquals(added, gatt.getCharacteristic(GattUtils.CHARACTERISTIC_NOTIFICATION_SOURCE).getValue());
        service.onNotificationPosted(posted("com.android.settings", 1002, "USB", "Charging"));
        assertArrayEquals(added, gatt.getCharacteristic(GattUtils.CHARACTERISTIC_NOTIFICATION_SOURCE).getValue());

        // The device asks for the app id and the title (32 bytes at most) of that notification.
        byte[] request = {0, id[0], id[1], id[2], id[3], 0, 1, 32, 0};
        shadowOf(service.gattServer).notifyOnCharacteristicWriteRequest(device, 7,
                gatt.getCharacteristic(GattUtils.CHARACTERISTIC_CONTROL_POINT), false, true, 0, request);
        assertEquals("\0" + new String(id, java.nio.charset.StandardCharsets.ISO_8859_1) + "\0\u000c\0com.whatsapp\u0001\u0003\0Ann",
                new String(gatt.getCharacteristic(GattUtils.CHARACTERISTIC_DATA_SOURCE).getValue(), java.nio.charset.StandardCharsets.ISO_8859_1));
    }
}
