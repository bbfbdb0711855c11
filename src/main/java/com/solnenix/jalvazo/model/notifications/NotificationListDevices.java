/*
 * Models a device-list payload that Gson reads from JSON and that Android passes between
 * components as a Parcelable. It holds a map of string keys to per-device flags, a sound selection
 * and a flag for filtering support. Each class writes its fields to the Parcel in a fixed order,
 * and its Parcel constructor reads them back in that same order. Adding or reordering a field
 * therefore means changing both methods together, and the nested DeviceInfoNotification and
 * SoundNotification follow the same pattern.
 */
package com.solnenix.jalvazo.model.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.util.HashMap;
import java.util.Map;

public class NotificationListDevices implements GsonSerializable, Parcelable {
    private static final String JSON_KEY_DEVICES = "devices";
    private static final String JSON_KEY_SOUND = "sound";
    private static final String JSON_KEY_SUPPORT_FILTERING = "support_filtering";

    @SerializedName(JSON_KEY_DEVICES)
    private Map<String,DeviceInfoNotification> mAddressDevices;

    @SerializedName(JSON_KEY_SOUND)
    private SoundNotification soundNotification;

    @SerializedName(JSON_KEY_SUPPORT_FILTERING)
    private boolean support_filtering;

    public NotificationListDevices() {
    }

    /**
     * Reads in the order writeToParcel writes: the map, then the sound, then one byte for the
     * flag. The map is created here because readMap fills an existing map; its values are restored
     * with DeviceInfoNotification's class loader.
     */
    private NotificationListDevices(Parcel in) {
        mAddressDevices = new HashMap<>();
        in.readMap(mAddressDevices, DeviceInfoNotification.class.getClassLoader());
        soundNotification = in.readParcelable(SoundNotification.class.getClassLoader());
        // Any nonzero byte reads as true, and writeToParcel only ever writes 0 or 1.
        support_filtering = in.readByte() != 0;
    }

    /**
     * The Parcelable contract requires this static field, which Android uses to rebuild instances
     * and arrays from a Parcel.
     */
    public static final Creator<NotificationListDevices> CREATOR = new Creator<NotificationListDevices>() {
        @Override
        public NotificationListDevices createFromParcel(Parcel in) {
            return new NotificationListDevices(in);
        }

        @Override
        public NotificationListDevices[] newArray(int size) {
            return new NotificationListDevices[size];
        }
    };

    public Map<String, DeviceInfoNotification> getAddressDevices() {
        return mAddressDevices;
    }

    public SoundNotification getSoundNotification() {
        return soundNotification;
    }

    public boolean isFilteringSupported() {
        return support_filtering;
    }

    public void setSoundNotification(SoundNotification soundNotification) {
        this.soundNotification = soundNotification;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here is the contract the Parcel constructor relies on.
        parcel.writeMap(mAddressDevices);
        parcel.writeParcelable(soundNotification, i);
        parcel.writeByte((byte) (support_filtering ? 1 : 0));
    }

    /**
     * Per-device flags. The JSON key "connected" fills the field connectable, which isConnected
     * returns, and "enabled" fills enabled.
     */
    public static class DeviceInfoNotification implements GsonSerializable, Parcelable{
        private static final String JSON_KEY_DEVICE_CONNECTED = "connected";
        private static final String JSON_KEY_DEVICE_STATE = "enabled";

        @SerializedName(JSON_KEY_DEVICE_STATE)
        private boolean enabled;
        @SerializedName(JSON_KEY_DEVICE_CONNECTED)
        private boolean connectable;

        /**
         * Reads enabled before connectable, matching the order in writeToParcel.
         */
        protected DeviceInfoNotification(Parcel in) {
            enabled = in.readByte() != 0;
            connectable = in.readByte() != 0;
        }

        public static final Creator<DeviceInfoNotification> CREATOR = new Creator<DeviceInfoNotification>() {
            @Override
            public DeviceInfoNotification createFromParcel(Parcel in) {
                return new DeviceInfoNotification(in);
            }

            @Override
            public DeviceInfoNotification[] newArray(int size) {
                return new DeviceInfoNotification[size];
            }
        };

        public boolean isConnected() {
            return connectable;
        }

        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (enabled ? 1 : 0));
            dest.writeByte((byte) (connectable ? 1 : 0));
        }
    }

    /**
     * Stores the sound choice as two strings. Either may be null, because Parcel's writeString and
     * readString carry null through.
     */
    public static class SoundNotification implements GsonSerializable, Parcelable{
        private static final String JSON_KEY_CATEGORY = "category";
        private static final String JSON_KEY_ID = "id";

        @SerializedName(JSON_KEY_CATEGORY)
        String category;
        @SerializedName(JSON_KEY_ID)
        String id;

        public String getCategory() {
            return category;
        }

        public String getId() {
            return id;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setId(String id) {
            this.id = id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(category);
            dest.writeString(id);
        }

        public SoundNotification() {
        }

        /**
         * Reads category and then id, the same order writeToParcel uses.
         */
        private SoundNotification(Parcel in) {
            category = in.readString();
            id = in.readString();
        }

        public static final Creator<SoundNotification> CREATOR = new Creator<SoundNotification>() {
            @Override
            public SoundNotification createFromParcel(Parcel in) {
                return new SoundNotification(in);
            }

            @Override
            public SoundNotification[] newArray(int size) {
                return new SoundNotification[size];
            }
        };
    }
}
