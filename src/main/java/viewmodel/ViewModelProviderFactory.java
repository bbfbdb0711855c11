/*
 * Lets ViewModelProvider build the two device-flow view models, which need constructor arguments.
 * create compares the requested class exactly and passes the stored application, account and
 * preference data, plus the DeviceFlowManager singleton; only the authorization model also
 * receives state. Any other class, including a subclass of either model, makes create throw
 * IllegalArgumentException.
 */
package viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.solnenix.jalvazo.pelraro.config.deviceflow.authorization.DFAuthorizationViewModel;
import com.solnenix.jalvazo.pelraro.config.deviceflow.login.DFLoginViewModel;
import com.solnenix.jalvazo.pelraro.config.deviceflow.model.DFState;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference.ActivityPreferenceData;
import com.solnenix.jalvazo.model.local.AccountVO;

import pelraro.flow.DeviceFlowManager;

/**
 * Creates the device-flow view models for one account and widget, all on the shared
 * DeviceFlowManager. The state is needed by the authorization view model only.
 */
public final class ViewModelProviderFactory implements ViewModelProvider.Factory {
    private final Application application;
    private final AccountVO account;
    private final ActivityPreferenceData preferenceData;
    private final DFState state;

    public ViewModelProviderFactory(Application application, AccountVO account, ActivityPreferenceData preferenceData, DFState state) {
        this.application = application;
        this.account = account;
        this.preferenceData = preferenceData;
        this.state = state;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if (modelClass == DFAuthorizationViewModel.class) {
            // The cast cannot fail, because modelClass was just found equal to this class.
            return modelClass.cast(new DFAuthorizationViewModel(application, account, preferenceData, DeviceFlowManager.getInstance(), state));
        }
        if (modelClass == DFLoginViewModel.class) {
            return modelClass.cast(new DFLoginViewModel(application, account, preferenceData, DeviceFlowManager.getInstance()));
        }
        throw new IllegalArgumentException("Unknown view model class " + modelClass.getName());
    }

    /** Returns a new view model of the given class. */
    public <T extends ViewModel> T get(@NonNull Class<T> modelClass) {
        // Calls create directly, bypassing ViewModelProvider, so each call returns a new instance
        // that is not kept across configuration changes.
        return create(modelClass);
    }
}
