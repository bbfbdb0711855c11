/*
 * Carries an authentication exchange as a Gson-serializable object. It holds a type string, an id
 * kept in mModelId but written under modal_id, an OAuth2Token response and an auth id. The
 * constructor sets all four values and each setter can replace one later, so the object is
 * mutable; it is not Parcelable.
 */
package com.solnenix.jalvazo.model.web;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.client.oauth2.OAuth2Token;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public class AuthWebObj implements GsonSerializable {
    private static final String TYPE = "type";
    private static final String MODAL_ID = "modal_id";
    private static final String AUTH_RESPONCE = "auth_responce";
    private static final String AUTH_ID = "auth_id";

    @SerializedName(TYPE)
    private String mType;
    /**
     * The JSON key is modal_id while the field and its accessors use the Model spelling, and the
     * wire format follows the constant, not the field name.
     */
    @SerializedName(MODAL_ID)
    private String mModelId;
    @SerializedName(AUTH_RESPONCE)
    private OAuth2Token mAuthResponce;
    @SerializedName(AUTH_ID)
    private String mAuthId;

    public AuthWebObj(String type, String modelId, OAuth2Token authResponce, String authId) {
        mType = type;
        mModelId = modelId;
        mAuthResponce = authResponce;
        mAuthId = authId;
    }

    public String getAuthId() {
        return mAuthId;
    }

    public OAuth2Token getAuthResponce() {
        return mAuthResponce;
    }

    public String getModelId() {
        return mModelId;
    }

    public String getType() {
        return mType;
    }

    public void setAuthId(String authId) {
        mAuthId = authId;
    }

    public void setAuthResponce(OAuth2Token authResponce) {
        mAuthResponce = authResponce;
    }

    public void setModelId(String modelId) {
        mModelId = modelId;
    }

    public void setType(String type) {
        mType = type;
    }
}
