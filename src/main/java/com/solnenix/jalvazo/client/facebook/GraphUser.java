/*
 * Graph user reduced to a name, used as the response type of MeRequest; filled either by the HTTP
 * client's parser or by GraphUserDeserializer.
 */
package com.solnenix.jalvazo.client.facebook;

import com.google.api.client.util.Key;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public final class GraphUser extends GraphObject {
    private static final String NAME = "name";
    @Key(NAME)
    @com.google.gson.annotations.SerializedName(NAME)
    private String mName;

    /**
     * Ignores type and context and expects an object element; getAsJsonObject throws
     * IllegalStateException otherwise.
     */
    public static final class GraphUserDeserializer implements JsonDeserializer {
        @Override
        public GraphUser deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            return new GraphUser(json.getAsJsonObject());
        }
    }

    public String getName() {
        return this.mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    /** For the HTTP client's JSON parser, which fills the @Key fields of a new instance. */
    public GraphUser() {
    }

    /**
     * A missing name leaves mName null; an explicit JSON null throws, because JsonNull does not
     * support getAsString.
     */
    private GraphUser(JsonObject json) {
        JsonElement element = json.get(NAME);
        if (element != null) {
            this.mName = element.getAsString();
        }
    }
}
