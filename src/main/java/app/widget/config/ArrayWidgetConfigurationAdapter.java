/*
 * Shows and edits one array-valued entry of a widget's settings map as a group of preference rows,
 * one row per element. updatePreferences rebuilds the rows from the current container's settings
 * and stamps each row with its position. createNewItem opens an editor chosen from the element
 * schema's enum, nested enum, type, format or object class. Results from both paths arrive in
 * onPositive, which replaces the element at the host row's position or appends a new one. It then
 * writes the list back, notifies the activity, sends the settings to the selected device,
 * reapplies descriptor rules and refreshes the rows.
 */
package app.widget.config;

import util.Logger;
import app.util.ToastHelper;
import app.mail.folders.RemoteFolderHelper;
import app.mail.folders.RemoteFolderHelperFactory;
import email.widget.ImapFolderWidgetPreference;
import preference.RadioStationPreference;
import widget.alarm.AlarmPreference;

import session.AccountSession;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solnenix.jalvazo.pelraro.config.auth.BasicAuthenticationWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.calendar.CalendarCredentialSetting;
import com.solnenix.jalvazo.pelraro.config.calendar.CalendarPreference;
import com.solnenix.jalvazo.pelraro.config.email.SMTPCredentialSetting;
import com.solnenix.jalvazo.pelraro.config.general.BaseSchema;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsDescriptor;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsDescriptorRuleHelper;
import com.solnenix.jalvazo.pelraro.config.general.SchemaPropertyLookup;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.preference.PreferenceGroup2;
import com.solnenix.jalvazo.pelraro.config.preference.WidgetPreferenceActivity;
import com.solnenix.jalvazo.pelraro.config.preference.IntegerPreference;
import com.solnenix.jalvazo.pelraro.config.preference.EnumPreference;
import com.solnenix.jalvazo.pelraro.config.preference.SoundPreference;
import com.solnenix.jalvazo.pelraro.config.preference.TextValuePreference;
import com.solnenix.jalvazo.pelraro.config.preference.TimeWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.preference.TimezonePreference;
import com.solnenix.jalvazo.pelraro.config.preference.TimerPreference;
import com.solnenix.jalvazo.pelraro.config.preference.MultiSelectPreference;
import com.solnenix.jalvazo.pelraro.config.preference.CheckboxPreference;
import com.solnenix.jalvazo.pelraro.config.stock.FinanceSymbolWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.weather.CityWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.weather.JalvaZoCityWidgetPreference;
import com.solnenix.jalvazo.helpers.WidgetSettingsTracking;
import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.services.WidgetManagerService;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * A widget settings adapter for ARRAY widget settings property types
 */
public class ArrayWidgetConfigurationAdapter extends AbstractWidgetConfigurationAdapter
        implements BasePreference.DialogPreference2.EditorListener,
        AdapterView.OnItemClickListener {

    /**
     * The widget settings descriptor to be displayed by this adapter
     */
    private final WidgetSettingsDescriptor descriptor;
    /**
     * Schema of the whole array; its getItems() describes each element and decides both how rows
     * are built and which editor createNewItem opens.
     */
    private final WidgetSettingsSchemaProperty schemaProperty;
    /**
     * Key under which the element list is stored in the widget settings map; it is also handed to
     * preference extras and editor data.
     */
    private final String propertyKey;
    /**
     * Processed title read once from the descriptor at construction, then used as the row title
     * and editor title for every element and every new-item dialog.
     */
    private final String title;

    /**
     * Creates a new instance of this adapter
     *
     * @param activity              the host {@link Activity}
     * @param schemaProperty        the schema property of the array
     * @param propertyKey           the key of the settings array
     * @param descriptor the widget descriptor
     */
    public ArrayWidgetConfigurationAdapter(Activity activity,
                                           WidgetSettingsSchemaProperty schemaProperty,
                                           String propertyKey,
                                           WidgetSettingsDescriptor descriptor) {
        super(activity);
        this.schemaProperty = schemaProperty;
        this.propertyKey = propertyKey;
        // The descriptor must be non-null here, because its processed title is read straight away.
        this.title = descriptor.getTitleProcessed();
        this.descriptor = descriptor;
    }

    /**
     * Stores the element's position in the row's extras so that onPositive can later tell which
     * list slot the row's editor should overwrite.
     */
    private static void setPositionExtra(BasePreference pref, int index) {
        pref.getExtras().putInt("EXTRA_POSITION", index);
    }

    /**
     * Returns the index of a preference inside the array
     *
     * @param pref a preference in the array created by this class
     * @return the index of the <code>preference</code> in the array
     */
    public int getPositionExtra(BasePreference pref) {
        // Reads back the position written by setPositionExtra; onPositive uses it as the list
        // index to replace.
        return pref.getExtras().getInt("EXTRA_POSITION");
    }

    @Override
    protected void updatePreferences(DeviceAppAndWidgetContainer container,
                                     PreferenceGroup2 preferenceGroup, AccountVO account) {
        // The children are cleared before any early return, so a missing container, empty
        // settings, an absent or empty list, or a schema without items all leave an empty group
        // instead of stale rows.
        preferenceGroup.clearChildren();
        if (container == null) {
            return;
        }
        final Activity activity = getActivity2();
        Map<String, Object> settings = container.widget.getSettings();
        if (settings == null || settings.isEmpty()) {
            return;
        }
        // The stored value is cast to List, so a non-list value under this key throws
        // ClassCastException here.
        List<?> list = (List<?>) settings.get(propertyKey);
        if (list == null || list.isEmpty()) {
            return;
        }

        // The items schema describes a single element; without it no row type can be chosen, so
        // nothing is shown.
        final WidgetSettingsSchemaProperty itemsProperty = schemaProperty.getItems();
        if (itemsProperty == null) {
            // malformed
            Logger.log("ArrayWidgetConfigurationAdapter", "bindWidgetSettingsToPreferenceScreen() ARRAY property does not have \"items\" property.");
            return;
        }

        final int count = list.size();
        // i walks the stored list while x counts only the rows actually created; x is the position
        // saved on each row, and the two stay equal as long as createPreference returns a row for
        // every element.
        for (int i = 0, x = 0; i < count; i++) {
            Object item = list.get(i);
            // Elements for which no row can be built are skipped entirely.
            BasePreference pref = createPreference(activity, container, itemsProperty, propertyKey);
            if (pref != null) {
                putPreferenceExtras(pref, descriptor, itemsProperty, propertyKey, account, getSelectedDeviceId());
                setPositionExtra(pref, x++);
                // Row flags come from the element schema, so every row in the array shares the
                // same required state, title and visibility.
                pref.setInArray(true);
                pref.setRequired(itemsProperty.isRequired());
                pref.setTitle(title);
                pref.setEditorTitle(title);
                // Registering this adapter as the editor listener sends the row's dialog result to
                // onPositive, where the row's saved position selects the element to replace.
                pref.setEditorListener(this);
                // The raw element from the settings list becomes the row's displayed value.
                pref.setWidgetValue(item);
                pref.setVisibility(descriptor.getVisibilityProcessed());
                preferenceGroup.addChild(pref);
            }
        }
    }

    /**
     * Cancel, negative and neutral results are ignored, so dismissing an editor leaves the array
     * and the device settings untouched.
     */
    @Override
    public void onCancel2(BasePreference.DialogPreference2 preference, Object item) {
    }

    @Override
    public void onNegative(BasePreference.DialogPreference2 preference, Object item) {
    }

    @Override
    public void onNeutral(BasePreference.DialogPreference2 preference, Object item) {
    }

    /**
     * Applies a confirmed editor value to the array: it updates or extends the list, stores it,
     * pushes the settings to the device and then refreshes the rows.
     */
    @Override
    public void onPositive(BasePreference.DialogPreference2 preference, Object value) {
        Activity activity = getActivity2();
        // The account is required before the container check, so it is resolved even when the
        // method then returns without storing anything.
        AccountVO account = requireAccount();
        DeviceAppAndWidgetContainer container = getContainer();
        // Without a current container there is nowhere to store the value, so the result is
        // dropped.
        if (container == null) {
            return;
        }
        WidgetSettingsSchemaProperty itemsProperty = schemaProperty.getItems();
        // The property change is tracked only when the element schema exists; the edit itself goes
        // ahead either way.
        if (itemsProperty != null) {
            WidgetSettingsTracking.trackPropertyChange(getActivity2(), container.app,
                    itemsProperty, value);
        }
        // A widget with no settings map gets an empty one so that the later put has a map to write
        // into.
        if (container.widget.getSettings() == null) {
            container.widget.setSettings(new androidx.collection.ArrayMap());
        }
        // A missing list is replaced by a fresh one; the raw List type lets any editor value be
        // stored as an element.
        List list = (List<?>) container.widget.getSettings().get(propertyKey);
        if (list == null) {
            list = new ArrayList<>();
        }
        // A dialog with a host row edits an existing element; without a host the value is treated
        // as a new element and appended at the end.
        BasePreference host = preference.getHost();
        if (host != null) {
            // set replaces the element in place, so the host's saved position must be a valid
            // index into the current list.
            list.set(getPositionExtra(host), value);
            WidgetSettingsTracking.trackModified(getActivity2(), container.app, schemaProperty);
        } else {
            list.add(value);
            WidgetSettingsTracking.trackAdded(getActivity2(), container.app, schemaProperty);
        }
        refreshPreferences();

        // Putting the list back is what stores a newly created list; an existing list was already
        // changed in place above.
        container.widget.getSettings().put(propertyKey, list);

        // notify containing activity
        if (activity instanceof WidgetPreferenceActivity) {
            ((WidgetPreferenceActivity) activity).notifyPreferenceDataChanged();
        }
        // The whole settings map of the widget is sent for the selected device, not just this
        // array.
        WidgetManagerService.sendWidgetSettings(activity, account,
                getSelectedDeviceId(), container.widget);

        // Descriptor rules are re-evaluated against the updated settings before the final refresh,
        // so the rebuilt rows reflect any change those rules make.
        WidgetSettingsDescriptorRuleHelper.processWidget(container.app, container.widget);
        refreshPreferences();
    }

    /**
     * Radio station rows open the dedicated station editor for the tapped position; other rows
     * handle their own click, and their editor result comes back through onPositive.
     */
    @Override
    public void onItemClick(AdapterView parent, View convertView, int position, long id) {
        // Adapter items are assumed to be preferences; a null item means there is nothing to edit.
        BasePreference preference = (BasePreference) parent.getItemAtPosition(position);
        if (preference == null) {
            return;
        }
        if (preference instanceof RadioStationPreference) {
            ActivityWidgetPreference.ActivityPreferenceData preferenceData =
                    new ActivityWidgetPreference.ActivityPreferenceData(getSelectedDeviceId(),
                            descriptor, schemaProperty, propertyKey, getContainer());

            // The adapter position is passed as the element to edit, whereas a new station in
            // createNewItem passes null.
            RadioStationPreference.openRadioStationEditor(getActivity2(), preferenceData.deviceId,
                    preferenceData, position);
        } else {
            preference.performClick();
        }
    }

    /**
     * Creates a new item on the array and starts editing it
     */
    public void createNewItem() {
        Activity activity = getActivity2();
        // The element schema decides which editor opens; every editor gets this adapter as
        // listener, so its result arrives in onPositive with no host row and is appended.
        WidgetSettingsSchemaProperty items = this.schemaProperty.getItems();
        if (items == null) {
            Logger.log("ArrayWidgetConfigurationAdapter", "ARRAY property does not have \"items\" property.");
            return;
        }

        String type = items.getType();
        // The string NULL marks an unresolved element type, and no editor is opened for it.
        if ("NULL".equals(type)) {
            Logger.log("ArrayWidgetConfigurationAdapter", "Property type is null or unresolved.");
            return;
        }

        // Editor choice runs in a fixed order: an enum on the element first, then an enum on the
        // element's own items, and only then the type and format switch.
        List<Object> enumItems = items.getEnum();
        WidgetSettingsSchemaProperty items2 = items.getItems();
        List<Object> enumItems2 = items2 != null
                ? items2.getEnum()
                : null;

        // Each enum value is turned into its string form with toString, so a null entry in the
        // enum throws NullPointerException.
        if (enumItems != null) {
            int count = enumItems.size();
            List<String> skipList = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                Object obj = enumItems.get(i);
                skipList.add(obj.toString());
            }
            EnumPreference.create(activity, this, title, skipList);
            return;
        }

        // A nested enum opens a multi-select whose choices are the nested values' strings.
        if (enumItems2 != null) {
            int count = enumItems2.size();
            String[] choices = new String[count];
            for (int i = 0; i < count; i++) {
                Object obj = enumItems2.get(i);
                choices[i] = obj.toString();
            }
            // The limits are read from the element schema, not from the nested one; for example,
            // minItems absent and maxItems 3 gives a range of 0 to 3, and both absent give 0 to
            // Integer.MAX_VALUE.
            Integer minItems = items.getMinItems();
            Integer maxItems = items.getMaxItems();
            int min = minItems != null ? minItems : 0;
            int max = maxItems != null ? maxItems : Integer.MAX_VALUE;
            MultiSelectPreference.create(activity, this, title, choices, min, max);
            return;
        }

        // Switching on a String throws NullPointerException when type is null; only the literal
        // string NULL was filtered out above.
        switch (type) {
            case "string":
                // For string elements the format picks the editor, and a null or unrecognised
                // format falls through to the plain text editor.
                final String format = items.getFormat();
                if ("time".equals(format)) {
                    TimeWidgetPreference.edit(activity, this, title);
                } else if ("timezone".equals(format)) {
                    TimezonePreference.edit(activity, this, title);
                } else if ("city".equals(format)) {
                    CityWidgetPreference.edit(activity, this, title);
                } else if ("sound".equals(format)) {
                    // Sound pickers need a category taken from the element schema; without one no
                    // editor is opened.
                    String category = (String) items.get("category");
                    if (TextUtils.isEmpty(category)) {
                        Logger.log("ArrayWidgetConfigurationAdapter", "createNewItem(): " +
                                "\"category\" is null or empty for type=STRING format=SOUND");
                        return;
                    }
                    SoundPreference.create(activity, requireAccount(),
                            getSelectedDeviceId(), category, this, this.title);
                } else if ("mail_folder".equals(format)) {
                    // The mail folder editor needs stored e-mail credentials from elsewhere in the
                    // same widget's settings, so it first locates them through the app's settings
                    // schema.
                    DeviceAppAndWidgetContainer container = getContainer();
                    if (container == null) {
                        Logger.log("ArrayWidgetConfigurationAdapter", "createNewItem(): no current widget container");
                        return;
                    }

                    Map.Entry<String, WidgetSettingsSchemaProperty> entry = null;
                    BaseSchema settingsSchema = container.app.getSettingsSchema();
                    if (settingsSchema != null) {
                        Map<String, WidgetSettingsSchemaProperty> properties = settingsSchema.getProperties();
                        if (properties != null) {
                            // first property that holds e-mail credentials
                            for (Map.Entry<String, WidgetSettingsSchemaProperty> candidate : properties.entrySet()) {
                                // Only the first matching property in the map's iteration order is
                                // used, even when several hold e-mail credentials.
                                if ("email_credentials".equals(candidate.getValue().getObjectClass())) {
                                    entry = candidate;
                                    break;
                                }
                            }
                        }
                    }
                    if (entry != null) {
                        String settingsKey = entry.getKey();
                        Map<String, Object> settings = container.widget.getSettings();
                        // When settings exist but hold no credentials under the found key, nothing
                        // is opened and nothing is logged.
                        if (settings != null) {
                            Map<String, Object> valueMap = (Map<String, Object>) settings.get(settingsKey);
                            if (valueMap != null) {
                                try {
                                    // This local schemaProperty is the credentials property and
                                    // shadows the adapter's array schema field within the try
                                    // block.
                                    WidgetSettingsSchemaProperty schemaProperty = entry.getValue();
                                    Object clientIdObj = schemaProperty.get("google_client_id");
                                    Object clientSecretObj = schemaProperty.get("google_client_secret");
                                    // Both client values must be non-empty strings on the
                                    // credentials schema; otherwise the user sees a toast and no
                                    // editor opens.
                                    if (!(clientIdObj instanceof String) || ((String) clientIdObj).isEmpty()) {
                                        ToastHelper.getInstance().showText(activity, "\"client_id\" was not set by developer", Toast.LENGTH_LONG);
                                        return;
                                    }
                                    if (!(clientSecretObj instanceof String) || ((String) clientSecretObj).isEmpty()) {
                                        ToastHelper.getInstance().showText(activity, "\"client_secret\" was not set by developer", Toast.LENGTH_LONG);
                                        return;
                                    }
                                    // The stored credentials map is converted into a typed
                                    // setting; a parse failure raises JSONException, which is
                                    // logged below.
                                    SMTPCredentialSetting smtpCredentialSetting = GsonSerializableUtils.mapToSerializable(valueMap, SMTPCredentialSetting.class);

                                    String clientId = (String) clientIdObj;
                                    String clientSecret = (String) clientSecretObj;
                                    String accessToken = smtpCredentialSetting.getAccessToken();
                                    String refreshToken = smtpCredentialSetting.getRefreshToken();
                                    // The session is tied to the credentials key and the widget so
                                    // that the folder helper can work with that stored account.
                                    AccountSession session = new AccountSession(activity, requireAccount(), getSelectedDeviceId(), settingsKey, container.widget, smtpCredentialSetting.getEmail());
                                    RemoteFolderHelper helper = RemoteFolderHelperFactory.createHelper(activity,
                                            smtpCredentialSetting, clientId, clientSecret, accessToken,
                                            refreshToken, session);
                                    ImapFolderWidgetPreference.createEditor(activity, this, title,
                                            helper,
                                            smtpCredentialSetting, false);
                                } catch (JSONException e) {
                                    Logger.logException("ArrayWidgetConfigurationAdapter", "MAIL_FOLDER: Exception when parsing SMTPCredentialSetting: ", e);
                                }
                            }
                        } else {
                            Logger.log("ArrayWidgetConfigurationAdapter",
                                    "createNewItem() Can't startFlow SMTPCredentialSetting editor: IMAP credentials settings are null.");
                        }
                    } else {
                        Logger.log("ArrayWidgetConfigurationAdapter",
                                "createNewItem() Can't startFlow SMTPCredentialSetting editor: IMAP credentials settings not found");
                    }
                } else if ("stock".equals(format)) {
                    FinanceSymbolWidgetPreference.edit(activity, this, title);
                } else {
                    TextValuePreference.edit(activity, this, title, true);
                }
                break;
            // An element that is itself an array cannot be edited here, so only a log entry is
            // written.
            case "array":
                Logger.log("ArrayWidgetConfigurationAdapter",
                        "createNewItem() Nested ARRAY types are not supported.");
                return;
            case "boolean":
                CheckboxPreference.createEditor(activity, this, title);
                return;
            case "integer":
                // A null format is checked first because switching on a null String would throw
                // NullPointerException; with no format the plain integer editor is used.
                if (items.getFormat() == null) {
                    IntegerPreference.edit(activity, this, title);
                    return;
                }
                switch (items.getFormat()) {
                    // Timer is the only integer format with an editor; any other format is logged
                    // and no editor opens.
                    case "timer":
                        TimerPreference.edit(activity, this, title);
                        return;
                    default:
                        Logger.log("ArrayWidgetConfigurationAdapter",
                                String.format(Locale.US, "createNewItem() " +
                                        "INTEGER with Format '%s' is not implemented", items.getFormat()));
                        return;
                }
            case "object":
                // As with type, switching on a null object class throws NullPointerException,
                // while the literal string NULL has its own case below.
                final String itemClass = items.getObjectClass();
                switch (itemClass) {
                    case "radiostation":
                        // A new radio station also needs the current container, which is passed
                        // inside the preference data.
                        DeviceAppAndWidgetContainer container = getContainer();
                        if (container == null) {
                            Logger.log("ArrayWidgetConfigurationAdapter", "createNewItem(): no current widget container");
                            return;
                        }

                        ActivityWidgetPreference.ActivityPreferenceData preferenceData =
                                new ActivityWidgetPreference.ActivityPreferenceData(getSelectedDeviceId(),
                                        descriptor, schemaProperty, propertyKey, container);

                        // A null position tells the station editor that it is creating a new
                        // element rather than editing one.
                        RadioStationPreference.openRadioStationEditor(activity, getSelectedDeviceId(), preferenceData, null);

                        break;
                    case "alarm": {
                        // The alarm editor's radio flag comes from the widget's radio_on_alarm
                        // setting, which is kept outside this array.
                        final Object automaticRadioObj;
                        final boolean isAutomaticRadio;
                        {
                            DeviceAppAndWidgetContainer container1 = getContainer();
                            if (container1 == null) {
                                Logger.log("ArrayWidgetConfigurationAdapter", "createNewItem(): no current widget container");
                                return;
                            }

                            Map<String, Object> settings = container1.widget.getSettings();
                            // The setting is inverted only when it is stored as a Boolean: a
                            // stored true gives false and a stored false gives true; a missing
                            // map, a missing value or a non-Boolean value all give true.
                            if (settings != null &&
                                    (automaticRadioObj = settings.get("radio_on_alarm")) instanceof Boolean) {
                                isAutomaticRadio = !(Boolean) automaticRadioObj;
                            } else {
                                isAutomaticRadio = true;
                            }
                        }
                        AlarmPreference.createEditor(activity, requireAccount(), getSelectedDeviceId(),
                                this, title, isAutomaticRadio);
                        break;
                    }
                    // The object classes from here down to jalvazo_geo_city, apart from
                    // basic_auth, cannot be array elements; each one only writes a log entry with
                    // the property key.
                    case "alarms":
                        Logger.log("ArrayWidgetConfigurationAdapter",
                                "createNewItem() ALARMS is not supported in array.");
                        break;

                    case "basic_auth":
                        // Basic authentication elements open their own editor directly, with no
                        // container lookup.
                        BasicAuthenticationWidgetPreference.edit(activity, this, title);
                        break;

                    // The calendar editor needs calendar credentials stored under another property
                    // of this widget, plus the elements already in the array.
                    case "calendar": {
                        DeviceAppAndWidgetContainer container1 = getContainer();
                        if (container1 == null) {
                            Logger.log("ArrayWidgetConfigurationAdapter", "createNewItem(): no current widget container");
                            return;
                        }

                        // The lookup runs on the app's settings schema, which may be null; how
                        // that case is handled depends on the lookup helper.
                        Map.Entry<String, WidgetSettingsSchemaProperty> entry = SchemaPropertyLookup.findPropertyByObjectClass(
                                container1.app.getSettingsSchema(), "calendar_credentials");
                        if (entry == null) {
                            Logger.log("ArrayWidgetConfigurationAdapter",
                                    "createNewItem() Can't startFlow SMTPCredentialSetting editor: IMAP credentials settings not found");
                            break;
                        }
                        Map<String, Object> settings = container1.widget.getSettings();
                        if (settings == null) {
                            Logger.log("ArrayWidgetConfigurationAdapter",
                                    "createNewItem() Can't startFlow GoogleCalendarWidgetPreference editor: CalendarCredentialSetting is null.");
                            break;
                        }
                        // items already in the array, if any
                        Object currentValue = settings.get(propertyKey);
                        // The current elements are passed only when the stored value really is a
                        // list; otherwise the dialog receives null.
                        List<?> currentItems = currentValue instanceof List ? (List<?>) currentValue : null;
                        WidgetSettingsSchemaProperty credentialsProperty = entry.getValue();
                        // Unlike the mail folder branch, the client values are cast straight to
                        // String, so a non-string value on the schema throws ClassCastException
                        // instead of showing a toast.
                        String clientId = (String) credentialsProperty.get("client_id");
                        if (TextUtils.isEmpty(clientId)) {
                            ToastHelper.getInstance().showText(getActivity2(), "\"client_id\" was not set by developer", Toast.LENGTH_LONG);
                            return;
                        }
                        String clientSecret = (String) credentialsProperty.get("client_secret");
                        if (TextUtils.isEmpty(clientSecret)) {
                            ToastHelper.getInstance().showText(getActivity2(), "\"client_secret\" was not set by developer", Toast.LENGTH_LONG);
                            return;
                        }
                        Map<String, Object> valueMap = (Map<String, Object>) settings.get(entry.getKey());
                        // With no stored credentials under the found key, no dialog opens and
                        // nothing is logged.
                        if (valueMap != null) {
                            try {
                                // Parsing the stored credentials can raise JSONException, which is
                                // caught and logged, and no dialog is shown.
                                CalendarCredentialSetting calendarCredentialSetting = GsonSerializableUtils.mapToSerializable(valueMap, CalendarCredentialSetting.class);
                                CalendarPreference.createDialog(activity, this, this.title, currentItems,
                                        clientId, clientSecret, calendarCredentialSetting.getAccessToken(),
                                        calendarCredentialSetting.getRefreshToken(),
                                        new AccountSession(getActivity2(), requireAccount(), getSelectedDeviceId(),
                                                entry.getKey(), container1.widget, calendarCredentialSetting.getEmail()));
                            } catch (JSONException e) {
                                Logger.logException("ArrayWidgetConfigurationAdapter",
                                        "CALENDAR: Exception when parsing CalendarCredentialSetting", e);
                            }
                        }
                        break;
                    }
                    case "calendar_credentials": {
                        Logger.log("ArrayWidgetConfigurationAdapter",
                                "createNewItem() CALENDAR_CREDENTIALS is not supported in array. " + this.propertyKey);
                        break;
                    }
                    case "calendar_credentials2": {
                        Logger.log("ArrayWidgetConfigurationAdapter",
                                "createNewItem() CALENDAR_CREDENTIALS_2 is not supported in array. " + this.propertyKey);
                        break;
                    }
                    case "google_analytics_credentials":
                        Logger.log("ArrayWidgetConfigurationAdapter",
                                "createNewItem() GOOGLE_ANALYTICS_CREDENTIALS is not supported in array. " + this.propertyKey);
                        break;
                    case "google_analytics_credentials2":
                        Logger.log("ArrayWidgetConfigurationAdapter",
                                "createNewItem() GOOGLE_ANALYTICS_CREDENTIALS2 is not supported in array. " + this.propertyKey);
                        break;
                    case "google_analytics_credentials3":
                        Logger.log("ArrayWidgetConfigurationAdapter",
                                "createNewItem() GOOGLE_ANALYTICS_CREDENTIALS3 is not supported in array. " + this.propertyKey);
                        break;
                    case "google_analytics_account_summary":
                        Logger.log("ArrayWidgetConfigurationAdapter",
                                "createNewItem() GOOGLE_ANALYTICS_ACCOUNT_SUMMARY is not supported in array. " + this.propertyKey);
                        break;
                    case "facebook_auth":
                        Logger.log("ArrayWidgetConfigurationAdapter",
                                "createNewItem() FACEBOOK_AUTH is not supported in array. " + this.propertyKey);
                        break;
                    case "fb_page":
                        Logger.log("ArrayWidgetConfigurationAdapter",
                                "createNewItem() FB_PAGE is not supported in array. " + this.propertyKey);
                        break;
                    case "icon":
                    case "icon2":
                        Logger.log("ArrayWidgetConfigurationAdapter",
                                "createNewItem() ICON is not supported in array. " + this.propertyKey);
                        break;
                    case "email_credentials": {
                        Logger.log("ArrayWidgetConfigurationAdapter",
                                "createNewItem() SMTP_CREDENTIALS is not supported in array. " + this.propertyKey);
                        break;
                    }
                    case "email_credentials2": {
                        Logger.log("ArrayWidgetConfigurationAdapter",
                                "createNewItem() SMTP_CREDENTIALS is not supported in array. " + this.propertyKey);
                        break;
                    }
                    case "email_credentials3": {
                        Logger.log("ArrayWidgetConfigurationAdapter",
                                "createNewItem() SMTP_CREDENTIALS is not supported in array. " + this.propertyKey);
                        break;
                    }
                    case "jalvazo_geo_city":
                        // This city element opens its own city editor, which is separate from the
                        // string city format above.
                        JalvaZoCityWidgetPreference.edit(activity, this, title);
                        break;
                    // UNKNOWN and every unlisted class share the default log entry; the NULL case
                    // written after default still matches, because Java matches case labels by
                    // value, not by position.
                    case "UNKNOWN":
                    default:
                        Logger.log("ArrayWidgetConfigurationAdapter",
                                "createNewItem() unhandled class for object preference. " + this.propertyKey);
                        break;
                    case "NULL":
                        Logger.log("ArrayWidgetConfigurationAdapter",
                                "createNewItem() class not provided for object preference with id: " +
                                        this.propertyKey);
                        break;
                }
                break;
            // Any element type not handled above writes a log entry naming the type and the
            // property key, and no editor opens.
            default:
                Logger.log("ArrayWidgetConfigurationAdapter",
                        "createNewItem() unexpected WidgetSettingsSchemaProperty type: " + type +
                                " of property '" + this.propertyKey + "'");
        }
    }

}
