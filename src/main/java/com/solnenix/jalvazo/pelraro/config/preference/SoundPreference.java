/*
 * A preference whose value is a sound name for one device and category, picked from a list fetched
 * from a server. edit() takes the account and device id from the configuration extras and opens a
 * SoundDialog, which replaces the standard dialog with a SoundListDialog. When shown, that dialog
 * loads sound names in a background task and switches its ViewAnimator to the list or to the empty
 * child. Tapping a row starts another task that asks the server to play that sound on the device.
 * OK or Clear send the checked name or null through SoundSelectionListener, which stores the value
 * and confirms it.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

import app.util.ConversionUtils;
import util.Logger;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;
import app.widget.config.AbstractWidgetConfigurationAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;

import com.google.api.client.http.HttpResponseException;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.ui.widget.ObjectListAdapter;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.List;

public final class SoundPreference extends BasePreference {

    /**
     * Read from the schema property "category"; edit() refuses to open the dialog while it is null
     * or empty.
     */
    private final String category;

    public SoundPreference(Activity activity, WidgetSettingsSchemaProperty schemaProperty) {
        // A missing "category" property leaves the category null, so edit() later returns null.
        this(activity, ConversionUtils.toStringOrNull(schemaProperty.get("category")));
    }

    public SoundPreference(Activity activity, String category) {
        super(activity);
        this.category = category;
    }

    public static DialogPreference2 create(Activity activity,
            AccountVO account,
            long deviceId,
            String category,
            DialogPreference2.EditorListener listener,
            CharSequence title) {
        return new SoundDialog(activity, account, deviceId, category, listener, title).edit();
    }

    /**
     * Unlike the overload above, this passes currentValue, which becomes the preselected sound
     * whenever the dialog has no value of its own.
     */
    public static DialogPreference2 create(Activity activity,
            AccountVO account,
            long deviceId,
            String category,
            DialogPreference2.EditorListener listener,
            CharSequence title, String currentValue) {
        return new SoundDialog(activity, account, deviceId, category, listener, title, currentValue).edit();
    }

    /**
     * Same labelling as the other preferences: inside an array the value is the title and the
     * summary is cleared, otherwise the value is the summary.
     */
    protected void updateSummary(String value) {
        super.onValueChanged(value);
        if (isInArray()) {
            setTitle(value);
            setSummary(null);
        } else {
            setSummary(value);
        }
    }

    @Override
    protected void onValueChanged(Object value) {
        updateSummary((String) value);
    }

    @Override
    public DialogPreference2 edit() {
        // Returns null instead of a dialog, so callers of edit() must handle null.
        if (TextUtils.isEmpty(category)) {
            Logger.log("SoundWidgetPreference", "edit(): category is null or empty");
            return null;
        }
        final AccountVO account = AbstractWidgetConfigurationAdapter.getAccountFromExtras(this);
        final long deviceId = AbstractWidgetConfigurationAdapter.getDeviceIdFromExtras(this);
        // The current value goes to the dialog so the matching sound is checked once the list
        // loads.
        final String text = (String) getWidgetValue();
        return new SoundDialog(getActivity(), account, deviceId, category, getInternalListener(), getEditorTitle(), this, text).edit();
    }

    private static final class SoundDialog extends DialogPreference2 {

        /**
         * Stores the chosen name, which is null for Clear or when OK is pressed with nothing
         * checked, then confirms it through onDialogClickPositive.
         */
        private final SoundListDialog.SoundSelectionListener listener = new SoundListDialog.SoundSelectionListener() {
            @Override
            public void onSoundSelected(String soundName) {
                setValue(soundName);
                onDialogClickPositive();
            }
        };
        private final AccountVO account;
        private final long deviceId;
        private final String category;
        /**
         * Set only by the constructor taking a default; createDialog falls back to it when no
         * value is set.
         */
        private String defaultValue;

        private SoundDialog(Activity activity, AccountVO account, long deviceId, String category, EditorListener listener, CharSequence title) {
            super(activity, listener, title);
            this.account = account;
            this.deviceId = deviceId;
            this.category = category;
        }

        private SoundDialog(Activity activity, AccountVO account, long deviceId, String category, EditorListener listener, CharSequence title, BasePreference preference, String value) {
            super(activity, listener, title, preference, value);
            this.account = account;
            this.deviceId = deviceId;
            this.category = category;
        }


        private SoundDialog(Activity activity, AccountVO account, long deviceId, String category, EditorListener listener, CharSequence title, String defaultValue) {
            super(activity, listener, title);
            this.account = account;
            this.deviceId = deviceId;
            this.category = category;
            this.defaultValue = defaultValue;
        }

        @Override
        protected View onCreateDialogView(Activity activity) {
            // we'll set our own dialog here
            return null;
        }

        @Override
        protected Dialog createDialog() {
            // The stored value wins over defaultValue; the resulting name is checked in the list
            // after loading.
            String soundName = getValue() == null ? defaultValue : (String) getValue();
            final SoundListDialog soundListDialog = new SoundListDialog(getContext(), account, deviceId, category, soundName);
            soundListDialog.setTitle(getTitle());
            soundListDialog.setListener(listener);
            soundListDialog.setCancelable(true);
            // Cancelling the sound list is forwarded as onDialogCancel on this dialog.
            soundListDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onDialogCancel();
                }
            });
            return soundListDialog;
        }

        private static final class SoundListDialog extends AlertDialog implements AdapterView.OnItemClickListener, DialogInterface.OnShowListener, DialogInterface.OnClickListener {

            private final SoundAdapter adapter;
            private final AccountVO account;
            private final String category;
            private final String defaultValue;
            private final Activity activity;
            private final long deviceId;
            /**
             * Looked up by SetSoundTask on the first tap and reused for later taps.
             */
            private DeviceVO device;
            private LoadSoundsTask loadTask;
            private SoundSelectionListener listener;
            private AbsListView listView;
            private SetSoundTask setTask;
            private ViewAnimator animator;

            SoundListDialog(Activity activity, AccountVO account, long deviceId, String category, String defaultValue) {
                super(activity);
                this.activity = activity;
                this.account = account;
                this.deviceId = deviceId;
                this.category = category;
                this.defaultValue = defaultValue;
                adapter = new SoundAdapter(activity);
                final LayoutInflater layoutInflater = activity.getLayoutInflater();
                final View view = createView(layoutInflater, null);
                setView(view);
                // A null listener makes Cancel just close the dialog, while OK and Clear go to
                // onClick. The Clear button is left out for the "alarms" category.
                setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.btn_dialog_cancel), (DialogInterface.OnClickListener) null);
                setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.btn_dialog_ok), this);
                if (!"alarms".equals(category)) {
                    setButton(DialogInterface.BUTTON_NEUTRAL, activity.getText(R.string.btn_dialog_clear), this);
                }
                setOnShowListener(this);
            }

            /**
             * Only an unfinished task is cancelled; cancel(true) may interrupt its worker thread.
             */
            private void cancelLoadTask() {
                if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    loadTask.cancel(true);
                }
            }

            private void startLoadTask() {
                loadTask = new LoadSoundsTask();
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            void cancelSetTask() {
                if (setTask != null && setTask.getStatus() != AsyncTask.Status.FINISHED) {
                    setTask.cancel(true);
                }
            }

            /**
             * Each call replaces setTask; onItemClick cancels the previous task first.
             */
            void startSetTask(String soundId) {
                setTask = new SetSoundTask(soundId);
                setTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            /**
             * Called from the constructor, so animator and listView exist before the dialog is
             * first shown.
             */
            public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                final View view = layoutInflater.inflate(com.solnenix.jalvazo.R.layout.dialog_sound, viewGroup, false);
                animator = (ViewAnimator) view.findViewById(com.solnenix.jalvazo.R.id.vanim_content);
                listView = (ListView) view.findViewById(android.R.id.list);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);
                return view;
            }

            void setListener(SoundSelectionListener listener) {
                this.listener = listener;
            }

            /**
             * A null or empty list selects animator child 2 and any other list selects child 1;
             * defaultValue is checked and scrolled to only when it appears among the loaded
             * sounds.
             */
            void showSounds(List<String> sounds) {
                adapter.setItems(sounds);
                if (defaultValue != null) {
                    final int index = adapter.indexOf(defaultValue);
                    if (index != -1) {
                        listView.setSelection(index);
                        listView.setItemChecked(index, true);
                    }
                }
                final int displayedChild = (sounds == null || sounds.isEmpty()) ? 2 : 1;
                ViewUtils.setDisplayedChildIfChanged(animator, displayedChild);
            }

            /**
             * OK reports the checked sound, or null when no row is checked; Clear always reports
             * null; Cancel does nothing here.
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        if (listener != null) {
                            final int checkedItemPosition = listView.getCheckedItemPosition();
                            if (checkedItemPosition >= 0) {
                                String itemAtPosition = (String) listView.getItemAtPosition(checkedItemPosition);
                                listener.onSoundSelected(itemAtPosition);
                            } else {
                                listener.onSoundSelected(null);
                            }
                        }
                        return;
                    }
                    case DialogInterface.BUTTON_NEUTRAL: {
                        if (listener != null) {
                            listener.onSoundSelected(null);
                        }
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // nothing to do
                }
            }

            @Override
            public void onDetachedFromWindow() {
                // Cancelling the load on detach keeps a late result from reaching showSounds,
                // since a cancelled AsyncTask skips onPostExecute.
                super.onDetachedFromWindow();
                cancelLoadTask();
            }

            /**
             * A tap only previews the sound on the device; the value is not stored until OK.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cancelSetTask();
                final String sound = (String) parent.getItemAtPosition(position);
                startSetTask(sound);
            }


            /**
             * Each show cancels any earlier load and fetches the list again.
             */
            @Override
            public void onShow(DialogInterface dialog) {
                cancelLoadTask();
                startLoadTask();
            }


            interface SoundSelectionListener {
                void onSoundSelected(String soundId);
            }


            /**
             * Rows come from item_list_dialog, with each item cast to String and written into
             * text1.
             */
            private static final class SoundAdapter extends ObjectListAdapter {

                SoundAdapter(Context context) {
                    super(context);
                }

                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    final TextView textView;
                    if (view == null) {
                        view = getInflater().inflate(com.solnenix.jalvazo.R.layout.item_list_dialog, parent, false);
                        textView = (TextView) view.findViewById(android.R.id.text1);
                        view.setTag(textView);
                    } else {
                        textView = (TextView) view;
                    }
                    textView.setText((String) getItem(position));
                    return view;
                }
            }


            /**
             * A certificate error or an unknown device id becomes a RequestResult carrying the
             * exception; a cancellation noticed before the request returns null.
             */
            private final class LoadSoundsTask extends AsyncTask<Void, Void, RequestResult> {

                protected RequestResult doInBackground(Void... params) {
                    final com.google.api.client.http.HttpRequestFactory plainRequestFactory;
                    try {
                        final ApiClientFactory clientFactory = ApiClientFactory.getInstance(activity);
                        plainRequestFactory = clientFactory.getPlainRequestFactory();
                    } catch (CertificateException e) {
                        return new RequestResult(e);
                    }
                    final ContentResolver contentResolver = getContext().getContentResolver();
                    // The device is looked up on the worker thread for each load.
                    final DeviceVO d = DeviceVO.getById(contentResolver, deviceId);
                    if (d == null) {
                        return new RequestResult(new Exception());
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    return JalvaZo.Sounds.getSounds(activity, plainRequestFactory, RequestTimeout.JALVAZO_DEFAULT, account, d, category);
                }

                protected void onPostExecute(RequestResult requestResult) {
                    // An HTTP 404 counts as success and passes the result to showSounds, where a
                    // null or empty list shows the empty child; any other error shows a toast and
                    // closes the dialog.
                    if (requestResult.exception == null || requestResult.exception instanceof HttpResponseException && ((HttpResponseException) requestResult.exception).getStatusCode() == 404) {
                        showSounds((List<String>) requestResult.result);
                    } else {
                        ToastHelper.getInstance().showToast(activity.getApplicationContext(),
                                NetworkUtils.getErrorStringRes(requestResult.exception, true), Toast.LENGTH_LONG);
                        dismiss();
                    }
                }
            }


            /**
             * Returns the failure as an Exception, or null when the play request succeeds.
             */
            private final class SetSoundTask extends AsyncTask<Void, Void, Exception> {

                private final String sound;

                SetSoundTask(String sound) {
                    this.sound = sound;
                }

                protected Exception doInBackground(Void... params) {
                    // The lookup runs only while device is null; a missing device fails the task
                    // with an exception.
                    if (device == null) {
                        device = DeviceVO.getById(activity.getContentResolver(), deviceId);
                        if (device == null) {
                            return new Exception("Device for not found for id " + deviceId);
                        }
                    }
                    try {
                        final ApiClientFactory clientFactory = ApiClientFactory.getInstance(activity);
                        final com.google.api.client.http.HttpRequestFactory requestFactory = clientFactory.getPlainRequestFactory();
                        JalvaZo.Sounds.playSound(activity, requestFactory, RequestTimeout.JALVAZO_DEFAULT, account, device, category, sound);
                    } catch (CertificateException | IOException e) {
                        return e;
                    }

                    return null;
                }

                protected void onPostExecute(Exception error) {

                    // Success shows nothing, and errors are dropped once the activity is
                    // finishing.
                    if (error == null || activity.isFinishing()) {
                        return;
                    }
                    ToastHelper.getInstance().showToast(activity.getApplicationContext(), NetworkUtils.getErrorStringRes(error, true), Toast.LENGTH_SHORT);

                }
            }

        }
    }
}
