/*
 * Stores a time zone ID and shows the matching zone's display name, using a TimezoneAdapter to map
 * between them. edit() opens a TimezoneEditor that lists zones with a search box and shares the
 * preference's adapter. Each query change cancels any running filter and asks SearchHandler for a
 * filter pass 500 ms later. The pass runs on a background FilterTask over a fixed snapshot of all
 * items, and the results replace the adapter's items on the main thread. Tapping a row stores that
 * zone's ID and closes the dialog, and dismissal restores the full list in the shared adapter.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

import timezone.TimezoneAdapter;
import timezone.TimezoneItem;
import app.util.BuildUtils;
import app.util.StringUtils;
import app.util.ViewUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TimezonePreference extends BasePreference {

    /**
     * Opens a standalone editor with its own searchable adapter and no initial value.
     */
    @NonNull
    public static DialogPreference2 edit(@NonNull Activity activity,
                                        @NonNull DialogPreference2.EditorListener listener,
                                        @Nullable CharSequence title) {
        return new TimezoneEditor(activity, listener, title).edit();
    }

    /**
     * Used both to look up display names here and as the shared list for the editor.
     */
    private final TimezoneAdapter adapter;

    public TimezonePreference(@NonNull Activity activity) {
        super(activity);
        adapter = TimezoneAdapter.create(activity);
    }

    @NonNull
    @Override
    public DialogPreference2 edit() {
        return new TimezoneEditor(getActivity(), getInternalListener(), getEditorTitle(), this,
                (String) getWidgetValue(), adapter)
                .edit();
    }

    /**
     * Scans the adapter for the matching ID; if nothing matches or the adapter is null, the raw ID
     * is shown.
     */
    protected void showDisplayName(String value) {
        super.onValueChanged(value);
        CharSequence displayName = value;

        if (value != null && adapter != null) {
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                if (value.equals(adapter.getValueAt(i))) {
                    displayName = adapter.getDisplayAt(i);
                    break;
                }
            }
        }

        // Inside an array the name becomes the row title and the summary is cleared.
        if (isInArray()) {
            setTitle(displayName);
            setSummary(null);
        } else {
            setSummary(displayName);
        }
    }

    @Override
    protected void onValueChanged(Object newValue) {
        showDisplayName((String) newValue);
    }


    /**
     * Searchable list dialog: typing filters the list and tapping a row commits the choice, so no
     * OK button is offered.
     */
    protected static final class TimezoneEditor extends DialogPreference2 implements
            AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

        private final TimezoneAdapter adapter;
        /**
         * Unmodifiable snapshot of every item taken at construction; each filter pass reads from
         * it and dismissal restores it.
         */
        private final List items;
        /**
         * Runs on the main looper so debounced filter requests are handled on the UI thread.
         */
        private final SearchHandler handler = new SearchHandler(Looper.getMainLooper(), this);

        public TimezoneEditor(@NonNull Activity activity,
                              @NonNull EditorListener listener,
                              @Nullable CharSequence title) {
            super(activity, listener, title);
            adapter = TimezoneAdapter.createSearchable(activity);
            items = Collections.unmodifiableList(adapter.getAllItems());
        }

        /**
         * Shares the preference's adapter, so filtering here changes what that adapter holds until
         * onDialogDismiss restores it.
         */
        public TimezoneEditor(@NonNull Activity activity,
                              @NonNull EditorListener listener,
                              @Nullable CharSequence title,
                              BasePreference preference,
                              String value,
                              TimezoneAdapter adapter) {
            super(activity, listener, title, preference, value);
            this.adapter = adapter;
            this.items = Collections.unmodifiableList(adapter.getAllItems());
        }

        private FilterTask filterTask;
        private ViewAnimator animator;
        private AbsListView listView;
        private View emptyView;

        /**
         * Scrolls to the current zone's row; needs listView from onCreateDialogView and searches
         * the adapter's current items.
         */
        protected void selectCurrent(View view, String value) {
            super.onBindDialogView(view, value);
            if (value != null) {
                // Find index
                int count = adapter.getCount();
                for (int i = 0; i < count; i++) {
                    if (value.equals(adapter.getValueAt(i))) {
                        listView.setSelection(i);
                        break;
                    }
                }
            }
        }

        @Override
        protected CharSequence createDialogButtonNegative(Context context) {
            return context.getText(R.string.cancel);
        }

        @Override
        protected void onDialogShow(DialogInterface dialog) {
            super.onDialogShow(dialog);
            trackSearch();
        }

        /**
         * Drops a pending debounced filter, stops a running one, and puts the full list back. The
         * shared adapter is left unfiltered, so showDisplayName can still find every zone.
         */
        @Override
        public void onDialogDismiss() {
            handler.removeCallbacksAndMessages(null);
            cancelFilter();
            adapter.setItems(items);
        }

        /**
         * No positive label is given; a choice is committed in onItemClick instead.
         */
        @Override
        protected CharSequence createDialogButtonPositive(Context context) {
            return null;
        }

        @Override
        protected CharSequence createDialogTitle(Context context) {
            return null;
        }

        @Override
        protected void onBindDialogView(View view, Object value) {
            selectCurrent(view, (String) value);
        }

        /**
         * Inflates the layout and wires the list and search box. The empty view is hidden while
         * the search box is open and shown again when it closes.
         */
        @Override
        protected View onCreateDialogView(Activity activity) {
            View view = LayoutInflater.from(activity)
                    .inflate(com.solnenix.jalvazo.R.layout.preference_timezone, null, false);

            emptyView = view.findViewById(com.solnenix.jalvazo.R.id.search_no_results);
            animator = (ViewAnimator) view.findViewById(R.id.animator);
            listView = (AbsListView) view.findViewById(android.R.id.list);
            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);

            SearchView searchView = (SearchView) view.findViewById(com.solnenix.jalvazo.R.id.search);
            searchView.setOnQueryTextListener(this);
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getEmptyView(TimezoneEditor.this).setVisibility(View.GONE);
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    getEmptyView(TimezoneEditor.this).setVisibility(View.VISIBLE);
                    // Returning false lets the SearchView carry out its normal close behaviour.
                    return false;
                }
            });

            return view;
        }

        /**
         * Stores the tapped zone's ID, confirms through the base class, then closes the dialog.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            TimezoneItem item = (TimezoneItem) parent.getItemAtPosition(position);
            setValue(item.zone.getID());
            onDialogClickPositive();
            dismiss();
        }

        /**
         * Only a task that has not finished is cancelled; a cancelled AsyncTask does not call
         * onPostExecute, so stale results are never applied.
         */
        private void cancelFilter() {
            AsyncTask task = TimezoneEditor.this.filterTask;
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }

        /**
         * Debounces query changes by posting a delayed message and replacing any earlier one still
         * waiting.
         */
        private static final class SearchHandler extends Handler {

            /**
             * Weak reference so pending messages do not keep the editor alive; if it has been
             * collected, the message is ignored.
             */
            private final WeakReference activityRef;

            SearchHandler(Looper looper, TimezoneEditor activity) {
                super(looper);
                activityRef = new WeakReference(activity);
            }

            void scheduleFilter(String newText) {
                // Dropping the earlier request means only the last query typed within 500 ms is
                // filtered, e.g. typing "l", "lo", "lon" quickly filters only "lon".
                removeMessages(1);
                sendMessageDelayed(obtainMessage(1, newText), 500);
            }

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    TimezoneEditor editor = (TimezoneEditor) activityRef.get();
                    if (editor != null) {
                        editor.refilter((String) BuildUtils.requireNonNull(msg.obj));
                    }
                } else {
                    super.handleMessage(msg);
                }
            }
        }

        /**
         * Cancels any running pass before starting a new one, so at most one task applies results.
         */
        void refilter(String filter) {
            cancelFilter();
            startFilter(filter);
        }

        private void startFilter(String filter) {
            filterTask = new FilterTask(filter);
            filterTask.execute(new Void[0]);
        }

        /**
         * Returns true to consume submit; filtering is driven only by text changes.
         */
        @Override
        public boolean onQueryTextSubmit(String query) {
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Stops a running pass at once so its outdated results cannot land during the 500 ms
            // wait.
            cancelFilter();
            handler.scheduleFilter(newText);
            return true;
        }

        /**
         * Sends a screen view under a fixed name each time the dialog is shown.
         */
        private void trackSearch() {
            App app = (App) getContext().getApplication();
            String screenName = "Widget Settings Timezone Search";
            Tracker tracker = app.getTracker();
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        /**
         * Filters the item snapshot off the main thread and hands the result back to the adapter.
         */
        private final class FilterTask extends AsyncTask {

            private final String filter;

            FilterTask(String filter) {
                this.filter = filter;
            }

            protected List filter(Void... params) {
                List filteredItems;
                // An empty query returns the full snapshot itself rather than a copy.
                if (TextUtils.isEmpty(filter)) {
                    filteredItems = getItems(TimezoneEditor.this);
                } else {
                    filteredItems = new ArrayList(getAdapter(TimezoneEditor.this).getCount());
                    // Case-insensitive substring match on either the zone's name or its display
                    // name, keeping snapshot order.
                    for (int i = 0, c = getItems(TimezoneEditor.this).size(); i < c; i++) {
                        TimezoneItem item = (TimezoneItem) getItems(TimezoneEditor
                                .this).get(i);
                        if (StringUtils.containsIgnoreCase(item.name, filter) ||
                                StringUtils.containsIgnoreCase(item.displayName, filter)) {
                            filteredItems.add(item);
                        }
                    }
                }
                return filteredItems;
            }

            /**
             * Runs on the main thread; animator child 1 is shown when nothing matched and child 0
             * otherwise.
             */
            protected void applyResults(List filteredItems) {
                getAdapter(TimezoneEditor.this).setItems(filteredItems);
                ViewUtils.setDisplayedChildIfChanged(getAnimator(TimezoneEditor.this),
                        filteredItems.isEmpty() ?
                                1 : 0);
            }

            /**
             * Bridges the raw AsyncTask callbacks to the typed filter and applyResults methods.
             */
            @Override
            protected Object doInBackground(Object[] params) {
                return filter((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                applyResults((List) result);
            }

        }

        /**
         * Static accessors let the inner task reach the editor's fields by passing the editor
         * explicitly.
         */
        private static TimezoneAdapter getAdapter(TimezoneEditor listener) {
            return listener.adapter;
        }

        private static List getItems(TimezoneEditor listener) {
            return listener.items;
        }

        private static ViewAnimator getAnimator(TimezoneEditor listener) {
            return listener.animator;
        }

        private static View getEmptyView(TimezoneEditor listener) {
            return listener.emptyView;
        }

    }

}
