/*
 * Gson model for a reply, filled only through setters and mapped to the JSON keys status, headers,
 * data and requestId. It has no getters, so its fields are read only through Gson or toString.
 */
package com.solnenix.jalvazo.model.web.WebSettings;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.json.JsonModel;

import java.util.Map;

public class JavascriptObjectReturn implements JsonModel {

    @SerializedName("status")
    private String status;

    public void setStatus(String status) {
        this.status = status;
    }

    @SerializedName("headers")
    private Map<String, String> headers;

    /**
     * Takes a raw Map and stores it in the String-to-String field unchecked, so entries that are
     * not strings are not rejected here.
     */
    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    @SerializedName("data")
    private String data;

    public void setData(String data) {
        this.data = data;
    }


    /**
     * Uses the same requestId key as JavascriptObject.
     */
    @SerializedName("requestId")
    private String requestId;

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        return "LoginResponse{" +
                "mStatus='" + status + '\'' +
                ", mHeader='" + headers + '\'' +
                ", mData='" + data + '\'' +
                ", mRequestId='" + requestId + '\'' +
                '}';
    }
}
