/*
 * Holds a rule as Gson reads it from the descriptor, with no setters, and carries it between
 * components as a Parcelable. The Parcel constructor and writeToParcel must keep the same field
 * order. equals and hashCode both cover all four fields, so two rules read from the same JSON
 * compare equal and hash alike.
 */
package com.solnenix.jalvazo.pelraro.config.general;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

/**
 * A named rule of an app's settings descriptor. Descriptors refer to it as "@rule:'id'"; its
 * expression is evaluated, and a numeric result of 0 selects resultFailed, any other number
 * resultSuccess (see WidgetSettingsDescriptorRuleHelper).
 */
public final class WidgetSettingsDescriptorRule implements Parcelable, GsonSerializable {

  /**
   * These are the JSON keys the Gson fields below are bound to, so renaming one changes what is
   * read.
   */
  private static final String ID = "id";
  private static final String RULE = "rule";
  private static final String RESULT_SUCCESS = "result_success";
  private static final String RESULT_FAILED = "result_failed";

  @SerializedName(ID)
  private String mId;
  @SerializedName(RULE)
  private String mRule;
  @SerializedName(RESULT_SUCCESS)
  private String mResultSuccess;
  @SerializedName(RESULT_FAILED)
  private String mResultFailed;

  /**
   * Private no-argument constructor for Gson; other code gets instances only from Gson or from
   * CREATOR.
   */
  private WidgetSettingsDescriptorRule() {
  }

  /**
   * The read order must match writeToParcel: id, rule, success result, failed result.
   */
  private WidgetSettingsDescriptorRule(final Parcel parcel) {
    mId = parcel.readString();
    mRule = parcel.readString();
    mResultSuccess = parcel.readString();
    mResultFailed = parcel.readString();
  }

  /** Returns the rule identifier. */
  public String getId() {
    return mId;
  }

  /** Returns the rule expression, which may hold "@schema:'id'" references. */
  public String getRule() {
    return mRule;
  }

  public String getResultSuccess() {
    return mResultSuccess;
  }

  public String getResultFailed() {
    return mResultFailed;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    // Compares classes exactly rather than with instanceof; since the class is final, both give
    // the same answer for a non-null argument.
    if (o == null || WidgetSettingsDescriptorRule.class != o.getClass()) return false;

    final WidgetSettingsDescriptorRule that = (WidgetSettingsDescriptorRule) o;

    // Fields are compared in turn, with null equal only to null, and the first mismatch returns
    // false.
    if (mId != null ? !mId.equals(that.mId) : that.mId != null) return false;
    if (mRule != null ? !mRule.equals(that.mRule) : that.mRule != null) return false;
    if (mResultSuccess != null ? !mResultSuccess.equals(that.mResultSuccess) : that.mResultSuccess != null) return false;
    return mResultFailed != null ? mResultFailed.equals(that.mResultFailed) : that.mResultFailed == null;
  }

  @Override
  public int hashCode() {
    // Follows the field order of equals, with null counting as 0; for example, hashes 1, 0, 0 and
    // 0 give 1 × 31³ = 29791.
    int result = mId != null ? mId.hashCode() : 0;
    result = 31 * result + (mRule != null ? mRule.hashCode() : 0);
    result = 31 * result + (mResultSuccess != null ? mResultSuccess.hashCode() : 0);
    result = 31 * result + (mResultFailed != null ? mResultFailed.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "WidgetSettingsDescriptorRule{" +
        "mId='" + mId + '\'' +
        ", mRule='" + mRule + '\'' +
        ", mResultSuccess='" + mResultSuccess + '\'' +
        ", mResultFailed='" + mResultFailed + '\'' +
        '}';
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    dest.writeString(mId);
    dest.writeString(mRule);
    dest.writeString(mResultSuccess);
    dest.writeString(mResultFailed);
  }

  /**
   * Rebuilds each rule through the private Parcel constructor; newArray only sizes the array,
   * whose entries start as null.
   */
  public static final Parcelable.Creator<WidgetSettingsDescriptorRule> CREATOR = new Parcelable.Creator<WidgetSettingsDescriptorRule>() {
    @Override
    public WidgetSettingsDescriptorRule createFromParcel(final Parcel source) {
      return new WidgetSettingsDescriptorRule(source);
    }

    @Override
    public WidgetSettingsDescriptorRule[] newArray(final int size) {
      return new WidgetSettingsDescriptorRule[size];
    }
  };
}
