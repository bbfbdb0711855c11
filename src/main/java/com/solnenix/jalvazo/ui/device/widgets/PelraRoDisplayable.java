/*
 * Item model for the widget grid: either a widget entry pairing a DeviceAppWidget with its
 * DeviceApp, or an empty placeholder with both null. Besides that fixed content it carries mutable
 * view state (device mode, selected widget, guide requests) that WidgetListAdapter copies in, and
 * the whole object can be written to and restored from a Parcel. Sorting puts placeholders last.
 */
package com.solnenix.jalvazo.ui.device.widgets;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.solnenix.jalvazo.model.device.DeviceApp;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;

public final class PelraRoDisplayable implements Comparable<PelraRoDisplayable>, Parcelable {
    public static final Creator<PelraRoDisplayable> CREATOR = new Creator<PelraRoDisplayable>() {
        @Override
        public PelraRoDisplayable createFromParcel(Parcel in) {
            return new PelraRoDisplayable(in);
        }

        @Override
        public PelraRoDisplayable[] newArray(int size) {
            return new PelraRoDisplayable[size];
        }
    };

    /**
     * 0 for a widget entry, 1 for the placeholder; the adapter picks the row layout from this
     * value.
     */
    public final int type;
    public final DeviceApp app;
    public final DeviceAppWidget widget;
    /**
     * Copies of adapter state, overwritten whenever the adapter changes it.
     */
    public String deviceMode;
    public String selectedWidgetUUID;
    public boolean guide1Requested;
    public boolean guide2Requested;

    PelraRoDisplayable() {
        this.type = 1;
        widget = null;
        app = null;
    }

    PelraRoDisplayable(@NonNull DeviceAppWidget widget, @NonNull DeviceApp app) {
        this.type = 0;
        this.widget = widget;
        this.app = app;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; booleans travel as ints,
     * nonzero meaning true.
     */
    PelraRoDisplayable(@NonNull Parcel in) {
        type = in.readInt();
        app = in.readParcelable(DeviceApp.class.getClassLoader());
        widget = in.readParcelable(DeviceAppWidget.class.getClassLoader());
        deviceMode = in.readString();
        selectedWidgetUUID = in.readString();
        guide1Requested = in.readInt() != 0;
        guide2Requested = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeParcelable(app, 0);
        dest.writeParcelable(widget, 0);
        dest.writeString(deviceMode);
        dest.writeString(selectedWidgetUUID);
        dest.writeInt(guide1Requested ? 1 : 0);
        dest.writeInt(guide2Requested ? 1 : 0);
    }

    @NonNull
    static PelraRoDisplayable createEmpty() {
        return new PelraRoDisplayable();
    }

    /**
     * A type 1 item returns 1 and an entry compared with a placeholder returns -1, so placeholders
     * sort last; entries then follow widget order, with a missing widget after a present one.
     */
    @Override
    public int compareTo(@NonNull PelraRoDisplayable o) {
        if (type == 1) {
            return 1;
        }
        if (o.type == 1) {
            return -1;
        }
        if (widget != null && o.widget != null) {
            return widget.compareTo(o.widget);
        } else if (widget == null) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public String toString() {
        return "PelraRoDisplayable{" +
                "type=" + type +
                ", app=" + app +
                ", widget=" + widget +
                ", deviceMode=" + deviceMode +
                ", selectedWidgetUUID='" + selectedWidgetUUID + '\'' +
                ", guide1Requested=" + guide1Requested +
                ", guide2Requested=" + guide2Requested +
                '}';
    }
}
