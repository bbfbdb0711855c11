/*
 * Describes one icon by id, author, name, URL and a type string, as Gson reads it from JSON and as
 * it travels in a Parcel. Equality and hashing depend only on the id and on the exact runtime
 * class. The constructors and most setters are protected so subclasses can fill the fields, and
 * setName is the only public mutator.
 */
package com.solnenix.jalvazo.model.web;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public class IconInfo implements Parcelable, GsonSerializable {

    private static final String ID = "id";
    private static final String AUTHOR = "author";
    private static final String NAME = "name";
    private static final String URL = "url";
    private static final String TYPE = "type";

    @SerializedName(ID) private long mId;
    @SerializedName(AUTHOR) private String mAuthor;
    @SerializedName(NAME) private String mName;
    @SerializedName(URL) private String mUrl;
    @SerializedName(TYPE) private String mType;

    protected IconInfo() {}

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        // Comparing getClass() rather than using instanceof keeps equals symmetric: an IconInfo
        // and a subclass instance with the same id are never equal.
        return o != null && getClass() == o.getClass() && ((IconInfo) o).mId == mId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final String getAuthor() {
        return mAuthor;
    }

    public final long getId() {
        return mId;
    }

    public final String getName() {
        return mName;
    }

    public final String getUrl() {
        return mUrl;
    }

    @Override
    public int hashCode() {
        // Folds the long id the same way Long.hashCode does, and stays consistent with equals
        // because both use only the id.
        return (int) (mId ^ (mId >>> 32));
    }

    /**
     * The literal-first equals is null-safe, so a missing type yields false. The match is exact
     * and case-sensitive, so "Animation" does not count.
     */
    public final boolean isAnimation() {
        return "animation".equals(mType);
    }

    protected final void setAuthor(final String aAuthor) {
        mAuthor = aAuthor;
    }

    protected final void setId(final long aId) {
        mId = aId;
    }

    public final void setName(String aName) { mName = aName; }

    protected final void setUrl(final String aUrl) {
        mUrl = aUrl;
    }

    @Override
    public String toString() {
        return "IconInfo{" +
                "mId=" + mId +
                ", mAuthor='" + mAuthor + '\'' +
                ", mName='" + mName + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mType='" + mType + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Fields are written as id, author, name, url, then type, and the Parcel constructor must
        // read them in this same order.
        dest.writeLong(mId);
        dest.writeString(mAuthor);
        dest.writeString(mName);
        dest.writeString(mUrl);
        dest.writeString(mType);
    }

    protected IconInfo(Parcel in) {

        mId = in.readLong();
        mAuthor = in.readString();
        mName = in.readString();
        mUrl = in.readString();
        mType = in.readString();
    }

    /**
     * Rebuilds instances through the protected Parcel constructor, and newArray supplies typed
     * arrays for Parcel array reads.
     */
    public static final Creator<com.solnenix.jalvazo.model.web.IconInfo> CREATOR = new Creator<IconInfo>() {
        @Override
        public IconInfo createFromParcel(Parcel source) {
            return new IconInfo(source);
        }

        @Override
        public IconInfo[] newArray(int size) {
            return new IconInfo[size];
        }
    };
}
