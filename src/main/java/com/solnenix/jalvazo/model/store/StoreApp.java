/*
 * Models one store app listing as it is read from JSON and passed between Android components as a
 * Parcelable. Each field is filled from the JSON key named in its SerializedName annotation.
 * writeToParcel and the Parcel constructor copy the same fields in one fixed order, with a
 * presence byte before the nullable shared-users count. The nested Like type holds a like total
 * and the user's like flag and can toggle them locally, and the nested Category type describes a
 * store category, including one built locally with a fixed negative id. getVisibility narrows the
 * raw visibility text to three constants, and equals compares all fields while packageNameEquals
 * compares only the package.
 */
package com.solnenix.jalvazo.model.store;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.util.List;

public final class StoreApp implements Parcelable, GsonSerializable {

    /**
     * Rebuilds instances through the protected Parcel constructor and creates typed arrays for the
     * Parcel framework.
     */
    public static final Creator<StoreApp> CREATOR = new Creator<StoreApp>() {
        @Override
        public StoreApp createFromParcel(final Parcel source) {
            return new StoreApp(source);
        }

        @Override
        public StoreApp[] newArray(final int size) {
            return new StoreApp[size];
        }
    };

    /**
     * These are the values getVisibility returns; the private and shared values are also the only
     * raw JSON values it passes through.
     */
    public static final String VISIBILITY_UNKNOWN = "unknown";
    public static final String VISIBILITY_PRIVATE = "private";
    public static final String VISIBILITY_SHARED  = "shared";

    // --- JSON keys for deserialization ---
    private static final String JSON_KEY_PACKAGE             = "package";
    private static final String JSON_KEY_TITLE               = "title";
    private static final String JSON_KEY_DESCRIPTION         = "description";
    private static final String JSON_KEY_VERSION_NAME        = "version";
    private static final String JSON_KEY_VERSION_CODE        = "version_code";
    private static final String JSON_KEY_DOWNLOADS           = "downloads";
    private static final String JSON_KEY_LIKES               = "likes";
    private static final String JSON_KEY_VENDOR              = "vendor";
    private static final String JSON_KEY_VENDOR_ID           = "vendor_id";
    private static final String JSON_KEY_VENDOR_EMAIL        = "vendor_email";
    private static final String JSON_KEY_URL                 = "url";
    private static final String JSON_KEY_ICON                = "icon";
    private static final String JSON_KEY_SCREENSHOTS         = "screenshots";
    private static final String JSON_KEY_PRIVACY_POLICY_URL  = "privacy_policy_url";
    private static final String JSON_KEY_SHARED_USERS_COUNT  = "shared_users_count";
    private static final String JSON_KEY_VISIBILITY          = "visibility";
    private static final String JSON_KEY_DEVELOPER_WEBSITE   = "developer_website";

    /**
     * Fields start at Java defaults (null or 0) and are filled from JSON by these key names; a key
     * missing from the JSON leaves the default.
     */
    @SerializedName(JSON_KEY_PACKAGE)
    private String          mPackage;
    @SerializedName(JSON_KEY_TITLE)
    private String          mTitle;
    @SerializedName(JSON_KEY_DESCRIPTION)
    private String          mDescription;
    @SerializedName(JSON_KEY_VERSION_NAME)
    private String          mVersionName;
    @SerializedName(JSON_KEY_VERSION_CODE)
    private int             mVersionCode;
    @SerializedName(JSON_KEY_VENDOR)
    private String          mVendor;
    @SerializedName(JSON_KEY_VENDOR_EMAIL)
    private String          mVendorEmail;
    @SerializedName(JSON_KEY_DOWNLOADS)
    private int             mDownloads;
    @SerializedName(JSON_KEY_LIKES)
    private Like            mLikes;
    @SerializedName(JSON_KEY_URL)
    private String          mUrl;
    @SerializedName(JSON_KEY_VENDOR_ID)
    private int             mVendorId;
    @SerializedName(JSON_KEY_ICON)
    private String          mIconUrl;
    @SerializedName(JSON_KEY_SCREENSHOTS)
    private List<String>    mScreenshotsUrls;
    @SerializedName(JSON_KEY_PRIVACY_POLICY_URL)
    private String          mPrivacyPolicyUrl;
    @SerializedName(JSON_KEY_DEVELOPER_WEBSITE)
    private String          mDeveloperWebsite;
    /**
     * An Integer, so that a missing count stays null rather than 0; the parcel code writes a flag
     * byte to keep that difference.
     */
    @SerializedName(JSON_KEY_SHARED_USERS_COUNT)
    private Integer         mSharedUsersCount;
    /**
     * Raw text from JSON; callers read it through getVisibility, which maps anything unrecognised
     * to VISIBILITY_UNKNOWN.
     */
    @SerializedName(JSON_KEY_VISIBILITY)
    private String          mVisibility;

    /**
     * Empty constructor for reflective JSON reading; every field keeps its default until it is
     * filled.
     */
    public StoreApp() {
    }

    protected StoreApp(final Parcel parcel) {
        // Reads by position in exactly the order writeToParcel writes, so a new field must be
        // added at the same place on both sides.
        mPackage = parcel.readString();
        mTitle = parcel.readString();
        mDescription = parcel.readString();
        mVersionName = parcel.readString();
        mVersionCode = parcel.readInt();
        mVendor = parcel.readString();
        mVendorEmail = parcel.readString();
        mDownloads = parcel.readInt();
        mLikes = parcel.readParcelable(Like.class.getClassLoader());
        mUrl = parcel.readString();
        mVendorId = parcel.readInt();
        mIconUrl = parcel.readString();
        // createStringArrayList returns null when a null list was written, so a null screenshot
        // list stays null after a parcel round trip.
        mScreenshotsUrls = parcel.createStringArrayList();
        mPrivacyPolicyUrl = parcel.readString();
        mDeveloperWebsite = parcel.readString();
        // A 0 byte means the count was null and no int follows; any other byte means the next int
        // is the count.
        if (parcel.readByte() == 0) {
            mSharedUsersCount = null;
        } else {
            mSharedUsersCount = parcel.readInt();
        }
        mVisibility = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mPackage);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mVersionName);
        dest.writeInt(mVersionCode);
        dest.writeString(mVendor);
        dest.writeString(mVendorEmail);
        dest.writeInt(mDownloads);
        // writeParcelable records the Like's class and then its own fields, and it also accepts a
        // null Like.
        dest.writeParcelable(mLikes, flags);
        dest.writeString(mUrl);
        dest.writeInt(mVendorId);
        dest.writeString(mIconUrl);
        dest.writeStringList(mScreenshotsUrls);
        dest.writeString(mPrivacyPolicyUrl);
        dest.writeString(mDeveloperWebsite);
        // For example, a count of 12 is written as byte 1 then int 12, and a null count as byte 0
        // alone.
        if (mSharedUsersCount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(mSharedUsersCount);
        }
        dest.writeString(mVisibility);
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDownloads(final int downloads) {
        mDownloads = downloads;
    }

    public String getDeveloperWebsite() {
        return mDeveloperWebsite;
    }

    public int getDownloads() {
        return mDownloads;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public Like getLikes() {
        return mLikes;
    }

    public String getPackage() {
        return mPackage;
    }

    /**
     * Unlike equals, only the package names decide here. Two listings of the same package with
     * different versions or likes return true, and two null packages also match.
     */
    public boolean packageNameEquals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StoreApp storeApp = (StoreApp) o;
        return mPackage != null ? mPackage.equals(storeApp.mPackage) : storeApp.mPackage == null;
    }

    public String getPrivacyPolicy() {
        return mPrivacyPolicyUrl;
    }

    public List<String> getScreenshotsUrls() {
        return mScreenshotsUrls;
    }

    public Integer getSharedUsersCount() {
        return mSharedUsersCount;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getVendor() {
        return mVendor;
    }

    public String getVendorEmail() {
        return mVendorEmail;
    }

    public int getVendorId() {
        return mVendorId;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public String getVisibility() {
        // Null or empty text gives VISIBILITY_UNKNOWN, and so does anything other than the exact,
        // case-sensitive "private" or "shared"; "Shared", for example, maps to unknown.
        if (TextUtils.isEmpty(mVisibility)) {
            return VISIBILITY_UNKNOWN;
        }
        switch (mVisibility) {
            case VISIBILITY_PRIVATE:
            case VISIBILITY_SHARED:
                return mVisibility;
            default:
                return VISIBILITY_UNKNOWN;
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final StoreApp storeApp = (StoreApp) o;

        // Primitive fields are compared first, then each object field with a null-aware check in
        // which null matches only null.
        if (mVersionCode != storeApp.mVersionCode) return false;
        if (mDownloads != storeApp.mDownloads) return false;
        if (mVendorId != storeApp.mVendorId) return false;
        if (mPackage != null ? !mPackage.equals(storeApp.mPackage) : storeApp.mPackage != null)
            return false;
        if (mTitle != null ? !mTitle.equals(storeApp.mTitle) : storeApp.mTitle != null)
            return false;
        if (mDescription != null
                ? !mDescription.equals(storeApp.mDescription)
                : storeApp.mDescription != null) {
            return false;
        }
        if (mVersionName != null
                ? !mVersionName.equals(storeApp.mVersionName)
                : storeApp.mVersionName != null) {
            return false;
        }
        if (mVendor != null ? !mVendor.equals(storeApp.mVendor) : storeApp.mVendor != null)
            return false;
        if (mVendorEmail != null
                ? !mVendorEmail.equals(storeApp.mVendorEmail)
                : storeApp.mVendorEmail != null) {
            return false;
        }
        if (mLikes != null ? !mLikes.equals(storeApp.mLikes) : storeApp.mLikes != null)
            return false;
        if (mUrl != null ? !mUrl.equals(storeApp.mUrl) : storeApp.mUrl != null) return false;
        if (mIconUrl != null ? !mIconUrl.equals(storeApp.mIconUrl) : storeApp.mIconUrl != null)
            return false;
        if (mScreenshotsUrls != null ? !mScreenshotsUrls.equals(storeApp.mScreenshotsUrls)
                : storeApp.mScreenshotsUrls != null) {
            return false;
        }
        if (mPrivacyPolicyUrl != null
                ? !mPrivacyPolicyUrl.equals(storeApp.mPrivacyPolicyUrl)
                : storeApp.mPrivacyPolicyUrl != null) {
            return false;
        }
        if (mDeveloperWebsite != null
                ? !mDeveloperWebsite.equals(storeApp.mDeveloperWebsite)
                : storeApp.mDeveloperWebsite != null) {
            return false;
        }
        if (mSharedUsersCount != null
                ? !mSharedUsersCount.equals(storeApp.mSharedUsersCount)
                : storeApp.mSharedUsersCount != null) {
            return false;
        }
        return mVisibility != null
                ? mVisibility.equals(storeApp.mVisibility)
                : storeApp.mVisibility == null;
    }

    @Override
    public int hashCode() {
        // Mixes every field that equals compares, with 0 for nulls, so equal listings hash
        // equally; the field order differs from equals, which does not affect that rule.
        int result = mPackage != null ? mPackage.hashCode() : 0;
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mDescription != null ? mDescription.hashCode() : 0);
        result = 31 * result + (mVersionName != null ? mVersionName.hashCode() : 0);
        result = 31 * result + (mDeveloperWebsite != null ? mDeveloperWebsite.hashCode() : 0);
        result = 31 * result + mVersionCode;
        result = 31 * result + (mVendor != null ? mVendor.hashCode() : 0);
        result = 31 * result + (mVendorEmail != null ? mVendorEmail.hashCode() : 0);
        result = 31 * result + mDownloads;
        result = 31 * result + (mLikes != null ? mLikes.hashCode() : 0);
        result = 31 * result + (mUrl != null ? mUrl.hashCode() : 0);
        result = 31 * result + mVendorId;
        result = 31 * result + (mIconUrl != null ? mIconUrl.hashCode() : 0);
        result = 31 * result + (mScreenshotsUrls != null ? mScreenshotsUrls.hashCode() : 0);
        result = 31 * result + (mPrivacyPolicyUrl != null ? mPrivacyPolicyUrl.hashCode() : 0);
        result = 31 * result + (mSharedUsersCount != null ? mSharedUsersCount.hashCode() : 0);
        result = 31 * result + (mVisibility != null ? mVisibility.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "StoreApp{" +
                "mPackage='" + mPackage + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mVersionName='" + mVersionName + '\'' +
                ", mVersionCode=" + mVersionCode +
                ", mVendor='" + mVendor + '\'' +
                ", mVendorEmail='" + mVendorEmail + '\'' +
                ", mDownloads=" + mDownloads +
                ", mLikes=" + mLikes +
                ", mUrl='" + mUrl + '\'' +
                ", mVendorId=" + mVendorId +
                ", mIconUrl='" + mIconUrl + '\'' +
                ", mScreenshotsUrls=" + mScreenshotsUrls +
                ", mPrivacyPolicyUrl='" + mPrivacyPolicyUrl + '\'' +
                ", mSharedUsersCount=" + mSharedUsersCount +
                ", mVisibility='" + mVisibility + '\'' +
                ", mDeveloperWebSite='" + mDeveloperWebsite + '\'' +
                '}';
    }

    /**
     * Like metadata for StoreApp
     */
    public static final class Like implements Parcelable, GsonSerializable {

        /**
         * Rebuilds Like instances through the Parcel constructor.
         */
        public static final Creator<Like> CREATOR = new Creator<Like>() {
            @Override
            public Like createFromParcel(Parcel source) {
                return new Like(source);
            }

            @Override
            public Like[] newArray(int size) {
                return new Like[size];
            }
        };

        // --- JSON keys for deserialization ---
        private static final String TOTAL      = "total";
        private static final String USER_LIKED = "is_user_like";

        // Object's fields
        @SerializedName(TOTAL)
        private int     mTotal;
        @SerializedName(USER_LIKED)
        private boolean mUserLiked;

        /* package */ Like() {
        }

        /**
         * The flag is stored as an int, so any non-zero value reads back as true; writeToParcel
         * writes 1 or 0.
         */
        Like(final Parcel parcel) {
            mTotal = parcel.readInt();
            mUserLiked = parcel.readInt() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeInt(mTotal);
            dest.writeInt(mUserLiked ? 1 : 0);
        }

        /**
         * @return total likes count for corresponding StoreApp
         */
        public int getTotal() {
            return mTotal;
        }

        /**
         * @return whether current user liked corresponding StoreApp
         */
        public boolean isUserLiked() {
            return mUserLiked;
        }

        /**
         * Marks the app as liked by the user and increments the total count.
         *
         * @return whether like/unlike state has been toggled.
         */
        public boolean performLike() {
            // For example, a total of 5 that is not liked becomes a total of 6 that is liked, and
            // the call returns true; a second call returns false and leaves 6.
            if (!mUserLiked) {
                mUserLiked = true;
                ++mTotal;
                return true;
            }
            return false;
        }

        /**
         * Marks the app as not liked by the user and decrements the total count.
         *
         * @return whether like/unlike state has been toggled.
         */
        public boolean performUnlike() {
            // For example, a total of 6 that is liked becomes a total of 5 that is not liked, and
            // the call returns true; calling again changes nothing and returns false.
            if (mUserLiked) {
                mUserLiked = false;
                --mTotal;
                return true;
            }
            return false;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final Like that = (Like) o;

            // Two Like objects are equal only when both the total and the user's flag match.
            if (mTotal != that.mTotal) return false;
            return mUserLiked == that.mUserLiked;
        }

        @Override
        public int hashCode() {
            int result = mTotal;
            result = 31 * result + (mUserLiked ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Like{" +
                    "mTotal=" + mTotal +
                    ", mUserLiked=" + mUserLiked +
                    '}';
        }
    }

    /**
     * Class that encapsulates store app Category meta data
     */
    public static final class Category implements Parcelable, GsonSerializable, Comparable<Category> {

        public static final Creator<Category> CREATOR = new Creator<Category>() {
            @Override
            public Category createFromParcel(final Parcel source) {
                return new Category(source);
            }

            @Override
            public Category[] newArray(final int size) {
                return new Category[size];
            }
        };

        /**
         * The id given to the category that createCategoryAppIdea builds, rather than one read
         * from JSON.
         */
        public static final  long    CATEGORY_IDEA_ID         = -2;
        static final         int     CATEGORY_IDEA_NAME_RES_ID = R.string.store_category_app_idea;

        /**
         * isPrivate compares this value ignoring case.
         */
        private static final String  CODE_PRIVATE          = "private";

        // --- JSON keys for deserialization ---
        private static final String JSON_KEY_ID    = "id";
        private static final String JSON_KEY_NAME  = "name";
        private static final String JSON_KEY_ICON  = "icon_url";
        private static final String JSON_KEY_CODE  = "code";
        private static final String JSON_KEY_ORDER = "order";

        /**
         * Filled from JSON. Icon and code stay null when missing, and order is an Integer so that
         * a missing order stays null.
         */
        @SerializedName(JSON_KEY_ID)
        private long    mId;
        @SerializedName(JSON_KEY_NAME)
        private String  mName;
        @SerializedName(JSON_KEY_ICON)
        private String  mIcon;
        @SerializedName(JSON_KEY_CODE)
        private String  mCode;
        @SerializedName(JSON_KEY_ORDER)
        private Integer mOrder;

        /* package */ Category() {
        }

        /**
         * Create virtual category
         *
         * @param id    category ID to use
         * @param name  category name to use
         * @param icon  category icon to use
         * @param order category order to use
         */
        private Category(final long id,
                         final String name,
                         final String icon,
                         final Integer order) {
            // mCode is not set, so a category made through this constructor is never private.
            this.mId = id;
            this.mName = name;
            this.mIcon = icon;
            this.mOrder = order;
        }

        /**
         * Reads in writeToParcel's order: id, name, icon, then an optional order behind a presence
         * byte, then code.
         */
        protected Category(final Parcel parcel) {
            mId = parcel.readLong();
            mName = parcel.readString();
            mIcon = parcel.readString();
            if (parcel.readByte() == 0) {
                mOrder = null;
            } else {
                mOrder = parcel.readInt();
            }
            mCode = parcel.readString();
        }

        public static Category createCategoryAppIdea(final Resources resources) {
            // Builds the app-idea category with its name from a string resource and no icon or
            // order; its null order makes compareTo return 1 for it.
            return new Category(CATEGORY_IDEA_ID, resources.getString(CATEGORY_IDEA_NAME_RES_ID), null, null);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * @return category code if it was defined in JSON, null otherwise
         */
        public String getCode() {
            return mCode;
        }

        /**
         * @return category icon URL if it was defined in JSON, null otherwise
         */
        public String getIcon() {
            return mIcon;
        }

        /**
         * @return category ID
         */
        public long getId() {
            return mId;
        }

        /**
         * @return category name.
         */
        public String getName() {
            return mName;
        }

        /**
         * @return category order of representation
         */
        public Integer getOrder() {
            return mOrder;
        }

        /**
         * @return whether corresponding category belongs to private apps
         */
        public boolean isPrivate() {
            // A code of "PRIVATE" or "private" gives true; a null or any other code gives false.
            return mCode != null && mCode.equalsIgnoreCase(CODE_PRIVATE);
        }

        @Override
        public String toString() {
            return "Category{" +
                    "mId=" + mId +
                    ", mName='" + mName + '\'' +
                    ", mIcon='" + mIcon + '\'' +
                    ", mCode='" + mCode + '\'' +
                    ", mOrder=" + mOrder +
                    '}';
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeLong(mId);
            dest.writeString(mName);
            dest.writeString(mIcon);
            // A null order is written as byte 0 alone, otherwise as byte 1 followed by the int,
            // matching the Parcel constructor.
            if (mOrder == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(mOrder);
            }
            dest.writeString(mCode);
        }

        @Override
        public int compareTo(Category another) {
            // Returns -1 only when both orders are set and the other one is larger. When both are
            // set and this order is equal or larger it returns 0, and a null order on either side
            // gives 1. For example, order 2 against 5 gives -1, and 5 against 2 gives 0.
            if ((mOrder != null) && (another.getOrder() != null)) {
                return (another.getOrder() > mOrder) ? -1 : 0;
            }
            return 1;
        }
    }
}
