/*
 * Integration page whose only service row is labelled Amazon Alexa. It keeps the base class's null
 * URL, so tapping the row opens nothing.
 */
package integration;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

/**
 * Settings drawer page for the Amazon Alexa integration.
 */
public class AmazonAlexaFragment extends IntegrationFragment {

    /**
     * Creates the fragment by class name through Fragment.instantiate with the device and account
     * bundle, which onCreate then requires to be non-null.
     */
    public static AmazonAlexaFragment newInstance(@NonNull Context from, DeviceVO device, AccountVO account) {
        return (AmazonAlexaFragment) instantiate(from, AmazonAlexaFragment.class.getName(), buildArguments(device, account));
    }

    @Override
    protected String getServiceName() {
        return "Amazon Alexa";
    }
}
