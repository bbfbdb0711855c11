/*
 * Base activity for Vox lists. onCreate shows the loading view and starts FetchListTask, which
 * calls the subclass's fetchItems off the main thread. A result list goes to showStations, which
 * binds it and switches the animator; an error shows a toast and finishes the activity. Taps map
 * back to the stored list and are passed to onItemChosen, and settings returned by a
 * StationSearchDialog are saved through submitSettings.
 */
package com.solnenix.jalvazo.pelraro.config.radio.vox;

import app.util.ToastHelper;
import app.util.ViewUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.model.web.radio.RadioListItem;
import com.solnenix.jalvazo.ui.widget.OverlayPixelatedDraweeView;
import com.solnenix.jalvazo.ui.widget.UriCachingAdapter;
import com.solnenix.jalvazo.ui.widget.typeface.FontTextView;

import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;

import preference.ListItemEditActivity;

public abstract class VoxStationListActivity  extends ListItemEditActivity
        implements AdapterView.OnItemClickListener, StationSearchDialog.SelectionCallback {

    private FetchListTask loadTask;
    private ViewAnimator contentAnimator;
    private ListView listView;
    private List stations;


    /**
     * Runs on a background thread. Any exception it throws is wrapped into the result and reported
     * by showError.
     */
    protected abstract RequestResult fetchItems() throws CertificateException;

    private void cancelLoad()
    {
        // Only an unfinished task is cancelled. A cancelled AsyncTask does not run onPostExecute,
        // so a replaced load never calls showStations.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            loadTask.cancel(true);
        }
    }

    private void startLoad()
    {
        cancelLoad();
        loadTask = new FetchListTask(VoxStationListActivity.this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected abstract void onItemChosen(RadioListItem listItem);

    /**
     * The same list is kept in the field and handed to the adapter, so the positions seen in
     * onItemClick index the rows shown. Subclasses may reorder the list before calling this.
     */
    protected void showStations(List  stations)
    {
        this.stations = stations;
        ViewUtils.setDisplayedChildIfChanged(contentAnimator, 1);
        StationListAdapter adapterObj = new StationListAdapter(this, this.stations);
        listView.setAdapter(adapterObj);
    }

    public void showError(Exception ex) {
        // Finishing after the toast closes the list on a failed load instead of leaving the
        // loading view on screen.
        ToastHelper.getInstance().showText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG);
        finish();
    }

    @Override
    public void submitSettings(Map srcData) {
        saveItem(srcData);
    }

    /**
     * Renders each RadioListItem as its artwork image and its name, caching the row views in a
     * holder.
     */
    class StationListAdapter extends UriCachingAdapter {

        StationListAdapter(Context context, List  stationAdaptee) {
            super(context, stationAdaptee);
        }

        private class StationRowHolder {
            OverlayPixelatedDraweeView imageView;
            FontTextView titleView;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StationRowHolder rowHolder;
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.row_station, parent, false);

                rowHolder = new StationRowHolder();
                rowHolder.imageView = (OverlayPixelatedDraweeView) convertView.findViewById(android.R.id.icon);
                rowHolder.titleView = (FontTextView) convertView.findViewById(android.R.id.title);
                convertView.setTag(rowHolder);
            }
            else {
                rowHolder = (StationRowHolder)convertView.getTag();
            }

            RadioListItem listItem = (RadioListItem)this.getItem(position);
            rowHolder.titleView.setText(listItem.getName());
            String uri = listItem.getArtwork();
            // The artwork string goes through parseUri from UriCachingAdapter before it reaches
            // the image view.
            rowHolder.imageView.setImageURI(parseUri(uri));
            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_row_list);
        listView = (ListView) findViewById(android.R.id.list);
        contentAnimator = (ViewAnimator)findViewById(R.id.animator);

        listView.setOnItemClickListener(this);
        // Child 0 stays visible until showStations switches to child 1.
        ViewUtils.setDisplayedChildIfChanged(contentAnimator, 0);
        startLoad();
    }
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Reads from the stored list, which showStations sets together with the adapter, so a
        // click position always refers to a bound row.
        RadioListItem listItem = (RadioListItem)(stations.get(position));
        onItemChosen(listItem);
    }

    /**
     * Holds the activity through a WeakReference so a slow request does not keep a finished
     * activity reachable.
     */
    private static final class FetchListTask extends AsyncTask<Void, RequestResult, RequestResult> {

        private final WeakReference activityRef;

        private FetchListTask(VoxStationListActivity controller) {
            this.activityRef = new WeakReference(controller);
        }

        @Override
        protected RequestResult doInBackground(Void... params) {
            return fetchInBackground(params);
        }

        @Override
        protected void onPostExecute(RequestResult result) {
            deliverResult(result);
        }

        protected RequestResult fetchInBackground(Void... params) {
            VoxStationListActivity controller = (VoxStationListActivity) activityRef.get();

            try {
                // fetchItems is the subclass hook; any exception it throws becomes a RequestResult
                // carrying that exception.
                RequestResult result = controller.fetchItems();
                return result;
            } catch (Exception e) {
                return new RequestResult(e);
            }
        }

        protected void deliverResult(RequestResult result) {
            super.onPostExecute(result);
            VoxStationListActivity controller = (VoxStationListActivity) this.activityRef.get();
            // If the activity has already been collected, the result is dropped. A null list
            // without an exception also leaves the loading view in place.
            if(controller != null) {
                if(result.exception != null) {
                    controller.showError(result.exception);
                } else {
                    List res = (List) result.result;
                    if(res != null) {
                        controller.showStations(res);
                    }
                }

            }

        }
    }
}
