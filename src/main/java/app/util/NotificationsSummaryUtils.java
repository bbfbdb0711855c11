/*
 * Reduces the enabled state of the supported notification apps to one summary string. It saves
 * that string in AppSettings under the selected device's remote id.
 */
package app.util;

import android.content.Context;

import settings.AppSettings;

import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.model.notifications.NotificationsFilter;

import java.util.ArrayList;
import java.util.List;

public abstract class NotificationsSummaryUtils {

  public static void updateNotificationsSummary(List<NotificationsFilter.SupportedApp> allApps,
                                            DeviceVO selected, Context context) {
    List<NotificationsFilter.SupportedApp> enabledList = new ArrayList<>();
    for(NotificationsFilter.SupportedApp app : allApps) {
      if(app.isEnabled()) {
        enabledList.add(app);
      }
    }

    String summary;
    int enabledSize = enabledList.size();
    // This test comes before the empty case, so an empty app list (0 of 0 enabled) also stores the
    // all-enabled value.
    if(enabledSize == allApps.size()) {
      // Value stored when all apps are enabled
      summary = String.valueOf(231);
    } else if(enabledList.isEmpty()) {
      summary = String.valueOf(0);
    } else if(enabledSize != 1) {
      // Two or more enabled apps store their count, and exactly one stores that app's title. A
      // null title skips the save.
      summary = String.valueOf(enabledSize);
    } else {
      NotificationsFilter.SupportedApp app = enabledList.get(0);
      summary = app.getTitle();
    }

    if(summary != null) {
      AppSettings.getInstance(context).saveNotificationsSummary(summary, selected.remoteId);
    }
  }
}
