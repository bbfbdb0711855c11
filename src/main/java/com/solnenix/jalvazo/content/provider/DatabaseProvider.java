/*
 * Exposes the accounts, devices and accounts_devices tables, plus a join of accounts_devices with
 * devices, through content URIs. URI_MATCHER turns each request URI into an integer code.
 * buildQuery turns that code into a table and, for single-row URIs, an _id condition; delete,
 * update and query then add the caller's selection and run the statement. Every insert, delete,
 * update and query statement runs inside the shared DatabaseHelper lock, and each write that
 * changed rows notifies observers of the request URI and tells the backup manager that data
 * changed. onCreate must run first, because it creates the helper and backup manager that every
 * other method uses.
 */
package com.solnenix.jalvazo.content.provider;

import app.provider.DatabaseHelper;
import app.provider.ProviderContract;
import util.Logger;
import app.util.QueryBuilder;

import android.app.backup.BackupManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

/**
 * Content Provider for application database.
 */
public final class DatabaseProvider extends ContentProvider {
    //===============================================================================================
    // Constants
    //===============================================================================================

    private static final String TAG = "DatabaseProvider";

    //===============================================================================================
    // Static Fields
    //===============================================================================================

    /** Uri matcher. */
    private static final UriMatcher URI_MATCHER = buildUriMatcher();

    //===============================================================================================
    // Methods
    //===============================================================================================

    /**
     * Builds URI matcher for support several base URIs.
     *
     * @return URI matcher.
     */
    private static UriMatcher buildUriMatcher() {
        // Match codes returned by URI_MATCHER. buildQuery and getType switch on the same numbers
        // written as literals, so a code changed here must also be changed there. Codes ending in
        // 1 are the single-row forms of the codes ending in 0.
        final int matchAccounts = 100;
        final int matchAccountsId = 101;
        final int matchDevices = 200;
        final int matchDevicesId = 201;
        final int matchAccountsDevices = 300;
        final int matchAccountsDevicesId = 301;
        final int matchAccountsDevicesWithDevice = 400;

        // URIs that match no pattern yield NO_MATCH, which is -1. query tests for that value
        // directly, and the other methods reach their default branch.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI("com.solnenix.jalvazo.provider", "accounts_devices/with_devices",
                matchAccountsDevicesWithDevice);

        matcher.addURI("com.solnenix.jalvazo.provider", "accounts", matchAccounts);
        // The * wildcard accepts any single segment, not just digits. ProviderContract extracts
        // the id text again in buildQuery.
        matcher.addURI("com.solnenix.jalvazo.provider", "accounts" + "/*", matchAccountsId);

        matcher.addURI("com.solnenix.jalvazo.provider", "devices", matchDevices);
        matcher.addURI("com.solnenix.jalvazo.provider", "devices" + "/*", matchDevicesId);

        matcher.addURI("com.solnenix.jalvazo.provider", "accounts_devices", matchAccountsDevices);
        matcher.addURI("com.solnenix.jalvazo.provider", "accounts_devices" + "/*",
                matchAccountsDevicesId);

        return matcher;
    }

    /**
     * Builds query from known URI.
     *
     * @param uri        URI.
     * @param matchedUri Match code of the URI.
     * @return Query object.
     */
    private static QueryBuilder buildQuery(final Uri uri, final int matchedUri) {
        // Each case returns a fresh builder that names a table. The id cases add an _id=?
        // condition whose argument is the id taken from the URI, so a URI ending in accounts/7
        // becomes table accounts with _id=? and argument 7.
        final QueryBuilder queryBuilder = new QueryBuilder();
        final String columnId = "_id";
        final String and = "=?";
        final String id;
        switch (matchedUri) {
            case 100:
                return queryBuilder.table("accounts");
            case 101:
                id = ProviderContract.Accounts.getIdFromUri(uri);
                return queryBuilder.table("accounts").where(columnId + and, id);
            case 200:
                return queryBuilder.table("devices");
            case 201:
                id = ProviderContract.Devices.getIdFromUri(uri);
                return queryBuilder.table("devices").where(columnId + and, id);
            case 300:
                return queryBuilder.table("accounts_devices");
            case 301:
                id = ProviderContract.AccountsDevices.getIdFromUri(uri);
                return queryBuilder.table("accounts_devices").where(columnId + and, id);
            // The join gives callers device columns beside each link row. It has no id form, and
            // insert rejects it.
            case 400:
                return queryBuilder.table(
                        "accounts_devices JOIN devices ON accounts_devices_device=devices._id");
            // Also reached for NO_MATCH, so delete and update throw for unknown URIs before any
            // statement runs.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        // Without a context there is no resolver to notify, so the call gives up and reports zero
        // rows without deleting anything.
        final Context context = getContext();
        if (context == null) {
            Logger.log(TAG, "delete() getContext() returned null");
            return 0;
        }
        // The writable database
        final SQLiteDatabase writableDatabase = this.databaseHelper.getWritableDatabase();
        if (writableDatabase == null) {
            throw new RuntimeException("Database is null");
        }
        final int matchedUri = URI_MATCHER.match(uri);
        final QueryBuilder queryBuilder = buildQuery(uri, matchedUri);

        final ContentResolver contentResolver = context.getContentResolver();
        int result;
        // The shared lock serializes this statement with the other statements in this provider
        // that take the same lock.
        synchronized (DatabaseHelper.getLock()) {
            // The caller's selection and arguments are added to the builder after any _id
            // condition from buildQuery.
            result = queryBuilder.where(selection, selectionArgs).delete(writableDatabase);
        }
        // Observers and backup are told only about deletes that removed at least one row. The
        // change is announced for the URI exactly as the caller gave it.
        if (result > 0) {
            // Passing false for syncToNetwork keeps this local change from requesting a network
            // sync.
            contentResolver.notifyChange(uri, null, false);
            this.backupManager.dataChanged();
        }
        return result;
    }

    @Override
    public String getType(final Uri uri) {
        // Codes 101, 201 and 301 give single-item types and the rest give directory types. Code
        // 400 reports the same directory type as 300.
        final int matchedUri = URI_MATCHER.match(uri);
        final String type;
        switch (matchedUri) {
            case 100:
                type = "vnd.android.cursor.dir/vnd.com.solnenix.jalvazo.provider.accounts";
                break;
            case 101:
                type = "vnd.android.cursor.item/vnd.com.solnenix.jalvazo.provider.accounts";
                break;
            case 200:
                type = "vnd.android.cursor.dir/vnd.com.solnenix.jalvazo.provider.devices";
                break;
            case 201:
                type = "vnd.android.cursor.item/vnd.com.solnenix.jalvazo.provider.devices";
                break;
            case 300:
                type = "vnd.android.cursor.dir/vnd.com.solnenix.jalvazo.provider.accounts_devices";
                break;
            case 301:
                type = "vnd.android.cursor.item/"
                        + "vnd.com.solnenix.jalvazo.provider.accounts_devices";
                break;
            case 400:
                type = "vnd.android.cursor.dir/"
                        + "vnd.com.solnenix.jalvazo.provider.accounts_devices";
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final Context context = getContext();
        if (context == null) {
            Logger.log(TAG, "insert() getContext() returned null");
            return null;
        }
        final ContentResolver contentResolver = context.getContentResolver();
        final SQLiteDatabase writableDatabase = this.databaseHelper.getWritableDatabase();
        // Only the three table URIs accept inserts. The id URIs and the join code fall to the
        // default branch and throw.
        final int matchedUri = URI_MATCHER.match(uri);
        long id;
        Uri newUri;
        switch (matchedUri) {
            case 100:
                synchronized (DatabaseHelper.getLock()) {
                    // insertOrThrow throws on a failed insert instead of returning -1. The new row
                    // id is turned into an item URI for the caller.
                    id = writableDatabase.insertOrThrow(
                            "accounts", null, values);
                }
                if (id >= 0) {
                    newUri = ProviderContract.Accounts.buildUriFromId(id);
                    // Observers of the collection URI are notified, not observers of the new item
                    // URI.
                    contentResolver.notifyChange(uri, null, false);
                    this.backupManager.dataChanged();
                    return newUri;
                }
                break;
            case 200:
                synchronized (DatabaseHelper.getLock()) {
                    id = writableDatabase.insertOrThrow(
                            "devices", null, values);
                }
                if (id >= 0) {
                    newUri = ProviderContract.Devices.buildUriFromId(id);
                    contentResolver.notifyChange(uri, null, false);
                    this.backupManager.dataChanged();
                    return newUri;
                }
                break;
            case 300:
                synchronized (DatabaseHelper.getLock()) {
                    id = writableDatabase.insertOrThrow(
                            "accounts_devices", null, values);
                }
                if (id >= 0) {
                    newUri = ProviderContract.AccountsDevices.buildUriFromId(id);
                    contentResolver.notifyChange(uri, null, false);
                    this.backupManager.dataChanged();
                    return newUri;
                }
                break;
            default:
                throw new RuntimeException("Unknown uri: " + uri);
        }
        // Reached only when a returned row id is negative.
        return null;
    }

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        if (context == null) {
            // Without a context neither the helper nor the backup manager can be built, and every
            // later method depends on both.
            throw new RuntimeException("No Context in RecordLibraryProvider");
        }
        // These two fields are set only here, so onCreate must run before any query or write.
        this.databaseHelper = new DatabaseHelper(context);
        this.backupManager = new BackupManager(context);

        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        if (getContext() == null) {
            Logger.log(TAG, "query() getContext() returned null");
            return null;
        }
        final SQLiteDatabase readableDatabase = this.databaseHelper.getReadableDatabase();
        final int matchedUri = URI_MATCHER.match(uri);
        // Unknown URIs throw here, before any query is built.
        if (matchedUri == -1) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        try {
            final QueryBuilder queryBuilder = buildQuery(uri, matchedUri);
            Cursor cursor;
            synchronized (DatabaseHelper.getLock()) {
                // The projection and sort order go straight to the builder, and the cursor is
                // produced while the shared lock is held.
                cursor = queryBuilder.where(selection, selectionArgs)
                        .query(readableDatabase, projection, sortOrder);
            }
            /* Update NotifyURI for cursor */
            cursor.setNotificationUri(getContext().getContentResolver(), uri);

            // Because the request URI is registered on the cursor, holders see the changes that
            // delete, insert and update announce through notifyChange. The caller owns the
            // returned cursor and must close it.
            return cursor;
        } catch (final SQLiteException sqliteException) {
            // A malformed selection, projection or sort order fails here. The error is logged and
            // the caller gets null instead of an exception.
            Logger.logException(TAG, "query()", sqliteException);
        }
        return null;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        final Context context = getContext();
        // As in delete, a missing context means no update is made and zero rows are reported.
        if (context == null) {
            Logger.log(TAG, "update() getContext() returned null");
            return 0;
        }
        final ContentResolver contentResolver = context.getContentResolver();
        final SQLiteDatabase writableDatabase = this.databaseHelper.getWritableDatabase();
        final int matchedUri = URI_MATCHER.match(uri);
        final QueryBuilder queryBuilder = buildQuery(uri, matchedUri);
        int result;
        synchronized (DatabaseHelper.getLock()) {
            // values holds the new column values, and the caller's selection narrows the rows
            // after any _id condition.
            result = queryBuilder.where(selection, selectionArgs).update(writableDatabase, values);
        }
        // Only updates that changed at least one row notify observers and mark backup data as
        // changed.
        if (result > 0) {
            contentResolver.notifyChange(uri, null, false);
            this.backupManager.dataChanged();
        }
        return result;
    }

    //===============================================================================================
    // Fields
    //===============================================================================================

    /** Database helper for providing database objects. */
    private DatabaseHelper databaseHelper;

    /** Backup Manager required for dataChanged() */
    private BackupManager backupManager;
}
