/*
 * Builds the preference rows of a widget settings screen from schema properties, and decides when
 * those rows are rebuilt. The adapter holds an account, a selected device id (-1L while unset) and
 * a device container. Each setter stores a changed value and calls a hook, and the hook calls the
 * abstract updatePreferences only once an account and a device id other than -1L are both present.
 * Subclasses fill the shared PreferenceGroup2, typically through createPreference, which maps a
 * property's enum, item enum, type, format and object class to a concrete preference; static
 * helpers pass account, device id, descriptor and property to each preference through its extras
 * Bundle under fixed keys. setListView binds the adapter that wraps the group and routes row
 * clicks back to the preference, and recycle empties the group and makes later setContainer calls
 * throw.
 */
package app.widget.config;

import app.util.BuildUtils;
import app.util.CollectionUtils;
import util.Logger;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solnenix.jalvazo.pelraro.config.alarms.AlarmsWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.appfigures.AppFiguresAuthWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.appfigures.AppFiguresCountryWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.appfigures.AppFiguresProductWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.appfigures.AppFiguresStorePreference;
import com.solnenix.jalvazo.pelraro.config.auth.BasicAuthenticationWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.auth.OAuth2WidgetPreference;
import com.solnenix.jalvazo.pelraro.config.calendar.CalendarPreference;
import com.solnenix.jalvazo.pelraro.config.calendar.CalendarWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.facebook.FacebookLoginWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.facebook.FacebookPageWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.general.BaseSchema;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsDescriptor;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsDescriptorRuleHelper;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.icon.IconWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.preference.ArrayValuePreference;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.pelraro.config.preference.CheckboxPreference;
import com.solnenix.jalvazo.pelraro.config.preference.DatePreference;
import com.solnenix.jalvazo.pelraro.config.preference.EnumPreference;
import com.solnenix.jalvazo.pelraro.config.preference.IntegerPreference;
import com.solnenix.jalvazo.pelraro.config.preference.MultiSelectPreference;
import com.solnenix.jalvazo.pelraro.config.preference.PreferenceAdapter;
import com.solnenix.jalvazo.pelraro.config.preference.PreferenceGroup2;
import com.solnenix.jalvazo.pelraro.config.preference.SoundPreference;
import com.solnenix.jalvazo.pelraro.config.preference.TextValuePreference;
import com.solnenix.jalvazo.pelraro.config.preference.TimeWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.preference.TimerPreference;
import com.solnenix.jalvazo.pelraro.config.preference.TimezonePreference;
import com.solnenix.jalvazo.pelraro.config.preference.UrlWebPreference;
import com.solnenix.jalvazo.pelraro.config.preference.WidgetNamePreference;
import com.solnenix.jalvazo.pelraro.config.stock.FinanceSymbolWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.twitter.TwitterAuthPreference;
import com.solnenix.jalvazo.pelraro.config.twitter.TwitterUserSetting2;
import com.solnenix.jalvazo.pelraro.config.weather.CityWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.weather.JalvaZoCityWidgetPreference;
import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;
import com.solnenix.jalvazo.model.local.AccountVO;

import java.util.Objects;
import email.widget.ImapFolderWidgetPreference;
import email.widget.SmtpCredentialsWidgetPreference;
import preference.RadioStationPreference;
import widget.alarm.AlarmPreference;
import widget.deviceflow.DeviceFlowWidgetPreference;
import widget.googleanalytics.GoogleAnalyticsAccountSummaryPreference;
import widget.googleanalytics.GoogleAnalyticsGoalWidgetPreference;
import widget.googleanalytics.GoogleAnalyticsLoginPreference;
import widget.woocommerce.WooCommerceAuthWidgetPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractWidgetConfigurationAdapter implements AdapterView.OnItemClickListener {
    /**
     * Context for every preference that createPreference builds; also handed out by getActivity2.
     */
    private final Activity   activity;
    /**
     * Null until setAccount stores a value; requireAccount throws while it is null, and no rebuild
     * happens without it.
     */
    private AccountVO        account;
    /**
     * -1L means no device selected; every rebuild path (the three hooks and refreshPreferences)
     * tests for this exact value.
     */
    private long             deviceId = -1L;
    /**
     * Passed as-is to updatePreferences, so a rebuild triggered by account or device id may run
     * while it is still null.
     */
    private DeviceAppAndWidgetContainer     deviceContainer;
    /**
     * Set by recycle and never cleared in this class; checkNotRecycled reads it.
     */
    private boolean          recycled;
    /**
     * Kept only so setListView can tell whether it is being handed the same list again.
     */
    private ListView         listView;

    /**
     * Single group holding all preference rows for the adapter's lifetime; updatePreferences
     * receives it to fill, and recycle empties it.
     */
    private final PreferenceGroup2 preferenceStore;
    /**
     * Wraps preferenceStore once, in the constructor; setListView installs this same instance on
     * any list it is given.
     */
    private final PreferenceAdapter adapter;

    /**
     * Reads back the Parcelable written under "EXTRA_ACCOUNT" by putAccountAndDeviceExtras or
     * putPreferenceExtras, passed through BuildUtils.requireNonNull.
     */
    public static AccountVO getAccountFromExtras( @NonNull final BasePreference preference )
    {
        return BuildUtils.requireNonNull( preference.getExtras().getParcelable( "EXTRA_ACCOUNT" ) );
    }

    /**
     * Only putPreferenceExtras writes "EXTRA_DESCRIPTOR"; a preference filled by
     * putAccountAndDeviceExtras alone has no descriptor under this key.
     */
    public static WidgetSettingsDescriptor getDescriptorFromExtras( @NonNull final BasePreference preference )
    {
        return BuildUtils.requireNonNull( preference.getExtras().getParcelable( "EXTRA_DESCRIPTOR" ) );
    }

    /**
     * Returns the same -1L sentinel the adapter uses for "no device" when the key is absent, so
     * callers can compare against -1L.
     */
    public static long getDeviceIdFromExtras( @NonNull final BasePreference preference )
    {
        return preference.getExtras().getLong( "EXTRA_DEVICE_ID", -1L );
    }

    /**
     * The property is stored as a Serializable, not a Parcelable, so it is read with
     * getSerializable and cast back to its schema type.
     */
    public static WidgetSettingsSchemaProperty getPropertyFromExtras( @NonNull final BasePreference preference )
    {
        return (WidgetSettingsSchemaProperty) BuildUtils.requireNonNull( preference.getExtras().getSerializable( "EXTRA_PROPERTY" ) );
    }

    public static String getPropertyKeyFromExtras( @NonNull final BasePreference preference )
    {
        return BuildUtils.requireNonNull( preference.getExtras().getString( "EXTRA_PROPERTY_KEY" ) );
    }    

    /**
     * Coerces a stored setting value to the shape its schema property declares, testing the enum
     * first, then the item enum, then the declared type. For example, with an enum property the
     * value 3 becomes "3" whatever the type says, and for an integer property "12.7" becomes 12.
     * The List and Map casts are unchecked, so element types pass through unconverted.
     */
    protected static Object convertWidgetValue( @NonNull final WidgetSettingsSchemaProperty schemaProperty, final Object value) {
        // Returning early for null lets every later branch call value.toString() without a guard.
        if (value == null)
            return null;

        final List<Object> preferenceEnum = schemaProperty.getEnum();
        final WidgetSettingsSchemaProperty preferenceItems = schemaProperty.getItems();
        final List<Object> multiChoiceEnum = preferenceItems != null ? preferenceItems.getEnum() : null;

        // An enum property always yields a String here, even when its type is "integer", so an
        // Integer 3 is returned as "3".
        if (preferenceEnum != null)
            return value.toString();

        // Multi-choice values must be lists; a lone scalar such as "red" is wrapped into a
        // one-element list ["red"] rather than rejected.
        if (multiChoiceEnum != null) {
            if (value instanceof List) {
                //noinspection unchecked
                return (List<String>) value;
            } else {
                Logger.warn( "AbstractWidgetConfigurationAdapter", "The value for multi-choice enum is not a List, converting to ArrayList with single value" );
                final List<String> itemList = new ArrayList<>( 1 );
                itemList.add( value.toString() );
                return itemList;
            }
        }

        // A type of "NULL" and any type not listed fall to the default branch and return the value
        // unchanged.
        switch (schemaProperty.getType()) {
            case "string": {
                if (value instanceof String)
                    return value;
                Logger.warn( "AbstractWidgetConfigurationAdapter", "The value for STRING is not a String, converting to String" );
                return value.toString();
            }
            // Any Number is truncated toward zero by intValue, so a Long 5 becomes 5 and a Double
            // 7.9 becomes 7.
            case "integer": {
                if (value instanceof Integer) {
                    return value;
                } else if (value instanceof Number) {
                    return ((Number) value).intValue();
                } else if (value instanceof String) {
                    try {
                        // Parses "12" as 12; a string with a fraction or exponent fails here and
                        // is retried as a Double below.
                        return Integer.valueOf( (String) value );
                    } catch (NumberFormatException e) {
                        Logger.warn( "AbstractWidgetConfigurationAdapter", String.format( Locale.US, "getWidgetValueForPreference(): '%s' is not a valid Integer, trying to parse Double", value ) );
                        try {
                            // Second attempt: "12.7" parses to 12.7 and truncates to 12, and "1e3"
                            // gives 1000.
                            return Double.valueOf( (String) value ).intValue();
                        } catch (NumberFormatException e2) {
                            Logger.warn( "AbstractWidgetConfigurationAdapter", String.format( Locale.US, "getWidgetValueForPreference(): '%s' is not a valid Double", value ) );
                            // A string that is neither an integer nor a double, such as "abc",
                            // becomes 0 rather than null.
                            return 0;
                        }
                    }
                } else {
                    Logger.warn( "AbstractWidgetConfigurationAdapter", String.format( Locale.US, "getWidgetValueForPreference(): '%s' is not an Integer", value ) );
                    // Non-numeric, non-string values such as a Boolean also become 0.
                    return 0;
                }
            }
            case "boolean": {
                if (value instanceof Boolean)
                    return value;
                // A string such as "true" is not parsed; any non-Boolean value becomes null.
                Logger.warn( "AbstractWidgetConfigurationAdapter", "The value for BOOLEAN is not a Boolean, converting to null" );
                return null;
            }
            case "object": {
                if (value instanceof Map) {
                    //noinspection unchecked
                    return (Map<String, Object>) value;
                } else {
                    // Anything other than a Map becomes null, so the setting is dropped rather
                    // than converted.
                    Logger.warn( "AbstractWidgetConfigurationAdapter", "The value for OBJECT is not a Map, converting to null" );
                    return null;
                }
            }
            case "array": {
                if (value instanceof List) {
                    //noinspection unchecked
                    return (List<String>) value;
                } else {
                    // A non-list value for a plain array becomes null, unlike the multi-choice
                    // branch above, which wraps a scalar into a list.
                    Logger.warn( "AbstractWidgetConfigurationAdapter", "The value for ARRAY is not a List, converting to null" );
                    return null;
                }
            }
            case "NULL":
            default: {
                return value;
            }
        }
    }

    /**
     * Rebuilds only when a device id is already set too; the stored container is passed even if it
     * is still null.
     */
    private void onAccountSet( final AccountVO account ) {
        if (account == null || deviceId == -1L) {
            return;
        }
        updatePreferences(deviceContainer, preferenceStore, account);
    }

    /**
     * Mirror of onAccountSet: a new device id rebuilds only if the account is already known.
     */
    private void onDeviceIdSet( final long deviceId ) {
        if (deviceId == -1L || account == null) {
            return;
        }
        updatePreferences(deviceContainer, preferenceStore, account);
    }

    /**
     * Rule processing runs on every non-null container change, before the account and device
     * check, so the container's app and widget are processed even when no rebuild follows.
     */
    private void onContainerSet( final DeviceAppAndWidgetContainer container ) {
        if (container != null) {
            WidgetSettingsDescriptorRuleHelper.processWidget( container.app, container.widget );
        }
        if (account == null || deviceId == -1L) {
            // Account and Device Id are not yet set, we can't populate preferences, yet.
            return;
        }
        // A cleared container still reaches updatePreferences here as null when the account and
        // device id are set.
        updatePreferences(container, preferenceStore, account);
    }

    /**
     * Guard for operations that must not run after recycle; setContainer calls it first.
     */
    protected final void checkNotRecycled() {
        if (recycled)
            throw new IllegalStateException( "Can't perform operations after recycled" );
    }

    /**
     * Writes only the account and device keys, a subset of what putPreferenceExtras writes, so the
     * descriptor, property and property-key readers would find nothing on such a preference.
     */
    public static void putAccountAndDeviceExtras(@NonNull final BasePreference preference, @NonNull final AccountVO account, final long deviceId) {
        final Bundle extras = preference.getExtras();
        extras.putParcelable( "EXTRA_ACCOUNT", account );
        extras.putLong( "EXTRA_DEVICE_ID", deviceId );
    }

    /**
     * Writes all five keys that the static get*FromExtras readers expect, so any of those readers
     * can be used on a preference filled here.
     */
    protected static void putPreferenceExtras( @NonNull final BasePreference pref, @NonNull final WidgetSettingsDescriptor descriptor, @NonNull final WidgetSettingsSchemaProperty property, @NonNull final String propertyKey, @NonNull final AccountVO account, final long deviceId ) {
        final Bundle extras = pref.getExtras();
        extras.putParcelable( "EXTRA_DESCRIPTOR", descriptor );
        extras.putSerializable( "EXTRA_PROPERTY", property );
        extras.putString( "EXTRA_PROPERTY_KEY", propertyKey );
        extras.putParcelable( "EXTRA_ACCOUNT", account );
        extras.putLong( "EXTRA_DEVICE_ID", deviceId );
    }

    /**
     * Picks a preference class in a fixed order: a non-null enum gives an EnumPreference, an item
     * enum gives a MultiSelectPreference, a type other than "NULL" is dispatched on type, and
     * otherwise only the object class "web_page" is handled. Unhandled combinations log a warning
     * and return null, so callers must skip null results. Several branches read the adapter's
     * account and deviceId fields rather than parameters, so they see whatever is set when this
     * runs.
     */
    protected final BasePreference createPreference( @NonNull final Activity activity, @NonNull final DeviceAppAndWidgetContainer container, @NonNull final WidgetSettingsSchemaProperty property, @NonNull final String propertyKey )
    {
        final String type        = property.getType();
        final String objectClass = property.getObjectClass();
        
        final List<Object> preferenceEnum = property.getEnum();
        
        final WidgetSettingsSchemaProperty preferenceItems = property.getItems();
        final List<Object> multiChoiceEnum = preferenceItems != null ? preferenceItems.getEnum() : null;
        
        if (preferenceEnum != null) {
            // The enum values are turned into strings twice, once for the constructor and once as
            // display entries; an enum [1, 2] gives the entries ["1", "2"].
            final EnumPreference preference = new EnumPreference( activity, CollectionUtils.toStringList( preferenceEnum ) );
            final int count = preferenceEnum.size();
            final List<String> entries = new ArrayList<>( count );
            for( int i = 0; i < count; i ++ ) {
                entries.add( preferenceEnum.get( i ).toString() );
            }
            preference.setEntries( entries );
            return preference;
        }
        
        // Multi-choice: the allowed values come from the item schema, while the selection limits
        // come from the property's own minItems and maxItems.
        if (multiChoiceEnum != null) {
            final Integer minSelections = property.getMinItems();
            final Integer maxSelections = property.getMaxItems();

            final int minSelectionsInt = minSelections != null ? minSelections : 0;
            final int maxSelectionsInt = maxSelections != null ? maxSelections : Integer.MAX_VALUE;

            final MultiSelectPreference preference = new MultiSelectPreference( activity );

            final int count = multiChoiceEnum.size();
            final String[] entries = new String[count];
            for( int i = 0; i < count; i++ ) {
                entries[i] = multiChoiceEnum.get( i ).toString();
            }
            preference.setEntries( entries );

            // Limits are set only when the schema supplies them; a missing bound leaves the
            // preference with whatever default it has.
            if( minSelections != null )
                preference.setMinSelections( minSelectionsInt );

            if( maxSelections != null )
                preference.setMaxSelections( maxSelectionsInt );

            return preference;
        }

        if (!"NULL".equals( type )) {
            //noinspection ConstantConditions
            switch( type ) {
                case "boolean": {
                    final CheckboxPreference preference = new CheckboxPreference( activity );
                    return preference;
                }
                case "integer": {
                    final String format = property.getFormat();
                    // Only a format of "NULL" and "timer" are supported for integers; any other
                    // format, such as "percent", logs and returns null, so no row is produced.
                    switch (format) {
                        case "NULL":
                        {
                            final IntegerPreference preference = new IntegerPreference( activity );

                            final Integer minimum = property.getMinimum();
                            final Integer maximum = property.getMaximum();

                            // Bounds are applied individually, so a schema with only a minimum
                            // leaves the maximum at the preference's default.
                            if (minimum != null)
                                preference.setMinValue( minimum );
                            if (maximum != null)
                                preference.setMaxValue( maximum );

                            return preference;
                        }
                        case "timer":
                        {
                            final TimerPreference preference = new TimerPreference( activity );

                            final Integer minimum = property.getMinimum();
                            final Integer maximum = property.getMaximum();

                            if (minimum != null)
                                preference.setMinValue( minimum );
                            if (maximum != null)
                                preference.setMaxValue( maximum );

                            return preference;
                        }
                        default:
                        {
                            Logger.warn( "AbstractWidgetConfigurationAdapter", String.format( Locale.US, "createNewItem() INTEGER with Format '%s' is not implemented", format ) );
                            return null;
                        }                        
                    }
                }
                case "object": {
                    //noinspection ConstantConditions
                    switch (objectClass) {
                        // Both class names map to the same icon preference.
                        case "icon":
                        case "icon2":
                        {
                            final IconWidgetPreference preference = new IconWidgetPreference( activity );
                            return preference;
                        }
                        case "facebook_auth":
                        {
                            final FacebookLoginWidgetPreference preference = new FacebookLoginWidgetPreference( activity, property );
                            return preference;
                        }
                        case "oauth2_auth":
                        {
                            // The OAuth2, calendar, Google Analytics and email credential variants
                            // share one preference class each and pass the case label as a mode
                            // string, so adding a variant means adding both a case and that
                            // string.
                            final OAuth2WidgetPreference preference = new OAuth2WidgetPreference( activity, property, "oauth2_auth" );
                            return preference;
                        }
                        case "oauth2_auth_ext":
                        {
                            final OAuth2WidgetPreference preference = new OAuth2WidgetPreference( activity, property, "oauth2_auth_ext" );
                            return preference;
                        }
                        case "basic_auth":
                        {
                            final BasicAuthenticationWidgetPreference preference = new BasicAuthenticationWidgetPreference( activity );
                            return preference;
                        }
                        case "appfigures_auth":
                        {
                            final AppFiguresAuthWidgetPreference preference = new AppFiguresAuthWidgetPreference( activity, property );
                            return preference;
                        }
                        case "alarms":
                        {
                            // Factory-built preferences receive the container and, for alarms, the
                            // property key, so they can draw their data from the device's app and
                            // widget.
                            final AlarmsWidgetPreference preference = AlarmsWidgetPreference.create( activity, propertyKey, container );
                            return preference;
                        }
                        case "alarm":
                        {
                            final AlarmPreference preference = AlarmPreference.create( activity, container );
                            return preference;
                        }
                        case "calendar_credentials":
                        {
                            final CalendarWidgetPreference preference = new CalendarWidgetPreference( activity, property, "calendar_credentials" );
                            return preference;
                        }
                        case "calendar_credentials2":
                        {
                            final CalendarWidgetPreference preference = new CalendarWidgetPreference( activity, property, "calendar_credentials2" );
                            return preference;
                        }
                        case "google_analytics_credentials":
                        {
                            final GoogleAnalyticsLoginPreference preference = new GoogleAnalyticsLoginPreference( activity, property, "google_analytics_credentials" );
                            return preference;
                        }
                        case "google_analytics_credentials2":
                        {
                            final GoogleAnalyticsLoginPreference preference = new GoogleAnalyticsLoginPreference( activity, property, "google_analytics_credentials2" );
                            return preference;
                        }
                        case "google_analytics_credentials3":
                        {
                            final GoogleAnalyticsLoginPreference preference = new GoogleAnalyticsLoginPreference( activity, property, "google_analytics_credentials3" );
                            return preference;
                        }
                        case "google_analytics_account_summary": {
                            // Built from the adapter's current account and deviceId fields; a null
                            // result from the factory is passed on, and the row is skipped.
                            final GoogleAnalyticsAccountSummaryPreference preference = GoogleAnalyticsAccountSummaryPreference.create( activity, account, deviceId, property, container );
                            if (preference == null) {
                                return null;
                            }
                            
                            return preference;
                        }
                        case "ga_goal": {
                            final GoogleAnalyticsGoalWidgetPreference preference = GoogleAnalyticsGoalWidgetPreference.create( activity, account, deviceId, property, container );
                            if (preference == null) {
                                return null;
                            }

                            return preference;
                        }
                        case "email_credentials":
                        {
                            final SmtpCredentialsWidgetPreference preference = SmtpCredentialsWidgetPreference.createSmtpCredentialsPreference( activity, property, "email_credentials" );
                            if (preference == null)
                                return null;

                            return preference;
                        }
                        case "email_credentials2":
                        {
                            final SmtpCredentialsWidgetPreference preference = SmtpCredentialsWidgetPreference.createSmtpCredentialsPreference( activity, property, "email_credentials2" );
                            if (preference == null)
                                return null;

                            return preference;
                        }
                        case "email_credentials3":
                        {
                            final SmtpCredentialsWidgetPreference preference = SmtpCredentialsWidgetPreference.createSmtpCredentialsPreference( activity, property, "email_credentials3" );
                            if (preference == null)
                                return null;

                            return preference;
                        }
                        case "fb_page":
                        {
                            final FacebookPageWidgetPreference preference = FacebookPageWidgetPreference.createFromContainer( activity, container );
                            return preference;
                        }
                        case "twitter_auth":
                        {
                            final TwitterAuthPreference preference = new TwitterAuthPreference( activity, property );
                            return preference;
                        }
                        case "device_flow":
                        {
                            final DeviceFlowWidgetPreference preference = new DeviceFlowWidgetPreference(activity);
                            return preference;
                        }
                        case "woocommerce_auth":
                        {
                            final WooCommerceAuthWidgetPreference preference = WooCommerceAuthWidgetPreference.create( activity, property, container );
                            return preference;
                        }
                        case "twitter_user":
                        {
                            final TwitterUserSetting2 preference = TwitterUserSetting2.fromContainer( activity, property, container );
                            if (preference == null)
                                return null;

                            return preference;
                        }
                        case "radiostation":
                        {
                            final RadioStationPreference preference = RadioStationPreference.create( activity, container );
                            
                            return preference;
                        }
                        case "jalvazo_geo_city":
                        {
                            final JalvaZoCityWidgetPreference preference = new JalvaZoCityWidgetPreference( activity );
                            return preference;
                        }
                        case "calendar":
                        {
                            final CalendarPreference preference = CalendarPreference.create( activity, account, deviceId, propertyKey, property, container );
                            return preference;
                        }
                        // An object property with no class and one with an unknown class both
                        // return null; only the logged message differs.
                        case "NULL": {
                            Logger.warn( "AbstractWidgetConfigurationAdapter", "addPreference() class not provided for object preference with id: " + propertyKey );
                            return null;
                        }
                        case "UNKNOWN":
                        default:
                        {
                            Logger.warn( "AbstractWidgetConfigurationAdapter", "addPreference() unhandled class for object preference with id: " + propertyKey );
                            return null;
                        }
                    }
                }
                case "string": {
                    final String format = property.getFormat();
                    //noinspection ConstantConditions
                    switch( format ) {
                        case "time": {
                            final TimeWidgetPreference preference = new TimeWidgetPreference( activity );
                            return preference;
                        }
                        case "date":
                        {
                            final DatePreference preference = new DatePreference( activity, property );
                            return preference;
                        }
                        case "timezone":
                        {
                            final TimezonePreference preference = new TimezonePreference( activity );
                            return preference;
                        }
                        case "sound":
                        {
                            final SoundPreference preference = new SoundPreference( activity, property );
                            return preference;
                        }
                        case "city":
                        {
                            final CityWidgetPreference preference = new CityWidgetPreference( activity );
                            return preference;
                        }
                        case "mail_folder":
                        {
                            // Depends on the account and deviceId fields as well as the container;
                            // the factory may return null, which is passed on.
                            final ImapFolderWidgetPreference preference = ImapFolderWidgetPreference.createImapFolderPreference( activity, account, deviceId, property, container );
                            if (preference == null)
                                return null;
                            
                            return preference;
                        }
                        case "stock":
                        {
                            final FinanceSymbolWidgetPreference preference = new FinanceSymbolWidgetPreference( activity );
                            return preference;
                        }
                        case "widget_name":
                        {
                            final WidgetNamePreference preference = new WidgetNamePreference( activity, property );
                            return preference;
                        }
                        case "text":
                        case "NULL":
                        default: {
                            final TextValuePreference preference = new TextValuePreference( activity, property );
                            return preference;
                        }
                    }
                }
                case "array": {
                    // Array properties are dispatched on the item schema's object class, with mail
                    // folders also recognised on the property's own class.
                    final BaseSchema propertyItem = property.getItems();
                    final String itemClass = propertyItem != null ? propertyItem.getObjectClass() : null;
                    
                    if ("mail_folders".equals( objectClass ) || "mail_folders".equals( itemClass )) {
                        final ImapFolderWidgetPreference preference = ImapFolderWidgetPreference.createImapFolderPreference( activity, account, deviceId, property, container );
                        if (preference == null)
                            return null;

                        // The same folder picker used for a single "mail_folder" string is
                        // switched to multi-select for arrays.
                        preference.setMultiSelect( true );
                        return preference;
                    } else if ("appfigures_country".equals( itemClass )) {
                        final AppFiguresCountryWidgetPreference preference = AppFiguresCountryWidgetPreference.create( activity, property, container );
                        if (preference == null)
                            return null;

                        return preference;
                    } else if ("appfigures_product".equals( itemClass )) {
                        final AppFiguresProductWidgetPreference preference = AppFiguresProductWidgetPreference.create( activity, property, container );
                        if (preference == null)
                            return null;

                        return preference;
                    } else if ("appfigures_store".equals( itemClass )) {
                        final AppFiguresStorePreference preference = AppFiguresStorePreference.create( activity, property, container );
                        if (preference == null)
                            return null;

                        return preference;
                    } else {
                        // Arrays of any other item class, or with no item schema, get the generic
                        // array preference.
                        final ArrayValuePreference preference = new ArrayValuePreference( activity );
                        return preference;
                    }
                }
                default: {
                    // Any type besides boolean, integer, object, string and array yields no
                    // preference.
                    Logger.warn( "AbstractWidgetConfigurationAdapter", "addPreference() unexpected WidgetSettingsSchemaProperty type: " + type + " of property '" + propertyKey + "'" );
                    return null;
                }
            }
        }

        // Reached only when the type is "NULL"; the object class then decides, and "web_page" is
        // the one class handled.
        if (!"NULL".equals( objectClass )) {
            //noinspection ConstantConditions
            switch (objectClass) {
                case "web_page":
                {
                    final UrlWebPreference preference = new UrlWebPreference( activity, property );
                    return preference;
                }
                default: {
                    Logger.warn( "AbstractWidgetConfigurationAdapter", String.format( Locale.US, "addPreference() property '%s' type and enum are both null. Class '%s' is not handled. Ignoring.", propertyKey, objectClass ) );
                    return null;
                }
            }
        }
        else
        {
            // A property with no enum, no type and no class produces nothing.
            Logger.warn("AbstractWidgetConfigurationAdapter", "addPreference() property '" + propertyKey + "' type, enum and class are null. Ignoring.");
            return null;
        }
    }

    @NonNull
    protected final AccountVO requireAccount() {
        if (account == null) {
            throw new IllegalStateException( "getAccount() is called when account is not set" );
        }

        return account;
    }

    protected final Activity getActivity2() {
        return activity;
    }

    /**
     * Returns -1L while no device has been selected.
     */
    protected final long getSelectedDeviceId() {
        return deviceId;
    }


    @Override
    public void onItemClick( final AdapterView parent, final View view, final int position, final long id ) {
        final BasePreference preference = (BasePreference)parent.getItemAtPosition( position );
        if (preference != null ) {
            preference.performClick();
        }
    }

    /**
     * Forces a rebuild with the current state under the same guard as the setters; it does not
     * check recycled.
     */
    public final void refreshPreferences() {
        if (account != null && deviceId != -1L) {
            updatePreferences(deviceContainer, preferenceStore, account);
        }
    }

    /**
     * Subclasses fill preferenceStore here; container is nullable because any of the three
     * triggers can fire before a container is set.
     */
    protected abstract void updatePreferences( @Nullable final DeviceAppAndWidgetContainer container, @NonNull final PreferenceGroup2 preferenceStore, @NonNull final AccountVO account );

    /**
     * Drops the container and empties the group; account, deviceId and the list view stay as they
     * are, and setContainer throws from now on.
     */
    public void recycle() {
        recycled = true;
        deviceContainer = null;

        preferenceStore.clearChildren();

    }

    /**
     * Package-private, so only subclasses in this package can construct it; the group and its
     * adapter are created once and live as long as the adapter.
     */
    AbstractWidgetConfigurationAdapter( @NonNull final Activity activity )
    {
        this.activity= activity;
        this.preferenceStore = new PreferenceGroup2( activity );
        this.adapter = new PreferenceAdapter( preferenceStore );
    }

    /**
     * @param account the account
     */
    public void setAccount( final AccountVO account )
    {
        // An equal account, compared by Objects.equals, triggers no rebuild. Setting null
        // stores null and does not rebuild.
        if (!Objects.equals( this.account, account )) {
            this.account = account;
            onAccountSet( account );
        }
    }

    /**
     * @param deviceId the device id
     */
    public void setDeviceId( final long deviceId )
    {
        // Primitive comparison; setting -1L stores the sentinel but onDeviceIdSet then returns
        // without rebuilding, leaving the existing rows in place. For example, setDeviceId(42)
        // with an account already set triggers updatePreferences.
        if (this.deviceId != deviceId) {
            this.deviceId= deviceId;
            onDeviceIdSet( deviceId );
        }
    }

    public final void setListView( @Nullable final ListView listView ) {
        // Rebinding the same list does nothing; a different list gets this adapter and click
        // listener, while the previous list keeps its adapter and listener. Passing null only
        // forgets the reference.
        if (this.listView != listView) {
            if (listView != null) {
                // Skips setAdapter when the list already shows this adapter instance.
                if (listView.getAdapter() != this.adapter) {
                    listView.setAdapter( this.adapter );
                }
                listView.setOnItemClickListener( this );
            }
            this.listView = listView;
        }
    }
    
    /**
     * Gets the device container
     */
    public DeviceAppAndWidgetContainer getContainer() {
        // Null before the first setContainer, after setContainer(null), and after recycle.
        return this.deviceContainer;
    }

    /**
     * Sets the device container
     */
    public void setContainer( @Nullable final DeviceAppAndWidgetContainer container )
    {
        // Throws IllegalStateException once recycle has run, even for null.
        checkNotRecycled();


        if (container == null) {
            // Clearing fires the hook only when a container was set, so repeated nulls cause no
            // repeated rebuilds.
            if (this.deviceContainer != null) {
                this.deviceContainer = null;
                onContainerSet( null );
            }
        } else {
            // Compared by equals, so an equal but different instance is not stored; the old
            // instance stays and no rules or rebuild run.
            if (!container.equals( this.deviceContainer )) {
                this.deviceContainer = container;
                onContainerSet( container );
            }
        }
    }
}
