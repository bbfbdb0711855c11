/*
 * Routes an incoming intent to one of two destinations and then closes itself. If the intent
 * carries a Uri under ".extras.DATA", it opens that Uri in a Custom Tab with a deep-purple toolbar
 * and instant apps turned off. If the intent has a data Uri, its string form is passed to
 * DeviceWidgetsActivity as the "test_string" extra. The activity shows no screen of its own.
 */
package com.solnenix.jalvazo.pelraro.config.hardcoded;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.device.widgets.DeviceWidgetsActivity;

public class MoreWidgetProxyActivity extends AppCompatActivity {

    private static final Integer requestCode = 20013;

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is read twice: once for the null check and once for its value as a Uri.
        if (null != getIntent() && null != getIntent().getParcelableExtra(".extras.DATA")) {
            Uri uri = getIntent().getParcelableExtra(".extras.DATA");

            CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
            intentBuilder.setToolbarColor(ContextCompat.getColor(this, R.color.deep_purple_500));

            intentBuilder.setInstantAppsEnabled(false);
            CustomTabsIntent customTabsIntent = intentBuilder.build();
            customTabsIntent.launchUrl(this, uri);
            finish();
        }

       // This check runs whether or not the Custom Tab branch above ran, because it is a separate
       // if and not an else.
       if (getIntent().getData() != null){
            Intent launchIntent = new Intent(MoreWidgetProxyActivity.this, DeviceWidgetsActivity.class);
            launchIntent.putExtra("test_string", getIntent().getData().toString());

           startActivity(launchIntent);
           finish();
      }
    }
}
