/*
 * Drives the final step of the device flow once the remote state reports Authorized.
 * watchAuthorized turns that state change into verifyToken. verifyToken shows progress, has the
 * controller proxy a Google tokeninfo request for the widget, reads the email from the response
 * and sends it to updateWidget. Results leave through LiveData the fragment observes: loading as
 * the animator index, error on failure, success with the submitted params, and authUrl after
 * copyAuthUrl.
 */
package com.solnenix.jalvazo.pelraro.config.deviceflow.authorization;

import pelraro.flow.DeviceFlowController;
import pelraro.flow.DeviceFlowManager;
import pelraro.flow.DeviceFlowViewModel;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import app.util.Base64Utils;

import com.google.gson.reflect.TypeToken;
import com.solnenix.jalvazo.client.RequestCallbackTask;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.pelraro.config.deviceflow.model.DFState;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.model.device.PelraRoProxyRequest;
import com.solnenix.jalvazo.model.device.PelraRoProxyResponse;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.utils.gson.GsonHolder;

import livedata.EventLiveData;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

public class DFAuthorizationViewModel extends DeviceFlowViewModel {
    /**
     * A literal template value sent as is; this class never fills in the placeholder.
     */
    private static final Map tokenParams = Collections.singletonMap("access_token", "{{access_token}}");
    private EventLiveData authUrl = new EventLiveData();
    private EventLiveData success = new EventLiveData();
    private EventLiveData error = new EventLiveData();
    private MutableLiveData loading = new MutableLiveData();
    private ClipboardManager clipboard;
    private DFState state;

    public DFAuthorizationViewModel(@NonNull Application application, @NonNull AccountVO account, @NonNull ActivityWidgetPreference.ActivityPreferenceData preferenceData, @NonNull DeviceFlowManager dataManager, @NonNull DFState state) {
        super(application, account, preferenceData, dataManager);
        this.state = state;
        clipboard = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Each call returns a new mediator with its own source registration. The comparison ignores
     * case, so "AUTHORIZED" also matches, and every Authorized emission starts another
     * verification.
     */
    LiveData watchAuthorized() {
        MediatorLiveData<DFState> live = new MediatorLiveData<>();
        live.addSource(getStateLiveData(), new Observer<DFState>() {
            @Override
            public void onChanged(DFState state) {
                if (state.getStatus().equalsIgnoreCase("Authorized")) {
                    verifyToken();
                }
            }
        });
        return live;
    }

    private void verifyToken() {
        // 1 shows the progress child of the view animator, 0 the content
        loading.setValue(1);
        ActivityWidgetPreference.ActivityPreferenceData preferenceData = getPreferenceData();
        PelraRoProxyRequest proxyRequest = new PelraRoProxyRequest(preferenceData.widgetContainer.widget.getUuid(), System.getProperty("jalvazo.googleapis.url", "https://www.googleapis.com") + "/oauth2/v3/tokeninfo", tokenParams);
        DeviceFlowController.DeviceFlowRequest requestData = getRequestData();
        getController().proxyWidgetRequest(proxyRequest, requestData, new RequestCallbackTask.ResultCallback() {
            @Override
            public void onResult(RequestResult result) {
                // An exception is reported and the content child is shown again. A response body
                // goes on to the widget update with loading still at 1. A null result, or one with
                // neither field set, throws from the callback.
                if (result != null && result.exception != null) {
                    error.setValue(result.exception);
                    loading.setValue(0);
                } else if (result != null && result.result != null) {
                    Map<String, String> params = extractEmail((PelraRoProxyResponse) result.result);
                    submitRequest(params);
                } else {
                    throw new IllegalArgumentException("Result can not be null");
                }
            }
        });
    }

    /**
     * Decodes the Base64 body, parses it as a JSON object of strings and keeps only the email. The
     * result is always a one-entry map keyed "email"; a body without that key maps it to the empty
     * string.
     */
    private Map<String, String> extractEmail(@NonNull PelraRoProxyResponse response) {
        String decoded = Base64Utils.decodeBase64(response.getBase64EncodedBody());
        final Type stringStringType = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String,String> map = GsonHolder.getInstance().gson.fromJson(decoded, stringStringType);
        String email = "";
        if(map != null && map.containsKey("email")) {
            email = map.get("email");
        }
        return Collections.singletonMap("email", email);
    }

    private void submitRequest(final Map<String, String> params) {
        DeviceFlowController.DeviceFlowRequest requestData = getRequestData();

        getController().updateWidget(params, requestData, new RequestCallbackTask.ResultCallback() {
            @Override
            public void onResult(RequestResult result) {
                // Loading drops back to 0 before either outcome. On success the same params map is
                // emitted, and the fragment applies it as the widget's settings.
                loading.setValue(0);
                if (result != null && result.exception != null) {
                    error.setValue(result.exception);
                } else {
                    success.setValue(params);
                }
            }
        });
    }

    LiveData getLoading() {
        return loading;
    }

    LiveData getError() {
        return error;
    }

    LiveData getSuccess() {
        return success;
    }

    LiveData getAuthUrl() {
        return authUrl;
    }

    /**
     * Copies the given text as plain text, using the same string as its label. It then emits the
     * state's auth URL so the observing fragment opens it in the browser.
     */
    public void copyAuthUrl(String label) {
        ClipData clip = ClipData.newPlainText(label, label);
        if (clipboard.getPrimaryClip() != clip) {
            clipboard.setPrimaryClip(clip);
        }
        authUrl.setValue(state.getAuthUrl());
    }
}
