/*
 * Holds the Google Analytics account, web property and profile that were chosen, each as an id and
 * a display name, in a plain value object that Gson serializes. Each field maps to a snake_case
 * JSON key through @SerializedName. The keys are public constants, so other code can read or write
 * the same keys in raw property maps. Any field may be null, and equals, hashCode and toString all
 * accept null without failing.
 */
package com.solnenix.jalvazo.pelraro.config.googleanalytics;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import com.google.gson.annotations.SerializedName;

public final class GAAccountSummarySetting implements GsonSerializable {

    public static final String ACCOUNT_SUMMARY_ID = "account_summary_id";
    public static final String ACCOUNT_SUMMARY_NAME = "account_summary_name";
    public static final String WEB_PROPERTY_SUMMARY_ID = "web_property_summary_id";
    public static final String WEB_PROPERTY_SUMMARY_NAME = "web_property_summary_name";
    public static final String PROFILE_SUMMARY_ID = "profile_summary_id";
    public static final String PROFILE_SUMMARY_NAME = "profile_summary_name";

    @SerializedName(ACCOUNT_SUMMARY_ID)
    private String mAccountSummaryId;
    @SerializedName(ACCOUNT_SUMMARY_NAME)
    private String mAccountSummaryName;
    @SerializedName(WEB_PROPERTY_SUMMARY_ID)
    private String mWebPropertySummaryId;
    @SerializedName(WEB_PROPERTY_SUMMARY_NAME)
    private String mWebPropertySummaryName;
    @SerializedName(PROFILE_SUMMARY_ID)
    private String mProfileSummaryId;
    @SerializedName(PROFILE_SUMMARY_NAME)
    private String mProfileSummaryName;


    public String getAccountSummaryId() {
        return mAccountSummaryId;
    }

    public void setAccountSummaryId(String accountSummaryId) {
        mAccountSummaryId = accountSummaryId;
    }

    public String getAccountSummaryName() {
        return mAccountSummaryName;
    }

    public void setAccountSummaryName(String accountSummaryName) {
        mAccountSummaryName = accountSummaryName;
    }

    public String getWebPropertySummaryId() {
        return mWebPropertySummaryId;
    }

    public void setWebPropertySummaryId(String webPropertySummaryId) {
        mWebPropertySummaryId = webPropertySummaryId;
    }

    public String getWebPropertySummaryName() {
        return mWebPropertySummaryName;
    }

    public void setWebPropertySummaryName(String webPropertySummaryName) {
        mWebPropertySummaryName = webPropertySummaryName;
    }

    public String getProfileSummaryId() {
        return mProfileSummaryId;
    }

    public void setProfileSummaryId(String profileSummaryId) {
        mProfileSummaryId = profileSummaryId;
    }

    public String getProfileSummaryName() {
        return mProfileSummaryName;
    }

    public void setProfileSummaryName(String profileSummaryName) {
        mProfileSummaryName = profileSummaryName;
    }

    /**
     * Two settings are equal only when they have the same class and all six fields match, where
     * two nulls count as a match. For example, settings that differ only in mProfileSummaryName,
     * one null and one "x", compare unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GAAccountSummarySetting setting = (GAAccountSummarySetting) o;

        if (mAccountSummaryId != null ? !mAccountSummaryId.equals(setting.mAccountSummaryId) : setting.mAccountSummaryId != null)
            return false;
        if (mAccountSummaryName != null ? !mAccountSummaryName.equals(setting.mAccountSummaryName) : setting.mAccountSummaryName != null)
            return false;
        if (mWebPropertySummaryId != null ? !mWebPropertySummaryId.equals(setting.mWebPropertySummaryId) : setting.mWebPropertySummaryId != null)
            return false;
        if (mWebPropertySummaryName != null ? !mWebPropertySummaryName.equals(setting.mWebPropertySummaryName) : setting.mWebPropertySummaryName != null)
            return false;
        if (mProfileSummaryId != null ? !mProfileSummaryId.equals(setting.mProfileSummaryId) : setting.mProfileSummaryId != null)
            return false;
        return mProfileSummaryName != null ? mProfileSummaryName.equals(setting.mProfileSummaryName) : setting.mProfileSummaryName == null;

    }

    /**
     * Combines the six fields in the same order as equals, using the usual multiply-by-31 scheme
     * with 0 for a null field, so equal settings always hash alike. A setting whose fields are all
     * null hashes to 0, since every step computes 31 * 0 + 0.
     */
    @Override
    public int hashCode() {
        int result = mAccountSummaryId != null ? mAccountSummaryId.hashCode() : 0;
        result = 31 * result + (mAccountSummaryName != null ? mAccountSummaryName.hashCode() : 0);
        result = 31 * result + (mWebPropertySummaryId != null ? mWebPropertySummaryId.hashCode() : 0);
        result = 31 * result + (mWebPropertySummaryName != null ? mWebPropertySummaryName.hashCode() : 0);
        result = 31 * result + (mProfileSummaryId != null ? mProfileSummaryId.hashCode() : 0);
        result = 31 * result + (mProfileSummaryName != null ? mProfileSummaryName.hashCode() : 0);
        return result;
    }

    /**
     * A null field prints as the text null inside the quotes, so this output cannot tell a null
     * field from the string "null".
     */
    @Override
    public String toString() {
        return "GAAccountSummarySetting{" +
                "mAccountSummaryId='" + mAccountSummaryId + '\'' +
                ", mAccountSummaryName='" + mAccountSummaryName + '\'' +
                ", mWebPropertySummaryId='" + mWebPropertySummaryId + '\'' +
                ", mWebPropertySummaryName='" + mWebPropertySummaryName + '\'' +
                ", mProfileSummaryId='" + mProfileSummaryId + '\'' +
                ", mProfileSummaryName='" + mProfileSummaryName + '\'' +
                '}';
    }
}
