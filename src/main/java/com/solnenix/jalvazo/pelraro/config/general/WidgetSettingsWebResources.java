/*
 * Holds the web resources of widget settings as Gson maps them from JSON: lists of HTML and script
 * entries, an index entry and per-platform style lists. It is also Parcelable, and writeToParcel
 * writes the HTML list, script list, styles and index in that order, the same order the Parcel
 * constructor reads them back. Only the index is exposed through a getter; the other lists appear
 * only in toString.
 */
package com.solnenix.jalvazo.pelraro.config.general;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.util.List;

public class WidgetSettingsWebResources implements Parcelable, GsonSerializable {

    private static final String HTML = "html";
    private static final String INDEX = "index";
    private static final String SCRIPTS = "scripts";
    private static final String STYLES = "styles";

    @SerializedName(HTML)
    private List<String> mHTML;
    @SerializedName(INDEX)
    private String mIndex;
    @SerializedName(SCRIPTS)
    private List<String> mSCRIPTS;
    @SerializedName(STYLES)
    private WidgetSettingsWebResourcesStyles mStyles;

    /**
     * Gives Gson a no-argument constructor for creating instances before it fills the fields.
     */
    private WidgetSettingsWebResources() {
    }

    /**
     * The read order must match writeToParcel exactly, or the fields would receive each other's
     * data.
     */
    protected WidgetSettingsWebResources(Parcel in) {
        mHTML = in.createStringArrayList();
        mSCRIPTS = in.createStringArrayList();
        mStyles = in.readParcelable(WidgetSettingsWebResourcesStyles.class.getClassLoader());
        mIndex = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(mHTML);
        dest.writeStringList(mSCRIPTS);
        // Written together with its class, so reading it back needs the nested class's class
        // loader, as the constructor provides.
        dest.writeParcelable(mStyles, flags);
        dest.writeString(mIndex);
    }

    public static final Creator<WidgetSettingsWebResources> CREATOR = new Creator<WidgetSettingsWebResources>() {
        @Override
        public WidgetSettingsWebResources createFromParcel(Parcel in) {
            return new WidgetSettingsWebResources(in);
        }

        @Override
        public WidgetSettingsWebResources[] newArray(int size) {
            return new WidgetSettingsWebResources[size];
        }
    };

    /**
     * Returns the raw index value from JSON; it may be null when the key is missing.
     */
    public String getIndexUrl() {
        return mIndex;
    }

    @Override
    public String toString() {
        // Prints "null" for the styles when the styles object is missing.
        return "WidgetWebResources{" +
                "html: " + mHTML +
                "scripts: " + mSCRIPTS +
                "styles: " + (mStyles == null ? "null" :
                "Android" + mStyles.getAndroid() + " " +
                "Default" + mStyles.getDefault() + " " +
                "IOS" + mStyles.getIOS()) +
                "}";
    }

    /**
     * Style resource lists per platform.
     */
    private static final class WidgetSettingsWebResourcesStyles implements Parcelable, GsonSerializable {

        /**
         * JSON keys of the three platform style lists.
         */
        private static final String ANDROID = "android";
        private static final String DEFAULT = "default";
        private static final String IOS = "ios";

        @SerializedName(ANDROID)
        private List<String> mAndroid;
        @SerializedName(DEFAULT)
        private List<String> mDefault;
        @SerializedName(IOS)
        private List<String> mIOS;

        /**
         * Reads in the order writeToParcel writes: android, default, ios.
         */
        protected WidgetSettingsWebResourcesStyles(Parcel in) {
            mAndroid = in.createStringArrayList();
            mDefault = in.createStringArrayList();
            mIOS = in.createStringArrayList();
        }

        public List<String> getAndroid() {
            return mAndroid;
        }

        public List<String> getDefault() {
            return mDefault;
        }

        public List<String> getIOS() {
            return mIOS;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringList(mAndroid);
            dest.writeStringList(mDefault);
            dest.writeStringList(mIOS);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<WidgetSettingsWebResourcesStyles> CREATOR = new Creator<WidgetSettingsWebResourcesStyles>() {
            @Override
            public WidgetSettingsWebResourcesStyles createFromParcel(Parcel in) {
                return new WidgetSettingsWebResourcesStyles(in);
            }

            @Override
            public WidgetSettingsWebResourcesStyles[] newArray(int size) {
                return new WidgetSettingsWebResourcesStyles[size];
            }
        };
    }
}
