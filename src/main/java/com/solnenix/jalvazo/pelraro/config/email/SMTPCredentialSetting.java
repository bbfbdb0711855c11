/*
 * Stores the login credentials a custom device widget keeps for mail access, serialised by Gson
 * under the snake_case keys declared as constants. The getters turn missing wrapper fields into
 * defaults: a missing port reads as 0 and missing SSL reads as false. The stored service string is
 * mapped to MailService with IMAP as the fallback. isLoggedIn uses that mapping to decide which
 * secret must be present.
 */
package com.solnenix.jalvazo.pelraro.config.email;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

/**
 * A class which custom device widget used to store login credential in.
 */
public final class SMTPCredentialSetting implements GsonSerializable {

    /**
     * The annotations can use constants declared further down because those are compile-time
     * constants.
     */
    @SerializedName(EMAIL)
    private String mEmail;
    @SerializedName(PASSWORD)
    private String mPassword;
    @SerializedName(HOSTNAME)
    private String mHostname;
    /**
     * Wrapper types let an absent JSON value stay null rather than take a primitive default; the
     * getters below supply the defaults.
     */
    @SerializedName(PORT)
    private Integer mPort;
    @SerializedName(ACCESS_TOKEN)
    private String mAccessToken;
    @SerializedName(REFRESH_TOKEN)
    private String mRefreshToken;
    @SerializedName(CLIENT_ID)
    private String mClientId;
    @SerializedName(USE_SSL)
    private Boolean mUseSSL;
    @SerializedName(SERVICE)
    private String mService;

    /**
     * EMAIL is the only public key name, so outside code can look up the email entry by it.
     */
    public static final String EMAIL = "email";
    private static final String PASSWORD = "password";
    private static final String HOSTNAME = "hostname";
    private static final String PORT = "port";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String CLIENT_ID = "client_id";
    private static final String USE_SSL = "use_ssl";
    private static final String SERVICE = "service";

    /**
     * Maps each mail service to the string stored in the "service" field.
     */
    public enum MailService {
        GOOGLE_MAIL("google-mail"),
        IMAP("imap");

        MailService(final String preferenceValue) {
            mPreferenceValue = preferenceValue;
        }

        private final String mPreferenceValue;

        /**
         * Null or unmatched values fall back to IMAP. For example, "google-mail" gives
         * GOOGLE_MAIL, while "Google-Mail" or "smtp" give IMAP, because matching is exact and
         * case-sensitive.
         */
        public static MailService fromPreferenceValue(final String preferenceValue) {
            if (preferenceValue == null) {
                return MailService.IMAP;
            }

            for (final MailService mailService : values()) {
                if (mailService.mPreferenceValue.equals(preferenceValue)) {
                    return mailService;
                }
            }

            return MailService.IMAP;
        }

        public String toPreferenceValue() {
            return mPreferenceValue;
        }
    }

    public String getAccessToken() {
        return this.mAccessToken;
    }

    public String getEmail() {
        return this.mEmail;
    }

    public String getHostname() {
        return this.mHostname;
    }

    public String getPassword() {
        return this.mPassword;
    }

    /**
     * Unboxes with a 0 default, so a missing port never throws on unboxing.
     */
    public int getPort() {
        return mPort != null ? mPort : 0;
    }

    public String getRefreshToken() {
        return this.mRefreshToken;
    }

    public String getService() {
        return mService;
    }

    public MailService getServiceAsEnum() {
        return MailService.fromPreferenceValue(mService);
    }

    /**
     * Null counts as false, so SSL is off unless it is stored as true.
     */
    public boolean getUseSSL() {
        return mUseSSL != null && mUseSSL.booleanValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SMTPCredentialSetting that = (SMTPCredentialSetting) o;

        // mClientId is left out of equals and hashCode, so settings that differ only in client id
        // compare equal.
        if (mAccessToken != null ? !mAccessToken.equals(that.mAccessToken) : that.mAccessToken != null) {
            return false;
        }
        if (mEmail != null ? !mEmail.equals(that.mEmail) : that.mEmail != null) return false;
        if (mHostname != null ? !mHostname.equals(that.mHostname) : that.mHostname != null) {
            return false;
        }
        if (mPassword != null ? !mPassword.equals(that.mPassword) : that.mPassword != null) {
            return false;
        }
        if (mPort != null ? !mPort.equals(that.mPort) : that.mPort != null) return false;
        if (mRefreshToken != null ? !mRefreshToken.equals(that.mRefreshToken) : that.mRefreshToken != null) {
            return false;
        }
        if (mService != null ? !mService.equals(that.mService) : that.mService != null) return false;
        return mUseSSL != null ? mUseSSL.equals(that.mUseSSL) : that.mUseSSL == null;
    }

    /**
     * Combines the same eight fields that equals compares, with 31 as the multiplier and 0 for
     * nulls.
     */
    @Override
    public int hashCode() {
        int result = mEmail != null ? mEmail.hashCode() : 0;
        result = 31 * result + (mPassword != null ? mPassword.hashCode() : 0);
        result = 31 * result + (mHostname != null ? mHostname.hashCode() : 0);
        result = 31 * result + (mPort != null ? mPort.hashCode() : 0);
        result = 31 * result + (mAccessToken != null ? mAccessToken.hashCode() : 0);
        result = 31 * result + (mRefreshToken != null ? mRefreshToken.hashCode() : 0);
        result = 31 * result + (mUseSSL != null ? mUseSSL.hashCode() : 0);
        result = 31 * result + (mService != null ? mService.hashCode() : 0);
        return result;
    }

    /**
     * Only null is checked, so empty strings count as present. A null or unknown service takes the
     * default branch: for example, service "smtp" with email and password set counts as logged in
     * even with no token.
     */
    public boolean isLoggedIn() {
        switch (getServiceAsEnum()) {
            case GOOGLE_MAIL:
                return mEmail != null && mAccessToken != null;
            default:
                return mEmail != null && mPassword != null;
        }
    }

    public void setAccessToken(final String accessToken) {
        mAccessToken = accessToken;
    }

    public void setClientId(final String clientId) {
        mClientId = clientId;
    }

    public void setEmail(final String email) {
        mEmail = email;
    }

    public void setHostname(final String hostname) {
        mHostname = hostname;
    }

    public void setPassword(final String password) {
        mPassword = password;
    }

    public void setPort(final int port) {
        mPort = port;
    }

    public void setRefreshToken(final String refreshToken) {
        mRefreshToken = refreshToken;
    }

    /**
     * Stores the enum's preference value; null clears the service, which then reads back as IMAP.
     */
    public void setService(final MailService mailService) {
        mService = mailService == null ? null : mailService.toPreferenceValue();
    }

    public void setUseSSL(final boolean isUseSSL) {
        mUseSSL = isUseSSL;
    }

    @Override
    public String toString() {
        return "SMTPCredentialSetting{" +
                "mEmail='" + mEmail + '\'' +
                ", mPassword='" + mPassword + '\'' +
                ", mHostname='" + mHostname + '\'' +
                ", mPort=" + mPort +
                ", mAccessToken='" + mAccessToken + '\'' +
                ", mRefreshToken='" + mRefreshToken + '\'' +
                ", mUseSSL=" + mUseSSL +
                ", mService='" + mService + '\'' +
                '}';
    }

    /**
     * Stores the string unchanged, so getService returns it verbatim while getServiceAsEnum maps
     * an unrecognised value to IMAP.
     */
    public void setService(final String service) {
        mService = service;
    }
}
