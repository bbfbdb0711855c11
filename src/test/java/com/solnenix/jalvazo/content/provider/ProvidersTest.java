/*
 * Exercises the app's content providers through the application's ContentResolver, the same entry
 * point the app uses. One test inserts an account, a device and a row linking the two. It then
 * reads the account back through AccountVO and the device's name through the joined
 * accounts-devices view. The other test writes a file into the files directory and queries it
 * through LMFileProvider, checking its reported name and size and that a path escaping that
 * directory is refused.
 */
package com.solnenix.jalvazo.content.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import app.provider.ProviderContract;

import com.solnenix.jalvazo.model.local.AccountVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The manifest's providers, used through the ContentResolver as the app does. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets this resolver afresh.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private long insert(Uri uri, ContentValues values) {
        // The provider answers with the new row's URI, whose last segment is the row id; for
        // example a URI ending in 7 gives 7. A null URI from a refused insert throws
        // NullPointerException here, and a non-numeric segment throws NumberFormatException.
        return Long.parseLong(resolver.insert(uri, values).getLastPathSegment());
    }

    @Test
    public void accountAndItsDeviceAreInsertedAndReadBack() throws Exception {
        ContentValues account = new ContentValues();
        account.put("account_login", "db@example.com");
        account.put("account_api_key", "key1");
        account.put("account_remote_id", "r1");
        long accountId = insert(ProviderContract.Accounts.CONTENT_URI, account);
        assertEquals("db@example.com", AccountVO.getById(resolver, accountId).login);

        ContentValues device = new ContentValues();
        device.put("device_sn", "SN1");
        device.put("device_remote_id", "d1");
        device.put("device_name", "Kitchen");
        long deviceId = insert(ProviderContract.Devices.CONTENT_URI, device);
        ContentValues link = new ContentValues();
        link.put("accounts_devices_account", accountId);
        link.put("accounts_devices_device", deviceId);
        // The link row is what the WITH_DEVICES view joins on; without it the query below finds no
        // row and moveToFirst fails.
        insert(ProviderContract.AccountsDevices.ACCOUNTS_DEVICES_URI, link);

        try (Cursor c = resolver.query(ProviderContract.AccountsDevices.WITH_DEVICES_URI,
                new String[]{"device_name"}, "accounts_devices_account=?", new String[]{"" + accountId}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Kitchen", c.getString(0));
        }
    }

    @Test
    public void fileProviderServesOnlyFilesOfTheFilesDirectory() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("hello".getBytes());
        }
        Uri uri = LMFileProvider.buildFileUri("log.txt");
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("log.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The 5 is the byte count of the five ASCII characters written above.
            assertEquals(5, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The encoded slash makes the name decode to a parent-directory path outside the files
        // directory; the query must throw rather than return a cursor.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(LMFileProvider.buildFileUri("..%2Fshared_prefs"), null, null, null, null));
    }
}
