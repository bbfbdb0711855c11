package com.solnenix.jalvazo.pelraro.config.general.google;

import q4.c_2;

public class GoogleCredentialSetting2 extends GoogleCredentialSetting
{
	@c_2(KEY_CLIENT_ID)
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
