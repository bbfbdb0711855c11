/*
 * Graph page with id, name, category and picture, filled by either of two paths: the HTTP client's
 * parser through the @Key fields, or Gson through GraphPageDeserializer, which reads the same keys
 * by hand. Both paths leave absent fields null.
 */
package com.solnenix.jalvazo.client.facebook;

import com.google.api.client.util.Key;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class GraphPage extends GraphObject {
    public static final String CATEGORY = "category";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String PICTURE = "picture";
    @Key("category")
    @com.google.gson.annotations.SerializedName("category")
    private String mCategory;
    @Key(ID)
    @com.google.gson.annotations.SerializedName(ID)
    private String mId;
    @Key(NAME)
    @com.google.gson.annotations.SerializedName(NAME)
    private String mName;
    @Key(PICTURE)
    @com.google.gson.annotations.SerializedName(PICTURE)
    private GraphPicture mPicture;

    /**
     * Ignores type and context; a non-object element makes getAsJsonObject throw
     * IllegalStateException.
     */
    public static final class GraphPageDeserializer implements JsonDeserializer {
        @Override
        public GraphPage deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            return new GraphPage(json.getAsJsonObject());
        }
    }

    public String getCategory() {
        return this.mCategory;
    }

    public String getId() {
        return this.mId;
    }

    public String getName() {
        return this.mName;
    }

    public GraphPicture getPicture() {
        return this.mPicture;
    }

    /** For the HTTP client's JSON parser, which fills the @Key fields of a new instance. */
    public GraphPage() {
    }

    /**
     * Each key is copied only if present. getAsString renders primitives as text, so a numeric id
     * 12345 becomes "12345"; an explicit JSON null arrives as JsonNull, which passes the null
     * check and throws UnsupportedOperationException.
     */
    private GraphPage(JsonObject json) {
        JsonElement element = json.get("id");
        if (element != null) {
            this.mId = element.getAsString();
        }
        element = json.get("name");
        if (element != null) {
            this.mName = element.getAsString();
        }
        element = json.get("category");
        if (element != null) {
            this.mCategory = element.getAsString();
        }
        element = json.get("picture");
        if (element != null) {
            // The picture is parsed through GraphPicture's own JsonObject constructor rather than
            // the Gson context.
            this.mPicture = new GraphPicture(element.getAsJsonObject());
        }
    }
}
