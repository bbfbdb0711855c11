/*
 * Builds a preference tree from a widget's settings descriptor and schema, and saves a value when
 * a dialog editor confirms an edit. updatePreferences clears the group and walks the descriptor
 * list. addPreference turns each entry into a category, or into a preference bound to the schema
 * property with the same id and filled with the stored value or the schema default. onPositive
 * writes the value into the widget settings, replaces the widget in its app's list and sends the
 * settings to the device. It then reapplies the descriptor rules, rebuilds the preferences and
 * notifies the listener.
 */
package app.widget.config;

import util.Logger;

import android.app.Activity;

import com.solnenix.jalvazo.pelraro.config.general.BaseSchema;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsDescriptor;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsDescriptorRuleHelper;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.preference.CategoryPreference;
import com.solnenix.jalvazo.pelraro.config.preference.PreferenceGroup2;
import com.solnenix.jalvazo.helpers.WidgetSettingsTracking;
import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.services.WidgetManagerService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WidgetConfigAdapter extends AbstractWidgetConfigurationAdapter implements
        BasePreference.DialogPreference2.EditorListener {

    /**
     * Optional listener set through setCallback; it may stay null, and onPositive then skips the
     * notification.
     */
    private ConfigSavedListener callback;
    /**
     * Reset at the start of every build. It is set when a descriptor nests categories or yields no
     * preference, and getFailed exposes it.
     */
    private boolean failed;

    /**
     * Listener notified after a widget setting has been saved.
     */
    public interface ConfigSavedListener {
        void onConfigSaved(DeviceAppAndWidgetContainer container);
    }

    public WidgetConfigAdapter(Activity activity) {
        super(activity);
    }

    @Override
    protected void updatePreferences(DeviceAppAndWidgetContainer widgetContainer, PreferenceGroup2 preferenceGroup,
            AccountVO account) {
        // Clearing and resetting first means every early return below leaves an empty group and a
        // cleared failure flag.
        preferenceGroup.clearChildren();
        setFailed(false);

        // Check widget container is null
        if(widgetContainer == null) {
            return;
        }

        // Update widget installation preferences, using widget settings and widget settings descriptor
        DeviceAppWidget widget = widgetContainer.widget;
        // May be null; addPreference then uses the schema defaults for every property.
        Map values = widget.getSettings();
        BaseSchema schema = widgetContainer.app.getSettingsSchema();
        List<WidgetSettingsDescriptor> descriptor = widgetContainer.app.getSettingsDescriptor();
        // An empty descriptor list also ends here. Null settings values go on, because
        // addPreference falls back to schema defaults.
        if(schema == null || descriptor == null || descriptor.isEmpty()) {
            return;
        }

        Activity activity = getActivity2();

        Map properties = schema.getProperties();
        // Read once and passed into every preference's extras.
        long deviceId = getSelectedDeviceId();
        for(WidgetSettingsDescriptor d : descriptor) {
            // Null descriptor entries are skipped and do not count as failures.
            if(d != null) {
                addPreference(activity, deviceId, widgetContainer, properties, values, d, preferenceGroup);
            }
        }

    }

    @Override
    public void onPositive(BasePreference.DialogPreference2 preference, Object widgetValue) {
        Activity activity = getActivity2();
        AccountVO account = requireAccount();

        BasePreference host = preference.getHost();
        // The host carries the property metadata in its extras. Without it no key can be found, so
        // nothing is saved.
        if(host == null) {
            Logger.fatal("WidgetConfigurationAdapter", "onEditorActionPositive() no Editor host. This must never happen in this adapter");
            return;
        }

        DeviceAppAndWidgetContainer widgetContainer = getContainer();
        if(widgetContainer == null) {
            Logger.fatal("WidgetConfigurationAdapter", "onEditorActionPositive() getWidgetContainer() must not return null if reached here");
            return;
        }

        WidgetSettingsTracking.trackPropertyChange(getActivity2(), widgetContainer.app, getPropertyFromExtras(host), widgetValue);

        String key = getPropertyKeyFromExtras(host);
        DeviceAppWidget widget = widgetContainer.widget;
        Map widgetSettings = widget.getSettings();
        // Settings may not be initialized yet
        if(widgetSettings == null) {
            // A new ArrayMap is attached to the widget before the put, so the new value goes with
            // the widget that is sent below.
            widgetSettings = new androidx.collection.ArrayMap();
            widget.setSettings(widgetSettings);
        }
        widgetSettings.put(key, widgetValue);

        // Replacing the widget first means the app's widget list holds the edited widget before
        // sending and before the rule helper processes the app.
        replaceWidget(widgetContainer);
        WidgetManagerService.sendWidgetSettings(activity, account, getSelectedDeviceId(), widget);

        // Re-apply the widget settings descriptor rules locally
        WidgetSettingsDescriptorRuleHelper.processWidget(widgetContainer.app, widget);

        // Rebuild the preferences after the edit
        refreshPreferences();

        // Callback to report what has just been edited.
        ConfigSavedListener callback = this.callback;
        // The field is copied into a local once, so the null check and the call use the same
        // listener.
        if(callback != null) {
            callback.onConfigSaved(widgetContainer);
        }
    }

    /**
     * Negative, cancel and neutral actions leave the stored settings untouched.
     */
    @Override
    public void onNegative(BasePreference.DialogPreference2 preference, Object oldWidgetValue) {}

    @Override
    public void onCancel2(BasePreference.DialogPreference2 dialogPreference2, Object o) {

    }

    @Override
    public void onNeutral(BasePreference.DialogPreference2 preference, Object oldWidgetValue) {}

    /**
     * Matches on the widget's uuid and replaces only the first match. If nothing matches, the list
     * is left unchanged.
     */
    private static void replaceWidget(DeviceAppAndWidgetContainer container) {
        // Every listed widget must have a non-null uuid, because equals is called on it.
        List<DeviceAppWidget> widgets = container.app.getWidgets();
        for(int i = 0; i < widgets.size(); i++) {
            DeviceAppWidget widget = widgets.get(i);
            if(widget.getUuid().equals(container.widget.getUuid())) {
                widgets.set(i, container.widget);
                return;
            }
        }
    }

    private void addPreference(Activity activity, long deviceId, DeviceAppAndWidgetContainer container, Map properties,
                                Map values, WidgetSettingsDescriptor d, PreferenceGroup2 preferenceGroup) {
        String descriptorId = d.getId();
        List options = d.getOptions();
        // An entry without an id becomes a category only when it has options. If it has neither an
        // id nor options, or its id matches no schema property, nothing is added and the failure
        // flag is left unchanged.
        if(descriptorId == null) {
            if(options != null) {
                // Categories go only one level deep. Finding one inside a category logs the error,
                // marks the build failed and skips this subtree; siblings in the outer loop are
                // still processed.
                if(preferenceGroup instanceof CategoryPreference) {
                    Logger.fatal("WidgetConfigurationAdapter",
                            (new StringBuilder()).append("addPreference() group is a PreferenceCategory. Nested preference categories encountered. ").append("A PreferenceCategory can not contain any PreferenceGroups. Check your settings descriptor for errors. Parent: ").append(preferenceGroup).append(". Descriptor: ").append(d).toString());
                    setFailed(true);
                    return;
                }
                CategoryPreference group = new CategoryPreference(activity);
                group.setTitle(d.getTitleProcessed());
                group.setVisibility(d.getVisibilityProcessed());
                // The category is passed as the parent in the recursion, and that is what the
                // nesting check tests.
                preferenceGroup.addChild(group);
                Iterator iterator = options.iterator();
                while(iterator.hasNext()) {
                    WidgetSettingsDescriptor child = (WidgetSettingsDescriptor)iterator.next();
                    if(child != null) {
                        addPreference(activity, deviceId, container, properties, values, child, group);
                    }
                }

                return;
            }
        } else {
            java.util.Map.Entry property = findPropertyEntry(properties, descriptorId);
            if(property != null) {
                String propertyKey = (String)property.getKey();
                WidgetSettingsSchemaProperty propertySchema = (WidgetSettingsSchemaProperty)property.getValue();
                // Stored values are keyed by the schema map key, while the descriptor matched the
                // property by its id. A null or missing value falls back to the schema default.
                Object widgetValue = values != null ? values.get(propertyKey) : null;
                if(widgetValue == null) {
                    widgetValue = ((WidgetSettingsSchemaProperty)property.getValue()).getDefaultValue();
                }

                BasePreference preference = createPreference(activity, container, propertySchema, propertyKey);
                if(preference == null) {
                    // A property that yields no preference marks the build failed and adds
                    // nothing.
                    setFailed(true);
                    return;
                }

                AbstractWidgetConfigurationAdapter.putPreferenceExtras(preference, d, (WidgetSettingsSchemaProperty)property.getValue(),
                        propertyKey, requireAccount(), deviceId);

                // Bind the container to the preference
                if(preference instanceof ActivityWidgetPreference) {
                    ((ActivityWidgetPreference)preference).setWidgetContainer(container);
                }

                preference.setInArray(false);
                preference.setRequired(propertySchema.isRequired());
                preference.setTitle(d.getTitleProcessed());
                preference.setEditorTitle(d.getTitleProcessed());
                // Every preference sends its dialog results back to this adapter's onPositive and
                // the other callbacks.
                preference.setEditorListener(this);

                // Convert the widget value to the expected preference state value
                Object preferenceState = AbstractWidgetConfigurationAdapter.convertWidgetValue((WidgetSettingsSchemaProperty)property.getValue(), widgetValue);
                preference.setWidgetValue(preferenceState);

                preference.setVisibility(d.getVisibilityProcessed());
                preferenceGroup.addChild(preference);
                return;
            }
        }

    }

    /**
     * Scans the schema properties and returns the first entry, in map iteration order, whose
     * property id equals descriptorId. Null values are skipped, and a null map gives null.
     * descriptorId is non-null here, because addPreference only calls this in its non-null branch.
     */
    private static java.util.Map.Entry findPropertyEntry(Map properties, String descriptorId) {
        // Properties may be missing
        if(properties == null) {
            return null;
        }

        Iterator entriesIterator = properties.entrySet().iterator();
        while(entriesIterator.hasNext()) {
            java.util.Map.Entry entry = (java.util.Map.Entry)entriesIterator.next();
            WidgetSettingsSchemaProperty property = (WidgetSettingsSchemaProperty)entry.getValue();
            if(property != null) {
                String propertyId = property.getId();
                if(descriptorId.equals(propertyId)) {
                    return entry;
                }
            }
        }
        return null;
    }


    //
    // Accessors to state
    //

    public void setCallback(ConfigSavedListener callback) {
        this.callback = callback;
    }

    /**
     * Reflects only the most recent updatePreferences run.
     */
    public boolean getFailed() {
        return failed;
    }

    private void setFailed(boolean failed) {
        this.failed = failed;
    }

}
