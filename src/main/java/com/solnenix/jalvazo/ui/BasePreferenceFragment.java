/*
 * Framework preference fragment base; BaseActivity.showFragment calls updateArguments on it
 * instead of recreating it when the same class is already shown.
 */
package com.solnenix.jalvazo.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class BasePreferenceFragment extends PreferenceFragment {
    /**
     * Throws ClassCastException if the host is not a BaseActivity.
     */
    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    protected void updateArguments(Bundle arguments) {
    }
}
