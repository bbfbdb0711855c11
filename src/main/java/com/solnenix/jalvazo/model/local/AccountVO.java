/*
 * Immutable account record, read from the accounts content provider or passed through a Parcel.
 * getById and getByLogin query with AccountColumns.PROJECTION and hand the first row to the Cursor
 * constructor, which reads columns by position, so the projection order and the column indices
 * must change together. writeToParcel and the Parcel constructor share one field order: id,
 * remoteId, login, name, apiKey. getEmpty supplies one shared placeholder with no id, remote id,
 * login or name.
 */
package com.solnenix.jalvazo.model.local;

import app.provider.ProviderContract;

import app.util.BuildUtils;
import util.Logger;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.solnenix.jalvazo.content.provider.ProviderReturnedNullException;

public final class AccountVO implements Parcelable {

    private static final String TAG = "AccountVO";

    public final long id;

    public final String remoteId;

    public final String login;

    public final String name;

    public final String apiKey;

    // Lazily created placeholder account with an empty API key.
    public static AccountVO getEmpty() {
        // Double-checked locking: the check outside the lock avoids locking after the first call.
        // The second check inside the lock stops two threads from both creating an instance. The
        // volatile field makes the finished object visible to other threads.
        if (emptyInstance == null) {
            synchronized (AccountVO.class) {
                if (emptyInstance == null) {
                    emptyInstance = new AccountVO("");
                }
            }
        }

        return emptyInstance;
    }

    private static volatile AccountVO emptyInstance;

    /**
     * Used for the placeholder: id is 0, and every field except apiKey is null.
     */
    public AccountVO(String apiKey) {
        this.id = 0L;
        this.remoteId = null;
        this.login = null;
        this.name = null;
        this.apiKey = apiKey;
    }

    /**
     * Indices follow AccountColumns.PROJECTION, not field order: index 3 is account_api_key and
     * index 4 is account_name, so apiKey comes from 3 and name from 4. name is the only text
     * column not passed through requireNonNull.
     */
    public AccountVO(Cursor cursor) {
        this.id = cursor.getLong(0);
        this.remoteId = BuildUtils.requireNonNull(cursor.getString(1));
        this.login = BuildUtils.requireNonNull(cursor.getString(2));
        this.name = cursor.getString(4);
        this.apiKey = BuildUtils.requireNonNull(cursor.getString(3));
    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side would shift values
     * into the wrong fields.
     */
    AccountVO(Parcel source) {
        this.id = source.readLong();
        this.remoteId = source.readString();
        this.login = source.readString();
        this.name = source.readString();
        this.apiKey = source.readString();
    }

    public interface AccountColumns {
        String[] PROJECTION = {"_id", "account_remote_id", "account_login", "account_api_key", "account_name"};

        Uri CONTENT_URI = ProviderContract.Accounts.CONTENT_URI;
    }

    /**
     * Returns null when no matching row exists, but throws ProviderReturnedNullException when the
     * provider returns no cursor at all, so callers can tell a missing account from a provider
     * failure. The cursor is closed in finally on both the row and no-row paths.
     */
    public static AccountVO getById(ContentResolver cr, long accountId) throws ProviderReturnedNullException {
        final String tag = "getById";
        Cursor cursor = cr.query(ProviderContract.Accounts.buildUriFromId(accountId), AccountColumns.PROJECTION, null, null, null);

        if (cursor == null) {
            Logger.e(TAG, tag + "() failed: query returned null");
            throw new ProviderReturnedNullException(tag + "() failed: query returned null");
        }

        try {
            if (!cursor.moveToFirst()) {
                return null;
            } else {
                return new AccountVO(cursor);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Matches account_login exactly through a bound argument; if several rows match, only the
     * first is returned. Null and exception handling are the same as in getById.
     */
    public static AccountVO getByLogin(ContentResolver cr, String login) throws ProviderReturnedNullException {
        final String tag = "getByLogin";
        String selection = "account_login=?";
        String[] selectionArgs = new String[] { login };
        Cursor cursor = cr.query(AccountColumns.CONTENT_URI, AccountColumns.PROJECTION, selection, selectionArgs, null);

        if (cursor == null) {
            Logger.e(TAG, tag + "() failed: query returned null");
            throw new ProviderReturnedNullException("query returned null");
        }

        try {
            if (!cursor.moveToFirst()) {
                return null;
            } else {
                return new AccountVO(cursor);
            }
        } finally {
            cursor.close();
        }
    }

    public static final Parcelable.Creator<AccountVO> CREATOR = new Parcelable.Creator<AccountVO>() {
        @Override
        public AccountVO createFromParcel(Parcel source) {
            return new AccountVO(source);
        }

        @Override
        public AccountVO[] newArray(int size) {
            return new AccountVO[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AccountVO accountVO = (AccountVO) o;

        if (id != accountVO.id) {
            return false;
        }
        // Each nullable field counts as equal when both sides are null or both hold equal strings.
        if (remoteId != null ? !remoteId.equals(accountVO.remoteId) : accountVO.remoteId != null) {
            return false;
        }
        if (login != null ? !login.equals(accountVO.login) : accountVO.login != null) {
            return false;
        }
        if (name != null ? !name.equals(accountVO.name) : accountVO.name != null) {
            return false;
        }
        return apiKey.equals(accountVO.apiKey);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by xoring its halves; for id 2^32+1 the upper half 1
        // xors with the lower half 1, giving 0.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (remoteId != null ? remoteId.hashCode() : 0);
        result = 31 * result + (login != null ? login.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + apiKey.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "AccountVO{"
                + "id=" + id
                + ", remoteId='" + remoteId + '\''
                + ", login='" + login + '\''
                + ", name='" + name + '\''
                + ", apiKey='" + apiKey + '\''
                + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.remoteId);
        dest.writeString(this.login);
        dest.writeString(this.name);
        dest.writeString(this.apiKey);
    }
}
