/*
 * Base for activities that put one subclass-chosen fragment into R.id.fragment_container. Account
 * loading and device state changes both end in the same readiness check, so whichever comes last
 * shows the fragment. Each later event that passes the check calls showFragment again with newly
 * built arguments.
 */
package devicesettings;

import android.os.Bundle;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.ui.BaseDeviceActivity;

/**
 * Hosts one device settings fragment in R.id.fragment_container. The fragment is shown once both
 * the account and a usable device are known, in either order; showing it again only hands the
 * fragment new arguments.
 */
public abstract class BaseDeviceSettingsActivity extends BaseDeviceActivity {

    /**
     * The framework fragment class to host.
     */
    protected abstract Class getFragmentClass();

    /**
     * Called each time the fragment is shown, so subclasses may read state set up in their own
     * onCreate.
     */
    protected abstract Bundle createFragmentArguments(AccountVO account, DeviceVO device);

    @SuppressWarnings("unchecked")
    private void showFragmentIfReady() {
        // Both conditions are checked again on every event, so an event that arrives while the
        // other half is still missing shows nothing.
        final AccountVO account = getAccountVO();
        if (account != null && isDeviceUsable()) {
            // getDevice is read only after isDeviceUsable has passed, and the arguments are built
            // fresh for each call.
            showFragment(R.id.fragment_container, getFragmentClass(), createFragmentArguments(account, getDevice()));
        }
    }

    @Override
    public void onAccountLoaded(final AccountVO account) {
        // The super call runs first, so whatever it records is in place before the readiness check
        // reads it.
        super.onAccountLoaded(account);
        showFragmentIfReady();
    }

    @Override
    protected void handleDeviceStateChanged(final DeviceVO deviceVO) {
        super.handleDeviceStateChanged(deviceVO);
        showFragmentIfReady();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout supplies R.id.fragment_container, the container that showFragment fills.
        setContentView(R.layout.activity_fragment_container);
    }
}
