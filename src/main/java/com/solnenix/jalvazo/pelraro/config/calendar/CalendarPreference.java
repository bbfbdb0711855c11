/*
 * Edits a widget setting that holds one chosen Google Calendar, using OAuth client credentials and
 * tokens read from the widget's settings schema and stored settings. create() gathers the client
 * id, secret, tokens, optional account session and the already chosen calendars, and edit() passes
 * them to CalendarDialogBuilder once they are all present. When shown, the dialog validates or
 * refreshes the access token on a background AsyncTask, lists the account's calendars through the
 * Calendar API and lets the user pick one. The pick is saved as a map with "id" and "name", which
 * onValueChanged then shows as the title or summary.
 */
package com.solnenix.jalvazo.pelraro.config.calendar;

import app.util.ConversionUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.Toolbar;

import com.google.api.services.calendar.Calendar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.oauth2.OAuth2Token;
import com.solnenix.jalvazo.client.oauth2.OAuth2TokenValidator;
import com.solnenix.jalvazo.pelraro.config.general.SchemaPropertyLookup;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchema;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.ui.widget.ObjectListAdapter;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import collection.UriCache;
import com.google.api.client.json.gson.GsonFactory;
import oauth.GoogleOAuth;
import session.AccessTokenCredential;
import session.AccountSession;
import com.google.api.client.http.javanet.NetHttpTransport;

public final class CalendarPreference extends BasePreference {

    /**
     * Access and refresh tokens are set only by create() from stored widget settings, and edit()
     * refuses to open while either is empty.
     */
    private String accessToken;
    private String refreshToken;
    private final String clientId;
    private final String clientSecret;
    private AccountSession accountSession;
    /**
     * List of maps from the widget setting under this preference's key; the dialog reads each
     * map's "id" to tick already chosen calendars.
     */
    private List calendars;

    /**
     * Reads the client credentials from the property info; a null info leaves both null, so edit()
     * will stop at the client_id check.
     */
    public CalendarPreference(Activity activity, WidgetSettingsSchemaProperty info) {
        super(activity);
        if (info != null) {
            clientId = ConversionUtils.toStringOrNull(info.get("client_id"));
            clientSecret = ConversionUtils.toStringOrNull(info.get("client_secret"));
        } else {
            clientId = null;
            clientSecret = null;
        }
    }

    /**
     * The credentials entry's key is used twice: it names the settings entry that holds the saved
     * tokens, and it is passed to the AccountSession.
     */
    public static CalendarPreference create(Activity activity, AccountVO account, long deviceId, String key, WidgetSettingsSchemaProperty info, DeviceAppAndWidgetContainer details) {
        WidgetSettingsSchema schema = details.app.getSettingsSchema();
        // The property of object class "calendar_credentials" is used first, and
        // "calendar_credentials2" only when the first is not found.
        Map.Entry<String, WidgetSettingsSchemaProperty> credentials = SchemaPropertyLookup.findPropertyByObjectClass(schema, "calendar_credentials");
        if (credentials == null) {
            credentials = SchemaPropertyLookup.findPropertyByObjectClass(schema, "calendar_credentials2");
        }
        if (credentials != null) {
            // Let the preference be configured with clientId and clientSecret
            info.put("client_id", credentials.getValue().get("client_id"));
            info.put("client_secret", credentials.getValue().get("client_secret"));
            info.put("scope", credentials.getValue().get("scope"));
        }

        // Built after the put calls above so the constructor can read client_id and client_secret
        // back out of info.
        CalendarPreference newPreference = new CalendarPreference(activity, info);
        if (credentials != null) {
            Map allSettings = details.widget.getSettings();
            if (allSettings != null) {
                Object tokenInfo = allSettings.get(credentials.getKey());
                // Tokens are read only when the stored value is a map; any other type leaves both
                // tokens null, and edit() then asks for a linked account.
                if (tokenInfo instanceof Map reader) {
                    newPreference.setAccessToken(ConversionUtils.toStringOrNull(reader.get("access_token")));
                    newPreference.setRefreshToken(ConversionUtils.toStringOrNull(reader.get("refresh_token")));
                    String email = ConversionUtils.toStringOrNull(reader.get("email"));
                    // Without a stored email no AccountSession is made, so a refreshed access
                    // token is used for this dialog only and is not passed on.
                    if (email != null) {
                        newPreference.setAccountSession(new AccountSession(activity, account, deviceId, credentials.getKey(), details.widget, email));
                    }
                }
            }
        }

        // The calendar list is taken only if it is a List; anything else leaves calendars null,
        // and no entry is ticked.
        Map allSettings = details.widget.getSettings();
        if (allSettings != null) {
            Object calendars = allSettings.get(key);
            if (calendars instanceof List) {
                newPreference.setCalendars((List) calendars);
            }
        }
        return newPreference;
    }

    /**
     * Opens the same dialog with no BasePreference and no starting value, for callers that already
     * hold the credentials and tokens.
     */
    public static DialogPreference2 createDialog(Activity activity, DialogPreference2.EditorListener editorListener, CharSequence editorTitle, List calendars, String clientId, String clientSecret, String accessToken, String refreshToken, AccountSession accountSession) {
        return new CalendarDialogBuilder(activity, editorListener,
                editorTitle,
                calendars,
                clientId,
                clientSecret,
                accessToken,
                refreshToken,
                accountSession).edit();
    }

    @Override
    public DialogPreference2 edit() {
        // Checked in order client_id, client_secret, then tokens; the first failure shows a toast
        // and returns null, so no dialog opens.
        if (TextUtils.isEmpty(clientId)) {
            ToastHelper.getInstance().showText(getActivity(), "\"client_id\" was not set by developer", Toast.LENGTH_LONG);
            return null;
        }
        if (TextUtils.isEmpty(clientSecret)) {
            ToastHelper.getInstance().showText(getActivity(), "\"client_secret\" was not set by developer", Toast.LENGTH_LONG);
            return null;
        }
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) {
            ToastHelper.getInstance().showToast(getActivity(), R.string.show_dialog_need_linked_account_title, Toast.LENGTH_LONG);
            return null;
        }

        // Passes the current widget value as the dialog's starting value, and passes this
        // preference so the dialog is bound to it.
        return new CalendarDialogBuilder(getActivity(),
                getInternalListener(),
                getEditorTitle(),
                this,
                (Map) getWidgetValue(),
                calendars,
                clientId,
                clientSecret,
                accessToken,
                refreshToken, accountSession).edit();
    }

    @Override
    protected void onValueChanged(Object newValue) {
        // Forwards to the Map overload; a value that is not a Map would throw ClassCastException
        // here.
        onValueChanged((Map) newValue);
    }

    /**
     * The display text comes from the map's "name" entry; a null or empty map, or a name that is
     * not a String, gives null.
     */
    protected void onValueChanged(Map info) {
        super.onValueChanged(info);
        String name = null;
        if (info != null && !info.isEmpty()) {
            Object nameValue = info.get("name");
            if (nameValue instanceof String) {
                name = (String) nameValue;
            }
        }

        // Inside an array the name becomes the row title and the summary is cleared, so
        // {"name":"Work"} shows as title "Work"; outside an array it becomes the summary.
        if (isInArray()) {
            setTitle(name);
            setSummary(null);
        } else {
            setSummary(name);
        }
    }

    private void setAccessToken(String token) {
        accessToken = token;
    }

    private void setRefreshToken(String token) {
        refreshToken = token;
    }

    private void setAccountSession(AccountSession session) {
        accountSession = session;
    }

    private void setCalendars(List calendars) {
        this.calendars = calendars;
    }

    /**
     * Dialog that lists the account's calendars and saves the tapped one; loading starts in
     * onDialogShow, after onCreateDialogView has set animator and listView.
     */
    public static final class CalendarDialogBuilder extends DialogPreference2 {
        private final List calendars;
        /**
         * Not final because GetCalendarsTask replaces it when the token is refreshed; the refresh
         * token never changes here.
         */
        private String accessToken;
        private final String refreshToken;

        /**
         * Holds the latest load so navigation, back and a new load can cancel it.
         */
        private AsyncTask calendarsTask;
        private final String clientId;
        private final String clientSecret;
        private ViewAnimator animator;
        private AbsListView listView;
        private Calendar calendarService;
        private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a calendar that is already ticked closes the dialog without changing the
                // value.
                CalendarListEntry entry = (CalendarListEntry) parent.getItemAtPosition(position);
                CalendarListAdapter adapter = (CalendarListAdapter) parent.getAdapter();
                // Picking an already selected calendar just closes the dialog
                if (adapter.isSelected(entry)) {
                    dismiss();
                } else {
                    // A new pick becomes a CalendarSetting with the entry's id and summary, turned
                    // into a map, stored as the value and reported through onDialogClickPositive
                    // before the dialog closes.
                    CalendarSetting setting = new CalendarSetting();
                    setting.setId(entry.getId());
                    setting.setName(entry.getSummary());

                    Map value = GsonSerializableUtils.serializableToMap(setting);
                    setValue(value);

                    onDialogClickPositive();
                    dismiss();
                }
            }
        };

        /**
         * The toolbar navigation button cancels any load in progress before it closes the dialog.
         */
        private final View.OnClickListener navigationListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCalendarsTask();
                dismiss();
            }
        };

        private final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the ACTION_UP of the back key is consumed, to cancel the load and close;
                // because the dialog is made non-cancelable, the ACTION_DOWN that returns false
                // does not close it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    cancelCalendarsTask();
                    dismiss();
                    return true;
                }
                return false;
            }
        };
        private AccountSession accountSession;

        /**
         * Passes null for both the preference and the starting value.
         */
        public CalendarDialogBuilder(Activity context, DialogPreference2.EditorListener listener, CharSequence title,
                              List calendars, String clientId, String clientSecret, String accessToken, String refreshToken, AccountSession accountSession) {
            this(context, listener, title, null, null, calendars, clientId, clientSecret, accessToken, refreshToken, accountSession);
        }

        public CalendarDialogBuilder(Activity context, DialogPreference2.EditorListener listener, CharSequence editorTitle, BasePreference preference, Map value,
                                      List calendars, String clientId, String clientSecret, String accessToken, String refreshToken, AccountSession accountSession) {
            super(context, listener, editorTitle, preference, value);
            this.calendars = calendars;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.refreshToken = refreshToken;
            this.accessToken = accessToken;
            this.accountSession = accountSession;
        }

        private static final class CalendarListAdapter extends ObjectListAdapter {
            /**
             * Keyed by calendar id, with the value true for each calendar marked selected.
             */
            private final UriCache selectedIds = new UriCache();

            /**
             * Selection is marked from the stored calendar maps, not from the fetched entries, so
             * matching is done by id alone.
             */
            CalendarListAdapter(Context context, List objects, List calendars) {
                super(context, objects);
                markSelected(calendars);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getInflater().inflate(R.layout.add_item_list, parent, false);
                }
                CalendarListEntry item = (CalendarListEntry) getItem(position);

                TextView title = convertView.findViewById(android.R.id.text1);
                title.setText(item.getSummary());
                // A tick drawable is set at the right end only for selected entries; 0 clears it
                // on a recycled row.
                title.setCompoundDrawablesWithIntrinsicBounds(0, 0, isSelected(item) ? R.drawable.ic_check_small : 0, 0);

                return convertView;
            }

            public boolean isSelected(CalendarListEntry item) {
                // An id never marked gives null, which counts as not selected.
                Boolean selected = (Boolean) selectedIds.get(item.getId());
                return selected != null && selected;
            }

            public void markSelected(List calendars) {
                if (calendars != null) {
                    for (int i = 0, count = calendars.size(); i < count; ++i) {
                        // Each element must be a Map, and its "id" must be a String; other shapes
                        // throw ClassCastException.
                        Map set = (Map) calendars.get(i);
                        String id = (String) set.get("id");
                        selectedIds.put(id, true);
                    }
                }
            }
        }

        @Override
        protected View onCreateDialogView(Activity context) {
            // Inflate the dialog view
            LayoutInflater inflater = context.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.calendar_select_dialog_view, null);
            final Toolbar toolbar = dialogView.findViewById(R.id.toolbar);
            toolbar.setNavigationOnClickListener(navigationListener);

            // animator is null until this runs, and isViewAttached relies on that.
            animator = dialogView.findViewById(R.id.view_animator);

            listView = dialogView.findViewById(android.R.id.list);
            listView.setOnItemClickListener(itemClickListener);
            return dialogView;
        }

        @Override
        protected void onDialogShow(DialogInterface dialog) {
            super.onDialogShow(dialog);
            trackScreenView();

            // The cast assumes the framework passes an androidx AlertDialog; any other dialog type
            // throws ClassCastException.
            Dialog alertDialog = (androidx.appcompat.app.AlertDialog) dialog;
            alertDialog.setOnKeyListener(keyListener);
            // Made non-cancelable so that back and outside touches cannot close the dialog without
            // going through keyListener, which cancels the load first.
            alertDialog.setCancelable(false);
            loadCalendars();
        }

        private void trackScreenView() {
            App application = (App) getContext().getApplication();
            Tracker tracker = application.getTracker();
            tracker.setScreenName("Widget Settings Google Calendar Select");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        private void loadCalendars() {
            // Any earlier load is cancelled before the new one starts, so only the latest task's
            // result is meant to reach the list.
            cancelCalendarsTask();

            AsyncTask task = new GetCalendarsTask();
            // Runs on the shared thread pool rather than the serial default, so it does not wait
            // behind other AsyncTasks.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            calendarsTask = task;
        }

        private boolean isViewAttached() {
            // Lets onPostExecute skip view work when the dialog view was never created or has
            // since left the window.
            return animator != null && animator.isAttachedToWindow();
        }

        private void cancelCalendarsTask() {
            // Only unfinished tasks are cancelled; cancel(true) may interrupt the worker thread,
            // and a cancelled AsyncTask does not call onPostExecute.
            if (calendarsTask != null && calendarsTask.getStatus() != AsyncTask.Status.FINISHED) {
                calendarsTask.cancel(true);
            }
        }

        /**
         * doInBackground returns a token error, an IOException or a CalendarList, and
         * onPostExecute chooses the outcome by the type of that result.
         */
        private final class GetCalendarsTask extends AsyncTask {
            private final String tag = "GetCalendarsTask";

            @Override
            protected Object doInBackground(Object[] objects) {
                Thread.currentThread().setName(tag);

                OAuth2Token accessToken = new OAuth2Token(CalendarDialogBuilder.this.accessToken, refreshToken);
                // The token is validated, and refreshed if needed, before the Calendar client is
                // built, because the client's credential holds the access token string in use at
                // that moment.
                OAuth2TokenValidator.ValidationResult result = OAuth2TokenValidator.validateAndRefresh(getContext(), GoogleOAuth.AUTH_V2_URI, clientId, clientSecret, accessToken);
                if (result.getError() != null) {
                    return result.getError();
                }

                // After a refresh only the access token changes; the existing refresh token is
                // passed on with it to the account session, when there is one.
                if (result.isRefreshed()) {
                    OAuth2Token token = (OAuth2Token) result.getToken();
                    CalendarDialogBuilder.this.accessToken = token.getAccessToken();
                    if (accountSession != null) {
                        accountSession.updateTokens(CalendarDialogBuilder.this.accessToken, refreshToken);
                    }
                }
                // The root URL can be overridden with the system property jalvazo.googleapis.url;
                // otherwise the library's default Calendar root is used.
                calendarService = new Calendar.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), new AccessTokenCredential(CalendarDialogBuilder.this.accessToken))
                        .setRootUrl(System.getProperty("jalvazo.googleapis.url", Calendar.DEFAULT_ROOT_URL))
                        .setApplicationName(getContext().getString(R.string.app_name))
                        .build();
                try {
                    // Only the first page returned by calendarList().list() is requested.
                    return calendarService.calendarList().list().execute();
                } catch (IOException error) {
                    return error;
                }
            }

            @Override
            protected void onPostExecute(Object resultObject) {
                Activity context = getContext();
                // The result is dropped when the activity is finishing or the dialog view is gone,
                // so no toast is shown and no view is touched.
                if (context.isFinishing() || !isViewAttached()) {
                    return;
                }

                if (resultObject instanceof Exception) {
                    Exception exception = (Exception) resultObject;

                    // Define text according to exception type
                    CharSequence text;
                    // The API's own error message is used when the JSON response carries details;
                    // other HTTP errors are shown as needing a linked account, and all remaining
                    // exceptions get the generic load-error text.
                    if (exception instanceof GoogleJsonResponseException gEx && gEx.getDetails() != null) {
                        text = gEx.getDetails().getMessage();
                    } else if (exception instanceof HttpResponseException) {
                        text = context.getText(R.string.show_dialog_need_linked_account_title);
                    } else {
                        text = context.getText(R.string.show_dialog_some_error_when_obtain_linked_accounts_title);
                    }
                    ToastHelper.getInstance().showText(context, text, Toast.LENGTH_LONG);

                    dismiss();
                } else if (resultObject instanceof CalendarList) {
                    CalendarList calendarList = (CalendarList) resultObject;

                    // Update view
                    List<CalendarListEntry> items = calendarList.getItems();
                    listView.setAdapter(new CalendarListAdapter(getContext(), items, calendars));
                    // The animator shows child 2 when the account has no calendars and child 1
                    // otherwise.
                    ViewUtils.setDisplayedChildIfChanged(animator, items.isEmpty() ? 2 : 1);
                } else {
                    // Any other result, such as a null or a token error that is not an Exception,
                    // just closes the dialog without a message.
                    dismiss();
                }
            }
        }

    }
}
