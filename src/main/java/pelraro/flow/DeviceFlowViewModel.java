/*
 * Holds device-flow state for one widget screen. It owns a DeviceFlowPoller and exposes that
 * poller's state and error LiveData. It also holds a DeviceFlowRequest, built from the account and
 * preference data, for use with the supplied DeviceFlowController. Callers start and stop polling
 * through it, and subclasses decide which controller operations to run with getRequestData.
 */
package pelraro.flow;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.model.local.AccountVO;

public abstract class DeviceFlowViewModel extends AndroidViewModel {
    private final DeviceFlowPoller poller;
    private final DeviceFlowController controller;
    private final AccountVO account;
    private final DeviceFlowController.DeviceFlowRequest requestData;
    private ActivityWidgetPreference.ActivityPreferenceData preferenceData;

    public DeviceFlowViewModel(Application application,
                               AccountVO account,
                               ActivityWidgetPreference.ActivityPreferenceData preferenceData,
                               DeviceFlowController controller) {
        super(application);
        this.account = account;
        this.preferenceData = preferenceData;
        this.controller = controller;
        poller = new DeviceFlowPoller(application, account, preferenceData);
        // preferenceData.widgetContainer must be non-null here. The device id and widget read now
        // stay fixed in the request.
        requestData = new DeviceFlowController.DeviceFlowRequest(application, account, preferenceData.deviceId, preferenceData.widgetContainer.widget);
    }

    public DeviceFlowController getController() {
        return controller;
    }

    protected DeviceFlowController.DeviceFlowRequest getRequestData() {
        return requestData;
    }

    public LiveData getErrorLiveData() {
        return poller.getErrorData();
    }

    public LiveData getStateLiveData() {
        return poller.getStateData();
    }

    public ActivityWidgetPreference.ActivityPreferenceData getPreferenceData() {
        return preferenceData;
    }

    public void startPolling() {
        poller.startPolling();
    }

    public void stopPolling() {
        poller.stopPolling();
    }

    /**
     * Replaces only the field returned by getPreferenceData. The poller and requestData keep the
     * data passed to the constructor.
     */
    protected void setPreferenceData(ActivityWidgetPreference.ActivityPreferenceData preferenceData) {
        this.preferenceData = preferenceData;
    }
}
