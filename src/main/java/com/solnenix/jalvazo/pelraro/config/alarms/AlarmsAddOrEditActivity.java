/*
 * A screen for creating or editing one alarm within a list of alarms passed in by the caller. On a
 * fresh start it finds the index of the entry being managed, appending the entry first when
 * adding. Each control changes that entry, updates its label, and calls saveEntry. saveEntry
 * writes the entry back into the list at that index and persists the whole list. On back or delete
 * the updated list is returned as the activity result, and the entry, list, mode and index are
 * kept across recreation through the saved-instance bundle.
 */
package com.solnenix.jalvazo.pelraro.config.alarms;

import util.Logger;
import app.util.TimeUtils;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.pelraro.config.preference.SoundPreference;
import com.solnenix.jalvazo.ui.widget.typeface.FontCheckedTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlarmsAddOrEditActivity extends BaseAlarmsActivity implements View.OnClickListener,
        BasePreference.DialogPreference2.EditorListener {


    /**
     * True when an existing alarm is being changed and false when a new one is being added. It
     * picks the title, the screen name and how the index is found.
     */
    private boolean mIsEditing;
    /**
     * The full list of alarms; every edit is persisted and returned as this whole list.
     */
    private List<AlarmEntry> mEntries;
    private AlarmEntry mManagedEntry;
    /**
     * Position of mManagedEntry in mEntries. It is set once on a fresh start and restored from the
     * bundle after that, and saveEntry and deleteEntry both depend on it.
     */
    private int mManagedEntryIndex;
    private TextView mTime;
    private TextView mDays;
    private TextView mSound;
    private FontCheckedTextView mRadio;
    private FontCheckedTextView mSnooze;

    /**
     * Passes everything as extras and starts for a result with request code 231. The caller reads
     * the updated list from the result.
     */
    static void launch(Activity activity, long deviceId, boolean isEditing,
                       List<AlarmEntry> alarmEntries,
                       ActivityWidgetPreference.ActivityPreferenceData preferenceData,
                       AlarmEntry managedEntry) {
        Intent intent = new Intent(activity, AlarmsAddOrEditActivity.class);

        intent.putExtra("AlarmsListActivity.EXTRA_DATA", preferenceData);
        intent.putExtra("com.solnenix.jalvazo.extras.EXTRA_DEVICE_ID", deviceId);
        intent.putExtra("AlarmsAddOrEditActivity.EXTRA_IS_EDITING", isEditing);
        intent.putExtra("AlarmsAddOrEditActivity.EXTRA_ENTRY", managedEntry);
        // Copied into an ArrayList because the Parcelable list extra needs that type.
        intent.putParcelableArrayListExtra("AlarmsAddOrEditActivity.EXTRA_ENTRIES", new ArrayList<>(alarmEntries));

        activity.startActivityForResult(intent, 231);
    }

    /**
     * Does nothing if no entry came in. Otherwise it fills every label and toggle from the entry
     * and sets the title from the mode.
     */
    private void populateFields() {
        if (mManagedEntry != null) {
            String time = TimeUtils.formatStoredTime(mManagedEntry.getTime());
            mTime.setText(time);
            updateDaysText();
            mSound.setText(mManagedEntry.getSound());
            mRadio.setChecked(mManagedEntry.isWithRadio());
            mSnooze.setChecked(mManagedEntry.isSnooze());
            setTitle(getString(mIsEditing ? R.string.alarm_edit_title : R.string.alarm_add_title));
        }
    }

    /**
     * Removes the managed position, persists, then leaves through onBackPressed so the shortened
     * list is still returned as the result.
     */
    private void deleteEntry() {
        mEntries.remove(mManagedEntryIndex);
        persistEntries(mEntries);
        onBackPressed();
    }

    /**
     * Stores the list edited in the days dialog, which becomes the entry's own list, and then
     * saves right away.
     */
    private void onDaysSelected(List<Integer> daysOfWeek, DialogInterface dialog, int which) {
        mManagedEntry.setDaysOfWeek(daysOfWeek);
        updateDaysText();
        saveEntry();
    }

    /**
     * Builds today's date with the picked hour and minute; seconds come from the current clock.
     * For example, hourOfDay 7 and minute 30 give 07:30:xx. That Date is formatted once for
     * storage and once for display.
     */
    private void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        Date setTime = calendar.getTime();
        String displayTime = TimeUtils.formatDisplayTime(setTime);

        mManagedEntry.setTime(TimeUtils.formatTime(setTime));
        mTime.setText(displayTime);
        saveEntry();
    }

    /**
     * When TimeUtils returns an empty string, which happens when no days are selected, the label
     * shows the "never repeats" text instead.
     */
    private void updateDaysText() {
        String daysString = TimeUtils.formatDays(mManagedEntry.getDaysOfWeek(), this);
        mDays.setText(daysString.isEmpty() ? getString(R.string.alarm_repeat_never) : daysString);
    }

    private void showDaysDialog() {
        Map<Integer, String> allDayNames = TimeUtils.getWeekDays();
        // A copy, so ticking boxes and then pressing Cancel leaves the entry's own list unchanged.
        List<Integer> selectedDays = new ArrayList<>(mManagedEntry.getDaysOfWeek());
        List<Integer> dayValues = new ArrayList<>();
        List<String> daysLabels = new ArrayList<>();

        // Splits the day map into two lists kept in the same order, so position i in the dialog
        // maps to dayValues.get(i).
        Set<Map.Entry<Integer, String>> daySet = allDayNames.entrySet();
        for (Map.Entry<Integer, String> entry : daySet) {
            dayValues.add(entry.getKey());
            daysLabels.add(entry.getValue());
        }

        // Boxes start ticked for days already in the entry.
        boolean[] selectedValues = new boolean[dayValues.size()];
        for (int i = 0; i < dayValues.size(); i++) {
            if (selectedDays.contains(dayValues.get(i))) {
                selectedValues[i] = true;
            }
        }

        new MaterialAlertDialogBuilder(this, R.style.AlarmDaysDialogTheme)
                .setTitle(getString(R.string.alarm_repeat_title))
                .setPositiveButton(getString(R.string.ok),
                        (dialog, which) -> onDaysSelected(selectedDays, dialog, which))
                .setNegativeButton(getString(R.string.cancel),
                        (dialog, which) -> dialog.dismiss())
                .setMultiChoiceItems(daysLabels.toArray(new String[daysLabels.size()]),
                        selectedValues, (dialog, which, isChecked) -> {
                    // field is an Integer, so remove(Object) is chosen and deletes the day value
                    // itself. For example, unticking day 3 removes the element equal to 3, not the
                    // element at index 3.
                    Integer field = dayValues.get(which);
                    if (isChecked) {
                        selectedDays.add(field);
                    } else {
                        selectedDays.remove(field);
                    }
                })
                .create()
                .show();
    }

    /**
     * The sound picker opens only when an account is present; otherwise the click does nothing.
     * The result comes back to this activity through onPositive.
     */
    private void openSoundPicker() {
        if (getAccountVO() != null) {
            SoundPreference.create(this, getAccountVO(), getLocalDeviceId(), "alarms", this, getString(R.string.alarm_sound_title),
                    mManagedEntry.getSound());
        }
    }

    /**
     * Opens the picker at the entry's stored hour and minute, and uses 24-hour mode when the
     * device is set that way.
     */
    private void showTimePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeUtils.parseTime(mManagedEntry.getTime()));
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);

        new TimePickerDialog(AlarmsAddOrEditActivity.this, R.style.TimePickerDialogTheme,
                (view, hourOfDay, minute1) -> onTimeSet(view, hourOfDay, minute1),
                hour, minute, DateFormat.is24HourFormat(this)).show();
    }

    /**
     * Replaces the slot at mManagedEntryIndex rather than searching for the entry, since changes
     * to the entry alter what equals would match.
     */
    private void saveEntry() {
        mEntries.set(mManagedEntryIndex, mManagedEntry);
        persistEntries(mEntries);
    }

    /**
     * These three handlers are empty, so the negative, neutral and cancel callbacks that forward
     * here do not change the entry.
     */
    public void onItemAdded(BasePreference.DialogPreference2 preference, String value) {
    }

    public void onItemEdited(BasePreference.DialogPreference2 preference, String value) {
    }

    public void onItemRemoved(BasePreference.DialogPreference2 preference, String value) {
    }

    /**
     * Called through onPositive with the picked sound, which is stored, shown and saved
     * immediately.
     */
    public void onSoundSelected(BasePreference.DialogPreference2 preference, String alarmSound) {
        mManagedEntry.setSound(alarmSound);
        mSound.setText(alarmSound);
        saveEntry();
    }

    @Override
    public void onNegative(BasePreference.DialogPreference2 preference, Object item) {
        onItemEdited(preference, (String) item);
    }

    @Override
    public void onNeutral(BasePreference.DialogPreference2 preference, Object item) {
        onItemRemoved(preference, (String) item);
    }

    @Override
    public void onCancel2(BasePreference.DialogPreference2 preference, Object item) {
        onItemAdded(preference, (String) item);
    }

    @Override
    public String getGAScreenName() {
        return mIsEditing ? "Edit Alarm" : "Add Alarm";
    }

    @Override
    public void onPositive(BasePreference.DialogPreference2 dialogPreference2, Object item) {
        onSoundSelected(dialogPreference2, (String) item);
    }

    /**
     * Always returns RESULT_OK with the current list, which may or may not have been edited. The
     * cast works because mEntries always comes from the intent or the bundle as an ArrayList.
     */
    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        resultIntent.putParcelableArrayListExtra("AlarmsAddOrEditActivity.EXTRA_ENTRIES",
                (ArrayList<AlarmEntry>) mEntries);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alarm_repeat:
                showDaysDialog();
                break;

            case R.id.alarm_time:
                showTimePicker();
                break;

            case R.id.alarm_sound:
                openSoundPicker();
                break;

            // The new state is the opposite of the view's current checked state. The view, the
            // entry and the stored list are all updated to match.
            case R.id.with_radio:
                boolean withRadio = !mRadio.isChecked();
                mRadio.setChecked(withRadio);
                mManagedEntry.setWithRadio(withRadio);
                saveEntry();
                break;

            case R.id.snooze:
                boolean snoozeOn = !mSnooze.isChecked();
                mSnooze.setChecked(snoozeOn);
                mManagedEntry.setSnooze(snoozeOn);
                saveEntry();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarms_add_or_edit);

        // Intent extras are read first; a saved bundle, when present, replaces them, including the
        // index.
        mEntries = getIntent().getParcelableArrayListExtra("AlarmsAddOrEditActivity.EXTRA_ENTRIES");
        mManagedEntry = getIntent().getParcelableExtra("AlarmsAddOrEditActivity.EXTRA_ENTRY");
        mIsEditing = getIntent().getBooleanExtra("AlarmsAddOrEditActivity.EXTRA_IS_EDITING", false);
        if (savedInstanceState != null) {
            mEntries = savedInstanceState.getParcelableArrayList("AlarmsAddOrEditActivity.EXTRA_ENTRIES");
            mManagedEntry = savedInstanceState.getParcelable("AlarmsAddOrEditActivity.EXTRA_ENTRY");
            mIsEditing = savedInstanceState.getBoolean("AlarmsAddOrEditActivity.EXTRA_IS_EDITING", mIsEditing);
            mManagedEntryIndex = savedInstanceState.getInt("AlarmsAddOrEditActivity.EXTRA_ENTRY_INDEX");
        }

        // The index is worked out only on a fresh start, because a restored list already contains
        // the added entry and the index comes from the bundle.
        if (savedInstanceState == null && mEntries != null && mManagedEntry != null) {
            if (!mIsEditing) {
                mEntries.add(mManagedEntry);
                // The new entry was just appended, so lastIndexOf finds that copy even when an
                // equal entry already exists earlier in the list.
                mManagedEntryIndex = mEntries.lastIndexOf(mManagedEntry);
            } else {
                // Matches by equals, so it finds the first entry in the list with identical field
                // values.
                mManagedEntryIndex = mEntries.indexOf(mManagedEntry);
            }
        }

        mTime = (TextView) findViewById(R.id.alarm_time_label);
        findViewById(R.id.alarm_time).setOnClickListener(this);

        mDays = (TextView) findViewById(R.id.alarm_repeat_label);
        findViewById(R.id.alarm_repeat).setOnClickListener(this);

        mSound = (TextView) findViewById(R.id.alarm_sound_label);
        findViewById(R.id.alarm_sound).setOnClickListener(this);

        mRadio = (FontCheckedTextView) findViewById(R.id.with_radio);
        mRadio.setOnClickListener(this);

        mSnooze = (FontCheckedTextView) findViewById(R.id.snooze);
        mSnooze.setOnClickListener(this);

        populateFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alarms_add_or_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            // Delete removes the managed entry even when it was only just added in this session.
            case R.id.delete_timer:
                deleteEntry();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the four values that onCreate reads back when savedInstanceState is not null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("AlarmsAddOrEditActivity.EXTRA_ENTRY", mManagedEntry);
        outState.putBoolean("AlarmsAddOrEditActivity.EXTRA_IS_EDITING", mIsEditing);
        outState.putParcelableArrayList("AlarmsAddOrEditActivity.EXTRA_ENTRIES", (ArrayList<AlarmEntry>) mEntries);
        outState.putInt("AlarmsAddOrEditActivity.EXTRA_ENTRY_INDEX", mManagedEntryIndex);
    }

    /**
     * Only logs the update; the fields on this screen are not refreshed here.
     */
    @Override
    protected void onSettingsUpdated() {
        Logger.info("AlarmsAddOrEditActivity", "Updated settings for entries");
    }
}
