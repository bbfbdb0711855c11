package com.solnenix.jalvazo.model.notifications;

import android.util.Log;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A notification data parser:
 * reads the command id, the notification uid and the attribute list
 * from raw notification data.
 */
public class NotificationDataParser {
    private byte[] data;
    private int type;
    private int notificationUid;
    private List attributes;
    /**
     * Parses on construction. An empty array throws at data[0]. Input shorter than five bytes
     * gives a uid padded with zero bytes.
     */
    public NotificationDataParser(byte[] rawData) {
        logHexString(rawData);
        this.data = rawData;
        parseHeader();
    }
    private void parseHeader() {
        // first byte is command id
        this.type = data[0] & 0xff;
        //next 4 bytes is notification uid
        ByteBuffer receivedByteBuffer = ByteBuffer.wrap(Arrays.copyOfRange(data, 1, 5));
        receivedByteBuffer.order(ByteOrder.BIG_ENDIAN);
        byte[] reverseArray = receivedByteBuffer.array();
        // Bytes 1 to 4 are read big-endian. For example, 01 00 00 00 is stored as 0x01000000, and
        // getNotificationUid reverses the bytes back.
        this.notificationUid = new BigInteger(reverseArray).intValue();
        //for the commands that have attributes we have to parse them
        this.attributes = parseAttributes();
    }

    /**
     * Each received attribute contains an ID, followed by length and value parts
     * @return list of attrbutes as objects
     */
    private List parseAttributes() {
        // Attribute ids start at index 5. Ids 1, 2 and 3 are followed by a two-byte little-endian
        // maximum length, so 01 20 00 gives id 1 with a maximum of 32. All other ids take one byte
        // and get a maximum of 0.
        List responseAttributes = new ArrayList<>();
        for (int i = 5 ; i < data.length ; i ++) {
            NotificationAttribute responseAttribute = new NotificationAttribute();
            responseAttribute.setId(this.data[i] & 0xff);
            if (getAttributeValueSize(data[i] & 0xff) != 0) {
                // If the length bytes run past the end of the data, copyOfRange pads them with
                // zeros.
                byte[] byteBuffer = Arrays.copyOfRange(this.data, i + 1, i + 3);
                responseAttribute.setMaxLength((byteBuffer[0] & 0xff) + ((byteBuffer[1] & 0xff) << 8));
                // Skips the two length bytes, and the loop's i++ then moves to the next id.
                i = i + 2;
            }
            else responseAttribute.setMaxLength(0);
            responseAttributes.add(responseAttribute);
        }
        return responseAttributes;
    }

    /**
     * @param id parameter for which we want to define size of the required value
     * @return 2 for attributes 1, 2 and 3 which carry a length, 0 for others
     */
    private int getAttributeValueSize (int id) {
        switch (id){
            case 1:
                return 2;
            case 2:
                return 2;
            case 3:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Log server responce and convert it to string
     * @param bytes - raw server response
     * @return formatted string
     */
    private String logHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        Log.d(getClass().getSimpleName(),"Hex string: " + hexString.toString());
        return hexString.toString();
    }
    public List getAttributes() {
            return this.attributes;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Reverses the stored byte order. For example, a stored 0x01000000 is returned as 1.
     */
    public int getNotificationUid() {
        ByteBuffer notificationUidBuffer =
            ByteBuffer.wrap(GattUtils.toLittleEndianBytes(this.notificationUid));
        notificationUidBuffer.order(ByteOrder.BIG_ENDIAN);
        return notificationUidBuffer.getInt();
    }

}
