/*
 * Describes battery availability, charge level and charging state, as Gson reads them from the
 * keys "available", "level" and "state", and carries them across processes in a Parcel. The raw
 * state string is kept exactly as received. getState normalizes it on read, logging and returning
 * STATE_UNKNOWN for empty or unrecognised values. equals and hashCode work on the raw string, so
 * two objects with the same getState result can still be unequal.
 */
package com.solnenix.jalvazo.model.device;

import util.Logger;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public final class DeviceInfoBattery implements Parcelable, GsonSerializable {

    private static final String JSON_KEY_AVAILABLE = "available";
    private static final String JSON_KEY_LEVEL = "level";
    private static final String JSON_KEY_STATE = "state";
    public static final String STATE_CHARGING = "Charging";
    public static final String STATE_DISCHARGING = "Discharging";
    public static final String STATE_FULL = "Full";
    public static final String STATE_UNKNOWN = "UNKNOWN";
    private static final String TAG = "DeviceInfoBattery";
    public static final Creator<DeviceInfoBattery> CREATOR = new Creator<DeviceInfoBattery>() {
        @Override
        public DeviceInfoBattery createFromParcel(Parcel in) {
            return new DeviceInfoBattery(in);
        }

        @Override
        public DeviceInfoBattery[] newArray(int size) {
            return new DeviceInfoBattery[size];
        }
    };
    @com.google.gson.annotations.SerializedName(JSON_KEY_AVAILABLE)
    private boolean mAvailable;
    @com.google.gson.annotations.SerializedName(JSON_KEY_LEVEL)
    private int mLevel;
    @com.google.gson.annotations.SerializedName(JSON_KEY_STATE)
    private String mState;

    /**
     * Private, so other classes cannot create an empty instance with it; classes in the same
     * package can use the package-private parcel constructor instead.
     */
    private DeviceInfoBattery(){
    }

    public boolean isAvailable(){
        return mAvailable;
    }

    public int getLevel(){
        return mLevel;
    }

    /**
     * @return {@link #STATE_CHARGING} or {@link #STATE_DISCHARGING} or {@link #STATE_FULL} or {@link #STATE_UNKNOWN}
     */
    public String getState(){
        final String state = mState;
        // Null and "" both land here, so a missing "state" key yields STATE_UNKNOWN rather than
        // null.
        if (TextUtils.isEmpty(state)) {
            Logger.f(TAG, "getState() empty state");
            return STATE_UNKNOWN;
        }

        // Matching is exact and case-sensitive: "charging" in lowercase falls through to the
        // unexpected-state branch and becomes STATE_UNKNOWN.
        switch (state) {
            case STATE_CHARGING:
            case STATE_DISCHARGING:
            case STATE_FULL:
            case STATE_UNKNOWN:
                return state;
        }

        Logger.f(TAG, "getState() unexpected state: " + state);
        return STATE_UNKNOWN;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {return true;}
        if (o == null || DeviceInfoBattery.class != o.getClass()) {
            return false;
        }

        DeviceInfoBattery that = (DeviceInfoBattery) o;
        if (mAvailable != that.mAvailable) {
            return false;
        }
        if (mLevel != that.mLevel) {
            return false;
        }
        // Compares the stored string, not getState(): a null state and "bogus" both read as
        // STATE_UNKNOWN, yet they are unequal here.
        return mState != null ? mState.equals(that.mState) : that.mState == null;
    }

    @Override
    public int hashCode() {
        int result = (mAvailable ? 1 : 0);
        result = 31 * result + mLevel;
        result = 31 * result + (mState != null ? mState.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean travels as an int, 1 for true and 0 for false. The parcel constructor treats
        // any non-zero value as true and reads the three values in this same order.
        dest.writeInt(mAvailable ? 1 : 0);
        dest.writeInt(mLevel);
        dest.writeString(mState);
    }

    /**
     * Construct a container from parcel.
     * @see #CREATOR
     * @see #writeToParcel(Parcel, int)
     */
    DeviceInfoBattery(Parcel in) {
        mAvailable = in.readInt() != 0;
        mLevel = in.readInt();
        mState = in.readString();
    }
}
