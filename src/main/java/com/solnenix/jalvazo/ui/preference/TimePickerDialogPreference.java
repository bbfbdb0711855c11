/*
 * Lets the user pick an hour and minute in a dialog and shows the chosen time in the summary,
 * building on a calendar-based preference base class. When the dialog view is bound, the picker is
 * found, and updateSummary copies the stored hour and minute into it in 12- or 24-hour mode
 * according to the device setting. bindCalendar reads the picker's values back into a calendar.
 * Times can also be read and written as HH:mm:ss strings, and reading drops seconds and
 * milliseconds.
 */
package com.solnenix.jalvazo.ui.preference;

import app.compat.TimePickerCompat;

import app.util.DateUtils;
import util.Logger;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.solnenix.jalvazo.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import app.icons.editor.CalendarPreference;

import locale.LocaleProvider;

/** A preference capable of displaying and modifying time settings **/
public class TimePickerDialogPreference extends CalendarPreference {

    private TimePicker timePicker;
    /**
     * Time zone used only for formatting in getTimeAsString.
     */
    private final TimeZone utc = TimeZone.getTimeZone("UTC");

    public TimePickerDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TimePickerDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void onBindDialogView(View view) {
        super.onBindDialogView(view);
        timePicker = (TimePicker) view.findViewById(R.id.time_picker);
        updateSummary();
    }

    @Override
    protected final void updateSummary() {
        super.updateSummary();
        // Before the dialog is bound there is no picker, so only the base class's summary update
        // runs.
        if (timePicker ==null) {
            return ;
        }

        final boolean is24 = DateFormat.is24HourFormat(getContext());
        timePicker.setIs24HourView(is24);

        TimePickerCompat.setHour(timePicker, getCalendarField(Calendar.HOUR_OF_DAY));
        TimePickerCompat.setMinute(timePicker, getCalendarField(Calendar.MINUTE));
    }

    @Override
    protected final void bindCalendar(Calendar calendar) {
        // Clearing focus makes the picker commit a value still being typed into one of its fields
        // before the hour and minute are read.
        timePicker.clearFocus();
        calendar.set(Calendar.HOUR_OF_DAY, TimePickerCompat.getHour(timePicker));
        calendar.set(Calendar.MINUTE, TimePickerCompat.getMinute(timePicker));
    }

    @Override
    protected final int getDialogLayoutId() {
        return R.layout.apps_icons_preference_date_picker;
    }

    @Override
    protected final java.text.DateFormat createDateFormat(Context context) {
        // Follows the device's 12/24-hour setting, for example 14:05 or 02:05 PM, using the app's
        // locale.
        String pattern = DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm aa";
        return new SimpleDateFormat(pattern, LocaleProvider.getLocale());
    }

    @Override
    public final void setTitle(CharSequence title) {
        super.setTitle(title);
        setDialogTitle(title);
    }

    /** @return current selected time rounded-down to minute resolution **/
    public final long getMinuteTimeMillis() {
        // Zeroes seconds and milliseconds, so 08:15:42.500 becomes 08:15:00.000.
        Calendar calendar = getCalendarCopy();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public final String getTimeAsString() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        format.setTimeZone(utc);
        // Seconds in the result are always 00 because getMinuteTimeMillis has zeroed them.
        return format.format(getMinuteTimeMillis());
    }

    public void setTimeAsString(String time, boolean notifyChanged) {
        try {
            setTimeMillis(
                    DateUtils.parseTimeToday( new SimpleDateFormat("HH:mm:ss"), time),
                    notifyChanged);
        } catch (ParseException e) {
            // On a parse error setTimeMillis is not called, so the stored time is unchanged and
            // the error is only logged.
            Logger.error("TimePickerDialogPreference", "setTimeAsString failed", e);
        }
    }
}
