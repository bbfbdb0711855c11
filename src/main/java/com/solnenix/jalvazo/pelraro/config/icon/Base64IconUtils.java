package com.solnenix.jalvazo.pelraro.config.icon;

import util.Logger;
import app.util.MimeTypes;

import android.util.Base64;

import androidx.collection.ArrayMap;

import com.facebook.common.memory.PooledByteBuffer;

import java.util.Map;

/**
 * Helper class that handles icons
 */
public abstract class Base64IconUtils {

    /**
     * Reads image from the buffer given and sets the data of the icon to the Base64-encoded image.
     *
     * @param icon        an icon to set the Base64-encoded data on
     * @param imageBuffer an image data
     */
    public static void setBase64IconFromBuffer(Base64IconInfo icon, PooledByteBuffer imageBuffer) {
        // Copies the whole pooled buffer into a heap array. This method does not close the buffer.
        int size = imageBuffer.size();
        byte[] pixels = new byte[size];
        imageBuffer.read(0, pixels, 0, size);

        setBase64Icon(icon, pixels);
    }

    public static void setBase64Icon(Base64IconInfo icon, byte[] imageBytes) {
        // If the type cannot be detected, only a warning is logged. The concatenation below then
        // writes "null" as the MIME type.
        String mime = MimeTypes.getMimeType(imageBytes);
        if (mime == null) {
            Logger.warn("DevIconUtils", "setBase64Icon() failed to get mime type for image binary. Url=" + icon.getUrl());
        }

        // NO_WRAP keeps the encoded text on one line, so the data URI contains no line breaks.
        int flags = Base64.NO_WRAP;

        String base64Icon = "data:" + mime + ";base64," + Base64.encodeToString(imageBytes, flags);
        icon.setData(base64Icon);
    }

    /**
     * Converts icon settings into a map that is used in setting
     * @param iconInfo icon information
     */
    public static Map toSettingMap(Base64IconInfo iconInfo) {
        // Capacity 3 matches the three keys: id, name and icon.
        Map<String, Object> iconSetting = new ArrayMap<>(3);
        iconSetting.put(IconSetting.ID, iconInfo.getId());
        iconSetting.put(IconSetting.NAME, iconInfo.getName());
        String data = iconInfo.getData();
        // falls back to the icon url when no Base64 data is set
        iconSetting.put(IconSetting.ICON, data != null ? data : iconInfo.getUrl());
        return iconSetting;
    }
}
