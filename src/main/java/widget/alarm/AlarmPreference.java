/*
 * Shows one alarm of an array-valued widget setting as a preference, and edits it in a dialog. The
 * preference's value is a settings map: the alarm time becomes the title and the repeat days the
 * summary. Both edit and createEditor build an AlarmEditor. The editor copies the map into local
 * fields when it binds, changes those fields from its rows, a time picker, a day list and a sound
 * picker, and turns them back into a map only on the positive button. Whether the per-alarm radio
 * row is shown depends on the widget's radio_on_alarm setting, read once when the preference is
 * created.
 */
package widget.alarm;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import app.util.TimeUtils;
import app.widget.config.AbstractWidgetConfigurationAdapter;
import util.Logger;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.pelraro.config.alarms.AlarmEntry;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.pelraro.config.preference.SoundPreference;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One alarm inside an array setting. The value is the alarm's settings map (see AlarmEntry); the
 * editor changes time, repeat days, sound, snooze and, where the widget does not turn the radio on
 * by itself, the radio flag.
 */
public final class AlarmPreference extends BasePreference {

    private static final String TAG = "AlarmPreference";

    /**
     * True when radio_on_alarm is missing, is not a Boolean, or is false; only in that case does
     * the editor show the radio checkbox.
     */
    private final boolean automaticRadio;

    public static AlarmPreference create(Activity activity, DeviceAppAndWidgetContainer container) {
        // A null container counts as a missing setting, so the radio row is shown.
        return new AlarmPreference(activity, isAutomaticRadio(container));
    }

    /**
     * Opens the editor for a new alarm; the listener receives its settings map on the positive
     * button.
     */
    public static DialogPreference2 createEditor(Activity activity, AccountVO account, long deviceId,
            DialogPreference2.EditorListener listener, CharSequence title, boolean automaticRadio) {
        // No host and a null value: toEntry turns null into no entry, so the editor keeps its
        // field defaults (armed, snooze on, sound alarm1, the current time, no radio, no repeat
        // days).
        return new AlarmEditor(activity, account, deviceId, listener, title, automaticRadio, null, null).edit();
    }

    /**
     * The inverse of the widget's "radio_on_alarm" setting, true when it is missing or not a
     * Boolean, the same rule the array adapter uses for new items.
     */
    private static boolean isAutomaticRadio(DeviceAppAndWidgetContainer container) {
        final Map<String, Object> settings = container != null ? container.widget.getSettings() : null;
        final Object radioOnAlarm = settings != null ? settings.get("radio_on_alarm") : null;
        // Example: true gives false; false, the string "yes", a missing key or a null container
        // all give true.
        return !(radioOnAlarm instanceof Boolean) || !(Boolean) radioOnAlarm;
    }

    private AlarmPreference(Activity activity, boolean automaticRadio) {
        super(activity);
        this.automaticRadio = automaticRadio;
    }

    @Override
    public DialogPreference2 edit() {
        // The editor is given this preference as its host and the current widget value to bind,
        // and its result goes back through the internal listener.
        return new AlarmEditor(getActivity(), AbstractWidgetConfigurationAdapter.getAccountFromExtras(this),
                AbstractWidgetConfigurationAdapter.getDeviceIdFromExtras(this), getInternalListener(),
                getEditorTitle(), automaticRadio, this, getWidgetValue()).edit();
    }

    /** Shows the alarm time, and the repeat days under it. */
    @Override
    protected void onValueChanged(Object value) {
        super.onValueChanged(value);
        final AlarmEntry entry = toEntry(value);
        // A value that is not a readable alarm map leaves the title and summary as they were.
        if (entry == null) {
            return;
        }
        setTitle(TimeUtils.formatStoredTime(entry.getTime()));
        setSummary(TimeUtils.formatDays(entry.getDaysOfWeek(), getActivity()));
    }

    /**
     * Anything that is not a Map, null included, gives null. A map that Gson cannot read is logged
     * and also gives null, so callers need only a null check.
     */
    private static AlarmEntry toEntry(Object value) {
        if (!(value instanceof Map)) {
            return null;
        }
        try {
            return GsonSerializableUtils.mapToSerializable((Map) value, AlarmEntry.class);
        } catch (JSONException e) {
            Logger.logError(TAG, "Cannot read alarm " + value, e);
            return null;
        }
    }

    /**
     * Uses the alarm edit screen's layout as the dialog body. Changes stay local until the
     * positive button, which hands the whole alarm map to the listener.
     */
    private static final class AlarmEditor extends DialogPreference2 implements View.OnClickListener {

        /**
         * Needed only by the sound picker; without it that row does nothing.
         */
        private final AccountVO account;
        private final long deviceId;
        private final boolean automaticRadio;

        /**
         * The defaults below are what a new alarm saves when the user changes nothing, since
         * binding a null value leaves them in place.
         */
        private boolean armed = true;
        private boolean snooze = true;
        private String sound = "alarm1";
        /**
         * Held in the stored form that formatTime produces, not the display form; a new alarm
         * starts at the moment the editor is built.
         */
        private String time = TimeUtils.formatTime(new Date());
        private boolean withRadio;
        /**
         * Replaced, never edited in place, by the days dialog's OK button.
         */
        private List<Integer> days = new ArrayList<>();

        /**
         * Set in onCreateDialogView; binding and onClick use them, so the dialog view must exist
         * before either runs.
         */
        private TextView timeView;
        private TextView daysView;
        private TextView soundView;
        private CheckedTextView radioView;
        private CheckedTextView snoozeView;

        AlarmEditor(Activity activity, AccountVO account, long deviceId, EditorListener listener,
                CharSequence title, boolean automaticRadio, BasePreference host, Object value) {
            super(activity, listener, title, host, value);
            this.account = account;
            this.deviceId = deviceId;
            this.automaticRadio = automaticRadio;
        }

        @Override
        protected CharSequence createDialogTitle(Context context) {
            return getTitle();
        }

        @Override
        protected CharSequence createDialogButtonPositive(Context context) {
            return context.getText(R.string.ok);
        }

        @Override
        protected CharSequence createDialogButtonNegative(Context context) {
            return context.getText(R.string.cancel);
        }

        @Override
        protected View onCreateDialogView(Activity activity) {
            // Inflated with no parent, so the layout root's own layout params are not applied
            // against a container.
            final View view = LayoutInflater.from(activity).inflate(R.layout.activity_alarms_add_or_edit, null, false);
            timeView = (TextView) view.findViewById(R.id.alarm_time_label);
            // The click listener is on the whole row, not on its label; onClick tells the rows
            // apart by id.
            view.findViewById(R.id.alarm_time).setOnClickListener(this);
            daysView = (TextView) view.findViewById(R.id.alarm_repeat_label);
            view.findViewById(R.id.alarm_repeat).setOnClickListener(this);
            soundView = (TextView) view.findViewById(R.id.alarm_sound_label);
            view.findViewById(R.id.alarm_sound).setOnClickListener(this);
            radioView = (CheckedTextView) view.findViewById(R.id.with_radio);
            radioView.setOnClickListener(this);
            // A widget that turns the radio on at every alarm has no per-alarm radio choice.
            radioView.setVisibility(automaticRadio ? View.VISIBLE : View.GONE);
            snoozeView = (CheckedTextView) view.findViewById(R.id.snooze);
            snoozeView.setOnClickListener(this);
            return view;
        }

        @Override
        protected void onBindDialogView(View view, Object value) {
            // A null or unreadable value leaves the fields as they are, so only the defaults or
            // earlier edits show.
            final AlarmEntry entry = toEntry(value);
            if (entry != null) {
                armed = entry.isArmed();
                snooze = entry.isSnooze();
                sound = entry.getSound();
                time = entry.getTime();
                withRadio = entry.isWithRadio();
                // The list is copied so that later edits do not change the entry's list; a missing
                // list becomes an empty one, so formatDays and contains never get null.
                days = entry.getDaysOfWeek() != null ? new ArrayList<>(entry.getDaysOfWeek()) : new ArrayList<Integer>();
            }
            // The stored string goes through formatStoredTime here, while the time picker later
            // writes formatDisplayTime text straight from a Date.
            timeView.setText(TimeUtils.formatStoredTime(time));
            updateDaysText();
            soundView.setText(sound);
            radioView.setChecked(withRadio);
            snoozeView.setChecked(snooze);
        }

        @Override
        protected void onDialogClickPositive() {
            // A new map is built from all six fields, so the saved value always carries every
            // AlarmEntry field, including untouched ones. setValue runs before the base positive
            // handling, which therefore already sees the new map.
            setValue(GsonSerializableUtils.serializableToMap(
                    new AlarmEntry(armed, snooze, sound, time, withRadio, days)));
            super.onDialogClickPositive();
        }

        @Override
        public void onClick(View v) {
            // The two checkbox rows flip their field and update the view at once; the other rows
            // open a picker that updates its field only when confirmed.
            final int id = v.getId();
            if (id == R.id.alarm_time) {
                showTimePicker();
            } else if (id == R.id.alarm_repeat) {
                showDaysDialog();
            } else if (id == R.id.alarm_sound) {
                openSoundPicker();
            } else if (id == R.id.with_radio) {
                withRadio = !withRadio;
                radioView.setChecked(withRadio);
            } else if (id == R.id.snooze) {
                snooze = !snooze;
                snoozeView.setChecked(snooze);
            }
        }

        private void updateDaysText() {
            final String daysString = TimeUtils.formatDays(days, getContext());
            // When formatDays returns an empty string, the label shows the repeat-never text
            // instead of staying blank.
            daysView.setText(daysString.isEmpty() ? getContext().getString(R.string.alarm_repeat_never) : daysString);
        }

        private void showTimePicker() {
            final Calendar calendar = Calendar.getInstance();
            // The picker opens at the stored hour and minute, which Calendar takes from the Date
            // that parseTime returns.
            calendar.setTime(TimeUtils.parseTime(time));
            new TimePickerDialog(getContext(), R.style.TimePickerDialogTheme, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
                    // Starts from now, so the date and seconds come from the moment of picking;
                    // only the part that formatTime writes is stored.
                    final Calendar set = Calendar.getInstance();
                    set.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    set.set(Calendar.MINUTE, minute);
                    time = TimeUtils.formatTime(set.getTime());
                    timeView.setText(TimeUtils.formatDisplayTime(set.getTime()));
                }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(getContext())).show();
        }

        /** Works on a copy of the days, so Cancel leaves them unchanged. */
        private void showDaysDialog() {
            // Labels and day values are both taken from this one map in its iteration order, so
            // index i in dayLabels matches dayValues.get(i).
            final Map<Integer, String> allDayNames = TimeUtils.getWeekDays();
            final List<Integer> selectedDays = new ArrayList<>(days);
            final List<Integer> dayValues = new ArrayList<>(allDayNames.keySet());
            final String[] dayLabels = allDayNames.values().toArray(new String[0]);
            final boolean[] checked = new boolean[dayValues.size()];
            for (int i = 0; i < dayValues.size(); i++) {
                // Example: with days [2, 4], the boxes for values 2 and 4 start checked and all
                // others unchecked.
                checked[i] = selectedDays.contains(dayValues.get(i));
            }
            new MaterialAlertDialogBuilder(getContext(), R.style.AlarmDaysDialogTheme)
                    .setTitle(getContext().getString(R.string.alarm_repeat_title))
                    .setMultiChoiceItems(dayLabels, checked, (dialog, which, isChecked) -> {
                        // which is the index of the label; it is mapped back to the day value at
                        // the same position.
                        final Integer day = dayValues.get(which);
                        if (isChecked) {
                            selectedDays.add(day);
                        } else {
                            // day is an Integer, so this is remove(Object): unchecking day 3
                            // removes the value 3, not the element at position 3.
                            selectedDays.remove(day);
                        }
                    })
                    .setPositiveButton(getContext().getString(R.string.ok), (dialog, which) -> {
                        // Only OK publishes the working copy; the next opening of the dialog
                        // copies this list again.
                        days = selectedDays;
                        updateDaysText();
                    })
                    .setNegativeButton(getContext().getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                    .create()
                    .show();
        }

        private void openSoundPicker() {
            // Without an account the device's sounds cannot be loaded, so nothing opens.
            if (account == null) {
                return;
            }
            // Opens the sound list with the "alarms" argument, starting at the current sound. A
            // positive choice replaces the field and its label; cancelling changes nothing.
            SoundPreference.create(getContext(), account, deviceId, "alarms", new EditorListenerAdapter() {
                @Override
                public void onPositive(DialogPreference2 editor, Object value) {
                    // The cast assumes the sound editor's value is a String.
                    sound = (String) value;
                    soundView.setText(sound);
                }
            }, getContext().getString(R.string.alarm_sound_title), sound);
        }
    }
}
