/*
 * Declares the device-flow operations a screen can start for a widget on a device: authorize,
 * deauthorize, push widget settings and forward a proxy request. Each operation reports through a
 * ResultCallback, and DeviceFlowRequest carries the inputs they share.
 */
package pelraro.flow;

import android.app.Application;

import com.solnenix.jalvazo.client.RequestCallbackTask.ResultCallback;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;
import com.solnenix.jalvazo.model.device.PelraRoProxyRequest;
import com.solnenix.jalvazo.model.local.AccountVO;

import java.util.Map;

public interface DeviceFlowController {

    void authorize(DeviceFlowRequest request, ResultCallback resultCallback);

    void deauthorize(DeviceFlowRequest request, ResultCallback resultCallback);

    void updateWidget(Map widgetSettingsPayload, DeviceFlowRequest request, ResultCallback resultCallback);

    void proxyWidgetRequest(PelraRoProxyRequest proxyRequest, DeviceFlowRequest request, ResultCallback resultCallback);

    class DeviceFlowRequest {
        private AccountVO account;
        private DeviceAppWidget widget;
        private Long deviceId;
        private Application application;

        /**
         * Package-private, so requests are created only inside pelraro.flow, as
         * DeviceFlowViewModel does. Fields are set once here and only read afterwards.
         */
        DeviceFlowRequest(Application application, AccountVO account, Long deviceId, DeviceAppWidget widget) {
            this.application = application;
            this.account = account;
            this.deviceId = deviceId;
            this.widget = widget;
        }

        public AccountVO getAccount() {
            return account;
        }

        public Application getApplication() {
            return application;
        }

        public Long getDeviceId() {
            return deviceId;
        }

        public DeviceAppWidget getWidget() {
            return widget;
        }
    }
}
