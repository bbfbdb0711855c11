/*
 * Base for device settings fragments. It holds the account and device passed in the arguments and
 * records whether the placeholder or the content child of the fragment's view animator is showing.
 * readArguments checks the bundle and calls the onAccountChanged and onDeviceChanged hooks only
 * for values that differ from the current ones. onSaveInstanceState stores the display state,
 * device and account, and onCreate restores them in preference to the arguments. Subclasses post
 * work through a handler guarded by a lock. A single-thread executor is cancelled in onDestroy.
 */
package com.solnenix.jalvazo.ui.device.settings;

import app.concurrent.CancelableThreadPoolExecutor;
import app.util.ToastHandler;
import app.util.ViewUtils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ViewAnimator;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.ui.AnimatedFragment;
import com.solnenix.jalvazo.ui.BaseDeviceActivity;

import devicesettings.BaseDeviceSettingsActivity;

public abstract class BaseDeviceSettingsFragment extends AnimatedFragment {


    public static final String EXTRA_ACCOUNT_VO = "com.solnenix.jalvazo.ui.device.settings.BaseDeviceSettingsFragment.EXTRA_ACCOUNT_VO";
    public static final String EXTRA_DEVICE_VO = "com.solnenix.jalvazo.ui.device.settings.BaseDeviceSettingsFragment.EXTRA_DEVICE_VO";

    private static final String STATE_SHOW_PARAMS = "com.solnenix.jalvazo.ui.device.settings.BaseDeviceSettingsFragment.STATE_SHOW_PARAMS";

    /**
     * Guards handler, which onCreate sets and the post, send and onDestroy paths read.
     */
    private final Object lock = new Object();
    private ToastHandler handler;

    /**
     * state is -1 while nothing has been chosen, 0 for the placeholder and 1 for the content; it
     * is saved with the instance state.
     */
    private final ShowParams showParams = new ShowParams();
    private final CancelableThreadPoolExecutor subscriptions = CancelableThreadPoolExecutor.createSingleThread();


    private ViewAnimator contentAnimator;
    private DeviceVO device;
    private AccountVO account;

    /**
     * Both values must be non-null, because readArguments throws on a missing account or device.
     */
    public static Bundle createArguments(AccountVO account, DeviceVO device) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_ACCOUNT_VO, account);
        args.putParcelable(EXTRA_DEVICE_VO, device);
        return args;
    }

    /**
     * The account is checked and applied before the device, so a bundle with an account but no
     * device updates the account and then throws.
     */
    private void readArguments(Bundle bundle) {
        if (bundle != null) {
            AccountVO account = bundle.getParcelable(EXTRA_ACCOUNT_VO);
            if (account != null) {
                if (!account.equals(this.account)) {
                    this.account = account;
                    onAccountChanged(this.account);
                }
            } else {
                throw new IllegalArgumentException("EXTRA_ACCOUNT_VO must not be null");
            }

            DeviceVO device = bundle.getParcelable(EXTRA_DEVICE_VO);
            if (device != null) {
                if (!device.equals(this.device)) {
                    this.device = device;
                    onDeviceChanged(this.device);
                }
            } else {
                throw new IllegalArgumentException("EXTRA_DEVICE_VO must not be null");
            }
        } else {
            throw new RuntimeException("Arguments must not be null");
        }
    }

    public void onAccountChanged(AccountVO account) {
    }

    public void onDeviceChanged(DeviceVO device) {
    }

    protected final AccountVO getAccount() {
        return account;
    }

    protected final DeviceVO getDevice() {
        return device;
    }

    protected final BaseDeviceSettingsActivity getBaseActivity() {
        // The cast fails if the hosting activity is of any other type.
        return (BaseDeviceSettingsActivity) getActivity();
    }

    @Override
    protected void updateArguments(Bundle saved) {
        super.updateArguments(saved);
        // Re-reading replaced arguments calls the hooks only for values that changed.
        readArguments(saved);
    }

    @Override
    protected final void showContent() {
        // The state is recorded even before the view exists, so onViewCreated can apply it later.
        showParams.state = 1;
        if (contentAnimator == null) {
            return;
        }

        ViewUtils.setDisplayedChildIfChanged(contentAnimator, 1);
    }

    @Override
    protected final void showPlaceholder() {
        showParams.state = 0;
        ViewUtils.setDisplayedChildIfChanged(contentAnimator, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        synchronized (lock) {
            handler = ToastHandler.getInstance(getActivity());
        }

        // On first creation only the arguments are read.
        if (savedInstanceState == null) {
            readArguments(getArguments());
        } else {
            // The saved ShowParams may be null. copyFrom then leaves state at -1. A saved device
            // takes precedence together with the saved account, and arguments are read only when
            // none was saved.
            ShowParams showParams = savedInstanceState.getParcelable(STATE_SHOW_PARAMS);
            this.showParams.copyFrom(showParams);

            // On restore both hooks are called without an equality check, since this instance
            // holds no values yet.
            device = savedInstanceState.getParcelable(EXTRA_DEVICE_VO);
            if (device != null) {
                account = savedInstanceState.getParcelable(EXTRA_ACCOUNT_VO);
                onAccountChanged(account);
                onDeviceChanged(device);
            } else {
                readArguments(getArguments());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops any queued or running subscription work tied to this fragment.
        subscriptions.cancelAll();

        synchronized (lock) {
            // Removes every pending callback and message on the handler, so none of them runs
            // after destroy.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable(STATE_SHOW_PARAMS, showParams);
        savedInstanceState.putParcelable(EXTRA_DEVICE_VO, device);
        savedInstanceState.putParcelable(EXTRA_ACCOUNT_VO, account);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // AnimatedFragment shows the placeholder here; a state chosen before the view existed is kept.
        int state = showParams.state;
        super.onViewCreated(view, savedInstanceState);
        showParams.state = state;

        contentAnimator = (ViewAnimator) view.findViewById(R.id.fragment_animator);
        // -1 means neither showContent nor showPlaceholder has run, so the animator keeps the
        // child set by super.onViewCreated.
        if (showParams.state != -1) {
            ViewUtils.setDisplayedChildIfChanged(contentAnimator, showParams.state);
        }
    }

    protected final void postToHandler(Runnable runnable) {
        synchronized (lock) {
            // Runnables posted before onCreate or without a handler are dropped.
            if (handler != null) {
                handler.post(runnable);
            }
        }
    }

    protected final void sendToHandler(int what, int delay) {
        synchronized (lock) {
            if (handler != null) {
                handler.showMessage(what, delay);
            }
        }
    }

    protected final void showError(Exception exc) {
        BaseDeviceActivity activity = getBaseActivity();
        if (activity != null) {
            activity.showError(exc);
        }
    }

    /**
     * Parcels a single int; writeToParcel and the Parcel constructor must read and write fields in
     * the same order.
     */
    private static final class ShowParams implements Parcelable {

        public int state = -1;

        ShowParams() {
        }

        public void copyFrom(ShowParams other) {
            if (other != null) {
                this.state = other.state;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.state);
        }

        ShowParams(Parcel in) {
            this.state = in.readInt();
        }

        /**
         * The creator is needed for getParcelable to rebuild the saved ShowParams on restore.
         */
        public static final Creator<ShowParams> CREATOR = new Creator<ShowParams>() {
            @Override
            public ShowParams createFromParcel(Parcel source) {
                return new ShowParams(source);
            }

            @Override
            public ShowParams[] newArray(int size) {
                return new ShowParams[size];
            }
        };
    }
}
