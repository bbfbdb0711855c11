/*
 * Models a device schedule as a list of ScheduleEntry items plus a nested ScheduleSound setting;
 * Gson can read each from JSON, and each can be passed between Android components as a Parcel.
 * Schedule writes its list with writeTypedList and its sound with writeParcelable. The Parcel
 * constructor must read them back in that same order, using ScheduleEntry.CREATOR and
 * ScheduleSound's class loader. ScheduleSound packs its three-state on flag into one byte. Both
 * classes define equals and hashCode over every field they serialize.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.util.List;

public class Schedule implements GsonSerializable, Parcelable {

    /**
     * This is the entry point Android uses to rebuild a Schedule; it delegates to the protected
     * Parcel constructor.
     */
    public static final Creator<Schedule> CREATOR = new Creator<Schedule>() {
        @Override
        public Schedule createFromParcel(final Parcel in) {
            return new Schedule(in);
        }

        @Override
        public Schedule[] newArray(final int size) {
            return new Schedule[size];
        }
    };
    private static final String JSON_KEY_ENTRIES = "entries";
    private static final String JSON_KEY_SOUND = "sound";
    @SerializedName(JSON_KEY_ENTRIES)
    private List<ScheduleEntry> mScheduleEntries;
    @SerializedName(JSON_KEY_SOUND)
    private ScheduleSound mScheduleSound;

    /**
     * Order matters here: the entry list is read first and the sound second, mirroring
     * writeToParcel.
     */
    protected Schedule(final Parcel in) {
        mScheduleEntries = in.createTypedArrayList(ScheduleEntry.CREATOR);

        mScheduleSound = in.readParcelable(ScheduleSound.class.getClassLoader());
    }

    /**
     * Returns the field itself, so any change a caller makes to the list shows up in this
     * Schedule.
     */
    public List<ScheduleEntry> getSchedule() {
        return mScheduleEntries;
    }

    public ScheduleSound getScheduleSound() {
        return mScheduleSound;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Schedule{" +
                "mScheduleEntries=" + mScheduleEntries +
                ", mScheduleSound=" + mScheduleSound +
                '}';
    }

    /**
     * writeParcelable records the sound's class name ahead of its data, which is why the reader
     * needs a class loader; a null sound is written and read back as null.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeTypedList(mScheduleEntries);

        dest.writeParcelable(mScheduleSound, flags);
    }

    @Override
    public int hashCode() {
        int result = mScheduleEntries != null ? mScheduleEntries.hashCode() : 0;
        result = 31 * result + (mScheduleSound != null ? mScheduleSound.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Schedule schedule = (Schedule) o;

        if (mScheduleEntries != null ? !mScheduleEntries.equals(schedule.mScheduleEntries) : schedule.mScheduleEntries != null)
            return false;
        return mScheduleSound != null ? mScheduleSound.equals(schedule.mScheduleSound) : schedule.mScheduleSound == null;
    }

    /**
     * Sound setting for a schedule, with an id, a category and a nullable on flag in which null is
     * kept distinct from false.
     */
    public static class ScheduleSound
            implements GsonSerializable, Parcelable {
        @SuppressWarnings("WeakerAccess")
        public static final Creator<ScheduleSound> CREATOR = new Creator<ScheduleSound>() {
            @Override
            public ScheduleSound createFromParcel(final Parcel in) {
                return new ScheduleSound(in);
            }

            @Override
            public ScheduleSound[] newArray(final int size) {
                return new ScheduleSound[size];
            }
        };

        private static final String JSON_KEY_ID = "id";
        private static final String JSON_KEY_SOUND_ON = "sound_on";
        private static final String JSON_KEY_CATEGORY = "category";
        @SerializedName(JSON_KEY_ID)
        private String mId;
        @SerializedName(JSON_KEY_SOUND_ON)
        private Boolean mIsOn;
        @SerializedName(JSON_KEY_CATEGORY)
        private String mCategory;

        protected ScheduleSound(final Parcel in) {
            mId = in.readString();

            // 0 = null, 1 = true, anything else = false
            final byte tmpMShowingTime = in.readByte();
            mIsOn = tmpMShowingTime == 0 ? null : tmpMShowingTime == 1;

            mCategory = in.readString();
        }

        public String getCategory() {
            return mCategory;
        }

        public void setCategory(final String category) {
            mCategory = category;
        }

        public String getId() {
            return mId;
        }

        /**
         * Turns a null id into an empty string, so ids set here are never null; ids rebuilt by the
         * Parcel constructor can still be null, because readString returns null for a null string.
         */
        public void setId(final String id) {
            mId = id == null ? "" : id;
        }

        public Boolean isOn() {
            return mIsOn;
        }

        public void setIsOn(final Boolean isOn) {
            mIsOn = isOn;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "ScheduleSound{" +
                    "mId='" + mId + '\'' +
                    ", mIsOn=" + mIsOn +
                    ", mCategory='" + mCategory + '\'' +
                    '}';
        }

        @Override
        public void writeToParcel(final Parcel dest, final int i) {
            dest.writeString(mId);

            // Encodes the Boolean into one byte: null as 0, true as 1 and false as 2. For example,
            // mIsOn = false writes 2, which the Parcel constructor reads back as false because it
            // is neither 0 nor 1.
            dest.writeByte((byte) (mIsOn == null ? 0 : mIsOn ? 1 : 2));

            dest.writeString(mCategory);
        }

        @Override
        public int hashCode() {
            int result = mId != null ? mId.hashCode() : 0;
            result = 31 * result + (mIsOn != null ? mIsOn.hashCode() : 0);
            result = 31 * result + (mCategory != null ? mCategory.hashCode() : 0);
            return result;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final ScheduleSound that = (ScheduleSound) o;

            if (mId != null ? !mId.equals(that.mId) : that.mId != null) return false;
            if (mIsOn != null ? !mIsOn.equals(that.mIsOn) : that.mIsOn != null) return false;
            return mCategory != null ? mCategory.equals(that.mCategory) : that.mCategory == null;
        }
    }
}
