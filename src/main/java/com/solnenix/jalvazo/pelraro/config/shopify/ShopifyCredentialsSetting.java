/*
 * Adds a shop name to the OAuth2 setting; Gson maps it to "shop_name", and in a Parcel it comes
 * after all superclass fields. writeToParcel and the Parcel constructor both run the superclass
 * first and then handle the shop name, so both must keep this order.
 */
package com.solnenix.jalvazo.pelraro.config.shopify;

import android.os.Parcel;
import android.os.Parcelable;

import com.solnenix.jalvazo.pelraro.config.auth.OAuth2Setting;

import com.google.gson.annotations.SerializedName;

public class ShopifyCredentialsSetting extends OAuth2Setting {

    public static final String SHOP_NAME = "shop_name";
    /**
     * The constant is the annotation's key, so code that uses it and the JSON field name stay the
     * same.
     */
    @SerializedName(SHOP_NAME)
    private String mShopName;

    public String getShopName() {
        return mShopName;
    }

    public void setShopName(String shopName) {
        mShopName = shopName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mShopName);
    }

    public static final Parcelable.Creator<ShopifyCredentialsSetting> CREATOR = new Parcelable.Creator<ShopifyCredentialsSetting>() {
        @Override
        public ShopifyCredentialsSetting createFromParcel(Parcel source) {
            return new ShopifyCredentialsSetting(source);
        }

        @Override
        public ShopifyCredentialsSetting[] newArray(int size) {
            return new ShopifyCredentialsSetting[size];
        }
    };

    public ShopifyCredentialsSetting() {
        super();
    }

    /**
     * Reads in the order writeToParcel wrote: superclass state first, then the shop name.
     */
    public ShopifyCredentialsSetting(Parcel in) {
        super(in);
        this.mShopName = in.readString();
    }
}
