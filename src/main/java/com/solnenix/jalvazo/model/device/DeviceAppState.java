/*
 * Reports one app's install status as a package name, a state string and an integer progress; the
 * fields are bound to JSON keys and the class is Parcelable. The raw state is stored as given,
 * whether it comes from the public constructor, JSON binding or a parcel, and is checked only when
 * read. getState passes the six known lowercase states through and turns anything else into
 * APP_STATE_UNKNOWN, logging a warning. equals and hashCode cover all three fields.
 */
package com.solnenix.jalvazo.model.device;

import util.Logger;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

public final class DeviceAppState implements GsonSerializable, Parcelable {

    /**
     * Returned for a missing or unrecognized state. It is not among the accepted values, so a
     * stored "UNKNOWN" is itself reported as unhandled.
     */
    public static final String APP_STATE_UNKNOWN = "UNKNOWN";

    public static final String APP_STATE_DELETING = "deleting";

    public static final String APP_STATE_ERROR = "error";

    public static final String APP_STATE_INSTALLED = "installed";

    public static final String APP_STATE_INSTALLING = "installing";

    public static final String APP_STATE_QUEUED = "queued";

    public static final String APP_STATE_UPDATING = "updating";

    private static final String TAG = "DeviceAppState";

    private static final String PACKAGE = "package";

    private static final String STATE = "state";

    private static final String PROGRESS = "progress";

    public static final Parcelable.Creator<DeviceAppState> CREATOR = new Parcelable.Creator<DeviceAppState>() {
        @Override
        public DeviceAppState createFromParcel(Parcel source) {
            return new DeviceAppState(source);
        }

        @Override
        public DeviceAppState[] newArray(int size) {
            return new DeviceAppState[size];
        }
    };

    @SerializedName(PACKAGE)
    private String mPackageName;

    @SerializedName(PROGRESS)
    private int mProgress;

    @SerializedName(STATE)
    private String mState;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DeviceAppState that = (DeviceAppState) o;

        return mProgress == that.mProgress
                && !(mPackageName != null ? !mPackageName.equals(that.mPackageName) : that.mPackageName != null)
                && !(mState != null ? !mState.equals(that.mState) : that.mState != null);

    }

    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Stored as an int and widened on return, so 42 becomes 42.0f; no range is enforced.
     */
    public float getProgress() {
        return mProgress;
    }

    public String getState() {
        // Catches both null and empty states; it must stay before the switch, because switching on
        // a null String throws.
        if (TextUtils.isEmpty(mState)) {
            Logger.w(TAG, String.format(Locale.US, "Empty app state. Package='%s'", mPackageName));
            return APP_STATE_UNKNOWN;
        }

        // Matching is exact and case-sensitive: "installed" passes through, while "Installed" or
        // "done" fall to the default branch and yield APP_STATE_UNKNOWN.
        switch (mState) {
            case APP_STATE_QUEUED:
            case APP_STATE_INSTALLED:
            case APP_STATE_ERROR:
            case APP_STATE_DELETING:
            case APP_STATE_INSTALLING:
            case APP_STATE_UPDATING:
                return mState;

            default:
                Logger.w(TAG, String.format(Locale.US, "Unhandled app state. Package='%s', state=%s", mPackageName, mState));
                return APP_STATE_UNKNOWN;
        }
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals; a null package, null state and progress 50 give 0,
        // then 0, then 31*0+50 = 50.
        int result = mPackageName != null ? mPackageName.hashCode() : 0;
        result = 31 * result + (mState != null ? mState.hashCode() : 0);
        result = 31 * result + mProgress;
        return result;
    }

    @Override
    public String toString() {
        // Shows the raw stored state, not the value getState would return.
        return "DeviceInfoAppState{"
                + "mPackageName='" + mPackageName + '\''
                + ", mState='" + mState + '\''
                + ", mProgress=" + mProgress
                + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor reads back in this same order: package, state, progress.
        dest.writeString(this.mPackageName);
        dest.writeString(this.mState);
        dest.writeInt(this.mProgress);
    }

    /**
     * Stores the state without checking it; getState does the normalizing later, on each read.
     */
    public DeviceAppState(String packageName, String state, int progress) {
        mPackageName = packageName;
        mState = state;
        mProgress = progress;
    }

    private DeviceAppState() {
    }

    private DeviceAppState(Parcel in) {
        this.mPackageName = in.readString();
        this.mState = in.readString();
        this.mProgress = in.readInt();
    }

}
