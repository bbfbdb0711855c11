/*
 * Launches the device-flow authorization screen for a result and hosts DFAuthorizationFragment
 * through AbstractPelraRoActivity. The DFState given to startForResult is kept in a field. It is
 * taken from the intent in handleIntent or from the saved bundle in onCreate. buildArguments adds
 * it to the fragment's arguments together with the preference data and the account.
 */
package com.solnenix.jalvazo.pelraro.config.deviceflow.authorization;

import pelraro.flow.AbstractPelraRoActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solnenix.jalvazo.pelraro.config.deviceflow.model.DFState;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference.ActivityPreferenceData;
import com.solnenix.jalvazo.model.local.AccountVO;

public class DFAuthorizationActivity extends AbstractPelraRoActivity {

    /**
     * The preference data goes under a literal key string. The state goes under text equal to
     * EXTRA_DF_STATE, which handleIntent reads back.
     */
    public static void startForResult(@NonNull final Fragment fragment, final int requestCode, @NonNull ActivityPreferenceData data, @NonNull DFState state) {
        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, DFAuthorizationActivity.class);
        intent.putExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA", data);
        intent.putExtra("EXTRA_DF_STATE", state);
        fragment.startActivityForResult(intent, requestCode);
    }

    private static final String EXTRA_DF_STATE = "EXTRA_DF_STATE";
    private DFState state;

    @NonNull
    @Override
    protected Bundle buildArguments(@NonNull ActivityPreferenceData data, @NonNull AccountVO account) {
        // Adds the current state to the base arguments, so the state field has to be set before
        // the base builds the fragment.
        return DFAuthorizationFragment.createArguments(data, account, state);
    }

    @NonNull
    @Override
    protected String getFragmentTag() {
        return "TAG_FRAGMENT_AUTHORIZATION";
    }

    @NonNull
    @Override
    protected Class<DFAuthorizationFragment> getFragmentClass() {
        return DFAuthorizationFragment.class;
    }

    @Nullable
    @Override
    public String getGAScreenName() {
        return "Device flow authorization";
    }

    @Override
    protected void handleIntent(@Nullable Intent intent) {
        super.handleIntent(intent);
        // An intent without the state extra keeps the previously held state.
        DFState state = intent.getParcelableExtra(EXTRA_DF_STATE);
        if (state != null) {
            this.state = state;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The state is restored before super.onCreate runs, so any work the base does there
        // already sees it.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_DF_STATE)) {
            state = savedInstanceState.getParcelable(EXTRA_DF_STATE);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Saves the state under the same key onCreate reads back.
        savedState.putParcelable(EXTRA_DF_STATE, state);
    }
}
