/*
 * Provides a settings preference that holds a city name and edits it through a search dialog. Each
 * edit in the dialog's search box reschedules a lookup one second ahead on a main-thread Handler.
 * When that lookup fires with three or more characters, an AsyncTask sends a GET request to a
 * location search service, and Gson-mapped nested types parse the JSON reply. Results fill a list
 * adapter, and a ViewAnimator switches between its empty, searching and results children. Picking
 * a row joins area, region and country into one string, hands it to the editor as the new value
 * and dismisses the dialog, which clears pending searches.
 */
package com.solnenix.jalvazo.pelraro.config.weather;

import app.util.BuildUtils;
import util.Logger;
import app.util.NetworkUtils;
import app.util.StringUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestRunner;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import com.google.common.base.Joiner;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

/**
 * Preference row whose stored value is a comma-separated "area, region, country" string. It
 * displays a shortened form and opens CityEditor for changes.
 */
public class CityWidgetPreference extends BasePreference {

    public CityWidgetPreference(Activity activity) {
        super(activity);
    }

    /**
     * Routes value changes through showValue, which treats the value as a String.
     */
    @Override
    protected void onValueChanged(Object value) {
        showValue((String) value);
    }

    /**
     * Hands the unshortened value to the base class before trimming it, so only the displayed text
     * loses the middle part.
     */
    protected void showValue(String value) {
        super.onValueChanged(value);
        if (value != null) {
            // drop the middle term (region) from "area, region, country".
            // example: "Hague, Netherlands, The" -> "Hague, The"
            int firstComma = StringUtils.indexOfNth(value, ',', 1);
            int secondComma = StringUtils.indexOfNth(value, ',', 2);
            // If either index is -1, the value is displayed unchanged.
            if (firstComma != -1 && secondComma != -1) {
                value = value.substring(0, firstComma) + value.substring(secondComma);
            }
        }
        // Inside an array the city text becomes the row title and the summary is cleared;
        // otherwise it fills the summary.
        if (isInArray()) {
            setTitle(value);
            setSummary(null);
        } else {
            setSummary(value);
        }
    }

    /**
     * Opens the editor bound to this preference, starting from the current widget value. The
     * dialog's search box is therefore prefilled with it, and a lookup is scheduled at once.
     */
    @Override
    public DialogPreference2 edit() {
        return new CityEditor(getActivity(), getInternalListener(), getEditorTitle(), this, (String) getWidgetValue()).edit();
    }

    /**
     * Opens the city editor with no preference attached and no starting value, using the caller's
     * listener and title.
     */
    public static DialogPreference2 edit(Activity activity, DialogPreference2.EditorListener listener, CharSequence title) {
        return new CityEditor(activity, listener, title).edit();
    }

    /**
     * Dialog-backed editor that bridges CityDialog's callbacks into the DialogPreference2 flow. A
     * selection sets the value and runs the positive-click path, and a cancel runs the cancel
     * path.
     */
    private static final class CityEditor extends DialogPreference2 {
        private final CityDialog.Listener listener = new CityDialog.Listener() {
            @Override
            public void onSelected(String value) {
                // The value is set before onDialogClickPositive so the positive path works with
                // the newly selected city.
                setValue(value);
                onDialogClickPositive();
            }

            // Dismissal needs no work here: committing happens in onSelected, and cancelling goes
            // through the cancel listener set in createDialog.
            @Override
            public void onDismiss() {
            }
        };

        private CityEditor(Activity activity, EditorListener listener, CharSequence title) {
            super(activity, listener, title);
        }

        private CityEditor(Activity activity, EditorListener listener, CharSequence title, BasePreference preference, String defaultValue) {
            super(activity, listener, title, preference, defaultValue);
        }

        @Override
        protected Dialog createDialog() {
            // Uses the current value as the initial search query, so reopening the editor searches
            // again for the saved city.
            CityDialog dialog = new CityDialog(getContext(), (String) getValue());
            dialog.setListener(listener);
            dialog.setCancelable(true);
            // A cancel, such as the back key, triggers onDialogCancel. The negative button set in
            // CityDialog has no click listener and only dismisses.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onDialogCancel();
                }
            });
            return dialog;
        }

        /**
         * Returns no view because createDialog supplies a complete CityDialog with its own
         * inflated layout.
         */
        @Override
        protected View onCreateDialogView(Activity activity) {
            return null;
        }

        /**
         * AlertDialog that owns the search box, the result list, the debounce handler and the
         * running search task. It acts as its own listener for text changes, item clicks, show and
         * dismiss.
         */
        private static final class CityDialog extends AlertDialog
                implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener,
                SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {
            private final String query;
            private final Activity activity;
            private final InputMethodManager inputManager;
            /**
             * Holds the most recently started task, replaced by each startSearch. cancelSearch
             * reads it to stop a search still in flight before another begins or when the dialog
             * closes.
             */
            private SearchTask searchTask;
            /**
             * Built on the activity's main looper, so scheduled searches, and with them
             * startSearch and executeOnExecutor, run on the UI thread.
             */
            private final SearchHandler handler;
            private final ToastHelper toaster = ToastHelper.getInstance();
            private Listener listener;
            /**
             * Created once; showResults replaces its contents.
             */
            private final ResultAdapter adapter;
            private ViewAnimator animator;
            private SearchView searchView;

            /**
             * The activity supplies the inflater, the input manager and the main looper, and the
             * query becomes the search box's initial text.
             */
            public CityDialog(Activity activity, String query) {
                super(activity);
                this.activity = activity;
                this.inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                this.query = query;
                // The handler and adapter must exist before the content view is built.
                // createContentView calls setQuery, which fires onQueryTextChange synchronously,
                // and that callback reads the adapter, the animator and the handler at once.
                handler = new SearchHandler(activity.getMainLooper(), this);
                this.adapter = new ResultAdapter(activity.getLayoutInflater());
                setView(createContentView(activity.getLayoutInflater(), null));
                // The cancel button has no click listener, so it just dismisses the dialog, which
                // runs onDismiss.
                setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
                setOnShowListener(this);
                setOnDismissListener(this);
            }

            /**
             * Works on a local copy of the field and does nothing when no task exists or it has
             * finished. cancel(true) may interrupt the worker, and a cancelled AsyncTask does not
             * call onPostExecute, so its result never reaches onQueryResult.
             */
            private void cancelSearch() {
                AsyncTask task = searchTask;
                if (task == null || task.getStatus() == AsyncTask.Status.FINISHED)
                    return;
                searchTask.cancel(true);
            }

            /**
             * Executes on the thread pool rather than the default serial executor, so this search
             * does not queue behind other AsyncTasks.
             */
            private void startSearch(String query) {
                searchTask = new SearchTask(query, this);
                searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            /**
             * The animator and searchView fields are assigned here before setQuery runs, because
             * the change callback it triggers reads the animator.
             */
            private View createContentView(LayoutInflater inflater, ViewGroup root) {
                View view = inflater.inflate(R.layout.dialog_city_search, root, false);
                animator = (ViewAnimator) view.findViewById(R.id.animator);
                searchView = (SearchView) view.findViewById(R.id.search);
                searchView.setIconifiedByDefault(false);
                searchView.setIconified(false);
                searchView.setQueryHint(activity.getText(R.string.citySearch_queryHint));
                searchView.setOnQueryTextListener(this);
                // Prefilling fires onQueryTextChange, which schedules a search for the saved
                // value. The submit flag reaches onQueryTextSubmit, which ignores it.
                searchView.setQuery(query, true);
                ListView listView = (ListView) view.findViewById(android.R.id.list);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);
                return view;
            }

            /**
             * Called from onShow, so a screen view hit is sent each time the dialog is shown.
             */
            private void reportScreenView() {
                App app = (App) activity.getApplication();
                Tracker tracker = app.getTracker();
                tracker.setScreenName("Widget Settings Weather City Search");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

            /**
             * Runs on every edit. Example: typing "Rom" into an empty list switches the animator
             * to child 1 immediately, cancels any running task and schedules "Rom" one second
             * later. Typing "e" within that second replaces the pending message, so only "Rome" is
             * searched. Because of the trim, "  Rom " counts as three characters.
             */
            @Override
            public boolean onQueryTextChange(String query) {
                query = query.trim();//remove leading or trailing white spaces
                // The searching child is shown early only while no results are listed. With
                // results on screen, the list stays visible until the delayed search starts and
                // onPreExecute switches to child 1.
                if (adapter.isEmpty() && query.length() >= 3) {
                    ViewUtils.setDisplayedChildIfChanged(animator, 1);
                }
                cancelSearch();
                // debounce: the search starts once typing pauses
                handler.scheduleSearch(query);
                return true;
            }

            /**
             * Runs on the UI thread from onPostExecute. A request exception shows a network error
             * toast and the empty state. A "search_api" body lists its entries, and a "data" body,
             * which carries an error list, shows the empty state. A body with neither logs its
             * meta and results parts and shows a generic error toast.
             */
            void onQueryResult(RequestResult<SearchResult> result) {
                Activity activity = this.activity;

                Exception ex = result.exception;
                if (ex != null) {
                    toaster.showToast(activity, NetworkUtils.getErrorStringRes(ex, false), Toast.LENGTH_LONG);
                    showResults(null);
                } else {
                    SearchResult data = result.result;
                    // A null search_api object selects the fallback branches. A null result list
                    // inside it is passed on, and showResults treats it as no results.
                    SearchResult.SearchResultApi api = data.getSearchApiResult();
                    if (api != null) {
                        List<SearchResult.SearchResultApi.SearchResultEntry> list = api.getResult();
                        showResults(list);
                    } else {
                        SearchResult.SearchResultData searchResultData = data.getSearchResultData();
                        if (searchResultData != null) {
                            showResults(null);
                        } else {
                            SearchResult.SearchResultMeta meta = data.getSearchResultMeta();
                            if (meta != null) {
                                Logger.log("CityDialog", "onQueryResult():" + meta);
                            }
                            SearchResult.SearchResultResults results = data.getSearchResultResults();
                            if (results != null) {
                                Logger.log("CityDialog", "onQueryResult():" + results);
                            }
                            // Reached when the body has neither a search_api nor a data object,
                            // for example one holding only meta and results.
                            toaster.showToast(activity, R.string.citySearch_error, Toast.LENGTH_SHORT);
                        }
                    }
                }
            }

            // SearchView listener methods
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Does nothing. Searches are driven only by onQueryTextChange through the handler.
                return true;
            }

            /**
             * Called by SearchHandler after the delay. Queries under three characters, including
             * the empty string after clearing the box, clear the list and show child 0 without any
             * request.
             */
            void performSearch(String query) {
                if (query.length() < 3) {
                    showResults(null);
                } else {
                    cancelSearch();
                    startSearch(query);
                }
            }

            void setListener(Listener l) {
                this.listener = l;
            }

            /**
             * A null or empty list selects animator child 0, otherwise child 2. Example: three
             * entries select child 2, and an empty "result" array selects child 0.
             */
            void showResults(List<SearchResult.SearchResultApi.SearchResultEntry> results) {
                adapter.setResults(results);
                ViewUtils.setDisplayedChildIfChanged(animator, results == null || results.isEmpty() ? 0 : 2);
            }

            // Dialog listener methods
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Removing every pending message first keeps a delayed search from starting after
                // the dialog is gone. cancelSearch then stops one that is already running.
                handler.removeCallbacksAndMessages(null);
                cancelSearch();
                Listener l = listener;
                if (l != null) l.onDismiss();
            }

            /**
             * Builds the stored value from the row's entry, skipping missing parts: area "Lyon",
             * no region and country "France" give "Lyon, France". Without a listener the dialog
             * still closes.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchResult.SearchResultApi.SearchResultEntry entry = (SearchResult.SearchResultApi.SearchResultEntry) parent.getItemAtPosition(position);
                if (entry != null) {
                    if (listener != null) {
                        String value = Joiner.on(", ").skipNulls()
                                .join(entry.getArea(), entry.getRegion(), entry.getCountry());
                        listener.onSelected(value);
                    }
                    // Dismissing runs onDismiss, which clears pending searches and notifies the
                    // listener.
                    dismiss();
                }
            }

            @Override
            public void onShow(DialogInterface dialog) {
                reportScreenView();
            }

            @Override
            protected void onStart() {
                super.onStart();
                // Requests the keyboard as soon as the dialog starts so the search box can take
                // input immediately. onStop resets the mode.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                inputManager.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
            }

            @Override
            protected void onStop() {
                super.onStop();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
            }

            /**
             * Callback from CityDialog to its owner. onSelected receives the joined "area, region,
             * country" string, and onDismiss fires when the dialog closes.
             */
            interface Listener {
                void onSelected(String query);

                void onDismiss();
            }

            /**
             * Top-level JSON response. Gson fills whichever of the "search_api", "data" and "meta"
             * objects are present and leaves the others null, which is what onQueryResult branches
             * on.
             */
            private static final class SearchResult implements Serializable, GsonSerializable {
                private static final long serialVersionUID = 6925710460964689365L;
                private static final String SEARCH_API = "search_api";
                private static final String META = "meta";
                private static final String DATA = "data";

                @com.google.gson.annotations.SerializedName(SEARCH_API)
                private SearchResultApi mResult;
                @com.google.gson.annotations.SerializedName(DATA)
                private SearchResultData mData;
                @com.google.gson.annotations.SerializedName(META)
                private SearchResultMeta mMeta;
                /**
                 * Has no SerializedName annotation, so its JSON key depends on the Gson field
                 * naming in use.
                 */
                private SearchResultResults mResults;

                public SearchResultApi getSearchApiResult() {
                    return mResult;
                }

                public SearchResultData getSearchResultData() {
                    return mData;
                }

                public SearchResultMeta getSearchResultMeta() {
                    return mMeta;
                }

                public SearchResultResults getSearchResultResults() {
                    return mResults;
                }

                @Override
                public String toString() {
                    return "SearchResult [mResult=" + mResult + ", mData=" + mData + ", mMeta=" + mMeta + ", mResults=" + mResults + "]";
                }

                /**
                 * Successful search payload; its "result" array holds one entry per matching
                 * place.
                 */
                static final class SearchResultApi implements Serializable, GsonSerializable {
                    private static final long serialVersionUID = 9127480365321594748L;
                    private static final String RESULT = "result";

                    @com.google.gson.annotations.SerializedName(RESULT)
                    private List<SearchResultEntry> mResult;

                    public List<SearchResultEntry> getResult() {
                        return mResult;
                    }

                    @Override
                    public String toString() {
                        return "SearchResultApi [mResult=" + mResult + "]";
                    }

                    /**
                     * One matching place. Area, country and region each arrive as arrays of
                     * objects with a "value" field, and the getters read only the first element.
                     */
                    static final class SearchResultEntry implements Serializable, GsonSerializable {
                        private static final long serialVersionUID = -2131572518590618395L;
                        private static final String AREA_NAME = "areaName";
                        private static final String COUNTRY = "country";
                        private static final String REGION = "region";

                        @com.google.gson.annotations.SerializedName(AREA_NAME)
                        private List<SearchResultArea> mAreaNames;
                        @com.google.gson.annotations.SerializedName(COUNTRY)
                        private List<SearchResultCountry> mCountryNames;
                        @com.google.gson.annotations.SerializedName(REGION)
                        private List<SearchResultRegion> mRegions;

                        /**
                         * Returns null for a missing or empty list or a null first element, and
                         * the Joiner in onItemClick and setResults then skips it.
                         */
                        public String getArea() {
                            if (mAreaNames != null && !mAreaNames.isEmpty()) {
                                SearchResultArea area = mAreaNames.get(0);
                                return area != null ? area.getValue() : null;
                            }
                            return null;
                        }

                        public String getCountry() {
                            if (mCountryNames != null && !mCountryNames.isEmpty()) {
                                SearchResultCountry country = mCountryNames.get(0);
                                return country != null ? country.getValue() : null;
                            }
                            return null;
                        }

                        public String getRegion() {
                            if (mRegions != null && !mRegions.isEmpty()) {
                                SearchResultRegion region = mRegions.get(0);
                                return region != null ? region.getValue() : null;
                            }
                            return null;
                        }

                        @Override
                        public String toString() {
                            return "SearchResultEntry [mAreaNames=" + mAreaNames + ", mCountryNames=" + mCountryNames + ", mRegions=" + mRegions + "]";
                        }

                        /**
                         * Wrapper for one "value" string; the country and region classes below
                         * have the same shape.
                         */
                        private static final class SearchResultArea implements Serializable, GsonSerializable {
                            private static final long serialVersionUID = -9052170191549405945L;
                            private static final String VALUE = "value";

                            @com.google.gson.annotations.SerializedName(VALUE)
                            private String mValue;

                            public String getValue() {
                                return mValue;
                            }

                            @Override
                            public String toString() {
                                return "SearchResultArea [mValue=" + mValue + "]";
                            }
                        }

                        private static final class SearchResultCountry implements Serializable, GsonSerializable {
                            private static final long serialVersionUID = 2471995184804553101L;
                            private static final String VALUE = "value";

                            @com.google.gson.annotations.SerializedName(VALUE)
                            private String mValue;

                            public String getValue() {
                                return mValue;
                            }

                            @Override
                            public String toString() {
                                return "SearchResultCountry [mValue=" + mValue + "]";
                            }
                        }

                        private static final class SearchResultRegion implements Serializable, GsonSerializable {
                            private static final long serialVersionUID = -4192890014863993737L;
                            private static final String VALUE = "value";

                            @com.google.gson.annotations.SerializedName(VALUE)
                            private String mValue;

                            public String getValue() {
                                return mValue;
                            }

                            @Override
                            public String toString() {
                                return "SearchResultRegion [mValue=" + mValue + "]";
                            }
                        }
                    }
                }

                /**
                 * Error body under "data", holding a list of objects that each have a "message"
                 * field.
                 */
                static final class SearchResultData implements Serializable, GsonSerializable {
                    private static final long serialVersionUID = 398177649616802301L;
                    private static final String ERROR = "error";

                    @com.google.gson.annotations.SerializedName(ERROR)
                    private List<Error> mError;

                    public List<Error> getError() {
                        return mError;
                    }

                    @Override
                    public String toString() {
                        return "SearchResultData [mError=" + mError + "]";
                    }

                    static final class Error implements GsonSerializable {
                        private static final String MESSAGE = "message";

                        @com.google.gson.annotations.SerializedName(MESSAGE)
                        private String mMsg;

                        public String getMsg() {
                            return mMsg;
                        }

                        @Override
                        public String toString() {
                            return "Error [mMsg=" + mMsg + "]";
                        }
                    }
                }

                /**
                 * Response metadata. status_code maps to an int, which is 0 when the key is
                 * absent.
                 */
                static final class SearchResultMeta implements Serializable, GsonSerializable {
                    private static final long serialVersionUID = 4018751626472943035L;
                    private static final String STATUS_CODE = "status_code";

                    @com.google.gson.annotations.SerializedName(STATUS_CODE)
                    private int mStatusCode;

                    public int getStatusCode() {
                        return mStatusCode;
                    }

                    @Override
                    public String toString() {
                        return "SearchResultMeta [mStatusCode=" + mStatusCode + "]";
                    }
                }

                /**
                 * Nested error with a type and a message. onQueryResult logs it when neither a
                 * search_api nor a data object came back.
                 */
                static final class SearchResultResults implements Serializable, GsonSerializable {
                    private static final long serialVersionUID = -318259026216244457L;
                    private static final String ERROR = "error";

                    @com.google.gson.annotations.SerializedName(ERROR)
                    private Error mError;

                    public Error getError() {
                        return mError;
                    }

                    @Override
                    public String toString() {
                        return "SearchResultResults [mError=" + mError + "]";
                    }

                    static final class Error implements Serializable, GsonSerializable {
                        private static final long serialVersionUID = -863679611786350378L;
                        private static final String TYPE = "type";
                        private static final String MESSAGE = "message";

                        @com.google.gson.annotations.SerializedName(TYPE)
                        private String mType;
                        @com.google.gson.annotations.SerializedName(MESSAGE)
                        private String mMessage;

                        public String getMessage() {
                            return mMessage;
                        }

                        public String getType() {
                            return mType;
                        }

                        @Override
                        public String toString() {
                            return "Error [mType=" + mType + ", mMessage=" + mMessage + "]";
                        }
                    }
                }
            }

            /**
             * List adapter over the current entries, with a precomputed subtitle for each row.
             */
            private static final class ResultAdapter extends BaseAdapter {
                private final List<SearchResult.SearchResultApi.SearchResultEntry> results = new ArrayList<>();
                /**
                 * Subtitles are built once in setResults, so getView does no string joining while
                 * scrolling.
                 */
                private final SparseArray<CharSequence> subtitles = new SparseArray<>();
                private final LayoutInflater inflater;

                ResultAdapter(LayoutInflater inflater) {
                    this.inflater = inflater;
                }

                @Override
                public int getCount() {
                    return results.size();
                }

                @Override
                public SearchResult.SearchResultApi.SearchResultEntry getItem(int position) {
                    return results.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                /**
                 * Reuses recycled rows through a ViewHolder tag. The title is the area and the
                 * summary is "country, region". For example, an entry with area "Lyon", region
                 * "Rhone" and country "France" shows "Lyon" above "France, Rhone".
                 */
                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    ViewHolder holder;
                    if (view == null) {
                        view = inflater.inflate(R.layout.list_simpleitem2, parent, false);
                        holder = new ViewHolder();
                        holder.titleView = (TextView) view.findViewById(android.R.id.title);
                        holder.summaryView = (TextView) view.findViewById(android.R.id.summary);
                        view.setTag(holder);
                    } else
                        holder = (ViewHolder) view.getTag();
                    SearchResult.SearchResultApi.SearchResultEntry result = results.get(position);
                    holder.titleView.setText(result.getArea());
                    holder.summaryView.setText(subtitles.get(position));
                    return view;
                }

                /**
                 * Replaces all rows, and null clears the list. Null entries are dropped, and a
                 * missing country or region is skipped in the subtitle.
                 */
                public void setResults(List<SearchResult.SearchResultApi.SearchResultEntry> results) {
                    this.results.clear();
                    this.subtitles.clear();
                    if (results != null) {
                        final int n = results.size();
                        Joiner joiner = Joiner.on(", ").skipNulls();
                        for (int i = 0; i < n; ++i) {
                            SearchResult.SearchResultApi.SearchResultEntry entry = results.get(i);
                            if (entry != null) {
                                this.results.add(entry);
                                this.subtitles.append(i, joiner.join(entry.getCountry(), entry.getRegion()));
                            }
                        }
                    }
                    // Notifies the ListView once, after the whole list is rebuilt.
                    notifyDataSetChanged();
                }

                @Override
                public boolean isEmpty() {
                    // Based on the stored entries. onQueryTextChange reads it to decide whether to show the
                    // searching state.
                    return results.isEmpty();
                }

                private static final class ViewHolder {
                    TextView titleView;
                    TextView summaryView;
                }
            }

            /**
             * Main-thread handler implementing the one-second debounce. It holds the dialog
             * weakly, so a pending delayed message does not keep a closed dialog reachable.
             */
            private static final class SearchHandler extends Handler {
                private final WeakReference<CityDialog> dialogRef;

                SearchHandler(Looper looper, CityDialog dialog) {
                    super(looper);
                    this.dialogRef = new WeakReference<>(dialog);
                }

                void scheduleSearch(String query) {
                    // Drops the previous pending search before queueing the new one, so at most
                    // one query is scheduled, holding the latest text.
                    removeMessages(MSG_SEARCH);
                    // The query travels in msg.obj and is read back in handleMessage.
                    sendMessageDelayed(obtainMessage(MSG_SEARCH, query), 1000);
                }

                @Override
                public void handleMessage(Message msg) {
                    // Messages other than MSG_SEARCH fall through to the default Handler
                    // behaviour.
                    if (msg.what != MSG_SEARCH) {
                        super.handleMessage(msg);
                        return;
                    }
                    // If the dialog has already been collected, the search is skipped.
                    CityDialog dlg = dialogRef.get();
                    if (dlg != null)
                        dlg.performSearch((String) BuildUtils.requireNonNull(msg.obj));
                }

                private static final int MSG_SEARCH = 1;
            }

            /**
             * Runs one search request off the UI thread and hands the parsed response back on it.
             * It references the dialog weakly.
             */
            private static final class SearchTask extends AsyncTask<Void, Integer, RequestResult<SearchResult>> {
                private final String query;
                private WeakReference<CityDialog> dialogRef;

                SearchTask(String query, CityDialog dialog) {
                    this.query = query;
                    this.dialogRef = new WeakReference<>(dialog);
                }

                /**
                 * Runs on the UI thread before the request, switching the animator to child 1
                 * while the search is in progress.
                 */
                @Override
                protected void onPreExecute() {
                    CityDialog dialog = dialogRef.get();
                    ViewUtils.setDisplayedChildIfChanged(dialog.animator, 1);
                }

                @Override
                protected RequestResult<SearchResult> doInBackground(Void... params) {
                    return doSearch(params);
                }

                /**
                 * Runs on the UI thread, and only when the task was not cancelled.
                 */
                @Override
                protected void onPostExecute(RequestResult<SearchResult> result) {
                    onResult(result);
                }

                /**
                 * Runs on the worker thread. The query is URL-encoded, so "São Paulo" is sent as
                 * "S%C3%A3o%20Paulo". A CertificateException is returned as a failed result, which
                 * onQueryResult shows as an error toast.
                 */
                protected RequestResult<SearchResult> doSearch(Void... params) {
                    CityDialog dialog = dialogRef.get();
                    try {
                        return BuildUtils.requireNonNull(RequestRunner.newBuilder(dialog.activity)
                                .setRequestFactory(ApiClientFactory.getInstance(dialog.activity).getDefaultRequestFactory())
                                .setMethod("GET")
                                .setUrl(System.getProperty("jalvazo.worldweatheronline.url", "https://api.worldweatheronline.com") + "/" +
                                        "premium/v1/search.ashx" +
                                        "?format=json" +
                                        "&key=YOUR_API_KEY" +
                                        "&q=" + Uri.encode(query))
                                .setResultType(SearchResult.class)
                                .build()
                                .execute());
                    } catch (CertificateException e) {
                        return new RequestResult<>(e);
                    }
                }

                /**
                 * Delivers the result to the dialog's onQueryResult, which updates the list or
                 * shows an error.
                 */
                protected void onResult(RequestResult<SearchResult> result) {
                    dialogRef.get().onQueryResult(result);
                }
            }
        }
    }
}
