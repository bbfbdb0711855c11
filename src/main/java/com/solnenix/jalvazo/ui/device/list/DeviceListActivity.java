/*
 * Hosts the device list behind a toolbar and a navigation drawer, but only when an account id is
 * stored; otherwise it opens WelcomeActivity and finishes. On each start on API 33 and above, it
 * checks the notification permission. If the permission is missing, the runtime prompt is launched
 * directly, or, when a rationale is expected, the app's own dialog is shown unless a reminder was
 * recorded within the last six months. The dialog's callbacks record that reminder time and drop
 * the cached dialog. A GuideHelper shows an onboarding guide whose dismissal turns the guide off
 * in AppSettings. On each resume with a network connection, DeviceFetchService is started.
 */
package com.solnenix.jalvazo.ui.device.list;

import util.Logger;
import app.util.NetworkUtils;

import settings.AppSettings;

import androidx.activity.result.contract.ActivityResultContracts;
import dialogs.NotificationPermissionDialog;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.helpers.GuideHelper;
import com.solnenix.jalvazo.services.DeviceFetchService;
import com.solnenix.jalvazo.ui.BaseActivity;
import com.solnenix.jalvazo.ui.FragmentCallbacks;
import com.solnenix.jalvazo.ui.NavigationDrawerFragment;
import com.solnenix.jalvazo.ui.WelcomeActivity;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

public final class DeviceListActivity extends BaseActivity implements FragmentCallbacks, NotificationPermissionDialog.Listener {
  /**
   * Tag passed to Logger for the permission messages.
   */
  static String TAG = "DeviceListActivity";
  private DrawerLayout drawerLayout;
  private ActionBarDrawerToggle drawerToggle;
  private NotificationPermissionDialog notificationDialog;
  private GuideHelper guideHelper;
  /**
   * Registered as a field initializer so that registration happens before the activity is started,
   * as the Activity Result API requires; the result is only logged.
   */
  private final ActivityResultLauncher permissionLauncher =
      registerForActivityResult(
          new ActivityResultContracts.RequestPermission(),
          isGranted -> {
            if (isGranted) {
              Logger.log(TAG, "POST_NOTIFICATION was granted!");
            } else {
              Logger.log(TAG, "POST_NOTIFICATION permission is missing.");
            }
          });

  private final GuideHelper.GuideListener guideListener =
      new GuideHelper.GuideListener() {
        // Ignores the clicked view and asks the helper to hide the guide after its delay.
        private void hideGuide(View view) {
          guideHelper.hideDelayed();
        }

        @Override
        public void onReady() {}

        @Override
        public void onShow(View guideView) {
          View closeButton = guideView.findViewById(R.id.guide_close);
          closeButton.setOnClickListener(v -> hideGuide(v));
        }

        @Override
        public void onDismiss(boolean close) {
          final AppSettings settings = AppSettings.getInstance(DeviceListActivity.this);
          settings.setShowDeviceListGuide(false);
        }
      };

  @Override
  public void onReminderDismissed() {
    // Stores the current time, which isReminderDue later compares against a six-month window.
    recordReminderTime();
  }

  @Override
  public void onDialogDismissed() {
    // Clearing the field lets the next permission check build a new dialog.
    notificationDialog = null;
  }

  /**
   * Throws when onCreate took the no-account branch, or has not run yet, because only the other
   * branch creates the helper.
   */
  public GuideHelper getGuideHelper() {
    if (guideHelper == null) {
      throw new IllegalStateException("mGuideHelper was not created");
    }
    return guideHelper;
  }

  private void recordReminderTime() {
    AppSettings settings = AppSettings.getInstance(getApplicationContext());
    settings.setNotificationReminderTime(LocalDateTime.now());
  }

  @Override
  public boolean closeNavigationDrawer() {
    if (drawerLayout != null) {
      boolean isOpen = drawerLayout.isDrawerOpen(8388611);
      drawerLayout.closeDrawers();
      return isOpen;
    } else {
      return false;
    }
  }

  @Override
  public void onNotificationPermissionRequested() {
    // Lets the dialog trigger the system permission prompt through the launcher registered above.
    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
  }

  @Override
  public String getGAScreenName() {
    return "Manage Devices";
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Forwards the change so that the drawer toggle can refresh its indicator for the new
    // configuration.
    drawerToggle.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // An account id of -1 is treated as "no account": the welcome screen is opened and this
    // activity finishes without building its views.
    if (AppSettings.getInstance(this).getAccountId() == -1L) {
      startActivity(new Intent(this, WelcomeActivity.class));
      finish();
    } else {
      setContentView(R.layout.activity_device_list);
      setUpToolbar();
      setUpDrawer();
      // The guide is attached to the window content and placed by the guide_anchor view; the
      // layout, activity and listener are all set before it can show.
      guideHelper = new GuideHelper(findViewById(android.R.id.content), R.id.guide_anchor);
      guideHelper.setGuideLayoutId(R.layout.guide_view_device_list);
      guideHelper.setActivity(this);
      guideHelper.setListener(guideListener);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (guideHelper != null) {
      // Drops the helper's activity reference so that it does not outlive this activity.
      guideHelper.setActivity(null);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toggle consumes the home/up press to open or close the drawer; other items go to the
    // default handling.
    if (drawerToggle.onOptionsItemSelected(item)) {
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Runs after any restored state has been applied, so the drawer indicator matches whether the
    // drawer is open.
    drawerToggle.syncState();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A device fetch is started on every resume, but only while a network connection is reported.
    if (NetworkUtils.isNetworkConnected(this)) {
      DeviceFetchService.start(this);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The permission is rechecked on every start, so a permission revoked while the app was in the
    // background is noticed.
    checkNotificationPermission();
  }

  private void checkNotificationPermission() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33 on; on older versions nothing is
    // checked.
    if (Build.VERSION.SDK_INT >= 33) {
      if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS")
          == PackageManager.PERMISSION_GRANTED) {
        Logger.log(TAG, "POST_NOTIFICATION permission is granted.");
      } else if (shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
        // The dialog shows when no reminder was ever recorded or the last one is more than six
        // months old. With a reminder two months old, isReminderDue returns true and nothing is
        // shown; with one seven months old, it returns false and the dialog appears.
        if (!isReminderDue()) {
          if (notificationDialog == null) {
            notificationDialog = new NotificationPermissionDialog();
          }
          // Keeps the same dialog instance from being shown a second time while it is still
          // attached.
          if (!notificationDialog.isAdded()) {
            notificationDialog.show(getSupportFragmentManager());
          }
        }
      } else {
        // Reached when no rationale is expected, which covers the first request and a permanent
        // denial; in the latter case the system returns a denial without prompting.
        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
      }
    }
  }

  // True when the rationale reminder was recorded within the last six months
  private Boolean isReminderDue() {
    AppSettings settings = AppSettings.getInstance(getApplicationContext());
    LocalDateTime lastCheck = settings.getNotificationReminderTime();
    if (lastCheck == null) {
      // With no reminder on record, the reminder is treated as not due, so the rationale dialog
      // may show.
      return false;
    } else {
      // True only when the stored time is later than now minus six months.
      return lastCheck.isAfter(LocalDateTime.now().minus(6L, ChronoUnit.MONTHS));
    }
  }

  @Override
  public void onFragmentShown(Fragment fragment) {
    if (fragment instanceof NavigationDrawerFragment) {
      ((NavigationDrawerFragment) fragment).setNavigationId(-2L);
    }
  }

  @Override
  public void onFragmentHidden(Fragment fragment) {}

  private void setUpDrawer() {
    drawerLayout = findViewById(R.id.drawer_layout);
    // The shadow is set for the same drawer edge that closeNavigationDrawer checks.
    drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, 8388611);
    drawerToggle =
        new ActionBarDrawerToggle(
            this,
            drawerLayout,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close) {
          @Override
          public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            // Opening the drawer is reported as its own screen, and closing it reports this screen
            // again.
            reportScreenOpened("Navigation Drawer");
          }

          @Override
          public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            reportScreenOpened("Manage Devices");
          }
        };
    // The toggle listens to drawer events so that its indicator and the screen reports above stay
    // in step with the drawer.
    drawerLayout.addDrawerListener(drawerToggle);
  }

  private void setUpToolbar() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }
}
