/*
 * Lets the user pick a stock symbol for a widget setting in a search dialog that loads suggestions
 * from a remote endpoint. The preference's edit() builds a FinanceSymbolEditor, whose createDialog
 * opens a FinanceSymbolDialog seeded with the current value. Each text change goes through
 * SearchHandler, which waits 1.5 seconds and then calls startQuery. That cancels the previous
 * SuggestQueryTask and starts one that downloads callback-wrapped JSON, strips the wrapper and
 * parses it with Gson; handleResult then fills SuggestionAdapter and switches the ViewAnimator. A
 * tapped suggestion, or the typed text on OK, goes to the SelectionListener, which sets the
 * editor's value, and onValueChanged passes new values to updateDisplay.
 */
package com.solnenix.jalvazo.pelraro.config.stock;

import app.util.BuildUtils;
import util.Logger;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonParseException;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.NoContentException;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestRunner;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.utils.gson.GsonCodec;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FinanceSymbolWidgetPreference extends BasePreference {

    /**
     * Supplies its own AlertDialog from createDialog instead of a view from onCreateDialogView,
     * and turns the dialog's choice into setValue followed by onDialogClickPositive.
     */
    private static final class FinanceSymbolEditor extends DialogPreference2 {

        /**
         * Only the newest suggestion request can deliver results, because startQuery and onDismiss
         * cancel queryTask and a cancelled AsyncTask skips onPostExecute. The ViewAnimator shows
         * child 0 when there are no suggestions, child 1 while loading and child 2 when the list
         * has items.
         */
        private static final class FinanceSymbolDialog extends AlertDialog implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
            /**
             * Raised when the response lacks the callback prefix or the brackets; doInBackground
             * catches it and returns it like a network error.
             */
            private static final class InvalidYahooResponseException extends Exception {
                private InvalidYahooResponseException(String detailMessage) {
                    super(detailMessage);
                }
            }

            /**
             * One suggestion request for one query string; it runs on the thread pool and reports
             * to the dialog on the UI thread through onPostExecute.
             */
            private final class SuggestQueryTask extends AsyncTask {
                private final String tag;
                private final String url;

                SuggestQueryTask(String query) {
                    super();
                    this.tag = "FinanceSymbolQueryTask";
                    // The text is added as a "query" parameter after the fixed parameters of
                    // SUGGEST_URI, so typing "app" adds query=app.
                    this.url = suggestUri().buildUpon().appendQueryParameter("query", query).toString();
                }

                @Override
                protected Object doInBackground(Object... objects) {
                    Object result;
                    Throwable t;
                    // Pool threads are reused, so this name stays on the worker after the task
                    // ends.
                    Thread.currentThread().setName("FinanceSymbolQueryTask");

                    try {
                        // Runs the GET synchronously on this background thread with the app's
                        // default request factory and asks for the body as a String.
                        RequestResult result1 = (RequestResult) BuildUtils.requireNonNull(RequestRunner.newBuilder(FinanceSymbolDialog.activityOf(FinanceSymbolDialog.this))
                                .setRequestFactory(ApiClientFactory.getInstance(FinanceSymbolDialog.activityOf(FinanceSymbolDialog.this)).getDefaultRequestFactory())
                                .setMethod("GET")
                                .setUrl(this.url)
                                .setResultType(String.class)
                                .build()
                                .execute());
                        Exception exception2 = result1.exception;

                        // An IOException stored on the result is rethrown so it lands in the
                        // IOException catch below and is returned as the result.
                        if (exception2 != null && exception2 instanceof IOException) {
                            throw ((IOException) exception2);
                        }

                        String responseContent = (String) result1.result;
                        // A null or empty body counts as no content.
                        if (TextUtils.isEmpty(responseContent)) {
                            throw new NoContentException();
                        }

                        // The body must start with the same callback name that SUGGEST_URI asks
                        // for, or it is rejected as invalid.
                        final String prefix = "YAHOO.util.ScriptNodeDataSource.callbacks";
                        if (!responseContent.startsWith(prefix)) {
                            throw new InvalidYahooResponseException("The response doesn't startFlow with " + prefix);
                        }

                        // The JSON runs from the first '(' after the prefix to the last ')', so a
                        // body of the prefix followed by ({"ResultSet":{}}) yields
                        // {"ResultSet":{}}.
                        final int start = responseContent.indexOf('(', prefix.length());
                        final int end = responseContent.lastIndexOf(')');
                        if (start == -1 || end == -1) {
                            throw new InvalidYahooResponseException("Expected JSON in () brackets, but the brackets were not found");
                        }

                        final String data = responseContent.substring(start + 1, end);

                        // Gson maps the text through the ResultSet and Result keys declared on the
                        // callback classes.
                        final YahooFinanceSymbolSuggestCallback callback = GsonCodec.fromJson(data, YahooFinanceSymbolSuggestCallback.class);
                        return callback;
                    } catch (final IOException e) {
                        result = e;
                        t = e;
                    } catch (final InvalidYahooResponseException e) {
                        result = e;
                        t = e;
                    } catch (final JsonParseException e) {
                        result = e;
                        t = e;
                    } catch (CertificateException e) {
                        result = e;
                        t = e;
                    }

                    // Reached only from a catch block; the failure is logged here and then
                    // returned.
                    Logger.logError("StockQueryTask", "doInBackground()", t);
                    return result;
                }

                @Override
                protected void onPostExecute(Object result) {
                    // Runs on the UI thread; a task cancelled through cancelQuery does not reach
                    // this method.
                    handleResult(result);
                }
            }

            /**
             * Lists the current suggestions, with each item's symbol on the title line and its
             * name on the summary line.
             */
            private static final class SuggestionAdapter extends BaseAdapter {

                private static final class ViewHolder {
                    TextView summaryView;
                    TextView titleView;
                }

                private final LayoutInflater inflater;
                private final List items;

                SuggestionAdapter(Context context) {
                    super();
                    this.items = new ArrayList();
                    this.inflater = LayoutInflater.from(context);
                }

                @Override
                public int getCount() {
                    return this.items.size();
                }

                @Override
                public YahooFinanceSymbolSuggestResultItem getItem(int position) {
                    return (YahooFinanceSymbolSuggestResultItem) this.items.get(position);
                }

                @Override
                public long getItemId(int position) {
                    // Ids carry no meaning here; onItemClick fetches the item by position instead.
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ViewHolder holder;
                    // A new row is inflated once and its two TextViews kept in a ViewHolder tag,
                    // so recycled rows skip the findViewById calls.
                    if (convertView == null) {
                        ViewHolder viewHolder = new ViewHolder();
                        convertView = this.inflater.inflate(R.layout.two_line_list_item, parent, false);
                        viewHolder.titleView = (TextView) convertView.findViewById(android.R.id.title);
                        viewHolder.summaryView = (TextView) convertView.findViewById(android.R.id.summary);
                        convertView.setTag(viewHolder);
                        holder = viewHolder;
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    final YahooFinanceSymbolSuggestResultItem item = (YahooFinanceSymbolSuggestResultItem) this.items.get(position);
                    holder.titleView.setText(item.getSymbol());
                    holder.summaryView.setText(item.getName());
                    return convertView;
                }

                @Override
                public boolean hasStableIds() {
                    return false;
                }

                @Override
                public boolean isEmpty() {
                    return this.items.isEmpty();
                }

                /**
                 * Skips the refresh when clearing a list that is already empty, or when the new
                 * list equals the current one item by item, with items compared by symbol and
                 * name. So an identical repeated response does not redraw. Otherwise the adapter's
                 * own list is cleared and refilled, and observers are notified.
                 */
                public void setItems(List items) {
                    if (items == null && this.items.isEmpty()) {
                        return;
                    }

                    if (items != null && this.items.equals(items)) {
                        return;
                    }

                    this.items.clear();
                    if (items != null) {
                        this.items.addAll(items);
                    }

                    notifyDataSetChanged();
                }
            }

            /**
             * Debounces typing on the main looper: each new query replaces the pending one. The
             * dialog is held weakly, so a delayed message does not keep a closed dialog alive.
             */
            private static final class SearchHandler extends Handler {
                private final WeakReference dialogRef;

                SearchHandler(Looper looper, FinanceSymbolDialog dialog) {
                    super(looper);
                    this.dialogRef = new WeakReference(dialog);
                }

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1: {
                            // If the dialog has already been collected, the pending query is
                            // dropped.
                            final FinanceSymbolDialog dialog = (FinanceSymbolDialog) this.dialogRef.get();
                            if (dialog == null) {
                                return;
                            }

                            dialog.startQuery((String) BuildUtils.requireNonNull(msg.obj));
                            break;
                        }

                        default:
                            super.handleMessage(msg);
                            break;
                    }
                }

                /**
                 * Removing any pending what-1 message before posting means only the last text
                 * typed within 1.5 seconds runs. Typing "A" then "AA" half a second later starts a
                 * single query for "AA", about 1.5 seconds after the second keystroke.
                 */
                void scheduleQuery(String query) {
                    final int QUERY_WHAT = 1;
                    removeMessages(QUERY_WHAT);

                    sendMessageDelayed(obtainMessage(QUERY_WHAT, query), 1500);
                }
            }

            /**
             * Gets the chosen symbol, either a tapped suggestion's symbol or the typed text from
             * OK, and a call when the dialog is dismissed.
             */
            static interface SelectionListener {
                void onDismiss();

                void onSymbolSelected(String code);
            }

            /**
             * Gson model of the response: an object whose "ResultSet" holds a "Result" array of
             * items with "symbol" and "name".
             */
            private static final class YahooFinanceSymbolSuggestCallback implements GsonSerializable {
                private static final String RESULT_SET = "ResultSet";
                @com.google.gson.annotations.SerializedName("ResultSet")
                private YahooFinanceSymbolSuggestResultSet mResultSet;

                static final class YahooFinanceSymbolSuggestResultSet implements GsonSerializable {
                    private static final String RESULT = "Result";
                    @com.google.gson.annotations.SerializedName("Result")
                    private List<YahooFinanceSymbolSuggestResultItem> mResult;

                    public List<YahooFinanceSymbolSuggestResultItem> getResult() {
                        return this.mResult;
                    }
                }

                public YahooFinanceSymbolSuggestResultSet getResultSet() {
                    return mResultSet;
                }
            }

            /**
             * One suggestion. Parcelable writes the symbol and then the name, and the Parcel
             * constructor must read them in that same order.
             */
            private static final class YahooFinanceSymbolSuggestResultItem implements GsonSerializable, Parcelable {
                private static final String NAME = "name";
                private static final String SYMBOL = "symbol";
                @com.google.gson.annotations.SerializedName(NAME)
                private String mName;
                @com.google.gson.annotations.SerializedName(SYMBOL)
                private String mSymbol;

                public static final Creator<YahooFinanceSymbolSuggestResultItem> CREATOR = new Creator<YahooFinanceSymbolSuggestResultItem>() {
                    @Override
                    public YahooFinanceSymbolSuggestResultItem createFromParcel(Parcel in) {
                        return new YahooFinanceSymbolSuggestResultItem(in);
                    }

                    @Override
                    public YahooFinanceSymbolSuggestResultItem[] newArray(int size) {
                        return new YahooFinanceSymbolSuggestResultItem[size];
                    }
                };

                @Override
                public int describeContents() {
                    return 0;
                }

                /**
                 * Two items are equal when both symbol and name match, with null equal to null;
                 * SuggestionAdapter.setItems relies on this to skip unchanged lists.
                 */
                @Override
                public boolean equals(Object o) {
                    if (this == o) {
                        return true;
                    }
                    if (o == null || getClass() != o.getClass()) {
                        return false;
                    }

                    final YahooFinanceSymbolSuggestResultItem that = (YahooFinanceSymbolSuggestResultItem) o;
                    if (mName != null ? !mName.equals(that.mName) : that.mName != null) {
                        return false;
                    }

                    if (mSymbol != null ? !mSymbol.equals(that.mSymbol) : that.mSymbol != null) {
                        return false;
                    }

                    return true;
                }

                public String getName() {
                    return mName;
                }

                public String getSymbol() {
                    return mSymbol;
                }

                /**
                 * Combines the same two fields as equals, so equal items hash alike.
                 */
                @Override
                public int hashCode() {
                    int result = (mSymbol != null ? mSymbol.hashCode() : 0);
                    result = 31 * result + (mName != null ? mName.hashCode() : 0);
                    return result;
                }

                @Override
                public String toString() {
                    return "StockResultItem{" +
                            "mSymbol='" + mSymbol + '\'' +
                            ", mName='" + mName + '\'' +
                            '}';
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {
                    dest.writeString(this.mSymbol);
                    dest.writeString(this.mName);
                }

                YahooFinanceSymbolSuggestResultItem() {}

                YahooFinanceSymbolSuggestResultItem(Parcel in) {
                    this.mSymbol = in.readString();
                    this.mName = in.readString();
                }
            }

            /**
             * The base host can be replaced through the jalvazo.stock.url system property. The
             * callback parameter names the prefix that doInBackground later requires on the
             * response.
             */
            private static final Uri SUGGEST_URI = Uri.parse(System.getProperty("jalvazo.stock.url", "http://d.yimg.com") + "/aq/autoc?region=US&lang=en-US&callback=" + "YAHOO.util.ScriptNodeDataSource.callbacks");

            private final Activity activity;
            private ViewAnimator animator;
            private final InputMethodManager inputMethodManager;
            private final String initialSymbol;
            private SelectionListener listener;
            private SuggestQueryTask queryTask;
            private SearchView searchView;
            private final SearchHandler searchHandler;
            private final SuggestionAdapter suggestionAdapter;
            private final ToastHelper toaster;

            class PositiveButtonListener implements DialogInterface.OnClickListener {
                PositiveButtonListener() {
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Sends the typed text trimmed and upper-cased, so " aapl " becomes "AAPL";
                    // Locale.US keeps that case mapping the same on every device locale. The
                    // dialog is dismissed even when no listener is set.
                    if (FinanceSymbolDialog.listenerOf(FinanceSymbolDialog.this) != null) {
                        FinanceSymbolDialog.listenerOf(FinanceSymbolDialog.this).onSymbolSelected(FinanceSymbolDialog.searchViewOf(FinanceSymbolDialog.this).getQuery().toString().trim().toUpperCase(Locale.US));
                    }

                    FinanceSymbolDialog.this.dismiss();
                }
            }

            /**
             * These static accessors let the inner task and button listener read the dialog's
             * private fields.
             */
            static Activity activityOf(FinanceSymbolDialog dialog) {
                return dialog.activity;
            }

            static SelectionListener listenerOf(FinanceSymbolDialog dialog) {
                return dialog.listener;
            }

            static SearchView searchViewOf(FinanceSymbolDialog dialog) {
                return dialog.searchView;
            }

            static Uri suggestUri() {
                return SUGGEST_URI;
            }

            /**
             * Sends one screen-view hit under a fixed screen name each time the dialog is shown,
             * through the tracker held by App.
             */
            private void trackScreenView() {
                final Tracker tracker = ((App) this.activity.getApplication()).getTracker();
                tracker.setScreenName("Widget Settings Stock Search");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

            private void cancelQuery() {
                // A finished task is left alone; a running one is cancelled with interruption,
                // which also keeps its onPostExecute from running.
                if (queryTask != null && queryTask.getStatus() != AsyncTask.Status.FINISHED) {
                    queryTask.cancel(true);
                }
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // The trimmed text is what gets scheduled, so a query of spaces alone counts as
                // empty and clears the list once the delay passes.
                query = query.trim();
                // With nothing listed yet, the loading child appears at once rather than after the
                // 1.5-second delay.
                if (this.suggestionAdapter.isEmpty() && query.length() >= 1) {
                    ViewUtils.setDisplayedChildIfChanged(this.animator, 1);
                }

                this.searchHandler.scheduleQuery(query);
                return true;
            }

            /**
             * The initial symbol is set only after the listener is attached, so a non-empty
             * initial value fires onQueryTextChange and schedules a suggestion query straight
             * away.
             */
            public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                final View view = inflater.inflate(R.layout.dialog_stock_symbol_search, container, false);
                this.animator = (ViewAnimator) view.findViewById(R.id.animator);
                this.searchView = (SearchView) view.findViewById(R.id.search_view);
                this.searchView.setIconifiedByDefault(false);
                this.searchView.setIconified(false);
                this.searchView.setQueryHint(this.activity.getText(R.string.widgetSettingsTypeStockName));
                this.searchView.setOnQueryTextListener(this);
                this.searchView.setQuery(this.initialSymbol, true);
                final AbsListView list = (AbsListView) view.findViewById(android.R.id.list);
                list.setAdapter(this.suggestionAdapter);
                list.setOnItemClickListener(this);
                return view;
            }

            /**
             * An error only shows a toast with a message chosen by NetworkUtils; a parsed callback
             * goes to showResults, and any other value throws.
             */
            void handleResult(Object result) {
                if (result instanceof Exception) {
                    this.toaster.showToast(this.activity, NetworkUtils.getErrorStringRes((Exception) result, false), 0);
                } else if (result instanceof YahooFinanceSymbolSuggestCallback) {
                    showResults(((YahooFinanceSymbolSuggestCallback) result).getResultSet().getResult());
                    return;
                } else {
                    throw new RuntimeException("Unexpected result type: " + result);
                }
            }

            /**
             * Submitting does nothing extra; returning true tells SearchView the event was
             * handled.
             */
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            /**
             * Cancels the previous task first so a slower earlier response cannot overwrite newer
             * results. An empty query clears the list and shows the empty child instead of sending
             * a request.
             */
            void startQuery(String query) {
                cancelQuery();
                if (query.isEmpty()) {
                    this.suggestionAdapter.setItems(null);
                    setLoading(false);
                    return;
                }

                // Shows the loading child before the task starts, so it is visible while the
                // request runs.
                setLoading(true);
                queryTask = new SuggestQueryTask(query);
                queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }

            void setListener(SelectionListener listener) {
                this.listener = listener;
            }

            /**
             * When loading ends, child 0 is chosen for an empty adapter and child 2 otherwise.
             */
            void setLoading(boolean loading) {
                if (loading) {
                    ViewUtils.setDisplayedChildIfChanged(animator, 1);
                } else {
                    if (this.suggestionAdapter.isEmpty()) {
                        ViewUtils.setDisplayedChildIfChanged(animator, 0);
                    } else {
                        ViewUtils.setDisplayedChildIfChanged(animator, 2);
                    }
                }
            }

            /**
             * Null or empty suggestions clear the adapter through setItems and show child 0.
             */
            void showResults(List<YahooFinanceSymbolSuggestResultItem> suggestions) {
                this.suggestionAdapter.setItems(suggestions);
                if (suggestions != null && !suggestions.isEmpty()) {
                    ViewUtils.setDisplayedChildIfChanged(animator, 2);
                } else {
                    ViewUtils.setDisplayedChildIfChanged(animator, 0);
                }
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the handler first stops a delayed query from starting a new task after
                // the dialog has closed.
                this.searchHandler.removeCallbacksAndMessages(null);
                cancelQuery();
                if (this.listener != null) {
                    this.listener.onDismiss();
                }
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is fetched from the adapter by position; a null item leaves the dialog
                // open.
                final YahooFinanceSymbolSuggestResultItem item = (YahooFinanceSymbolSuggestResultItem) parent.getItemAtPosition(position);
                if (item != null) {
                    if (this.listener != null) {
                        this.listener.onSymbolSelected(item.getSymbol());
                    }
                    dismiss();
                }
            }

            @Override
            public void onShow(DialogInterface dialog) {
                trackScreenView();
            }

            @Override
            protected void onStart() {
                super.onStart();
                // The soft-input mode and the keyboard request on the search view are applied on
                // each start; onStop sets the mode back to 0.
                getWindow().setSoftInputMode(5);
                this.inputMethodManager.showSoftInput(this.searchView, 1);
            }

            @Override
            protected void onStop() {
                super.onStop();
                getWindow().setSoftInputMode(0);
            }

            /**
             * Order matters here: the handler and adapter are created before createContentView,
             * because setting the initial query there calls onQueryTextChange, which uses both.
             */
            FinanceSymbolDialog(Activity activity, String initialSymbol) {
                super(activity);
                this.toaster = ToastHelper.getInstance();
                this.activity = activity;
                this.inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                this.initialSymbol = initialSymbol;
                this.searchHandler = new SearchHandler(activity.getMainLooper(), this);
                this.suggestionAdapter = new SuggestionAdapter(activity);
                setView(createContentView(activity.getLayoutInflater(), null, null));
                // Cancel has no listener and just closes the dialog, which still reaches onDismiss
                // like any other close.
                setButton(-2, activity.getText(R.string.commonCancel), (DialogInterface.OnClickListener) null);
                setButton(-1, activity.getText(R.string.commonOk), new PositiveButtonListener());
                setOnShowListener(this);
                setOnDismissListener(this);
            }
        }

        /**
         * Created with the editor and handed to each dialog in createDialog.
         */
        private final FinanceSymbolDialog.SelectionListener dialogListener = new SymbolSelectionListener();

        class SymbolSelectionListener implements FinanceSymbolDialog.SelectionListener {
            SymbolSelectionListener() {
            }

            @Override
            public void onSymbolSelected(String code) {
                FinanceSymbolEditor.this.setValue(code);
                FinanceSymbolEditor.this.onDialogClickPositive();
            }

            /**
             * Nothing to do here; cancellation reaches the editor through the cancel listener set
             * in createDialog.
             */
            @Override
            public void onDismiss() {
            }
        }

        /**
         * Returns null because the whole dialog, content included, comes from createDialog.
         */
        @Override
        protected View onCreateDialogView(Activity activity_material) {
            return null;
        }

        @Override
        protected Dialog createDialog() {
            // The current value seeds the search box, and a cancelled dialog reports to
            // onDialogCancel through the listener below.
            final FinanceSymbolDialog dialog = new FinanceSymbolDialog(getContext(), (String) getValue());
            dialog.setListener(this.dialogListener);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    FinanceSymbolEditor.this.onDialogCancel();
                }
            });
            return dialog;
        }

        /**
         * Used by the static edit helper, with no preference and no starting value.
         */
        private FinanceSymbolEditor(Activity activity, EditorListener listener, CharSequence dialogTitle) {
            super(activity, listener, dialogTitle);
        }

        /**
         * Used by the instance edit(), which passes the owning preference and its current widget
         * value.
         */
        private FinanceSymbolEditor(Activity activity, EditorListener listener, CharSequence dialogTitle, BasePreference preference, String value) {
            super(activity, listener, dialogTitle, preference, value);
        }
    }

    /**
     * super.onValueChanged runs first in both cases. In an array the symbol becomes the title and
     * the summary is cleared; otherwise the symbol is shown as the summary.
     */
    protected void updateDisplay(String stockValue) {
        super.onValueChanged(stockValue);

        if (isInArray()) {
            setTitle(stockValue);
            setSummary(null);
        } else {
            setSummary(stockValue);
        }
    }

    public FinanceSymbolWidgetPreference(Activity activity) {
        super(activity);
    }

    @Override
    public DialogPreference2 edit() {
        // Each call builds a fresh editor seeded with the current widget value.
        return new FinanceSymbolEditor(getActivity(), getInternalListener(), getEditorTitle(), this, (String) getWidgetValue()).edit();
    }

    @Override
    protected void onValueChanged(Object newValue) {
        updateDisplay((String) newValue);
    }

    /**
     * Opens the symbol picker without a preference instance, for callers that have only a listener
     * and a title.
     */
    public static DialogPreference2 edit(Activity activity, DialogPreference2.EditorListener listener, CharSequence title) {
        return new FinanceSymbolEditor(activity, listener, title).edit();
    }
}
