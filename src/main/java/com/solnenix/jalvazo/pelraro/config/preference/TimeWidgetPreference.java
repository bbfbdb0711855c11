/*
 * Stores a time of day as an "HH:mm" string and shows it in the device's 12- or 24-hour style.
 * edit() opens a TimeEditor whose createDialog supplies a TimePickerDialog2 rather than a view of
 * its own. The dialog seeds its TimePicker from the stored string and, on OK, formats the picked
 * hour and minute back into "HH:mm". It reports the result through TimeSelectionCallback, which
 * the editor forwards to setValue and onDialogClickPositive. Cancel, the negative button and
 * dismissing by cancel all report onCancelled.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

import locale.LocaleProvider;
import util.Logger;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import app.compat.TimePickerCompat;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import com.solnenix.jalvazo.R;

public final class TimeWidgetPreference extends BasePreference {

    /**
     * Fixed storage format with US locale so stored values do not depend on the user's locale or
     * clock style, e.g. 7:05 PM is stored as "19:05".
     */
    private static final DateFormat timeFormat24h = new SimpleDateFormat("HH:mm", Locale.US); // ISO 8601 time format.

    /**
     * Package-level access to the shared storage format, used by the picker dialog for both
     * parsing and formatting.
     */
    static DateFormat getTimeFormat() {
        return timeFormat24h;
    }

    /**
     * Opens a time editor not bound to any preference; it starts with no initial value, so the
     * picker opens at 00:00.
     */
    @NonNull
    public static DialogPreference2 edit(@NonNull Activity activity,
                                        @NonNull DialogPreference2.EditorListener callback,
                                        @Nullable CharSequence title) {
        return new TimeEditor(activity, callback, title).edit();
    }

    /**
     * Reused on every showTime call and reset at the start of each one.
     */
    private final Calendar calendar = Calendar.getInstance(LocaleProvider.getLocale());
    private final DateFormat displayFormat;

    public TimeWidgetPreference(@NonNull Activity activity) {
        super(activity);
        boolean _24h = android.text.format.DateFormat.is24HourFormat(activity);
        // Display pattern follows the device setting, e.g. the stored "19:05" shows as "19:05" or
        // "07:05 PM".
        String displayFormatPattern = _24h ? "HH:mm" : "hh:mm aa";
        this.displayFormat =
                new SimpleDateFormat(displayFormatPattern, LocaleProvider.getLocale());
    }

    @NonNull
    @Override
    public DialogPreference2 edit() {
        return new TimeEditor(getActivity(), getInternalListener(), getEditorTitle(),
                this, (String) getWidgetValue()).edit();
    }

    /**
     * Parses the stored "HH:mm" string into the reused calendar and formats it with the display
     * pattern.
     */
    protected void showTime(String time) {
        super.onValueChanged(time);

        Calendar calendar = this.calendar;
        // Resets to midnight first so a null or unparseable value shows as 00:00 rather than an
        // earlier value.
        calendar.setTimeInMillis(0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        if (time != null) {
            try {
                calendar.setTime(timeFormat24h.parse(time));
            } catch (ParseException ex) {
                // On a parse error the calendar keeps the midnight reset, so the row still shows a
                // time.
                Logger.error("TimeWidgetPreference", "onValueChanged()", ex);
            }
        }

        String display = displayFormat.format(calendar.getTime());

        // Inside an array the time becomes the row title and the summary is cleared.
        if (isInArray()) {
            setTitle(display);
            setSummary(null);
        } else {
            setSummary(display);
        }
    }

    @Override
    protected void onValueChanged(Object newValue) {
        showTime((String) newValue);
    }

    /**
     * Editor with no view of its own; it supplies a whole dialog through createDialog and bridges
     * the dialog's callback to the base class.
     */
    public static final class TimeEditor extends DialogPreference2 {

        public TimeEditor(@NonNull Activity activity,
                          @NonNull EditorListener listener,
                          @Nullable CharSequence title) {
            super(activity, listener, title);
        }

        public TimeEditor(@NonNull Activity activity,
                          @NonNull EditorListener listener,
                          @Nullable CharSequence title,
                          BasePreference preference, String value) {
            super(activity, listener, title, preference, value);
        }

        /**
         * No view is needed here because createDialog builds a complete picker dialog instead.
         */
        @Override
        protected View onCreateDialogView(Activity activity) {
            return null;
        }

        @Override
        protected Dialog createDialog() {
            // Passes the current value so the picker opens at the stored time.
            return new TimePickerDialog2(getContext(), callback, getTitle(), (String) getValue());
        }

        /**
         * Stores the value before confirming, so the positive handling in the base class sees the
         * new time.
         */
        private final TimePickerDialog2.TimeSelectionCallback callback = new TimePickerDialog2.TimeSelectionCallback() {
            @Override
            public void onTimeSet(String time) {
                setValue(time);
                onDialogClickPositive();
            }

            @Override
            public void onCancelled() {
                onDialogCancel();
            }
        };


        /**
         * Alert dialog that wraps an inflated TimePicker and turns the picked time into an "HH:mm"
         * string.
         */
        private static final class TimePickerDialog2 extends AlertDialog {

            /**
             * Holds the initial time for the picker, then collects the picked hour and minute
             * before formatting.
             */
            private final Calendar calendar =
                    Calendar.getInstance(LocaleProvider.getLocale());
            private final TimeSelectionCallback callback;
            private TimePicker timePicker;

            private TimePickerDialog2(@NonNull Activity activity,
                                      TimeSelectionCallback callback,
                                      @Nullable CharSequence title, String initialTime) {
                super(activity);
                this.callback = callback;

                // Midnight is the fallback when the initial time is null or does not parse.
                Calendar calendar = this.calendar;
                calendar.setTimeInMillis(0);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                if (initialTime != null) {
                    try {
                        calendar.setTime(getTimeFormat().parse(initialTime));
                    } catch (ParseException ex) {
                        Logger.error("TimeWidgetPreference", "TimeEditorDialog()", ex);
                    }
                }


                // Must run after the calendar is filled, since createTimePicker reads hour and
                // minute from it.
                setView(createTimePicker(activity));
                setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(com.solnenix.jalvazo.R.string.action_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Seconds and milliseconds are zeroed so only hour and minute
                                // reach the output, e.g. hour 9 and minute 5 give "09:05".
                                calendar.set(Calendar.HOUR_OF_DAY, TimePickerCompat
                                        .getHour(timePicker));
                                calendar.set(Calendar.MINUTE, TimePickerCompat.getMinute(timePicker));
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                callback.onTimeSet(getTimeFormat().format(calendar.getTime()));
                            }
                        });

                // The negative button and the cancel listener both report onCancelled, so
                // cancelling by any route is handled alike.
                setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onCancelled();
                            }
                        });

                // Allows back or outside-touch cancel; this fires the cancel listener below.
                setCancelable(true);
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onCancelled();
                    }
                });

                // Leaves the dialog without a title.
                setTitle(null);
            }

            /**
             * Sets the field read by the positive button handler, so it must run before that
             * button can be pressed.
             */
            private View createTimePicker(Activity activity) {
                timePicker =
                        (TimePicker) activity.getLayoutInflater().inflate(com.solnenix.jalvazo.R.layout.time_picker, null);
                // The picker follows the device's clock style, while the stored string is always
                // 24-hour.
                timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(activity));
                TimePickerCompat.setHour(timePicker, calendar.get(Calendar.HOUR_OF_DAY));
                TimePickerCompat.setMinute(timePicker, calendar.get(Calendar.MINUTE));
                return timePicker;
            }

            /**
             * Reports the picked "HH:mm" string or a cancel back to the editor.
             */
            interface TimeSelectionCallback {
                void onCancelled();

                void onTimeSet(String time);
            }
        }

    }
}
