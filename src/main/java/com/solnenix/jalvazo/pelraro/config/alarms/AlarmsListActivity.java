/*
 * Shows a sorted list of alarm entries for a device widget and lets the user arm, add, edit or
 * bulk-delete them. Entries come from the widget preference data or, failing that, from a list in
 * the launch intent. onCreate loads them once and hands the same list object to the adapter. Every
 * change (a switch toggle, an editor result or a deletion) goes through persistEntries, which
 * saves the settings through the base class and sets this activity's result to the current list.
 * Adding and editing happen in a separate activity, whose returned list replaces the current one
 * in onActivityResult.
 */
package com.solnenix.jalvazo.pelraro.config.alarms;

import util.Logger;
import app.util.TimeUtils;

import locale.LocaleProvider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.ui.widget.ObjectListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class implements the UI for the Alarms widget.
 */
public class AlarmsListActivity extends BaseAlarmsActivity
{
    /**
     * Sorted entries backing the list; list view positions equal indexes here because the only
     * footer is added after the items.
     */
    private List<AlarmEntry> alarmEntries;
    private AlarmEntryAdapter adapter;

    /**
     * Builds a launch intent that carries the entry list itself, not preference data, under the
     * same extra key; loadEntries reads it back only when no preference data is present.
     */
    public static Intent createIntent(Activity activity, List<AlarmEntry> entries, long deviceId)
    {
        Intent intent = new Intent(activity, AlarmsListActivity.class);
        intent.putExtra(BaseAlarmsActivity.PREFERENCE_DATA_EXTRA, new ArrayList<>(entries));
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        return intent;
    }

    /**
     * Preference data wins, and its stored settings are decoded by the codec; otherwise the
     * intent's list is used, or an empty list when that extra is absent. The result is sorted by
     * the entries' natural order.
     */
    private void loadEntries()
    {
        ActivityWidgetPreference.ActivityPreferenceData preferenceData = getPreferenceData();
        if (preferenceData != null)
        {
            alarmEntries = BaseAlarmsActivity.AlarmEntryCodec.parseEntries(preferenceData);
        }
        else
        {
            ArrayList<AlarmEntry> entries = getIntent().getParcelableArrayListExtra(PREFERENCE_DATA_EXTRA);
            alarmEntries = entries != null ? entries : Collections.<AlarmEntry>emptyList();
        }
        Collections.sort(alarmEntries);
    }

    /**
     * Unlike createIntent, this passes the preference data, so the list is decoded from widget
     * settings, and it starts the activity directly.
     */
    public static void start(Activity activity, ActivityWidgetPreference.ActivityPreferenceData preferenceData, long deviceId)
    {
        Intent intent = new Intent(activity, AlarmsListActivity.class);
        intent.putExtra(PREFERENCE_DATA_EXTRA, preferenceData);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        activity.startActivity(intent);
    }

    /**
     * Opens the add/edit screen with the full list so it can return an updated one; it does
     * nothing until loadEntries has set the list. edit is true for a tapped row and false for the
     * add button's new entry.
     */
    private void openEditor(AlarmEntry entry, boolean edit)
    {
        ActivityWidgetPreference.ActivityPreferenceData preferenceData = getPreferenceData();
        if (alarmEntries != null)
        {
            AlarmsAddOrEditActivity.launch(this, getLocalDeviceId(), edit, alarmEntries, preferenceData, entry);
        }
    }

    @Override
    public String getGAScreenName()
    {
        return "Alarms List";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 231 is handled. The returned list is sorted,
        // swapped into both the field and the adapter, and persisted; a missing list becomes an
        // empty one.
        if (requestCode == 231 && resultCode == Activity.RESULT_OK)
        {
            List<AlarmEntry> alarmEntries = data.getParcelableArrayListExtra("AlarmsAddOrEditActivity.EXTRA_ENTRIES");
            alarmEntries = alarmEntries != null ? alarmEntries : Collections.<AlarmEntry>emptyList();
            Collections.sort(alarmEntries);
            adapter.clear();
            this.alarmEntries = alarmEntries;
            adapter.setItems(alarmEntries);
            persistEntries(this.alarmEntries);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alarms_base_activity);
        loadEntries();
        final ListView listView = (ListView)findViewById(android.R.id.list);
        final View footerView = View.inflate(this, R.layout.list_view_footer, null);
        // The footer is not selectable, so item clicks and checked positions refer only to
        // entries.
        listView.addFooterView(footerView, null, false);
        listView.setEmptyView(findViewById(R.id.empty));

        // Toggling a row's switch updates that entry in place, found by equality, and saves the
        // whole list.
        adapter = new AlarmEntryAdapter(this, alarmEntries, new AlarmEntryAdapter.ArmedListener()
        {
            @Override
            public void onArmedChanged(boolean isChecked, AlarmEntry entry)
            {

                int indexOf = alarmEntries.indexOf(entry);
                entry.setArmed(isChecked);
                alarmEntries.set(indexOf, entry);
                persistEntries(alarmEntries);
            }
        });

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position is used directly as the list index, since no header precedes the
                // entries.
                AlarmEntry entry = alarmEntries.get(position);
                openEditor(entry, true);
            }
        });
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
        {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                getMenuInflater().inflate(R.menu.alarms_list_edit_actionmode, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.action_edit_alarm_actionitem_remove:
                        // The array can hold keys whose value is false, so each key is tested
                        // before its entry is collected; with rows 0 and 2 checked, two entries
                        // are queued for deletion.
                        SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
                        List<AlarmEntry> itemsToDelete = new ArrayList<>();
                        for (int i = 0; i < checkedItemPositions.size(); i++)
                        {
                            int key = checkedItemPositions.keyAt(i);
                            if (checkedItemPositions.get(key))
                            {
                                AlarmEntry alarmEntry = alarmEntries.get(key);
                                if (alarmEntry != null)
                                {
                                    itemsToDelete.add(alarmEntry);
                                }
                            }
                        }
                        // Removal is by equality against the collected entries; the adapter and
                        // stored settings are then refreshed and the action mode closed.
                        alarmEntries.removeAll(itemsToDelete);
                        adapter.setItems(alarmEntries);
                        persistEntries(alarmEntries);
                        mode.finish();
                        return true;
                    default:
                        Logger.warn("AlarmsListActivity", "Unhandled action item with id: " + item.getItemId());
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {

            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                // Returning false leaves the menu built in onCreateActionMode unchanged.
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
            {
                // The title is just the checked count, formatted in the app locale, so three
                // selected rows give "3".
                mode.setTitle(String.format(LocaleProvider.getLocale(), "%d", listView.getCheckedItemCount()));
            }
        });
        findViewById(R.id.add_alarm_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openEditor(new AlarmEntry(), false);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onSettingsUpdated()
    {
        Logger.debug("AlarmsListActivity", "Updated settings for widget");
    }

    /**
     * Runs the base save, then sets the result to a copy of the alarmEntries field, not of the
     * argument, so the caller receives the current list.
     */
    @Override
    void persistEntries(List entries)
    {
        super.persistEntries(entries);
        if (alarmEntries != null)
        {
            Intent resultData = new Intent(this, getClass());
            resultData.putParcelableArrayListExtra(BaseAlarmsActivity.PREFERENCE_DATA_EXTRA, new ArrayList<>(alarmEntries));
            setResult(RESULT_OK, resultData);
        }
    }

    /**
     * Renders each entry as its time, its days and an armed switch, and reports switch changes to
     * the ArmedListener.
     */
    private static class AlarmEntryAdapter extends ObjectListAdapter
    {

        private ArmedListener listener;

        AlarmEntryAdapter(Context context, List<AlarmEntry> items, ArmedListener listener)
        {
            super(context, items);
            this.listener = listener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Rows are recycled: a new view gets a holder created and stored as its tag, while a
            // reused view gets its holder back from the tag.
            if (convertView == null)
            {
                convertView = getInflater().inflate(R.layout.alarm_list_entry, parent, false);
                holder = new AlarmEntryAdapter.ViewHolder();
                holder.timeView = convertView.findViewById(R.id.time);
                holder.daysView = convertView.findViewById(R.id.days);
                holder.armedSwitch = convertView.findViewById(R.id.arm_switch);
                convertView.setTag(holder);
            }
            else
            {
                holder = (AlarmEntryAdapter.ViewHolder) convertView.getTag();
            }
            Context context = getContext();
            final AlarmEntry entry = (AlarmEntry) getItem(position);
            String time = TimeUtils.formatStoredTime(entry.getTime());
            String days = TimeUtils.formatDays(entry.getDaysOfWeek(), context);
            holder.timeView.setText(time);
            // An empty days string is shown as the everyday label instead.
            holder.daysView.setText(days.isEmpty() ? context.getText(R.string.alarms_everyday) : days);
            // The listener is replaced before setChecked so that a recycled switch reports to this
            // row's entry, not to the one it showed before.
            holder.armedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    listener.onArmedChanged(isChecked, entry);
                }
            });
            holder.armedSwitch.setChecked(entry.isArmed());
            // Skips the toggle animation so a recycled switch shows its new state at once.
            holder.armedSwitch.jumpDrawablesToCurrentState();

            return convertView;
        }

        interface ArmedListener
        {
            void onArmedChanged(boolean isChecked, AlarmEntry alarmEntry);
        }

        /**
         * Caches a row's subviews so getView does not look them up again on reuse.
         */
        private static final class ViewHolder
        {
            TextView timeView;
            TextView daysView;
            SwitchCompat armedSwitch;
        }
    }
}
