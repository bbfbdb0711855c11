package integration;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

/**
 * Settings drawer page for the Acme Horizon integration.
 */
public class LaMetricSkyFragment extends IntegrationFragment {

    public static LaMetricSkyFragment newInstance(@NonNull Context from, DeviceVO device, AccountVO account) {
        return (LaMetricSkyFragment) instantiate(from, LaMetricSkyFragment.class.getName(), buildArguments(device, account));
    }

    @Override
    protected String getServiceName() {
        return "Acme Horizon";
    }
}
