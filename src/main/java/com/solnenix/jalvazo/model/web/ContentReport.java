/*
 * Collects a reason and free-text feedback for a content report. Gson sends it as JSON under the
 * keys reason and feedback, and it is parcelable between components. Callers fill it through the
 * two setters after construction, and equals and hashCode use both fields.
 */
package com.solnenix.jalvazo.model.web;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public class ContentReport implements Parcelable, GsonSerializable {

    private static final String REASON = "reason";
    private static final String FEEDBACK = "feedback";

    @SerializedName(REASON)
    private String mReason;
    @SerializedName(FEEDBACK)
    private String mFeedback;

    /**
     * Feedback starts as an empty string rather than null, while reason stays null until setReason
     * is called, so an untouched report still carries a feedback value when serialized.
     */
    public ContentReport() {
        mFeedback = "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContentReport that = (ContentReport) o;

        if (mReason != null ? !mReason.equals(that.mReason) : that.mReason != null) return false;
        return mFeedback != null ? mFeedback.equals(that.mFeedback) : that.mFeedback == null;

    }

    @Override
    public int hashCode() {
        // The hash is 31 * reasonHash + feedbackHash, with null counted as 0, over the same two
        // fields that equals compares.
        int result = mReason != null ? mReason.hashCode() : 0;
        result = 31 * result + (mFeedback != null ? mFeedback.hashCode() : 0);
        return result;
    }

    public void setFeedback(String feedback) {
        mFeedback = feedback;
    }

    public void setReason(String reason) {
        mReason = reason;
    }

    @Override
    public String toString() {
        return "ContentReport{" +
                "mReason='" + mReason + '\'' +
                ", mFeedback='" + mFeedback + '\'' +
                '}';
    }

    /**
     * Reads reason and then feedback, the order writeToParcel writes them; swapping either side
     * would exchange the two values after a round trip.
     */
    private ContentReport(Parcel in) {
        mReason = in.readString();
        mFeedback= in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mReason);
        dest.writeString(mFeedback);
    }

    public static final Creator<ContentReport> CREATOR = new Creator<ContentReport>() {
        @Override
        public ContentReport createFromParcel(Parcel in) {
            return new ContentReport(in);
        }

        @Override
        public ContentReport[] newArray(int size) {
            return new ContentReport[size];
        }
    };
}
