/*
 * Base activity that keeps three launch values in fields. handleIntent fills them in onCreate and
 * again in onNewIntent, so relaunching an existing instance replaces all three values.
 */
package resetup;

import android.content.Intent;
import android.os.Bundle;

import com.solnenix.jalvazo.ui.BaseActivity;

/**
 * Base for the re-setup screens. It reads the device id, the device Wi-Fi SSID and the name of the
 * exception that ended the last connection attempt from the launching intent.
 */
public abstract class ReSetupBaseActivity extends BaseActivity {

    /**
     * -1 means no device id was given; the field also starts at -1.
     */
    private long deviceId = -1L;
    private String jalvazoSsid;
    private String exceptionName;

    public final long getLocalDeviceId() {
        return deviceId;
    }

    /**
     * Null when the launcher did not know the device's SSID.
     */
    protected final String getJalvazoSsid() {
        return jalvazoSsid;
    }

    /**
     * Canonical class name of the last connection failure, or null.
     */
    protected final String getExceptionName() {
        return exceptionName;
    }

    private void handleIntent(final Intent intent) {
        // Each call overwrites all three fields, so extras missing from a new intent become -1 or
        // null rather than keeping their old values.
        deviceId = intent.getLongExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", -1L);
        jalvazoSsid = intent.getStringExtra("EXTRA_JALVAZO_WIFI");
        exceptionName = intent.getStringExtra("EXTRA_JALVAZO_EXCEPTION");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the same intent whose values handleIntent
        // stores.
        setIntent(intent);
        handleIntent(intent);
    }
}
