/*
 * Shows a searchable list of a device's supported regions and changes the device region when one
 * is tapped. Arguments or saved state supply the device locale and the region list. setUpList
 * builds title and region items, putting the region that matches the app locale's country at the
 * top under its own title, and hands them to RegionListAdapter. Typed search text filters those
 * items by name prefix into a second list. A tap stores the region, rewrites the country part of
 * the locale and asks DeviceSettingsService to apply it. The service's local broadcast, received
 * only while resumed, then shows an error or passes the stored region to the selection listener.
 */
package com.solnenix.jalvazo.ui.device.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.device.DeviceRegion;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.services.DeviceSettingsService;
import com.solnenix.jalvazo.ui.widget.ColoredDividerDecoration;
import com.solnenix.jalvazo.ui.widget.ListAdapterBase;

import app.util.CollectionUtils;
import app.util.ViewUtils;
import locale.LocaleProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceRegionListFragment extends BaseDeviceSettingsFragment
        implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Callback through which the hosting screen learns which region was applied, called only after
     * the service's broadcast carries the new locale.
     */
    interface RegionSelectionListener {

        void onRegionSelected(@NonNull DeviceRegion deviceRegion);

    }

    /**
     * Full item list from buildRegionItems; mFiltered is the single reused list that filterRegions
     * refills and passes to the adapter.
     */
    private List mItems = new ArrayList<RegionListItem>();
    private List mFiltered = new ArrayList<RegionListItem>();
    /**
     * Region from the latest tap, kept until the service's result arrives, because the broadcast
     * does not say which region was chosen.
     */
    private DeviceRegion mRegion;
    private String mSearchQuery;
    private String mDeviceLocale;
    private List mSupportedRegions;
    private RegionSelectionListener mRegionSelectionListener;
    private RecyclerView mListView;
    private RegionListAdapter mAdapter;
    /**
     * Item for the region matching the app locale's country; it stays null when no supported
     * region matches, and filterRegions then leaves the list's head alone.
     */
    private RegionListItem mHeader;
    private ViewAnimator mAnimator;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Builds the fragment arguments with the device locale and the selectable regions.
     */
    public static Bundle createRegionArguments(AccountVO account, DeviceVO device, String deviceLocale,
                                               List supportedRegions) {
        // The keys written here are the ones onCreate reads back, so they must stay in step.
        final Bundle bundle = BaseDeviceSettingsFragment.createArguments(account, device);
        bundle.putString("EXTRA_DEVICE_LOCALE", deviceLocale);
        bundle.putParcelableArrayList("EXTRA_SUPPORTED_REGIONS", CollectionUtils.toArrayList(supportedRegions));
        return bundle;
    }

    @Override
    protected void addContentView(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup parent,
                                     final View view) {
        // Inflating with parent as root attaches the layout to parent, so the returned view is
        // parent and both lookups search the attached tree.
        final View sectionLayout = inflater.inflate(R.layout.fragment_device_region_list, parent);
        mListView = (RecyclerView) sectionLayout.findViewById(R.id.region_list_view);
        mAnimator = (ViewAnimator) sectionLayout.findViewById(R.id.animator);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        final Bundle extras = getArguments();
        mDeviceLocale = extras.getString("EXTRA_DEVICE_LOCALE");
        mSupportedRegions = extras.getParcelableArrayList("EXTRA_SUPPORTED_REGIONS");

        // Saved values override the arguments, and only saved state can restore a search query,
        // which updateDisplayTitleAndRefresh then applies again.
        if (savedInstanceState != null) {
            mDeviceLocale = savedInstanceState.getString("EXTRA_DEVICE_LOCALE");
            mSupportedRegions = savedInstanceState.getParcelableArrayList
                    ("EXTRA_SUPPORTED_REGIONS");
            mSearchQuery = savedInstanceState.getString("EXTRA_SEARCH_QUERY");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.device_region_list, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search_country);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        // Submitting and editing both run the same prefix filter, so results follow each
        // keystroke.
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        filterRegions(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        filterRegions(newText);
        return true;
    }

    @Override
    public boolean onClose() {
        // Sets the adapter to mFiltered, the list left by the last filter pass, not to mItems.
        mAdapter.setItems(mFiltered);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered only between onResume and onPause, so a result broadcast sent
        // while the fragment is paused is not handled here.
        mLocalBroadcastManager.unregisterReceiver(mDeviceRegionReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        mLocalBroadcastManager.registerReceiver(mDeviceRegionReceiver,
                new IntentFilter("ACTION_DEVICE_SET_REGION_FINISHED"));
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("EXTRA_DEVICE_LOCALE", mDeviceLocale);
        outState.putString("EXTRA_SEARCH_QUERY", mSearchQuery);
        outState.putParcelableArrayList("EXTRA_SUPPORTED_REGIONS",
                CollectionUtils.toArrayList(mSupportedRegions));
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpList();
    }

    /**
     * The assignment compiles because DeviceSettingsRegionActivity implements
     * RegionSelectionListener; the receiver calls the listener without a null check, so it must be
     * set before any region is applied.
     */
    public void setListener(@NonNull final DeviceSettingsRegionActivity listener) {
        mRegionSelectionListener = listener;
    }

    private void setUpList() {
        final Activity activity = getActivity();

        //region Creating the items for the list
        mItems = buildRegionItems();
        //endregion

        if (mSupportedRegions == null || mListView == null || activity == null) {
            return;
        }


        //region Creating the list and adding the listeners
        mListView.setLayoutManager(new LinearLayoutManager(activity));
        // A LinearLayoutManager and this decoration are added each time setUpList runs.
        final ColoredDividerDecoration itemDecoration = new ColoredDividerDecoration(activity, null, null,
                new Integer[]{1});
        mListView.addItemDecoration(itemDecoration);

        // A new adapter is made only once; later calls reuse it and just swap in the rebuilt
        // items.
        if (mAdapter == null) {
            mAdapter = new RegionListAdapter(activity, mItems,
                    new RegionListAdapter.OnRegionClickListener() {
                        @Override
                        public void onRegionClick(@NonNull DeviceRegion region) {
                            // The region is stored before the request so the receiver can report
                            // it once the service answers.
                            mRegion = region;
                            changeDeviceRegion(region);
                        }
                    });
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.setItems(mItems);
        }
        //endregion

        updateDisplayTitleAndRefresh();
    }

    /** Re-applies the current search to the new items and shows the list. */
    private void updateDisplayTitleAndRefresh() {
        // A null query means no search has run, so the unfiltered mItems given to the adapter stay
        // on screen.
        if (mSearchQuery != null) {
            filterRegions(mSearchQuery);
        }
        showContent();
    }

    /**
     * Title items (type 0) are always kept; region items stay when their name starts with the
     * query, ignoring case. For example, "ge" keeps "Germany" and "Georgia" but not "Nigeria", and
     * an empty query keeps every item.
     */
    private void filterRegions(final String query) {
        mSearchQuery = query;
        if (!mFiltered.isEmpty()) {
            mFiltered.clear();
        }
        for (RegionListItem i : (List<RegionListItem>) mItems) {
            if (i.getType() == 0 || i.getRegion().getRegion().toLowerCase().startsWith(query.toLowerCase())) {
                mFiltered.add(i);
            }
        }

        // Drops the leading header pair when the device's own region is filtered out
        if (mHeader != null && !mFiltered.contains(mHeader)) {
            mFiltered.remove(0);
            mFiltered.remove(0);
        }
        mAdapter.setItems(mFiltered);
    }

    private void changeDeviceRegion(DeviceRegion region) {
        final Activity activity = getActivity();
        final AccountVO account = getAccount();
        final DeviceVO device = getDevice();
        if (activity == null || account == null || device == null) {
            return;
        }
        // Switches the animator to its first child before the request; the receiver switches to
        // the same child when a broadcast arrives.
        ViewUtils.setDisplayedChildIfChanged(mAnimator, 0);

        // Replaces the country part of the locale with the selected region code
        List splitList = Arrays.asList(mDeviceLocale.split("_"));
        // Arrays.asList gives a fixed-size list, so its contents are copied into an ArrayList
        // before removing and adding.
        List<String> list = new ArrayList<>(splitList);
        // Drops the last underscore-separated part and appends the region code. For example,
        // "en_US" with code "GB" becomes "en_GB"; a locale without an underscore such as "en"
        // becomes just "GB".
        list.remove(splitList.size() - 1);
        list.add(region.getCode());

        final String locale = TextUtils.join("_", list);
        DeviceSettingsService.setRegion(getActivity(), "DeviceSettingsRegionFragment",
                account, device, locale);
    }


    /**
     * Maps each RegionListItem to a title row or a region row by its type and reports taps on
     * region rows to the listener.
     */
    private static final class RegionListAdapter extends ListAdapterBase {

        interface OnRegionClickListener {

            void onRegionClick(@NonNull DeviceRegion region);

        }

        @NonNull
        private final OnRegionClickListener mListener;

        RegionListAdapter(@NonNull final Context context,
                                 @Nullable final List items,
                                 @NonNull final OnRegionClickListener listener) {
            super(context, items);

            mListener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Only types 0 and 1 occur, because RegionListItem's constructor assigns nothing else;
            // any other value throws.
            switch (viewType) {
                case 0: {
                    return new TitleViewHolder(
                            getInflater().inflate(R.layout.item_region_list_title, parent, false));
                }
                case 1: {
                    return new RegionViewHolder(
                            getInflater().inflate(R.layout.item_region_list_region, parent, false));
                }
                default:
                    throw new IllegalArgumentException("Unexpected viewType = " + viewType);
            }
        }

        @Override
        public int getItemViewType(final int position) {
            return ((RegionListItem) getItem(position)).getType();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof TitleViewHolder) {
                bindTitleHolder((TitleViewHolder) holder, position);
            } else if (holder instanceof RegionViewHolder) {
                bindRegionHolder((RegionViewHolder) holder, position);
            } else {
                throw new IllegalArgumentException("Unexpected ParentViewHolder type: " + holder);
            }
        }

        private void bindTitleHolder(@NonNull final TitleViewHolder holder, final int position) {
            final String header = ((RegionListItem) getItem(position)).getTitle();
            holder.titleText.setText(header);
        }

        private void bindRegionHolder(@NonNull final RegionViewHolder holder, final int position) {
            final DeviceRegion region = ((RegionListItem) getItem(position)).getRegion();
            holder.regionText.setText(region.getRegion());
            // The click listener is set on the text view, not the whole row, and is replaced on
            // each bind so a recycled holder reports the region it now shows.
            holder.regionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    mListener.onRegionClick(region);
                }
            });
        }

    }

    /**
     * One list entry: a non-null title makes it a title row (type 0), otherwise a region row (type
     * 1) for the given region.
     */
    private static final class RegionListItem {
        private String title;
        private DeviceRegion region;
        private Integer type;

        RegionListItem(String title, DeviceRegion region) {
            this.title = title;
            this.region = region;
            this.type = (title == null) ? 1 : 0;
        }

        public DeviceRegion getRegion() {
            return region;
        }

        public String getTitle() {
            return title;
        }

        public Integer getType() {
            return type;
        }

        /**
         * Equality compares title, region and type, which filterRegions relies on when checking
         * whether mHeader survived the filter.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final RegionListItem that = (RegionListItem) o;

            if (title != null ? !title.equals(that.title) : that.title != null) return false;
            if (region != null ? !region.equals(that.region) : that.region != null) return false;
            return type.equals(that.type);

        }

        @Override
        public int hashCode() {
            int result = title != null ? title.hashCode() : 0;
            result = 31 * result + (region != null ? region.hashCode() : 0);
            result = 31 * result + type.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "RegionListItem{" +
                    "mTitle='" + title + '\'' +
                    ", mRegion=" + region +
                    ", mType=" + type +
                    '}';
        }
    }

    private static class RegionViewHolder extends RecyclerView.ViewHolder {
        TextView regionText;

        RegionViewHolder(@NonNull final View itemView) {
            super(itemView);
            regionText = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }

    private static final class TitleViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;

        TitleViewHolder(@NonNull final View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(android.R.id.title);
        }
    }

    /**
     * Reception of the changeDeviceRegion callback from the service.
     */
    private final BroadcastReceiver mDeviceRegionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final ViewAnimator animator = mAnimator;
            ViewUtils.setDisplayedChildIfChanged(animator, 0);

            // Only the action this fragment registered for is handled; the animator has already
            // been switched even when the check fails.
            if (intent.getAction() == null
                    || !intent.getAction().equalsIgnoreCase("ACTION_DEVICE_SET_REGION_FINISHED")) {
                return;
            }

            // A serialized exception in the extras means the change failed, so the error is shown
            // and the listener is not called.
            if (intent.hasExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION")) {
                final Exception exception = (Exception) intent.getSerializableExtra(
                        "com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");

                showError(exception);
                return;

            } else if (intent.hasExtra("EXTRA_DEVICE_LOCALE")) {

                // Passes mRegion, the last tapped region, since the intent itself names no region.
                mRegionSelectionListener.onRegionSelected(mRegion);
            }
        }
    };

    /**
     * Starts with the "all regions" title and appends a row for each supported region. The region
     * whose code matches the app locale's country, ignoring case, goes to the front under a
     * "current region" title, giving [current title, that region, all title, others...] and
     * setting mHeader. If several regions match, each one is inserted at the front in turn and
     * mHeader is the last of them.
     */
    private List buildRegionItems() {
        List<RegionListItem> items = new ArrayList<>();
        items.add(new RegionListItem(getString(R.string.region_list_all_regions), null));
        for (DeviceRegion region : (List<DeviceRegion>) mSupportedRegions) {
            if (region.getCode().equalsIgnoreCase(LocaleProvider.getLocale().getCountry())) {
                RegionListItem header = new RegionListItem(getString(R.string.region_list_current_region), null);
                RegionListItem deviceRegionHeader = new RegionListItem(null, region);
                items.add(0, header);
                items.add(1, deviceRegionHeader);
                mHeader = deviceRegionHeader;
            } else {
                items.add(new RegionListItem(null, region));
            }

        }

        return items;
    }
}
