/*
 * Bundles a device's full status report into one object: general info, battery, display,
 * screensaver, audio, wifi, bluetooth, memory, clock, privacy, the app list and GUI status
 * indicators. Each section sits under its own JSON key for Gson and is its own Parcelable. equals
 * and hashCode cover all twelve sections, and writeToParcel and the parcel constructor walk them
 * in one fixed order, status indicators last. Only apps, bluetooth, display, screensaver and
 * status indicators have setters; the other sections are filled by Gson or from a Parcel.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.util.List;
import java.util.Objects;

public final class DeviceInfo implements Parcelable, GsonSerializable {
    private static final String JSON_KEY_INFO = "info";
    private static final String JSON_KEY_BATTERY = "battery";
    private static final String JSON_KEY_DISPLAY = "display";
    private static final String JSON_KEY_SCREENSAVER = "screensaver";
    private static final String JSON_KEY_AUDIO = "audio";
    private static final String JSON_KEY_WIFI = "wifi";
    private static final String JSON_KEY_BLUETOOTH = "bluetooth";
    private static final String JSON_KEY_MEMORY = "memory";
    private static final String JSON_KEY_CLOCK = "clock";
    private static final String JSON_KEY_PRIVACY = "privacy";
    private static final String JSON_KEY_APPS = "apps";
    /**
     * Unlike the other keys this one is camelCase, so the JSON must use exactly this spelling for
     * the indicators to be read.
     */
    private static final String JSON_STATUS_INDICATORS = "guiStatusIndicators";

    @SerializedName(JSON_KEY_INFO)
    private DeviceInfoInfo mInfo;

    @SerializedName(JSON_KEY_BATTERY)
    private DeviceInfoBattery mBattery;

    @SerializedName(JSON_KEY_DISPLAY)
    private DeviceInfoDisplay mDisplay;

    @SerializedName(JSON_KEY_SCREENSAVER)
    private DeviceInfoScreensaver mScreensaver;

    @SerializedName(JSON_KEY_AUDIO)
    private DeviceInfoAudio mAudio;

    @SerializedName(JSON_KEY_WIFI)
    private DeviceInfoWifi mWifi;

    @SerializedName(JSON_KEY_BLUETOOTH)
    private DeviceInfoBluetooth mBluetooth;

    @SerializedName(JSON_KEY_MEMORY)
    private DeviceInfoMemory mMemory;

    @SerializedName(JSON_KEY_CLOCK)
    private DeviceInfoClock mClock;

    @SerializedName(JSON_KEY_PRIVACY)
    private DevicePrivacy mPrivacy;

    @SerializedName(JSON_KEY_APPS)
    private List<DeviceApp> mApps;

    @SerializedName(JSON_STATUS_INDICATORS)
    private DeviceGuiStatusIndicators mGuiStatusIndicators;

    /**
     * Compares every section with Objects.equals, so two reports match only when each nested
     * object's own equals agrees; a null section matches only another null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceInfo)) return false;
        DeviceInfo that = (DeviceInfo) o;
        return Objects.equals(mGuiStatusIndicators, that.mGuiStatusIndicators) &&
                Objects.equals(mInfo, that.mInfo) &&
                Objects.equals(mBattery, that.mBattery) &&
                Objects.equals(mDisplay, that.mDisplay) &&
                Objects.equals(mScreensaver, that.mScreensaver) &&
                Objects.equals(mAudio, that.mAudio) &&
                Objects.equals(mWifi, that.mWifi) &&
                Objects.equals(mBluetooth, that.mBluetooth) &&
                Objects.equals(mMemory, that.mMemory) &&
                Objects.equals(mClock, that.mClock) &&
                Objects.equals(mPrivacy, that.mPrivacy) &&
                Objects.equals(mApps, that.mApps);
    }

    /**
     * @return A list with the apps currently on the device.
     */
    public List<DeviceApp> getApps() {
        return mApps;
    }

    public DeviceInfoAudio getAudio() {
        return mAudio;
    }

    public DeviceInfoBattery getBattery() {
        return mBattery;
    }

    public DeviceInfoBluetooth getBluetooth() {
        return mBluetooth;
    }

    public DeviceInfoClock getClock() {
        return mClock;
    }

    public DeviceInfoDisplay getDisplay() {
        return mDisplay;
    }

    public DeviceGuiStatusIndicators getGuiStatusIndicators() { return mGuiStatusIndicators; }

    public DeviceInfoInfo getInfo() {
        return mInfo;
    }

    public DeviceInfoMemory getMemory() {
        return mMemory;
    }

    public DevicePrivacy getPrivacy() {
        return mPrivacy;
    }

    public DeviceInfoScreensaver getScreensaver() {
        return mScreensaver;
    }

    public DeviceInfoWifi getWifi() {
        return mWifi;
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve fields as equals, so equal reports get equal hashes.
        return Objects.hash(mGuiStatusIndicators, mInfo, mBattery, mDisplay, mScreensaver, mAudio,
                mWifi, mBluetooth, mMemory, mClock, mPrivacy, mApps);
    }

    public void setApps(List<DeviceApp> apps) {
        mApps = apps;
    }

    public void setBluetooth(DeviceInfoBluetooth bluetooth) {
        mBluetooth = bluetooth;
    }

    public void setDisplay(DeviceInfoDisplay display) {
        mDisplay = display;
    }

    public void setGuiStatusIndicators(DeviceGuiStatusIndicators guiStatusIndicators) {
        mGuiStatusIndicators = guiStatusIndicators;
    }

    public void setScreensaver(DeviceInfoScreensaver screensaver) {
        mScreensaver = screensaver;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "mGuiStatusIndicators=" + mGuiStatusIndicators +
                ", mInfo=" + mInfo +
                ", mBattery=" + mBattery +
                ", mDisplay=" + mDisplay +
                ", mScreensaver=" + mScreensaver +
                ", mAudio=" + mAudio +
                ", mWifi=" + mWifi +
                ", mBluetooth=" + mBluetooth +
                ", mMemory=" + mMemory +
                ", mClock=" + mClock +
                ", mPrivacy=" + mPrivacy +
                ", mApps=" + mApps +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable stores each section's class name so the reader can rebuild it, and the
        // nested writes get 0 instead of the incoming flags. This order is shared with
        // DeviceInfo(Parcel): moving a line here without moving its read there shifts every later
        // field.
        dest.writeParcelable(mInfo, 0);
        dest.writeParcelable(mBattery, 0);
        dest.writeParcelable(mDisplay, 0);
        dest.writeParcelable(mScreensaver, 0);
        dest.writeParcelable(mAudio, 0);
        dest.writeParcelable(mWifi, 0);
        dest.writeParcelable(mBluetooth, 0);
        dest.writeParcelable(mMemory, 0);
        dest.writeParcelable(mClock, 0);
        dest.writeParcelable(mPrivacy, 0);
        // The app list is written as a typed list without class names, so it is read back with
        // DeviceApp.CREATOR rather than readParcelable.
        dest.writeTypedList(mApps);
        // Comes after the apps in both methods, so a new section must be added at the same spot on
        // both sides.
        dest.writeParcelable(mGuiStatusIndicators, 0);
    }

    /**
     * Gson can use this constructor before filling the fields by reflection.
     */
    public DeviceInfo() {}

    /**
     * Package-private, so only CREATOR and code in this package rebuild a report from a Parcel.
     */
    DeviceInfo(Parcel in) {
        // Each readParcelable gets a loader to resolve the class name stored by writeParcelable.
        mInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
        mBattery = in.readParcelable(DeviceInfoBattery.class.getClassLoader());
        mDisplay = in.readParcelable(DeviceInfoDisplay.class.getClassLoader());
        mScreensaver = in.readParcelable(DeviceInfoScreensaver.class.getClassLoader());
        mAudio = in.readParcelable(DeviceInfoAudio.class.getClassLoader());
        mWifi = in.readParcelable(DeviceInfoWifi.class.getClassLoader());
        mBluetooth = in.readParcelable(DeviceInfoBluetooth.class.getClassLoader());
        mMemory = in.readParcelable(DeviceInfoMemory.class.getClassLoader());
        mClock = in.readParcelable(DeviceInfoClock.class.getClassLoader());
        mPrivacy = in.readParcelable(DevicePrivacy.class.getClassLoader());
        // Builds a new ArrayList through DeviceApp.CREATOR, matching writeTypedList above.
        mApps = in.createTypedArrayList(DeviceApp.CREATOR);
        mGuiStatusIndicators = in.readParcelable(DeviceGuiStatusIndicators.class.getClassLoader());
    }

    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel source) {
            return new DeviceInfo(source);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
