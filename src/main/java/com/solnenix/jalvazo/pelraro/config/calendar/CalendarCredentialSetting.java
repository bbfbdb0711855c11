/*
 * Holds the service type of a calendar credential on top of the inherited credential fields,
 * serialized by Gson under the key "service". The type is stored as a lowercase string:
 * setService(ServiceType) writes the enum name in lowercase and getServiceAsEnum uppercases it
 * back, so the two round-trip, while setService(String) stores any text unchecked. equals and
 * hashCode consult the superclass first and then add the service, so two settings are equal only
 * when the inherited fields and the service both match.
 */
package com.solnenix.jalvazo.pelraro.config.calendar;

import util.Logger;

import com.solnenix.jalvazo.pelraro.config.general.google.GoogleCredentialSetting;

import java.util.Locale;

/**
 * Model that holds credentials to the Google Calendar account.
 */
public final class CalendarCredentialSetting extends GoogleCredentialSetting {

    /**
     * @see {@link #getService()} for description.
     */
    @com.google.gson.annotations.SerializedName(SERVICE)
    private String mService;
    /**
     * Compile-time constant so it can serve as the annotation value above; changing it changes the
     * JSON key, and JSON written under the old key would no longer fill the field.
     */
    private static final String SERVICE = "service";

    // region API

    @Override
    public boolean equals(final Object obj) {
        if(this == obj) {
            return true;
        }
        // Comparing runtime classes means a plain superclass instance never equals this subclass,
        // which keeps equals symmetric.
        if(obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if(!super.equals(obj)) {
            return false;
        }

        final CalendarCredentialSetting that = (CalendarCredentialSetting)obj;

        // Null-safe comparison: two null services count as equal.
        return mService != null ? mService.equals(that.mService) : that.mService == null;
    }

    /**
     * @return The service type attached to the credentials.
     *
     * @see {@link ServiceType} for possible values.
     */
    @SuppressWarnings("unused")
    public String getService() {
        return mService;
    }

    /**
     * @return The service type attached to the credentials as an enumerable type.
     *
     * @see {@link ServiceType} for possible values.
     */
    @SuppressWarnings("unused")
    public ServiceType getServiceAsEnum() {
        if (mService == null) {
            return null;
        }
        try {
            // Locale.US keeps the uppercasing independent of the device locale; "google" becomes
            // "GOOGLE" and maps to the constant, while text with no matching constant throws and
            // lands in the catch.
            return ServiceType.valueOf(mService.toUpperCase(Locale.US));
        } catch (final IllegalArgumentException e) {
            // An unknown stored value is logged and returned as null, the same result as a missing
            // service, so callers cannot tell the two apart.
            Logger.warn(TAG, e);
            return null;
        }
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes in the service with the usual 31 multiplier; a null service adds 0, consistent
        // with equals treating two nulls as equal.
        result = 31 * result + (mService != null ? mService.hashCode() : 0);

        return result;
    }

    /**
     * @param service See {@link #getService()} for description.
     */
    @SuppressWarnings({ "WeakerAccess", "unused" })
    public void setService(final String service) {
        mService = service;
    }

    /**
     * @param service The service type attached to these credentials as an enumerable type.
     *
     * @see {@link ServiceType} for possible values.
     */
    public void setService(final ServiceType service) {
        // GOOGLE is stored as "google"; passing null clears the field.
        mService = service == null ? null : service.name().toLowerCase(Locale.US);
    }

    // endregion

    // region Types

    /**
     * Enumerates all possible service types.
     */
    public enum ServiceType {

        /**
         * Google.
         */
        GOOGLE
    }

    // endregion

    private static final String TAG = "CalendarCredentialSetting";
}
