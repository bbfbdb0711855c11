/*
 * Models one app widget on a device, read from Gson JSON and passed between Android components as
 * a Parcelable. It holds a position index, package name, uuid, a showing flag, free-form settings
 * keyed by setting name, and DeviceAppWidgetMode objects keyed by mode id. Sorting by compareTo
 * looks only at the index, while equals and hashCode look only at package, uuid, settings and
 * working modes. writeToParcel and the parcel constructor must keep the same field order to stay
 * in step.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonArrayType;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.util.HashMap;
import java.util.Map;

public final class DeviceAppWidget implements Parcelable, GsonSerializable, Comparable<DeviceAppWidget> {
    private static final String INDEX = "index";
    private static final String IS_SHOWING = "is_showing";
    private static final String PACKAGE = "package";
    private static final String SETTINGS = "settings";
    private static final String UUID = "uuid";
    private static final String WORKING_MODES = "working_modes";

    @SerializedName(INDEX)
    private int mIndex;

    @SerializedName(PACKAGE)
    private String mPackageName;

    @SerializedName(UUID)
    private String mUuid;

    @SerializedName(SETTINGS)
    private Map<String, Object> mSettings;

    @GsonArrayType({String.class, DeviceAppWidgetMode.class})
    @SerializedName(WORKING_MODES)
    private Map<String, DeviceAppWidgetMode> mWorkingModes;

    @SerializedName(IS_SHOWING)
    private boolean mIsShowing;

    /**
     * Index and the showing flag are left out, so a widget moved to another position or hidden
     * still equals its earlier state; the maps compare entry by entry through Map.equals.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        DeviceAppWidget that = (DeviceAppWidget) object;

        if (mPackageName != null ? !mPackageName.equals(that.mPackageName) : that.mPackageName != null) {
            return false;
        }
        if (mUuid != null ? !mUuid.equals(that.mUuid) : that.mUuid != null) {
            return false;
        }
        if (mSettings != null ? !mSettings.equals(that.mSettings) : that.mSettings != null) {
            return false;
        }
        return mWorkingModes != null ? mWorkingModes.equals(that.mWorkingModes) : that.mWorkingModes == null;
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * @return The package name of the device app widget.
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * @return The available settings of the device app widget, mapped by the setting key.
     */
    public Map<String, Object> getSettings() {
        return mSettings;
    }

    /**
     * @return The uuid of the device app widget.
     */
    public String getUuid() {
        return mUuid;
    }

    /**
     * @return The available working modes of the device app widget, mapped by the mode id.
     */
    public Map<String, DeviceAppWidgetMode> getWorkingModes() {
        return mWorkingModes;
    }

    @Override
    public int hashCode() {
        // Folds the same four fields as equals with the 31 multiplier, counting null as 0, so
        // equal widgets get equal hashes.
        int result = mPackageName != null ? mPackageName.hashCode() : 0;
        result = 31 * result + (mUuid != null ? mUuid.hashCode() : 0);
        result = 31 * result + (mSettings != null ? mSettings.hashCode() : 0);
        result = 31 * result + (mWorkingModes != null ? mWorkingModes.hashCode() : 0);
        return result;
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public void setSettings(Map<String, Object> settings) {
        mSettings = settings;
    }

    /**
     * Creates the map on first use so a widget read without working modes can still take one;
     * putting a mode id that is already present replaces that entry.
     */
    public void setWorkingMode(String modeId, DeviceAppWidgetMode mode) {
        if (mWorkingModes == null) {
            mWorkingModes = new HashMap<>();
        }

        mWorkingModes.put(modeId, mode);
    }

    public void setWorkingModes(Map<String, DeviceAppWidgetMode> workingModes) {
        mWorkingModes = workingModes;
    }

    @Override
    public String toString() {
        return "DeviceInfoAppWidget{" +
                "mPackageName='" + mPackageName + '\'' +
                ", mUuid='" + mUuid + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel constructor reads these back in exactly this order, with the boolean sent as
        // the int 1 or 0, so adding or moving a field here needs the same change there.
        dest.writeInt(mIndex);
        dest.writeString(mPackageName);
        dest.writeString(mUuid);
        dest.writeInt(mIsShowing ? 1 : 0);
        dest.writeMap(mSettings);
        dest.writeMap(mWorkingModes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int compareTo(DeviceAppWidget another) {
        // Returns only the sign rather than the difference of the indexes, so large or negative
        // values can't overflow; indexes 2 and 5 give -1, and 5 and 5 give 0.
        if (mIndex == another.mIndex) {
            return 0;
        }

        return mIndex < another.mIndex ? -1 : 1;
    }

    public DeviceAppWidget(DeviceAppWidget copy) {
        mIndex = copy.mIndex;
        mPackageName = copy.mPackageName;
        mUuid = copy.mUuid;
        // The maps are copied into new HashMaps so puts on the copy don't reach the original, but
        // their values, such as the DeviceAppWidgetMode objects, are the same instances.
        mSettings = copy.mSettings == null ? null : new HashMap<>(copy.mSettings);
        mIndex = copy.mIndex;
        mWorkingModes = copy.mWorkingModes == null ? null : new HashMap<>(copy.mWorkingModes);
        mIsShowing = copy.isShowing();
    }

    /**
     * Private, so outside code can't build an empty widget; Gson can still call it reflectively.
     */
    private DeviceAppWidget() {}

    private DeviceAppWidget(Parcel in, ClassLoader loader) {
        mIndex = in.readInt();
        mPackageName = in.readString();
        mUuid = in.readString();
        mIsShowing = in.readInt() != 0;
        // The loader passed in is used to rebuild the map values, such as DeviceAppWidgetMode
        // objects.
        mSettings = in.readHashMap(loader);
        mWorkingModes = in.readHashMap(loader);
    }

    public static final Parcelable.Creator<DeviceAppWidget> CREATOR = new ClassLoaderCreator<DeviceAppWidget>() {

        @Override
        public DeviceAppWidget createFromParcel(Parcel source) {
            // This form gets no loader from the caller, so it falls back to this class's own
            // loader for the map values.
            return new DeviceAppWidget(source, DeviceAppWidget.class.getClassLoader());
        }

        @Override
        public DeviceAppWidget createFromParcel(Parcel source, ClassLoader loader) {
            return new DeviceAppWidget(source, loader);
        }

        @Override
        public DeviceAppWidget[] newArray(int size) {
            return new DeviceAppWidget[size];
        }
    };
}
