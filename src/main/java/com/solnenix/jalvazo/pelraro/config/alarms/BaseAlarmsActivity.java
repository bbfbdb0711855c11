/*
 * Shared base for the alarm screens. It reads widget preference data from the launch intent,
 * refreshes it on each new intent, and writes alarm entries back into that widget's settings.
 * persistEntries stores the encoded entries under the preference label and hands the widget to
 * WidgetManagerService. When the service broadcasts that the update finished, the receiver calls
 * the subclass's onSettingsUpdated. The receiver is registered with LocalBroadcastManager in
 * onCreate and unregistered in onDestroy, so callbacks arrive only in between.
 */
package com.solnenix.jalvazo.pelraro.config.alarms;

import util.Logger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.services.WidgetManagerService;
import com.solnenix.jalvazo.ui.BaseDeviceActivity;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public abstract class BaseAlarmsActivity extends BaseDeviceActivity
{
    /**
     * One key serves the intent extra and the saved state entry, and the subclass also uses it for
     * its result list.
     */
    protected static final String PREFERENCE_DATA_EXTRA = "AlarmsListActivity.EXTRA_DATA";
    private LocalBroadcastManager settingsManager;
    private SettingsUpdateReceiver receiver = new SettingsUpdateReceiver();

    private ActivityWidgetPreference.ActivityPreferenceData preferenceData;

    /**
     * Null when the intent lacks the extra; getPreferenceData then returns null and persistEntries
     * only logs.
     */
    protected void handleIntent(Intent intent)
    {
        preferenceData = intent.getParcelableExtra(PREFERENCE_DATA_EXTRA);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Preference data is read inside onCreate, so a subclass has it once its own onCreate has
        // called super.
        handleIntent(getIntent());
        settingsManager = LocalBroadcastManager.getInstance(this);
        settingsManager.registerReceiver(receiver, receiver.filter);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        settingsManager.unregisterReceiver(receiver);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent whose data was just read.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
    {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putParcelable(PREFERENCE_DATA_EXTRA, preferenceData);
    }

    protected abstract void onSettingsUpdated();

    protected final ActivityWidgetPreference.ActivityPreferenceData getPreferenceData()
    {
        return preferenceData;
    }

    /**
     * Saving needs an account, a device and preference data; if any is missing, it only logs a
     * warning.
     */
    void persistEntries(List entries)
    {
        AccountVO accountVO = getAccountVO();
        DeviceVO deviceVO = getDevice();
        if (accountVO == null || deviceVO == null || preferenceData == null)
        {
            Logger.warn("BaseAlarmsActivity", "Failed to update settings for widget");

        }
        else
        {
            DeviceAppWidget appContainer = preferenceData.widgetContainer.widget;
            // The old value under the label is removed and replaced by the encoded list; the raw
            // Map cast is what lets the list be put into the settings map.
            appContainer.getSettings().remove(preferenceData.label);
            List<Map> settingsList = AlarmEntryCodec.toSettingsList(entries);
            ((Map) appContainer.getSettings()).put(preferenceData.label, settingsList);
            // The whole widget container, not only the alarm list, goes to the service for this
            // device.
            WidgetManagerService.sendAlarmsSettings(this, accountVO, deviceVO.id, appContainer);
        }
    }

    /**
     * Converts alarm entries to and from the maps stored in the widget settings.
     */
    abstract static class AlarmEntryCodec
    {
        /**
         * Reads the list stored under the label. A missing value gives an empty list, and a map
         * that fails to convert is skipped after its stack trace is printed, so the result can be
         * shorter than the stored list.
         */
        static List<AlarmEntry> parseEntries(ActivityWidgetPreference.ActivityPreferenceData preferenceData)
        {
            List<AlarmEntry> alarmEntries = new ArrayList<>();
            List<Map> widgetSettings = (List<Map>) preferenceData.widgetContainer.widget.getSettings().get(preferenceData.label);
            if (widgetSettings != null)
            {
                for (Map setting : widgetSettings)
                {
                    try
                    {
                        alarmEntries.add(GsonSerializableUtils.mapToSerializable(setting, AlarmEntry.class));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return alarmEntries;
        }

        /**
         * Encodes each entry to a map in the same order, the inverse of parseEntries.
         */
        static List<Map> toSettingsList(List<AlarmEntry> entries)
        {
            List<Map> settings = new ArrayList<>();
            for (AlarmEntry entry : entries)
            {
                settings.add(GsonSerializableUtils.serializableToMap(entry));
            }
            return settings;
        }
    }

    private final class SettingsUpdateReceiver extends BroadcastReceiver
    {
        private final String logTag = "WidgetSettingsUpdateReceiver";
        final IntentFilter filter;

        SettingsUpdateReceiver()
        {
            super();
            filter = new IntentFilter();
            filter.addAction("com.solnenix.jalvazo.services.ACTION_UPDATE_ALARMS_SETTINGS_FINISHED");
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // An exception extra marks a failed update and is checked before the action, so
            // onSettingsUpdated runs only when no exception came back.
            Exception e = (Exception)intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");
            if (e != null)
            {
                Logger.warn(logTag, "Failed to update widget settings wit exception" +
                        e.getLocalizedMessage());
            }
            else if (intent.getAction() != null)
            {
                switch (intent.getAction())
                {
                    case "com.solnenix.jalvazo.services.ACTION_UPDATE_ALARMS_SETTINGS_FINISHED":
                        onSettingsUpdated();
                        Logger.debug(logTag, "Succesfully updated sttings for widget");
                        break;
                    default:
                        Logger.warn(logTag, "onReceive() unhandled action: " + intent.getAction());
                        break;
                }


            }
        }
    }
}
