/*
 * Lets the user create or edit one schedule entry by choosing a widget, a time and a set of week
 * days. Tapping one of three rows opens a picker dialog whose target is this fragment. The
 * dialog's result comes back through onActivityResult into handleResult, which updates both the
 * on-screen text and the editable entry. Once the entry has an id it counts as being edited, and
 * each picker result is saved at once through ScheduleModeService; a new entry is sent only when
 * the add menu action is chosen. The service reports completion by local broadcast, which the
 * inner receiver turns into an error display or navigation up.
 */
package com.solnenix.jalvazo.ui.device.widgets.schedule;

import app.dialog.DeleteEntryDialog;
import app.dialog.TimePickerScheduleDialog;
import app.dialog.WeekDaySelectionDialog;
import app.dialog.WidgetPickerDialog;
import util.Logger;
import app.util.TimeUtils;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.device.ScheduleEntry;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.model.schedule.ScheduleEntryEditable;
import com.solnenix.jalvazo.services.ScheduleModeService;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.device.widgets.ScheduleEntryInfo;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;

public class AddScheduleEntryFragment extends BaseScheduleFragment implements View.OnClickListener {

    /**
     * Keys for the saved instance state; onSaveInstanceState writes these three values and
     * restoreState reads them back.
     */
    private static final String EXTRA_SCHEDULE_ENTRY_INFO = "AddScheduleEntryFragment.EXTRA_SCHEDULE_ENTRY_INFO";

    private static final String EXTRA_LAST_TODAY_ENTRY_TIME = "AddScheduleEntryFragment.EXTRA_LAST_TODAY_ENTRY_TIME";

    private static final String EXTRA_CURRENT_SELECTED_DAY = "AddActivationFragment.EXTRA_CURRENT_SELECTED_DAY";

    private static final String WIDGET_PICKER_DIALOG_FRAGMENT_TAG = "AddScheduleEntryFragment.WIDGET_PICKER";

    private static final String TIME_PICKER_FRAGMENT_TAG = "AddScheduleEntryFragment.TIME_PICKER";

    private static final String DAYS_PICKER_FRAGMENT_TAG = "AddScheduleEntryFragment.DAYS_PICKER";

    private static final String DELETE_DIALOG_FRAGMENT_TAG = "AddScheduleEntryFragment.DELETE_DIALOG";

    /**
     * Request codes given to each dialog as its target request code; handleResult switches on them
     * to tell the results apart.
     */
    public static final int REQUEST_CODE_WIDGET_PICK = 0;

    public static final int REQUEST_CODE_TIME_PICK = 1;

    public static final int REQUEST_CODE_WEEK_DAY_PICK = 2;

    public static final int REQUEST_CODE_DELETE = 3;

    private final ScheduleModeReceiver receiver = new ScheduleModeReceiver();

    private LocalBroadcastManager broadcaster;

    private TextView nameText;

    private TextView timeText;

    private TextView daysText;

    private ScheduleEntryEditable entry;

    /**
     * The day being viewed, read from the host intent with a default of 0. Deleting "for one day"
     * removes this value from the entry's day list.
     */
    private int selectedDay = 0;

    /**
     * Stored time of the last entry today. When it is non-empty, refreshViews proposes a time 30
     * minutes after it, and it is also passed to the time picker.
     */
    private String lastTodayEntryTime;

    /**
     * Used as the analytics event category. The strings are fixed English, unlike
     * getActionBarTitle, which reads resources.
     */
    private String getTitle() {
        if (isEditing()) {
            return "Edit Schedule Entry";
        } else {
            return "New Schedule Entry";
        }
    }

    private String getActionBarTitle() {
        return entry.getId() == null ? getString(R.string.schedule_entry_new_title)
                : getString(R.string.schedule_entry_edit_title);
    }

    /**
     * Runs only for RESULT_OK results. Each case reads the extra under the key its dialog writes;
     * a missing value leaves the entry and the text as they were.
     */
    private void handleResult(int requestCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WIDGET_PICK: {
                ScheduleEntryInfo info = data.getParcelableExtra("WidgetPickerDialog.EXTRA_SELECTED_WIDGET");
                if (info != null) {
                    nameText.setText(info.getTitle());
                    entry.setWidgetId(info.getWidgetId());
                }
                break;
            }
            case REQUEST_CODE_WEEK_DAY_PICK: {
                ArrayList<Integer> daysArray = data.getIntegerArrayListExtra("WeekDaySelectionDialog.EXTRA_SELECTED_WEEK_DAYS");
                // An empty selection is ignored, so the entry keeps its previous days rather than
                // ending up with none.
                if (daysArray != null && !daysArray.isEmpty()) {
                    String daysString = TimeUtils.formatDays(daysArray, getHostActivity());
                    daysText.setText(daysString);
                    entry.setDays(daysArray);
                }
                break;
            }
            case REQUEST_CODE_TIME_PICK: {
                Date date = (Date) data.getSerializableExtra("TimePickerDialogSchedule.EXTRA_SELECTED_TIME");
                if (date != null) {
                    String formattedTime = TimeUtils.formatDisplayTime(date);
                    timeText.setText(formattedTime);
                    // The screen shows the display format, while the entry keeps the storage
                    // format that formatStoredTime and the service expect.
                    String storageTime = TimeUtils.toStorageTime(date);
                    entry.setTime(storageTime);
                }
                break;
            }
            // A true result deletes the entry for all days. Otherwise the viewed day is dropped
            // and the rest is sent. The cast to Integer makes remove take a value, not an index:
            // with days [1,3,5] and selectedDay 3, the list becomes [1,5], whereas remove(3) would
            // have meant index 3.
            case REQUEST_CODE_DELETE: {
                if (data.getBooleanExtra("DeleteEntryDialog.EXTRA_ALERT_RESULT", false)) {
                    AnalyticsUtils.trackEvent(AnalyticsUtils.getTracker(getHostActivity()),
                            "Schedule", "Delete for all days");
                    deleteAllEntries();
                } else {
                    AnalyticsUtils.trackEvent(AnalyticsUtils.getTracker(getHostActivity()),
                            "Schedule", "Delete for one day");
                    entry.getDays().remove((Integer) selectedDay);
                    deleteEntry();
                }
            }
            default: {
                break;
            }
        }
        // Changes to an existing entry are persisted right away. Delete is excluded because it has
        // already sent its own request.
        if (isEditing() && requestCode != REQUEST_CODE_DELETE) {
            saveEntry();
        }
    }

    /**
     * Having an id is the only test for edit mode. It also drives menu visibility, the titles and
     * auto-saving.
     */
    private boolean isEditing() {
        return entry.getId() != null;
    }

    /**
     * Saved values take priority: onCreate assigns the intent's values only when there is no saved
     * state.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            entry = savedInstanceState.getParcelable(EXTRA_SCHEDULE_ENTRY_INFO);
            lastTodayEntryTime = savedInstanceState.getString(EXTRA_LAST_TODAY_ENTRY_TIME);
            selectedDay = savedInstanceState.getInt(EXTRA_CURRENT_SELECTED_DAY);
        }
    }

    /**
     * Setting the target fragment and request code routes the dialog's result back to this
     * fragment's onActivityResult under that code.
     */
    private void showPickerDialog(DialogFragment dialog, int requestCode, String dialogTag) {
        dialog.setTargetFragment(this, requestCode);
        dialog.show(getHostActivity().getFragmentManager(), dialogTag);
    }

    /**
     * The editable entry is wrapped in a ScheduleEntry for the service. If the activity, device or
     * account is null, nothing is sent and nothing is reported. addEntry, deleteAllEntries and
     * deleteEntry follow the same pattern.
     */
    private void saveEntry() {
        AccountVO account = getAccount();
        DeviceVO device = getDevice();
        BaseActivity activity = getHostActivity();
        ScheduleEntry scheduleEntry = new ScheduleEntry(entry);
        if (activity != null && device != null && account != null) {
            ScheduleModeService.updateEntry(activity, account, device, scheduleEntry);
        }
    }

    private void addEntry() {
        AccountVO account = getAccount();
        DeviceVO device = getDevice();
        BaseActivity activity = getHostActivity();
        ScheduleEntry scheduleEntry = new ScheduleEntry(entry);
        if (activity != null && device != null && account != null) {
            ScheduleModeService.addEntry(activity, account, device, scheduleEntry);
        }
    }

    /**
     * Called from onViewCreated, so it runs each time the view is built. lastTodayEntryTime must
     * be non-null here; if it is non-empty, the entry's time is replaced with that time plus 30
     * minutes.
     */
    private void refreshViews() {
        nameText.setText(entry.getEntryInfo().getTitle());
        if (!lastTodayEntryTime.isEmpty()) {
            String today = TimeUtils.addMinutes(lastTodayEntryTime, 30);
            entry.setTime(today);
        }
        timeText.setText(TimeUtils.formatStoredTime(entry.getTime()));
        String daysString = TimeUtils.formatDays(entry.getDays(), getHostActivity());
        daysText.setText(daysString);
        // Switches the base fragment from its loading state to the content inflated in
        // addContentView.
        showContent();
    }

    private void deleteAllEntries() {
        AccountVO account = getAccount();
        DeviceVO device = getDevice();
        BaseActivity activity = getHostActivity();
        ScheduleEntry scheduleEntry = new ScheduleEntry(entry);
        if (activity != null && device != null && account != null) {
            ScheduleModeService.deleteAllEntries(activity, account, device, scheduleEntry);
        }
    }

    private void deleteEntry() {
        AccountVO account = getAccount();
        DeviceVO device = getDevice();
        BaseActivity activity = getHostActivity();
        ScheduleEntry scheduleEntry = new ScheduleEntry(entry);
        if (activity != null && device != null && account != null) {
            ScheduleModeService.deleteEntry(activity, account, device, scheduleEntry);
        }
    }

    /**
     * Builds the detail form inside the container supplied by the base class and wires all three
     * rows to onClick.
     */
    @Override
    protected void addContentView(LayoutInflater inflater, ViewGroup container, View contentView) {
        View detailFragment = inflater.inflate(R.layout.fragment_add_schedule_entry_detail, null, false);
        detailFragment.findViewById(R.id.select_app).setOnClickListener(this);
        detailFragment.findViewById(R.id.time_picker).setOnClickListener(this);
        detailFragment.findViewById(R.id.week_days).setOnClickListener(this);
        nameText = (TextView) detailFragment.findViewById(R.id.text_app_name);
        timeText = (TextView) detailFragment.findViewById(R.id.text_time_picker);
        daysText = (TextView) detailFragment.findViewById(R.id.text_week_days);
        selectedDay = getHostActivity().getIntent().getIntExtra(
                "com.jalvaZo.AddActivationActivity.EXTRA_CURRENT_SELECTED_DAY", 0);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called and the add
        // and delete actions never appear.
        setHasOptionsMenu(true);
        container.addView(detailFragment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled dialogs return another result code and are ignored.
        if (resultCode == Activity.RESULT_OK) {
            handleResult(requestCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.select_app: {
                AnalyticsUtils.trackEvent(AnalyticsUtils.getTracker(getHostActivity()), getTitle(), "Select App Tapped");
                // The widget picker receives the current widget id and the list from getEntries.
                showPickerDialog(WidgetPickerDialog.newInstance(
                        entry.getWidgetId(), getEntries()), REQUEST_CODE_WIDGET_PICK, WIDGET_PICKER_DIALOG_FRAGMENT_TAG);
                break;
            }
            case R.id.week_days: {
                AnalyticsUtils.trackEvent(AnalyticsUtils.getTracker(getHostActivity()), getTitle(), "Repeat Tapped");
                // A copy is passed so the dialog cannot change the entry's own day list.
                showPickerDialog(WeekDaySelectionDialog.newInstance(new ArrayList<>(entry.getDays())),
                        REQUEST_CODE_WEEK_DAY_PICK, DAYS_PICKER_FRAGMENT_TAG);
                break;
            }
            case R.id.time_picker: {
                AnalyticsUtils.trackEvent(AnalyticsUtils.getTracker(getHostActivity()), getTitle(), "Time Changed");
                // The picker gets the current time along with the last time today.
                showPickerDialog(TimePickerScheduleDialog.newInstance(entry.getTime(), lastTodayEntryTime),
                        REQUEST_CODE_TIME_PICK, TIME_PICKER_FRAGMENT_TAG);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreState(savedInstanceState);
        String lastTodayEntryTime = getHostActivity().getIntent().getStringExtra(
                "com.jalvazo.AddScheduleEntryActivity.EXTRA_LAST_TODAY_ENTRY_TIME ");
        ScheduleEntryEditable entry = getHostActivity().getIntent().getParcelableExtra(
                "com.jalvazo.AddScheduleEntryActivity.EXTRA_SCHEDULE_ENTRY");
        if (entry == null) {
            throw new InvalidParameterException("You must pass EntryEditableInfo to this fragment");
        }
        if (savedInstanceState == null) {
            this.entry = entry;
            this.lastTodayEntryTime = lastTodayEntryTime;
        }
        broadcaster = LocalBroadcastManager.getInstance(getActivity());
        broadcaster.registerReceiver(receiver, receiver.filter);
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getActionBarTitle());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.add_schedule_entry, menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        broadcaster.unregisterReceiver(receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add: {
                AnalyticsUtils.trackEvent(AnalyticsUtils.getTracker(getHostActivity()), getTitle(), "Add Tapped");
                addEntry();
                break;
            }
            case R.id.action_delete: {
                AnalyticsUtils.trackEvent(AnalyticsUtils.getTracker(getHostActivity()), getTitle(),
                        "Delete From Schedule Tapped");
                // The cast requires getDays to return an ArrayList at runtime; any other List type
                // throws ClassCastException.
                showPickerDialog(DeleteEntryDialog.newInstance((ArrayList<Integer>) entry.getDays(), selectedDay),
                        REQUEST_CODE_DELETE, DELETE_DIALOG_FRAGMENT_TAG);
                break;
            }
            default: {
                break;
            }
        }
        // Handled items still go on to the base class, and its return value is used.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Exactly one of add and delete is shown: add for a new entry, delete for one with an id.
        menu.findItem(R.id.action_add).setVisible(!isEditing());
        menu.findItem(R.id.action_delete).setVisible(isEditing());
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_SCHEDULE_ENTRY_INFO, entry);
        outState.putString(EXTRA_LAST_TODAY_ENTRY_TIME, lastTodayEntryTime);
        outState.putInt(EXTRA_CURRENT_SELECTED_DAY, selectedDay);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshViews();
    }

    /**
     * Listens for the four completion actions from ScheduleModeService. The filter is built in the
     * constructor so onCreate can register it right away.
     */
    private final class ScheduleModeReceiver extends BroadcastReceiver {

        private final String receiverTag = "ScheduleModeServiceReceiver";

        final IntentFilter filter;

        ScheduleModeReceiver() {
            filter = new IntentFilter();
            filter.addAction("com.solnenix.jalvazo.services.ACTION_ENTRY_ADD_FINISHED");
            filter.addAction("com.solnenix.jalvazo.services.ACTION_ENTRY_UPDATE_FINISHED");
            filter.addAction("com.solnenix.jalvazo.services.ACTION_ENTRY_DELETE_FINISHED");
            filter.addAction("com.solnenix.jalvazo.services.ACTION_ENTRY_DELETE_ALL_FINISHED");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // An exception carried by any completion is shown first, and the action's own handling
            // still runs afterwards.
            Exception exception = (Exception) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");
            if (exception != null) {
                showError(exception);
            }
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    // Add, delete and delete-all all end this screen by navigating up to the
                    // parent.
                    case "com.solnenix.jalvazo.services.ACTION_ENTRY_ADD_FINISHED": {
                        Logger.debug(receiverTag, intent.getAction());
                        showContent();
                        getBaseActivity().navigateUp();
                        break;
                    }
                    case "com.solnenix.jalvazo.services.ACTION_ENTRY_DELETE_ALL_FINISHED": {
                        Logger.debug(receiverTag, intent.getAction());
                        showContent();
                        getBaseActivity().navigateUp();
                        break;
                    }
                    case "com.solnenix.jalvazo.services.ACTION_ENTRY_DELETE_FINISHED": {
                        Logger.debug(receiverTag, intent.getAction());
                        showContent();
                        getBaseActivity().navigateUp();
                        break;
                    }
                    // After an update the fragment only returns to content and stays open, because
                    // an edit is saved after each picker change.
                    case "com.solnenix.jalvazo.services.ACTION_ENTRY_UPDATE_FINISHED": {
                        Logger.debug(receiverTag, intent.getAction());
                        showContent();
                        if (isEditing()) {
                            Logger.debug(receiverTag, intent.getAction());
                            showContent();
                            if (!isEditing()) {
                                AddScheduleEntryFragment.this.getBaseActivity().navigateUp();
                            }
                        }
                        break;
                    }
                    // Reached only by actions outside the filter; they are logged and otherwise
                    // ignored.
                    default: {
                        Logger.warning(receiverTag, "onReceive() unhandled action: " + intent.getAction());
                        break;
                    }
                }
            }
        }
    }
}
