/*
 * An alarm setting: armed flag, snooze, sound name, time string, radio flag and a list of weekday
 * numbers. It can be saved as JSON through Gson under the keys declared below, sent between
 * Android components as a Parcelable, and ordered by its time. The time is held as a string; the
 * Date-based setter and getTimeAsDate convert through TimeUtils under a shared lock. Equality and
 * hashing cover all six fields.
 */
package com.solnenix.jalvazo.pelraro.config.alarms;

import app.util.TimeUtils;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class AlarmEntry implements Parcelable, GsonSerializable, Comparable<AlarmEntry> {
    /**
     * Shared by all instances so that the TimeUtils calls in getTimeAsDate and setTime(Date) never
     * run at the same time.
     */
    private static final Object TIME_FORMAT_LOCK = new Object();

    /**
     * Stored by setTime(Date) when it is given null.
     */
    private static final String DEFAULT_TIME_VALUE = "08:00:00";

    /**
     * Gson uses these strings as the JSON key names for the fields below; TIME is public so other
     * classes can refer to the same key.
     */
    private static final String ARMED = "armed";
    private static final String SNOOZE = "snooze";
    private static final String SOUND = "sound";
    public static final String TIME = "time";
    private static final String WITH_RADIO = "withRadio";
    private static final String DAYS_OF_WEEK = "daysofweek";

    @SerializedName(ARMED)
    private boolean mArmed;

    @SerializedName(SNOOZE)
    private boolean mSnooze;

    @SerializedName(SOUND)
    private String mSound;

    @SerializedName(TIME)
    private String mTime;

    @SerializedName(WITH_RADIO)
    private boolean mWithRadio;

    @SerializedName(DAYS_OF_WEEK)
    private List<Integer> mDaysOfWeek = new ArrayList<>();

    /**
     * Defaults for a new alarm: armed, snooze on, sound "alarm1", the current time, no radio, and
     * no repeat days.
     */
    AlarmEntry() {
        setArmed(true);
        setSnooze(true);
        setSound("alarm1");
        setTime(new Date());
        setWithRadio(false);
    }

    /**
     * Keeps a reference to the given daysOfWeek list rather than copying it, so later changes by
     * the caller show up in this entry.
     */
    public AlarmEntry(boolean isArmed, boolean isSnooze, String sound, String time, boolean isWithRadio,
               List<Integer> daysOfWeek) {
        mArmed = isArmed;
        mSnooze = isSnooze;
        mSound = sound;
        mTime = time;
        mWithRadio = isWithRadio;
        mDaysOfWeek = daysOfWeek;
    }

    /**
     * Must read fields in the same order and with the same types that writeToParcel writes them.
     */
    private AlarmEntry(Parcel in) {
        mArmed = in.readByte() != 0;
        mSnooze = in.readByte() != 0;
        mSound = in.readString();
        mTime = in.readString();
        mWithRadio = in.readByte() != 0;
        // readList adds the values to the empty list created by the field initializer, which has
        // already run before this body.
        in.readList(mDaysOfWeek, Integer.class.getClassLoader());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AlarmEntry that = (AlarmEntry) o;

        if (mArmed != that.mArmed) {
            return false;
        }
        if (mSnooze != that.mSnooze) {
            return false;
        }
        if (mWithRadio != that.mWithRadio) {
            return false;
        }
        if (mSound != null ? !mSound.equals(that.mSound) : that.mSound != null) {
            return false;
        }
        if (mTime != null ? !mTime.equals(that.mTime) : that.mTime != null) {
            return false;
        }
        // Lists are equal when they hold the same day values in the same order, so [1, 3] and [3,
        // 1] make two entries unequal.
        return mDaysOfWeek != null ? mDaysOfWeek.equals(that.mDaysOfWeek) : that.mDaysOfWeek == null;
    }

    /**
     * Orders entries by their parsed time only, so two entries with the same time but different
     * sounds compare as 0 even though equals returns false.
     */
    @Override
    public int compareTo(AlarmEntry another) {
        Date anotherTime = TimeUtils.parseTime(another.getTime());
        Date thisTime = TimeUtils.parseTime(getTime());
        return thisTime.compareTo(anotherTime);
    }

    public List<Integer> getDaysOfWeek() {
        return mDaysOfWeek;
    }

    public String getSound() {
        return mSound;
    }

    public String getTime() {
        return mTime;
    }

    /**
     * A null time gives the epoch Date instead of being passed to the parser.
     */
    public Date getTimeAsDate() {
        if (mTime == null) {
            return new Date(0);
        }

        synchronized (TIME_FORMAT_LOCK) {
            return TimeUtils.parseTime(mTime);
        }
    }

    /**
     * Uses the same six fields as equals, so entries that are equal always have the same hash.
     */
    @Override
    public int hashCode() {
        int result = mArmed ? 1 : 0;
        result = 31 * result + (mSnooze ? 1 : 0);
        result = 31 * result + (mSound != null ? mSound.hashCode() : 0);
        result = 31 * result + (mTime != null ? mTime.hashCode() : 0);
        result = 31 * result + (mWithRadio ? 1 : 0);
        result = 31 * result + (mDaysOfWeek != null ? mDaysOfWeek.hashCode() : 0);
        return result;
    }

    public boolean isArmed() {
        return mArmed;
    }

    public boolean isSnooze() {
        return mSnooze;
    }

    public boolean isWithRadio() {
        return mWithRadio;
    }

    void setArmed(boolean armed) {
        mArmed = armed;
    }

    void setDaysOfWeek(List<Integer> daysOfWeek) {
        mDaysOfWeek = daysOfWeek;
    }

    public void setSnooze(boolean snooze) {
        mSnooze = snooze;
    }

    public void setSound(String sound) {
        mSound = sound;
    }

    public void setTime(String time) {
        mTime = time;
    }

    /**
     * Formats the Date into the stored time string; a null Date stores the default time instead.
     */
    public void setTime(Date timeAsDate) {
        if (timeAsDate == null) {
            mTime = DEFAULT_TIME_VALUE;
            return;
        }

        synchronized (TIME_FORMAT_LOCK) {
            mTime = TimeUtils.formatTime(timeAsDate);
        }
    }

    void setWithRadio(boolean withRadio) {
        mWithRadio = withRadio;
    }

    @Override
    public String toString() {
        return "AlarmEntry{" +
                "mArmed=" + mArmed +
                ", mSnooze=" + mSnooze +
                ", mSound='" + mSound + '\'' +
                ", mTime='" + mTime + '\'' +
                ", mWithRadio=" + mWithRadio +
                ", mDaysOfWeek=" + mDaysOfWeek +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as single bytes, 1 or 0. The field order must match the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mArmed ? 1 : 0));
        dest.writeByte((byte) (mSnooze ? 1 : 0));
        dest.writeString(mSound);
        dest.writeString(mTime);
        dest.writeByte((byte) (mWithRadio ? 1 : 0));
        dest.writeList(mDaysOfWeek);
    }

    public static final Creator<AlarmEntry> CREATOR = new Creator<AlarmEntry>() {
        @Override
        public AlarmEntry createFromParcel(Parcel in) {
            return new AlarmEntry(in);
        }

        @Override
        public AlarmEntry[] newArray(int size) {
            return new AlarmEntry[size];
        }
    };
}
