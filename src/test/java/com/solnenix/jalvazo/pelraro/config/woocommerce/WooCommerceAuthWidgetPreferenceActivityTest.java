package com.solnenix.jalvazo.pelraro.config.woocommerce;

import static com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.google.android.gms.samples.vision.face.multitracker.ui.camera.CameraSource;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solnenix.jalvazo.JobWork;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.SignInFixture;
import com.solnenix.jalvazo.ui.device.widgets.WidgetsFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The WooCommerce store setting: the store's address and REST key pair kept by the device, typed or read from the
 * store's QR code by the camera; a malformed key is refused on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class WooCommerceAuthWidgetPreferenceActivityTest {

    /**
     * A well-formed pair: "ck_" or "cs_" followed by 40 hexadecimal characters.
     */
    private static final String KEY = "ck_0123456789abcdef0123456789abcdef01234567";
    private static final String SECRET = "cs_76543210fedcba9876543210fedcba9876543210";

    /**
     * Builds the screen for a woocommerce_auth property, waits until the login button is shown,
     * then fills the store address.
     */
    private static WooCommerceAuthWidgetPreferenceActivity open(String email) throws Exception {
        JsonObject property = JsonParser.parseString("{type:'object', class:'woocommerce_auth'}").getAsJsonObject();
        WooCommerceAuthWidgetPreferenceActivity screen = SignInFixture.build(WooCommerceAuthWidgetPreferenceActivity.class,
                SignInFixture.tapSetting(email, property));
        until(() -> screen.findViewById(R.id.button_login) != null && screen.findViewById(R.id.button_login).isShown());
        ((TextView) screen.findViewById(R.id.text_wordpress_home)).setText("https://shop.example/");
        return screen;
    }

    private static WooCommerceAuthWidgetPreferenceActivity logIn(String email, String key) throws Exception {
        WooCommerceAuthWidgetPreferenceActivity screen = open(email);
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
    public void scannedStoreKeysAreKeptByTheDevice() throws Exception {
        // The camera feature and permission are granted before the screen opens, so the scan
        // starts without a permission prompt.
        shadowOf(WidgetsFixture.APP.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(WidgetsFixture.APP).grantPermissions(Manifest.permission.CAMERA);
        WooCommerceAuthWidgetPreferenceActivity screen = open("woo-scan@example.com");
        screen.findViewById(R.id.button_scan).performClick();
        // The camera is shown the store's code until the fields hold what it reads.
        BitMatrix code = new QRCodeWriter().encode(KEY + "|" + SECRET, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap picture = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
        // Each set module becomes a black pixel and each unset one a white pixel.
        for (int x = 0; x < code.getWidth(); x++) {
            for (int y = 0; y < code.getHeight(); y++) {
                picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        TextView secret = screen.findViewById(R.id.text_consumer_secret);
        // Each poll feeds one frame, until the secret field holds the scanned secret, which proves
        // the code was read and split.
        until(() -> {
            CameraSource.feed(picture);
            return SECRET.equals(secret.getText().toString());
        });
        screen.findViewById(R.id.button_login).performClick();
        until(() -> SignInFixture.stored() != null);
        JsonObject stored = SignInFixture.stored().getAsJsonObject();
        assertEquals(KEY, stored.get("consumer_key").getAsString());
        assertEquals(SECRET, stored.get("consumer_secret").getAsString());
    }

    @Test
    public void malformedKeyIsRefused() throws Exception {
        // The key has the right prefix but not the required form.
        WooCommerceAuthWidgetPreferenceActivity screen = logIn("woo-refused@example.com", "ck_not-a-key");
        // Refusal is shown as a toast with the invalid key text, and nothing reaches the device.
        assertEquals(screen.getString(R.string.preference_woocommerce_auth_invalid_consumerKey_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(SignInFixture.stored());
    }
}
