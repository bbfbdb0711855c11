/*
 * Lets the user choose AppFigures countries for a widget setting from a dialog. The static factory
 * finds the app schema's appfigures_auth property, copies its client key and secret into this
 * property, and reads the saved OAuth token pair from the widget settings. edit checks all four
 * values, then opens a dialog. The dialog loads countries on a background task through an
 * OAuth-signed AppFiguresClient and checks the saved ones by iso code. On save it stores the
 * checked countries as maps of iso, name and apple_store_no. The summary lists up to ten saved
 * names.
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

import androidx.collection.ArrayMap;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.http.javanet.NetHttpTransport;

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
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchema;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;
import com.solnenix.jalvazo.ui.widget.ObjectListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AppFiguresCountryWidgetPreference extends BasePreference {

    /**
     * Copied from the appfigures_auth property by create before construction; either may still be
     * null, which edit reports with a toast.
     */
    private final String clientKey;
    private final String clientSecret;
    /**
     * Set only by create, from the auth property's stored value; both stay null when that value is
     * missing or is not a map.
     */
    private String oauthToken;
    private String oauthTokenSecret;

    private AppFiguresCountryWidgetPreference(Activity activity, WidgetSettingsSchemaProperty schemaProperty) {
        super(activity);
        clientKey = ConversionUtils.toStringOrNull(schemaProperty.get("_client_key"));
        clientSecret = ConversionUtils.toStringOrNull(schemaProperty.get("_client_secret"));
    }

    /**
     * Returns null after a toast when the schema has no property of class appfigures_auth, so
     * callers must handle a null preference.
     */
    public static AppFiguresCountryWidgetPreference create(Activity activity, WidgetSettingsSchemaProperty schemaProperty, DeviceAppAndWidgetContainer deviceAppAndWidgetContainer) {
        WidgetSettingsSchema settingsSchema = deviceAppAndWidgetContainer.app.getSettingsSchema();
        Map.Entry<String, WidgetSettingsSchemaProperty> appFiguresAuthEntry = SchemaPropertyLookup.findPropertyByObjectClass(settingsSchema, "appfigures_auth");
        if (appFiguresAuthEntry == null) {
            ToastHelper.getInstance().showText(activity, String.format(Locale.US, "Property with class '%s' not found", "appfigures_auth"), Toast.LENGTH_LONG);
            return null;
        }

        // Must run before the constructor, which reads these two keys from schemaProperty; the
        // caller's property object is modified in place.
        schemaProperty.put("_client_key", appFiguresAuthEntry.getValue().get("_client_key"));
        schemaProperty.put("_client_secret", appFiguresAuthEntry.getValue().get("_client_secret"));

        AppFiguresCountryWidgetPreference appFiguresCountryWidgetPreference = new AppFiguresCountryWidgetPreference(activity, schemaProperty);

        Map<String, Object> settings = deviceAppAndWidgetContainer.widget.getSettings();
        if (settings != null) {
            // The auth value is looked up under the auth property's own key in the widget
            // settings.
            Object appfiguresAuthValue = settings.get(appFiguresAuthEntry.getKey());
            if (appfiguresAuthValue instanceof Map) {
                Map<String, Object> appfiguresAuthValueMap = (Map<String, Object>) appfiguresAuthValue;
                appFiguresCountryWidgetPreference.setOauthToken(ConversionUtils.toStringOrNull(appfiguresAuthValueMap.get("oauth_token")));
                appFiguresCountryWidgetPreference.setOauthTokenSecret(ConversionUtils.toStringOrNull(appfiguresAuthValueMap.get("oauth_token_secret")));
            }
        }

        return appFiguresCountryWidgetPreference;
    }

    private void setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    private void setOauthTokenSecret(String oauthTokenSecret) {
        this.oauthTokenSecret = oauthTokenSecret;
    }

    /**
     * Joins up to the first ten names with ", ": twelve saved countries show only the first ten,
     * with no marker for the rest. A null or empty list gives a null summary.
     */
    protected void updateSummary(List<Map<String, ?>> value) {
        super.onValueChanged(value);

        String summary;
        if (value == null || value.isEmpty()) {
            summary = null;
        } else {
            final int itemsToLimit = 10; //< 10 items max
            StringBuilder buf = new StringBuilder(256);
            boolean first = true;
            for (int i = 0, n = value.size(), limit = itemsToLimit; i < n && i < limit; ++i) {
                Map<String, ?> item = value.get(i);
                String name = ConversionUtils.toStringOrNull(item.get("name"));
                if (first) {
                    first = false;
                } else {
                    buf.append(',').append(' ');
                }
                buf.append(name);
            }
            summary = buf.toString();
        }

        // Inside an array the joined names become the item title and the summary is cleared.
        if (isInArray()) {
            setTitle(summary);
            setSummary(null);
        } else {
            setSummary(summary);
        }
    }

    /**
     * Returns null and opens nothing when the client key, the client secret or either token part
     * is empty. The checks run in that order, so the first missing value decides the toast.
     */
    @Override
    public DialogPreference2 edit() {
        Activity activity = getActivity();
        if (TextUtils.isEmpty(clientKey)) {
            ToastHelper.getInstance().showText(activity, "\"_client_key\" was not set by developer", Toast.LENGTH_LONG);
            return null;
        }
        if (TextUtils.isEmpty(clientSecret)) {
            ToastHelper.getInstance().showText(activity, "\"_client_secret\" was not set by developer", Toast.LENGTH_LONG);
            return null;
        }
        if (TextUtils.isEmpty(oauthToken) || TextUtils.isEmpty(oauthTokenSecret)) {
            ToastHelper.getInstance().showToast(activity, R.string.message_app_auth_is_required, Toast.LENGTH_LONG);
            return null;
        }

        // The dialog receives the credentials and the current widget value, which becomes its
        // starting selection.
        return new CountriesDialogBuilder(getActivity(), getInternalListener(), getEditorTitle(),
                this,
                (List<Map<String, ?>>) getWidgetValue(),
                clientKey,
                clientSecret,
                oauthToken,
                oauthTokenSecret).edit();
    }

    @Override
    protected void onValueChanged(Object value) {
        // Routes the generic callback to updateSummary; the value is expected to be a list of
        // country maps or null.
        updateSummary((List<Map<String, ?>>) value);
    }

    /**
     * Multi-select country dialog. onCreateDialogView binds the views, and onDialogShow resets the
     * change flag and restarts the load. The task fills the list, the positive button saves only
     * if the selection was touched, and dismissal cancels any load still running.
     */
    private static final class CountriesDialogBuilder extends DialogPreference2 {

        private final String oauthToken;
        private final String oauthTokenSecret;
        private final String clientKey;
        private final String clientSecret;

        private ViewAnimator animator;
        private AbsListView listView;
        private View button;
        private CountriesAdapter adapter;

        /**
         * Only the latest load is kept; cancelTask stops it before a new one starts and when the
         * dialog is dismissed.
         */
        private GetCountriesTask task;

        /**
         * Built lazily on a pool thread by ensureClient and reused by later loads, which may run
         * on a different pool thread.
         */
        private volatile AppFiguresClient client;

        /**
         * Set by any row click and by select all or deselect all; cleared on show and on save.
         * While it is false, saving leaves the value untouched.
         */
        private boolean selectionChanged;

        private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                selectionChanged = true;
            }
        };

        public CountriesDialogBuilder(Activity activity, EditorListener listener, CharSequence editorTitle, BasePreference preference, List<Map<String, ?>> value, String clientKey, String clientSecret, String oauthToken, String oauthTokenSecret) {
            super(activity, listener, editorTitle, preference, value);
            this.clientKey = clientKey;
            this.clientSecret = clientSecret;
            this.oauthToken = oauthToken;
            this.oauthTokenSecret = oauthTokenSecret;
        }

        /**
         * cancel(true) may interrupt the running request, and a cancelled AsyncTask does not
         * deliver onPostExecute, so a stale result is not applied.
         */
        private void cancelTask() {
            if (task != null) {
                if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    task.cancel(true);
                }
            }
        }

        /**
         * Checks the row whose Country has the same iso as the saved map. The search is linear, so
         * restoring k saved countries over n rows takes up to k*n comparisons. A saved entry
         * without an iso, or with an iso missing from the loaded list, is ignored.
         */
        private void selectCountry(Map<String, ?> country, int countryCount) {
            String countryIso = ConversionUtils.toStringOrNull(country.get("iso"));
            if (countryIso != null) {
                int oldItemPosition = -1;
                for (int i = 0; i < countryCount; ++i) {
                    Country currentCountry = (Country) adapter.getItem(i);
                    if (countryIso.equals(currentCountry.getIso())) {
                        oldItemPosition = i;
                        break;
                    }
                }

                if (oldItemPosition != -1) {
                    listView.setItemChecked(oldItemPosition, true);
                }
            }
        }

        /**
         * Every request is signed with OAuth HMAC-SHA1 from the consumer key and secret plus the
         * user token and secret, with plaintext fallback turned off.
         */
        private void ensureClient() {
            if (client == null) {
                AppFiguresClient.AppFiguresClientBuilder clientBuilder = new AppFiguresClient.AppFiguresClientBuilder(
                        new NetHttpTransport(),
                        GsonFactory.getDefaultInstance(),
                        new OAuthRequestInitializer.Builder()
                                .setSignatureMethod("HMAC-SHA1")
                                .setConsumerKey(clientKey)
                                .setConsumerSecret(clientSecret)
                                .setToken(oauthToken)
                                .setTokenSecret(oauthTokenSecret)
                                .setPlaintextFallback(false)
                                .build());
                // Sets the application name sent with requests from the app's display name string.
                clientBuilder.setApplicationName(getContext().getString(R.string.display_application_name));

                client = clientBuilder.build();
            }
        }

        /**
         * Runs on the shared thread pool instead of the default serial executor, so this load does
         * not queue behind other AsyncTasks.
         */
        private void startTask() {
            task = new GetCountriesTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * The button1 click opens the select-all and deselect-all popup menu.
         */
        private void bindCancelButton(View view) {
            button = view.findViewById(android.R.id.button1);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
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

        private void showPopupMenu(View popupAnchor) {
            // Shows no popup while the activity is finishing.
            if (getContext().isFinishing()) {
                return;
            }
            PopupMenu menu = new PopupMenu(popupAnchor.getContext(), popupAnchor);
            menu.inflate(R.menu.multiselection_menu);
            menu.getMenu().findItem(R.id.action_multiselection_select_all).setVisible(true);
            menu.getMenu().findItem(R.id.action_multiselection_deselect_all).setVisible(true);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Any other item returns false, so the click is not consumed.
                    switch (item.getItemId()) {
                        case R.id.action_multiselection_select_all:
                            selectAll();
                            return true;
                        case R.id.action_multiselection_deselect_all:
                            deselectAll();
                            return true;
                    }
                    return false;
                }
            });
            menu.show();
        }

        private void trackScreen() {
            Tracker tracker = ((App) getContext().getApplication()).getTracker();
            tracker.setScreenName("Widget Settings AppFigures Countries");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        @Override
        protected CharSequence createDialogButtonNegative(Context context) {
            return context.getText(R.string.message_cancel);
        }

        @Override
        protected CharSequence createDialogButtonPositive(Context context) {
            return context.getText(R.string.message_save);
        }

        /**
         * The checked-position array can also hold positions that were unchecked (value false), so
         * each key is tested. Example: {0: true, 3: false, 5: true} yields the countries at rows 0
         * and 5. Returns null when the array is null or empty, and an empty list when every entry
         * is false.
         */
        public final List<Map<String, ?>> getSelectedCountries() {
            SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
            if (checkedItems != null && checkedItems.size() != 0) {
                List<Map<String, ?>> countries = new ArrayList<Map<String, ?>>(checkedItems.size());
                for (int i = 0; i < checkedItems.size(); i++) {
                    int key = checkedItems.keyAt(i);
                    if (checkedItems.get(key)) {
                        Country country = (Country) listView.getItemAtPosition(key);
                        if (country != null) {
                            countries.add(toMap(country));
                        }
                    }
                }

                return countries;
            }
            return null;
        }

        @Override
        protected View onCreateDialogView(Activity activity) {
            // inflate a view
            View view = activity.getLayoutInflater().inflate(R.layout.dialog_config_widget_preference_list, null);
            Toolbar toolbar = view.findViewById(R.id.dialog_toolbar);
            toolbar.setTitle(getTitle());

            TextView emptyView = view.findViewById(android.R.id.empty);
            emptyView.setText(R.string.message_app_no_apps_appfigures);

            // The animator's children are switched in onCountriesLoaded once the load completes.
            animator = (ViewAnimator) view.findViewById(R.id.animator);
            listView = (AbsListView) view.findViewById(android.R.id.list);
            // The listener only flags a change; checking and unchecking rows is done by the list
            // view itself.
            listView.setOnItemClickListener(itemClickListener);

            bindCancelButton(view);

            return view;
        }

        @Override
        protected void onDialogClickPositive() {
            // Writes only when the selection was touched, so opening and saving without changes
            // keeps the stored list as it is, including saved countries absent from the loaded
            // list.
            if (selectionChanged) {
                selectionChanged = false;
                setValue(getSelectedCountries());
            }
            super.onDialogClickPositive();
            dismiss();
        }

        @Override
        protected void onDialogDismiss() {
            super.onDialogDismiss();
            // Stops any unfinished load once the base dismissal handling has run.
            cancelTask();
        }

        @Override
        protected void onDialogShow(DialogInterface dialog) {
            super.onDialogShow(dialog);

            trackScreen();

            // Each showing starts untouched, so a selection from an earlier showing is not saved
            // by mistake.
            selectionChanged = false;

            // Cancelling first keeps a single load in flight when the dialog is shown again.
            cancelTask();
            startTask();
        }

        void updateCancelButton() {
            if (button != null) {
                // Hidden while there is no adapter or the list is empty, so the selection menu is
                // offered only when there are rows.
                boolean empty = adapter == null || adapter.isEmpty();
                button.setVisibility(empty ? View.GONE : View.VISIBLE);
            }
        }

        /**
         * Checks every loaded row and marks the selection as changed, so the next save writes it.
         */
        void selectAll() {
            if (listView == null || adapter == null) {
                return;
            }
            int total = adapter.getCount();
            for (int i = 0; i < total; i++) {
                listView.setItemChecked(i, true);
            }
            selectionChanged = true;
        }

        /**
         * Unchecks every row and marks the change; saving afterwards stores the result of
         * getSelectedCountries for no checked rows.
         */
        void deselectAll() {
            if (listView == null || adapter == null) {
                return;
            }

            int total = adapter.getCount();
            for (int i = 0; i < total; i++) {
                listView.setItemChecked(i, false);
            }
            selectionChanged = true;
        }

        /**
         * Reuses the adapter on later loads. All rows are unchecked first, because the list view
         * keeps check states by position from the previous load. Each country of the current value
         * is then checked again by iso. Example: value [{iso: US}, {iso: DE}] with DE at row 4 and
         * US at row 20 checks rows 4 and 20.
         */
        void onCountriesLoaded(List<Country> countries) {
            if (adapter == null) {
                adapter = new CountriesAdapter(getContext(), countries);
            } else {
                adapter.setItems(countries);
            }
            listView.setAdapter(adapter);

            int countryCount = adapter.getCount();
            for (int i = 0; i < countryCount; i++) {
                listView.setItemChecked(i, false);
            }

            List<Map<String, ?>> oldValue = (List<Map<String, ?>>) getValue();
            if (oldValue != null) {
                for (int i = 0, l = oldValue.size(); i < l; i++) {
                    Map<String, ?> country = oldValue.get(i);
                    selectCountry(country, countryCount);
                }
            }

            updateCancelButton();

            // Shows child 2 when no countries were loaded and child 1 otherwise.
            ViewUtils.setDisplayedChildIfChanged(animator, adapter.isEmpty() ? 2 : 1);
        }

        /**
         * Ignored once the view is detached; otherwise shows a toast and closes the dialog.
         */
        void onLoadFailed(Exception exception) {
            if (!isViewAttached()) {
                return;
            }
            CharSequence message;
            // Ordered from most to least specific: GoogleJsonResponseException extends
            // HttpResponseException, which extends IOException, so reordering would hide the more
            // specific messages. A JSON error body supplies the server's own message.
            if (exception instanceof GoogleJsonResponseException) {
                GoogleJsonError error = ((GoogleJsonResponseException) exception).getDetails();
                message = error != null ? error.getMessage() : getContext().getText(R.string.message_appfigures_error_internal_error);
            }
            else if (exception instanceof HttpResponseException) {
                message = getContext().getText(R.string.message_appfigures_error_internal_error);
            }
            else if (exception instanceof IOException) {
                message = getContext().getText(R.string.message_appfigures_error_network_error);
            }
            else {
                message = getContext().getText(R.string.message_app_error_during_operation);
            }
            ToastHelper.getInstance().showText(getContext(), message, Toast.LENGTH_LONG);
            dismiss();
        }

        /**
         * Fixed three-key shape kept in the widget value; updateSummary reads name and
         * selectCountry reads iso from it.
         */
        private static Map<String, ?> toMap(Country country) {
            Map<String, Object> trg = new ArrayMap<String, Object>(3);

            trg.put("iso", country.getIso());
            trg.put("name", country.getName());
            trg.put("apple_store_no", country.getAppleStoreNo());

            return trg;
        }

        private final class GetCountriesTask extends AsyncTask<Void, Integer, Object> {

            private final String tag = "GetCountriesTask";

            GetCountriesTask() {
            }

            /**
             * Drops entries whose isNonNullObject is false and sorts the rest by Country's natural
             * order; returns null only for a null list.
             */
            private List<Country> filterCountries(AppFiguresCountryList countryList) {
                List<Country> countries = null;
                if (countryList != null) {
                    countries = new ArrayList<Country>(countryList.size());
                    for (Country country : countryList) {
                        if (country.isNonNullObject()) {
                            countries.add(country);
                        }
                    }
                    Collections.sort(countries);
                }
                return countries;
            }

            @Override
            protected Object doInBackground(Void... params) {
                // Renames the pool thread so log output shows this load.
                Thread.currentThread().setName(tag);

                Object responseOrError;
                // The result is either the filtered list or the IOException itself, so
                // onPostExecute on the UI thread can branch on its type.
                try {
                    ensureClient();
                    AppFiguresCountryList response = client.countries().list().execute();
                    // A null response becomes a NoContentException instead of an empty list.
                    if (response == null) {
                        throw new NoContentException();
                    }
                    responseOrError = filterCountries(response);
                } catch (IOException e) {
                    Logger.log(tag, e);
                    responseOrError = e;
                }

                return responseOrError;
            }

            @Override
            protected void onPostExecute(Object responseOrError) {
                // Results are dropped when the activity is finishing or the dialog view is
                // detached.
                if (getContext().isFinishing() || !isViewAttached()) {
                    return;
                }

                if (responseOrError instanceof Exception) {
                    onLoadFailed((Exception) responseOrError);
                } else if (responseOrError instanceof List<?>) {
                    onCountriesLoaded((List<Country>) responseOrError);
                }
            }

        }

        /**
         * Binds only the country name into each row; the checked state is left to the list view.
         */
        private static final class CountriesAdapter extends ObjectListAdapter {

            CountriesAdapter(Context context, List<Country> objects) {
                super(context, objects);
            }

            @Override
            public View getView(int position, View reusableView, ViewGroup parent) {
                // Inflates a row only when no recycled view is offered.
                if (reusableView == null) {
                    reusableView = getInflater().inflate(R.layout.dialog_app_list_item_multichoice, parent, false);
                }

                TextView title = (TextView) reusableView.findViewById(android.R.id.text1);
                Country country = (Country) getItem(position);
                String titleText = country.getName();
                title.setText(titleText);

                return reusableView;
            }
        }
    }
}
