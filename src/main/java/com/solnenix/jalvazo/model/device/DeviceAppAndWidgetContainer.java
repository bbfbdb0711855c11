/*
 * Holds an app and widget pair in final fields and lets it travel in a Bundle or Intent as a
 * Parcelable. Parcel round trips go through writeToParcel and, via CREATOR, the private Parcel
 * constructor. equals and hashCode both cover the two fields, so equal pairs also hash alike and
 * work as map or set keys.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Pairs a device app with one of its widgets, so both travel together between components as a
 * Parcelable. Two containers are equal when both their apps and their widgets are equal.
 */
public final class DeviceAppAndWidgetContainer implements Parcelable {

    public static final Parcelable.Creator<DeviceAppAndWidgetContainer> CREATOR = new Parcelable.Creator<DeviceAppAndWidgetContainer>() {
        @Override
        public DeviceAppAndWidgetContainer createFromParcel(Parcel source) {
            return new DeviceAppAndWidgetContainer(source);
        }

        @Override
        public DeviceAppAndWidgetContainer[] newArray(int size) {
            return new DeviceAppAndWidgetContainer[size];
        }
    };

    public final DeviceApp app;

    public final DeviceAppWidget widget;

    public DeviceAppAndWidgetContainer(DeviceApp app, DeviceAppWidget widget) {
        this.app = app;
        this.widget = widget;
    }

    /**
     * Reads in the order writeToParcel writes: app, then widget.
     */
    private DeviceAppAndWidgetContainer(Parcel in) {
        // Each field is read with its own class's loader, so the nested Parcelable can be rebuilt;
        // a null written by writeParcelable comes back as null.
        this.app = in.readParcelable(DeviceApp.class.getClassLoader());
        this.widget = in.readParcelable(DeviceAppWidget.class.getClassLoader());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DeviceAppAndWidgetContainer that = (DeviceAppAndWidgetContainer) o;

        // Either field may be null; a null app matches only a null app, and a null widget only a
        // null widget.
        return (app != null ? app.equals(that.app) : that.app == null)
                && (widget != null ? widget.equals(that.widget) : that.widget == null);
    }

    @Override
    public int hashCode() {
        // Null counts as 0, and the app hash is multiplied by 31 before the widget hash is added;
        // for example, app hash 2 and widget hash 5 give 2 × 31 + 5 = 67.
        int result = app != null ? app.hashCode() : 0;
        result = 31 * result + (widget != null ? widget.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DeviceAppAndWidgetContainer{" +
                "app=" + app +
                ", widget=" + widget +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags are passed on to each nested write.
        dest.writeParcelable(this.app, flags);
        dest.writeParcelable(this.widget, flags);
    }
}
