/*
 * Gson-mapped value pairing a calendar id with its display name under the JSON keys "id" and
 * "name". Equality and hashing use both fields null-safely, and toString prints both.
 */
package com.solnenix.jalvazo.pelraro.config.calendar;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

/**
 * Model that holds the calendar data.
 *
 * @see {@link GsonSerializable} for JSON serialization info.
 */
final class CalendarSetting implements GsonSerializable {

    @com.google.gson.annotations.SerializedName(ID)
    private String mId;
    @com.google.gson.annotations.SerializedName(NAME)
    private String mName;

    @Override
    public boolean equals(final Object obj) {
        if(this == obj) {
            return true;
        }
        if(obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final CalendarSetting that = (CalendarSetting)obj;

        // Compares id first, then name; a mismatch in either, including one null against one
        // non-null, yields false.
        if(mId != null ? !mId.equals(that.mId) : that.mId != null) {
            return false;
        }
        return mName != null ? mName.equals(that.mName) : that.mName == null;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal settings hash alike; a null field contributes
        // 0.
        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mName != null ? mName.hashCode() : 0);

        return result;
    }

    public void setId(final String id) {
        mId = id;
    }

    public void setName(final String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return "CalendarSetting{" +
                "mId='" + mId + '\'' +
                ", mName='" + mName + '\'' +
                '}';
    }

    /**
     * These public constants also serve as the Gson annotation values on the fields above.
     */
    public static final String NAME = "name";
    public static final String ID = "id";
}
