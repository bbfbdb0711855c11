/*
 * Shows a time picker seeded from a time-string argument and returns the picked time to the target
 * fragment as a Date under EXTRA_SELECTED_TIME. onCreateDialog builds the picker with this
 * fragment as its listener, and onTimeSet packages the result and sends it through deliverResult.
 */
package app.dialog;

import app.util.TimeUtils;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.solnenix.jalvazo.R;

import java.util.Calendar;
import java.util.Date;

public class TimePickerScheduleDialog extends ResultDialogFragment implements TimePickerDialog.OnTimeSetListener {

   private static final String EXTRA_TIME_KEY = "TimePickerDialogSchedule.EXTRA_TIME_KEY";
   private static final String EXTRA_LAST_TODAY_ENTRY_KEY = "TimePickerDialogSchedule.EXTRA_LAST_TODAY_ENTRY_KEY";
   public static final String EXTRA_SELECTED_TIME = "TimePickerDialogSchedule.EXTRA_SELECTED_TIME";

   public static TimePickerScheduleDialog newInstance(final String time, final String lastTodayEntry){
      final TimePickerScheduleDialog fragment = new TimePickerScheduleDialog();
      final Bundle arguments = new Bundle();

      arguments.putString(EXTRA_TIME_KEY, time);
      arguments.putString(EXTRA_LAST_TODAY_ENTRY_KEY, lastTodayEntry);
      fragment.setArguments(arguments);

      return fragment;
   }

   @Override
   public Dialog onCreateDialog(final Bundle savedInstanceState) {
      Calendar calendar = Calendar.getInstance();
      final String time = getArguments().getString(EXTRA_TIME_KEY);
      getArguments().getString(EXTRA_LAST_TODAY_ENTRY_KEY);

      // Without a time argument the picker opens at the current hour and minute.
      if(time != null) {
         calendar.setTime(TimeUtils.parseTime(time));
      }
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int minute = calendar.get(Calendar.MINUTE);

      // Uses the device's 12- or 24-hour setting.
      return new TimePickerDialog(getActivity(), R.style.DialogDesign, this, hour, minute, DateFormat.is24HourFormat(getActivity()));
   }

   @Override
   public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
      Date selectedTime;
      // The date, seconds and milliseconds come from the current moment, and only hour and minute
      // are replaced by the pick. Picking 07:30 yields today at 07:30 with the current seconds.
      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
      calendar.set(Calendar.MINUTE, minute);

      selectedTime = calendar.getTime();

      final Intent data = new Intent();
      data.putExtra(EXTRA_SELECTED_TIME, selectedTime);
      deliverResult(data);
   }
}
