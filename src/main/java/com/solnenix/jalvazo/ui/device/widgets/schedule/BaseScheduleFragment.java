/*
 * Base for the schedule fragments: it holds the account, device and entry list passed in through
 * arguments and switches a ViewAnimator between the placeholder (child 0) and the content (child
 * 1). Arguments built by newArguments are read on first creation and again on every
 * updateArguments call. readArguments fires onAccountChanged or onDeviceChanged only when the new
 * value differs by equals. The chosen child is kept in a Parcelable ShowParams, so it survives
 * state saving and is applied in onViewCreated once the view exists. Account, device and entries
 * are also saved, and on restore these saved values are used in place of the arguments.
 */
package com.solnenix.jalvazo.ui.device.widgets.schedule;

import app.util.ToastHelper;
import app.util.ViewUtils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.ui.AnimatedFragment;

import java.util.ArrayList;

public abstract class BaseScheduleFragment extends AnimatedFragment {

    public static final String EXTRA_ACCOUNT_VO = "com.solnenix.jalvazo.ui.device.widgets.BaseScheduleFragment.EXTRA_ACCOUNT_VO";
    public static final String EXTRA_DEVICE_VO = "com.solnenix.jalvazo.ui.device.widgets.BaseScheduleFragment.EXTRA_DEVICE_VO";
    public static final String EXTRA_ENTRIES_INFO = "com.solnenix.jalvazo.ui.device.widgets.BaseScheduleFragment.EXTRA_ENTRIES_INFO";
    /**
     * Key for the saved ShowParams, the animator child last asked for.
     */
    private static final String STATE_SHOW_PARAMS = "com.solnenix.jalvazo.ui.device.widgets.BaseScheduleFragment.STATE_SHOW_PARAMS";

    private AccountVO account;
    private DeviceVO device;
    private ArrayList entries;
    private ViewAnimator animator;
    /**
     * Final, so a restore copies values into it with copyFrom and never replaces it.
     */
    private final ShowParams showParams = new ShowParams();

    /**
     * readArguments accepts the resulting bundle only if all three values are non-null.
     */
    public static Bundle newArguments(AccountVO account, DeviceVO device, ArrayList entries) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_ACCOUNT_VO, account);
        args.putParcelable(EXTRA_DEVICE_VO, device);
        args.putParcelableArrayList(EXTRA_ENTRIES_INFO, entries);

        return args;
    }

    @Override
    protected void updateArguments(Bundle arguments) {
        super.updateArguments(arguments);
        // Runs after the superclass update, and the change hooks fire only for values that differ
        // from the current ones.
        this.readArguments(arguments);
    }

    @Override
    protected final void showContent() {
        // The choice is recorded before the null check, so a call made before onViewCreated still
        // takes effect when the view is created.
        showParams.visibleChild = 1;
        if (animator == null) return;
        ViewUtils.setDisplayedChildIfChanged(animator, 1);
    }

    @Override
    protected final void showPlaceholder() {
        showParams.visibleChild = 0;
        ViewUtils.setDisplayedChildIfChanged(animator, 0);
    }

    protected final AccountVO getAccount() {
        return account;
    }

    protected final ScheduleHostActivity getBaseActivity() {
        // Throws ClassCastException if the hosting activity is not a ScheduleHostActivity, and
        // returns null while the fragment is detached.
        return (ScheduleHostActivity) this.getActivity();
    }

    protected final ScheduleHostActivity getHostActivity() {
        return getBaseActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start reads the arguments. On restore, entries, account and device come from the saved
        // state, and the arguments are read only when no device was saved. In the restored branch
        // onDeviceChanged runs and onAccountChanged does not.
        if (savedInstanceState == null) {
            this.readArguments(this.getArguments());
        } else {
            // copyFrom ignores null, so visibleChild stays -1 when no ShowParams was saved.
            this.showParams.copyFrom((ShowParams) savedInstanceState.getParcelable(STATE_SHOW_PARAMS));
            entries = savedInstanceState.getParcelableArrayList(EXTRA_ENTRIES_INFO);
            account = savedInstanceState.getParcelable(EXTRA_ACCOUNT_VO);
            device = savedInstanceState.getParcelable(EXTRA_DEVICE_VO);
            if (device == null) {
                this.readArguments(this.getArguments());
            } else {
                onDeviceChanged(device);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads these four values back under the same keys.
        outState.putParcelableArrayList(EXTRA_ENTRIES_INFO, entries);
        outState.putParcelable(STATE_SHOW_PARAMS, showParams);
        outState.putParcelable(EXTRA_ACCOUNT_VO, account);
        outState.putParcelable(EXTRA_DEVICE_VO, device);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If the inflated layout has no view with this id, animator stays null.
        animator = (ViewAnimator) view.findViewById(R.id.fragment_animator);
        // A value of -1 means neither showContent nor showPlaceholder has run, so the layout's
        // default child is left showing.
        if (showParams.visibleChild != -1) {
            ViewUtils.setDisplayedChildIfChanged(animator, showParams.visibleChild);
        }
    }

    protected final DeviceVO getDevice() {
        return device;
    }

    protected final ArrayList getEntries() {
        return entries;
    }

    /**
     * Reads the account, then the entries, then the device, throwing on the first missing one. A
     * bundle with no device therefore still updates account and entries. Passing an equal account
     * twice calls onAccountChanged only the first time.
     */
    private void readArguments(Bundle arguments) {
        if (arguments == null) {
            throw new RuntimeException("Arguments must not be null");
        }

        AccountVO account = arguments.getParcelable(EXTRA_ACCOUNT_VO);
        if (account == null) {
            throw new IllegalArgumentException("EXTRA_ACCOUNT_VO must not be null");
        }

        if (!account.equals(this.account)) {
            this.account = account;
            this.onAccountChanged(account);
        }

        ArrayList entries = arguments.getParcelableArrayList(EXTRA_ENTRIES_INFO);
        if (entries == null) {
            throw new IllegalArgumentException("EXTRA_ENTRIES_INFO must not be null");
        }

        // Entries are replaced without any callback, unlike account and device.
        if (!entries.equals(this.entries)) {
            this.entries = entries;
        }

        DeviceVO device = arguments.getParcelable(EXTRA_DEVICE_VO);
        if (device == null) throw new IllegalArgumentException("EXTRA_DEVICE_VO must not be null");

        if (!device.equals(this.device)) {
            this.device = device;
            this.onDeviceChanged(device);
        }
    }

    /**
     * No-op hook for subclasses, called from readArguments only when the account changes.
     */
    public void onAccountChanged(AccountVO account) { }

    /**
     * No-op hook for subclasses. It can run from onCreate, before any view exists.
     */
    public void onDeviceChanged(DeviceVO device) { }

    /**
     * Only the exception's localized message is shown, as a short toast. The exception is neither
     * logged nor rethrown.
     */
    protected final void showError(Exception ex) {
        ToastHelper.getInstance()
                .showText(this.getActivity(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Parcels the single int visibleChild, which defaults to -1 for "not chosen".
     */
    private static final class ShowParams implements Parcelable {

        public static final Creator<ShowParams> CREATOR = new Creator<ShowParams>() {

            @Override
            public ShowParams createFromParcel(Parcel parcel) {
                return new ShowParams(parcel);
            }

            @Override
            public ShowParams[] newArray(int size) {
                return new ShowParams[size];
            }

        };

        public int visibleChild = -1;

        public void copyFrom(ShowParams params) {
            if (params != null) {
                visibleChild = params.visibleChild;
            }
        }

        ShowParams() {
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Writes one int, which the Parcel constructor reads back in the same order.
            parcel.writeInt(visibleChild);
        }

        ShowParams(Parcel parcel) {
            visibleChild = parcel.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

    }

}
