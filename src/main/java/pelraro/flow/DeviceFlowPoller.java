/*
 * Polls the server once a second for the device_flow_state widget option and exposes the results
 * as LiveData. pollRunnable, posted on a Handler, reschedules itself, cancels any unfinished
 * previous request and starts a FlowStateTask. The task's callback publishes a changed DFState to
 * stateData, or the exception to errorData. startPolling begins the loop immediately. stopPolling
 * removes pending runs but does not cancel a request already in flight.
 */
package pelraro.flow;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestCallbackTask;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.pelraro.config.deviceflow.model.DFState;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

import com.solnenix.jalvazo.client.ApiClientFactory;

class DeviceFlowPoller {
    private Application application;

    private Handler handler;
    private FlowStateTask flowTask;
    private MutableLiveData stateData;
    private AccountVO account;
    private ActivityWidgetPreference.ActivityPreferenceData preferenceData;
    private MutableLiveData errorData;


    DeviceFlowPoller(Application application, AccountVO account, ActivityWidgetPreference.ActivityPreferenceData preferenceData) {
        // The no-argument Handler binds to the constructing thread's Looper, so the poller must be
        // created on a thread that has one, and pollRunnable runs on that thread.
        handler = new Handler();
        stateData = new MutableLiveData();
        errorData = new MutableLiveData();
        this.application = application;
        this.account = account;
        this.preferenceData = preferenceData;
    }

    private void cancelFlowTask() {
        if (flowTask != null && flowTask.getStatus() != AsyncTask.Status.FINISHED) {
            flowTask.cancel(true);
        }
    }

    private void startFlowTask() {
        // With no widget, no request is sent, but the loop keeps rescheduling. A widget that later
        // appears in the same preferenceData object is then picked up.
        if (preferenceData.widgetContainer.widget != null) {
            flowTask = new FlowStateTask(application, account, preferenceData.deviceId, preferenceData.widgetContainer.widget, new RequestCallbackTask.ResultCallback() {
                @Override
                public void onResult(RequestResult requestResult) {
                    // The result is checked first, so an exception is published only when result
                    // is null.
                    if (requestResult.result != null) {
                        // only publish the state when it changed
                        if (!((DFState) requestResult.result).equals(stateData.getValue())) {
                            stateData.setValue((DFState) requestResult.result);
                        }
                    } else if (requestResult.exception != null) {
                        errorData.setValue(requestResult.exception);
                    }
                }
            });
            flowTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Rescheduling first keeps the one-second cadence even if starting the task throws.
            // The delay counts from the start of this run, not from the end of the request.
            handler.postDelayed(this, 1000L);
            // A request still unfinished after a second is cancelled before the next one starts.
            cancelFlowTask();
            startFlowTask();
        }
    };

    LiveData getErrorData() {
        return errorData;
    }

    LiveData getStateData() {
        return stateData;
    }

    public void startPolling() {
        // The first poll runs as soon as the Handler reaches it in its queue. Calling this twice
        // queues the runnable twice.
        handler.post(pollRunnable);
    }

    public void stopPolling() {
        // Removes every pending post of pollRunnable.
        handler.removeCallbacks(pollRunnable);
    }

    private static final class FlowStateTask extends RequestCallbackTask {
        private final Application application;
        private final AccountVO account;
        private final Long deviceId;
        private final DeviceAppWidget widget;


        FlowStateTask(Application application, AccountVO account, Long deviceId, DeviceAppWidget widget, ResultCallback resultCallback) {
            super(resultCallback);

            this.application = application;
            this.account = account;
            this.deviceId = deviceId;
            this.widget = widget;
        }

        @Override
        protected RequestResult doInBackground(Object... objects) {
            try {
                // Uses the Application itself as the Context for both the ContentResolver and
                // ApiClientFactory.
                final DeviceVO device = DeviceVO.getById(application.getContentResolver(), deviceId);

                if (device == null) {
                    return new RequestResult(new IllegalArgumentException("Device can not be null"));
                }

                return JalvaZo.WidgetOptions.getWidgetOption(
                        application,
                        ApiClientFactory.getInstance(application).getPlainRequestFactory(),
                        RequestTimeout.JALVAZO_DEFAULT,
                        account,
                        device,
                        widget,
                        "device_flow_state"
                );
            } catch (Exception e) {
                return new RequestResult(e);
            }
        }
    }
}
