/*
 * Device-flow login page built from DFBaseFragment's account and preference data. onCreateView
 * creates the view model, binds the login form and the account status, then subscribes to the view
 * model under the view's lifecycle. The authorization stream opens DFAuthorizationActivity for a
 * result. Both a logout and a successful result replace the page's settings through applySettings
 * and then rebuild the status from a fresh DFLoginModel. Polling stops in onStop.
 */
package fragment;

import app.util.ViewUtils;

import bindings.FlowStepBinding;
import bindings.LoginBinding;
import viewmodel.ViewModelProviderFactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.deviceflow.DFBaseFragment;
import com.solnenix.jalvazo.pelraro.config.deviceflow.authorization.DFAuthorizationActivity;
import com.solnenix.jalvazo.pelraro.config.deviceflow.login.DFLoginViewModel;
import com.solnenix.jalvazo.pelraro.config.deviceflow.model.DFLoginModel;
import com.solnenix.jalvazo.pelraro.config.deviceflow.model.DFState;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference.ActivityPreferenceData;

import java.util.HashMap;
import java.util.Map;

/**
 * Device-flow login page: the login form from the schema and, while an account is connected, its
 * status with a logout button. Login starts the flow and opens DFAuthorizationActivity with the
 * device's code; the settings it returns are applied here.
 */
public class DFLoginFragment extends DFBaseFragment {
    /**
     * Matches the authorization launch to its result in onActivityResult.
     */
    private static final int REQUEST_AUTHORIZATION = 1;

    /**
     * Switches between the content and progress children.
     */
    private ViewAnimator animator;
    /**
     * Kept so refreshAccountStatus can rebind after the settings change; null until onCreateView
     * runs.
     */
    private FlowStepBinding statusBinding;
    /**
     * Kept so onStop can stop polling; null until onCreateView runs.
     */
    private DFLoginViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_df_login, container, false);
        animator = rootView.findViewById(R.id.animator);

        // handleArgs has run in onCreate, so the preference data and account are set.
        viewModel = new ViewModelProviderFactory(requireActivity().getApplication(), getAccount(), getActivityPreferenceData(), null).get(DFLoginViewModel.class);
        // This model gives the login form and the first status; later statuses come from a new
        // model built in refreshAccountStatus.
        DFLoginModel model = new DFLoginModel(getActivityPreferenceData(), inflater.getContext());

        LoginBinding loginBinding = new LoginBinding(null, rootView.findViewById(R.id.login_form));
        loginBinding.setStep(model.getLoginForm());
        loginBinding.setViewModel(viewModel);

        statusBinding = new FlowStepBinding(null, rootView.findViewById(R.id.account_status));
        statusBinding.setViewModel(viewModel);
        // Visibility is set at once from the settings present when the view is created.
        bindAccountStatus(model.getAccountStatus());

        observeViewModel(viewModel);
        return rootView;
    }

    /**
     * The status step is shown only while the settings hold an account (a status text exists).
     */
    private void bindAccountStatus(DFLoginModel.AccountStatusModel status) {
        statusBinding.setStep(status);
        // e.g. after a logout whose settings leave no status text, the step is hidden.
        statusBinding.getRoot().setVisibility(status.getStatusText() != null ? View.VISIBLE : View.GONE);
    }

    private void refreshAccountStatus() {
        // A logout or a result can arrive while the fragment has no context or before the view
        // exists, when statusBinding is still null.
        if (getContext() != null && statusBinding != null) {
            DFLoginModel model = new DFLoginModel(getActivityPreferenceData(), getContext());
            bindAccountStatus(model.getAccountStatus());
        }
    }

    private void observeViewModel(DFLoginViewModel viewModel) {
        // Tied to the view's lifecycle, so observers are removed when the view is destroyed and a
        // recreated view does not collect duplicates.
        LifecycleOwner viewOwner = getViewLifecycleOwner();
        // Observed only so the state watcher stays active; it never emits.
        viewModel.watchState().observe(viewOwner, new Observer<DFState>() {
            @Override
            public void onChanged(DFState state) {
            }
        });
        // The integer picks the animator child: 1 is progress and 0 is content.
        viewModel.getLoading().observe(viewOwner, new Observer<Integer>() {
            @Override
            public void onChanged(Integer state) {
                ViewUtils.setDisplayedChildIfChanged(animator, state);
            }
        });
        viewModel.getError().observe(viewOwner, new Observer<Exception>() {
            @Override
            public void onChanged(Exception exception) {
                // Both error streams go to DFBaseFragment's showError.
                showError(exception);
            }
        });
        // Errors reported while polling the flow state.
        viewModel.getErrorLiveData().observe(viewOwner, new Observer<Exception>() {
            @Override
            public void onChanged(Exception exception) {
                showError(exception);
            }
        });
        viewModel.getAuthorization().observe(viewOwner, new Observer<DFState>() {
            @Override
            public void onChanged(DFState state) {
                // The result comes back to onActivityResult under REQUEST_AUTHORIZATION.
                DFAuthorizationActivity.startForResult(DFLoginFragment.this, REQUEST_AUTHORIZATION, getActivityPreferenceData(), state);
            }
        });
        viewModel.getLoggedOut().observe(viewOwner, new Observer<Map<String, Object>>() {
            @Override
            public void onChanged(Map<String, Object> settings) {
                // The settings are applied first, so the rebuilt status reads the post-logout
                // data.
                applySettings(settings);
                refreshAccountStatus();
            }
        });
    }

    /**
     * The authorization page has stored the new settings in the preference data it returns; they
     * replace this page's settings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results, or a missing intent, leave the settings untouched.
        if (requestCode == REQUEST_AUTHORIZATION && resultCode == Activity.RESULT_OK && data != null) {
            // The key must match the one the authorization activity writes.
            ActivityPreferenceData updated = data.getParcelableExtra("EXTRA_UPDATED_PREFERENCE_DATA");
            // A result without a widget is ignored.
            if (updated != null && updated.widgetContainer.widget != null) {
                // A copy, because applySettings clears the current settings before setting these.
                applySettings(new HashMap<String, Object>(updated.widgetContainer.widget.getSettings()));
                // Runs after applySettings, so the status is computed from the new settings.
                refreshAccountStatus();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (viewModel != null) {
            // viewModel is null if the view was never created.
            viewModel.stopPolling();
        }
    }
}
