/*
 * Read-only Gson model of a request description. Gson fills data, method, url, requestId and the
 * headers and params maps, callers read them through getters, and toString joins every field into
 * one string.
 */
package com.solnenix.jalvazo.model.web.WebSettings;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.json.JsonModel;

import java.util.Map;

public class JavascriptObject implements JsonModel {
    @SerializedName("data")
    private String data;

    public String getData() {
        return data;
    }

    @SerializedName("method")
    private String method;

    public String getMethod() {
        return method;
    }

    /**
     * A raw Map with no declared key or value type, unlike params.
     */
    @SerializedName("headers")
    private Map headers;

    public Map getHeaders() {
        return headers;
    }

    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }

    @SerializedName("params")
    private Map<String, String> params;

    /**
     * Returns params as a raw Map, so callers lose the String-to-String typing of the field.
     */
    public Map getParams() {
        return params;
    }

    @SerializedName("requestId")
    private String requestId;

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "LoginResponse{" +
                "mData='" + data + '\'' +
                ", mMethod='" + method + '\'' +
                ", mHeader='" + headers + '\'' +
                ", mUrl='" + url + '\'' +
                ", mParams='" + params + '\'' +
                ", mRequestId='" + requestId + '\'' +
                '}';
    }
}
