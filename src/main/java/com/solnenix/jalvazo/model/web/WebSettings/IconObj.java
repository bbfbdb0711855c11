/*
 * Gson model holding one integer read from the JSON key "id", exposed only through its getter.
 */
package com.solnenix.jalvazo.model.web.WebSettings;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.json.JsonModel;

public class IconObj implements JsonModel {

    @SerializedName("id")
    private int id;

    public int getId() {
        return id;
    }

}
