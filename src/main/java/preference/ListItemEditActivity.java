/*
 * Base for editors of one settings map inside a widget setting. onCreate reads the preference data
 * and position from the intent, the getters read the current item from the widget's live settings,
 * and saveItem writes the item back, sends the settings and navigates up. The widget inside the
 * preference data is changed in place before that data is put on the up intent, so the parent
 * receives data that already holds the change.
 */
package preference;

import android.content.Intent;
import android.os.Bundle;

import util.Logger;

import com.solnenix.jalvazo.model.device.DeviceAppWidget;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.services.WidgetManagerService;
import com.solnenix.jalvazo.ui.BaseDeviceActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Edits one item (a settings map) of a widget setting. For an array setting the item is the one
 * at the intent's RadioStationPreference.EXTRA_POSITION, or a new one appended when the position
 * is absent; for an object setting the item is the setting itself. Saving sends the widget
 * settings to the device and goes up to the screen that opened the editor (the intent's parent
 * class), handing it the changed data.
 */
public abstract class ListItemEditActivity extends BaseDeviceActivity {

    /**
     * Null when the intent lacks EXTRA_DATA. The public and protected methods check for null
     * first; the private helpers are only called after such a check.
     */
    private ActivityWidgetPreference.ActivityPreferenceData preferenceData;

    /** -1 when a new item is added. */
    private int position = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceData = getIntent().getParcelableExtra(ActivityWidgetPreference.EXTRA_DATA);
        // Any negative or out-of-range value, not only -1, is treated as a new item by
        // getSelectedItem and saveItem.
        position = getIntent().getIntExtra(RadioStationPreference.EXTRA_POSITION, -1);
    }

    @Override
    public String getGAScreenName() {
        // Uses the concrete subclass's simple name, so each editor reports under its own screen
        // name.
        return getClass().getSimpleName();
    }

    protected final ActivityWidgetPreference.ActivityPreferenceData getPreferenceData() {
        return preferenceData;
    }

    private boolean isArraySetting() {
        // The schema type decides the shape: "array" means a list of maps addressed by position,
        // and anything else means the value itself is the map. A null type counts as not an array,
        // because equals is called on the literal.
        return "array".equals(preferenceData.schemaProperty.getType());
    }

    private Object getSettingValue() {
        // The value is looked up by the setting's label and may be absent or of any type, so
        // callers test it with instanceof.
        return preferenceData.widgetContainer.widget.getSettings().get(preferenceData.label);
    }

    /**
     * The items currently stored in the array setting; empty without preference data or items.
     */
    protected final List getStations() {
        if (preferenceData == null || !isArraySetting()) {
            return Collections.emptyList();
        }
        final Object value = getSettingValue();
        // A value that is not a List, such as a map or null, yields an empty list. A List is
        // returned as the live object, and saveItem copies it before changing it.
        return value instanceof List ? (List) value : Collections.emptyList();
    }

    /**
     * The stored item being edited, or null when a new item is added.
     */
    protected final Map getSelectedItem() {
        if (preferenceData == null) {
            return null;
        }
        if (!isArraySetting()) {
            final Object value = getSettingValue();
            // For an object setting the position is ignored.
            return value instanceof Map ? (Map) value : null;
        }
        final List items = getStations();
        // With 3 items, positions 0 to 2 select an item; -1 or 3 mean a new item and give null.
        if (position < 0 || position >= items.size()) {
            return null;
        }
        final Object item = items.get(position);
        // An element that is not a map also gives null, as for a new item.
        return item instanceof Map ? (Map) item : null;
    }

    /**
     * Stores the item in place of the edited one (or appends it, or sets it as the object
     * setting), sends the widget settings and goes up with the changed data. Without an account or
     * preference data nothing is stored.
     */
    @SuppressWarnings("unchecked")
    protected void saveItem(final Map item) {
        final AccountVO account = getAccountVO();
        // In this case nothing is changed or sent, and the screen stays open.
        if (preferenceData == null || account == null) {
            Logger.warn("ListItemEditActivity", "saveItem(): no account or preference data, item not saved");
            return;
        }
        final DeviceAppWidget widget = preferenceData.widgetContainer.widget;
        if (isArraySetting()) {
            // The copy replaces the old list under the label, and the old list object is left
            // unchanged. With 3 items, position 1 replaces the second item, while -1 or 3 appends
            // a fourth.
            final List items = new ArrayList(getStations());
            if (position >= 0 && position < items.size()) {
                items.set(position, item);
            } else {
                items.add(item);
            }
            widget.getSettings().put(preferenceData.label, items);
        } else {
            // The object setting is replaced by the whole map, not merged with it.
            widget.getSettings().put(preferenceData.label, item);
        }
        // The settings go to the device before navigating up, with the widget already holding the
        // change.
        WidgetManagerService.sendWidgetSettings(this, account, preferenceData.deviceId, widget);
        final Intent upIntent = getSupportParentActivityIntent();
        if (upIntent != null) {
            // Both extras let the parent rebuild for the same device and setting from the updated
            // data.
            upIntent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", preferenceData.deviceId);
            upIntent.putExtra(ActivityWidgetPreference.EXTRA_DATA, preferenceData);
        }
        supportNavigateUpTo(upIntent);
    }
}
