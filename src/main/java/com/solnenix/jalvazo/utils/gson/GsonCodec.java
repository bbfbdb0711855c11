/*
 * Static helpers that parse and write JSON text through the shared Gson from GsonHolder, so its
 * custom deserializers apply. Both parse methods throw NoContentException when Gson returns null,
 * as it does for empty input or the literal null.
 */
package com.solnenix.jalvazo.utils.gson;

import com.google.common.base.Preconditions;

import com.solnenix.jalvazo.client.NoContentException;

import java.lang.reflect.Type;
import java.util.List;

public abstract class GsonCodec {

    /**
     * The type must describe a List, because the parsed value is cast to List before the null
     * check.
     */
    public static List fromJsonList(final String src, final Type type) throws NoContentException {
        List object = (List) GsonHolder.getInstance().gson.fromJson(src, type);
        if (object != null) {
            return object;
        }
        throw new NoContentException();
    }

    public static <T> T fromJson(final String src, final Type type) throws NoContentException {
        T object = GsonHolder.getInstance().gson.fromJson(src, type);
        if (object != null) {
            return object;
        }
        throw new NoContentException();
    }

    public static String toJson(final GsonSerializable src) {
        return Preconditions.checkNotNull(GsonHolder.getInstance().gson.toJson(src));
    }

}
