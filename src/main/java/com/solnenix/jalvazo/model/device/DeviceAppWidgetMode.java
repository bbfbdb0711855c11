package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.util.List;

import app.util.DateUtils;

/**
 * One working mode of a widget. Fields are boxed so that keys missing from the JSON stay null and
 * can be told apart from false or 0.
 */
public final class DeviceAppWidgetMode implements Parcelable, GsonSerializable {
    private static final String CYCLES = "cycles";
    private static final String ENABLED = "enabled";
    private static final String ENTRIES = "entries";

    @SerializedName(ENABLED)
    private Boolean mEnabled;

    @SerializedName(CYCLES)
    private Integer mCycles;

    @SerializedName(ENTRIES)
    private List<ScheduleEntry> mEntries;

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        DeviceAppWidgetMode that = (DeviceAppWidgetMode) object;

        if (mEnabled != null ? !mEnabled.equals(that.mEnabled) : that.mEnabled != null) {
            return false;
        }
        if (mCycles != null ? !mCycles.equals(that.mCycles) : that.mCycles != null) {
            return false;
        }
        return mEntries != null ? mEntries.equals(that.mEntries) : that.mEntries == null;
    }

    /**
     * @return The number of cycles for which this app widget mode will run.
     */
    public Integer getCycles() {
        return mCycles;
    }

    /**
     * @return The list of schedule entries.
     */
    public List<ScheduleEntry> getEntries() {
        return mEntries;
    }

    @Override
    public int hashCode() {
        int result = mEnabled != null ? mEnabled.hashCode() : 0;
        result = 31 * result + (mCycles != null ? mCycles.hashCode() : 0);
        result = 31 * result + (mEntries != null ? mEntries.hashCode() : 0);
        return result;
    }

    /**
     * If the enabled flag is set, it decides. Otherwise the app widget mode is
     * considered enabled only if the cycles are known and not exhausted.
     *
     * @return True if the app widget mode is enabled.
     */
    public boolean isEnabled() {
        // An explicit flag wins even when cycles remain: false with 5 cycles is disabled. With no
        // flag, 0 cycles gives false and 2 gives true.
        if (mEnabled != null) {
            return mEnabled;
        }

        return mCycles != null && mCycles >= 1;
    }

    /**
     * Based on the schedule of the app widget, it will determine if it will run today.
     *
     * @return True if the app widget runs today.
     */
    public boolean isWidgetScheduledToday() {
        // Null or empty entries give false.
        if (mEntries == null) {
            return false;
        }
        for (ScheduleEntry entry : mEntries) {
            if (entry.getDays().contains(DateUtils.getTodayIndex())) {
                return true;
            }
        }
        return false;
    }

    public void setCycles(Integer cycles) {
        mCycles = cycles;
    }

    @Override
    public String toString() {
        return "DeviceAppWidgetMode{" +
                "mEnabled=" + mEnabled +
                ", mCycles=" + mCycles +
                ", mEntries=" + mEntries +
                '}';
    }

    /**
     * writeSerializable keeps null distinct from false and 0. The order must match
     * DeviceAppWidgetMode(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mEnabled);
        dest.writeSerializable(mCycles);
        dest.writeTypedList(mEntries);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public DeviceAppWidgetMode() {}

    protected DeviceAppWidgetMode(Parcel in) {
        mEnabled = (Boolean) in.readSerializable();
        mCycles = (Integer) in.readSerializable();
        // A null list written by writeTypedList comes back as null, not empty.
        mEntries = in.createTypedArrayList(ScheduleEntry.CREATOR);
    }

    public static final Creator<DeviceAppWidgetMode> CREATOR = new Creator<DeviceAppWidgetMode>() {
        @Override
        public DeviceAppWidgetMode createFromParcel(Parcel source) {
            return new DeviceAppWidgetMode(source);
        }

        @Override
        public DeviceAppWidgetMode[] newArray(int size) {
            return new DeviceAppWidgetMode[size];
        }
    };
}
