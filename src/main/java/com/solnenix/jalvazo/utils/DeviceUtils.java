/*
 * Keeps the local device table and the account-to-device link table in step with devices learned
 * from the web service, UPnP discovery or a device's own info request. The single-device writers
 * look a device up by remote id, then either update changed columns through updateDevice or insert
 * a row through insertNewDevice. Both of those then call storeDeviceForAccount so the account is
 * linked to the row. syncDevices does the same for a whole list in two provider batches, first
 * device rows and then links. The update helpers write single fields from fetched device info only
 * when they differ from the stored DeviceVO.
 */
package com.solnenix.jalvazo.utils;

import app.provider.ProviderContract.AccountsDevices;
import app.provider.ProviderContract.Devices;
import util.Logger;
import app.util.SqlUtils;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.util.Objects;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoBattery;
import com.solnenix.jalvazo.model.device.DeviceInfoInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoWifi;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.model.web.WebDevice;
import com.solnenix.jalvazo.services.DeviceSettingsService;
import com.solnenix.jalvazo.services.StoreService;
import com.solnenix.jalvazo.upnp.UPNPDevice;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DeviceUtils {

    /**
     * Prefixes the id with a fixed tag root, so "42" gives "tag.settings.widget.42".
     */
    public static String widgetTag(String id) {
        return "tag.settings.widget.".concat(id);
    }

    public static String getLayoutLabel(Resources resources) {
        // Masking keeps only the size bits, so only SCREENLAYOUT_SIZE_LARGE picks the left-layout
        // string; xlarge, small, normal and undefined all pick the normal one.
        int screenLayout = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return resources.getString(screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE ?
                R.string.dialog_furniture_layout_left :
                R.string.dialog_furniture_layout_normal);
    }

    /**
     * Runs fetchDeviceInfo and hands back its failure instead of throwing, discarding the fetched
     * info; null means the fetch and its remote-id check both passed.
     */
    public static Exception tryFetchDeviceInfo(final Context context, final HttpRequestFactory transport, final RequestTimeout timeout, final AccountVO account, final String deviceSN, final String remoteId) {
        try {
            fetchDeviceInfo(context, transport, timeout, account, deviceSN, remoteId);
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * Inserts a new device row and links it to the account. Both ids must be non-empty, or nothing
     * is written and false is returned. Online state and the exception class name are stored only
     * when a host is known, so a device with no host leaves those columns unset. Returns false if
     * the insert yields no uri, otherwise whatever the account link returns.
     */
    private static boolean insertNewDevice(final ContentResolver cr, final AccountVO account, final String deviceSN, final String remoteId, final String wifi, final String host, final String name, final boolean online, final Exception ce) {
        if (TextUtils.isEmpty(deviceSN)) {
            Logger.error("DeviceUtils", "insertNewDevice() deviceSN is null or empty");
            return false;
        }
        if (TextUtils.isEmpty(remoteId)) {
            Logger.error("DeviceUtils", "insertNewDevice() remoteId is null or empty");
            return false;
        }
        ContentValues cv = new ContentValues(6);
        cv.put("device_sn", deviceSN);
        cv.put("device_remote_id", remoteId);
        cv.put("device_wifi_ssid", wifi);
        if (!TextUtils.isEmpty(host)) {
            cv.put("device_host", host);
            cv.put("device_is_online", online);
            if (!online && ce != null) {
                // record last exception class canonical name
                cv.put("device_connect_exception", ce.getClass().getCanonicalName());
            }
        }
        if (name != null) {
            cv.put("device_name", name);
        }
        // The new row id is taken from the returned uri; cv is handed on and cleared there for
        // reuse, which is fine because the insert has already consumed it.
        final Uri uri = cr.insert(Devices.CONTENT_URI, cv);
        if (uri != null) {
            return storeDeviceForAccount(cr, account, Devices.getIdFromUri(uri), cv);
        }
        return false;
    }

    /**
     * Sets every online device offline in one update; the selection skips rows already at 0, so
     * only rows that change are touched.
     */
    public static void setAllDevicesOffline(final ContentResolver cr) {
        final ContentValues cv = new ContentValues(1);
        cv.put("device_is_online", 0);
        cr.update(Devices.CONTENT_URI, cv, "device_is_online!=0", null);
    }

    /**
     * Marks one device offline and clears its SSID, leaving the host and last exception name as
     * they are.
     */
    public static void setDeviceOffline(final ContentResolver cr, final long id) {
        final ContentValues cv = new ContentValues(2);
        cv.put("device_is_online", false);
        cv.put("device_wifi_ssid", (String) null);
        cr.update(Devices.buildUriFromId(id), cv, null, null);
    }

    /**
     * Writes only the columns that differ from oldDevice, then makes sure the account is linked.
     * An empty wifi, host or name never overwrites a stored value.
     */
    private static boolean updateDevice(final ContentResolver cr, final AccountVO account, final DeviceVO oldDevice, final String remoteId, final String wifi, final String host, final String name, final boolean online, final Exception ce) {
        final ContentValues cv = new ContentValues(4);
        if (!TextUtils.isEmpty(wifi) && !wifi.equals(oldDevice.ssid)) {
            cv.put("device_wifi_ssid", wifi);
        }
        if (!TextUtils.isEmpty(host) && !host.equals(oldDevice.host)) {
            cv.put("device_host", host);
        }
        // update IS_ONLINE only if host is known to now or from before
        if (!TextUtils.isEmpty(host) || !TextUtils.isEmpty(oldDevice.host)) {
            cv.put("device_is_online", online);
            // When offline, the exception column is always written, so a null ce clears an older
            // exception name instead of keeping it.
            if (!online) {
                // record last exception class canonical name
                cv.put("device_connect_exception", ce != null ? ce.getClass().getCanonicalName() : null);
            }
        }
        if (!TextUtils.isEmpty(name) && !name.equals(oldDevice.name)) {
            cv.put("device_name", name);
        }
        // An update with no changed columns is skipped and counts as success, so the link is still
        // made; otherwise the link is made only if some row with this remote id was updated. The
        // update matches rows by remote id, not by oldDevice.id.
        if (cv.size() == 0 || cr.update(Devices.CONTENT_URI, cv, "device_remote_id=?", new String[]{remoteId}) > 0) {
            return storeDeviceForAccount(cr, account, Long.toString(oldDevice.id), cv);
        }
        return false;
    }

    /**
     * Ensures one link row exists between the account and deviceId. The passed cv is cleared and
     * reused, so callers must not rely on its contents afterwards. Returns true when a link
     * already exists or the insert gives a uri, and false when the query or the insert fails.
     */
    private static boolean storeDeviceForAccount(final ContentResolver cr, final AccountVO account, final String deviceId, ContentValues cv) {
        if (cv == null) {
            cv = new ContentValues(2);
        }
        cv.clear();
        final Uri uri = AccountsDevices.ACCOUNTS_DEVICES_URI;
        final Cursor c = cr.query(uri,
                new String[]{"_id"},
                "accounts_devices_account=" + account.id +
                        " AND accounts_devices_device=" + deviceId,
                null, null);
        if (c == null) {
            Logger.error("DeviceUtils", "storeDeviceForAccount() failed to run accounts_devices query.");
            return false;
        }
        try {
            // An existing link is left alone, so repeated calls add no duplicate links.
            if (c.getCount() != 0) {
                return true;
            }
            cv.put("accounts_devices_account", account.id);
            cv.put("accounts_devices_device", deviceId);
            return cr.insert(uri, cv) != null;
        } finally {
            c.close();
        }
    }

    /**
     * Stores a device seen through the web service as online, with no exception. Returns false
     * only for an empty serial number or remote id; once both are present it returns true whatever
     * the insert or update returned.
     */
    public static boolean storeDevice(Context context, AccountVO account, WebDevice sDevice, String host, String name) {
        final String deviceSN = sDevice.getSerialNumber();
        if (TextUtils.isEmpty(deviceSN)) {
            Logger.error("DeviceUtils", "storeDevice() tried to store device with empty serial number");
            return false;
        }
        final String remoteId = sDevice.getRemoteId();
        if (TextUtils.isEmpty(remoteId)) {
            Logger.error("DeviceUtils", "storeDevice() tried to store device with null remote id");
            return false;
        }
        ContentResolver cr = context.getContentResolver();
        // This lookup takes no account argument; a found row is updated and then linked to this
        // account inside updateDevice.
        final DeviceVO oldDevice = DeviceVO.getByRemoteId(cr, remoteId);
        if (oldDevice != null) {
            updateDevice(cr, account, oldDevice, remoteId, sDevice.getSSID(), host, name, true, null);
        } else {
            insertNewDevice(cr, account, deviceSN, remoteId, sDevice.getSSID(), host, name, true, null);
        }
        return true;
    }

    /**
     * Only refreshes the host of a device already stored for this account from its UPnP base URL;
     * it never inserts. Returns false when the URL, serial number or remote id is missing, when
     * the stored serial number differs, when the new host is empty or unchanged, or when the
     * update touches no row.
     */
    public static boolean storeUpnpDevice(Context context, AccountVO account, com.solnenix.jalvazo.upnp.UPNPDevice upnpDevice) {
        URL url = upnpDevice.getUrlBase();
        if (url == null) {
            Logger.error("DeviceUtils", "storeDevice() getUrlBase() returned null for device: " + upnpDevice);
            return false;
        }
        final String deviceSN = upnpDevice.getSerialNumber();
        if (TextUtils.isEmpty(deviceSN)) {
            Logger.error("DeviceUtils", "storeDevice() getSerialNumber() returned null or empty for device: " + upnpDevice);
            return false;
        }
        final String remoteId = upnpDevice.getRemoteId();
        if (TextUtils.isEmpty(remoteId)) {
            Logger.error("DeviceUtils", "storeDevice() getRemoteId() returned null or empty for device: " + upnpDevice);
            return false;
        }
        ContentResolver cr = context.getContentResolver();
        final DeviceVO oldDevice = DeviceVO.getByAccountAndRemoteId(cr, account, remoteId);
        if (oldDevice != null) {
            String oldSerialNumber = oldDevice.serialNumber;
            // A stored non-empty serial number that differs from the discovered one stops the
            // update; an empty stored serial number is accepted.
            if (!TextUtils.isEmpty(oldSerialNumber) && !oldSerialNumber.equals(deviceSN)) {
                return false;
            }
            String newHost = url.getHost();
            if (!TextUtils.isEmpty(newHost) && !newHost.equals(oldDevice.host)) {
                ContentValues cv = new ContentValues(1);
                cv.put("device_host", newHost);
                if (cr.update(Devices.CONTENT_URI, cv, "device_remote_id=?", new String[]{remoteId}) != 0) {
                    // Re-reads the row after the update and passes the new host to StoreService
                    // only when the re-read row has a host.
                    DeviceVO device = DeviceVO.getByAccountAndRemoteId(cr, account, remoteId);
                    if (device != null && !TextUtils.isEmpty(device.host)) {
                        StoreService.setDeviceIp(context, account, device, newHost);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes sure a device row and this account's link exist without touching other columns. A
     * missing row is inserted with only serial number, remote id and a null SSID. An existing row
     * that this account lacks only gets a link.
     */
    public static void storeDeviceEntry(Context context, AccountVO account, String deviceSN, String remoteId) {
        if (TextUtils.isEmpty(deviceSN)) {
            Logger.error("DeviceUtils", "storeDeviceEntry() tried to store device with empty serial number");
            return;
        }
        if (TextUtils.isEmpty(remoteId)) {
            Logger.error("DeviceUtils", "storeDeviceEntry() tried to store device with empty remote id");
            return;
        }
        final ContentResolver cr = context.getContentResolver();
        // Both lookups run before any write: ad tells whether this account already has the device,
        // oldDevice whether any row has the remote id.
        final DeviceVO ad = DeviceVO.getByAccountAndRemoteId(cr, account, remoteId);
        final DeviceVO oldDevice = DeviceVO.getByRemoteId(cr, remoteId);
        if (oldDevice == null) {
            insertNewDevice(cr, account, deviceSN, remoteId, null, null, null, false, null);
        } else if (ad == null) {
            storeDeviceForAccount(cr, account, Long.toString(oldDevice.id), null);
        }
    }

    /**
     * Stores a device from a web record, a UPnP record or both, with a caller-given online state
     * and connect exception. Serial number and remote id come from the web record first and fall
     * back to the UPnP record when empty. Name and SSID come only from the web record. Unlike
     * storeDevice, it returns the result of the update or insert.
     */
    public static boolean storeDeviceForced(Context context, AccountVO account, WebDevice sDevice, com.solnenix.jalvazo.upnp.UPNPDevice uDevice, String host, boolean online, Exception ce) {
        if (sDevice == null && uDevice == null) {
            Logger.error("DeviceUtils", "storeDeviceForced() sDevice and uDevice are null");
            return false;
        }
        String deviceSN = sDevice != null ? sDevice.getSerialNumber() : null;
        if (TextUtils.isEmpty(deviceSN) && uDevice != null) {
            deviceSN = uDevice.getSerialNumber();
        }
        if (TextUtils.isEmpty(deviceSN)) {
            Logger.error("DeviceUtils", "storeDeviceForced() tried to store device with empty serial number");
            return false;
        }
        String remoteId = sDevice != null ? sDevice.getRemoteId() : null;
        if (TextUtils.isEmpty(remoteId) && uDevice != null) {
            remoteId = uDevice.getRemoteId();
        }
        if (TextUtils.isEmpty(remoteId)) {
            Logger.error("DeviceUtils", "storeDeviceForced() tried to store device with null remote id");
            return false;
        }
        final String name = sDevice != null ? sDevice.getName() : null;
        final String wifi = sDevice != null ? sDevice.getSSID() : null;
        final ContentResolver cr = context.getContentResolver();
        final DeviceVO oldDevice = DeviceVO.getByRemoteId(cr, remoteId);
        if (oldDevice != null) {
            return updateDevice(cr, account, oldDevice, remoteId, wifi, host, name, online, ce);
        } else {
            return insertNewDevice(cr, account, deviceSN, remoteId, wifi, host, name, online, ce);
        }
    }

    /**
     * Reconciles the account's devices with a list from the service. Entries lacking a serial
     * number or remote id are removed from the caller's list. Existing rows get updates of changed
     * columns and unknown ones get inserts, all in one batch. A second batch then inserts missing
     * account links and, with cleanupOldDevices, deletes links to devices not in the list. If the
     * first batch fails, nothing is linked or removed.
     */
    public static void syncDevices(Context context, AccountVO account, List<DeviceSyncResult> devices, boolean cleanupOldDevices) {
        final ContentResolver cr = context.getContentResolver();
        if (devices.isEmpty()) {
            // With nothing to sync, cleanup removes every link of this account; the device rows
            // themselves are kept.
            if (cleanupOldDevices)
                cr.delete(AccountsDevices.ACCOUNTS_DEVICES_URI, "accounts_devices_account=" + account.id, null);
            return;
        }
        final List<String> remoteIds = new ArrayList<String>(devices.size());
        final Iterator<DeviceSyncResult> di = devices.iterator();
        while (di.hasNext()) {
            final WebDevice sd = di.next().getDevice();
            if (TextUtils.isEmpty(sd.getSerialNumber()) || TextUtils.isEmpty(sd.getRemoteId())) {
                Logger.error("DeviceUtils", "storeDevice() tried to store device with empty serial number or remote id");
                // Removing through the iterator keeps the list aligned with remoteIds, so later
                // index-based access only sees valid entries.
                di.remove();
                continue;
            }
            remoteIds.add(sd.getRemoteId());
        }
        if (remoteIds.isEmpty()) {
            if (cleanupOldDevices)
                cr.delete(AccountsDevices.ACCOUNTS_DEVICES_URI, "accounts_devices_account=" + account.id, null);
            return;
        }
        // Taken after the filtering loop, so it counts only the remaining valid devices.
        final int deviceCount = devices.size();
        final Cursor c = cr.query(DeviceVO.DeviceSelection.CONTENT_URI,
                DeviceVO.DeviceProjection.PROJECTION,
                SqlUtils.inClause("device_remote_id", remoteIds),
                null, null);
        if (c == null) {
            Logger.error("DeviceUtils", "storeDevice() failed to run query.");
            return;
        }
        final Set<Long> deviceIds = new HashSet<Long>();
        // Rows are keyed by remote id; each device in the list is looked up here to choose between
        // update and insert.
        final Map<String, DeviceVO> deviceByRemoteId = new HashMap<String, DeviceVO>(c.getCount());
        try {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                DeviceVO device = new DeviceVO(c);
                deviceByRemoteId.put(device.remoteId, device);
                c.moveToNext();
            }
        } finally {
            c.close();
        }
        // One ContentValues is reused for every operation and is cleared after each one is built,
        // so values never carry over to the next device.
        final ContentValues cv = new ContentValues(9);
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        DeviceVO oldDevice;
        String remoteId;
        Exception ce;
        WebDevice sd;
        for (int i = 0; i < deviceCount; i++) {
            DeviceSyncResult deviceSyncResult = devices.get(i);
            sd = deviceSyncResult.getDevice();
            ce = deviceSyncResult.getException();
            DeviceInfo deviceInfo = deviceSyncResult.getDeviceInfo();
            remoteId = sd.getRemoteId();

            // check whether the device already exists in our local cache
            final String internalIp = sd.getInternalIp();
            if (deviceByRemoteId.containsKey(remoteId)) {
                oldDevice = deviceByRemoteId.get(remoteId);
                // A null exception counts as reachable. Online is only switched on here, from
                // offline to online, and the old exception name is cleared; for example, a stored
                // offline device with ce null gets online true and a null exception. A failing
                // device keeps its stored state.
                boolean isAvailable = ce == null;
                // update status and last exception
                if (!oldDevice.online && isAvailable) {
                    cv.put("device_is_online", true);
                    cv.putNull("device_connect_exception");
                }
                // update battery indicator
                if (deviceInfo != null) {
                    // update device mode
                    String newMode = deviceInfo.getInfo().getMode();
                    if (!newMode.equals(oldDevice.mode)) {
                        cv.put("device_mode", newMode);
                    }
                    DeviceInfoBattery batteryInfo = deviceInfo.getBattery();
                    if (batteryInfo != null) {
                        // An unavailable battery is stored as level 0 and not charging, and
                        // charging needs the exact state "Charging". For example, available,
                        // "Charging", level 80 against a stored 75 and not charging writes both
                        // columns.
                        boolean batteryIsCharging = batteryInfo.isAvailable() && "Charging".equals(batteryInfo.getState());
                        int batteryLevel = batteryInfo.isAvailable() ? batteryInfo.getLevel() : 0;
                        if (batteryIsCharging != oldDevice.batteryIsCharging) {
                            cv.put("device_battery_is_charging", batteryIsCharging);
                        }
                        if (batteryLevel != oldDevice.batteryLevel) {
                            cv.put("device_battery_level", batteryLevel);
                        }
                    }
                }
                if (!TextUtils.isEmpty(internalIp) && !Objects.equal(oldDevice.host, internalIp)) {
                    cv.put("device_host", internalIp);
                }

                String serialNumber = sd.getSerialNumber();
                if (!TextUtils.isEmpty(serialNumber) && !Objects.equal(oldDevice.serialNumber, serialNumber)) {
                    cv.put("device_sn", serialNumber);
                }
                String name = sd.getName();
                if (!TextUtils.isEmpty(name) && !Objects.equal(oldDevice.name, name)) {
                    cv.put("device_name", name);
                    // The name is also passed to DeviceSettingsService before the batch runs, so
                    // that call happens even if the batch later fails.
                    DeviceSettingsService.setName(context, null, account, oldDevice, name);
                }
                String ssid = sd.getSSID();
                if (!TextUtils.isEmpty(ssid) && !Objects.equal(oldDevice.ssid, ssid)) {
                    cv.put("device_wifi_ssid", ssid);
                }
                // A device with no changed columns adds no operation but still counts for account
                // linking below.
                if (cv.size() != 0) {
                    ops.add(ContentProviderOperation.newUpdate(Devices.buildUriFromId(oldDevice.id))
                            .withValues(cv).build());
                    cv.clear();
                }
                deviceIds.add(deviceByRemoteId.get(remoteId).id);
            } else {
                // A new row gets remote id, serial number and name unconditionally, online state
                // from whether an exception was recorded, and host and SSID only when non-empty.
                // Its id is known only once the batch returns.
                cv.put("device_remote_id", remoteId);
                cv.put("device_sn", sd.getSerialNumber());
                cv.put("device_name", sd.getName());
                cv.put("device_is_online", ce == null);
                if (ce != null) {
                    cv.put("device_connect_exception", ce.getClass().getCanonicalName());
                }
                if (!TextUtils.isEmpty(internalIp)) {
                    cv.put("device_host", internalIp);
                }
                final String ssid = sd.getSSID();
                if (!TextUtils.isEmpty(ssid)) {
                    cv.put("device_wifi_ssid", ssid);
                }
                ops.add(ContentProviderOperation.newInsert(Devices.CONTENT_URI).withValues(cv).build());
                cv.clear();
            }
        }

        final ContentProviderResult[] results;
        try {
            // Either failure returns before any link work, since the ids of inserted rows would be
            // unknown.
            results = cr.applyBatch("com.solnenix.jalvazo.provider", ops);
        } catch (RemoteException e) {
            Logger.error("DeviceUtils", "storeDevice() failed to apply device operations");
            return;
        } catch (OperationApplicationException e) {
            Logger.error("DeviceUtils", "storeDevice() failed to apply device operations");
            return;
        }
        ops.clear();
        // Update results carry a count rather than a uri, so this loop adds the ids of newly
        // inserted rows to the ids already taken from existing rows.
        for (ContentProviderResult result : results) {
            if (result.uri != null) {
                deviceIds.add(Long.parseLong(Devices.getIdFromUri(result.uri)));
            }
        }
        // Finds which collected devices this account is already linked to, so that only missing
        // links are inserted.
        final Cursor ad = cr.query(AccountsDevices.ACCOUNTS_DEVICES_URI,
                new String[]{"accounts_devices_device"},
                "accounts_devices_account=" + account.id +
                        " AND " + SqlUtils.inClause("accounts_devices_device", deviceIds),
                null, null);
        if (ad == null) {
            Logger.error("DeviceUtils", "storeDevice() failed to run accounts_devices query.");
            return;
        }
        final Set<Long> adIds = new HashSet<Long>(ad.getCount());
        try {
            ad.moveToFirst();
            while (!ad.isAfterLast()) {
                adIds.add(ad.getLong(0));
                ad.moveToNext();
            }
        } finally {
            ad.close();
        }
        for (Long deviceId : deviceIds) {
            if (!adIds.contains(deviceId)) {
                cv.put("accounts_devices_account", account.id);
                cv.put("accounts_devices_device", deviceId);
                ops.add(ContentProviderOperation.newInsert(AccountsDevices.ACCOUNTS_DEVICES_URI).withValues(cv).build());
                cv.clear();
            }
        }
        // Cleanup deletes this account's links to any device outside this sync, leaving the device
        // rows in place.
        if (cleanupOldDevices) {
            ops.add(ContentProviderOperation.newDelete(AccountsDevices.ACCOUNTS_DEVICES_URI)
                    .withSelection("accounts_devices_account=" + account.id +
                            " AND " + SqlUtils.notInClause("accounts_devices_device", deviceIds), null)
                    .build());
        }
        try {
            // Failure is only logged, and the method returns nothing, so callers cannot tell
            // whether the links were written.
            cr.applyBatch("com.solnenix.jalvazo.provider", ops);
        } catch (RemoteException e) {
            Logger.error("DeviceUtils", "storeDevice() failed to apply accounts_devices operations");
        } catch (OperationApplicationException e) {
            Logger.error("DeviceUtils", "storeDevice() failed to apply accounts_devices operations");
        }
    }

    /**
     * Requests the device's info and battery sections and checks that the answering device reports
     * the expected remote id, which is used only for that check. A request error is rethrown as
     * its cause when that cause is an Exception, and as-is otherwise. An empty result throws a
     * plain Exception, and a mismatched id throws UnexpectedRemoteIdException carrying both ids.
     */
    public static DeviceInfo fetchDeviceInfo(final Context context, final HttpRequestFactory transport, final RequestTimeout timeout, final AccountVO account, final String deviceSN, final String remoteId) throws Exception {
        RequestResult result = JalvaZo.Device.fetchDeviceInfo(context, transport, timeout, account, deviceSN, null, true, false, "info", "battery");
        if (result.exception != null) {
            Throwable cause = result.exception.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            } else {
                throw result.exception;
            }
        }
        if (result.result == null) {
            throw new Exception();
        }
        final String actualRemoteId = ((DeviceInfo) result.result).getInfo().getRemoteId();
        if (!remoteId.equals(actualRemoteId)) {
            throw new UnexpectedRemoteIdException(remoteId, actualRemoteId);
        }
        return (DeviceInfo) result.result;
    }

    /**
     * Writes battery level and charging flag only when they differ from device, with the same
     * rules as syncDevices: unavailable means level 0 and not charging. Returns true only if
     * something changed and the row was updated.
     */
    public static boolean updateBatteryInfo(final ContentResolver cr, final DeviceVO device, final DeviceInfoBattery battery) {
        final ContentValues cv = new ContentValues(2);
        final int level = battery.isAvailable() ? battery.getLevel() : 0;
        if (level != device.batteryLevel) {
            cv.put("device_battery_level", level);
        }
        final boolean charging = battery.isAvailable() && "Charging".equals(battery.getState());
        if (charging != device.batteryIsCharging) {
            cv.put("device_battery_is_charging", charging);
        }
        if (cv.size() != 0 && cr.update(Devices.buildUriFromId(device.id), cv, null, null) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Updates mode and firmware version in one write when either changed. The mode is written
     * whenever it differs, even if empty, while an empty firmware version is ignored. The
     * ContentValues is created only once a change is found.
     */
    public static void updateDeviceInfo(final ContentResolver cr, final DeviceVO device, DeviceInfoInfo info) {
        ContentValues cv = null;
        // update device mode
        String newMode = info.getMode();
        if (!newMode.equals(device.mode)) {
            cv = new ContentValues(2);
            cv.put("device_mode", newMode);
        }
        // update firmware version
        String newFW = info.getSoftwareVersion();
        if (!TextUtils.isEmpty(newFW) && !newFW.equals(device.firmwareVersion)) {
            if (cv == null) {
                cv = new ContentValues(1);
            }
            cv.put("device_firmware_version", newFW);
        }
        if (cv != null && cv.size() != 0) {
            cr.update(Devices.buildUriFromId(device.id), cv, null, null);
        }
    }

    /**
     * Writes the mode only when it differs from the stored one; returns true only if the row was
     * updated.
     */
    public static boolean updateDeviceMode(ContentResolver cr, DeviceVO device, String newMode) {
        if (!newMode.equals(device.mode)) {
            ContentValues cv = new ContentValues(1);
            cv.put("device_mode", newMode);
            if (cr.update(Devices.buildUriFromId(device.id), cv, null, null) != 0) {
                return true;
            }
        }
        return false;
    }

    public static void updateWifiInfo(final Context context, final DeviceVO device, final DeviceInfoWifi wifi) {
        final String essid = wifi.getEssid();
        // Objects.equal treats two nulls as equal and null against a value as different, so a null
        // ESSID clears a stored SSID while an unchanged one writes nothing.
        if (!Objects.equal(device.ssid, essid)) {
            final ContentValues cv = new ContentValues(1);
            cv.put("device_wifi_ssid", essid);
            context.getContentResolver().update(Devices.buildUriFromId(device.id), cv, null, null);
        }
    }

    /**
     * Carries one web device through a sync: the caller attaches the fetched DeviceInfo and any
     * connect exception before passing a list to syncDevices. There a null exception marks the
     * device reachable, and null info skips the mode and battery updates.
     */
    public static final class DeviceSyncResult {

        private WebDevice device;
        private Exception exception;
        private DeviceInfo deviceInfo;

        public DeviceSyncResult(WebDevice device) {
            this.device = device;
        }

        public DeviceInfo getDeviceInfo() {
            return deviceInfo;
        }

        public Exception getException() {
            return exception;
        }

        public WebDevice getDevice() {
            return device;
        }

        public void setDeviceInfo(DeviceInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }
    }

    /**
     * Thrown by fetchDeviceInfo when the answering device reports a remote id other than the
     * expected one; both ids are kept for the caller and shown by toString.
     */
    public static final class UnexpectedRemoteIdException extends Exception {

        public final String expectedRemoteId;
        public final String actualRemoteId;

        public UnexpectedRemoteIdException(String expectedRemoteId, String actualRemoteId) {
            this.expectedRemoteId = expectedRemoteId;
            this.actualRemoteId = actualRemoteId;
        }

        @Override
        public String toString() {
            return "UnexpectedRemoteIdException{" + "expectedRemoteId=" + expectedRemoteId + ", actualRemoteId=" + actualRemoteId + '}';
        }
    }

    public static final class ApiException extends Exception {

        public ApiException(String detailMessage) {
            super(detailMessage);
        }
    }
}
