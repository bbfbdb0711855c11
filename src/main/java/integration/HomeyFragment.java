/*
 * Integration page whose single service row is labelled Homey. Its row has no URL, because
 * getServiceUrl is not overridden.
 */
package integration;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

/**
 * Settings drawer page for the Homey integration.
 */
public class HomeyFragment extends IntegrationFragment {

    /**
     * Created by class name through Fragment.instantiate, with the bundle from buildArguments.
     */
    public static HomeyFragment newInstance(@NonNull Context from, DeviceVO device, AccountVO account) {
        return (HomeyFragment) instantiate(from, HomeyFragment.class.getName(), buildArguments(device, account));
    }

    @Override
    protected String getServiceName() {
        return "Homey";
    }
}
