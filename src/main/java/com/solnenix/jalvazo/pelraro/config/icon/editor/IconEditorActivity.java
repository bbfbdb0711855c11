/*
 * Hosts the icon editor, both for creating an icon and for editing an existing one named by the
 * EXTRA_EDIT_ICON_INFO extra. When onAccountLoaded runs, it either shows IconEditorFragment at
 * once (create) or first downloads the icon contents with IconLoadTask (edit). The fragment calls
 * markChanged on edits and saveIcon on save. saveIcon writes the icon into the widget preference
 * data and sends it to the device, or hands it to a static weak callback when there is no
 * preference data. Back and Up ask for confirmation while there are unsaved changes.
 */
package com.solnenix.jalvazo.pelraro.config.icon.editor;

import dialog.AlertDialogBuilder;
import app.util.FragmentNavigator;
import app.util.ToastHelper;
import app.util.ViewUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.collection.ArrayMap;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.pelraro.config.icon.Base64IconInfo;
import com.solnenix.jalvazo.pelraro.config.icon.Base64IconUtils;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;
import com.solnenix.jalvazo.pelraro.config.preference.WidgetPreferenceActivity;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.IconInfo;
import com.solnenix.jalvazo.services.WidgetManagerService;

import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.util.Map;

/**
 * An activity that is used for editing or creating icons.
 */
public final class IconEditorActivity extends WidgetPreferenceActivity {

    /**
     * The field is static because the callback cannot travel in an Intent. The weak reference
     * keeps the editor from holding the caller alive. If the callback has been collected by the
     * time of saving, the result is dropped.
     */
    private static WeakReference<ResultCallback> callbackRef = new WeakReference<>(null);

    /**
     * Starts a new icon editor
     */
    public static void startWithCallback(Context context, ResultCallback callback) {
        // The callback must be stored before starting, because the new activity instance reads it
        // only from this static field. The two starters without a callback leave the previously
        // stored value in place.
        callbackRef = new WeakReference<>(callback);
        Intent intent = new Intent(context, IconEditorActivity.class);
        context.startActivity(intent);
    }

    /**
     * Starts a new icon editor
     */
    public static void startWithPreference(Context context, ActivityWidgetPreference.ActivityPreferenceData data) {
        Intent intent = new Intent(context, IconEditorActivity.class);
        intent.putExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA", data);
        context.startActivity(intent);
    }

    /**
     * Edit mode with preference data: the icon is loaded first, and the result is saved into the
     * widget settings.
     */
    public static void startForEdit(Context context, ActivityWidgetPreference.ActivityPreferenceData data, IconInfo iconInfo) {
        Intent intent = new Intent(context, IconEditorActivity.class);
        intent.putExtra("com.solnenix.jalvazo.ui.preference.ActivityPreference.extras.EXTRA_DATA", data);
        intent.putExtra("EXTRA_EDIT_ICON_INFO", iconInfo);
        context.startActivity(intent);
    }

    /**
     * Edit mode without preference data, so saveIcon reports the result through the callback.
     */
    public static void startForEditWithCallback(Context context, IconInfo iconInfo, ResultCallback callback) {
        callbackRef = new WeakReference<>(callback);
        Intent intent = new Intent(context, IconEditorActivity.class);
        intent.putExtra("EXTRA_EDIT_ICON_INFO", iconInfo);
        context.startActivity(intent);
    }

    private ViewAnimator animator;

    private IconEditorActivity.IconLoadTask loadTask;

    /**
     * Only markChanged sets this, and nothing here clears it, so after the first edit every Back
     * or Up shows the discard dialog.
     */
    private boolean hasChanges;

    private Dialog discardDialog;

    private IconInfo iconToEdit;
    private IconContents iconContents;

    @Override
    public String getGAScreenName() {
        return "Icon Editor";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cnt_editor);
        animator = (ViewAnimator) findViewById(R.id.icon_editor_animator);


        // A null value means create mode. In edit mode the title is the icon's name.
        iconToEdit = getIntent().getParcelableExtra("EXTRA_EDIT_ICON_INFO");
        if (iconToEdit != null) {
            setTitle(iconToEdit.getName());
        }
    }

    @Override
    public void onAccountLoaded(AccountVO account) {
        super.onAccountLoaded(account);

        // Editing has to load the contents first, because showIconEditorFragment throws if the
        // contents are missing in edit mode.
        if (iconToEdit == null) {
           showIconEditorFragment();
        } else {
            startIconLoad(account, iconToEdit);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops AsyncTask from calling onPostExecute, so handleResult never runs on a
        // destroyed activity.
        cancelIconLoad();
    }

    @Override
    public void onBackPressed() {
        if (hasChanges) {
            showDiscardDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar Up arrow follows the same discard rule as the Back key.
        if (itemId == android.R.id.home) {
            if (hasChanges) {
                showDiscardDialog();
            } else {
                supportNavigateUp();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaves without saving and ignores which button was pressed.
     */
    private void onDiscardConfirmed(DialogInterface di, int which) {
        supportNavigateUp();
    }

    private void showDiscardDialog() {
        if (!isFinishing()) {
            // The dialog is built once and reused. The isShowing check keeps repeated presses from
            // showing it twice.
            if (discardDialog == null) {
                discardDialog = new AlertDialogBuilder(this).setCancelable(true).setTitle(R.string.questions__discard_changes_dlg_title)
                        .setMessage(R.string.questions__discard_changes_dlg_msg)
                        .setPositiveButton(R.string.commands__discard, this::onDiscardConfirmed)
                        .setNegativeButton(R.string.commands__keep_editing, null)
                        .create();
            }
            if (!discardDialog.isShowing()) {
                discardDialog.show();
            }
        }
    }

    private void showIconEditorFragment() {

        // Switches the animator to its second child, if that child is not already displayed.
        ViewUtils.setDisplayedChildIfChanged(animator, 1);

        Bundle args = new Bundle();

        args.putParcelable("EXTRA_ACCOUNT", getAccountVO());
        if (iconToEdit != null) {
            args.putParcelable("EXTRA_EDIT_ICON_INFO", iconToEdit);
            if (iconContents != null) {
                args.putParcelable("EXTRA_EDIT_ICON_CONTENTS", iconContents);
            } else {
                // This enforces the call order: in edit mode, handleResult must store the contents
                // before the fragment is shown.
                throw new IllegalStateException("showIconEditorFragment() is called when mIconToEdit is not null but mIconToEditContents is null");
            }
        }

        FragmentNavigator.FragmentSpec spec = new FragmentNavigator.FragmentSpec.FragmentSpecBuilder()
                .setContainerId(R.id.fragment_content_container)
                .setFragmentClass(IconEditorFragment.class)
                .setArgs(args)
                .build();
        showSupportFragment(spec);
    }

    private void startIconLoad(AccountVO account, IconInfo info) {
        // Any earlier load is cancelled first, so only one task's result reaches handleResult.
        cancelIconLoad();
        loadTask = new IconEditorActivity.IconLoadTask(account, info);
        // Runs on the thread pool instead of AsyncTask's default serial executor, so other queued
        // tasks cannot delay the load.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelIconLoad() {
        // The task is cancelled only while it is pending or running. true lets the background
        // thread be interrupted.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }

    private void handleResult(RequestResult requestResult) {
        // A failure or an empty result shows an error toast and closes the editor. On success the
        // result is cast to IconContents and the fragment is shown.
        if (requestResult.exception != null ||
                requestResult.result == null) {
            ToastHelper.getInstance().showToast(getApplicationContext(), R.string.errors__failed_loading_icon, Toast.LENGTH_LONG);
            finish();
        } else {
            iconContents = (IconContents) requestResult.result;
            showIconEditorFragment();


        }
    }

    void markChanged() {
        hasChanges = true;
    }

    /**
     * Saves the icon into the widget settings or passes it to the callback.
     *
     * @param iconInfo icon to save
     */
    void saveIcon(Base64IconInfo iconInfo) {
        ActivityWidgetPreference.ActivityPreferenceData data = getPreferenceData();
        // The map holds the id, the name and either the Base64 data or, if that is absent, the
        // icon URL.
        Map iconSetting = Base64IconUtils.toSettingMap(iconInfo);

        if(data != null)
        {
            Map settings = data.widgetContainer.widget.getSettings();
            // If the widget has no settings yet, a map is created and attached to it, so the put
            // below has somewhere to go.
            if (settings == null) {
                settings = new ArrayMap<String, Object>(1);
                data.widgetContainer.widget.setSettings(settings);
            }

            // The setting is keyed by the preference label, so saving again replaces the earlier
            // icon stored under the same label.
            String settingId = data.label;
            settings.put(settingId, iconSetting);
            notifyPreferenceDataChanged();

            // send settings to device
            AccountVO accountVO = getAccountVO();
            // The settings are sent only when an account is loaded. Without one, the change is
            // kept only in the local widget object.
            if (accountVO != null) {
                WidgetManagerService.sendWidgetSettings(this, accountVO, data.deviceId, data.widgetContainer.widget);
            }
        }
        else {

            if (callbackRef.get() != null) {
                callbackRef.get().onResult(iconSetting);
            }
        }

        // Every save path leaves the editor, whether the result went to the settings or to the
        // callback.
        supportNavigateUp();
    }

    /**
     * Asynchronous task that downloads the icon contents from the cloud.
     */
    private final class IconLoadTask extends AsyncTask<Void, Void, RequestResult> {

        private final IconInfo iconInfo;
        private final AccountVO account;

        IconLoadTask(AccountVO account, IconInfo iconInfo) {
            this.iconInfo = iconInfo;
            this.account = account;
        }

        @Override
        protected RequestResult doInBackground(Void... params) {
            try {
                // Fetches the contents by icon id for the given account. A CertificateException is
                // wrapped into a RequestResult, which handleResult treats as a failure.
                return JalvaZoWeb.Icons.getIconContents(getApplicationContext(),
                        ApiClientFactory.getInstance(IconEditorActivity.this).getDefaultRequestFactory(), account, iconInfo.getId());
            } catch (CertificateException e) {
                return new RequestResult(e);
            }
        }

        @Override
        protected void onPostExecute(RequestResult requestResult) {
            // Runs on the main thread, so handleResult can update the UI.
            handleResult(requestResult);
        }
    }
}
