/*
 * Runs each DeviceFlowController operation as an AsyncTask on the shared thread pool. Each
 * operation has its own task slot: starting it again cancels the unfinished earlier task of that
 * kind, while tasks of different kinds run independently. Every task looks up the device by the id
 * in its DeviceFlowRequest, builds a plain request factory, calls the matching JalvaZo.Apps
 * endpoint and returns its RequestResult. A missing device or any thrown exception becomes a
 * RequestResult holding the exception. One process-wide instance is reached through getInstance.
 */
package pelraro.flow;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.http.HttpRequestFactory;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestCallbackTask;
import com.solnenix.jalvazo.client.RequestCallbackTask.ResultCallback;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;
import com.solnenix.jalvazo.model.device.PelraRoProxyRequest;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

import java.security.cert.CertificateException;
import java.util.Map;

public class DeviceFlowManager implements DeviceFlowController {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile DeviceFlowManager instance;

    /**
     * One slot per operation. deauthTask and startTask are separate, so a deauthorize does not
     * cancel a running authorize.
     */
    private BaseDeviceTask deauthTask;
    private BaseDeviceTask startTask;
    private BaseDeviceTask updateTask;
    private BaseDeviceTask proxyTask;

    public static DeviceFlowManager getInstance() {
        if (instance == null) {
            synchronized (DeviceFlowManager.class) {
                if (instance == null) {
                    instance = new DeviceFlowManager();
                }
            }
        }
        return instance;
    }

    private void cancelTask(AsyncTask task) {
        // A null slot means nothing was started yet, and a finished task is left alone.
        // cancel(true) may also interrupt the worker thread.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    private void executeTask(AsyncTask task) {
        // THREAD_POOL_EXECUTOR lets tasks of different kinds run in parallel instead of queuing on
        // AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void authorize(DeviceFlowRequest request, ResultCallback resultCallback) {
        cancelTask(startTask);
        startTask = new StartFlowTask("deviceflow.start", request, resultCallback);
        executeTask(startTask);
    }

    @Override
    public void deauthorize(DeviceFlowRequest request, ResultCallback resultCallback) {
        cancelTask(deauthTask);
        // Reuses StartFlowTask. Only the flow name passed to invokeWidgetAction differs from
        // authorize.
        deauthTask = new StartFlowTask("deviceflow.deauth", request, resultCallback);
        executeTask(deauthTask);
    }

    @Override
    public void updateWidget(Map widgetSettingsPayload, DeviceFlowRequest request, ResultCallback resultCallback) {
        cancelTask(updateTask);
        updateTask = new UpdateWidgetTask(widgetSettingsPayload, request, resultCallback);
        executeTask(updateTask);
    }

    @Override
    public void proxyWidgetRequest(PelraRoProxyRequest proxyRequest, DeviceFlowRequest request, ResultCallback resultCallback) {
        cancelTask(proxyTask);
        proxyTask = new ProxyRequestTask(request, proxyRequest, resultCallback);
        executeTask(proxyTask);
    }

    private static abstract class BaseDeviceTask extends RequestCallbackTask {
        private DeviceFlowRequest flowRequest;

        BaseDeviceTask(DeviceFlowRequest flowRequest, ResultCallback resultCallback) {
            super(resultCallback);
            this.flowRequest = flowRequest;
        }

        DeviceFlowRequest getFlowRequest() {
            return flowRequest;
        }

        /**
         * May throw CertificateException. Each task's catch-all turns it into a failed
         * RequestResult.
         */
        HttpRequestFactory createTransport(Context context) throws CertificateException {
            return ApiClientFactory.getInstance(context)
                    .getPlainRequestFactory();
        }
    }

    private static class UpdateWidgetTask extends BaseDeviceTask {
        private final Map widgetPayload;

        UpdateWidgetTask(Map widgetPayload, DeviceFlowRequest flowRequest, ResultCallback resultCallback) {
            super(flowRequest, resultCallback);
            this.widgetPayload = widgetPayload;
        }

        @Override
        protected RequestResult doInBackground(Object... objects) {
            try {
                // Runs on a worker thread, and the device row is read from the ContentResolver
                // here rather than passed in.
                Context context = getFlowRequest().getApplication().getApplicationContext();
                Long deviceId = getFlowRequest().getDeviceId();

                AccountVO account = getFlowRequest().getAccount();
                DeviceVO device = DeviceVO.getById(context.getContentResolver(), deviceId);
                DeviceAppWidget widget = getFlowRequest().getWidget();

                // An id with no stored device row ends here, before any network call.
                if (device == null) {
                    return new RequestResult(new IllegalArgumentException("Device can not be null"));
                }

                return JalvaZo.Apps.updateWidgetSettings(
                        context,
                        createTransport(context),
                        RequestTimeout.JALVAZO_DEFAULT,
                        account,
                        device,
                        widget,
                        widgetPayload
                );
            } catch (Exception e) {
                // Catches every exception, including a failure from createTransport or the
                // endpoint, so failures come back as a RequestResult instead of escaping
                // doInBackground.
                return new RequestResult(e);
            }
        }
    }

    private static class ProxyRequestTask extends BaseDeviceTask {
        private final PelraRoProxyRequest proxyRequest;

        ProxyRequestTask(DeviceFlowRequest flowRequest, PelraRoProxyRequest widgetProxyRequest, ResultCallback resultCallback) {
            super(flowRequest, resultCallback);
            proxyRequest = widgetProxyRequest;
        }

        @Override
        protected RequestResult doInBackground(Object... objects) {
            try {
                Context context = getFlowRequest().getApplication().getApplicationContext();
                Long deviceId = getFlowRequest().getDeviceId();

                AccountVO account = getFlowRequest().getAccount();
                // Unlike the other tasks, this one does not read the request's widget.
                DeviceVO device = DeviceVO.getById(context.getContentResolver(), deviceId);

                if (device == null) {
                    return new RequestResult(new IllegalArgumentException("Device can not be null"));
                }

                return JalvaZo.Apps.pollWidgetProxy(context, createTransport(context), RequestTimeout.JALVAZO_DEFAULT, account, device, proxyRequest);
            } catch (Exception e) {
                return new RequestResult(e);
            }
        }
    }

    private static class StartFlowTask extends BaseDeviceTask {
        private final String flowName;

        StartFlowTask(String flowName, DeviceFlowRequest flowRequest, ResultCallback resultCallback) {
            super(flowRequest, resultCallback);
            this.flowName = flowName;
        }

        @Override
        protected RequestResult doInBackground(Object... objects) {
            try {
                Context context = getFlowRequest().getApplication().getApplicationContext();
                Long deviceId = getFlowRequest().getDeviceId();

                AccountVO account = getFlowRequest().getAccount();
                DeviceVO device = DeviceVO.getById(context.getContentResolver(), deviceId);
                DeviceAppWidget widget = getFlowRequest().getWidget();

                if (device == null) {
                    return new RequestResult(new IllegalArgumentException("Device can not be null"));
                }

                // flowName is passed as the action name, either deviceflow.start or
                // deviceflow.deauth as chosen by the manager.
                return JalvaZo.Apps.invokeWidgetAction(context, createTransport(context), RequestTimeout.JALVAZO_DEFAULT, account, device, widget, flowName);
            } catch (Exception e) {
                return new RequestResult(e);
            }
        }
    }
}
