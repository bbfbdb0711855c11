/*
 * Checks that the app-idea screen, opened for a fixture device, answers a tap on its e-mail view
 * by starting an ACTION_SEND activity with the subject "App Idea". Robolectric records the started
 * intent and no mail app handles it, so the test reads the intent back from that record.
 */
package com.solnenix.jalvazo.ui.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solnenix.jalvazo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "Have an app idea": the idea is sent as an e-mail to the maker. */
@RunWith(RobolectricTestRunner.class)
public class StoreAppIdeaActivityTest {

    @Test
    public void ideaIsSentByEmail() {
        StoreFixture f = new StoreFixture("idea@store.test");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreAppIdeaActivity.class)
                .putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", f.deviceId);
        StoreAppIdeaActivity activity = Robolectric.buildActivity(StoreAppIdeaActivity.class, intent).setup().get();
        // The e-mail view may exist only after main-looper work has run, so the test polls for it
        // before clicking.
        StoreFixture.await("idea screen", () -> activity.findViewById(R.id.email) != null);
        activity.findViewById(R.id.email).performClick();
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("App Idea", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
