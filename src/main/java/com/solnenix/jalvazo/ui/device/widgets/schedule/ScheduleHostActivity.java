/*
 * Base activity that hosts a schedule fragment whose class and arguments come from subclasses. The
 * fragment is shown only when the device is connected and usable and the account is loaded. Each
 * of the three callbacks checks the other conditions, so whichever event comes last triggers
 * display. Child 1 of the ViewAnimator is the content, and the displayed child is saved across
 * recreation. Back and home both navigate up with the device id.
 */
package com.solnenix.jalvazo.ui.device.widgets.schedule;

import util.NullChecks;
import app.util.ViewUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ViewAnimator;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.ui.BaseDeviceActivity;

import java.util.ArrayList;

public abstract class ScheduleHostActivity extends BaseDeviceActivity {

    /**
     * Static and shared across instances; it must be assigned before showEntryFragment runs, since
     * it is passed through NullChecks.requireNonNull.
     */
    static ArrayList scheduleEntries;

    private ViewAnimator viewAnimator;

    protected abstract Bundle createFragmentArgs(AccountVO accountVO, DeviceVO deviceVO,
                                                 ArrayList scheduleEntries);

    protected abstract Class getFragmentClass();

    /**
     * Replaces the content child with the subclass's fragment, built from the account, the device
     * and the shared entries, then reveals it.
     */
    private void showEntryFragment() {
        showFragment(R.id.content_child, getFragmentClass(), createFragmentArgs(
                NullChecks.requireNonNull(getAccountVO()),
                NullChecks.requireNonNull(getDevice()),
                NullChecks.requireNonNull(scheduleEntries)));
        showContentChild();
    }

    private void showContentChild() {
        // Index 1 is the content child of the animator.
        ViewUtils.setDisplayedChildIfChanged(viewAnimator, 1);
    }

    @Override
    protected View getAnchorView() {
        return findViewById(android.R.id.content);
    }

    @Override
    protected void handleDeviceStateChanged(DeviceVO device) {
        super.handleDeviceStateChanged(device);
        if (isConnected() && getAccountVO() != null) {
            showEntryFragment();
        }
    }

    @Override
    protected void onConnectionRestored() {
        super.onConnectionRestored();
        if (isDeviceUsable() && getAccountVO() != null) {
            showEntryFragment();
        }
    }

    @Override
    public void onAccountLoaded(AccountVO account) {
        super.onAccountLoaded(account);
        if (isConnected() && isDeviceUsable()) {
            showEntryFragment();
        }
    }

    @Override
    public void onBackPressed() {
        navigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_host);
        viewAnimator = (ViewAnimator) findViewById(R.id.child_view_animator);
        // Restores whichever animator child was shown, so a recreated activity does not fall back
        // to the first child.
        if (savedInstanceState != null) {
            ViewUtils.setDisplayedChildIfChanged(viewAnimator,
                    savedInstanceState.getInt(".extras.EXTRA_VIEW_ANIMATOR_CHILD"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                navigateUp();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(".extras.EXTRA_VIEW_ANIMATOR_CHILD", viewAnimator.getDisplayedChild());
    }

    /**
     * The device id is added so the parent can reopen the same device. A null parent intent is
     * passed on unchanged.
     */
    public void navigateUp() {
        Intent upIntent = getSupportParentActivityIntent();
        if (upIntent != null) {
            upIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", getLocalDeviceId());
        }
        supportNavigateUpTo(upIntent);
    }
}
