/*
 * Covers two inbox paths. The first signs in through ProfileFixture, puts two unread messages in
 * TestApp.CLOUD and waits until DeviceListFragment's private badge, read by reflection, shows 2.
 * It then checks that the inbox menu item starts InboxActivity. The second reports the requested
 * network to every registered callback. It then checks that the web view is visible, the error
 * text is hidden and the loaded URL matches the system property.
 */
package com.solnenix.jalvazo.ui.inbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.badge.BadgeDrawable;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.TestApp;
import com.solnenix.jalvazo.ui.device.list.DeviceListActivity;
import com.solnenix.jalvazo.ui.device.list.DeviceListFragment;
import com.solnenix.jalvazo.ui.login.Await;
import com.solnenix.jalvazo.ui.profile.ProfileFixture;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

/** The inbox: the unread count on the device list's inbox item, and the messages page it opens. */
@RunWith(RobolectricTestRunner.class)
public class InboxActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceListCountsUnreadMessagesAndItsInboxItemOpensTheInbox() throws Exception {
        ProfileFixture.signIn("inbox@example.com");
        TestApp.CLOUD.addInboxMessage("inbox@example.com");
        TestApp.CLOUD.addInboxMessage("inbox@example.com");
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // badge is private, so it is made accessible, and a renamed field fails here with
        // NoSuchFieldException.
        Field badgeField = DeviceListFragment.class.getDeclaredField("badge");
        badgeField.setAccessible(true);
        Fragment fragment = list.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DeviceListFragment).findFirst().get();
        // The count arrives after a request, so Await keeps running the looper. A badge that is
        // still null makes the cast value throw NullPointerException instead of timing out.
        Await.until("the unread count", () -> {
            try {
                return ((BadgeDrawable) badgeField.get(fragment)).getNumber() == 2;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        shadowOf(list).clickMenuItem(R.id.menu_inbox);
        assertEquals(InboxActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlineInboxLoadsTheMessagesPage() {
        InboxActivity screen = Robolectric.buildActivity(InboxActivity.class).setup().get();
        // The system reports the network the inbox asked for.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            // Each callback registered with the ConnectivityManager shadow is told that a network
            // is available.
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        // Idling runs whatever the callbacks posted to the main thread before the views are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = screen.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.error_message).getVisibility());
        // The expected URL comes from the jalvazo.inbox.url system property, so the run must set
        // it.
        assertEquals(System.getProperty("jalvazo.inbox.url"), shadowOf(web).getLastLoadedUrl());
    }
}
