/*
 * Holds screensaver settings: an on/off flag, a widget string and a map of properties for each
 * mode, read from JSON through Gson and carried as a Parcelable. Only mEnabled and mWidget take
 * part in equals, hashCode and toString, so two objects that differ only in their modes compare
 * equal. setMode creates the mode map when it is first needed, and the map is parcelled after the
 * flag and the widget.
 */
package com.solnenix.jalvazo.model.device;

import androidx.collection.ArrayMap;
import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public final class DeviceInfoScreensaver implements Parcelable, GsonSerializable {

    private static final String JSON_KEY_ENABLED = "enabled";
    private static final String JSON_KEY_WIDGET = "widget";
    private static final String JSON_KEY_MODES = "modes";

    @SerializedName(JSON_KEY_ENABLED)
    private boolean mEnabled;

    @SerializedName(JSON_KEY_WIDGET)
    private String mWidget;

    /**
     * Null until setMode is first called or the JSON supplies a modes object, and getModes returns
     * it as it stands, null included.
     */
    @SerializedName(JSON_KEY_MODES)
    private Map<String, Object> mModes;

    public DeviceInfoScreensaver() {
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        final DeviceInfoScreensaver that = (DeviceInfoScreensaver) o;
        if(mEnabled != that.mEnabled) return false;
        return mWidget != null ? mWidget.equals(that.mWidget) : that.mWidget == null;
    }

    public Map<String, Object> getModes() {
        return mModes;
    }

    public String getWidget() {
        return mWidget;
    }

    @Override
    public int hashCode() {
        int result = (mEnabled ? 1 : 0);
        result = (31 * result) + (mWidget != null ? mWidget.hashCode() : 0);
        return result;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(final boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * On first use it creates an ArrayMap sized for one entry, then stores the properties under
     * modeName, and a repeated modeName replaces the earlier properties. getModes returns this
     * same map, so changes made through either one show in both.
     */
    public void setMode(final String modeName, final Map<?, ?> modeProperties) {
        if(mModes == null) {
            mModes = new ArrayMap<String, Object>(1);
        }

        mModes.put(modeName, modeProperties);
    }

    public void setWidget(final String widget) {
        mWidget = widget;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DeviceInfoScreensaver{");

        sb.append("mEnabled=").append(mEnabled);
        sb.append(", mWidget='").append(mWidget).append('\'');
        sb.append('}');

        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The boolean travels as the int 1 or 0 and is read back as true for any non-zero value.
        dest.writeInt(mEnabled ? 1 : 0);
        dest.writeString(mWidget);
        dest.writeMap(mModes);
    }

    DeviceInfoScreensaver(final Parcel source) {
        mEnabled = source.readInt() != 0;
        mWidget = source.readString();
        // readHashMap rebuilds the modes as a HashMap, so after a parcel round trip the map is no
        // longer an ArrayMap.
        mModes = source.readHashMap(DeviceInfoScreensaver.class.getClassLoader());
    }

    public static final Creator<DeviceInfoScreensaver> CREATOR = new Creator<DeviceInfoScreensaver>() {
        @Override
        public DeviceInfoScreensaver createFromParcel(final Parcel source) {
            return new DeviceInfoScreensaver(source);
        }

        @Override
        public DeviceInfoScreensaver[] newArray(final int size) {
            return new DeviceInfoScreensaver[size];
        }
    };
}
