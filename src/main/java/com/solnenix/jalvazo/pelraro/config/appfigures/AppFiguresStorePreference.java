/*
 * Builds a widget-settings preference that lets the user pick appFigures stores. create copies the
 * OAuth client key and secret from the schema property of class "appfigures_auth" into the given
 * property. It also reads the saved token and token secret from the widget settings, under that
 * auth property's key. edit checks all four credentials and then opens StoresDialog. On each show,
 * the dialog runs GetStoresTask in the background, which signs a stores-list request with
 * HMAC-SHA1 OAuth, filters and sorts the stores, fills a multiple-choice list and re-checks the
 * saved stores by id. Saving stores the checked stores as id/name maps, and onValueChanged shows
 * up to ten of their names.
 */
package com.solnenix.jalvazo.pelraro.config.appfigures;

import app.util.ConversionUtils;
import util.Logger;
import app.util.ToastHelper;
import app.util.ViewUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponseException;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.NoContentException;
import com.solnenix.jalvazo.client.OAuthRequestInitializer;
import com.solnenix.jalvazo.pelraro.config.general.SchemaPropertyLookup;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;
import com.solnenix.jalvazo.ui.widget.ObjectListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * appFigures stores preference.
 */
public final class AppFiguresStorePreference extends BasePreference {

    /**
     * Read once in the constructor from the property's "_client_key" and "_client_secret" entries,
     * which create copies in just before. Either is null when the auth property lacks it, and edit
     * then refuses to open.
     */
    private final String clientKey;
    private final String clientSecret;
    /**
     * Set only by create, and only when the widget settings hold a map under the auth property's
     * key. Otherwise both stay null, and edit shows the no-auth toast instead of a dialog.
     */
    private String token;
    private String tokenSecret;

    /**
     * Private so that construction goes through create, which must put the key and secret into the
     * property before this constructor reads them.
     */
    private AppFiguresStorePreference(final Activity activity, final WidgetSettingsSchemaProperty property) {
        super(activity);

        clientKey = ConversionUtils.toStringOrNull(property.get("_client_key"));
        clientSecret = ConversionUtils.toStringOrNull(property.get("_client_secret"));
    }

    public static AppFiguresStorePreference create(final Activity activity,
                                                   final WidgetSettingsSchemaProperty property,
                                                   final DeviceAppAndWidgetContainer container) {
        // Without a property of class "appfigures_auth" there is no key, secret or token source,
        // so the user sees a toast and callers get null rather than a preference.
        final Map.Entry<String, WidgetSettingsSchemaProperty> authProperty = SchemaPropertyLookup.findPropertyByObjectClass(container.app.getSettingsSchema(), "appfigures_auth");
        if (authProperty == null) {
            ToastHelper.getInstance().showText(activity, String.format(Locale.US, "Property with class '%s' not found", "appfigures_auth"), Toast.LENGTH_LONG);
            return null;
        }

        // This writes into the caller's property object. It has to happen before the constructor
        // call, because the constructor reads these two entries back from the same property.
        property.put("_client_key", authProperty.getValue().get("_client_key"));
        property.put("_client_secret", authProperty.getValue().get("_client_secret"));

        final AppFiguresStorePreference preference = new AppFiguresStorePreference(activity, property);

        // Settings may be null, or hold no map for the auth key; in both cases the token fields
        // stay null.
        final Map<?, ?> appAndWidgetSettings = container.widget.getSettings();
        if (appAndWidgetSettings != null) {
            final Object tokenObj = appAndWidgetSettings.get(authProperty.getKey());
            if (tokenObj instanceof Map<?, ?>) {
                preference.setToken(ConversionUtils.toStringOrNull(((Map<?, ?>) tokenObj).get("oauth_token")));
                preference.setTokenSecret(ConversionUtils.toStringOrNull(((Map<?, ?>) tokenObj).get("oauth_token_secret")));
            }
        }

        return preference;
    }

    private void setToken(final String token) {
        this.token = token;
    }

    private void setTokenSecret(final String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }

    /**
     * Runs the base change handling first, then builds display text from the "name" entries. The
     * comma delimiter is switched on by the loop's update clause after the first pass, so it goes
     * before every name except the first. For example, stores A, B and C give "A, B, C". With
     * twelve stores, the bound i < 10 keeps only the first ten names. A null or empty list gives
     * null text.
     */
    protected void showSelectedStores(final List<Map<String, ?>> value) {
        super.onValueChanged(value);

        final String text;
        if (value != null && !value.isEmpty()) {
            final StringBuilder builder = new StringBuilder(256);
            boolean appendDelimiter = false;
            for (int i = 0, size = value.size(); i < size && i < 10; i++, appendDelimiter = true) {
                final String storeName = ConversionUtils.toStringOrNull(value.get(i).get("name"));
                if (appendDelimiter) {
                    builder.append(',').append(' ');
                }
                builder.append(storeName);
            }
            text = builder.toString();
        } else {
            text = null;
        }

        // Inside an array the store names become the item's title and the summary is cleared;
        // otherwise the names go in the summary.
        if (isInArray()) {
            setTitle(text);
            setSummary(null);
        } else {
            setSummary(text);
        }
    }

    /**
     * Checks run in order: client key, then client secret, then the token pair. The first failure
     * shows a toast and returns null, so no dialog or network request is created without all four
     * credentials. The current widget value is handed to the dialog as a list of store maps.
     */
    @Override
    public DialogPreference2 edit() {
        final Activity activity = getActivity();

        if (TextUtils.isEmpty(clientKey)) {
            ToastHelper.getInstance().showText(activity, "\"_client_key\" was not set by developer", Toast.LENGTH_LONG);
            return null;
        }

        if (TextUtils.isEmpty(clientSecret)) {
            ToastHelper.getInstance().showText(activity, "\"_client_secret\" was not set by developer", Toast.LENGTH_LONG);
            return null;
        }

        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(tokenSecret)) {
            ToastHelper.getInstance().showToast(activity, R.string.no_auth, Toast.LENGTH_LONG);
            return null;
        }

        return new StoresDialog(getActivity(),
                getInternalListener(),
                getEditorTitle(),
                this,
                (List<Map<String, ?>>) getWidgetValue(),
                clientKey,
                clientSecret,
                token,
                tokenSecret).edit();
    }

    @Override
    protected void onValueChanged(final Object value) {
        // The value is expected to be null or a List; any other type throws ClassCastException at
        // this cast.
        showSelectedStores((List<Map<String, ?>>) value);
    }

    /**
     * Dialog that loads the account's stores and shows them as a checkable list. Its value is the
     * list of id/name maps, and the list's check state is copied back into that value only when
     * the user saves after changing something.
     */
    private static final class StoresDialog extends DialogPreference2 {

        /**
         * Any tap on a row marks the selection as changed. Without this flag, saving would keep
         * the previous value untouched.
         */
        private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                changed = true;
            }
        };

        private final String consumerKey;
        private final String consumerSecret;
        private final String oauthToken;
        private final String oauthTokenSecret;
        /**
         * Built lazily by createClient on the background thread and kept for later shows. It is
         * volatile so the reference written there is visible to other threads.
         */
        private volatile AppFiguresClient client;
        private ViewAnimator animator;
        private AbsListView listView;
        private View button;
        private GetStoresTask task;
        private StoresAdapter adapter;
        /**
         * Cleared on every show and after a save. It is set by row taps, selectAll and
         * deselectAll.
         */
        private boolean changed;

        public StoresDialog(final Activity activity,
                            final EditorListener listener,
                            final CharSequence title,
                            final BasePreference preference,
                            final List<Map<String, ?>> value,
                            final String consumerKey,
                            final String consumerSecret,
                            final String oauthToken,
                            final String oauthTokenSecret) {

            super(activity, listener, title, preference, value);
            this.consumerKey = consumerKey;
            this.consumerSecret = consumerSecret;
            this.oauthToken = oauthToken;
            this.oauthTokenSecret = oauthTokenSecret;
        }

        /**
         * Only id and name are kept. showSelectedStores reads "name" and selectStore matches "id",
         * so both depend on this shape.
         */
        private static Map<String, ?> toSettingsMap(final Store store) {
            final Map<String, Object> map = new androidx.collection.ArrayMap<>(3);
            map.put("id", store.getId());
            map.put("name", store.getName());
            return map;
        }

        @Override
        protected CharSequence createDialogButtonNegative(final Context context) {
            return context.getText(R.string.cancel);
        }

        @Override
        protected CharSequence createDialogButtonPositive(final Context context) {
            return context.getText(R.string.save_title);
        }

        /**
         * Cancels with interruption, and only when a task exists and has not finished.
         */
        private void cancelTask() {
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }

        /**
         * Searches linearly through the first count adapter items for a Store whose getId() equals
         * the map's "id" as a string. Maps without an id, and ids no longer returned by the
         * server, are skipped without error.
         */
        private void selectStore(final Map<String, ?> map, final int count) {
            final String id = ConversionUtils.toStringOrNull(map.get("id"));
            if (id != null) {
                int index = -1;
                for (int i = 0; i < count; i++) {
                    if (id.equals(((Store) adapter.getItem(i)).getId())) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    listView.setItemChecked(index, true);
                }
            }
        }

        /**
         * Builds the client only once per dialog. Requests are signed by an OAuth initializer
         * using HMAC-SHA1, the consumer key and secret and the token pair, with plaintext fallback
         * turned off. Transport is NetHttpTransport and JSON parsing uses Gson.
         */
        private void createClient() {
            if (client == null) {
                client = (AppFiguresClient) new AppFiguresClient.AppFiguresClientBuilder(new com.google.api.client.http.javanet.NetHttpTransport(), com.google.api.client.json.gson.GsonFactory.getDefaultInstance(),
                        new OAuthRequestInitializer.Builder().setSignatureMethod("HMAC-SHA1")
                                .setConsumerKey(consumerKey).setConsumerSecret(consumerSecret)
                                .setToken(oauthToken).setTokenSecret(oauthTokenSecret).setPlaintextFallback(false)
                                .build())
                        .setApplicationName(getContext().getString(R.string.application_name))
                        .build();
            }
        }

        /**
         * THREAD_POOL_EXECUTOR runs the task in parallel, instead of queueing it behind other
         * AsyncTasks on the default serial executor.
         */
        private void startTask() {
            task = new GetStoresTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * button1 in the dialog layout opens the select-all / deselect-all menu.
         */
        private void bindButton(final View dialogView) {
            button = dialogView.findViewById(android.R.id.button1);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showPopupMenu(v);
                }
            });
        }

        /**
         * Used to drop results and errors that arrive after the dialog's view has left the window.
         */
        private boolean isViewAttached() {
            return animator != null && animator.isAttachedToWindow();
        }

        /**
         * No popup is shown while the activity is finishing, so the menu is never attached to a
         * window being torn down.
         */
        private void showPopupMenu(final View view) {
            if (!getContext().isFinishing()) {

                final PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
                popupMenu.inflate(R.menu.stores_popup_menu);
                // Both items are forced visible, whatever the menu resource sets.
                popupMenu.getMenu().findItem(R.id.action_select_all).setVisible(true);
                popupMenu.getMenu().findItem(R.id.action_deselect_all).setVisible(true);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.action_select_all:
                                selectAll();
                                return true;
                            case R.id.action_deselect_all:
                                deselectAll();
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popupMenu.show();
            }
        }

        /**
         * Sends an analytics screen view each time the dialog is shown.
         */
        private void trackScreenView() {
            final App app = (App) getContext().getApplication();
            final Tracker tracker = app.getTracker();
            tracker.setScreenName("Widget Settings AppFigures Stores");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        /**
         * The checked-positions array can hold false entries for rows that were unchecked, so each
         * entry is tested before use. For example, {0: true, 2: false} yields one map, for row 0.
         * The method returns null when no positions are recorded. It returns an empty list when
         * every recorded entry is false.
         */
        public final List<Map<String, ?>> getSelectedStores() {
            final SparseBooleanArray array = listView.getCheckedItemPositions();
            if (array == null || array.size() == 0) {
                return null;
            }

            final List<Map<String, ?>> value = new ArrayList<>(array.size());
            for (int i = 0; i < array.size(); i++) {
                final int position = array.keyAt(i);
                if (array.get(position)) {
                    final Store store = (Store) listView.getItemAtPosition(position);
                    if (store != null) {
                        value.add(toSettingsMap(store));
                    }
                }
            }
            return value;
        }

        /**
         * Hides selection button if {@link #adapter} is {@code null} or empty.
         */
        void updateButtonVisibility() {
            // Still null before onCreateDialogView has run, so the check skips the update in that
            // case.
            if (button != null) {
                button.setVisibility(adapter != null && !adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        protected View onCreateDialogView(final Activity activity) {
            final View view = activity.getLayoutInflater().inflate(R.layout.preference_stores, null);
            final Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(getTitle());

            final TextView emptyView = view.findViewById(android.R.id.empty);
            emptyView.setText(R.string.ent_no_stores_title);

            // onStoresLoaded switches this animator to child 1 for the list, or child 2 for the
            // empty view.
            animator = view.findViewById(R.id.v_animator);
            listView = view.findViewById(android.R.id.list);
            listView.setOnItemClickListener(itemClickListener);

            bindButton(view);

            return view;
        }

        @Override
        protected void onDialogClickPositive() {
            // The value is replaced only after a tap or a select/deselect-all. Otherwise the saved
            // selection stays as it was, even if the list still differs from it.
            if (changed) {
                changed = false;
                setValue(getSelectedStores());
            }

            super.onDialogClickPositive();

            dismiss();
        }

        @Override
        protected void onDialogDismiss() {
            super.onDialogDismiss();

            // Stops an in-flight load once the dialog closes. onPostExecute also checks
            // attachment, for a task that finishes anyway.
            cancelTask();
        }

        @Override
        protected void onDialogShow(final DialogInterface dialog) {
            super.onDialogShow(dialog);

            trackScreenView();

            // Each show resets the change flag and cancels any leftover task before starting a new
            // one, so the store list is reloaded on every show.
            changed = false;

            cancelTask();
            startTask();
        }

        /**
         * Checks every adapter row and marks the selection as changed. It does nothing until the
         * stores have loaded and the adapter exists.
         */
        void selectAll() {
            if (listView != null && adapter != null) {
                final int count = adapter.getCount();
                for (int i = 0; i < count; i++) {
                    listView.setItemChecked(i, true);
                }

                changed = true;
            }
        }

        void deselectAll() {
            if (listView != null && adapter != null) {
                final int count = adapter.getCount();
                for (int i = 0; i < count; i++) {
                    listView.setItemChecked(i, false);
                }

                changed = true;
            }
        }

        /**
         * The order of checks matters. GoogleJsonResponseException is a subclass of
         * HttpResponseException, which is a subclass of IOException, so the most specific type
         * must come first. A JSON error body supplies its own message; other HTTP errors map to
         * bad request, remaining I/O errors to no internet, and everything else to unknown. The
         * dialog then closes. Nothing happens if the view is already detached.
         */
        void showError(final Exception exception) {
            if (isViewAttached()) {
                final CharSequence message;

                if (exception instanceof GoogleJsonResponseException) {
                    final GoogleJsonError googleJsonError = ((GoogleJsonResponseException) exception).getDetails();
                    if (googleJsonError != null) {
                        message = googleJsonError.getMessage();
                    } else {
                        message = getContext().getText(R.string.bad_request_exception);
                    }
                } else if (exception instanceof HttpResponseException) {
                    message = getContext().getText(R.string.bad_request_exception);
                } else if (exception instanceof IOException) {
                    message = getContext().getText(R.string.no_internet_exception_msg);
                } else {
                    message = getContext().getText(R.string.unknown_exception);
                }

                ToastHelper.getInstance().showText(getContext(), message, Toast.LENGTH_LONG);

                dismiss();
            }
        }

        /**
         * Reuses the adapter when one exists and rebinds it to the list. It then clears every
         * check, because checks from an earlier load would otherwise remain. Next it re-checks the
         * stores in the dialog's current value by id. Finally it shows the selection button only
         * for a non-empty list and switches the animator to the list or the empty view.
         */
        void onStoresLoaded(final List<?> objects) {
            if (adapter == null) {
                adapter = new StoresAdapter(getContext(), objects);
            } else {
                adapter.setItems(objects);
            }

            listView.setAdapter(adapter);

            final int count = adapter.getCount();

            for (int i = 0; i < count; i++) {
                listView.setItemChecked(i, false);
            }

            final List<Map<String, ?>> value = (List<Map<String, ?>>) getValue();
            if (value != null) {
                for (int i = 0, size = value.size(); i < size; i++) {
                    selectStore(value.get(i), count);
                }
            }

            updateButtonVisibility();

            ViewUtils.setDisplayedChildIfChanged(animator, adapter.isEmpty() ? 2 : 1);
        }

        /**
         * Each row shows only the store name, and passed-in row views are reused instead of
         * inflated again.
         */
        private static final class StoresAdapter extends ObjectListAdapter {

            StoresAdapter(final Context context, final List<?> objects) {
                super(context, objects);
            }

            @Override
            public View getView(final int position, View view, final ViewGroup parent) {
                if (view == null) {
                    view = getInflater().inflate(R.layout.row_store, parent, false);
                }

                final TextView textView = (TextView) view.findViewById(android.R.id.text1);
                final Store store = (Store) getItem(position);
                textView.setText(store.getName());

                return view;
            }
        }

        private final class GetStoresTask extends AsyncTask<Void, Void, Object> {

            private final String taskName = "GetStoresTask";

            /**
             * Drops stores for which isNonNullObject() is false, then sorts the rest by Store's
             * natural ordering. A null response gives null.
             */
            private List<Store> filterStores(final AppFiguresStoreList response) {
                final List<Store> result;
                if (response == null) {
                    result = null;
                } else {
                    result = new ArrayList<>(response.size());
                    final Iterator<Store> iterator = response.iterator();
                    Store store;
                    while (iterator.hasNext()) {
                        store = iterator.next();
                        if (store.isNonNullObject()) {
                            result.add(store);
                        }
                    }
                    Collections.sort(result);
                }
                return result;
            }

            /**
             * Names the worker thread for logging. It turns a null response into
             * NoContentException, and returns any caught IOException as the result instead of
             * throwing it, so onPostExecute can show it on the UI thread.
             */
            protected Object loadStores(final Void... params) {
                Thread.currentThread().setName(taskName);

                try {
                    createClient();
                    final AppFiguresStoreList response = client.stores().list().execute();
                    if (response == null) {
                        throw new NoContentException();
                    }
                    return filterStores(response);
                } catch (final IOException exception) {
                    Logger.logException(taskName, exception);
                    return exception;
                }
            }

            @Override
            protected Object doInBackground(final Void[] params) {
                return loadStores(params);
            }

            @Override
            protected void onPostExecute(final Object result) {
                // Results are ignored once the activity is finishing or the view is detached.
                // Exceptions go to showError, lists go to onStoresLoaded, and any other result is
                // ignored.
                if (!getContext().isFinishing() && isViewAttached()) {
                    if (result instanceof Exception) {
                        showError((Exception) result);
                    } else if (result instanceof List<?>) {
                        onStoresLoaded((List<?>) result);
                    }
                }
            }
        }
    }
}
