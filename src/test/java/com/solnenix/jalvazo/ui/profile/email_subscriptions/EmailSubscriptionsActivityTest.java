/*
 * Signs in a fresh account and opens EmailSubscriptionsActivity, waiting for its progress view to
 * go away. It then taps the news switch and polls the cloud account until its news flag turns on,
 * with promotions still off.
 */
package com.solnenix.jalvazo.ui.profile.email_subscriptions;

import static org.junit.Assert.assertFalse;

import android.view.View;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.ui.login.Await;
import com.solnenix.jalvazo.ui.profile.ProfileFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.cloud.CloudStandIn;

/** A new account (news question not answered yet) opens with both off; switching news on is stored by the cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class EmailSubscriptionsActivityTest {

    @Test
    public void switchingNewsOnIsHeldByTheCloud() {
        CloudStandIn.Account cloud = ProfileFixture.signIn("subs@example.com");
        EmailSubscriptionsActivity screen = Robolectric.buildActivity(EmailSubscriptionsActivity.class).setup().get();
        // GONE marks the loaded state; tapping before it would act before the current values are
        // shown.
        Await.until("the subscriptions shown", () -> screen.findViewById(R.id.email_subscriptions_progress).getVisibility() == View.GONE);

        screen.findViewById(R.id.email_subscriptions_news).performClick();
        Await.until("news subscribed in the cloud", () -> cloud.news);
        // Only news was tapped, so promotions must stay false.
        assertFalse(cloud.promotions);
    }
}
