/*
 * Builds an 8-byte message announcing that a notification was added, updated or removed. A
 * NotificationMessageBuilder collects the event, an index, a category id and count, and a
 * notification UID. It rejects a zero category count or UID, but only when those setters are
 * called. build copies the values into final fields, and toByteArray packs the event code and
 * three numbers into a 4-byte header, then appends the UID as four little-endian bytes.
 */
package com.solnenix.jalvazo.model.notifications;

import android.util.Log;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class NotificationMessage {
    private final NotificationEvent event;

    private final int notificationIndex;

    private final int categoryId;
    private final int categoryCount;

    /**
     * Buffer that toByteArray overwrites on every call; its contents are only meaningful right
     * after that call.
     */
    private final byte []header = new byte[4];
    private final int notificationUid;

    public byte[] toByteArray() {
        // Each value is narrowed to one byte and keeps only its low 8 bits, so a categoryCount of
        // 300 is sent as 44. For example, ADDED with index 0, category 1, count 3 and uid 5 gives
        // {0, 0, 1, 3, 5, 0, 0, 0}.
        this.header[0] = NotificationEvent.getCode(this.event);
        this.header[1] = (byte) this.notificationIndex;
        this.header[2] = (byte) this.categoryId;
        this.header[3] = (byte) this.categoryCount;
        final ByteArrayDataOutput outputStream = ByteStreams.newDataOutput();
        outputStream.write(this.header);

        outputStream.write(intToLittleEndianBytes(this.notificationUid));

        // The log shows only the header, not the UID bytes that follow it.
        Log.d(getClass().getSimpleName(), "Notification data toByteArray: "
            + Arrays.toString(this.header));
        return outputStream.toByteArray();
    }

    /**
     * Extracts bytes by masking and shifting, lowest first: 0x01020304 gives {0x04, 0x03, 0x02,
     * 0x01}. Setting the buffer order afterwards does not change the array that is returned.
     */
    private byte[] intToLittleEndianBytes(int i) {
        //getting one byte out of int for LittleEndian order
        byte nb [] = new byte[]{(byte) (0x000000FF & i), (byte) (0x000000FF & (i >> 8)), (byte) (0x000000FF & (i >> 16)), (byte) (0x000000FF & (i >> 24))};
        ByteBuffer buffer = ByteBuffer.wrap(nb);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        return buffer.array();
    }

    //Notification events
    public enum NotificationEvent {
        /**
         * The codes 0, 1 and 2 become the first header byte.
         */
        NOTIFICATION_ADDED(0), //!< A new notification has been generated
        NOTIFICATION_UPDATED(1), //!< A notification has been updated, 'pre-existing'.
        NOTIFICATION_REMOVED(2); //!< A notification 'pre-existing' has been removed.

        NotificationEvent(int i) {
            this.code = (byte) i;
        }

        private final byte code;

        /**
         * Lets the outer class read the private code. A null event throws NullPointerException
         * here, so toByteArray needs an event to have been set.
         */
        static byte getCode(NotificationEvent event) {
            return event.code;
        }
    }


    /**
     * Builder for NotificationMessage
     */
    public static class NotificationMessageBuilder {

        private final static String TAG = NotificationMessageBuilder.class.getSimpleName();

        private NotificationEvent event;

        private int notificationIndex;

        private int categoryId;
        private int categoryCount;

        private int notificationUid;

        /**
         * These static getters feed the private NotificationMessage constructor.
         */
        static NotificationEvent getEvent(NotificationMessageBuilder builder){
            return builder.event;
        }

        static int getNotificationIndex(NotificationMessageBuilder builder){
            return builder.notificationIndex;
        }

        static int getCategoryId(NotificationMessageBuilder builder){
            return builder.categoryId;
        }

        static int getCategoryCount(NotificationMessageBuilder builder){
            return builder.categoryCount;
        }

        static int getNotificationUid(NotificationMessageBuilder builder) {
            return builder.notificationUid;
        }

        public NotificationMessageBuilder() {

        }

        public NotificationMessageBuilder setEvent(NotificationEvent event) {
            // event.name() runs before the assignment, so passing null throws NullPointerException
            // and leaves the builder unchanged.
            Log.d(TAG, "Notification Event: " + event.name());
            this.event = event;
            return this;
        }

        public NotificationMessageBuilder setNotificationIndex(int notificationIndex) {
            this.notificationIndex = notificationIndex;
            return this;
        }

        public NotificationMessageBuilder setCategoryId(int categoryId) {
            Log.d(TAG, "Category ID: " + categoryId);
            this.categoryId = categoryId;
            return this;
        }

        public NotificationMessageBuilder setCategoryCount(int categoryCount) {
            // Zero is rejected only when this setter runs; a builder that never calls it still
            // produces a count of 0.
            if(categoryCount == 0) {
                throw new RuntimeException("Incorrect categoryCount value!");
            }
            this.categoryCount = categoryCount;
            return this;
        }

        public NotificationMessageBuilder setNotificationUid(int notificationUid) {
            // As with the category count, a UID is checked only when set, so an unset builder
            // still yields 0.
            if(notificationUid == 0) {
                throw new RuntimeException("Incorrect NotificationUID value!");
            }
            Log.d(TAG, "Notification UUID: " + notificationUid);
            this.notificationUid = notificationUid;
            return this;
        }

        /**
         * Each call creates a new message from the builder's current values, so one builder can
         * produce several messages.
         */
        public NotificationMessage build() {
            NotificationMessage message = new NotificationMessage(this);
            return message;
        }
    }

    private NotificationMessage(NotificationMessageBuilder builder) {
        this.event = NotificationMessageBuilder.getEvent(builder);
        this.notificationIndex = NotificationMessageBuilder.getNotificationIndex(builder);
        this.categoryId = NotificationMessageBuilder.getCategoryId(builder);
        this.categoryCount = NotificationMessageBuilder.getCategoryCount(builder);
        this.notificationUid = NotificationMessageBuilder.getNotificationUid(builder);
    }
}
