/*
 * Pairs a store app with the device-side install state for it, so both travel together into a list
 * row and through a Parcel. The state stays null after the public constructor until setAppState
 * fills it. equals and hashCode compare both fields and treat null as a value, so two holders with
 * the same app and no state are equal. The Parcel form writes the app and then the state, and the
 * private constructor reads them back in that same order.
 */
package com.solnenix.jalvazo.ui.store;

import android.os.Parcel;
import android.os.Parcelable;

import com.solnenix.jalvazo.model.device.DeviceAppState;
import com.solnenix.jalvazo.model.store.StoreApp;

public final class StoreAppDisplayable implements Parcelable {

    private StoreApp app;
    private DeviceAppState appState;

    public StoreApp getApp() {
        return app;
    }

    public DeviceAppState getAppState() {
        return appState;
    }

    public void setApp(final StoreApp app) {
        this.app = app;
    }

    public void setAppState(final DeviceAppState appState) {
        this.appState = appState;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final StoreAppDisplayable that = (StoreAppDisplayable)o;

        // A null app matches only another null app; the state check below follows the same rule.
        if (app != null ? !app.equals(that.app) : that.app != null) {
            return false;
        }
        if (appState != null ? !appState.equals(that.appState) : that.appState != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Null fields hash as 0, so a holder with an app and no state hashes to 31 times the app's
        // hash.
        int result = app != null ? app.hashCode() : 0;
        result = 31 * result + (appState != null ? appState.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "StoreAppDisplayable{" +
                "mApp=" + app +
                ", mAppState=" + appState +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // This order must match the reads in the private constructor; swapping it would put the
        // state's bytes into the app field.
        dest.writeParcelable(this.app, 0);
        dest.writeParcelable(this.appState, 0);
    }

    public StoreAppDisplayable(final StoreApp app) {
        this.app = app;
    }

    private StoreAppDisplayable(final Parcel in) {
        // Each read passes the class loader of its own type so the Parcel can rebuild that class.
        this.app = in.readParcelable(StoreApp.class.getClassLoader());
        this.appState = in.readParcelable(DeviceAppState.class.getClassLoader());
    }

    public static final Creator<StoreAppDisplayable> CREATOR = new Creator<StoreAppDisplayable>() {
        @Override
        public StoreAppDisplayable createFromParcel(final Parcel source) {
            return new StoreAppDisplayable(source);
        }

        @Override
        public StoreAppDisplayable[] newArray(final int size) {
            return new StoreAppDisplayable[size];
        }
    };
}
