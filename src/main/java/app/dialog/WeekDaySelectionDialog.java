/*
 * Lets the user tick which week days an entry repeats on and returns the ticked days to the target
 * fragment. newInstance stores the current days and onCreate copies them into selectedDays. The
 * multi-choice listener keeps that list in step with the check boxes until Done sends it under
 * EXTRA_SELECTED_WEEK_DAYS.
 */
package app.dialog;

import app.util.TimeUtils;
import dialog.AlertDialogBuilder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.solnenix.jalvazo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WeekDaySelectionDialog extends ResultDialogFragment {

   private static final String EXTRA_CURRENT_DAYS = "WeekDaySelectionDialog.EXTRA_CURRENT_DAYS";
   public static final String EXTRA_SELECTED_WEEK_DAYS = "WeekDaySelectionDialog.EXTRA_SELECTED_WEEK_DAYS";

   private ArrayList<Integer> selectedDays = new ArrayList<>();

   public static WeekDaySelectionDialog newInstance(final ArrayList<Integer> weekDays) {
      final WeekDaySelectionDialog weekDaySelectionDialog = new WeekDaySelectionDialog();
      final Bundle arguments = new Bundle();

      arguments.putIntegerArrayList(EXTRA_CURRENT_DAYS, weekDays);
      weekDaySelectionDialog.setArguments(arguments);

      return weekDaySelectionDialog;
   }

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Because this is a copy, ticking and unticking never alter the list held in the arguments
      // bundle.
      this.selectedDays = new ArrayList<>(getArguments().getIntegerArrayList(EXTRA_CURRENT_DAYS));
   }

   @Override
   public Dialog onCreateDialog(final Bundle savedInstanceState) {
      final Map<Integer, String> weekDays = TimeUtils.getWeekDays();
      final List<Integer> keys = new ArrayList<>();
      final List<String> values = new ArrayList<>();

      final boolean[] daysValue;
      String[] daysText;

      // keys and values are filled in the map's iteration order, so row i shows values[i] and
      // stands for keys[i]; that order is the order the days appear.
      for(final Map.Entry<Integer, String> entry : weekDays.entrySet()) {
         keys.add(entry.getKey());
         values.add(entry.getValue());
      }

      daysValue = new boolean[keys.size()];

      for(int i = 0; i < daysValue.length; ++i){
         final Integer day = keys.get(i);

         // A row starts checked only when its key is already in the selection.
         if(this.selectedDays.contains(day)){
            daysValue[i] = true;
         }
      }

      daysText = values.toArray(new String[values.size()]);

      return new AlertDialogBuilder(getActivity(), R.style.DialogDesign)
         .setTitle(getString(R.string.repeat))
         .setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
               // With no day ticked nothing is delivered, so the target fragment receives no
               // result.
               if (!getSelectedDays(WeekDaySelectionDialog.this).isEmpty()) {
                  final Intent data = new Intent();
                  data.putIntegerArrayListExtra(EXTRA_SELECTED_WEEK_DAYS, getSelectedDays(WeekDaySelectionDialog.this));

                  deliverResult(data);
               }
            }
         }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(final DialogInterface dialog, final int which) {
            dialog.dismiss();
         }
      }).setMultiChoiceItems(daysText, daysValue, new DialogInterface.OnMultiChoiceClickListener() {
         @Override
         public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
            final Integer day = keys.get(which);
            if(isChecked){
               getSelectedDays(WeekDaySelectionDialog.this).add(day);
            }
            else {
               // day is an Integer, so this removes that value rather than the element at that
               // index; unticking key 3 removes 3 wherever it sits.
               getSelectedDays(WeekDaySelectionDialog.this).remove(day);
            }
         }
      }).create();
   }

   private static ArrayList<Integer> getSelectedDays(final WeekDaySelectionDialog fragment) {
      return fragment.selectedDays;
   }
}
