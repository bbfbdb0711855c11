/*
 * Recolors the standard title and summary TextViews inside a preference's view, using color state
 * lists from the app resources.
 */
package app.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;
import com.solnenix.jalvazo.R;

public abstract class PreferenceStyler {

  /**
   * Applies default preference colors for the preference title/summary.
   */
  public static void applyPreferenceColors(Preference preference, View view) {
    // Either view may be missing from the layout, so each is checked for null and styled on its
    // own. Colors resolve through the preference's context, not the view's.
    TextView summary = view.findViewById(android.R.id.summary);
    TextView title = view.findViewById(android.R.id.title);
    if(summary != null) {
      Context context = preference.getContext();
      int colorId = R.color.preference_summary_text;
      ColorStateList colorStateList = context.getResources().getColorStateList(colorId);
      summary.setTextColor(colorStateList);
    }
    if(title != null) {
      Context context = preference.getContext();
      int colorId = R.color.preference_title_text;
      ColorStateList colorStateList = context.getResources().getColorStateList(colorId);
      title.setTextColor(colorStateList);
    }
  }
}
