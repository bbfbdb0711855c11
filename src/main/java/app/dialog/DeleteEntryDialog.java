/*
 * Asks whether to delete one occurrence of a scheduled entry or all of them, and reports the
 * answer to the target fragment. newInstance packs the week-day list into the arguments, onCreate
 * reads it back, and onCreateDialog shows a single-choice list whose tapped index is kept in
 * selectedDay. The Delete button sends a boolean under EXTRA_ALERT_RESULT through deliverResult;
 * true means the "all occurrences" row is chosen.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.solnenix.jalvazo.R;

import java.util.ArrayList;
import java.util.List;

public class DeleteEntryDialog extends ResultDialogFragment {

   private static final String EXTRA_SELECTED_WEEK_DAYS = "DeleteEntryDialog.EXTRA_SELECTED_WEEK_DAYS ";
   private static final String EXTRA_CURRENT_SELECTED_DAY = "DeleteEntryDialog.EXTRA_CURRENT_SELECTED_DAY ";
   public static final String EXTRA_ALERT_RESULT = "DeleteEntryDialog.EXTRA_ALERT_RESULT";

   private ArrayList<Integer> selectedWeekDays;
   private int selectedDay;

   public static DeleteEntryDialog newInstance(final ArrayList<Integer> selectedWeekDays, final int selectedDay) {
      final DeleteEntryDialog deleteEntryDialog = new DeleteEntryDialog();
      final Bundle arguments = new Bundle();

      arguments.putIntegerArrayList(EXTRA_SELECTED_WEEK_DAYS, selectedWeekDays);
      arguments.putInt(EXTRA_CURRENT_SELECTED_DAY, selectedDay);
      deleteEntryDialog.setArguments(arguments);

      return deleteEntryDialog;
   }

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.selectedWeekDays = getArguments().getIntegerArrayList(EXTRA_SELECTED_WEEK_DAYS);
      getArguments().getInt(EXTRA_CURRENT_SELECTED_DAY);
   }

   @Override
   public Dialog onCreateDialog(final Bundle savedInstanceState) {

      return new AlertDialog.Builder(getActivity(), R.style.DialogDesign)
         .setTitle(getString(R.string.schedule_delete))
         .setCancelable(false)
         .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
               dismiss();
            }
         })
         .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
               final Intent data = new Intent();

               // Trace: with several week days the rows are [this, all], so index 1 means all.
               // With exactly one day only [all] exists, so a one-row list alone gives true.
               final boolean alertResult = getOptions(DeleteEntryDialog.this).length == 1 ||
                  getSelectedDay(DeleteEntryDialog.this) == 1;

               data.putExtra(EXTRA_ALERT_RESULT, alertResult);
               deliverResult(data);
               dismiss();
            }
         })
         .setSingleChoiceItems(buildOptions(), 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
               DeleteEntryDialog.setSelectedDay(DeleteEntryDialog.this, which);
            }
         }).create();
   }

   private static void setSelectedDay(final DeleteEntryDialog deleteEntryDialog, final int which) {
      deleteEntryDialog.selectedDay = which;
   }

   private static int getSelectedDay(final DeleteEntryDialog deleteEntryDialog) {
      return deleteEntryDialog.selectedDay;
   }

   private static String[] getOptions(final DeleteEntryDialog fragment) {
      return fragment.buildOptions();
   }

   /**
    * The single-occurrence row is left out when exactly one week day is selected, and the "all"
    * row is always last, so its index depends on the list size.
    */
   private String[] buildOptions() {
      final List<String> options = new ArrayList<>();

      if (this.selectedWeekDays.size() != 1) {
         options.add(getString(R.string.this_occurrence));
      }
      options.add(getString(R.string.all_occurrence));

      return options.toArray(new String[options.size()]);
   }
}
