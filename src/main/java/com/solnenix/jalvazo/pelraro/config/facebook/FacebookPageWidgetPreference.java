/*
 * Lets a widget setting hold one chosen Facebook page, stored as a map with "page_id" and
 * "page_title". createFromContainer reads an access token out of the widget's settings, and edit()
 * opens a PageSelectEditor only when that token is present. The editor's dialog is a
 * PageSearchDialog. Each keystroke there is debounced through SearchHandler on the main looper,
 * which starts a SearchTask on the thread pool, and the results fill a PageListAdapter. Tapping a
 * row turns the page into the map, stores it and confirms the editor; dismissing the dialog drops
 * queued searches and cancels a running one.
 */
package com.solnenix.jalvazo.pelraro.config.facebook;

import app.util.BuildUtils;
import app.util.ConversionUtils;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import androidx.collection.ArrayMap;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Joiner;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.Result;
import com.solnenix.jalvazo.client.SharedRequestFactories;
import com.solnenix.jalvazo.client.facebook.FacebookClient;
import com.solnenix.jalvazo.client.facebook.FacebookClientFactory;
import com.solnenix.jalvazo.client.facebook.GraphList;
import com.solnenix.jalvazo.client.facebook.GraphPage;
import com.solnenix.jalvazo.pelraro.config.general.SchemaPropertyLookup;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Preference for a Facebook page widget setting; its value is the two-key page map, or null when
 * nothing is chosen.
 */
public final class FacebookPageWidgetPreference extends BasePreference {
    /**
     * Token used to query pages; null or empty blocks editing.
     */
    @Nullable
    private String accessToken;

    public FacebookPageWidgetPreference(Activity a) {
        super(a);
    }

    /**
     * Finds the schema property whose object class is "facebook_auth", then reads that property's
     * entry from the widget settings. Only a Map entry yields a token, taken from its
     * "access_token" key. A missing property, missing settings or a non-map entry leaves the token
     * null, so edit() will refuse later.
     */
    public static FacebookPageWidgetPreference createFromContainer(Activity activity, DeviceAppAndWidgetContainer container) {
        final FacebookPageWidgetPreference preference = new FacebookPageWidgetPreference(activity);
        final Map.Entry<?, ?> authElement =
                SchemaPropertyLookup.findPropertyByObjectClass(
                        container.app.getSettingsSchema(),
                        "facebook_auth"
                );
        if (authElement != null) {
            final Map<?, ?> settings = container.widget.getSettings();
            if (settings != null) {
                final Object authData = settings.get(authElement.getKey());
                if (authData instanceof Map) {
                    final String accessToken = ConversionUtils.toStringOrNull(
                            ((Map<?, ?>) authData).get("access_token")
                    );
                    preference.setAccessToken(accessToken);
                }
            }
        }
        return preference;
    }

    public void setAccessToken(String v) {
        accessToken = v;
    }

    @Override
    public DialogPreference2 edit() {
        // TextUtils.isEmpty covers both null and "", so either case shows the login-failed toast
        // and returns null instead of an editor.
        if (TextUtils.isEmpty(accessToken)) {
            ToastHelper.getInstance().showToast(getActivity(), R.string.login_failed, Toast.LENGTH_LONG);
            return null;
        }
        return new PageSelectEditor(getActivity(), getInternalListener(), getEditorTitle(), this, (Map<String, Object>) getWidgetValue(), accessToken).edit();
    }

    @Override
    protected void onValueChanged(@Nullable Object v) {
        onValueChanged((Map<String, Object>)v);
    }

    /**
     * Reads "page_title" only if it is a String, so a missing or non-string title is treated as
     * null.
     */
    protected void onValueChanged(@Nullable Map<String, Object> v) {
        super.onValueChanged(v);

        final Object title = v != null ? v.get("page_title") : null;
        final String pageTitle = title instanceof String ? (String)title : null;

        // Inside an array the page title becomes the item's title and the summary is cleared; on
        // its own the title goes into the summary instead.
        if (isInArray()) {
            setTitle(pageTitle);
            setSummary(null);
        } else {
            setSummary(pageTitle);
        }
    }

    /**
     * Editor that replaces the usual dialog view with a full search dialog, committing a value as
     * soon as a page is picked.
     */
    private static final class PageSelectEditor extends DialogPreference2 {
        private final String accessToken;
        /**
         * Picking a page sets the value and then runs the positive-click path, so a single tap
         * both chooses and confirms.
         */
        private final PageSearchDialog.PageSelectListener pageSelectListener = new PageSearchDialog.PageSelectListener() {
            @Override
            public void onPageSelected(GraphPage page) {
                setValue(toPageMap(page));
                onDialogClickPositive();
            }
        };

        public PageSelectEditor(Activity activity, EditorListener listener, CharSequence title, BasePreference preference, Map<String, Object> value, String accessToken) {
            super(activity, listener, title, preference, value);
            this.accessToken = accessToken;
        }

        /**
         * Keeps only the id and name, hence the capacity of 2; a null page maps to a null value.
         */
        private Map<String, Object> toPageMap(@Nullable GraphPage page) {
            if (page == null) {
                return null;
            }
            Map<String, Object> result = new ArrayMap<>(2);
            result.put("page_id", page.getId());
            result.put("page_title", page.getName());
            return result;
        }

        @Override
        protected View onCreateDialogView(Activity activity) {
            // No separate view is built here; the dialog from createDialog brings its own content.
            return null;
        }

        @Override
        protected Dialog createDialog() {
            //noinspection unchecked
            Dialog dialog = new PageSearchDialog(getContext(), (Map<String, Object>) getValue(), accessToken);
            ((PageSearchDialog)dialog).setSelectListener(pageSelectListener);
            dialog.setCancelable(true);
            // Back or an outside touch goes through onDialogCancel, so the editor sees a cancel
            // rather than a confirmed value.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onDialogCancel();
                }
            });
            return dialog;
        }

        /**
         * Search dialog: text changes are debounced into Graph page searches, results show in a
         * list, and a tap reports the page to selectListener.
         */
        private static final class PageSearchDialog
                extends AlertDialog
                implements DialogInterface.OnDismissListener,
                    SearchView.OnQueryTextListener,
                    AdapterView.OnItemClickListener
        {
            private final Map<String, Object> initialValue;
            private final String accessToken;
            private final Activity activity;
            private final PageListAdapter pageAdapter;
            private final InputMethodManager inputMethodManager;
            private final SearchHandler searchHandler;
            /**
             * Switches between child 0 (no data), child 1 (shown while a search runs) and child 2
             * (the result list).
             */
            @Nullable
            private ViewAnimator resultAnimator;
            /**
             * Most recent task; may already be finished or cancelled.
             */
            @Nullable
            private SearchTask searchTask;
            @Nullable
            private SearchView searchView;
            @Nullable
            private PageSelectListener selectListener;
            /**
             * Stays null when building the client throws a CertificateException.
             */
            @Nullable
            private FacebookClient graphClient;

            private final ToastHelper toaster = ToastHelper.getInstance();

            public PageSearchDialog(Activity activity, Map<String, Object> value, String accessToken) {
                super(activity);
                this.activity = activity;
                this.inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                this.initialValue = value;
                this.accessToken = accessToken;
                // Bound to the main looper, so the delayed search runs on the UI thread, where
                // performSearch may start tasks and touch views.
                this.searchHandler = new SearchHandler(activity.getMainLooper(), this);
                this.pageAdapter = new PageListAdapter(activity);

                // On a certificate error the message is shown as a toast and the dialog is
                // dismissed before any content view or buttons are set.
                try {
                    this.graphClient = FacebookClientFactory.createFromAccessToken(
                            SharedRequestFactories.getInstance(activity).getFactoryB(),
                            accessToken
                    );
                } catch (CertificateException e) {
                    ToastHelper.getInstance().showText(
                            activity,
                            NetworkUtils.getErrorMessage(activity.getResources(), e, false, null),
                            Toast.LENGTH_LONG
                    );
                    this.dismiss();
                    return;
                }

                final View content = createContentView(activity.getLayoutInflater(), null);
                setView(content);
                // The negative button has no listener, so pressing it just closes the dialog,
                // which still runs onDismiss cleanup.
                setButton(
                        BUTTON_NEGATIVE,
                        activity.getText(R.string.cancel),
                        (DialogInterface.OnClickListener) null
                );
                setOnDismissListener(this);
            }

            /**
             * Builds the Graph "fields" value once per process, in the static initializer.
             */
            private static abstract class GraphFields {
                private static final String FIELDS;

                static {
                    // Converts 36dp to pixels with the system display metrics. For example, at
                    // density 2.0 the size is 72, so FIELDS is
                    // "id,name,category,picture.height(72).width(72)".
                    int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, Resources.getSystem().getDisplayMetrics());
                    FIELDS = Joiner.on(',').join(
                            "id",
                            "name",
                            "category",
                            String.format(Locale.US, "picture" + ".height(%d).width(%d)", size, size));
                }

                static String getFields() {
                    return FIELDS;
                }
            }

            /**
             * Debounces queries; holds the dialog weakly, so a queued message does not keep it
             * reachable, and a message whose dialog is gone is dropped.
             */
            private static final class SearchHandler extends Handler {
                private final WeakReference<PageSearchDialog> owner;

                SearchHandler(Looper looper, PageSearchDialog owner) {
                    super(looper);
                    this.owner = new WeakReference<>(owner);
                }

                /**
                 * Removing pending what=1 messages first keeps only the latest query. For example,
                 * if "abc" and then "abcd" are typed within 1000 ms, only "abcd" is searched, one
                 * second after the last change.
                 */
                void scheduleSearch(String query) {
                    removeMessages(1);
                    sendMessageDelayed(
                            obtainMessage(1, query),
                            1000L
                    );
                }

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            PageSearchDialog dialog = owner.get();
                            if (dialog != null) {
                                dialog.performSearch((String) BuildUtils.requireNonNull(msg.obj));
                            }
                            break;
                        default:
                            super.handleMessage(msg);
                            break;
                    }
                }
            }

            private void cancelSearch() {
                // Only an unfinished task is cancelled; cancel(true) also allows interrupting the
                // worker thread.
                if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                    searchTask.cancel(true);
                }
            }

            private void startSearch(@NonNull String query) {
                searchTask = new SearchTask(query);
                // Uses the thread-pool executor, so a new search does not queue behind a previous
                // task on the serial default executor.
                searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            private final class SearchTask extends AsyncTask<Void, Void, Result> {
                private final String query;

                SearchTask(String query) {
                    this.query = query;
                }

                /**
                 * Runs on the worker thread. Checking isCancelled before execute skips the network
                 * call when a newer query has already cancelled this one; that null result is
                 * ignored by onSearchCompleted. An IOException is returned inside a Result rather
                 * than thrown.
                 */
                protected Result runSearch(Void... _void) {
                    try {
                        FacebookClient.SearchRequestFactory.SearchRequest r = graphClient.searchRequests().create(query, "page");
                        r.set("fields", GraphFields.getFields());

                        if (isCancelled()) {
                            return null;
                        }

                        GraphList pages = (GraphList) r.execute();
                        return new Result(pages);
                    } catch (IOException e) {
                        return new Result(e);
                    }
                }

                protected void onSearchCompleted(Result result) {
                    if (result != null) {
                        onSearchResult(result);
                    }
                }

                @Override
                protected Result doInBackground(Void... _void) {
                    return runSearch(_void);
                }

                @Override
                protected void onPostExecute(Result result) {
                    onSearchCompleted(result);
                }

                @Override
                protected void onPreExecute() {
                    // Switches to the searching child before the background work starts.
                    ViewUtils.setDisplayedChildIfChanged(resultAnimator, 1);
                }
            }

            void performSearch(String query) {
                // Queries under three characters clear the results instead of searching; a running
                // task is not cancelled here, because onQueryTextChange already did that.
                if (query.length() < 3) {
                    showPages(null);
                    return;
                }
                cancelSearch();
                startSearch(query);
            }

            void onSearchResult(Result result) {
                final Activity a = activity;
                if (result.error != null) {
                    // An unauthorized error is reported as a login failure; any other error uses
                    // the network error message. In both cases the list is emptied.
                    int messageRes = HttpAuthErrorChecker.isUnauthorized(result.error) ? R.string.login_failed : NetworkUtils.getErrorStringRes(result.error, false);
                    toaster.showToast(a, messageRes, Toast.LENGTH_LONG);
                    showPages(null);
                } else {
                    showPages((GraphList) result.value);
                }
            }

            private View createContentView(LayoutInflater inflater, ViewGroup root) {
                final View v = inflater.inflate(R.layout.page_search_dialog, root, false);
                resultAnimator = (ViewAnimator) v.findViewById(R.id.animator);
                searchView = (SearchView) v.findViewById(R.id.search_view);
                // Both calls keep the search field expanded rather than collapsed to an icon.
                searchView.setIconifiedByDefault(false);
                searchView.setIconified(false);
                searchView.setQueryHint(activity.getText(R.string.search_hint));
                searchView.setOnQueryTextListener(this);

                // Prefills the field with the current page title without submitting it.
                if (initialValue != null) {
                    String pageTitle = (String)initialValue.get("page_title");
                    if (!TextUtils.isEmpty(pageTitle)) {
                        searchView.setQuery(pageTitle, false);
                    }
                }

                final ListView list = (ListView) v.findViewById(android.R.id.list);

                list.setAdapter(pageAdapter);
                list.setOnItemClickListener(this);

                return v;
            }

            void showPages(@Nullable GraphList pages) {
                if (pages != null) {
                    List<GraphPage> items = pages.getDataAsList(GraphPage.class);
                    pageAdapter.setItems(items);
                } else {
                    pageAdapter.setItems(null); //empty
                }
                // Child 0 is shown whenever the adapter ends up empty, including after an error or
                // a short query; otherwise child 2 shows the list.
                ViewUtils.setDisplayedChildIfChanged(resultAnimator, pageAdapter.isEmpty() ? 0 : 2); //0 is the no data section
            }

            @Override
            public void onDismiss(DialogInterface v) {
                searchHandler.removeCallbacksAndMessages(null);
                cancelSearch();
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning true consumes submit; searches start only from text changes.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Trimmed first, so "  ab " counts as two characters and is not searched.
                query = query.trim();

                // Shows the searching child right away only when no results are on screen;
                // existing results stay visible during the one-second delay.
                if (pageAdapter.isEmpty() && query.length() >= 3) {
                    ViewUtils.setDisplayedChildIfChanged(resultAnimator, 1);
                }

                cancelSearch();
                searchHandler.scheduleSearch(query);
                return true;
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                GraphPage page = (GraphPage) parent.getItemAtPosition(position);

                // Null rows are ignored. The listener is notified before dismiss(), so the value
                // is set while the editor is still open.
                if (page != null) {
                    if (selectListener != null) {
                        selectListener.onPageSelected(page);
                    }
                    dismiss();
                }
            }

            @Override
            protected void onStart() {
                super.onStart();
                trackScreenView();
                // Forces the keyboard open while the dialog is started; onStop resets this mode.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                inputMethodManager.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
            }

            @Override
            protected void onStop() {
                super.onStop();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
            }

            private void trackScreenView() {
                // Sends one screen-view hit, under a fixed screen name, on every onStart.
                final Tracker t = ((App)activity.getApplication()).getTracker();
                t.setScreenName("Widget Settings Facebook Page");
                t.send(new HitBuilders.ScreenViewBuilder().build());
            }

            void setSelectListener(PageSelectListener selectListener) {
                this.selectListener = selectListener;
            }

            interface PageSelectListener {
                void onPageSelected(GraphPage page);
            }
        }

    }
}
