/*
 * Signs in through ProfileFixture, adds one connection to the cloud account and waits for
 * ConnectedServicesActivity to list it by name. Tapping the row starts the details screen, whose
 * intent is popped from the application's started-activity queue and built. Its disconnect button
 * is tapped, and the cloud's connections must be empty once the screen finishes.
 */
package com.solnenix.jalvazo.ui.profile.connected_services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.ui.login.Await;
import com.solnenix.jalvazo.ui.profile.ProfileFixture;
import com.solnenix.jalvazo.ui.profile.connected_services.connected_service_details.ConnectedServiceDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.cloud.CloudStandIn;

/** A connected service is listed, and disconnecting it from its details removes it from the cloud. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedServicesActivityTest {

    @Test
    public void listedServiceIsDisconnected() {
        CloudStandIn.Account cloud = ProfileFixture.signIn("links@example.com");
        // The name "Voice Assistant" is what the list must show.
        TestApp.CLOUD.addConnection(cloud.email, "c1", "Voice Assistant", "auth-1");
        ConnectedServicesActivity screen = Robolectric.buildActivity(ConnectedServicesActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.connected_services_list);
        // The adapter stays null until the screen has loaded the connections.
        Await.until("the service listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The adapter's items are the service names.
        assertEquals("Voice Assistant", list.getAdapter().getItem(0));

        // Position 0 with id 0; no row view is needed, so null is passed.
        list.performItemClick(null, 0, 0);
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ConnectedServiceDetailsActivity detailsScreen = Robolectric.buildActivity(ConnectedServiceDetailsActivity.class, details).setup().get();
        // isShown checks that the button and its parents are visible before the tap.
        assertTrue(detailsScreen.findViewById(R.id.disconnect).isShown());
        detailsScreen.findViewById(R.id.disconnect).performClick();
        Await.until("the details closed", detailsScreen::isFinishing);
        assertTrue(cloud.connections.isEmpty());
    }
}
