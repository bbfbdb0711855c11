/*
 * Lazily builds one configured Gson and shares it through getInstance. Double-checked locking on a
 * private lock creates the holder at most once, and the volatile field makes the fully built
 * holder visible to other threads.
 */
package com.solnenix.jalvazo.utils.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solnenix.jalvazo.client.facebook.GraphPage;
import com.solnenix.jalvazo.client.facebook.GraphPicture;
import com.solnenix.jalvazo.client.facebook.GraphUser;

import java.util.Map;

public final class GsonHolder {

    private static final Object lock = new Object();
    private static volatile GsonHolder instance;

    public final Gson gson;

    private GsonHolder() {
        this.gson = new GsonBuilder()
                .registerTypeAdapter(GraphUser.class, new GraphUser.GraphUserDeserializer())
                .registerTypeAdapter(GraphPage.class, new GraphPage.GraphPageDeserializer())
                .registerTypeAdapter(GraphPicture.class, new GraphPicture.GraphPictureDeserializer())
                .registerTypeAdapter(new TypeToken<Map<String, ?>>(){}.getType(), new MapDeserializerDoubleAsIntFix())
                .create();
    }

    public static GsonHolder getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new GsonHolder();
                }
            }
        }
        return instance;
    }
}
