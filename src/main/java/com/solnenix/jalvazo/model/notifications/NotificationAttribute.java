/*
 * Plain mutable holder for one notification attribute: an id, a string value, a byte length and an
 * optional maximum length. The encoder reads these fields and, when the length exceeds a nonzero
 * maxLength, rewrites the value and length in place.
 */
package com.solnenix.jalvazo.model.notifications;

public class NotificationAttribute {

    private String value;
    private int id;
    /**
     * Stored as a short but returned as an int; setLength takes a short, so callers must narrow
     * larger counts themselves.
     */
    private short length;
    private int maxLength;

    public NotificationAttribute(){}

    public String getValue() {
        return value;
    }

    public int getId() {
        return id;
    }

    public int getLength() {
        return length;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLength(short length) {
        this.length = length;
    }

    public void  setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
