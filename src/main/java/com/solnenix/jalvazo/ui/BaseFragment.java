/*
 * Base support-library fragment that reports its creation and destruction to a hosting
 * BaseActivity and its start to a parent BaseFragment. Its default hooks decline back presses and
 * ignore argument changes.
 */
package com.solnenix.jalvazo.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solnenix.jalvazo.content.BaseLifecycleFragment;

public abstract class BaseFragment extends BaseLifecycleFragment {

    /**
     * Gives null while the fragment is detached; otherwise the host activity's framework
     * LoaderManager.
     */
    protected final LoaderManager getActivityLoaderManager() {
        final Activity activity = getActivity();
        return activity != null ? activity.getLoaderManager() : null;
    }

    /**
     * Asked by BaseActivity on back and on up; returning true stops any further handling of that
     * press.
     */
    public boolean consumeBackPress() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FragmentActivity activity = getActivity();
        // Hosts that aren't BaseActivity get no notification.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).onFragmentCreated(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        final FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).onFragmentDestroyed(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        final Fragment parentFragment = getParentFragment();
        // Only a BaseFragment parent is told; top-level fragments and other parent types skip
        // this.
        if (parentFragment instanceof BaseFragment) {
            ((BaseFragment) parentFragment).onChildFragmentStart(this);
        }
    }

    /**
     * Called from a child BaseFragment's onStart; empty by default.
     */
    protected void onChildFragmentStart(BaseFragment child) {
    }

    public void onArgumentsChanged(Bundle arguments) {
    }
}
