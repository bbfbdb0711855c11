/*
 * Holds the reply to a widget proxy request: a body string, a status code and the response
 * headers, filled by Gson from JSON keys and carried through an Android Parcel. The fields have no
 * setters, so their values come from JSON or from a Parcel.
 */
package com.solnenix.jalvazo.model.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

/**
 * Device widget proxy response model
 */
public class PelraRoProxyResponse implements Parcelable, GsonSerializable {

    private static final String JSON_KEY_RESPONSE_BODY = "response_body";
    private static final String JSON_KEY_RESPONSE_CODE = "response_code";
    private static final String JSON_KEY_RESPONSE_HEADERS = "response_headers";

    /**
     * The body is kept exactly as received; nothing in this class decodes it.
     */
    @SerializedName(JSON_KEY_RESPONSE_BODY)
    private String mBase64EncodedBody;

    @SerializedName(JSON_KEY_RESPONSE_CODE)
    private Integer mStatusCode;

    @SerializedName(JSON_KEY_RESPONSE_HEADERS)
    private Map<String, String> mHeaders;

    /**
     * Reads the body, then a presence byte, then the status code only when that byte is nonzero,
     * then the headers.
     * This matches writeToParcel.
     */
    protected PelraRoProxyResponse(Parcel in) {
        mBase64EncodedBody = in.readString();
        if (in.readByte() == 0) {
            mStatusCode = null;
        } else {
            mStatusCode = in.readInt();
        }
        // readMap fills a map that already exists, so a fresh HashMap is created before reading.
        mHeaders = new HashMap<>();
        in.readMap(mHeaders, String.class.getClassLoader());
    }

    @Nonnull
    public String getBase64EncodedBody() {
        return mBase64EncodedBody;
    }

    @Nonnull
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Nonnull
    public Integer getStatusCode() {
        return mStatusCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mBase64EncodedBody);
        // Uses the presence scheme the constructor expects: a status of 404 writes byte 1 and then
        // 404, while null writes only byte 0.
        if (mStatusCode == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(mStatusCode);
        }
        // writeMap tags each value with its type, which lets readMap in the constructor read the
        // strings back.
        dest.writeMap(mHeaders);
    }

    public static final Creator<PelraRoProxyResponse> CREATOR = new Creator<PelraRoProxyResponse>() {
        @Override
        public PelraRoProxyResponse createFromParcel(Parcel in) {
            return new PelraRoProxyResponse(in);
        }

        @Override
        public PelraRoProxyResponse[] newArray(int size) {
            return new PelraRoProxyResponse[size];
        }
    };
}
