/*
 * Serializes a notification command into bytes. A builder collects the command type, a
 * notification UID and a list of NotificationAttribute objects, and encode turns them into one
 * byte array. encode first walks the list and shortens any value whose length exceeds a nonzero
 * maxLength, storing the changed attribute back into the caller's list. It then writes the type
 * byte, the UID as four little-endian bytes, and each non-null attribute as an id, a two-byte size
 * and the value bytes. The list reference passes from builder to encoder without being copied.
 */
package com.solnenix.jalvazo.model.notifications;

import android.util.Log;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import app.util.Utf8Truncator;

public class NotificationAttributesEncoder {
    private static final String TAG = NotificationAttributesEncoder.class.getSimpleName();

    private final int type;
    private final int uid;
    /**
     * Raw List whose elements encode casts one by one to NotificationAttribute; an element of any
     * other type throws ClassCastException.
     */
    private final List attributes;

    private NotificationAttributesEncoder(EncoderBuilder builder) {
        this.type = EncoderBuilder.getType(builder);
        this.uid = EncoderBuilder.getUid(builder);
        this.attributes = EncoderBuilder.getAttributes(builder);
    }

    /**
     * Unset fields keep their Java defaults: type and uid are 0 and attributes is null. With a
     * null list, encode throws NullPointerException on its first loop.
     */
    public static class EncoderBuilder {

        private int type;
        private int uid;
        private List attributes;

        /**
         * These static accessors let the private outer constructor read the builder's private
         * fields.
         */
        static int getType(EncoderBuilder builder){
            return builder.type;
        }

        static int getUid(EncoderBuilder builder){
            return builder.uid;
        }

        static List getAttributes(EncoderBuilder builder){
            return builder.attributes;
        }


        public NotificationAttributesEncoder build() {
            NotificationAttributesEncoder encoder = new NotificationAttributesEncoder(this);
            return encoder;
        }

        public EncoderBuilder setType(int type){
            this.type = type;
            return this;
        }

        public EncoderBuilder setUid(int uid) {
            this.uid = uid;
            return this;
        }

        public EncoderBuilder setAttributes(List attributes) {
            this.attributes = attributes;
            return this;
        }
    }
    /**
     * @return byte array of the following structure:
     * first byte - command type
     *
     * next 4 bytes: notificationUID
     * in little endian byte order
     *
     * all of the rest bytes represent the attributes
     * and their values, one after another:
     * (attributeId) (size of value) (value bytes)
     */
    public byte[] encode() {
        // The first pass only adjusts attributes and writes nothing, so the size fields written in
        // the second pass already reflect any truncated lengths.
        for(int i = 0; i < this.attributes.size(); i++) {
            final NotificationAttribute attribute =
                (NotificationAttribute) this.attributes.get(i);
            if(attribute == null) {
                Log.w(TAG, "Attribute " + i + " is null. Skipping");
                continue;
            }
            Log.d(TAG, "Attribute " + i + ": " + attribute.getValue());
            Log.d(TAG, "Attribute ID: " + attribute.getId());
            Log.d(TAG, "Attribute length/maxlength: " + attribute.getLength()
                + "/" + attribute.getMaxLength());

            // A maxLength of 0 means no limit. For example, length 40 with maxLength 32 is
            // truncated, while length 40 with maxLength 0 is written unchanged.
            if(attribute.getMaxLength() != 0 &&
               attribute.getLength() > attribute.getMaxLength()) {
                Log.w(TAG, "Length of the attribute is too big. "
                        + "Will be truncated: [length/max]"
                        + attribute.getLength()
                        + "/" + attribute.getMaxLength());
                // truncate the value if it is longer than max length
                final NotificationAttribute newAttribute = truncateAttribute(attribute);
                // truncateAttribute returns the same object it modified, so this call stores that
                // object back at its own index.
                this.attributes.set(i, newAttribute);
            }
        }

        final ByteArrayDataOutput outputStream = ByteStreams.newDataOutput();
        // write the command type
        outputStream.writeByte(this.type);
        // write the uid
        outputStream.write(intToLittleEndianBytes(this.uid));
        // write all attributes

        for(int i = 0; i < this.attributes.size(); i++){
            final NotificationAttribute attribute = (NotificationAttribute) this.attributes.get(i);
            // Null attributes were already logged in the first pass; here they are left out of the
            // output entirely.
            if(attribute == null) {
                continue;
            }
            // write id
            outputStream.writeByte(attribute.getId());
            // write size
            if(ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN)) {
                outputStream.write((short) attribute.getLength());
            } else {
                // On a little-endian device the length goes out as two bytes, low byte first: a
                // length of 300 gives {0x2C, 0x01}.
                outputStream.write(shortToLittleEndianBytes((short) attribute.getLength()));
            }
            // write value
            String attrString = String.valueOf(attribute.getValue());
            // The size field written above comes from getLength, not from this array, so the two
            // agree only when the length was set to the encoded byte count.
            byte[] attrBytes = attrString.getBytes();
            outputStream.write(attrBytes);
        }
        //log the all bytes of the written data
        Log.d(TAG, ("Array attribute: " + Arrays.toString(outputStream.toByteArray())));
        return outputStream.toByteArray();
    }

    /**
     * Passes maxLength as the limit to Utf8Truncator, then recomputes length as the UTF-8 byte
     * count of the returned string. It changes the attribute it was given rather than creating a
     * new one.
     */
    private NotificationAttribute truncateAttribute(NotificationAttribute attribute) {
        String value = attribute.getValue();
        value = Utf8Truncator.truncateUtf8(value, attribute.getMaxLength());
        attribute.setValue(value);
        attribute.setLength((short) value.getBytes(StandardCharsets.UTF_8).length);
        return attribute;
    }

    /**
     * Same layout as GattUtils.toLittleEndianBytes: 1 becomes {1, 0, 0, 0}.
     */
    private byte[] intToLittleEndianBytes(int i) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(i);
        return buffer.array();
    }

    /**
     * Two-byte little-endian form used for the attribute size field.
     */
    private byte[] shortToLittleEndianBytes(short s) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(s);
        return buffer.array();
    }

}
