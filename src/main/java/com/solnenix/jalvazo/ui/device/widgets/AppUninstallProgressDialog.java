/*
 * Indeterminate progress dialog whose message embeds the title of the app being uninstalled; the
 * app stays readable through the field.
 */
package com.solnenix.jalvazo.ui.device.widgets;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.annotation.NonNull;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.device.DeviceApp;

final class AppUninstallProgressDialog extends ProgressDialog {

    final DeviceApp app;

    AppUninstallProgressDialog(@NonNull Context context, @NonNull DeviceApp app) {
        super(context);
        this.app = app;

        setIndeterminate(true);
        // Not cancellable, so only an explicit dismiss closes it.
        setCancelable(false);
        setMessage(context.getString(R.string.device_app_uninstall_progress, app.getTitle()));
    }
}
