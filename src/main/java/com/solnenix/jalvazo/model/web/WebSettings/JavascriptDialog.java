/*
 * Gson model of a dialog description read from the JSON keys id, title, value, type and
 * char_limit. Only id and value have setters, so they are the only fields code can change after
 * parsing.
 */
package com.solnenix.jalvazo.model.web.WebSettings;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.json.JsonModel;

public class JavascriptDialog implements JsonModel {
    @SerializedName("id")
    private String id;

    public void setId(String id) {
        this.id = id;
    }

    @SerializedName("title")
    private String title;

    @SerializedName("value")
    private String value;

    public void setValue(String value) {
        this.value = value;
    }

    @SerializedName("type")
    private String type;


    /**
     * A boxed Integer, so it stays null when the JSON has no char_limit key.
     */
    @SerializedName("char_limit")
    private Integer charLimit;


    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public Integer getCharLimit() {
        return charLimit;
    }
}
