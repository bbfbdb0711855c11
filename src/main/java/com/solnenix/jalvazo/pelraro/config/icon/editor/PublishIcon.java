/*
 * Holds an icon's name, category and contents for publishing, in two serialized forms. Gson maps
 * the fields to the keys name, body and category, and an Android Parcel carries the same three
 * values. Instances are filled through the setters after the package-private constructor, or
 * rebuilt from a parcel through CREATOR.
 */
package com.solnenix.jalvazo.pelraro.config.icon.editor;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import android.os.Parcel;
import android.os.Parcelable;

public final class PublishIcon implements Parcelable, GsonSerializable {

    /**
     * These keys fix the JSON field names, so renaming the Java fields leaves the payload
     * unchanged.
     */
    private static final String NAME = "name";
    private static final String BODY = "body";
    private static final String CATEGORY = "category";

    @SerializedName(NAME)
    private String mName;
    @SerializedName(BODY)
    private IconContents mBody;
    @SerializedName(CATEGORY)
    private String mCategory;

    PublishIcon() {
    }

    public IconContents getBody() {
        return mBody;
    }

    public String getCategory() {
        return mCategory;
    }

    public String getName() {
        return mName;
    }

    public void setBody(IconContents body) {
        mBody = body;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return "PublishIcon{" +
                "mName='" + mName + '\'' +
                ", mBody=" + mBody +
                ", mCategoryId='" + mCategory + '\'' +
                '}';
    }

    public static final Parcelable.Creator<PublishIcon> CREATOR = new Parcelable.Creator<PublishIcon>() {
        @Override
        public PublishIcon createFromParcel(Parcel in) {
            return new PublishIcon(in);
        }

        @Override
        public PublishIcon[] newArray(int size) {
            return new PublishIcon[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order name, body, category; the parcel constructor must read them in that
        // same order.
        dest.writeString(mName);
        dest.writeParcelable(mBody, 0);
        dest.writeString(mCategory);
    }

    PublishIcon(Parcel parcel) {
        mName = parcel.readString();
        // IconContents' class loader is passed so the nested Parcelable can be located and
        // rebuilt.
        mBody = parcel.readParcelable(IconContents.class.getClassLoader());
        mCategory = parcel.readString();
    }
}
