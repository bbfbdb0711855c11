/*
 * A settings row that opens a separate activity when clicked, instead of an in-place dialog. The
 * click first checks that a device id can be read from the row's extras and that
 * setWidgetContainer has been called. It then gathers the schema property, the descriptor and the
 * property key from the extras into a parcelable ActivityPreferenceData. A subclass chooses how
 * the activity is started by implementing startPreferenceActivity, which receives the hosting
 * Activity and that data.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.BuildUtils;
import app.widget.config.AbstractWidgetConfigurationAdapter;

import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsDescriptor;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;

public abstract class ActivityWidgetPreference extends BasePreference {

    public static final String EXTRA_DATA = "com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA";

    /**
     * Not read from the extras like the other values; it must be supplied through
     * setWidgetContainer before the first click.
     */
    private DeviceAppAndWidgetContainer mWidgetContainer;

    /**
     * An immutable bundle of everything the launched activity needs. It travels through a Parcel,
     * so each field is either Parcelable, Serializable or a primitive or String.
     */
    public static final class ActivityPreferenceData implements Parcelable {

        public static final Creator<ActivityPreferenceData> CREATOR = new Creator<ActivityPreferenceData>() {
            @Override
            public ActivityPreferenceData createFromParcel(final Parcel in) {
                return new ActivityPreferenceData(in);
            }

            @Override
            public ActivityPreferenceData[] newArray(final int size) {
                return new ActivityPreferenceData[size];
            }
        };

        public final long deviceId;

        public final WidgetSettingsDescriptor descriptor;

        public final WidgetSettingsSchemaProperty schemaProperty;

        public final String label;

        public final DeviceAppAndWidgetContainer widgetContainer;

        public ActivityPreferenceData(final long deviceId,
                final WidgetSettingsDescriptor descriptor,
                final WidgetSettingsSchemaProperty schemaProperty,
                final String label,
                final DeviceAppAndWidgetContainer widgetContainer) {
            super();
            this.deviceId = deviceId;
            this.descriptor = descriptor;
            this.schemaProperty = schemaProperty;
            this.label = label;
            this.widgetContainer = widgetContainer;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them: long, descriptor,
         * serializable property, string, container. A change to either side must be mirrored on
         * the other, or later fields are read from the wrong position.
         */
        private ActivityPreferenceData(final Parcel in) {
            super();
            this.deviceId = in.readLong();
            this.descriptor = BuildUtils
                    .requireNonNull((WidgetSettingsDescriptor) in.readParcelable(WidgetSettingsDescriptor.class.getClassLoader()));
            this.schemaProperty = BuildUtils.requireNonNull((WidgetSettingsSchemaProperty) in.readSerializable());
            this.label = BuildUtils.requireNonNull(in.readString());
            this.widgetContainer = BuildUtils
                    .requireNonNull((DeviceAppAndWidgetContainer) in.readParcelable(DeviceAppAndWidgetContainer.class.getClassLoader()));
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            out.writeLong(this.deviceId);
            out.writeParcelable(this.descriptor, 0);
            out.writeSerializable(this.schemaProperty);
            out.writeString(this.label);
            out.writeParcelable(this.widgetContainer, 0);
        }
    }

    public ActivityWidgetPreference(final Activity context) {
        super(context);
    }

    /**
     * Read from the extras on every call, not cached, so a change to the extras takes effect at
     * the next click.
     */
    protected final long getJalvaZoDeviceId() {
        return AbstractWidgetConfigurationAdapter.getDeviceIdFromExtras(this);
    }

    protected final DeviceAppAndWidgetContainer getWidgetContainer() {
        return this.mWidgetContainer;
    }

    /**
     * Replaces the base click, which would call edit, with an activity launch. Both checks throw
     * before anything is read from the extras, so a row that is not fully set up fails on the
     * click itself.
     */
    @Override
    public void onClick() {
        long deviceId = getJalvaZoDeviceId();
        // Only -1 is rejected; any other id, including 0, passes this check.
        if (deviceId == -1L) {
            throw new IllegalStateException("Device id is invalid or not set");
        }

        if (this.mWidgetContainer == null) {
            throw new IllegalStateException("Widget container info is null not set");
        }

        final WidgetSettingsSchemaProperty property = AbstractWidgetConfigurationAdapter
                .getPropertyFromExtras(this);

        final WidgetSettingsDescriptor descriptor = AbstractWidgetConfigurationAdapter
                .getDescriptorFromExtras(this);

        final String key = AbstractWidgetConfigurationAdapter.getPropertyKeyFromExtras(this);

        // The property key is stored as the data's label.
        final ActivityPreferenceData data = new ActivityPreferenceData(deviceId, descriptor,
                property, key, this.mWidgetContainer);

        // getActivity returns the Activity given to the constructor, so the launch always uses the
        // hosting activity.
        startPreferenceActivity(getActivity(), data);
    }

    public final void setWidgetContainer(final DeviceAppAndWidgetContainer widgetContainer) {
        this.mWidgetContainer = widgetContainer;
    }

    protected abstract void startPreferenceActivity(Activity context, ActivityPreferenceData data);
}
