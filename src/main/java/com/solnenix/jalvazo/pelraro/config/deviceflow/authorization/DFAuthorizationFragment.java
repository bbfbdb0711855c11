/*
 * Shows the device-flow authorization step. It renders a title model built from the widget's
 * schema property and the state's code, starts the view model's polling and reacts to its
 * LiveData. A loading value switches the ViewAnimator child, errors become toasts and an auth URL
 * opens in the browser. A success map is applied to the widget settings, and the activity then
 * finishes with RESULT_OK and the updated preference data. Polling runs while the fragment is
 * started.
 */
package com.solnenix.jalvazo.pelraro.config.deviceflow.authorization;

import app.util.BrowserHelper;
import app.util.ViewUtils;

import bindings.DeviceAuthorizationBinding;
import viewmodel.ViewModelProviderFactory;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.deviceflow.DFBaseFragment;
import com.solnenix.jalvazo.pelraro.config.deviceflow.model.DFState;
import com.solnenix.jalvazo.pelraro.config.deviceflow.model.DFTitleModel;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference.ActivityPreferenceData;
import com.solnenix.jalvazo.model.local.AccountVO;

import java.util.Map;

public class DFAuthorizationFragment extends DFBaseFragment {
    private ViewAnimator animator;
    private DFState state;
    private DFAuthorizationViewModel viewModel;

    /**
     * Extends the base arguments with the DFState under EXTRA_STATE, which handleArgs requires.
     */
    public static Bundle createArguments(@NonNull ActivityPreferenceData data, @NonNull AccountVO account, @NonNull DFState state) {
        Bundle args = createArgs(data, account);
        args.putParcelable("EXTRA_STATE", state);
        return args;
    }

    /**
     * super validates the preference data and account first. A missing state then throws, and an
     * equal state leaves the current object in place.
     */
    @Override
    protected void handleArgs(@Nullable Bundle args) {
        super.handleArgs(args);
        if (args == null) {
            throw new RuntimeException("Arguments can not be empty");
        }
        DFState state = args.getParcelable("EXTRA_STATE");
        if (state == null) {
            throw new RuntimeException("EXTRA_STATE not found in arguments");
        }
        if (!state.equals(this.state)) {
            this.state = state;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_df_authorization, container, false);
        animator = rootView.findViewById(R.id.animator);
        final DeviceAuthorizationBinding binder = new DeviceAuthorizationBinding(null, rootView);

        // Built here because the factory needs the account, preference data and state that
        // handleArgs read during onCreate.
        viewModel = createViewModel();

        binder.setStep(createFormModel());
        binder.setViewModel(viewModel);

        observeViewModel(viewModel);
        // Polling starts here, and onStart calls startPolling again right after on first display
        // and after every stop.
        viewModel.startPolling();
        return rootView;
    }

    private void observeViewModel(DFAuthorizationViewModel viewModel) {
        LifecycleOwner viewOwner = getViewLifecycleOwner();
        final Activity activity = getActivity();
        // The observer body is empty, but the mediator feeds its source only while something
        // observes it. This subscription is what makes an Authorized state trigger token
        // verification.
        viewModel.watchAuthorized().observe(viewOwner, new Observer<DFState>() {
            @Override
            public void onChanged(DFState state) {

            }
        });
        viewModel.getLoading().observe(viewOwner, new Observer<Integer>() {
            @Override
            public void onChanged(Integer state) {
                // The loading value is used directly as the animator's child index.
                ViewUtils.setDisplayedChildIfChanged(animator, state);
            }
        });

        viewModel.getSuccess().observe(viewOwner, new Observer<Map>() {
            @Override
            public void onChanged(Map settings) {
                // Uses the activity captured when observing started, and does nothing if the
                // fragment had none.
                if (activity != null) {
                    // Applies the settings and notifies the listener first. The result extra then
                    // carries the preference data whose widget now holds those settings.
                    applySettings(settings);

                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_UPDATED_PREFERENCE_DATA", getActivityPreferenceData());
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            }
        });

        viewModel.getError().observe(viewOwner, new Observer<Exception>() {
            @Override
            public void onChanged(Exception exception) {
                showError(exception);
            }
        });

        // A second error stream, inherited from the DeviceFlowViewModel base, is shown the same
        // way as this view model's own errors.
        viewModel.getErrorLiveData().observe(viewOwner, new Observer<Exception>() {
            @Override
            public void onChanged(Exception exception) {
                showError(exception);
            }
        });

        viewModel.getAuthUrl().observe(viewOwner, new Observer<String>() {
            @Override
            public void onChanged(String authUrl) {
                // Checks the activity at delivery time, so a detached fragment opens nothing.
                if (getActivity() != null) {
                    BrowserHelper.open(getActivity(), Uri.parse(authUrl));
                }
            }
        });
    }

    /**
     * Needs handleArgs to have run, because both the preference data and the state come from the
     * arguments.
     */
    private DFTitleModel createFormModel() {
        WidgetSettingsSchemaProperty schemaProperty = getActivityPreferenceData().schemaProperty;
        String code = getState().getCode();
        DFTitleModel model = new DFTitleModel(schemaProperty, code);
        return model;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The state is saved apart from the base InstanceState and read back in onViewCreated.
        outState.putParcelable("EXTRA_STATE", state);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The view model is still null before the first onCreateView, so these calls are guarded.
        if (viewModel != null) {
            viewModel.startPolling();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (viewModel != null) {
            viewModel.stopPolling();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so a restored state replaces the field but not the state the
        // view model was created with.
        if (savedInstanceState != null) {
            DFState state = savedInstanceState.getParcelable("EXTRA_STATE");
            if (state != null) {
                this.state = state;
            }
        }
    }

    public DFState getState() {
        return state;
    }

    /**
     * Throws when the fragment has no activity, because the factory needs the Application.
     */
    protected DFAuthorizationViewModel createViewModel() {
        Activity activity = getActivity();
        if (activity != null) {
            return new ViewModelProviderFactory(activity.getApplication(), getAccount(), getActivityPreferenceData(), getState()).get(DFAuthorizationViewModel.class);
        }
        throw new RuntimeException("Failed to initialize DFAuthorizationViewModel");
    }
}
