/*
 * Carries a widget's uuid, package name, app title and icon URL, read once from a
 * PelraRoDisplayable and passed between Android components as a Parcelable. The Parcel constructor
 * and writeToParcel must keep the same field order, and Android rebuilds instances through
 * CREATOR. Only iconUrl can change after construction.
 */
package com.solnenix.jalvazo.ui.device.widgets;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * What a schedule shows of a widget: the widget's uuid (which schedule entries name as their
 * widget id), its package, and the title and icon of its app. The icon URL starts as the app's
 * icon and may be replaced by a full URL through setIconUrl.
 */
public final class ScheduleEntryInfo implements Parcelable {
    /**
     * Android looks this static field up by name when it unparcels the class; newArray returns a
     * typed array whose slots are all null.
     */
    public static final Creator<ScheduleEntryInfo> CREATOR = new Creator<ScheduleEntryInfo>() {
        @Override
        public ScheduleEntryInfo createFromParcel(Parcel in) {
            return new ScheduleEntryInfo(in);
        }

        @Override
        public ScheduleEntryInfo[] newArray(int size) {
            return new ScheduleEntryInfo[size];
        }
    };

    private final String widgetId;
    private final String packageName;
    private final String title;
    private String iconUrl;

    /**
     * Copies four values out of the displayable once; later changes to that widget or app are not
     * reflected here.
     */
    public ScheduleEntryInfo(@NonNull PelraRoDisplayable displayable) {
        this.widgetId = displayable.widget.getUuid();
        this.packageName = displayable.widget.getPackageName();
        this.title = displayable.app.getTitle();
        this.iconUrl = displayable.app.getIcon();
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private ScheduleEntryInfo(@NonNull Parcel in) {
        // Each read returns the next string written, so swapping two of these lines would put one
        // field's value into another. A string written as null comes back as null.
        widgetId = in.readString();
        packageName = in.readString();
        title = in.readString();
        iconUrl = in.readString();
    }

    public String getWidgetId() {
        return widgetId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Changing the URL also changes the results of equals and hashCode, because both include
     * iconUrl.
     */
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScheduleEntryInfo that = (ScheduleEntryInfo) o;

        // Fields are compared null-safely, with two nulls counting as equal. All four fields must
        // match, the icon URL included.
        if (widgetId != null ? !widgetId.equals(that.widgetId) : that.widgetId != null) return false;
        if (packageName != null ? !packageName.equals(that.packageName) : that.packageName != null) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        return iconUrl != null ? iconUrl.equals(that.iconUrl) : that.iconUrl == null;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, multiplying by 31 at each step and
        // using 0 for a null field, so equal objects get equal hashes.
        int result = widgetId != null ? widgetId.hashCode() : 0;
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (iconUrl != null ? iconUrl.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ScheduleEntryInfo{" +
                "widgetId='" + widgetId + '\'' +
                ", packageName='" + packageName + '\'' +
                ", title='" + title + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // This order is the contract with the Parcel constructor.
        dest.writeString(widgetId);
        dest.writeString(packageName);
        dest.writeString(title);
        dest.writeString(iconUrl);
    }
}
