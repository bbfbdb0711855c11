/*
 * Drives the device flow login screen through LiveData: clicks call the controller, and results
 * come back as events the view observes. onLoginClicked sets waitingForCode and starts polling
 * only after authorize succeeds. watchState must be observed for state updates to reach the check
 * that stops polling. loading holds 1 while a request or the wait runs and 0 otherwise, and both
 * clicks report failures through error.
 */
package com.solnenix.jalvazo.pelraro.config.deviceflow.login;

import pelraro.flow.DeviceFlowController;
import pelraro.flow.DeviceFlowViewModel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.solnenix.jalvazo.client.RequestCallbackTask;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.pelraro.config.deviceflow.model.DFState;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.model.local.AccountVO;

import java.util.HashMap;

import livedata.EventLiveData;
import login.LoginHandler;

/**
 * Login page of the device flow. A login click starts the flow on the device and polls its state
 * until the device has a code for the user; that state is then published for the authorization
 * page. A click on the account status step ends the flow on the device and publishes empty
 * settings.
 */
public class DFLoginViewModel extends DeviceFlowViewModel implements LoginHandler {
    /**
     * These are one-shot events for the view: authorization carries the DFState with the code,
     * loggedOut an empty map, and error the request's exception.
     */
    private final EventLiveData authorization = new EventLiveData();
    private final EventLiveData loggedOut = new EventLiveData();
    private final EventLiveData error = new EventLiveData();
    /**
     * Holds 1 while busy and 0 when done; it is a raw type, so the stored values are boxed
     * Integers.
     */
    private final MutableLiveData loading = new MutableLiveData();

    /** Set once the flow was started, until the state with the code arrives. */
    private boolean waitingForCode;

    public DFLoginViewModel(@NonNull Application application, @NonNull AccountVO account, @NonNull ActivityWidgetPreference.ActivityPreferenceData preferenceData, @NonNull DeviceFlowController controller) {
        super(application, account, preferenceData, controller);
    }

    /**
     * The mediator never emits; observing it keeps the state source active. A state with a code
     * that is not yet authorized ends the wait and is published for the authorization page.
     */
    public LiveData watchState() {
        MediatorLiveData<DFState> live = new MediatorLiveData<>();
        live.addSource(getStateLiveData(), new Observer<DFState>() {
            @Override
            public void onChanged(DFState state) {
                // All three conditions must hold, so a state that arrives before authorize
                // succeeded, or one without a code yet, is ignored and polling goes on.
                if (waitingForCode && DFState.STATUS_NOT_AUTHORIZED.equals(state.getStatus()) && !TextUtils.isEmpty(state.getCode())) {
                    // The flag is cleared first, so a repeated state can't publish the code a
                    // second time.
                    waitingForCode = false;
                    stopPolling();
                    loading.setValue(0);
                    authorization.setValue(state);
                }
            }
        });
        return live;
    }

    @Override
    public void onLoginClicked() {
        // 1 shows the progress child of the view animator, 0 the content
        loading.setValue(1);
        getController().authorize(getRequestData(), new RequestCallbackTask.ResultCallback() {
            @Override
            public void onResult(RequestResult result) {
                // A null result counts as success, as does a result with no exception.
                if (result != null && result.exception != null) {
                    loading.setValue(0);
                    error.setValue(result.exception);
                } else {
                    // The flag is set before polling starts, so the very first polled state can
                    // already pass the check in watchState.
                    waitingForCode = true;
                    startPolling();
                }
            }
        });
    }

    @Override
    public void onStepClicked() {
        loading.setValue(1);
        getController().deauthorize(getRequestData(), new RequestCallbackTask.ResultCallback() {
            @Override
            public void onResult(RequestResult result) {
                // Loading ends on both outcomes here, unlike the login path, where success keeps
                // it at 1 until the code arrives.
                loading.setValue(0);
                if (result != null && result.exception != null) {
                    error.setValue(result.exception);
                } else {
                    // An empty map stands for the settings left after logout.
                    loggedOut.setValue(new HashMap<String, Object>());
                }
            }
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Stops polling when the screen goes away while it is still waiting for a code.
        stopPolling();
    }

    public LiveData getLoading() {
        return loading;
    }

    public LiveData getError() {
        return error;
    }

    public LiveData getAuthorization() {
        return authorization;
    }

    public LiveData getLoggedOut() {
        return loggedOut;
    }
}
