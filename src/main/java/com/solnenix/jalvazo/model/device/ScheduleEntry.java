/*
 * Represents one scheduled item, with an id, a widget id, a time string and a list of day numbers.
 * It can be loaded from JSON by Gson, built from a ScheduleEntryEditable or rebuilt from a Parcel.
 * Only those four fields travel through the Parcel, in the order writeToParcel sets; the attached
 * ScheduleEntryInfo does not. compareTo orders entries by parsing their time strings through
 * TimeUtils.parseTime.
 */
package com.solnenix.jalvazo.model.device;

import app.util.TimeUtils;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.model.schedule.ScheduleEntryEditable;
import com.solnenix.jalvazo.ui.device.widgets.ScheduleEntryInfo;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScheduleEntry implements GsonSerializable, Parcelable, Comparable<ScheduleEntry> {
    public static final Creator<ScheduleEntry> CREATOR = new Creator<ScheduleEntry>() {
        @Override
        public ScheduleEntry createFromParcel(final Parcel in) {
            return new ScheduleEntry(in);
        }

        @Override
        public ScheduleEntry[] newArray(final int size) {
            return new ScheduleEntry[size];
        }
    };
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_WIDGET_ID = "widget_id";
    private static final String JSON_KEY_TIME = "time";
    private static final String JSON_KEY_DAYS = "days";
    private ScheduleEntryInfo mScheduleEntryInfo;
    /**
     * Starts as an empty ArrayList so the Parcel constructor's readList has a list to append into.
     */
    @SerializedName(JSON_KEY_DAYS)
    private List<Integer> mDays = new ArrayList<>();
    @SerializedName(JSON_KEY_ID)
    private String mId;
    @SerializedName(JSON_KEY_WIDGET_ID)
    private String mWidget_id;
    @SerializedName(JSON_KEY_TIME)
    private String mTime;

    /**
     * Copies the four persisted values; the days field takes the exact list getDays returns rather
     * than a new one.
     */
    public ScheduleEntry(ScheduleEntryEditable scheduleEntryEditable) {
        mId = scheduleEntryEditable.getId();
        mWidget_id = scheduleEntryEditable.getWidgetId();
        mTime = scheduleEntryEditable.getTime();
        mDays = scheduleEntryEditable.getDays();
    }

    /**
     * Reads the id, widget id, time and then the days, matching writeToParcel; readList adds to
     * the existing mDays list.
     */
    private ScheduleEntry(final Parcel in) {
        mId = in.readString();
        mWidget_id = in.readString();
        mTime = in.readString();
        in.readList(mDays, Integer.class.getClassLoader());
    }

    /**
     * Returns the live list, so a caller's edits change this entry and its hashCode.
     */
    public List<Integer> getDays() {
        return mDays;
    }

    public String getId() {
        return mId;
    }

    public ScheduleEntryInfo getScheduleEntryInfo() {
        return mScheduleEntryInfo;
    }

    public String getTime() {
        return mTime;
    }

    public String getWidget_id() {
        return mWidget_id;
    }

    public void setId(final String id) {
        mId = id;
    }

    public void setScheduleEntryInfo(final ScheduleEntryInfo scheduleEntryInfo) {
        mScheduleEntryInfo = scheduleEntryInfo;
    }

    public void setTime(final String time) {
        mTime = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "ScheduleEntry{" +
                "mScheduleEntryInfo=" + mScheduleEntryInfo +
                ", mId='" + mId + '\'' +
                ", mWidget_id='" + mWidget_id + '\'' +
                ", mTime='" + mTime + '\'' +
                ", mDays=" + mDays +
                '}';
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mId);
        dest.writeString(mWidget_id);
        dest.writeString(mTime);
        dest.writeList(mDays);
    }

    /**
     * Parses both time strings with TimeUtils.parseTime and compares the resulting Dates, so the
     * entry with the earlier parsed time sorts first.
     */
    @Override
    public int compareTo(final ScheduleEntry another) {
        final Date anotherDate = TimeUtils.parseTime(another.getTime());
        final Date date = TimeUtils.parseTime(getTime());
        return date.compareTo(anotherDate);
    }

    @Override
    public int hashCode() {
        int result = mScheduleEntryInfo != null ? mScheduleEntryInfo.hashCode() : 0;
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        result = 31 * result + (mWidget_id != null ? mWidget_id.hashCode() : 0);
        result = 31 * result + (mTime != null ? mTime.hashCode() : 0);
        result = 31 * result + mDays.hashCode();
        return result;
    }

    /**
     * Compares all five fields, including the unparcelled mScheduleEntryInfo, and compares the
     * days lists element by element.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ScheduleEntry that = (ScheduleEntry) o;

        if (mScheduleEntryInfo != null ? !mScheduleEntryInfo.equals(that.mScheduleEntryInfo) : that.mScheduleEntryInfo != null)
            return false;
        if (mId != null ? !mId.equals(that.mId) : that.mId != null) return false;
        if (mWidget_id != null ? !mWidget_id.equals(that.mWidget_id) : that.mWidget_id != null)
            return false;
        if (mTime != null ? !mTime.equals(that.mTime) : that.mTime != null) return false;
        return mDays.equals(that.mDays);
    }
}
