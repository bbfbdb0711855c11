/*
 * Immutable snapshot of a device row, loaded from the content provider or carried through a
 * Parcel. The three lookups all query with DeviceProjection.PROJECTION, differing only in URI and
 * selection, and pass the first matching row to the Cursor constructor, which reads the twelve
 * columns by position. Unlike AccountVO, a missing cursor and an empty result both come back as
 * null. Booleans are kept as ints in both the cursor and the parcel, and the parcel order mirrors
 * the projection order.
 */
package com.solnenix.jalvazo.model.local;

import app.provider.ProviderContract;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class DeviceVO implements Parcelable {

    public final long id;
    public final String remoteId;
    public final String serialNumber;
    public final String firmwareVersion;
    public final String host;
    public final String mode;
    public final int batteryLevel;
    public final boolean batteryIsCharging;
    public final boolean online;
    public final String connectException;
    public final String name;
    public final String ssid;

    /**
     * Index i reads PROJECTION[i]: 0 is devices._id, 6 is device_battery_level, 11 is
     * device_wifi_ssid. The flags at 7 and 8 are true for any nonzero value, so a stored 2 reads
     * as true.
     */
    public DeviceVO(Cursor cursor) {
        this.id = cursor.getLong(0);
        this.remoteId = cursor.getString(1);
        this.serialNumber = cursor.getString(2);
        this.firmwareVersion = cursor.getString(3);
        this.host = cursor.getString(4);
        this.mode = cursor.getString(5);
        this.batteryLevel = cursor.getInt(6);
        this.batteryIsCharging = cursor.getInt(7) != 0;
        this.online = cursor.getInt(8) != 0;
        this.connectException = cursor.getString(9);
        this.name = cursor.getString(10);
        this.ssid = cursor.getString(11);
    }

    /**
     * Looks up by local row id, passed as a string bound to ID_SELECTION; for id 42 the selection
     * is _id=? with argument "42". Returns null both when the provider gives no cursor and when no
     * row matches, and the cursor is closed in finally either way.
     */
    public static DeviceVO getById(ContentResolver cr, long id) {
        Cursor cursor = cr.query(
                DeviceSelection.CONTENT_URI,
                DeviceProjection.PROJECTION,
                DeviceSelection.ID_SELECTION, new String[] { Long.toString(id) }, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new DeviceVO(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Same as getById but matches device_remote_id; if several rows share the remote id, only the
     * first is used.
     */
    public static DeviceVO getByRemoteId(ContentResolver cr, String remoteId) {
        Cursor cursor = cr.query(
                DeviceSelection.CONTENT_URI,
                DeviceProjection.PROJECTION,
                DeviceSelection.REMOTE_ID_SELECTION, new String[] { remoteId }, null);

        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new DeviceVO(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Searches the accounts-devices join URI, so a device is found only when it is linked to the
     * given account. account must be non-null because its id fills the first argument; for account
     * id 7 the arguments are "7" and the remote id.
     */
    public static DeviceVO getByAccountAndRemoteId(ContentResolver cr,
                                                   AccountVO account,
                                                   String remoteId) {
        String selection = "accounts_devices_account=? AND device_remote_id=?";
        String[] selectionArgs = new String[] { Long.toString(account.id), remoteId };
        Cursor cursor = cr.query(AccountDeviceColumns.CONTENT_URI, DeviceProjection.PROJECTION, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new DeviceVO(cursor);
        } finally {
            cursor.close();
        }
    }

    public static final Creator<DeviceVO> CREATOR = new Creator<DeviceVO>() {
        @Override
        public DeviceVO createFromParcel(Parcel source) {
            return new DeviceVO(source);
        }

        @Override
        public DeviceVO[] newArray(int size) {
            return new DeviceVO[size];
        }
    };

    /**
     * Must read in the same order writeToParcel writes; the two booleans come back from ints,
     * where only 0 means false.
     */
    DeviceVO(Parcel source) {
        this.id = source.readLong();
        this.remoteId = source.readString();
        this.serialNumber = source.readString();
        this.firmwareVersion = source.readString();
        this.host = source.readString();
        this.mode = source.readString();
        this.batteryLevel = source.readInt();
        this.batteryIsCharging = source.readInt() != 0;
        this.online = source.readInt() != 0;
        this.connectException = source.readString();
        this.name = source.readString();
        this.ssid = source.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DeviceVO deviceVO = (DeviceVO) o;

        // Primitive fields are compared first, then each string field, with null equal only to
        // null.
        if (id != deviceVO.id) {
            return false;
        }
        if (batteryLevel != deviceVO.batteryLevel) {
            return false;
        }
        if (batteryIsCharging != deviceVO.batteryIsCharging) {
            return false;
        }
        if (online != deviceVO.online) {
            return false;
        }
        if (remoteId != null ? !remoteId.equals(deviceVO.remoteId) : deviceVO.remoteId != null) {
            return false;
        }
        if (serialNumber != null ? !serialNumber.equals(deviceVO.serialNumber) : deviceVO.serialNumber != null) {
            return false;
        }
        if (firmwareVersion != null
                ? !firmwareVersion.equals(deviceVO.firmwareVersion) : deviceVO.firmwareVersion != null) {
            return false;
        }
        if (host != null ? !host.equals(deviceVO.host) : deviceVO.host != null) {
            return false;
        }
        if (mode != null ? !mode.equals(deviceVO.mode) : deviceVO.mode != null) {
            return false;
        }
        if (connectException != null
                ? !connectException.equals(deviceVO.connectException) : deviceVO.connectException != null) {
            return false;
        }
        if (name != null ? !name.equals(deviceVO.name) : deviceVO.name != null) {
            return false;
        }
        return !(ssid != null ? !ssid.equals(deviceVO.ssid) : deviceVO.ssid != null);
    }

    @Override
    public int hashCode() {
        // Uses the 31-multiplier hash over every field that equals compares, so equal devices
        // always hash alike; null strings and false flags contribute 0.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (remoteId != null ? remoteId.hashCode() : 0);
        result = 31 * result + (serialNumber != null ? serialNumber.hashCode() : 0);
        result = 31 * result + (firmwareVersion != null ? firmwareVersion.hashCode() : 0);
        result = 31 * result + (host != null ? host.hashCode() : 0);
        result = 31 * result + (mode != null ? mode.hashCode() : 0);
        result = 31 * result + batteryLevel;
        result = 31 * result + (batteryIsCharging ? 1 : 0);
        result = 31 * result + (online ? 1 : 0);
        result = 31 * result + (connectException != null ? connectException.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (ssid != null ? ssid.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DeviceVO{"
                + "id=" + id
                + ", remoteId='" + remoteId + '\''
                + ", serialNumber='" + serialNumber + '\''
                + ", firmwareVersion='" + firmwareVersion + '\''
                + ", host='" + host + '\''
                + ", mode='" + mode + '\''
                + ", batteryLevel=" + batteryLevel
                + ", batteryIsCharging=" + batteryIsCharging
                + ", online=" + online
                + ", connectException='" + connectException + '\''
                + ", name='" + name + '\''
                + ", ssid='" + ssid + '\''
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
        dest.writeString(this.serialNumber);
        dest.writeString(this.firmwareVersion);
        dest.writeString(this.host);
        dest.writeString(this.mode);
        dest.writeInt(this.batteryLevel);
        // Booleans are written as 1 or 0 because the Parcel constructor reads them back with
        // readInt.
        dest.writeInt(this.batteryIsCharging ? 1 : 0);
        dest.writeInt(this.online ? 1 : 0);
        dest.writeString(this.connectException);
        dest.writeString(this.name);
        dest.writeString(this.ssid);
    }

    public interface DeviceProjection {
        /**
         * Position matters: the Cursor constructor reads by index, so inserting or reordering a
         * column here means changing its indices too. _id is qualified with the devices table so
         * that index 0 holds the device row's id even on the join URI.
         */
        String[] PROJECTION = {
                "devices._id",
                "device_remote_id",
                "device_sn",
                "device_firmware_version",
                "device_host",
                "device_mode",
                "device_battery_level",
                "device_battery_is_charging",
                "device_is_online",
                "device_connect_exception",
                "device_name",
                "device_wifi_ssid",
        };
    }

    /**
     * Reuses the device projection against the accounts-devices join; only getByAccountAndRemoteId
     * queries this URI.
     */
    public interface AccountDeviceColumns extends DeviceProjection {
        Uri CONTENT_URI = ProviderContract.AccountsDevices.WITH_DEVICES_URI;
    }

    public interface DeviceSelection extends DeviceProjection {

        Uri CONTENT_URI = ProviderContract.Devices.CONTENT_URI;

        /**
         * Both selections bind one argument through ?, which the lookups fill with the id or the
         * remote id string.
         */
        String ID_SELECTION = "_id".concat("=?");
        String REMOTE_ID_SELECTION = "device_remote_id".concat("=?");

    }
}
