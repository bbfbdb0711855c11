package app.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;

/**
 * Helper class that support deliver result to the calling {@link Fragment}.
 * The result code is Activity.RESULT_OK and the intent object is the one passed
 * as parameter.
 */
public class ResultDialogFragment extends DialogFragment {

   /**
    * Requires a target fragment set with setTargetFragment; without one this call throws.
    */
   void deliverResult(final Intent data) {
      Fragment target = getTargetFragment();
      target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
   }
}
