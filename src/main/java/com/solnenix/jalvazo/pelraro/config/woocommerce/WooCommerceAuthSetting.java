/*
 * Holds a WooCommerce store address, consumer key and consumer secret in two stored forms. Gson
 * reads and writes the fields under the keys wordpress_home, consumer_key and consumer_secret,
 * which is how the login fragment parses the widget's settings map. The Parcel form writes the
 * same three strings in a fixed order for saved instance state. The copy constructor duplicates
 * all three values.
 */
package com.solnenix.jalvazo.pelraro.config.woocommerce;

import android.os.Parcel;
import android.os.Parcelable;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import com.google.gson.annotations.SerializedName;

/**
 * A model that holds the WooCommerce store address and its consumer key and secret.
 */
public class WooCommerceAuthSetting implements Parcelable, GsonSerializable {

    public static final String CONSUMER_KEY = "consumer_key";
    public static final String CONSUMER_SECRET = "consumer_secret";
    public static final String WORDPRESS_HOME = "wordpress_home";
    public static final Creator<WooCommerceAuthSetting> CREATOR = new Creator<WooCommerceAuthSetting>() {
        @Override
        public WooCommerceAuthSetting createFromParcel(Parcel source) {
            return new WooCommerceAuthSetting(source);
        }

        @Override
        public WooCommerceAuthSetting[] newArray(int size) {
            return new WooCommerceAuthSetting[size];
        }
    };

    // ==============================================================================================
    // Private Fields
    // ==============================================================================================

    @SerializedName(WORDPRESS_HOME)
    private String mWordpressHome;
    @SerializedName(CONSUMER_KEY)
    private String mConsumerKey;
    @SerializedName(CONSUMER_SECRET)
    private String mConsumerSecret;

    public WooCommerceAuthSetting() {
    }

    // ==============================================================================================
    // Getters and Setters
    // ==============================================================================================
    public String getConsumerKey() {
        return this.mConsumerKey;
    }

    /**
     * @param consumerKey the consumer key
     */
    public void setConsumerKey(String consumerKey) {
        this.mConsumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return this.mConsumerSecret;
    }

    /**
     * @param consumerSecret the consumer secret
     */
    public void setConsumerSecret(String consumerSecret) {
        this.mConsumerSecret = consumerSecret;
    }

    public String getWordpressHome() {
        return this.mWordpressHome;
    }

    /**
     * @param wordpressHome the wordpress home URI
     */
    public void setWordpressHome(String wordpressHome) {
        this.mWordpressHome = wordpressHome;
    }
    // ==============================================================================================
    // Overriding Methods
    // ==============================================================================================

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, home then key then secret, must match the read order in the Parcel
        // constructor.
        dest.writeString(this.mWordpressHome);
        dest.writeString(this.mConsumerKey);
        dest.writeString(this.mConsumerSecret);
    }

    /**
     * Reads the strings in the order writeToParcel wrote them; a null field round-trips as null.
     */
    public WooCommerceAuthSetting(Parcel in) {
        this.mWordpressHome = in.readString();
        this.mConsumerKey = in.readString();
        this.mConsumerSecret = in.readString();
    }

    /**
     * Copies the three string references from another setting, so the copy is a separate object
     * holding the same strings.
     */
    public WooCommerceAuthSetting(WooCommerceAuthSetting setting) {
        this.mWordpressHome = setting.getWordpressHome();
        this.mConsumerKey = setting.getConsumerKey();
        this.mConsumerSecret = setting.getConsumerSecret();
    }

}
