/*
 * Holds one alarm's settings: a name, a time of day as an HH:mm:ss string, snooze and enabled
 * flags, a sound, and a list of day strings. All six fields are written to a Parcel, compared in
 * equals and hashCode, and mapped to JSON keys through the SerializedName constants. getTimeAsDate
 * and setTime(Date) share one static SimpleDateFormat and Calendar, and they hold TIME_FORMAT_LOCK
 * while using them. A string passed to setTime(String) is stored without checks, and getTimeAsDate
 * falls back to the epoch when that string cannot be parsed.
 */
package com.solnenix.jalvazo.pelraro.config.alarm;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;
import com.solnenix.jalvazo.utils.gson.GsonVersion;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Represents alarm settings.
 */
public final class AlarmSetting implements Parcelable, Serializable, GsonSerializable {
    //===============================================================================================
    // Constants
    //===============================================================================================

    /** Serial version UID constant. */
    private static final long serialVersionUID = 895141132008799101L;

    /** Enabled property name. */
    public static final String ENABLED = "enabled";

    /** Name property name. */
    public static final String NAME = "name";

    /** Snooze property name. */
    public static final String SNOOZE = "snooze";

    /** Sound property name. */
    public static final String SOUND = "sound";

    /** Time property name. */
    public static final String TIME = "time";

    /** Days of week property name. */
    public static final String DAYS_OF_WEEK = "daysofweek";

    //===============================================================================================
    // Static Fields
    //===============================================================================================

    /** Time format calendar. */
    private static final Calendar TIME_FORMAT_CALENDAR;

    /** Time format. */
    private static final SimpleDateFormat TIME_FORMAT;

    /** Time format lock object (because it's not thread safe). */
    private static final Object TIME_FORMAT_LOCK = new Object();

    //===============================================================================================
    // Static Methods
    //===============================================================================================

    /** Gets time format instance. */
    public static DateFormat getTimeFormat() {
        /* Create new instance of TIME_FORMAT, since it's not thread safe */
        return (DateFormat)TIME_FORMAT.clone();
    }

    //===============================================================================================
    // Methods
    //===============================================================================================

    @Override
    public boolean equals(final Object other) {
        // Compares all six fields and treats two nulls as equal. hashCode uses the same fields, so
        // equal settings hash alike.
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        final AlarmSetting otherSetting = (AlarmSetting)other;
        if (mDaysOfWeek == null) {
            if (otherSetting.mDaysOfWeek != null) {
                return false;
            }
        } else if (!mDaysOfWeek.equals(otherSetting.mDaysOfWeek)) {
            return false;
        }
        if (mEnabled != otherSetting.mEnabled) {
            return false;
        }
        if (mName == null) {
            if (otherSetting.mName != null) {
                return false;
            }
        } else if (!mName.equals(otherSetting.mName)) {
            return false;
        }
        if (mSnooze != otherSetting.mSnooze) {
            return false;
        }
        if (mSound == null) {
            if (otherSetting.mSound != null) {
                return false;
            }
        } else if (!mSound.equals(otherSetting.mSound)) {
            return false;
        }
        if (mTime == null) {
            return otherSetting.mTime == null;
        } else {
            return mTime.equals(otherSetting.mTime);
        }
    }

    /** Gets days of week. */
    public List<String> getDaysOfWeek() {
        // Returns the stored list itself, so changes made by the caller alter this setting, its
        // equality and its hash.
        return mDaysOfWeek;
    }

    /** Gets name. */
    public String getName() {
        return mName;
    }

    /** Gets sound. */
    public String getSound() {
        return mSound;
    }

    /** Gets time. */
    public String getTime() {
        return mTime;
    }

    /** Gets time as a Date object. */
    public Date getTimeAsDate() {
        // A missing time reads as the epoch instant rather than null.
        if (mTime == null) {
            return new Date(0); // Return Epoch time
        }
        Date result;
        synchronized (TIME_FORMAT_LOCK) {
            try {
                // Parsing HH:mm:ss sets only the time of day, so 07:30:00 yields 07:30 on 1
                // January 1970 in the default time zone.
                result = TIME_FORMAT.parse(mTime);
            } catch (final ParseException parseException) {
                // Text that does not fit the pattern also falls back to the epoch, however it was
                // stored.
                result = new Date(0); // Return Epoch time
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination over the fields that equals compares. 1231 and
        // 1237 are the values Boolean.hashCode gives for true and false.
        int result = 1;
        result = 31 * result + (mDaysOfWeek == null ? 0 : mDaysOfWeek.hashCode());
        result = 31 * result + (mEnabled ? 1231 : 1237);
        result = 31 * result + (mName == null ? 0 : mName.hashCode());
        result = 31 * result + (mSnooze ? 1231 : 1237);
        result = 31 * result + (mSound == null ? 0 : mSound.hashCode());
        result = 31 * result + (mTime == null ? 0 : mTime.hashCode());
        return result;
    }

    /** Gets if is enabled. */
    public boolean isEnabled() {
        return mEnabled;
    }

    /** Gets if is snooze. */
    public boolean isSnooze() {
        return mSnooze;
    }

    /**
     * Sets days of week.
     *
     * @param value Days of week.
     */
    public void setDaysOfWeek(final List<String> value) {
        // Stored by reference, not copied.
        mDaysOfWeek = value;
    }

    /** Sets if is enabled. */
    public void setEnabled(final boolean value) {
        mEnabled = value;
    }

    /** Sets name. */
    public void setName(final String value) {
        mName = value;
    }

    /** Sets if is snooze. */
    public void setSnooze(final boolean value) {
        mSnooze = value;
    }

    /** Sets sound. */
    public void setSound(final String value) {
        mSound = value;
    }

    /**
     * Sets time as a String object.
     *
     * @param value Time string.
     */
    public void setTime(final String value) {
        // The value is not validated, and getTimeAsDate copes with text that does not fit
        // HH:mm:ss.
        mTime = value;
    }

    @Override
    public String toString() {
        return "AlarmSetting [mName=" + mName + ", mTime=" + mTime + ", mSnooze=" + mSnooze
                + ", mEnabled=" + mEnabled + ", mSound=" + mSound + ", mDaysOfWeek="
                + mDaysOfWeek + "]";
    }

    //===============================================================================================
    // Parcelable Implementation
    //===============================================================================================

    /** Parcelable creator. */
    public static final Parcelable.Creator<AlarmSetting> CREATOR = new Parcelable.Creator<AlarmSetting>() {
        @Override
        public AlarmSetting createFromParcel(final Parcel in) {
            // Delegates to the private Parcel constructor, which reads the fields in the order
            // writeToParcel writes them.
            return new AlarmSetting(in);
        }

        @Override
        public AlarmSetting[] newArray(final int size) {
            return new AlarmSetting[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // The field order here must match the private constructor exactly: name, time, snooze,
        // enabled, sound, days. Booleans travel as the ints 1 and 0.
        parcel.writeString(mName);
        parcel.writeString(mTime);
        parcel.writeInt(mSnooze ? 1 : 0);
        parcel.writeInt(mEnabled ? 1 : 0);
        parcel.writeString(mSound);
        // A null list is written as a marker that createStringArrayList reads back as null.
        parcel.writeStringList(mDaysOfWeek);
    }

    //===============================================================================================
    // Constructors
    //===============================================================================================

    /** Creates new Alarm settings instance. */
    public AlarmSetting() {
    }

    //===============================================================================================
    // Methods
    //===============================================================================================

    /** Sets time. */
    public void setTime(final Date value) {
        // A null date stores midnight.
        if (value == null) {
            setTime("00:00:00");
            return;
        }
        synchronized (TIME_FORMAT_LOCK) {
            // The shared calendar is mutated, so it is used only while the lock is held.
            final Calendar calendar = TIME_FORMAT_CALENDAR;
            calendar.setTime(value);
            // Seconds are zeroed before formatting, so 14:05:47 is stored as 14:05:00.
            calendar.set(Calendar.SECOND, 0);
            setTime(TIME_FORMAT.format(calendar.getTime()));
        }
    }

    //===============================================================================================
    // Private Constructors
    //===============================================================================================

    /**
     * Creates new Alarm settings instance.
     *
     * @param in Parcel object.
     */
    private AlarmSetting(final Parcel in) {
        this.mName = in.readString();
        this.mTime = in.readString();
        // Any non-zero int reads as true, matching the 1 or 0 that was written.
        this.mSnooze = in.readInt() != 0;
        this.mEnabled = in.readInt() != 0;
        this.mSound = in.readString();
        this.mDaysOfWeek = in.createStringArrayList();
    }

    //===============================================================================================
    // Static Constructors
    //===============================================================================================

    static {
        // Locale.US fixes the digits and pattern symbols independently of the device locale. Both
        // objects use the default time zone, so stored times are local times of day.
        TIME_FORMAT_CALENDAR = Calendar.getInstance(Locale.US);
        TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.US);
    }

    //===============================================================================================
    // Fields
    //===============================================================================================

    @GsonVersion(0)
    @SerializedName(NAME)
    private String mName;

    /**
     * Stored as HH:mm:ss text. setTime(Date) always writes 00 for the seconds.
     */
    @SerializedName(TIME)
    private String mTime;

    @SerializedName(SNOOZE)
    private boolean mSnooze;

    @SerializedName(ENABLED)
    private boolean mEnabled;

    @SerializedName(SOUND)
    private String mSound;

    /**
     * Written under the JSON key daysofweek. null is allowed, and equals, hashCode and the parcel
     * methods all accept it.
     */
    @SerializedName(DAYS_OF_WEEK)
    private List<String> mDaysOfWeek;
}
