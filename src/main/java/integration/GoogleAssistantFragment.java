/*
 * Integration page whose only service row is labelled Google Assistant. It keeps the base class's
 * null URL, so tapping the row opens nothing.
 */
package integration;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

/**
 * Settings drawer page for the Google Assistant integration.
 */
public class GoogleAssistantFragment extends IntegrationFragment {

    /**
     * Creates the fragment by class name through Fragment.instantiate with the device and account
     * bundle, which onCreate then requires to hold both values.
     */
    public static GoogleAssistantFragment newInstance(@NonNull Context from, DeviceVO device, AccountVO account) {
        return (GoogleAssistantFragment) instantiate(from, GoogleAssistantFragment.class.getName(), buildArguments(device, account));
    }

    @Override
    protected String getServiceName() {
        return "Google Assistant";
    }
}
