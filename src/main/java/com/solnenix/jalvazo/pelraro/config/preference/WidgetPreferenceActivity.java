/*
 * Base activity for preference editing screens that carry an ActivityPreferenceData through
 * intents and recreation. The data comes from the launching intent and from later intents via
 * onNewIntent, and saved instance state can replace it. Subclasses receive it through
 * onDataRetrieved once creation has begun. Subclasses call setPreferenceData or
 * notifyPreferenceDataChanged to mark the data changed. That flag decides whether back navigates
 * up with the data attached to the parent intent or just closes the screen.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.solnenix.jalvazo.pelraro.config.general.ActivityPreferenceListener;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference.ActivityPreferenceData;
import com.solnenix.jalvazo.ui.BaseAccountActivity;

public abstract class WidgetPreferenceActivity extends BaseAccountActivity
        implements ActivityPreferenceListener {
    private static final String EXTRA_INSTANCE_STATE
            = "com.solnenix.jalvazo.pelraro.config.preference.WidgetPreferenceActivity.EXTRA_INSTANCE_STATE";

    private ActivityPreferenceData mData;
    private boolean mCreated;
    private boolean mDataChanged;

    protected final ActivityPreferenceData getPreferenceData() {
        return mData;
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        Intent parentActivityIntent = super.getSupportParentActivityIntent();
        // The device id goes back whenever data exists, but the data itself goes back only once it
        // is marked changed.
        if (parentActivityIntent != null && mData != null) {
            parentActivityIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", mData.deviceId);
            if (mDataChanged) {
                parentActivityIntent.putExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA",
                        mData);
            }
        }
        return parentActivityIntent;
    }

    protected void handleIntent(Intent intent) {
        ActivityPreferenceData data
                = intent.getParcelableExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA");
        mData = data;
        // During onCreate, mCreated is still false, so the callback is skipped here; onCreate then
        // delivers the data itself after applying any saved state, which keeps it from arriving
        // twice.
        if (mCreated) {
            onDataRetrieved(data);
        }
    }

    public final void notifyPreferenceDataChanged() {
        mDataChanged = true;
    }

    @Override
    public void onActivityPreferenceDataChanged(ActivityPreferenceData data) {
        setPreferenceData(data);
    }

    @Override
    public void onBackPressed() {
        // Navigating up instead of going back lets getSupportParentActivityIntent attach the
        // changed data for the parent screen.
        if (mDataChanged) {
            supportNavigateUp();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        handleIntent(intent);
        // Saved state overrides the intent extra, so data and the changed flag survive recreation.
        if (savedInstanceState != null) {
            final InstanceState state = savedInstanceState.getParcelable(EXTRA_INSTANCE_STATE);
            if (state != null) {
                mData = state.preferenceData;
                mDataChanged = state.dataChanged;
            }
        }
        mCreated = true;
        if (mData != null) {
            onDataRetrieved(mData);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCreated = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final InstanceState state = new InstanceState();
        state.preferenceData = mData;
        state.dataChanged = mDataChanged;
        outState.putParcelable(EXTRA_INSTANCE_STATE, state);
    }

    protected void setPreferenceData(ActivityPreferenceData data) {
        mData = data;
        mDataChanged = true;
    }

    @Override
    public String getGAScreenName() {
        return null;
    }

    protected boolean shouldReportGAScreen() {
        return false;
    }

    protected void onDataRetrieved(ActivityPreferenceData data) {
    }

    /**
     * Parcels the data and the changed flag together; the flag is written as 1 or 0 and read back
     * as true for any nonzero value.
     */
    private static final class InstanceState implements Parcelable {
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
        ActivityPreferenceData preferenceData;
        boolean dataChanged;

        InstanceState() {
        }

        InstanceState(Parcel in) {
            this.preferenceData = in.readParcelable(ActivityPreferenceData.class.getClassLoader());
            this.dataChanged = in.readInt() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(preferenceData, /*flags=*/0);
            dest.writeInt(dataChanged ? 1 : 0);
        }
    }

}
