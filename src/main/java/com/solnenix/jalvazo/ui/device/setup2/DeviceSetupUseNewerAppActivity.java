/*
 * Error screen telling the user a newer app is required. Its click handler opens the store page
 * for a fixed package name.
 */
package com.solnenix.jalvazo.ui.device.setup2;

import app.util.UrlLauncher;

import android.os.Bundle;
import android.view.View;

import com.solnenix.jalvazo.R;

public final class DeviceSetupUseNewerAppActivity extends BaseDeviceSetupErrorActivity {

   public static final Companion Companion = new Companion();

   @Override
   public String getGAScreenName() {
      String gaScreenName = "Device Setup Error Use Newer App";
      return gaScreenName;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_device_setup_use_newer_app);
   }

   /**
    * Takes a View so it fits a click-handler signature; the view itself is not used.
    */
   public final void onGetTheAppClicked(View view) {
      UrlLauncher.INSTANCE.openStorePage(this, "com.jalvazo.platform");
   }

   /**
    * Empty holder with a private constructor; its single instance is the Companion field.
    */
   public static final class Companion {
      private Companion() {
      }
   }
}
