/*
 * Holds an editable copy of a schedule entry, made up of its info object, an optional id, a widget
 * id, a time string and a list of day indexes, that can be passed between Android components as a
 * Parcelable. One constructor starts from an existing ScheduleEntry and keeps its id. The other
 * starts from a ScheduleEntryInfo with no id, all day indexes from 0 to 6 and the current time
 * from TimeUtils. The setters change fields in place, and writeToParcel and the Parcel constructor
 * must keep one field order so an instance can be written and recreated.
 */
package com.solnenix.jalvazo.model.schedule;

import app.util.TimeUtils;

import android.os.Parcel;
import android.os.Parcelable;

import com.solnenix.jalvazo.model.device.ScheduleEntry;
import com.solnenix.jalvazo.ui.device.widgets.ScheduleEntryInfo;

import java.util.ArrayList;
import java.util.List;

public class ScheduleEntryEditable implements Parcelable {

    /**
     * Used by the Parcel framework to rebuild instances through the private Parcel constructor and
     * to create typed arrays.
     */
    public static final Creator<ScheduleEntryEditable> CREATOR = new Creator<ScheduleEntryEditable>() {
        @Override
        public ScheduleEntryEditable createFromParcel(Parcel in) {
            return new ScheduleEntryEditable(in);
        }

        @Override
        public ScheduleEntryEditable[] newArray(int size) {
            return new ScheduleEntryEditable[size];
        }
    };

    // ScheduleEntry fields
    private ScheduleEntryInfo mEntryInfoInfo;
    private String            mId;
    private String            mWidget_id;
    private String            mTime;
    /**
     * Set here so that the Parcel constructor has a list for readList to add into; the two public
     * constructors replace it.
     */
    private List<Integer>     mDays = new ArrayList<>();

    /**
     * Copies an existing entry
     */
    public ScheduleEntryEditable(final ScheduleEntry entry) {
        mEntryInfoInfo = entry.getScheduleEntryInfo();
        mId = entry.getId();
        mWidget_id = entry.getWidget_id();
        // The list returned by the entry is stored as it is, not rebuilt here.
        mDays = entry.getDays();
        mTime = entry.getTime();
    }

    /**
     * Creates a new entry without an id, with all days selected
     */
    public ScheduleEntryEditable(final ScheduleEntryInfo entryInfo) {
        // mId stays null here, which marks the entry as new; equals and hashCode both handle a
        // null id.
        mEntryInfoInfo = entryInfo;
        mWidget_id = entryInfo.getWidgetId();
        mDays = createDefaultDays();
        mTime = TimeUtils.getCurrentTime();
    }

    private ScheduleEntryEditable(final Parcel in) {
        mEntryInfoInfo = in.readParcelable(ScheduleEntryInfo.class.getClassLoader());
        mId = in.readString();
        mWidget_id = in.readString();
        mTime = in.readString();
        // readList adds into the empty list from the field initializer. Fields are read by
        // position, so this order must match writeToParcel.
        in.readList(mDays, Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The order is info, id, widget id, time, days, matching the Parcel constructor; changing
        // one side alone shifts every later read.
        dest.writeParcelable(mEntryInfoInfo, flags);
        dest.writeString(mId);
        dest.writeString(mWidget_id);
        dest.writeString(mTime);
        dest.writeList(mDays);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScheduleEntryEditable that = (ScheduleEntryEditable) o;

        if (!mEntryInfoInfo.equals(that.mEntryInfoInfo)) return false;
        // A null id matches only another null id, so two new entries with the same info, widget
        // id, time and days are equal.
        if (mId != null ? !mId.equals(that.mId) : that.mId != null) return false;
        if (!mWidget_id.equals(that.mWidget_id)) return false;
        if (!mTime.equals(that.mTime)) return false;
        return mDays.equals(that.mDays);
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual multiplier of 31, using 0 for a null
        // id so that equal objects get equal hashes.
        int result = mEntryInfoInfo.hashCode();
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        result = 31 * result + mWidget_id.hashCode();
        result = 31 * result + mTime.hashCode();
        result = 31 * result + mDays.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "EntryEditable{" +
                "mEntryInfoInfo=" + mEntryInfoInfo +
                ", mId='" + mId + '\'' +
                ", mWidget_id='" + mWidget_id + '\'' +
                ", mTime='" + mTime + '\'' +
                ", mDays=" + mDays +
                '}';
    }

    /**
     * Builds [0, 1, 2, 3, 4, 5, 6], one index for each of the seven days, as the all-days default
     * for new entries.
     */
    private List<Integer> createDefaultDays() {
        final List<Integer> dayList = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            dayList.add(i);
        }
        return dayList;
    }

    public ScheduleEntryInfo getEntryInfo() {
        return mEntryInfoInfo;
    }

    public String getId() {
        return mId;
    }

    public String getWidgetId() {
        return mWidget_id;
    }

    public List<Integer> getDays() {
        return mDays;
    }

    /**
     * Stores the given list itself, so later changes to that list show through getDays and in
     * equals.
     */
    public void setDays(final List<Integer> days) {
        mDays = days;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(final String time) {
        mTime = time;
    }

    public void setWidgetId(final String widgetId) {
        mWidget_id = widgetId;
    }
}
