/*
 * Seeds a cloud account and stores a matching phone account through the accounts provider, making
 * it current in AppSettings so NewsAndUpdatesActivity acts for it. The yes button is then tapped,
 * the test waits for the screen to finish, and the cloud account's flags are checked.
 */
package com.solnenix.jalvazo.ui.login.news_and_updates;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.ui.login.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.provider.ProviderContract;
import settings.AppSettings;
import stubs.cloud.CloudStandIn;

/** Choosing news and updates stores the subscription in the cloud and closes the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class NewsAndUpdatesActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void yesSubscribesToNewsAndPromotions() {
        CloudStandIn.Account cloud = TestApp.CLOUD.addAccount("news@example.com", "secret1", "Ned");
        // The row carries the cloud account's login, API key and remote id, so the phone account
        // matches the cloud one.
        ContentValues values = new ContentValues();
        values.put("account_login", cloud.email);
        values.put("account_api_key", cloud.apiKey);
        values.put("account_remote_id", cloud.userId);
        // insert returns the new row's URI; parseId takes its trailing id, which becomes the
        // current account.
        AppSettings.getInstance(app).setAccountId(ContentUris.parseId(
                app.getContentResolver().insert(ProviderContract.Accounts.CONTENT_URI, values)));

        NewsAndUpdatesActivity screen = Robolectric.buildActivity(NewsAndUpdatesActivity.class).setup().get();
        // Checked before the tap so the final assertion shows the click, not the seed, turned news
        // on.
        assertFalse(cloud.news);
        screen.findViewById(R.id.news_and_updates_yes).performClick();
        Await.until("the screen to close", screen::isFinishing);
        // A single yes must set both flags.
        assertTrue(cloud.news && cloud.promotions);
    }
}
