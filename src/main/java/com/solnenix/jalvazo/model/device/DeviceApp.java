/*
 * Holds one app's record as plain fields: package, title, vendor, description, version string and
 * code, icon, screenshots, widgets, named actions, settings schema, descriptors and rules, install
 * limits, working modes, web resources and update information. Gson's SerializedName binds each
 * field to a JSON key, and the class can also be written to and rebuilt from an Android Parcel. An
 * instance comes from the no-arg constructor with the fields filled in afterwards, from the Parcel
 * constructor through CREATOR, or from the copy constructor. It is read through getters, and a few
 * setters change the package, title, version and settings. Identity in equals and hashCode rests
 * on the package, version code and widget list only. A nested type carries the version and code of
 * an available update, and a static helper keeps only the apps that declare the screen-saver
 * working mode.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsDescriptor;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsDescriptorRule;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchema;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsWebResources;
import com.solnenix.jalvazo.utils.gson.GsonArrayType;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public final class DeviceApp implements Parcelable, GsonSerializable {

    /**
     * Working-mode value that getScreenSaverApps looks for in each app's mode list; the match goes
     * through List.contains, so it is exact and case-sensitive.
     */
    public static final String MODE_SCREENSAVER = "screen_saver";

    public static final String JSON_KEY_ICON = "icon";

    public static final String JSON_KEY_PACKAGE = "package";

    public static final String JSON_KEY_SCREENSHOTS = "screenshots";

    public static final String JSON_KEY_TITLE = "title";

    private static final String JSON_KEY_ACTIONS = "actions";

    // Constant for JSON serialization.
    private static final String JSON_KEY_DESCRIPTION = "description";

    private static final String JSON_KEY_PREINSTALLED = "preinstalled";

    private static final String JSON_KEY_SETTINGS_SCHEMA = "settings_schema";

    private static final String JSON_KEY_SETTINGS_DESCRIPTOR = "settings_descriptor";

    private static final String JSON_KEY_SETTINGS_DESCRIPTOR_RULES = "settings_descriptor_rules";

    private static final String JSON_KEY_VENDOR = "vendor";

    private static final String JSON_KEY_VERSION = "version";

    private static final String JSON_KEY_VERSION_CODE = "version_code";

    private static final String JSON_KEY_WIDGET_INSTALL_LIMIT = "widget_install_limit";

    private static final String JSON_KEY_WIDGET_MIN_LIMIT = "widget_min_limit";

    private static final String JSON_KEY_WIDGETS = "widgets";

    private static final String JSON_KEY_WORKING_MODES = "working_modes";

    private static final String JSON_KEY_UPDATE_AVAILABLE = "update_available";

    private static final String JSON_KEY_WEB_RESOURCES = "web_resources";

    /**
     * Rebuilds instances through the package-private Parcel constructor, which reads fields in the
     * same order writeToParcel writes them.
     */
    public static final Parcelable.Creator<DeviceApp> CREATOR = new Parcelable.Creator<DeviceApp>() {
        @Override
        public DeviceApp createFromParcel(Parcel source) {
            return new DeviceApp(source);
        }

        @Override
        public DeviceApp[] newArray(int size) {
            return new DeviceApp[size];
        }
    };

    /**
     * Named actions keyed by string. The copy constructor builds a new HashMap that holds the same
     * DeviceAppAction objects, and the Parcel constructor always reads the map back as a HashMap.
     */
    @SerializedName(JSON_KEY_ACTIONS)
    @GsonArrayType({String.class, DeviceAppAction.class})
    private Map<String, DeviceAppAction> mActions;

    @SerializedName(JSON_KEY_DESCRIPTION)
    private String mDescription;

    @SerializedName(JSON_KEY_ICON)
    private String mIcon;

    @SerializedName(JSON_KEY_PACKAGE)
    private String mPackage;

    /**
     * Parceled as int 1 or 0; on reading, any nonzero value becomes true.
     */
    @SerializedName(JSON_KEY_PREINSTALLED)
    private boolean mPreinstalled;

    @SerializedName(JSON_KEY_SCREENSHOTS)
    @GsonArrayType(String.class)
    private List<String> mScreenshots;

    @SerializedName(JSON_KEY_SETTINGS_SCHEMA)
    private WidgetSettingsSchema mSettingsSchema;

    /**
     * When this app is copied, each element is rebuilt through WidgetSettingsDescriptor's copy
     * constructor; in a parcel it travels as a typed list.
     */
    @SerializedName(JSON_KEY_SETTINGS_DESCRIPTOR)
    private List<WidgetSettingsDescriptor> mSettingsDescriptor;

    @SerializedName(JSON_KEY_SETTINGS_DESCRIPTOR_RULES)
    @GsonArrayType(WidgetSettingsDescriptorRule.class)
    private List<WidgetSettingsDescriptorRule> mSettingsDescriptorRules;

    @SerializedName(JSON_KEY_TITLE)
    private String mTitle;

    @SerializedName(JSON_KEY_UPDATE_AVAILABLE)
    private UpdateAvailable mUpdateAvailable;

    @SerializedName(JSON_KEY_VENDOR)
    private String mVendor;

    @SerializedName(JSON_KEY_WIDGETS)
    @GsonArrayType(DeviceAppWidget.class)
    private List<DeviceAppWidget> mWidgets;

    @SerializedName(JSON_KEY_VERSION)
    private String mVersion;

    /**
     * Part of equals and hashCode, so two records with the same package and widgets but different
     * codes are unequal.
     */
    @SerializedName(JSON_KEY_VERSION_CODE)
    private int mVersionCode;

    @SerializedName(JSON_KEY_WEB_RESOURCES)
    private WidgetSettingsWebResources mWebResources;

    /**
     * Holds 0 unless filled in; nothing in this class relates it to mWidgetMinLimit or checks it
     * against the widget count.
     */
    @SerializedName(JSON_KEY_WIDGET_INSTALL_LIMIT)
    private int mWidgetInstallLimit;

    @SerializedName(JSON_KEY_WIDGET_MIN_LIMIT)
    private int mWidgetMinLimit;

    /**
     * The copy constructor shares this list with its source, so a change made through
     * getWorkingModes on one copy is visible in the other.
     */
    @SerializedName(JSON_KEY_WORKING_MODES)
    private List<String> mWorkingModes;

    /**
     * Leaves every field at its Java default (null, 0, false) until it is filled in;
     * hasWorkingMode and getVersionNoVersionCode handle the nulls, and the other getters return
     * them unchanged.
     */
    public DeviceApp() {
    }

    /**
     * A null list comes back as null, not as an empty list, so a missing descriptor list stays
     * missing. Otherwise each element is passed through WidgetSettingsDescriptor's copy
     * constructor into a new list sized to the source.
     */
    private List<WidgetSettingsDescriptor> deepCopyDescriptor(List<WidgetSettingsDescriptor> descriptors) {
        if (descriptors == null) {
            return null;
        }

        List<WidgetSettingsDescriptor> copy = new ArrayList<>(descriptors.size());
        for (int i = 0; i < descriptors.size(); ++i) {
            copy.add(new WidgetSettingsDescriptor(descriptors.get(i)));
        }
        return copy;
    }

    /**
     * Works the same way as deepCopyDescriptor, but for widgets: null stays null, and the returned
     * list holds new DeviceAppWidget objects built by that class's copy constructor.
     */
    private List<DeviceAppWidget> deepCopyWidgets(List<DeviceAppWidget> deviceAppWidgets) {
        if (deviceAppWidgets == null) {
            return null;
        }

        List<DeviceAppWidget> copy = new ArrayList<>(deviceAppWidgets.size());
        for (int i = 0; i < deviceAppWidgets.size(); ++i) {
            copy.add(new DeviceAppWidget(deviceAppWidgets.get(i)));
        }
        return copy;
    }

    /**
     * Always returns a new list: empty for null input, otherwise the same DeviceApp objects, in
     * input order, whose modes contain MODE_SCREENSAVER. For example, apps with modes
     * [screen_saver], null and [other, screen_saver] give the first and the third. Elements must
     * be non-null, because each one is asked hasWorkingMode. The declared return type is a raw
     * List.
     */
    @Nonnull
    public static List getScreenSaverApps(final List<DeviceApp> deviceApps) {
        if (deviceApps == null) {
            return new ArrayList<>();
        }

        final List<DeviceApp> result = new ArrayList<>();
        for (int i = 0; i < deviceApps.size(); ++i) {
            if (deviceApps.get(i).hasWorkingMode(MODE_SCREENSAVER)) {
                result.add(deviceApps.get(i));
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other != null && getClass() == other.getClass()) {
            DeviceApp that = (DeviceApp) other;
            // Only version code, package and widgets are compared, so records that differ only in
            // title, actions, settings or other fields are equal. Null matches only null. The
            // widgets are compared with List.equals, which depends on order and on
            // DeviceAppWidget.equals.
            return mVersionCode == that.mVersionCode
                    && !(mPackage != null ? !mPackage.equals(that.mPackage) : that.mPackage != null)
                    && !(mWidgets != null ? !mWidgets.equals(that.mWidgets) : that.mWidgets != null);
        } else {
            return false;
        }
    }

    public Map<String, DeviceAppAction> getActions() {
        return mActions;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getIcon() {
        return mIcon;
    }

    public String getPackageName() {
        return mPackage;
    }

    public List<String> getScreenshots() {
        return mScreenshots;
    }

    public List<WidgetSettingsDescriptor> getSettingsDescriptor() {
        return mSettingsDescriptor;
    }

    public List<WidgetSettingsDescriptorRule> getSettingsDescriptorRules() {
        return mSettingsDescriptorRules;
    }

    public WidgetSettingsSchema getSettingsSchema() {
        return mSettingsSchema;
    }

    public String getTitle() {
        return mTitle;
    }

    public UpdateAvailable getUpdateAvailable() {
        return mUpdateAvailable;
    }

    public String getVendor() {
        return mVendor;
    }

    public String getVersion() {
        return mVersion;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    /**
     * @return {@link #getVersion()} without the part after the last '_', if present.
     */
    public String getVersionNoVersionCode() {
        // For example, "1.4.2_310" gives "1.4.2", "2.0_beta_7" gives "2.0_beta", "3.1" comes back
        // unchanged, and "_9" gives an empty string.
        if (mVersion == null) {
            return null;
        }

        int underscoreIndex = mVersion.lastIndexOf('_');
        if (underscoreIndex == -1) {
            return mVersion;
        } else {
            return mVersion.substring(0, underscoreIndex);
        }
    }

    public WidgetSettingsWebResources getWebResources() {
        return mWebResources;
    }

    public int getWidgetInstallLimit() {
        return mWidgetInstallLimit;
    }

    public int getWidgetMinLimit() {
        return mWidgetMinLimit;
    }

    /**
     * Returns the live list, not a copy; changing its contents changes this record's equals and
     * hashCode.
     */
    public List<DeviceAppWidget> getWidgets() {
        return mWidgets;
    }

    public List<String> getWorkingModes() {
        return mWorkingModes;
    }

    /**
     * Returns false when no modes are set; otherwise it is an exact List.contains match, so a null
     * argument matches only a null entry.
     */
    public boolean hasWorkingMode(String workingMode) {
        return mWorkingModes != null && mWorkingModes.contains(workingMode);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, so equal records hash alike. For example, a
        // null package, version code 5 and null widgets give 0, then 31*0+5 = 5, then 31*5+0 =
        // 155; int overflow simply wraps.
        int result = mPackage != null ? mPackage.hashCode() : 0;
        result = 31 * result + mVersionCode;
        result = 31 * result + (mWidgets != null ? mWidgets.hashCode() : 0);
        return result;
    }

    public boolean isPreinstalled() {
        return mPreinstalled;
    }

    /**
     * The package feeds hashCode, so changing it while the object sits in a hash-based collection
     * leaves it stored under its old hash, where lookups no longer find it.
     */
    public void setPackage(String mPackage) {
        this.mPackage = mPackage;
    }

    public void setSettingsDescriptor(List<WidgetSettingsDescriptor> settingsDescriptors) {
        this.mSettingsDescriptor = settingsDescriptors;
    }

    public void setSettingsSchema(WidgetSettingsSchema lastSchema) {
        this.mSettingsSchema = lastSchema;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setVersion(String newVersion) {
        this.mVersion = newVersion;
    }

    @Override
    public String toString() {
        return "DeviceInfoApp{" +
                "mPackage='" + mPackage + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This field order is the parcel format: the Parcel constructor must read in exactly this
     * sequence, so any added or moved field must change in both places together. The schema goes
     * through Java serialization, the actions through writeMap, and the update info and web
     * resources as nested Parcelables.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mPackage);
        dest.writeInt(this.mPreinstalled ? 1 : 0);
        dest.writeString(this.mTitle);
        dest.writeString(this.mVendor);
        dest.writeString(this.mDescription);
        dest.writeString(this.mVersion);
        dest.writeInt(this.mVersionCode);
        dest.writeParcelable(this.mUpdateAvailable, 0);
        dest.writeString(this.mIcon);
        dest.writeStringList(this.mScreenshots);
        dest.writeSerializable(this.mSettingsSchema);
        dest.writeTypedList(this.mSettingsDescriptor);
        dest.writeTypedList(this.mSettingsDescriptorRules);
        dest.writeInt(this.mWidgetInstallLimit);
        dest.writeInt(this.mWidgetMinLimit);
        dest.writeStringList(this.mWorkingModes);
        dest.writeTypedList(this.mWidgets);
        dest.writeMap(this.mActions);
        dest.writeParcelable(this.mWebResources, flags);
    }

    /**
     * Copy constructor. Screenshots, widgets, settings descriptors and actions are copied; other
     * members are shared.
     *
     * @param deviceApp Reference to copy.
     */
    public DeviceApp(DeviceApp deviceApp) {
        this.mPackage = deviceApp.mPackage;
        this.mPreinstalled = deviceApp.mPreinstalled;
        this.mTitle = deviceApp.mTitle;
        this.mVendor = deviceApp.mVendor;
        this.mDescription = deviceApp.mDescription;
        this.mVersion = deviceApp.mVersion;
        this.mVersionCode = deviceApp.mVersionCode;
        this.mUpdateAvailable = deviceApp.mUpdateAvailable;
        this.mIcon = deviceApp.mIcon;
        // A new list of the same strings; null stays null, so an absent screenshot list is not
        // turned into an empty one.
        this.mScreenshots = deviceApp.mScreenshots == null ? null : new ArrayList<>(deviceApp.mScreenshots);
        this.mSettingsSchema = deviceApp.mSettingsSchema;
        this.mSettingsDescriptor = deepCopyDescriptor(deviceApp.mSettingsDescriptor);
        this.mSettingsDescriptorRules = deviceApp.mSettingsDescriptorRules;
        this.mWidgetInstallLimit = deviceApp.mWidgetInstallLimit;
        this.mWidgetMinLimit = deviceApp.mWidgetMinLimit;
        this.mWorkingModes = deviceApp.mWorkingModes;
        // Widgets and settings descriptors are the only members copied element by element.
        this.mWidgets = deepCopyWidgets(deviceApp.mWidgets);
        // The map is new, but the values are the same DeviceAppAction objects, so setIndex on an
        // action is seen through both copies.
        this.mActions = deviceApp.mActions == null ? null : new HashMap<>(deviceApp.mActions);
        this.mWebResources = deviceApp.mWebResources;
    }

    /**
     * Reads in exactly writeToParcel's order; a mismatch would shift every later value into the
     * wrong field. The class loaders passed in let the nested Parcelables and map values be
     * instantiated.
     */
    DeviceApp(Parcel in) {
        this.mPackage = in.readString();
        this.mPreinstalled = in.readInt() != 0;
        this.mTitle = in.readString();
        this.mVendor = in.readString();
        this.mDescription = in.readString();
        this.mVersion = in.readString();
        this.mVersionCode = in.readInt();
        this.mUpdateAvailable = in.readParcelable(UpdateAvailable.class.getClassLoader());
        this.mIcon = in.readString();
        this.mScreenshots = in.createStringArrayList();
        this.mSettingsSchema = (WidgetSettingsSchema) in.readSerializable();
        this.mSettingsDescriptor = in.createTypedArrayList(WidgetSettingsDescriptor.CREATOR);
        this.mSettingsDescriptorRules = in.createTypedArrayList(WidgetSettingsDescriptorRule.CREATOR);
        this.mWidgetInstallLimit = in.readInt();
        this.mWidgetMinLimit = in.readInt();
        this.mWorkingModes = in.createStringArrayList();
        this.mWidgets = in.createTypedArrayList(DeviceAppWidget.CREATOR);
        this.mActions = in.readHashMap(DeviceAppAction.class.getClassLoader());
        this.mWebResources = in.readParcelable(WidgetSettingsWebResources.class.getClassLoader());
    }

    /**
     * Version string and numeric code of an available update, bound to the same version keys as
     * the outer class and parceled as version, then code.
     */
    public static final class UpdateAvailable implements Parcelable, GsonSerializable {

        private static final String JSON_KEY_VERSION = "version";

        private static final String JSON_KEY_VERSION_CODE = "version_code";

        @SerializedName(JSON_KEY_VERSION)
        private String mVersion;

        @SerializedName(JSON_KEY_VERSION_CODE)
        private int mVersionCode;

        public static final Creator<UpdateAvailable> CREATOR = new Creator<UpdateAvailable>() {
            @Override
            public UpdateAvailable createFromParcel(Parcel source) {
                return new UpdateAvailable(source);
            }

            @Override
            public UpdateAvailable[] newArray(int size) {
                return new UpdateAvailable[size];
            }
        };


        /**
         * Leaves the version null and the code 0 until they are filled in.
         */
        UpdateAvailable() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            UpdateAvailable that = (UpdateAvailable) o;

            // Both fields take part, with null versions matching only null; hashCode combines the
            // same pair, so a null version with code 7 hashes to 0*31+7 = 7.
            return mVersionCode == that.mVersionCode && !(mVersion != null ? !mVersion.equals(that.mVersion) : that.mVersion != null);

        }

        public String getVersion() {
            return mVersion;
        }

        public int getVersionCode() {
            return mVersionCode;
        }

        @Override
        public int hashCode() {
            int result = mVersion != null ? mVersion.hashCode() : 0;
            result = 31 * result + mVersionCode;
            return result;
        }

        @Override
        public String toString() {
            return "UpdateAvailable{" +
                    "mVersion='" + mVersion + '\'' +
                    ", mVersionCode=" + mVersionCode +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The Parcel constructor below must read back in this same order: version, then code.
            dest.writeString(this.mVersion);
            dest.writeInt(this.mVersionCode);
        }

        UpdateAvailable(Parcel in) {
            this.mVersion = in.readString();
            this.mVersionCode = in.readInt();
        }

    }
}
