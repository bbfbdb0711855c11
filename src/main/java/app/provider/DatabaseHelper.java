/*
 * Builds and versions the local SQLite store for accounts, devices and the links between them.
 * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is below 2.
 * onUpgrade first tries the in-place mode migration; if that fails, it drops every table, clears
 * the saved account in AppSettings and calls onCreate. Schema work synchronizes on one static
 * lock, which getLock also hands to other code.
 */
package app.provider;

import util.Logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

import settings.AppSettings;

/**
 * Opens, creates and migrates the accounts and devices database.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version; onUpgrade
     * migrates only from 1, so any other older version is rebuilt.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "database.db";

    /**
     * Static, so every helper instance shares the same monitor.
     */
    private static final Object DB_LOCK = new Object();
    /**
     * Used to reset the app settings when the database is re-created.
     */
    private final Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Lets code outside this class hold the same monitor during its own database work, so that
     * work does not overlap schema creation or migration.
     */
    public static Object getLock() {
        return DB_LOCK;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (DB_LOCK) {
            db.beginTransaction();
            db.execSQL("PRAGMA foreign_keys=ON");
            /* DDL for accounts table. */
            db.execSQL("CREATE TABLE accounts(_id INTEGER PRIMARY KEY AUTOINCREMENT,account_remote_id TEXT UNIQUE NOT NULL,account_login TEXT UNIQUE NOT NULL,account_api_key TEXT NOT NULL,account_name TEXT,account_created_at INTEGER,account_updated_at INTEGER)");
            // On insert, both timestamps are set to the current time as Unix epoch seconds. The
            // nested UPDATEs touch only timestamp columns, which the update trigger below does not
            // watch, so that trigger does not fire here.
            db.execSQL("CREATE TRIGGER account_created_at AFTER INSERT ON accounts BEGIN UPDATE accounts SET account_created_at=strftime('%s', datetime('now', 'localtime'), 'utc') WHERE _id=NEW._id; UPDATE accounts SET account_updated_at=strftime('%s', datetime('now', 'localtime'), 'utc') WHERE _id=NEW._id; END;");
            // Only login and API key changes update account_updated_at; because the timestamp
            // column is not in the watched list, this trigger's own UPDATE does not fire it again.
            db.execSQL("CREATE TRIGGER account_updated_at AFTER UPDATE OF account_login,account_api_key ON accounts BEGIN UPDATE accounts SET account_updated_at=strftime('%s', datetime('now', 'localtime'), 'utc') WHERE _id=NEW._id; END;");

            /* DDL for devices table. */
            db.execSQL("CREATE TABLE devices(_id INTEGER PRIMARY KEY AUTOINCREMENT,device_sn TEXT NOT NULL,device_firmware_version TEXT,device_remote_id TEXT UNIQUE NOT NULL,device_name TEXT NOT NULL DEFAULT 'Desk Clock',device_host TEXT,device_mode TEXT,device_battery_level INTEGER,device_battery_is_charging INTEGER,device_wifi_ssid TEXT,device_is_online INTEGER,device_connect_exception TEXT,device_created_at INTEGER,device_updated_at INTEGER)");
            db.execSQL("CREATE TRIGGER device_created_at AFTER INSERT ON devices BEGIN UPDATE devices SET device_created_at=strftime('%s', datetime('now', 'localtime'), 'utc') WHERE _id=NEW._id; UPDATE devices SET device_updated_at=strftime('%s', datetime('now', 'localtime'), 'utc') WHERE _id=NEW._id; END;");
            db.execSQL("CREATE TRIGGER device_updated_at AFTER UPDATE OF device_battery_is_charging,device_battery_level,device_connect_exception,device_is_online,device_wifi_ssid,device_hostdevice_name,device_mode,device_firmware_version,device_remote_id ON devices BEGIN UPDATE devices SET device_updated_at=strftime('%s', datetime('now', 'localtime'), 'utc') WHERE _id=NEW._id; END;");

            /* DDL for accounts_devices join table. */
            db.execSQL("CREATE TABLE accounts_devices(_id INTEGER PRIMARY KEY AUTOINCREMENT,accounts_devices_account INTEGER NOT NULL REFERENCES accounts(_id) ON DELETE CASCADE,accounts_devices_device INTEGER NOT NULL REFERENCES devices(_id) ON DELETE CASCADE)");
            /* Delete links to an account that is being deleted. */
            db.execSQL("CREATE TRIGGER account_deleted AFTER DELETE ON accounts BEGIN DELETE FROM accounts_devices WHERE accounts_devices_account=OLD._id; END;");
            /* Delete links to a device that is being deleted. */
            db.execSQL("CREATE TRIGGER device_deleted AFTER DELETE ON devices BEGIN DELETE FROM accounts_devices WHERE accounts_devices_device=OLD._id; END;");
            /* Delete extra devices, which lost all accounts. */
            db.execSQL("CREATE TRIGGER account_device_deleted AFTER DELETE ON accounts_devices BEGIN DELETE FROM devices WHERE _id=OLD.accounts_devices_device AND NOT EXISTS (SELECT accounts_devices_device FROM accounts_devices WHERE accounts_devices_device=OLD.accounts_devices_device); END;");

            // Reaching here commits the whole schema at once. Example of the delete triggers: a
            // device linked to accounts A and B survives the deletion of A, because B's link
            // remains; it is removed when B is deleted and its last link goes.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logger.enabled guards the String.format, so the message is not built when logging is
        // off.
        if (Logger.enabled) {
            Logger.debug("DatabaseOpenHelper", String.format(Locale.US,
                    "Migrating database from ver %d to %d", oldVersion, newVersion));
        }
        // Example: from version 1, a successful migration sets oldVersion to 2 and the rebuild
        // below is skipped; a SQLiteException leaves it at 1, so the rebuild runs.
        if (oldVersion == 1) {
            try {
                migrateDeviceModes(db);
                oldVersion = 2;
            } catch (SQLiteException e) {
                Logger.error("DatabaseOpenHelper", "Migration failed", e);
            }
        }
        // Any version other than 2 at this point, including a failed migration, drops all data and
        // starts over.
        if (oldVersion != 2) {
            Logger.info("DatabaseOpenHelper", "Re-creating database from scratch");
            synchronized (DB_LOCK) {
                db.beginTransaction();
                try {
                    db.execSQL("DROP TABLE IF EXISTS accounts");
                    db.execSQL("DROP TABLE IF EXISTS accounts_devices");
                    db.execSQL("DROP TABLE IF EXISTS devices");
                    // The saved account id and sign-in flag are reset along with the tables, so
                    // settings do not point at an account row that no longer exists.
                    AppSettings.getInstance(context).setAccountId(-1L);
                    AppSettings.getInstance(context).setAuthenticated(false);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            // Runs after the drop transaction has ended; onCreate opens its own transaction and
            // recreates the tables and their triggers.
            onCreate(db);
        }
    }

    /* Version 1 to 2: stores device modes in lower case. */
    private void migrateDeviceModes(SQLiteDatabase db) {
        synchronized (DB_LOCK) {
            db.beginTransaction();
            try {
                // Reads every device row; only rows with a non-null mode are rewritten.
                final Cursor cursor = db.query("devices",
                        new String[]{"_id", "device_mode"},
                        null, null, null, null, null);
                if (cursor != null) {
                    try {
                        final ContentValues values = new ContentValues(1);
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            final String mode = cursor.getString(1);
                            if (mode != null) {
                                values.clear();
                                // Example: a mode of "Auto" becomes "auto"; Locale.US keeps the
                                // result the same whatever the device's default locale.
                                values.put("device_mode", mode.toLowerCase(Locale.US));
                                db.update("devices", values,
                                        "_id=?", new String[]{cursor.getString(0)});
                            }
                        }
                        // Any other exception before this point rolls back every update already
                        // made. A SQLiteException keeps them so the enclosing upgrade transaction
                        // still commits, and is then caught in onUpgrade, which rebuilds.
                        db.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                    }
                }
            } catch (SQLiteException e) {
                db.setTransactionSuccessful();
                throw e;
            } finally {
                db.endTransaction();
            }
        }
    }
}
