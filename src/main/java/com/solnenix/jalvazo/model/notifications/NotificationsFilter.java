/*
 * Holds the notification filter read from JSON, a list of supported apps and a whitelist of
 * package names, and carries it between components as a Parcelable. In the whitelist, "*" stands
 * for all other apps. getSupportedAppsOnDevice matches supported apps against installed packages,
 * marks whitelisted ones enabled and attaches their ApplicationInfo. It then sorts the matches so
 * sms and phone come first and appends one extra entry for other apps. That method changes the
 * SupportedApp objects held in this filter, so later calls see flags set by earlier ones.
 */
package com.solnenix.jalvazo.model.notifications;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NotificationsFilter implements GsonSerializable, Parcelable {

    private static final String JSON_KEY_SUPPORTED_APPS = "supported_apps";
    private static final String JSON_KEY_WHITE_LIST = "whitelist";

    @SerializedName(JSON_KEY_SUPPORTED_APPS)
    private List<SupportedApp> supportedApps;

    @SerializedName(JSON_KEY_WHITE_LIST)
    private List<String> whiteList;

    private List<SupportedApp> getSupportedApps() {
        return supportedApps;
    }

    private List<String> getWhiteList() {
        return whiteList;
    }

    /**
     * Whitelist entry that enables the catch-all other-apps item; it is also the only package of
     * that item.
     */
    private static final String OTHER_APP_IDENTIFIER = "*";

    private boolean isOtherAppEnabled() {
        return getWhiteList().contains(OTHER_APP_IDENTIFIER);
    }

    /**
     * Scans all installed apps once for every package of every supported app, so the cost grows
     * with their product. Package names match without regard to case, but the whitelist check is
     * case-sensitive. An app with several installed packages keeps the ApplicationInfo of its last
     * match and is added only once.
     */
    public List<SupportedApp> getSupportedAppsOnDevice(PackageManager packageManager, Resources resources) {
        List<SupportedApp> result = new ArrayList<>();

        final List<ApplicationInfo> ownInstalledApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        for(SupportedApp supportedApp : getSupportedApps()) {
            for(String packageName : supportedApp.packages) {
                for(ApplicationInfo appInfo : ownInstalledApps) {
                    if(packageName.equalsIgnoreCase(appInfo.packageName)) {
                        // This only ever sets true, so a flag set by an earlier call on the same
                        // object stays true.
                        if(getWhiteList().contains(packageName))
                            supportedApp.isEnabled = true;

                        supportedApp.setAppInfo(appInfo);

                        // contains relies on equals, which returns true at once for the same
                        // object, so an app already added is not added again.
                        if(!result.contains(supportedApp))
                            result.add(supportedApp);
                    }
                }
            }
        }

        // Sorting happens before the catch-all entry is appended, so that entry stays last
        // whatever its title.
        Collections.sort(result);
        // For example, a whitelist of ["com.a", "*"] makes this other-apps entry enabled.
        result.add(SupportedApp.otherApp(isOtherAppEnabled(), resources.getString(R.string.app_manager_notifications_other)));

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes apps and then the whitelist; the Parcel constructor reads them in the same order.
        dest.writeTypedList(this.supportedApps);
        dest.writeStringList(this.whiteList);
    }

    public NotificationsFilter() {
    }

    private NotificationsFilter(Parcel in) {
        supportedApps = in.createTypedArrayList(SupportedApp.CREATOR);
        whiteList = in.createStringArrayList();
    }

    public static final Parcelable.Creator<NotificationsFilter> CREATOR = new Parcelable.Creator<NotificationsFilter>() {
        @Override
        public NotificationsFilter createFromParcel(Parcel source) {
            return new NotificationsFilter(source);
        }

        @Override
        public NotificationsFilter[] newArray(int size) {
            return new NotificationsFilter[size];
        }
    };

    /**
     * One supported app as read from JSON. appInfo and isEnabled are transient, so Gson skips
     * them, but the Parcel methods still carry both.
     */
    public static class SupportedApp implements Comparable<SupportedApp>,GsonSerializable,Parcelable {
        private static final String JSON_KEY_PACKAGES = "packages";
        private static final String JSON_KEY_SCHEMES = "schemes";
        private static final String JSON_KEY_ORDER = "order";
        private static final String JSON_KEY_TITLE = "title";

        @SerializedName(JSON_KEY_PACKAGES)
        private List<String> packages;

        @SerializedName(JSON_KEY_SCHEMES)
        private List<String> schemes;

        @SerializedName(JSON_KEY_ORDER)
        private int order;

        @SerializedName(JSON_KEY_TITLE)
        private String title;

        /**
         * Lower-case titles that compareTo sorts ahead of all others.
         */
        private final List<String> highPriorityItems = Arrays.asList("sms", "phone");

        SupportedApp(){

        }

        /**
         * Builds the catch-all entry, whose only package is "*"; its schemes stay null and its
         * order stays 0.
         */
        static SupportedApp otherApp(boolean enabledState, String title){
            SupportedApp app = new SupportedApp();

            app.isEnabled = enabledState;
            app.title = title;
            app.packages = new ArrayList<>();
            app.packages.add(OTHER_APP_IDENTIFIER);

            return app;
        }
        private transient ApplicationInfo appInfo;

        private transient boolean isEnabled;

        void setAppInfo(ApplicationInfo appInfo){
            this.appInfo = appInfo;
        }

        public ApplicationInfo getAppInfo(){
            return appInfo;
        }
        public boolean isEnabled() {
            return isEnabled;
        }

        public void setEnabled(boolean enabled) {
            isEnabled = enabled;
        }

        public int getOrder() {
            return order;
        }

        public List<String> getPackages() {
            return packages;
        }

        public List<String> getSchemes() {
            return schemes;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Compares isEnabled, order, packages, schemes and title but not appInfo, so two entries
         * that differ only in ApplicationInfo are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            SupportedApp that = (SupportedApp) o;

            if (isEnabled != that.isEnabled)
                return false;
            if (order != that.order)
                return false;
            if (!packages.equals(that.packages))
                return false;
            if (!schemes.equals(that.schemes))
                return false;
            return title.equals(that.title);
        }

        @Override
        public int hashCode() {
            // Combines the same fields as equals with the usual 31 multiplier, so equal objects
            // get equal hashes.
            int result = (isEnabled ? 1 : 0);
            result = 31 * result + packages.hashCode();
            result = 31 * result + schemes.hashCode();
            result = 31 * result + order;
            result = 31 * result + title.hashCode();
            return result;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes isEnabled, appInfo, packages, schemes, order and title, in the order the
            // Parcel constructor reads them.
            dest.writeByte(this.isEnabled ? (byte) 1 : (byte) 0);
            dest.writeParcelable(this.appInfo, flags);
            dest.writeStringList(this.packages);
            dest.writeStringList(this.schemes);
            dest.writeInt(this.order);
            dest.writeString(this.title);
        }

        /**
         * Titles "sms" or "phone", in any case, sort first: comparing "Telegram" with "SMS"
         * returns 1 and places Telegram after it. Any other pair of titles compares
         * alphabetically, ignoring case.
         */
        @Override
        public int compareTo(SupportedApp o) {
            if(highPriorityItems.contains(o.getTitle().toLowerCase())) {
                return 1;
            } else if(highPriorityItems.contains(title.toLowerCase())) {
                return -1;
            } else {
                return title.compareToIgnoreCase(o.getTitle());
            }
        }

        /**
         * Must read fields in exactly the order writeToParcel writes them.
         */
        SupportedApp(Parcel in) {
            this.isEnabled = in.readByte() != 0;
            this.appInfo = in.readParcelable(ApplicationInfo.class.getClassLoader());
            this.packages = in.createStringArrayList();
            this.schemes = in.createStringArrayList();
            this.order = in.readInt();
            this.title = in.readString();
        }

        public static final Creator<SupportedApp> CREATOR = new Creator<SupportedApp>() {
            @Override
            public SupportedApp createFromParcel(Parcel source) {
                return new SupportedApp(source);
            }

            @Override
            public SupportedApp[] newArray(int size) {
                return new SupportedApp[size];
            }
        };
    }

}
