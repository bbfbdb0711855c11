package com.solnenix.jalvazo.pelraro.config.woocommerce;

import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.SignInFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The WooCommerce store setting: the store's address and REST key pair kept by the device; a malformed key is refused on screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class WooCommerceAuthWidgetPreferenceActivityTest {

    private static final String KEY = "ck_0123456789abcdef0123456789abcdef01234567";
    private static final String SECRET = "cs_76543210fedcba9876543210fedcba9876543210";

    private static WooCommerceAuthWidgetPreferenceActivity logIn(String email, String key) throws Exception {
        JsonObject property = JsonParser.parseString("{type:'object', class:'woocommerce_auth'}").getAsJsonObject();
        WooCommerceAuthWidgetPreferenceActivity screen = SignInFixture.build(WooCommerceAuthWidgetPreferenceActivity.class,
                SignInFixture.tapSetting(email, property));
        until(() -> screen.findViewById(R.id.button_login) != null && screen.findViewById(R.id.button_login).isShown());
        ((TextView) screen.findViewById(R.id.text_wordpress_home)).setText("https://shop.example/");
        ((TextView) screen.findViewById(R.id.text_consumer_key)).setText(key);
        ((TextView) screen.findViewById(R.id.text_consumer_secret)).setText(SECRET);
        screen.findViewById(R.id.button_login).performClick();
        return screen;
    }

    @Test
    public void storeKeysAreKeptByTheDevice() throws Exception {
        logIn("woo@example.com", KEY);
        until(() -> SignInFixture.stored() != null);
        JsonObject stored = SignInFixture.stored().getAsJsonObject();
        assertEquals("shop.example/", stored.get("wordpress_home").getAsString());
        assertEquals(KEY, stored.get("consumer_key").getAsString());
        assertEquals(SECRET, stored.get("consumer_secret").getAsString());
    }

    @Test
    public void malformedKeyIsRefused() throws Exception {
        WooCommerceAuthWidgetPreferenceActivity screen = logIn("woo-refused@example.com", "ck_not-a-key");
        assertEquals(screen.getString(R.string.preference_woocommerce_auth_invalid_consumerKey_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(SignInFixture.stored());
    }
}
