/*
 * Adds a client id, stored under the JSON key client_id, to the Google credential fields. Equality
 * and hash code still come from the parent's five fields, and toString prints only the client id.
 */
package com.solnenix.jalvazo.pelraro.config.general.google;

import com.google.gson.annotations.SerializedName;

public class GoogleCredentialSetting2 extends GoogleCredentialSetting
{
	/**
	 * The key constant is declared at the end of the class; a compile-time constant can be used in
	 * this annotation before its declaration.
	 */
	@SerializedName(KEY_CLIENT_ID)
	private String mClientId;

	public String getClientId()
	{
		return mClientId;
	}

	public void setClientId(final String clientId)
	{
		mClientId = clientId;
	}

	@Override
	public String toString()
	{
		return "GoogleCredentialSetting2{" +
				"mClientId='" + mClientId + '\'' +
				'}';
	}

	private static final String KEY_CLIENT_ID = "client_id";
}
