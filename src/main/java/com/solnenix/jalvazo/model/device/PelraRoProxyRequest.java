/*
 * Describes a request tied to a widget id: a target URL, optional parameters, a method and
 * optional headers, each mapped to a JSON key for Gson. It is not parcelable and has no setters,
 * so its content is fixed once it is built. Equality and hashing cover all five fields, so two
 * requests built from the same values compare equal.
 */
package com.solnenix.jalvazo.model.device;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

/**
 * Device widget proxy request model
 */
public class PelraRoProxyRequest implements GsonSerializable {

    /**
     * These strings are the JSON key names; changing one changes the serialized form.
     */
    private static final String JSON_KEY_WIDGET = "widget";
    private static final String JSON_KEY_URL = "url";
    private static final String JSON_KEY_PARAMS = "params";
    private static final String JSON_KEY_METHOD = "method";
    private static final String JSON_KEY_HEADERS = "headers";

    @Nonnull
    @SerializedName(JSON_KEY_WIDGET)
    private String mWidgetId;

    @Nonnull
    @SerializedName(JSON_KEY_URL)
    private String mUrl;

    @Nullable
    @SerializedName(JSON_KEY_PARAMS)
    private Map<String, String> mParams;

    @Nullable
    @SerializedName(JSON_KEY_METHOD)
    private String mMethod;

    @Nullable
    @SerializedName(JSON_KEY_HEADERS)
    private Map<String, String> mHeaders;

    /**
     * Short form: the method defaults to "GET" and the headers to an empty immutable map, so a
     * request built this way never has null headers.
     */
    public PelraRoProxyRequest(@Nonnull String widgetId, @Nonnull String url, @Nullable Map<String, String> params) {
        mWidgetId = widgetId;
        mUrl = url;
        mParams = params;
        mMethod = "GET";
        mHeaders = Collections.emptyMap();
    }

    /**
     * Full form: every argument is stored as given, including null method, params or headers. The
     * maps are kept by reference, so later changes the caller makes to them show up here.
     */
    public PelraRoProxyRequest(@Nonnull String widgetId,
                                    @Nonnull String url,
                                    @Nullable Map<String, String> params,
                                    @Nullable String method,
                                    @Nullable Map<String, String> headers) {
        mWidgetId = widgetId;
        mUrl = url;
        mParams = params;
        mMethod = method;
        mHeaders = headers;
    }

    /**
     * widgetId and url are dereferenced without null checks here and in hashCode, so both must be
     * non-null. The other three fields compare null-safely, and the maps compare by content. A
     * request whose method is null is not equal to one with "GET", even when everything else
     * matches.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PelraRoProxyRequest that = (PelraRoProxyRequest) o;

        if (!mWidgetId.equals(that.mWidgetId)) {
            return false;
        }
        if (!mUrl.equals(that.mUrl)) {
            return false;
        }
        if (mParams != null ? !mParams.equals(that.mParams) : that.mParams != null) {
            return false;
        }
        if (mMethod != null ? !mMethod.equals(that.mMethod) : that.mMethod != null) {
            return false;
        }
        return mHeaders != null ? mHeaders.equals(that.mHeaders) : that.mHeaders == null;

    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public String getMethod() {
        return mMethod;
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getWidgetId() {
        return mWidgetId;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, with multiplier 31, so equal requests get the same
        // hash.
        int result = mWidgetId.hashCode();
        result = 31 * result + mUrl.hashCode();
        result = 31 * result + (mParams != null ? mParams.hashCode() : 0);
        result = 31 * result + (mMethod != null ? mMethod.hashCode() : 0);
        result = 31 * result + (mHeaders != null ? mHeaders.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PelraRoProxyRequest{" +
                "mWidgetId='" + mWidgetId + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mParams=" + mParams +
                ", mMethod='" + mMethod + '\'' +
                ", mHeaders=" + mHeaders +
                '}';
    }
}
