/*
 * Holds a device's description as read from JSON through Gson's SerializedName keys, and carries
 * it between Android components as a Parcelable. Ten string fields, an UpdateAvailable block and
 * two capability lists make up the state, and equals, hashCode and toString cover all thirteen.
 * getMode and UpdateAvailable.getStatus replace values outside their known sets with a fallback
 * when read, but leave the stored value as it is. writeToParcel and the Parcel constructor must
 * keep the same field order. The nested enums map the capability strings in the JSON lists onto
 * constants, which the two support checks look up.
 */
package com.solnenix.jalvazo.model.device;

import util.Logger;
import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class DeviceInfoInfo implements Parcelable, GsonSerializable {

    private static final String TAG = "DeviceInfoInfo";

    /**
     * These keys are the JSON names that Gson maps onto the fields below, so editing one changes
     * the wire format while renaming a field does not.
     */
    private static final String JSON_KEY_REMOTE_ID = "server_id";
    private static final String JSON_KEY_DEVICE_SERIAL_NUMBER = "serial_number";
    private static final String JSON_KEY_DEVICE_POWER_SOURCE = "power_source";
    private static final String JSON_KEY_DEVICE_NAME = "device_name";
    private static final String JSON_KEY_KERNEL_VERSION = "kernel_version";
    private static final String JSON_KEY_UBOOT_VERSION = "uboot_version";
    private static final String JSON_KEY_MODE = "mode";
    private static final String JSON_KEY_MODEL = "model";
    private static final String JSON_KEY_LOCALE = "locale";
    private static final String JSON_KEY_SW_VERSION = "sw_version";
    private static final String JSON_KEY_UPDATE_AVAILABLE = "update_available";
    private static final String JSON_KEY_SOFTWARE_CAPABILITIES = "software_capabilities";
    private static final String JSON_KEY_HARDWARE_CAPABILITIES = "hardware_capabilities";

    /**
     * A known value of the power_source key; nothing in this class compares mPowerSource against
     * it.
     */
    public static final String COMPUTER_POWER_SOURCE = "computer";

    /**
     * The four mode values that getMode passes through unchanged; any other stored value comes
     * back as MODE_UNKNOWN.
     */
    public static final String MODE_MANUAL = "manual";
    public static final String MODE_SCHEDULE = "schedule";
    public static final String MODE_AUTO = "auto";
    public static final String MODE_KIOSK = "kiosk";

    /**
     * This is the fallback from getMode and is not one of the accepted cases, so a stored
     * "UNKNOWN" also takes the default branch, gets logged, and is returned as "UNKNOWN".
     */
    public static final String MODE_UNKNOWN = "UNKNOWN";

    @SerializedName(JSON_KEY_REMOTE_ID)
    private String mRemoteId;

    @SerializedName(JSON_KEY_DEVICE_SERIAL_NUMBER)
    private String mDeviceSN;

    @SerializedName(JSON_KEY_DEVICE_POWER_SOURCE)
    private String mPowerSource;

    @SerializedName(JSON_KEY_DEVICE_NAME)
    private String mDeviceName;

    @SerializedName(JSON_KEY_KERNEL_VERSION)
    private String mKernelVersion;

    @SerializedName(JSON_KEY_UBOOT_VERSION)
    private String mUbootVersion;

    @SerializedName(JSON_KEY_MODE)
    private String mMode;

    @SerializedName(JSON_KEY_MODEL)
    private String mModel;

    @SerializedName(JSON_KEY_LOCALE)
    private String mLocale;

    @SerializedName(JSON_KEY_SW_VERSION)
    private String mSwVersion;

    /**
     * Null when the JSON has no update_available object, and getUpdateAvailable hands that null
     * straight to callers.
     */
    @SerializedName(JSON_KEY_UPDATE_AVAILABLE)
    private UpdateAvailable mUpdateAvailable;

    /**
     * Both lists start empty, so a JSON object without the key still gives the support checks a
     * list to search; equals, hashCode and those checks still allow for a null list.
     */
    @SerializedName(JSON_KEY_SOFTWARE_CAPABILITIES)
    private List<SoftwareCapability> mSoftwareCapabilities = new ArrayList<SoftwareCapability>();

    @SerializedName(JSON_KEY_HARDWARE_CAPABILITIES)
    private List<HardwareCapability> mHardwareCapabilities = new ArrayList<HardwareCapability>();

    /**
     * Leaves the strings and mUpdateAvailable null and both lists empty, which gives a blank
     * instance for Gson or callers to fill.
     */
    public DeviceInfoInfo() {
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        final DeviceInfoInfo that = (DeviceInfoInfo) o;

        // Each field is compared null-safely: two nulls match, and a null never matches a
        // non-null.
        if(mRemoteId != null ? !mRemoteId.equals(that.mRemoteId) : that.mRemoteId != null) return false;
        if(mPowerSource != null ? !mPowerSource.equals(that.mPowerSource) : that.mPowerSource != null) return false;
        if(mDeviceSN != null ? !mDeviceSN.equals(that.mDeviceSN) : that.mDeviceSN != null) return false;
        if(mDeviceName != null ? !mDeviceName.equals(that.mDeviceName) : that.mDeviceName != null) return false;
        if(mKernelVersion != null ? !mKernelVersion.equals(that.mKernelVersion) : that.mKernelVersion != null) return false;
        if(mLocale != null ? !mLocale.equals(that.mLocale) : that.mLocale != null) return false;
        if(mUbootVersion != null ? !mUbootVersion.equals(that.mUbootVersion) : that.mUbootVersion != null) return false;
        if(mMode != null ? !mMode.equals(that.mMode) : that.mMode != null) return false;
        if(mModel != null ? !mModel.equals(that.mModel) : that.mModel != null) return false;
        if(mSwVersion != null ? !mSwVersion.equals(that.mSwVersion) : that.mSwVersion != null) return false;
        if(mUpdateAvailable != null ? !mUpdateAvailable.equals(that.mUpdateAvailable) : that.mUpdateAvailable != null) return false;
        // List equality is element by element in order, so the same capabilities reported in a
        // different order make two objects unequal.
        if(mSoftwareCapabilities != null ? !mSoftwareCapabilities.equals(that.mSoftwareCapabilities) : that.mSoftwareCapabilities != null) return false;
        return mHardwareCapabilities != null ? mHardwareCapabilities.equals(that.mHardwareCapabilities) : that.mHardwareCapabilities == null;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getDeviceSN() {
        return mDeviceSN;
    }

    public String getKernelVersion() {
        return mKernelVersion;
    }

    public String getLocale() {
        return mLocale;
    }

    /**
     * Normalises only the returned value and leaves mMode untouched, so equals, hashCode, toString
     * and parcelling still see the raw string.
     */
    public String getMode() {
        String mode = mMode;

        // Null is switched as "" because a switch on a null String throws NullPointerException.
        // For example, null and "demo" are both logged and return "UNKNOWN", while "kiosk" is
        // returned as is.
        switch(mode == null ? "" : mode) {
        case MODE_AUTO:
        case MODE_MANUAL:
        case MODE_KIOSK:
        case MODE_SCHEDULE:
            break;
        default:
            Logger.f(TAG, "getMode() unexpected mode: " + mode);
            mode = MODE_UNKNOWN;
            break;
        }

        return mode;
    }

    public String getModel() {
        return mModel;
    }

    public String getPowerSource() {
        return mPowerSource;
    }

    public String getRemoteId() {
        return mRemoteId;
    }

    /**
     * Returns the live list rather than a copy, so changes a caller makes to it alter this
     * object's equals and hashCode.
     */
    public List<SoftwareCapability> getSoftwareCapabilities() {
        return mSoftwareCapabilities;
    }

    public String getSoftwareVersion() {
        return mSwVersion;
    }

    public String getUbootVersion() {
        return mUbootVersion;
    }

    public UpdateAvailable getUpdateAvailable() {
        return mUpdateAvailable;
    }

    /**
     * Also the live list; no check on this class reads it, but it takes part in equality.
     */
    public List<HardwareCapability> getHardwareCapabilities() {
        return mHardwareCapabilities;
    }

    @Override
    public int hashCode() {
        // Uses the same thirteen fields as equals, each folded in as 31 * result + hash with 0 for
        // null, so objects that are equal hash alike; int overflow simply wraps.
        int result = mRemoteId != null ? mRemoteId.hashCode() : 0;
        result = 31 * result + (mDeviceSN != null ? mDeviceSN.hashCode() : 0);
        result = 31 * result + (mPowerSource != null ? mPowerSource.hashCode() : 0);
        result = 31 * result + (mDeviceName != null ? mDeviceName.hashCode() : 0);
        result = 31 * result + (mKernelVersion != null ? mKernelVersion.hashCode() : 0);
        result = 31 * result + (mUbootVersion != null ? mUbootVersion.hashCode() : 0);
        result = 31 * result + (mLocale != null ? mLocale.hashCode() : 0);
        result = 31 * result + (mMode != null ? mMode.hashCode() : 0);
        result = 31 * result + (mModel != null ? mModel.hashCode() : 0);
        result = 31 * result + (mSwVersion != null ? mSwVersion.hashCode() : 0);
        result = 31 * result + (mUpdateAvailable != null ? mUpdateAvailable.hashCode() : 0);
        result = 31 * result + (mSoftwareCapabilities != null ? mSoftwareCapabilities.hashCode() : 0);
        result = 31 * result + (mHardwareCapabilities != null ? mHardwareCapabilities.hashCode() : 0);

        return result;
    }

    /**
     * False for a null or empty list; true only when CHANGE_LOCALE is one of the entries.
     */
    public boolean isChangeLocaleSupported() {
        final List<DeviceInfoInfo.SoftwareCapability> softwareCapabilities = getSoftwareCapabilities();

        return (softwareCapabilities != null) && !softwareCapabilities.isEmpty() && softwareCapabilities.contains(DeviceInfoInfo.SoftwareCapability.CHANGE_LOCALE);
    }

    /**
     * Either enterprise constant counts, so a device listing only WPA_ENTERPRISE, without
     * WPA_2_ENTERPRISE, still returns true.
     */
    public boolean isWPA2EnterpriseSupported() {
        final List<DeviceInfoInfo.SoftwareCapability> softwareCapabilities = getSoftwareCapabilities();

        return (softwareCapabilities != null)
                && !softwareCapabilities.isEmpty()
                && (softwareCapabilities.contains(DeviceInfoInfo.SoftwareCapability.WPA_ENTERPRISE) || softwareCapabilities.contains(DeviceInfoInfo.SoftwareCapability.WPA_2_ENTERPRISE));
    }

    public void setDeviceName(final String name) {
        mDeviceName = name;
    }

    /**
     * Stores the value unchecked, and validation happens only when read, so setMode("demo")
     * followed by getMode() yields MODE_UNKNOWN.
     */
    public void setMode(final String mode) {
        mMode = mode;
    }

    /**
     * Prints the raw fields, so an unset mode appears as 'null' here even though getMode would
     * return "UNKNOWN".
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DeviceInfoInfo{");

        sb.append("mRemoteId='").append(mRemoteId).append('\'');
        sb.append(", mDeviceSN='").append(mDeviceSN).append('\'');
        sb.append(", mPowerSource='").append(mPowerSource).append('\'');
        sb.append(", mDeviceName='").append(mDeviceName).append('\'');
        sb.append(", mKernelVersion='").append(mKernelVersion).append('\'');
        sb.append(", mUbootVersion='").append(mUbootVersion).append('\'');
        sb.append(", mMode='").append(mMode).append('\'');
        sb.append(", mModel='").append(mModel).append('\'');
        sb.append(", mLocale='").append(mLocale).append('\'');
        sb.append(", mSwVersion='").append(mSwVersion).append('\'');
        sb.append(", mUpdateAvailable=").append(mUpdateAvailable);
        sb.append(", softwareCapabilities=").append(mSoftwareCapabilities);
        sb.append(", hardwareCapabilities=").append(mHardwareCapabilities);
        sb.append('}');

        return sb.toString();
    }

    /**
     * Returns 0 because none of the written values are file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * mPowerSource is written before mRemoteId, which is not the declaration order. The Parcel
     * constructor reads in exactly this sequence, so adding, dropping or swapping a write without
     * the matching read shifts every later value, for example putting the remote id into
     * mPowerSource.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mPowerSource);
        dest.writeString(mRemoteId);
        dest.writeString(mDeviceSN);
        dest.writeString(mDeviceName);
        dest.writeString(mKernelVersion);
        dest.writeString(mUbootVersion);
        dest.writeString(mMode);
        dest.writeString(mModel);
        dest.writeString(mLocale);
        dest.writeString(mSwVersion);
        // writeParcelable accepts a null mUpdateAvailable, and readParcelable then returns null
        // for it.
        dest.writeParcelable(mUpdateAvailable, flags);
        dest.writeList(mSoftwareCapabilities);
        dest.writeList(mHardwareCapabilities);
    }

    /**
     * Rebuilds an instance by reading the values back in the order writeToParcel wrote them;
     * CREATOR calls it.
     */
    protected DeviceInfoInfo(final Parcel source) {
        mPowerSource = source.readString();
        mRemoteId = source.readString();
        mDeviceSN = source.readString();
        mDeviceName = source.readString();
        mKernelVersion = source.readString();
        mUbootVersion = source.readString();
        mMode = source.readString();
        mModel = source.readString();
        mLocale = source.readString();
        mSwVersion = source.readString();
        mUpdateAvailable = source.readParcelable(UpdateAvailable.class.getClassLoader());
        // readList appends into the list it is given, so a fresh list is made first; the class
        // loader is passed to resolve the enum constants stored in the parcel.
        mSoftwareCapabilities = new ArrayList<SoftwareCapability>();
        source.readList(mSoftwareCapabilities, SoftwareCapability.class.getClassLoader());
        mHardwareCapabilities = new ArrayList<HardwareCapability>();
        source.readList(mHardwareCapabilities, HardwareCapability.class.getClassLoader());
    }

    /**
     * Android's Parcelable mechanism looks up this static field to rebuild instances, and newArray
     * only allocates an array of nulls.
     */
    public static final Creator<DeviceInfoInfo> CREATOR = new Creator<DeviceInfoInfo>() {
        @Override
        public DeviceInfoInfo createFromParcel(final Parcel source) {
            return new DeviceInfoInfo(source);
        }

        @Override
        public DeviceInfoInfo[] newArray(final int size) {
            return new DeviceInfoInfo[size];
        }
    };

    /**
     * The version and status of an available update, held in the outer object's update_available
     * field and parcelled inside it.
     */
    public static final class UpdateAvailable implements Parcelable, GsonSerializable {

        private static final String TAG = "UpdateAvailable";

        private static final String JSON_KEY_VERSION = "version";
        private static final String JSON_KEY_STATUS = "status";

        /**
         * The five statuses that getStatus returns as they are; anything else is reported as
         * STATUS_IDLE.
         */
        public static final String STATUS_IDLE = "idle";
        public static final String STATUS_DOWNLOADING = "downloading";
        public static final String STATUS_VALIDATING = "validating";
        public static final String STATUS_READY = "ready";
        public static final String STATUS_UPDATING = "updating";

        @SerializedName(JSON_KEY_VERSION)
        private String mVersion;

        @SerializedName(JSON_KEY_STATUS)
        private String mStatus;

        /**
         * Package-private, and both fields stay null until they are set from JSON or by the Parcel
         * constructor.
         */
        UpdateAvailable() {
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            final UpdateAvailable that = (UpdateAvailable) o;

            if(mVersion != null ? !mVersion.equals(that.mVersion) : that.mVersion != null) return false;
            return mStatus != null ? mStatus.equals(that.mStatus) : that.mStatus == null;
        }

        /**
         * A null status is switched as "" and falls to the default branch, so a missing status, or
         * one such as "paused", is logged and returned as "idle", the same as a real idle status.
         */
        public String getStatus() {
            String status = mStatus;

            switch(status == null ? "" : status) {
            case STATUS_DOWNLOADING:
            case STATUS_VALIDATING:
            case STATUS_READY:
            case STATUS_UPDATING:
            case STATUS_IDLE:
                break;
            default:
                Logger.f(TAG, "getStatus() unexpected status: " + status);
                status = STATUS_IDLE;
                break;
            }

            return status;
        }

        public String getVersion() {
            return mVersion;
        }

        /**
         * For example, a null version and the status "ready" give 31 * 0 + "ready".hashCode(),
         * which is just the status hash.
         */
        @Override
        public int hashCode() {
            int result = mVersion != null ? mVersion.hashCode() : 0;
            result = (31 * result) + (mStatus != null ? mStatus.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("UpdateAvailable{");

            sb.append("mVersion='").append(mVersion).append('\'');
            sb.append(", mStatus='").append(mStatus).append('\'');
            sb.append('}');

            return sb.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the version and then the status, and the Parcel constructor reads them back in
         * that order.
         */
        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(mVersion);
            dest.writeString(mStatus);
        }

        UpdateAvailable(final Parcel source) {
            mVersion = source.readString();
            mStatus = source.readString();
        }

        public static final Creator<UpdateAvailable> CREATOR = new Creator<UpdateAvailable>() {
            @Override
            public UpdateAvailable createFromParcel(final Parcel source) {
                return new UpdateAvailable(source);
            }

            @Override
            public UpdateAvailable[] newArray(final int size) {
                return new UpdateAvailable[size];
            }
        };
    }

    /**
     * Gson matches the SerializedName string of each constant against the entries of the
     * software_capabilities array, so renaming a constant keeps the JSON format while editing an
     * annotation changes it.
     */
    public enum SoftwareCapability {
        @SerializedName("jalvazo.software.music.radio")
        RADIO,
        @SerializedName("jalvazo.software.notifications")
        NOTIFICATIONS,
        @SerializedName("jalvazo.software.api.rest.v1")
        REST_API_V1,
        @SerializedName("jalvazo.software.notifications.ble")
        BLE_NOTIFICATIONS,
        @SerializedName("jalvazo.software.remote.control")
        REMOTE_CONTROL,
        @SerializedName("jalvazo.software.ifttt")
        IFTTT,
        @SerializedName("jalvazo.software.api.rest.v2")
        REST_API_V2,
        @SerializedName("jalvazo.software.music.streaming.spotify_connect")
        SPOTIFY_CONNECT,
        /**
         * These MODE_ constants are capability flags and are separate from the outer class's MODE_
         * String values that getMode checks.
         */
        @SerializedName("jalvazo.software.mode.manual")
        MODE_MANUAL,
        @SerializedName("jalvazo.software.mode.kiosk")
        MODE_KIOSK,
        @SerializedName("jalvazo.software.mode.auto")
        MODE_AUTO,
        @SerializedName("jalvazo.software.mode.schedule")
        MODE_SCHEDULE,
        @SerializedName("jalvazo.software.mode.retail")
        MODE_RETAIL,
        @SerializedName("jalvazo.software.mode.screensaver")
        MODE_SCREENSAVER,
        @SerializedName("jalvazo.software.wifi.wpa")
        WPA,
        @SerializedName("jalvazo.software.wifi.wpa.enterprise")
        WPA_ENTERPRISE,
        @SerializedName("jalvazo.software.wifi.wpa2")
        WPA_2,
        @SerializedName("jalvazo.software.wifi.wpa2.enterprise")
        WPA_2_ENTERPRISE,
        @SerializedName("jalvazo.software.wifi.wep")
        WEP,
        @SerializedName("jalvazo.software.wifi.open")
        OPEN,
        @SerializedName("jalvazo.software.locale.change")
        CHANGE_LOCALE,
        @SerializedName("jalvazo.software.apps.screensaver")
        APPS_SCREEN_SAVER
    }

    /**
     * Maps the hardware_capabilities strings the same way; this class uses the list only in
     * equals, hashCode, toString and parcelling.
     */
    public enum HardwareCapability {
        @SerializedName("jalvazo.hardware.audio.output")
        AUDIO_OUTPUT,
        @SerializedName("jalvazo.hardware.display")
        DISPLAY,
        @SerializedName("jalvazo.hardware.bluetooth")
        BLUETOOTH,
        @SerializedName("jalvazo.hardware.bluetooth_le")
        BLUETOOTH_LE,
        @SerializedName("jalvazo.hardware.sensor.light")
        LIGHT_SENSOR,
        @SerializedName("jalvazo.hardware.wifi")
        WI_FI,
        @SerializedName("jalvazo.hardware.wifi.direct")
        WI_FI_DIRECT,
        @SerializedName("jalvazo.hardware.buttons")
        BUTTONS
    }

}
