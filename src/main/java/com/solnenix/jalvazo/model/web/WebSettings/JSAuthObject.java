/*
 * Wraps the params object Gson reads from a page's sign-in request and parcels only its custom
 * token header maps. writeToParcel writes a presence byte and then the list. CREATOR reads them
 * back in the same order and rebuilds AuthObjParams only when the byte is nonzero.
 */
package com.solnenix.jalvazo.model.web.WebSettings;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.utils.json.JsonModel;

import java.util.HashMap;
import java.util.List;

/**
 * The sign-in request a settings web page hands over: its parameters carry the extra headers that
 * the token request sends.
 */
public class JSAuthObject implements JsonModel, Parcelable {

    @SerializedName("params")
    private AuthObjParams authObjParams;

    public AuthObjParams getAuthObjParams() {
        return authObjParams;
    }

    public static class AuthObjParams implements JsonModel {

        /**
         * Raw maps, as Gson reads them: each map is one set of header names and values.
         */
        @SerializedName("customTokenHeaders")
        private List<HashMap> customTokenHeaders;

        public List<HashMap> getCustomTokenHeaders() {
            return customTokenHeaders;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The marker byte makes a missing params object come back as null rather than as an empty
        // one.
        dest.writeByte((byte) (authObjParams != null ? 1 : 0));
        if (authObjParams != null) {
            dest.writeList(authObjParams.customTokenHeaders);
        }
    }

    public static final Parcelable.Creator<JSAuthObject> CREATOR = new Creator<JSAuthObject>() {
        @Override
        public JSAuthObject createFromParcel(Parcel source) {
            JSAuthObject object = new JSAuthObject();
            if (source.readByte() != 0) {
                object.authObjParams = new AuthObjParams();
                // readArrayList pairs with writeList; the maps are rebuilt as HashMap values, and
                // a null list stays null.
                object.authObjParams.customTokenHeaders = source.readArrayList(HashMap.class.getClassLoader());
            }
            return object;
        }

        @Override
        public JSAuthObject[] newArray(int size) {
            return new JSAuthObject[size];
        }
    };
}
