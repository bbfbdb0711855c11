/*
 * Abstract base for device-flow configuration fragments that carry an ActivityPreferenceData and
 * an AccountVO. Callers build arguments with createArgs. handleArgs reads and checks them in
 * onCreate, and again whenever BaseFragment reports changed arguments; subclasses extend
 * handleArgs to read their own keys. Both values are saved in a private Parcelable InstanceState
 * and restored in onViewCreated, which runs after onCreate, so restored copies replace those from
 * the arguments. applySettings replaces the widget's settings and notifies the host activity if it
 * implements ActivityPreferenceListener.
 */
package com.solnenix.jalvazo.pelraro.config.deviceflow;

import app.util.ToastHelper;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.solnenix.jalvazo.pelraro.config.general.ActivityPreferenceListener;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference.ActivityPreferenceData;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.ui.BaseFragment;

import java.util.Map;

public abstract class DFBaseFragment extends BaseFragment {
    private static final String EXTRA_ACTIVITY_PREFERENCE_DATA = "EXTRA_ACTIVITY_PREFERENCE_DATA";
    private static final String EXTRA_ACCOUNT = "EXTRA_ACCOUNT";
    private static final String EXTRA_INSTANCE_STATE = "EXTRA_INSTANCE_STATE";

    /**
     * Returns a fresh bundle that subclasses can add their own extras to, as
     * DFAuthorizationFragment does with its state.
     */
    @NonNull
    public static Bundle createArgs(@NonNull ActivityPreferenceData data, @NonNull AccountVO account) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_ACTIVITY_PREFERENCE_DATA, data);
        args.putParcelable(EXTRA_ACCOUNT, account);
        return args;
    }

    /**
     * Non-null only once handleArgs has run in onCreate; earlier calls see the field unset.
     */
    @NonNull
    protected ActivityPreferenceData getActivityPreferenceData() {
        return preferenceData;
    }

    /**
     * Subclasses must call super. It throws when the bundle or either required extra is missing,
     * so the fragment never runs without preference data and account.
     */
    @CallSuper
    protected void handleArgs(@Nullable Bundle args) {
        if (args == null) {
            throw new RuntimeException("No arguments");
        }
        ActivityPreferenceData data = args.getParcelable(EXTRA_ACTIVITY_PREFERENCE_DATA);
        if (data == null) {
            throw new RuntimeException(EXTRA_ACTIVITY_PREFERENCE_DATA + " not found in arguments");
        }
        // The field is reassigned only when the new value differs by equals, so an equal incoming
        // copy leaves the current object in place.
        if (!data.equals(preferenceData)) {
            preferenceData = data;
        }
        AccountVO account = args.getParcelable(EXTRA_ACCOUNT);
        if (account == null) {
            throw new RuntimeException(EXTRA_ACCOUNT + " not found in arguments");
        }
        if (!account.equals(this.account)) {
            this.account = account;
        }
    }

    @Override
    public void onArgumentsChanged(Bundle args) {
        super.onArgumentsChanged(args);
        // Re-reading through handleArgs means subclass overrides also pick up changed arguments.
        handleArgs(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleArgs(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values go into one Parcelable so they are stored and restored together under one
        // key.
        InstanceState state = new InstanceState();
        state.account = account;
        state.preferenceData = preferenceData;
        outState.putParcelable(EXTRA_INSTANCE_STATE, state);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreate and after the subclass's onCreateView, so saved values overwrite
        // those read from the arguments only from this point on.
        if (savedInstanceState != null) {
            InstanceState state = savedInstanceState.getParcelable(EXTRA_INSTANCE_STATE);
            if (state != null) {
                this.account = state.account;
                this.preferenceData = state.preferenceData;
            }
        }
    }

    /**
     * Does nothing unless the widget exists and the activity implements
     * ActivityPreferenceListener. The old settings map is cleared before the new one is set, and
     * the listener then receives the same preference data object that holds the widget.
     */
    protected void applySettings(@NonNull Map<String, Object> settings) {
        FragmentActivity activity = getActivity();
        DeviceAppWidget widget = getActivityPreferenceData().widgetContainer.widget;
        if (widget != null && activity instanceof ActivityPreferenceListener) {
            widget.getSettings().clear();
            widget.setSettings(settings);
            ((ActivityPreferenceListener) activity).onActivityPreferenceDataChanged(getActivityPreferenceData());
        }
    }

    /**
     * Parcelable snapshot of the account and preference data. Read order in the Parcel constructor
     * must match the write order in writeToParcel: account first, then preference data.
     */
    private static final class InstanceState implements Parcelable {
        AccountVO account;
        ActivityPreferenceData preferenceData;

        InstanceState() {
        }

        InstanceState(Parcel in) {
            this.account = in.readParcelable(AccountVO.class.getClassLoader());
            this.preferenceData = in.readParcelable(ActivityPreferenceData.class.getClassLoader());
        }

        public static final Creator<InstanceState> CREATOR = new Creator<InstanceState>() {
            @Override
            public InstanceState createFromParcel(Parcel in) {
                return new InstanceState(in);
            }

            @Override
            public InstanceState[] newArray(int size) {
                return new InstanceState[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(account, flags);
            dest.writeParcelable(preferenceData, flags);
        }
    }

    private AccountVO account;

    private ActivityPreferenceData preferenceData;

    private ToastHelper toaster = ToastHelper.getInstance();

    protected AccountVO getAccount() {
        return account;
    }

    /**
     * Shows the exception's localized message as a short toast, and shows nothing when the
     * fragment is not attached to an activity.
     */
    protected void showError(Throwable error) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            toaster.showText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Replaces the stored data without notifying the activity; only applySettings sends a
     * notification.
     */
    protected void setActivityPreferenceData(ActivityPreferenceData preferenceData) {
        this.preferenceData = preferenceData;
    }
}
