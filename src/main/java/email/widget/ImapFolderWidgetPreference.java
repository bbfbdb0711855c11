/*
 * Supplies a widget-settings preference whose value is one or more mail folders picked from a
 * remote account. The static factory finds the account credential property in the app's settings
 * schema and copies its client id, secret and scope onto this property. It also restores saved
 * credentials and an account session from the widget's settings. Editing requires logged-in
 * credentials: it builds a remote folder helper and opens a nested editor whose alert dialog loads
 * folders on a background task when shown. The chosen folders come back as a single folder id, or
 * as a list of id/title maps when multi-select is on.
 */
package email.widget;

import app.util.ConversionUtils;
import util.Logger;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.email.SMTPCredentialSetting;
import com.solnenix.jalvazo.pelraro.config.general.SchemaPropertyLookup;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchema;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;
import locale.LocaleProvider;
import session.AccountSession;
import app.mail.folders.RemoteFolder;
import app.mail.folders.RemoteFolderHelper;
import app.mail.folders.RemoteFolderHelperFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Holds the credentials and session that edit() needs. Both stay null when the widget has no saved
 * credential map, and then edit() only shows a toast.
 */
public class ImapFolderWidgetPreference extends BasePreference {

    private final ToastHelper toaster = ToastHelper.getInstance();

    /**
     * Set only by the factory from the widget's saved settings; edit() refuses to open while this
     * is null or not logged in.
     */
    private SMTPCredentialSetting credentials;
    /**
     * Set only when the saved credentials carry an email address; otherwise it stays null and is
     * passed to the folder helper as null.
     */
    private AccountSession folderSource;
    /**
     * Chooses between a single folder id value and a list of folder maps; false until
     * setMultiSelect is called.
     */
    private boolean multiSelect;

    /**
     * Read once from the property in the constructor; null when the key is absent or no property
     * was given.
     */
    private final String clientId;
    private final String clientSecret;

    private static String getTag() {
        return "IMAPFolderWidgetPreference";
    }

    /**
     * Returns null only when no credential property exists in the schema. Otherwise it returns a
     * preference even if the widget has no saved credentials or they fail to parse; credentials
     * and session then stay null and edit() refuses to open. The first class found in the search
     * order wins, so a schema with both email_credentials2 and email_credentials3 uses
     * email_credentials2.
     */
    public static ImapFolderWidgetPreference createImapFolderPreference(Activity activity, AccountVO accountVO, long deviceId,
                                                                        WidgetSettingsSchemaProperty property, DeviceAppAndWidgetContainer container) {

        WidgetSettingsSchema settingsSchema = container.app.getSettingsSchema();
        // The credentials may be declared under any of the three email credential classes
        Map.Entry<String, WidgetSettingsSchemaProperty> element = SchemaPropertyLookup.findPropertyByObjectClass(settingsSchema, "email_credentials");
        if(element == null) {
            element = SchemaPropertyLookup.findPropertyByObjectClass(settingsSchema, "email_credentials2");
            if(element == null) {
                element = SchemaPropertyLookup.findPropertyByObjectClass(settingsSchema, "email_credentials3");
            }
        }

        if(element == null) {
            Logger.logWarning(getTag(), "Property with class EMAIL_CREDENTIALS settings not found");
            return null;
        }

        // Copies the credential property's client settings onto the given property, so the
        // constructor can read them from its single argument; the caller's property object is
        // changed.
        property.put("google_client_id", element.getValue().get("google_client_id"));
        property.put("google_client_secret", element.getValue().get("google_client_secret"));
        property.put("google_scope", element.getValue().get("google_scope"));

        ImapFolderWidgetPreference preference = new ImapFolderWidgetPreference(activity, property);

        // Saved settings are keyed by property name, so the credential map is looked up under the
        // same key the schema search returned.
        Map<String, Object> rawSettings = container.widget.getSettings();
        if(rawSettings != null) {
            Object smtpSettingsRaw = rawSettings.get(element.getKey());
            // Anything other than a map, such as a missing key, a string or a list, leaves the
            // credentials unset.
            if(smtpSettingsRaw instanceof Map) {
                try {
                    //noinspection unchecked
                    SMTPCredentialSetting setting =
                        GsonSerializableUtils.mapToSerializable((Map<String, Object>)smtpSettingsRaw, SMTPCredentialSetting.class);
                    preference.setCredentials(setting);

                    // The session is keyed by the email address, so it is created only when one is
                    // saved. Without it the preference is still returned, with credentials set but
                    // no folder source.
                    if(setting.getEmail() != null) {
                        preference.setFolderSource(new AccountSession(activity, accountVO, deviceId, element.getKey(), container.widget, setting.getEmail()));
                        return preference;
                    }
                }
                catch(JSONException e) {
                    Logger.logError(getTag(), "MAIL_FOLDER: Exception when parsing SMTPCredentialSetting", e);
                }
            }
        }
        return preference;
    }
    /**
     * Created through {@link #createImapFolderPreference}.
     *
     * @param activity {@link Activity}
     */
    private ImapFolderWidgetPreference(@NonNull final Activity activity, @Nullable final WidgetSettingsSchemaProperty property) {
        super(activity);

        // A null property leaves both client values null, and the folder helper then receives null
        // for them.
        if(property != null) {
            //All properties here are optional
            this.clientId = ConversionUtils.toStringOrNull(property.get("google_client_id"));
            this.clientSecret = ConversionUtils.toStringOrNull(property.get("google_client_secret"));
        }
        else {
            this.clientId = null;
            this.clientSecret = null;
        }
    }

    /**
     * Builds the label from the new value. A non-empty list shows its count formatted in the app
     * locale, so three selected folders give "3". Any other value, including a map or an empty
     * list, leaves the label null.
     */
    @Override
    protected void onValueChanged(Object value) {
        super.onValueChanged(value);

        String summaryOrTitle = null;
        if (value instanceof Map) {
            this.extractFolderName((Map<String, String>) value);
        } else if (value instanceof List) {
            int count = ((List) value).size();
            if (count != 0) {
                summaryOrTitle = String.format(LocaleProvider.getLocale(), "%d", count);
            }
        }

        // Inside an array the label becomes the row title and the summary is cleared; standalone
        // it becomes the summary.
        if(this.isInArray()) {
            this.setTitle(summaryOrTitle);
            this.setSummary(null);
        } else {
            this.setSummary(summaryOrTitle);
        }
    }

    /**
     * Returns null after a toast when there are no logged-in credentials, so callers must cope
     * with a missing editor. Otherwise it builds the helper from the stored credentials and tokens
     * plus this preference's client id, secret and session, and opens a chooser seeded with the
     * current widget value.
     */
    @Override
    public DialogPreference2 edit() {
        Activity activity = this.getActivity();
        if (this.credentials == null || !credentials.isLoggedIn()) {
            this.toaster.showToast(activity, R.string.imap_credentials_missing, Toast.LENGTH_LONG);
            return null;
        }

        RemoteFolderHelper folderHelper = RemoteFolderHelperFactory.createHelper(activity, credentials, clientId, clientSecret,
            credentials.getAccessToken(), credentials.getRefreshToken(), folderSource);

        return new FolderChooserEditor(activity, this.getInternalListener(), this.getEditorTitle(), this, this.getWidgetValue(), folderHelper, multiSelect).edit();
    }

    private void setCredentials(SMTPCredentialSetting value) {
        credentials = value;
    }

    private void setFolderSource(AccountSession value) {
        folderSource = value;
    }

    /**
     * Opens a chooser that is not bound to any preference and gets no initial value, using a
     * helper the caller supplies. The credentials argument is only checked for being present and
     * logged in.
     */
    public static DialogPreference2 createEditor(Activity activity, DialogPreference2.EditorListener internalListener, CharSequence title, RemoteFolderHelper folderHelper, SMTPCredentialSetting value, boolean multiSelect) {
        if (value == null || !value.isLoggedIn()) {
            ToastHelper.getInstance().showToast(activity, R.string.imap_credentials_missing, Toast.LENGTH_LONG);
            return null;
        }

        return new FolderChooserEditor(activity, internalListener, title, folderHelper, multiSelect).edit();
    }

    /**
     * Takes the title, or the id when the title is absent, and returns its last slash-separated
     * segment, ignoring one trailing slash. For "INBOX/Work/" the length is 11 and the last slash
     * is at 10, so len drops to 10, the previous slash is at 5, and "Work" is returned. "INBOX"
     * has no slash and comes back whole; a lone "/" gives an empty string.
     */
    private String extractFolderName(Map<String, String> value) {

        Object obj = value.get("title");
        if(obj == null) {
            obj = value.get("id");
        }

        if(obj == null)
            return null;

        // The map's declared type is not checked at runtime, so a non-string entry returns null
        // instead of throwing.
        if(!(obj instanceof String))
            return null;

        String id = (String)obj;
        int len = id.length();
        int idx = id.lastIndexOf('/');
        if(idx != -1) {
            if(idx == len - 1) {
                len--;
                idx = id.substring(0, len).lastIndexOf('/');
            }
            return id.substring(idx + 1, len);
        }
        return id;
    }

    /**
     * Adapts the folder dialog to the dialog-preference editor: it supplies the dialog, turns
     * chosen folders into the stored value, and reports positive or cancel to the editor.
     */
    private static final class FolderChooserEditor extends DialogPreference2 {

        private final RemoteFolderHelper folderRepo;

        private final FolderChooserDialog.FolderSelectionListener listener = new FolderChooserDialog.FolderSelectionListener() {
            // Builds a two-entry map in the shape that containsFolder and extractFolderName read
            // back, with id and title keys.
            private Map<String, String> toFolderMap(RemoteFolder folder) {
                Map<String, String> m = new ArrayMap<String, String>(2);
                m.put("id", folder.getId());
                m.put("title", folder.getName());
                return m;
            }

            @Override
            public void onFoldersSelected(List<RemoteFolder> selectedFolders) {
                // In multi-select mode the value is a list of id/title maps, which is empty when
                // nothing is checked. In single mode it is the first folder's id string, and an
                // empty selection leaves the value unchanged.
                if (FolderChooserEditor.this.multiSelect) {
                    List<Map<String, String>> values = new ArrayList<Map<String, String>>(selectedFolders.size());
                    for (int i = 0; i < selectedFolders.size(); i++) {
                        values.add(toFolderMap(selectedFolders.get(i)));
                    }
                    setValue(values);
                } else if (!selectedFolders.isEmpty()) {
                    String value = selectedFolders.get(0).getId();
                    setValue(value);
                }
                // Confirms the editor in both modes, even when the single-mode selection was
                // empty.
                FolderChooserEditor.this.onDialogClickPositive();
            }
        };

        private final boolean multiSelect;

        /**
         * Bound to a preference, with that preference's current value passed as the initial value.
         */
        private FolderChooserEditor(final Activity activity, final EditorListener internalListener, final CharSequence editorTitle, final BasePreference preference, final Object value, final RemoteFolderHelper folderRepo, boolean multiSelect) {
            super(activity, internalListener, editorTitle, preference, value);
            this.folderRepo = folderRepo;
            this.multiSelect = multiSelect;
        }

        /**
         * Unbound variant used by createEditor; no preference or initial value is passed to the
         * base class.
         */
        private FolderChooserEditor(Activity activity, EditorListener internalListener, CharSequence editorTitle, RemoteFolderHelper folderRepo, boolean multiSelect) {
            super(activity, internalListener, editorTitle);
            this.folderRepo = folderRepo;
            this.multiSelect = multiSelect;
        }

        @Override
        protected View onCreateDialogView(Activity activity) {
            // The dialog built in createDialog carries its own content view, so none is supplied
            // here.
            return null;
        }

        @Override
        protected Dialog createDialog() {

            Activity activity = getContext();
            // The current editor value seeds the dialog, so in multi-select mode previously chosen
            // folders start checked.
            FolderChooserDialog folderChooserDialog = new FolderChooserDialog(activity, this.folderRepo, this.getValue(), this.multiSelect);
            folderChooserDialog.setFolderListener(this.listener);
            folderChooserDialog.setCancelable(true);
            // A back press or outside touch is reported to the editor as a cancel.
            folderChooserDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    FolderChooserEditor.this.onDialogCancel();
                }
            });

            return folderChooserDialog;
        }

        /**
         * Acts as its own show, dismiss and item-click listener. Showing starts a folder load,
         * dismissing cancels it, and a click in single mode reports one folder.
         */
        private static final class FolderChooserDialog extends AlertDialog implements DialogInterface.OnDismissListener,
                DialogInterface.OnShowListener, AdapterView.OnItemClickListener {

            private final Activity activity;
            private final FolderListAdapter adapter;
            private final Object initialValue;
            private final boolean multiChoice;
            @Nullable
            private FolderSelectionListener folderListener;
            private final RemoteFolderHelper folderRepo;
            @Nullable
            private AbsListView listView;
            @Nullable
            private ViewAnimator animator;
            @Nullable
            private RemoteFolderLoaderTask loaderTask;

            FolderChooserDialog(final Activity activity, RemoteFolderHelper folderRepo, Object initialValue, boolean multiChoice) {
                super(activity);
                this.activity = activity;
                this.multiChoice = multiChoice;
                this.initialValue = initialValue;

                this.setTitle(R.string.imap_choose_folder);
                this.setOnShowListener(this);
                this.setOnDismissListener(this);

                this.folderRepo = folderRepo;
                // The adapter must exist before createContentView runs, because that method
                // attaches it to the list.
                this.adapter = new FolderListAdapter(activity, this.multiChoice);

                this.setView(createContentView(LayoutInflater.from(activity)));
                // Cancel only dismisses. The OK button exists only in multi-choice mode, because
                // single mode finishes on an item click.
                this.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
                if (multiChoice) {
                    this.setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.ok), positiveClickListener);
                }
            }

            /**
             * Cancels a pending or running load and interrupts it; nothing is done when there is
             * no task or it has finished.
             */
            private void cancelLoader() {
                if (loaderTask != null && loaderTask.getStatus() != AsyncTask.Status.FINISHED) {
                    loaderTask.cancel(true);
                }
            }

            /**
             * Checks each listed folder whose id appears in the initial list of folder maps. It
             * runs at view creation, while the list is still empty, and again after folders load,
             * which is when it takes effect. Single mode and non-list initial values check
             * nothing.
             */
            private void checkPreselected() {
                if (multiChoice) {
                    Object value = initialValue;
                    if (value instanceof List<?>) {
                        List<Map<String, String>> initial = (List<Map<String, String>>) value;
                        ListAdapter adapter = this.listView.getAdapter();
                        for (int i = 0; i < adapter.getCount(); i++) {
                            RemoteFolder folder = (RemoteFolder) adapter.getItem(i);
                            if (containsFolder(initial, folder.getId())) {
                                this.listView.setItemChecked(i, true);
                            }
                        }
                    }
                }
            }

            private View createContentView(LayoutInflater layoutInflater) {
                View contentView = layoutInflater.inflate(R.layout.preference_imap_folders, null);
                this.animator = (ViewAnimator) contentView.findViewById(R.id.animator);
                this.listView = (AbsListView) contentView.findViewById(android.R.id.list);
                this.listView.setAdapter(this.adapter);
                // Multiple-choice mode makes the list track checked rows for the OK button; single
                // mode uses no choice mode and reacts to clicks instead.
                this.listView.setChoiceMode(this.multiChoice ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);

                if (!multiChoice) {
                    this.listView.setOnItemClickListener(this);
                }

                checkPreselected();

                return contentView;
            }

            /**
             * Sends a screen view to the application's analytics tracker each time the dialog is
             * shown.
             */
            private void trackScreen() {
                Tracker tracker = ((App) this.activity.getApplication()).getTracker();
                tracker.setScreenName("Widget Settings Email Choose Folder");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

            /**
             * Scans the list and compares each element's id entry; elements that are not maps are
             * skipped, since the list's generic type is not checked at runtime.
             */
            private static boolean containsFolder(List<Map<String, String>> folderMaps, String folderId) {
                for (int i = 0; i < folderMaps.size(); i++) {
                    Object folderObject = folderMaps.get(i);
                    if (folderObject instanceof Map<?, ?>) {
                        Map<String, String> folderMap = (Map<String, String>) folderObject;
                        if (folderId.equals(folderMap.get("id"))) {
                            return true;
                        }
                    }

                }
                return false;
            }

            public void setFolderListener(FolderSelectionListener listener) {
                this.folderListener = listener;
            }

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                cancelLoader();
            }

            /**
             * Single mode only: reports the clicked folder as a one-element list, then dismisses
             * whether or not a listener is set.
             */
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                if(this.folderListener != null) {
                    RemoteFolder folder = (RemoteFolder) adapterView.getItemAtPosition(pos);
                    this.folderListener.onFoldersSelected(Collections.singletonList(folder));
                }

                dismiss();
            }

            /**
             * The sparse array can keep entries for rows that were unchecked, with the value
             * false, so each entry is tested. For example, keys 0, 2 and 5 with values true, false
             * and true yield folders 0 and 5, in ascending position order.
             */
            private final DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (FolderChooserDialog.this.folderListener != null) {
                        SparseBooleanArray checkedPositions = FolderChooserDialog.this.listView.getCheckedItemPositions();
                        final int size = checkedPositions.size();
                        List<RemoteFolder> checked = new ArrayList<RemoteFolder>(size);
                        for (int c = 0; c < size; c++) {
                            int pos = checkedPositions.keyAt(c);
                            if (checkedPositions.get(pos)) {
                                checked.add((RemoteFolder) FolderChooserDialog.this.listView.getItemAtPosition(pos));
                            }
                        }

                        FolderChooserDialog.this.folderListener.onFoldersSelected(checked);
                    }
                    dismiss();
                }
            };

            /**
             * Each show starts a fresh load on the thread pool. Any earlier task is cancelled
             * first, so only the newest result fills the adapter.
             */
            @Override
            public void onShow(DialogInterface dialogInterface) {
                trackScreen();
                cancelLoader();
                loaderTask = new RemoteFolderLoaderTask(this.folderRepo);
                loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            /**
             * Fetches the folder list off the main thread. It returns either the list or the
             * exception it caught, so onPostExecute can tell the two apart from one result value.
             */
            private final class RemoteFolderLoaderTask extends AsyncTask<Void, Void, Object> {

                private final String taskName = "RemoteFolderLoaderTask";

                private final RemoteFolderHelper folderRepo;

                @SuppressWarnings("unchecked")
                protected Object fetchFolders(Void... params) {
                    // Renames the pooled thread for logging; the name stays on that thread after
                    // the task ends.
                    Thread.currentThread().setName(this.taskName);

                    try {
                        return this.folderRepo.listFolders();
                    }
                    catch(Exception e) {
                        Logger.logException(this.taskName, e);
                        return e;
                    }
                }

                @Override
                protected Object doInBackground(Void... params) {
                    return fetchFolders(params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);

                    // On failure it shows a network error message chosen from the exception and
                    // closes the dialog.
                    if(result instanceof Exception) {
                        ToastHelper.getInstance().showToast(FolderChooserDialog.this.getContext(), NetworkUtils.getErrorStringRes((Exception)result, false), Toast.LENGTH_LONG);
                        dismiss();
                        return;
                    }

                    // Otherwise the result is the folder list; a null list leaves the adapter
                    // empty.
                    adapter.setItems((List<RemoteFolder>)result);
                    // Checks are applied again here because the rows exist only after loading.
                    checkPreselected();
                    // Shows animator child 2 when no folders came back, and child 1 otherwise.
                    ViewUtils.setDisplayedChildIfChanged(animator, adapter.isEmpty() ? 2 : 1);
                }

                private RemoteFolderLoaderTask(RemoteFolderHelper folderRepo) {
                    this.folderRepo = folderRepo;
                }
            }

            /**
             * Receives chosen folders: one element from a single-mode click, or every checked
             * folder (possibly none) from OK.
             */
            interface FolderSelectionListener {
                void onFoldersSelected(List<RemoteFolder> selectedFolders);
            }

            /**
             * Keeps its own list of the loaded folders and shows their names as rows, using a
             * checkable row layout in multi-choice mode.
             */
            private static final class FolderListAdapter extends BaseAdapter {

                private final List<RemoteFolder> items = new ArrayList<RemoteFolder>();
                private final LayoutInflater inflater;
                private final boolean multiChoice;

                FolderListAdapter(Context context, boolean multiChoice) {
                    this.inflater = LayoutInflater.from(context);
                    this.multiChoice = multiChoice;
                }

                public RemoteFolder getItem(int pos) {
                    return this.items.get(pos);
                }

                /**
                 * Replaces the contents instead of appending, so repeated loads do not duplicate
                 * rows.
                 */
                public void setItems(List<RemoteFolder> folders) {
                    this.items.clear();
                    if (folders != null) {
                        this.items.addAll(folders);
                    }

                    this.notifyDataSetChanged();
                }

                public int getCount() {
                    return this.items.size();
                }

                public long getItemId(int pos) {
                    return 0L;
                }

                public View getView(int pos, View convertView, ViewGroup parent) {
                    TextView view;
                    // Reuses a recycled row when one is given; each adapter inflates only one
                    // layout, so the cast to TextView holds.
                    if (convertView == null) {
                        view = (TextView) this.inflater.inflate(this.multiChoice ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1, parent, false);
                    } else {
                        view = (TextView) convertView;
                    }

                    RemoteFolder item = this.items.get(pos);
                    view.setText(item.getName());
                    return view;
                }

                public boolean isEmpty() {
                    return this.items.isEmpty();
                }
            }
        }
    }

    /**
     * Must be called before edit() to take effect, because the flag is read when the editor is
     * built.
     */
    public void setMultiSelect(boolean value) {
        this.multiSelect = value;
    }

}
