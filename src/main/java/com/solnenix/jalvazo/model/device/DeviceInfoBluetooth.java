/*
 * Models Bluetooth adapter information (availability, address, name, and active and discoverable
 * flags) plus a nested DeviceInfoBLE holding low-energy flags, all bound to JSON keys through Gson
 * annotations. The flags are Boolean wrappers, so an absent JSON key stays null. isAvailable and
 * isActive turn null into false, while getDiscoverable and the DeviceInfoBLE getters return the
 * raw value. The outer parcel format writes fields in a fixed order and embeds the nested object
 * with writeParcelable, which the parcel constructor reads back using DeviceInfoBLE's class
 * loader. equals, hashCode and toString all leave out the low-energy object.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public final class DeviceInfoBluetooth implements Parcelable, GsonSerializable {
    private static final String JSON_KEY_AVAILABLE = "available";
    private static final String JSON_KEY_ADDRESS = "address";
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_ACTIVE = "active";
    private static final String JSON_KEY_DISCOVERABLE = "discoverable";
    private static final String JSON_KEY_LOW_ENERGY = "low_energy";


    public static final Creator<DeviceInfoBluetooth> CREATOR = new Creator<DeviceInfoBluetooth>() {
        @Override
        public DeviceInfoBluetooth createFromParcel(Parcel source) {
            return new DeviceInfoBluetooth(source);
        }

        @Override
        public DeviceInfoBluetooth[] newArray(int size) {
            return new DeviceInfoBluetooth[size];
        }
    };

    /**
     * Uses Boolean rather than boolean so that "not reported" (null) stays distinct from false,
     * both in the parcel and in equals.
     */
    @com.google.gson.annotations.SerializedName(JSON_KEY_AVAILABLE)
    private Boolean mAvailable;
    @com.google.gson.annotations.SerializedName(JSON_KEY_ACTIVE)
    private Boolean mActive;
    @com.google.gson.annotations.SerializedName(JSON_KEY_DISCOVERABLE)
    private Boolean mDiscoverable;
    @com.google.gson.annotations.SerializedName(JSON_KEY_LOW_ENERGY)
    private DeviceInfoBLE mLowEnergy;

    @com.google.gson.annotations.SerializedName(JSON_KEY_ADDRESS)
    private String mAddress;
    @com.google.gson.annotations.SerializedName(JSON_KEY_NAME)
    private String mName;

    public DeviceInfoBluetooth(){
    }

    public boolean isAvailable(){
        // Maps null to false, so callers of this getter cannot tell an absent flag from an
        // explicit false.
        return mAvailable == null ? false : mAvailable;
    }

    public String getAddress(){
        return mAddress;
    }

    public String getName() {
        return mName;
    }

    public boolean isActive(){
        return mActive != null ? mActive : false;
    }

    /**
     * Takes a primitive, so this setter can never reset the flag back to null.
     */
    public void setActive(boolean active) {
        mActive = active;
    }

    public void setDiscoverable(Boolean discoverable) {
        mDiscoverable = discoverable;
    }

    public Boolean getDiscoverable() {
        return mDiscoverable;
    }

    public void setDeviceInfoBLE(DeviceInfoBLE deviceInfoBLE){
        mLowEnergy = deviceInfoBLE;
    }

    public DeviceInfoBLE getDeviceInfoBLE(){
        return mLowEnergy;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {return true;}
        if (obj == null) {
            return false;}
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Each nullable field is compared null-safely. mLowEnergy is not compared, so two objects
        // that differ only in low-energy data are equal.
        DeviceInfoBluetooth other = (DeviceInfoBluetooth) obj;
        if (mActive == null) {
            if (other.mActive != null) {
                return false;
            }
        } else if (!mActive.equals(other.mActive)) {
            return false;
        }
        if (mAddress == null) {
            if (other.mAddress != null) {
                return false;
            }
        } else if (!mAddress.equals(other.mAddress)) {
            return false;
        }
        if (mAvailable == null) {
            if (other.mAvailable != null) {
                return false;
            }
        } else if (!mAvailable.equals(other.mAvailable)) {
            return false;
        }
        if (mDiscoverable == null) {
            if (other.mDiscoverable != null) {
                return false;
            }
        } else if (!mDiscoverable.equals(other.mDiscoverable)) {
            return false;
        }
        if (mName == null) {
            return other.mName == null;
        } else return mName.equals(other.mName);

    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same five fields that equals compares, leaving out mLowEnergy to match, so
        // equal objects always produce equal hashes.
        result = prime * result + ((mActive == null) ? 0 : mActive.hashCode());
        result = prime * result + ((mAddress == null) ? 0 : mAddress.hashCode());
        result = prime * result + ((mAvailable == null) ? 0 : mAvailable.hashCode());
        result = prime * result + ((mDiscoverable == null) ? 0 : mDiscoverable.hashCode());
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "DeviceInfoBluetooth{" +
                "mAvailable=" + mAvailable +
                ", mAddress='" + mAddress + '\'' +
                ", mName='" + mName + '\'' +
                ", mActive=" + mActive +
                ", mDiscoverable=" + mDiscoverable +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeSerializable keeps a null Boolean null across the parcel, which an int encoding
        // could not do. The parcel constructor must read in exactly this sequence.
        dest.writeSerializable(mAvailable);
        dest.writeString(mAddress);
        dest.writeString(mName);
        dest.writeSerializable(mActive);
        dest.writeSerializable(mDiscoverable);
        // A null mLowEnergy is allowed here, and the reader then gets null back.
        dest.writeParcelable(mLowEnergy, flags);
    }

    public DeviceInfoBluetooth(Parcel in) {
        mAvailable = (Boolean) in.readSerializable();
        mAddress = in.readString();
        mName = in.readString();
        mActive = (Boolean) in.readSerializable();
        mDiscoverable = (Boolean) in.readSerializable();
        // Passes DeviceInfoBLE's class loader so that the nested Creator can be found when
        // unparcelling.
        mLowEnergy = in.readParcelable(DeviceInfoBLE.class.getClassLoader());
    }

    /**
     * Holds the low-energy flags, each nullable, nested under the "low_energy" key. It defines no
     * equals or hashCode, so comparisons fall back to identity.
     */
    public static class DeviceInfoBLE implements Parcelable, GsonSerializable{
        /**
         * These values are read by the SerializedName annotations below, so changing them renames
         * the JSON fields.
         */
        private final String BLE_JSON_KEY_ACTIVE = "active";
        private final String BLE_JSON_KEY_ADVERTISING = "advertising";
        private final String BLE_JSON_KEY_CONNECTABLE = "connectable";

        @com.google.gson.annotations.SerializedName(BLE_JSON_KEY_ACTIVE)
        private Boolean mActive;
        @com.google.gson.annotations.SerializedName(BLE_JSON_KEY_ADVERTISING)
        private Boolean mAdvertising;
        @com.google.gson.annotations.SerializedName(BLE_JSON_KEY_CONNECTABLE)
        private Boolean mConnectable;

        public DeviceInfoBLE(){
        }

        public Boolean getActive(){
            return mActive;
        }

        public void setActive(Boolean active){
            mActive = active;
        }

        public Boolean getAdvertising(){
            return mAdvertising;
        }

        public void setAdvertising(Boolean advertising){
            mAdvertising = advertising;
        }

        public Boolean getConnectable(){
            return mConnectable;
        }

        public void setConnectable(Boolean connectable){
            mConnectable = connectable;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes three nullable Booleans in a fixed order, which DeviceInfoBLE(Parcel) reads
            // back in the same sequence.
            dest.writeSerializable(mActive);
            dest.writeSerializable(mAdvertising);
            dest.writeSerializable(mConnectable);
        }

        DeviceInfoBLE(Parcel in) {
            mActive = (Boolean) in.readSerializable();
            mAdvertising = (Boolean) in.readSerializable();
            mConnectable = (Boolean) in.readSerializable();
        }

        public static final Parcelable.Creator<DeviceInfoBLE> CREATOR = new Creator<DeviceInfoBLE>() {
            @Override
            public DeviceInfoBLE createFromParcel(Parcel source) {
                return new DeviceInfoBLE(source);
            }

            @Override
            public DeviceInfoBLE[] newArray(int size) {
                return new DeviceInfoBLE[size];
            }
        };
    }
}
