/*
 * Creates a cloud account in the shared TestApp.CLOUD with password "secret1" and name "Old Name".
 * It writes a matching row, name included, to the accounts provider and makes that row current in
 * AppSettings. The cloud account is returned so tests can read what the screens change.
 */
package com.solnenix.jalvazo.ui.profile;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;

import com.solnenix.jalvazo.TestApp;

import org.robolectric.RuntimeEnvironment;

import app.provider.ProviderContract;
import settings.AppSettings;
import stubs.cloud.CloudStandIn;

/** Signs a new cloud account in on the phone, as a login would have stored it. */
public final class ProfileFixture {

    /**
     * Not instantiable; only the static signIn is used.
     */
    private ProfileFixture() {
    }

    public static CloudStandIn.Account signIn(String email) {
        Application app = RuntimeEnvironment.getApplication();
        // Tests rely on "secret1" as the current password and "Old Name" as the starting name.
        CloudStandIn.Account cloud = TestApp.CLOUD.addAccount(email, "secret1", "Old Name");
        ContentValues values = new ContentValues();
        values.put("account_login", cloud.email);
        values.put("account_name", cloud.name);
        values.put("account_api_key", cloud.apiKey);
        values.put("account_remote_id", cloud.userId);
        AppSettings.getInstance(app).setAccountId(ContentUris.parseId(
                app.getContentResolver().insert(ProviderContract.Accounts.CONTENT_URI, values)));
        return cloud;
    }
}
