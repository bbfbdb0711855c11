/*
 * Loads the devices linked to one account in two queries: first the device ids from the
 * accounts-devices table, then the device rows with those ids, online ones first and then by name.
 * The result cursor registers a force-load observer, so provider changes it is notified of trigger
 * a reload.
 */
package com.solnenix.jalvazo.ui;

import app.provider.ProviderContract;
import app.util.SqlUtils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class DeviceListLoader extends CursorLoader {
    private final long accountId;
    /**
     * Registered on each returned cursor so content changes force the loader to reload.
     */
    private final Loader.ForceLoadContentObserver observer = new Loader.ForceLoadContentObserver();

    public DeviceListLoader(Context context, long accountId) {
        super(context);
        this.accountId = accountId;
    }

    /**
     * Column set for both the device query and the empty cursor, so consumers see the same columns
     * in either case.
     */
    public interface DeviceListContract {
        Uri CONTENT_URI = ProviderContract.Devices.CONTENT_URI;
        String[] PROJECTION = {
                "_id",
                "device_name",
                "device_is_online",
                "device_wifi_ssid",
                "device_connect_exception"
        };
    }

    /**
     * Filters with an IN clause over the given ids built by SqlUtils; sorting by online flag
     * descending puts online devices before offline ones.
     */
    protected Cursor queryDevices(ContentResolver res, long[] devices) {
        return res.query(
                DeviceListContract.CONTENT_URI,
                DeviceListContract.PROJECTION,
                SqlUtils.inClauseLongs("_id", devices),
                null,
                "device_is_online DESC,device_name");
    }

    @Override
    public Cursor loadInBackground() {
        final ContentResolver res = getContext().getContentResolver();
        Cursor accountDevicesCursor = res.query(
                ProviderContract.AccountsDevices.ACCOUNTS_DEVICES_URI,
                new String[]{"accounts_devices_device"},
                "accounts_devices_account" + "=?",
                new String[]{Long.toString(accountId)},
                null);

        // A null cursor from the provider is passed on as a null result.
        if (accountDevicesCursor == null) {
            return null;
        }

        Cursor c = null;

        try {
            int numDevices = accountDevicesCursor.getCount();
            // With no linked devices the second query is skipped and an empty cursor with the same
            // columns is returned.
            if (numDevices == 0) {
                // empty cursor
                c = new MatrixCursor(DeviceListContract.PROJECTION);
            } else {
                long[] devices = new long[numDevices];
                // numDevices is reset to 0 and reused as the write index; ids are stored in cursor
                // order from column 0.
                for (accountDevicesCursor.moveToFirst(), numDevices = 0; !accountDevicesCursor.isAfterLast(); accountDevicesCursor.moveToNext(), ++numDevices) {
                    //noinspection ResourceType
                    devices[numDevices] = accountDevicesCursor.getLong(0);
                }

                c = queryDevices(res, devices);
            }
        } finally {
            // Closed in finally, so it is released even if the device query throws.
            accountDevicesCursor.close();
        }

        if (c != null) {
            // Ensure the cursor window is filled.
            try {
                // getCount fills the cursor window here on the background thread; if that or the
                // observer registration fails, the cursor is closed before rethrowing so it is not
                // leaked.
                c.getCount();
                c.registerContentObserver(observer);
            } catch (RuntimeException ex) {
                c.close();
                throw ex;
            }
        }

        return c;
    }
}
