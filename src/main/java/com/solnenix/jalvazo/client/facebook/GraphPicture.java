/*
 * Graph picture, which nests its fields under a data object: GraphPicture holds one Data with the
 * URL and silhouette flag. Like GraphPage, it can be filled by the HTTP client's parser or by
 * GraphPictureDeserializer through the JsonObject constructors.
 */
package com.solnenix.jalvazo.client.facebook;

import com.google.api.client.util.Key;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class GraphPicture extends GraphObject {
    @Key(GraphObject.DATA)
    @com.google.gson.annotations.SerializedName(GraphObject.DATA)
    private Data mData;

    public static final class Data extends GraphObject {
        private static final String IS_SILHOUETTE = "is_silhouette";
        private static final String URL = "url";
        @Key("is_silhouette")
        @com.google.gson.annotations.SerializedName("is_silhouette")
        private boolean mIsSilhouette;
        @Key("url")
        @com.google.gson.annotations.SerializedName("url")
        private String mUrl;

        public String getUrl() {
            return this.mUrl;
        }

        public boolean isSilhouette() {
            return this.mIsSilhouette;
        }

        public Data() {
        }

        /**
         * Missing keys are skipped; getAsBoolean takes a JSON boolean as is and parses a string
         * with Boolean.parseBoolean, so "yes" gives false.
         */
        Data(JsonObject json) {
            JsonElement element = json.get(IS_SILHOUETTE);
            if (element != null) {
                this.mIsSilhouette = element.getAsBoolean();
            }
            element = json.get("url");
            if (element != null) {
                this.mUrl = element.getAsString();
            }
        }
    }

    public static final class GraphPictureDeserializer implements JsonDeserializer {
        @Override
        public GraphPicture deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            return new GraphPicture(json.getAsJsonObject());
        }
    }

    public Data getData() {
        return this.mData;
    }

    public void setData(Data data) {
        this.mData = data;
    }

    public GraphPicture() {
    }

    /**
     * Without a data key mData stays null, so callers of getData must handle null.
     */
    GraphPicture(JsonObject json) {
        JsonElement element = json.get(GraphObject.DATA);
        if (element != null) {
            this.mData = new Data(element.getAsJsonObject());
        }
    }
}
