/*
 * Supplies the device-flow login screen by filling in the hooks of AbstractPelraRoActivity.
 * Fragment arguments come from DFBaseFragment.createArgs with the preference data and the active
 * account, and the hosted fragment is DFLoginFragment under a fixed tag.
 */
package com.solnenix.jalvazo.pelraro.config.deviceflow.login;

import pelraro.flow.AbstractPelraRoActivity;
import fragment.DFLoginFragment;

import android.os.Bundle;

import com.solnenix.jalvazo.pelraro.config.deviceflow.DFBaseFragment;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.model.local.AccountVO;

/**
 * An activity to handle login process.
 */
public class DFLoginPreferenceActivity extends AbstractPelraRoActivity {

    private static final String TAG_FRAGMENT_LOGIN = "TAG_FRAGMENT_LOGIN";

    @Override
    protected Bundle buildArguments(ActivityWidgetPreference.ActivityPreferenceData data, AccountVO activeAccount) {
        return DFBaseFragment.createArgs(data, activeAccount);
    }

    @Override
    protected String getFragmentTag() {
        return TAG_FRAGMENT_LOGIN;
    }

    @Override
    protected Class getFragmentClass() {
        return DFLoginFragment.class;
    }

    @Override
    public String getGAScreenName() {
        return "Device flow login";
    }
}
