/*
 * Finds a radio station and turns it into a settings map. Typing in the search view is debounced
 * through SearchHandler, and then StationsSearchTask fetches pages of 50 stations, which the
 * adapter accumulates while EndlessScrollListener asks for more. In countries mode,
 * CountriesLoadTask first picks the country matching the device locale and searches it. Tapping a
 * row stores selectedStation and starts StreamUrlsTask. Its newline-separated playlist becomes a
 * RadiostationSetting that is serialized, passed to the SelectionCallback and followed by
 * dismissal. Each task holds the dialog weakly and reports back through static helpers, and
 * dismissing cancels any unfinished task.
 */
package com.solnenix.jalvazo.pelraro.config.radio.vox;

import app.util.BuildUtils;
import util.Logger;
import app.util.ViewUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.SearchView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.VOXRadiostationsApi;
import com.solnenix.jalvazo.helpers.EndlessScrollListener;
import com.solnenix.jalvazo.model.web.radio.Radiostation;
import com.solnenix.jalvazo.model.web.radio.RadiostationCountry;
import com.solnenix.jalvazo.model.web.radio.RadiostationSetting;
import com.solnenix.jalvazo.ui.widget.ObjectListAdapter;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import locale.LocaleProvider;

public class StationSearchDialog extends androidx.appcompat.app.AlertDialog
        implements DialogInterface.OnDismissListener, SearchView.OnQueryTextListener, EndlessScrollListener.OnLoadMoreListener {

    /**
     * Renders each station as a title row with an optional genre line and forwards row taps to the
     * listener given at construction.
     */
    static final class StationResultAdapter extends ObjectListAdapter {
        interface OnStationClickListener {

           void onStationClick(Radiostation station);
       }
       private OnStationClickListener listener;
       StationResultAdapter(Context context, List objects, OnStationClickListener mListener) {
           super(context, objects);
           listener = mListener;
       }

       private static final class ResultRowHolder {
           TextView titleView;
           TextView summaryView;
       }

       @Override
       public View getView(int position, View convertView, ViewGroup parent) {
           ResultRowHolder rowHolder;
           // A new row is inflated once and its two text views are cached in the view's tag, so
           // recycled rows skip findViewById.
           if (convertView == null) {
               convertView = getInflater().inflate(R.layout.row_station_search_result, parent, false);
               rowHolder = new ResultRowHolder();
               rowHolder.titleView = (TextView) convertView.findViewById(android.R.id.title);
               rowHolder.summaryView = (TextView) convertView.findViewById(android.R.id.summary);

               convertView.setTag(rowHolder);
           }
           else {
               rowHolder = (ResultRowHolder)convertView.getTag();
           }

           final Radiostation station = (Radiostation)this.getItem(position);
           rowHolder.titleView.setText(station.getName());

           String genres = station.getGenres();
           // A null or empty genre string hides the summary with GONE, so the row collapses to the
           // title alone. The visibility checks only call setVisibility when the state actually
           // changes.
           if (genres != null && !genres.isEmpty())
           {
               rowHolder.summaryView.setText(genres);
               if (rowHolder.summaryView.getVisibility() != View.VISIBLE)
                   rowHolder.summaryView.setVisibility(View.VISIBLE);
           }
           else
           {
               if (rowHolder.summaryView.getVisibility() != View.GONE)
                   rowHolder.summaryView.setVisibility(View.GONE);
           }
           // The click listener is replaced on every bind because a recycled row may now show a
           // different station; it captures this position's station.
           convertView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   listener.onStationClick(station);
               }
           });

           return convertView;
       }
   }

    /**
     * Receives the serialized RadiostationSetting map once the stream URLs for the chosen station
     * have loaded.
     */
    interface SelectionCallback {
        void submitSettings(Map srcData);
    }

    /**
     * Fetches the stream playlist for one station URL off the main thread. It holds the dialog
     * through a WeakReference so a pending request does not keep the dialog reachable.
     */
    private static final class StreamUrlsTask extends AsyncTask<Void, RequestResult, RequestResult> {

        private final WeakReference dialogRef;
        private final String stationUrl;

        protected RequestResult fetchInBackground(Void... params) {
            StationSearchDialog dialog = (StationSearchDialog) dialogRef.get();

            try {
                // Any exception from the API call is wrapped into a RequestResult, so errors reach
                // the main thread by the same path as data.
                RequestResult result = VOXRadiostationsApi.getStreamPlaylist(dialog.getContext(), stationUrl);
                return result;
            } catch (Exception e) {
                return new RequestResult(e);
            }
        }

        protected void deliverResult(RequestResult result) {
            super.onPostExecute(result);
            StationSearchDialog dialog = (StationSearchDialog) dialogRef.get();
            if (result.exception != null)
                onLoadError(dialog, result.exception);
            else {
                // The playlist text is split on newlines into one entry per stream, so "a\nb"
                // gives two URLs. A null result ends here without submitting anything or reporting
                // an error.
                String res = (String) result.result;
                if(res != null) {
                    onStreamUrlsLoaded(dialog, Arrays.asList(res.split("\n")));
                }
            }
        }

        @Override
        protected RequestResult doInBackground(Void... params) {
            return fetchInBackground(params);
        }

        @Override
        protected void onPostExecute(RequestResult result) {
            deliverResult(result);
        }

        private StreamUrlsTask(StationSearchDialog dialog, String stationUrl) {
            this.dialogRef = new WeakReference<>(dialog);
            this.stationUrl = stationUrl;
        }
    }
    /**
     * Loads the country list for countries mode. A successful result goes to onCountriesLoaded,
     * which picks a default country and starts the first search.
     */
    private static final class CountriesLoadTask extends AsyncTask<Void, RequestResult, RequestResult> {

        private final WeakReference dialogRef;

        private CountriesLoadTask(StationSearchDialog dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        protected RequestResult fetchInBackground(Void... params) {
            StationSearchDialog dialog = (StationSearchDialog) dialogRef.get();

            try {
                RequestResult result = VOXRadiostationsApi.getCountries(dialog.getContext());
                return result;
            } catch (Exception e) {
                return new RequestResult(e);
            }
        }

        protected void deliverResult(RequestResult result) {
            super.onPostExecute(result);
            StationSearchDialog dialog = (StationSearchDialog) dialogRef.get();
            if (result.exception != null)
                onLoadError(dialog, result.exception);
            else
                onCountriesLoaded(dialog, (List<RadiostationCountry>) result.result);
        }

        @Override
        protected RequestResult doInBackground(Void... params) {
            return fetchInBackground(params);
        }

        @Override
        protected void onPostExecute(RequestResult result) {
            deliverResult(result);
        }

    }

    /**
     * Runs one paged station search using the query and filters captured at construction. Later
     * changes to the dialog's fields therefore do not affect a request already in flight.
     */
    private static final class StationsSearchTask extends AsyncTask<Void, RequestResult, RequestResult> {

        private final WeakReference dialogRef;
        private final String query;
        private final Integer countryId;
        private final Integer genreId;
        private final Integer offset;
        private final Integer limit;
        private StationsSearchTask(StationSearchDialog dialog, String query, Integer countryId, Integer genreId, Integer offset, Integer limit) {
            this.dialogRef = new WeakReference<>(dialog);
            this.query = query;
            this.countryId = countryId;
            this.genreId = genreId;
            this.offset = offset;
            this.limit = limit;
        }

        protected RequestResult fetchInBackground(Void... params) {
            StationSearchDialog dialog = (StationSearchDialog) dialogRef.get();

            try {
                RequestResult result = VOXRadiostationsApi.searchStations(dialog.getContext(), query, countryId, genreId, offset, limit);
                return result;
            } catch (Exception e) {
                return new RequestResult(e);
            }
        }

        protected void deliverResult(RequestResult result) {
            super.onPostExecute(result);
            StationSearchDialog dialog = (StationSearchDialog) dialogRef.get();
            // When the dialog is no longer showing, the results are dropped but paging is
            // re-enabled. On an error, paging is likewise re-enabled before the toast, so in
            // neither case is paging left switched off.
            if(!dialog.isShowing()) {
                getPagingHelper(dialog).setEnabled(true);
            } else if(result.exception != null) {
                getPagingHelper(dialog).setEnabled(true);
                onLoadError(dialog, result.exception);
            } else {
                List res = (List) result.result;
                if(res != null) {
                    onStationsLoaded(dialog, res);
                }
            }
        }

        @Override
        protected RequestResult doInBackground(Void... params) {
            return fetchInBackground(params);
        }

        @Override
        protected void onPostExecute(RequestResult result) {
            deliverResult(result);
        }

    }

    /**
     * Debounces query changes on the main looper and holds the dialog weakly.
     */
    private static final class SearchHandler extends Handler {
        private final WeakReference activityRef;
        private static final int MSG_EXECUTE_SEARCH = 1;

        SearchHandler(Looper looper, StationSearchDialog weakRef) {
            super(looper);
            this.activityRef = new WeakReference<>(weakRef);
        }

        void scheduleSearch(String query) {
            // Removing any queued search before posting the new one means only the last text typed
            // within 800 ms is searched. For example, typing "ja" and then "jaz" 300 ms later runs
            // a single search for "jaz". obtainMessage uses what 1, the same value as
            // MSG_EXECUTE_SEARCH.
            this.removeMessages(MSG_EXECUTE_SEARCH);
            this.sendMessageDelayed(this.obtainMessage(1, query), 800L);
        }

        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_EXECUTE_SEARCH:
                    StationSearchDialog controller = (StationSearchDialog)this.activityRef.get();
                    // The search is skipped once the dialog has been garbage collected.
                    if (controller != null) {
                        String query = (String) BuildUtils.requireNonNull(msg.obj);
                        onQueryChanged(controller, query);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Page size for every search request. A page that returns fewer items than this also turns
     * endless scrolling off in showResults.
     */
    private static final int PAGE_SIZE=50;
    /**
     * Endless scrolling.
     */
    private final EndlessScrollListener endlessScrollListener = new EndlessScrollListener();

    private final InputMethodManager inputMethodManager;
    private final SearchHandler handler;
    private final StationResultAdapter resultAdapter;
    private SearchView searchView;
    private ViewAnimator animator;
    private CountriesLoadTask countriesTask;
    private StationsSearchTask stationsTask;
    private StreamUrlsTask streamUrlsTask;
    private SelectionCallback callback;
    private String query;
    private Integer countryId;
    private Integer genreId;
    private boolean countriesMode;
    private Radiostation selectedStation;

    /**
     * The content view and its listeners are built right here, so setupViews may already start a
     * countries load or a search before showDialog calls show. The negative button has no
     * listener, so it only closes the dialog, which then runs onDismiss.
     */
    private StationSearchDialog(Context context, SelectionCallback mCallback, Integer countryId, Integer genreId, boolean countriesMode) {
        super(context);
        this.callback = mCallback;
        this.countryId = countryId;
        this.genreId = genreId;
        this.countriesMode = countriesMode;
        this.inputMethodManager = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        this.handler = new SearchHandler(this.getContext().getMainLooper(), this);
        this.resultAdapter = new StationResultAdapter(this.getContext(), null, new StationResultAdapter.OnStationClickListener() {
            @Override
            public void onStationClick(Radiostation item) {
                // The station must be stored before the stream load starts, because submitStation
                // reads it when the playlist arrives.
                selectedStation = item;
                loadStreams(StationSearchDialog.this, item.getUrl());
            }
        });
        View content = this.inflateContent(this.getLayoutInflater(), (ViewGroup)null);
        this.setupViews(content);
        this.setView(content);
        setOnDismissListener(this);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.dialog_bt_cancel), (DialogInterface.OnClickListener) null);
    }



    /**
     * Only a task that exists and has not finished is cancelled. A cancelled AsyncTask skips
     * onPostExecute, so its result is never delivered.
     */
    private void cancelCountriesTask() {
        if (this.countriesTask != null && this.countriesTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.countriesTask.cancel(true);
        }
    }

    private void cancelStreamUrlsTask() {
        if (this.streamUrlsTask != null && this.streamUrlsTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.streamUrlsTask.cancel(true);
        }
    }

    private void cancelSearchTask() {
        if (this.stationsTask != null && this.stationsTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.stationsTask.cancel(true);
        }
    }

    /**
     * Each loader cancels its unfinished predecessor before starting, so at most one request of
     * each kind is in flight and a stale response is not delivered. The thread pool executor lets
     * the three kinds of task run in parallel instead of queueing serially.
     */
    private void loadCountries() {
        cancelCountriesTask();
        this.countriesTask = new CountriesLoadTask(this);
        this.countriesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadStreamUrls(String stationUrl) {
        cancelStreamUrlsTask();
        streamUrlsTask = new StreamUrlsTask(this, stationUrl);
        streamUrlsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void searchStations(String query, Integer countryId, Integer genreId, Integer offset, Integer limit) {
        cancelSearchTask();
        this.stationsTask = new StationsSearchTask(this, query, countryId, genreId, offset, limit);
        this.stationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Compares each country code case-insensitively with the locale's country, so a code "us"
     * matches a locale country "US". The first match wins; if nothing matches, the id of
     * RadiostationCountry.USA() is returned.
     */
    private Integer findDefaultCountryId(List<RadiostationCountry> countries) {
        for (RadiostationCountry country : countries) {
            if (country.getCode().equalsIgnoreCase(LocaleProvider.getInstance().getCountry()))
                return country.getId();
        }
        return RadiostationCountry.USA().getId();
    }

    private void searchDefaultCountry(List<RadiostationCountry> countries) {
        this.countryId = this.findDefaultCountryId(countries);
        // The query is normally still null at this point, so the first countries-mode search is
        // filtered only by the country and any genre.
        this.searchStations(this.query, this.countryId, this.genreId, 0, PAGE_SIZE);
    }

    private View inflateContent(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.dialog_station_search, container, false);
    }

    /**
     * Called when the stream URLs for selectedStation arrive. The station and its URLs become a
     * RadiostationSetting, which is serialized to a map for the callback before the dialog closes.
     */
    private void submitStation(List streamUrls) {
        if (this.selectedStation == null)
            throw new RuntimeException("Current selected stantion can not be null");

        RadiostationSetting mSettings = new RadiostationSetting(selectedStation, streamUrls);
        Map settings = GsonSerializableUtils.serializableToMap(mSettings);

        this.callback.submitSettings(settings);
        this.dismiss();
    }

    /**
     * Appends each page to the adapter instead of replacing it. A page of exactly 50 keeps endless
     * scrolling enabled, while a page of 37 switches it off, and an empty page leaves paging as it
     * was. The animator shows child 0 while the adapter is empty and child 2 once it holds
     * results.
     */
    private void showResults(List radiostations) {
        if (!radiostations.isEmpty()) {
            this.resultAdapter.addAll(radiostations);
            //endless scrolling
            this.endlessScrollListener.setEnabled(radiostations.size() >= PAGE_SIZE);
            ViewUtils.setDisplayedChildIfChanged(this.animator, this.resultAdapter.isEmpty() ? 0 : 2);
        }
        else
            ViewUtils.setDisplayedChildIfChanged(this.animator, this.resultAdapter.isEmpty() ? 0 : 2);
    }
    private void runQuery(String query) {
        // The adapter is cleared and the query stored even when the text is empty. Deleting the
        // query therefore empties the list without starting a search, and later pages from
        // onLoadMore reuse the stored query.
        resultAdapter.clear();
        this.query = query;
        if (!query.isEmpty()) {
            cancelSearchTask();
            this.searchStations(query, this.countryId, this.genreId, 0, PAGE_SIZE);
        }
    }

    /**
     * Entry point for callers. The filter ids and countries mode stay fixed for the dialog's
     * lifetime, except that countries mode replaces countryId with the default country.
     */
    static void showDialog(Context context, SelectionCallback callback, Integer countryId,
                           Integer genreId, boolean countriesMode){
        StationSearchDialog dialog = new StationSearchDialog(context, callback, countryId, genreId, countriesMode);
        dialog.show();
    }

    private void showLoadError(Exception e) {
        Logger.error("RadiostationsSearchListController", "Failed to get radiostations", e);
        Toast.makeText(this.getContext(), R.string.error_fetching_radio_stations, Toast.LENGTH_SHORT).show();
    }

    /**
     * These static accessors and forwarders let the nested static tasks and the handler reach the
     * dialog's private state and methods through a dialog reference.
     */
    static InputMethodManager getInputMethodManager(StationSearchDialog dialog) {
        return dialog.inputMethodManager;
    }

    static EndlessScrollListener getPagingHelper(StationSearchDialog dialog) {
        return dialog.endlessScrollListener;
    }

    static SearchView getSearchView(StationSearchDialog dialog) {
        return dialog.searchView;
    }

    static void setSelectedStation(StationSearchDialog dialog, Radiostation station) {
        dialog.selectedStation = station;
    }

    static void loadStreams(StationSearchDialog dialog, String stationUrl) {
        dialog.loadStreamUrls(stationUrl);
    }

    static void onCountriesLoaded(StationSearchDialog dialog, List countries) {
        dialog.searchDefaultCountry(countries);
    }

    static void onStreamUrlsLoaded(StationSearchDialog dialog, List urls) {
        dialog.submitStation(urls);
    }

    static void onStationsLoaded(StationSearchDialog dialog, List stations) {
        dialog.showResults(stations);
    }

    static void onQueryChanged(StationSearchDialog dialog, String query) {
        dialog.runQuery(query);
    }

    static void onLoadError(StationSearchDialog dialog, Exception e) {
        dialog.showLoadError(e);
    }

    //callback
    @Override
    public void onLoadMore(int offset) {
        // Requests the next page at the offset supplied by the scroll listener, using the current
        // query and filters.
        this.searchStations(this.query, this.countryId, this.genreId, offset, PAGE_SIZE);
    }

    // Query text changed: search is run after a short delay
    @Override
    public boolean onQueryTextChange(String newText) {
        // Child 1, the same view setupViews shows before loading, is displayed only while there
        // are no results. Existing results stay visible until the debounced search replaces them.
        if (resultAdapter.isEmpty())
            ViewUtils.setDisplayedChildIfChanged(this.animator, 1);

        this.handler.scheduleSearch(newText);
        return true;
    }

    // Query submitted
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true marks the submit as handled; searching relies only on the debounced text
        // changes.
        return true;
    }


    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Cancelling all three tasks keeps late results from reaching a closed dialog, including a
        // stream load that would otherwise call the callback.
        cancelCountriesTask();
        cancelSearchTask();
        cancelStreamUrlsTask();
    }

    public void setupViews(View view) {
        this.animator = (ViewAnimator)view.findViewById(R.id.animator);
        this.searchView = (SearchView)view.findViewById(R.id.search_view);
        // Keeping the search view expanded shows the text field at once. When the field gains
        // focus, the keyboard is requested and the window's soft input mode is set to always
        // visible.
        this.searchView.setIconifiedByDefault(false);
        this.searchView.setIconified(false);
        this.searchView.setQueryHint(this.getContext().getText(R.string.radio_search_vh));
        this.searchView.setOnQueryTextListener(this);
        this.searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
           if (hasFocus)
            {
                inputMethodManager.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
                Window mWindow = getWindow();
                // requireNonNull throws if the dialog has no window yet.
                Objects.requireNonNull(mWindow);
                mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            }
        });
        //list view
        ListView list = (ListView)view.findViewById(android.R.id.list);
        list.setAdapter(this.resultAdapter);
        //endless scrolling
        endlessScrollListener.attachTo(list);
        // The scroll listener calls onLoadMore on this dialog when the list needs another page.
        endlessScrollListener.setLoadMoreListener(this);
        //load stations
        boolean needLoadStations = this.query != null || this.genreId != null || this.countryId != null;
        // When setupViews runs from the constructor, the query field is still null, so stations
        // load up front only when a country or genre id was given. With no filter and no countries
        // mode, child 2 shows the empty list waiting for input; otherwise child 1 shows until the
        // load completes. The query is then reset so that paging starts with no text.
        ViewUtils.setDisplayedChildIfChanged(this.animator, !needLoadStations && !this.countriesMode ? 2 : 1);
        this.query = null;
        if (this.countriesMode)
            this.loadCountries();
        else if (needLoadStations)
            searchStations(null, this.countryId, this.genreId, 0, PAGE_SIZE);
    }

}
