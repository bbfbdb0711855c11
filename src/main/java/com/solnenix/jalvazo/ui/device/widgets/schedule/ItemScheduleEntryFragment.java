/*
 * Shows one list of schedule entries, or an empty placeholder when the list is empty, and passes a
 * tapped entry to a listener set by the host. newInstance puts the entries and an isToday flag
 * into the arguments. onCreate reads them back, and onCreateView builds the adapter from them.
 * When isToday is set, the adapter marks the entry chosen by ScheduleEntries.getSelected with a
 * check icon.
 */
package com.solnenix.jalvazo.ui.device.widgets.schedule;

import scheduling.ScheduleEntries;

import app.util.TimeUtils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.device.ScheduleEntry;
import com.solnenix.jalvazo.ui.BaseFragment;
import com.solnenix.jalvazo.ui.device.widgets.ScheduleEntryInfo;
import com.solnenix.jalvazo.ui.widget.OverlayPixelatedDraweeView;
import com.solnenix.jalvazo.ui.widget.UriCachingAdapter;
import com.solnenix.jalvazo.ui.widget.typeface.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class ItemScheduleEntryFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String EXTRA_SCHEDULE_ENTRIES = "ItemScheduleEntryFragment.EXTRA_SCHEDULE_ENTRIES";

    private static final String EXTRA_IS_TODAY = "ItemScheduleEntryFragment.EXTRA_IS_TODAY";

    /**
     * Stays null if no arguments were set. onCreateView dereferences it, so instances must come
     * from newInstance.
     */
    private ArrayList<ScheduleEntry> entries;

    private OnEntryClickListener listener;

    /**
     * Passed to the adapter as its highlight flag.
     */
    private boolean isToday = false;

    public ItemScheduleEntryFragment() {
    }

    /**
     * Creates a new instance of {@link ItemScheduleEntryFragment}.
     *
     * @return The new instance of {@link ItemScheduleEntryFragment}.
     */
    public static ItemScheduleEntryFragment newInstance(ArrayList<ScheduleEntry> entries, boolean isToday) {
        ItemScheduleEntryFragment fragment = new ItemScheduleEntryFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(EXTRA_SCHEDULE_ENTRIES, entries);
        args.putBoolean(EXTRA_IS_TODAY, isToday);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be called before the user taps a row, or onItemClick throws IllegalArgumentException.
     */
    public void setListener(OnEntryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            entries = getArguments().getParcelableArrayList(EXTRA_SCHEDULE_ENTRIES);
            isToday = getArguments().getBoolean(EXTRA_IS_TODAY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_item_schedule_entry, container, false);

        ListView entriesListView = (ListView) rootView.findViewById(R.id.list_entries);
        FontTextView emptyListView = (FontTextView) rootView.findViewById(R.id.text_entries);
        ImageView emptyListIcon = (ImageView) rootView.findViewById(R.id.image_typewriter);

        // INVISIBLE rather than GONE, so the list and the placeholder keep their layout space
        // while hidden.
        entriesListView.setVisibility(entries.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        emptyListView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        emptyListIcon.setVisibility(entries.isEmpty() ? View.VISIBLE : View.INVISIBLE);

        entriesListView.setOnItemClickListener(this);

        // With no context the list gets no adapter and stays empty.
        if (getContext() != null) {
            final ScheduleEntryAdapter adapter = new ScheduleEntryAdapter(getContext(), entries, isToday);
            entriesListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        if (listener != null) {
            // The position indexes the same list given to the adapter.
            final ScheduleEntry entry = entries.get(position);
            listener.onEntryClicked(entry);
        } else {
            throw new IllegalArgumentException("listener can not be null");
        }
    }

    interface OnEntryClickListener {

        void onEntryClicked(ScheduleEntry entry);
    }

    /**
     * Row adapter over the entry list. The highlight flag decides whether the selected entry's
     * check icon may be shown.
     */
    private static class ScheduleEntryAdapter extends UriCachingAdapter {

        private boolean highlightSelected;

        ScheduleEntryAdapter(Context context, List list, boolean isSelectionEnabled) {
            super(context, list);
            this.highlightSelected = isSelectionEnabled;
        }

        /**
         * Returns null for an empty list, so getSelected is called only with at least one item.
         */
        private ScheduleEntry getSelectedEntry() {
            if (!getItems().isEmpty()) {
                return ScheduleEntries.getSelected(getItems());
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ScheduleEntryViewHolder holder;

            if (view == null) {
                view = getInflater().inflate(R.layout.item_schedule_entry, parent, false);
                holder = new ScheduleEntryViewHolder();
                holder.thumbnail = (OverlayPixelatedDraweeView) view.findViewById(R.id.item_app_icon);
                holder.titleText = (TextView) view.findViewById(R.id.item_app_title);
                holder.timeText = (TextView) view.findViewById(R.id.item_time);
                holder.checkIcon = (ImageView) view.findViewById(R.id.item_ic_check);
                view.setTag(holder);
            } else {
                holder = (ScheduleEntryViewHolder) view.getTag();
            }

            ScheduleEntry entry = (ScheduleEntry) getItem(position);

            int visibility = View.INVISIBLE;
            if (highlightSelected) {
                // This is a reference comparison: only the exact object that getSelected returns
                // gets the check icon.
                visibility = getSelectedEntry() != null && getSelectedEntry() == entry ? View.VISIBLE : View.INVISIBLE;
            }

            holder.checkIcon.setVisibility(visibility);

            ScheduleEntryInfo scheduleEntryInfo = entry.getScheduleEntryInfo();

            // An entry without info leaves the title, time and icon as the reused row last showed
            // them; only the check icon is updated.
            if (scheduleEntryInfo != null) {
                holder.titleText.setText(scheduleEntryInfo.getTitle());
                holder.timeText.setText(TimeUtils.formatStoredTime(entry.getTime()));
                String iconUrl = scheduleEntryInfo.getIconUrl();
                holder.thumbnail.setControllerFromUri(parseUri(iconUrl), null);
            }

            return view;
        }

        private static final class ScheduleEntryViewHolder {

            OverlayPixelatedDraweeView thumbnail;

            TextView titleText;

            TextView timeText;

            ImageView checkIcon;
        }
    }
}
