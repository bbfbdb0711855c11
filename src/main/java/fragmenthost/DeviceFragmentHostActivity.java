/*
 * createFragmentArguments is final here and only forwards to createArguments, so subclasses
 * implement createArguments and cannot override the original hook.
 */
package fragmenthost;

import android.os.Bundle;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

import devicesettings.BaseDeviceSettingsActivity;

/**
 * A device settings host whose subclasses supply the fragment arguments through createArguments;
 * the hosting itself is BaseDeviceSettingsActivity's.
 */
public abstract class DeviceFragmentHostActivity extends BaseDeviceSettingsActivity {

    protected abstract Bundle createArguments(AccountVO account, DeviceVO device);

    @Override
    protected final Bundle createFragmentArguments(AccountVO account, DeviceVO device) {
        return createArguments(account, device);
    }
}
