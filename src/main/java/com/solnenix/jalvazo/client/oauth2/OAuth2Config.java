/*
 * Holds four immutable flags, named after options of an OAuth2 access-token request, with value
 * equality and Parcel support. Instances are fixed once built and travel through a Parcel as four
 * ints in constructor-argument order.
 */
package com.solnenix.jalvazo.client.oauth2;

import android.os.Parcel;
import android.os.Parcelable;

public final class OAuth2Config implements Parcelable {
    /**
     * Android's Parcel machinery looks up this static CREATOR field by name to rebuild instances.
     */
    public static final Parcelable.Creator<OAuth2Config> CREATOR = new ParcelCreator();

    private final boolean useClientKeyInsteadOfClientId;
    private final boolean useRedirectUriOnTokenRetrieval;
    private final boolean sendAccessTokenReqAuthInBody;
    private final boolean sendAccessTokenReqAuthInHeader;

    /**
     * The defaults use the client ID rather than a client key, send the redirect URI on token
     * retrieval, and put authentication in the body rather than the header.
     */
    public OAuth2Config() {
        this(false, true, true, false);
    }

    public OAuth2Config(boolean useClientKeyInsteadOfClientId, boolean useRedirectUriOnTokenRetrieval,
                        boolean sendAccessTokenReqAuthInBody, boolean sendAccessTokenReqAuthInHeader) {
        this.useClientKeyInsteadOfClientId = useClientKeyInsteadOfClientId;
        this.useRedirectUriOnTokenRetrieval = useRedirectUriOnTokenRetrieval;
        this.sendAccessTokenReqAuthInBody = sendAccessTokenReqAuthInBody;
        this.sendAccessTokenReqAuthInHeader = sendAccessTokenReqAuthInHeader;
    }

    public final boolean getSendAccessTokenReqAuthInBody() {
        return sendAccessTokenReqAuthInBody;
    }

    public final boolean getSendAccessTokenReqAuthInHeader() {
        return sendAccessTokenReqAuthInHeader;
    }

    public final boolean getUseClientKeyInsteadOfClientId() {
        return useClientKeyInsteadOfClientId;
    }

    public final boolean getUseRedirectUriOnTokenRetrieval() {
        return useRedirectUriOnTokenRetrieval;
    }

    @Override
    public boolean equals(Object o) {
        // Two configs are equal only when all four flags match. hashCode below uses the same four
        // fields, so equal configs always hash alike.
        if (this == o) return true;
        if (!(o instanceof OAuth2Config)) return false;

        OAuth2Config that = (OAuth2Config) o;

        if (useClientKeyInsteadOfClientId != that.useClientKeyInsteadOfClientId) return false;
        if (useRedirectUriOnTokenRetrieval != that.useRedirectUriOnTokenRetrieval) return false;
        if (sendAccessTokenReqAuthInBody != that.sendAccessTokenReqAuthInBody) return false;
        return sendAccessTokenReqAuthInHeader == that.sendAccessTokenReqAuthInHeader;
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false. For the default flags (false,
        // true, true, false), result runs 1237, 39578, 1228149 and finally 38073856.
        int result = Boolean.hashCode(useClientKeyInsteadOfClientId);
        result = 31 * result + Boolean.hashCode(useRedirectUriOnTokenRetrieval);
        result = 31 * result + Boolean.hashCode(sendAccessTokenReqAuthInBody);
        result = 31 * result + Boolean.hashCode(sendAccessTokenReqAuthInHeader);
        return result;
    }

    @Override
    public String toString() {
        return "OAuth2Config(useClientKeyInsteadOfClientId=" + useClientKeyInsteadOfClientId + ", useRedirectUriOnTokenRetrieval=" + useRedirectUriOnTokenRetrieval + ", sendAccessTokenReqAuthInBody=" + sendAccessTokenReqAuthInBody + ", sendAccessTokenReqAuthInHeader=" + sendAccessTokenReqAuthInHeader + ")";
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Each flag is written as 1 or 0 in constructor-argument order. createFromParcel reads
        // them back in that same order, so adding or reordering a field must change both methods
        // together.
        dest.writeInt(this.useClientKeyInsteadOfClientId ? 1 : 0);
        dest.writeInt(this.useRedirectUriOnTokenRetrieval ? 1 : 0);
        dest.writeInt(this.sendAccessTokenReqAuthInBody ? 1 : 0);
        dest.writeInt(this.sendAccessTokenReqAuthInHeader ? 1 : 0);
    }

    public static final class ParcelCreator implements Parcelable.Creator<OAuth2Config> {
        @Override
        public final OAuth2Config createFromParcel(Parcel parcel) {
            // Java evaluates arguments left to right, so the four readInt() calls consume the ints
            // in the order writeToParcel wrote them. Any nonzero int counts as true.
            return new OAuth2Config(parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0);
        }

        @Override
        public final OAuth2Config[] newArray(int size) {
            return new OAuth2Config[size];
        }
    }
}
