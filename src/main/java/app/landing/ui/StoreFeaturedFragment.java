/*
 * Shows store apps grouped into featured categories: a vertical RecyclerView of category rows,
 * each holding a horizontal RecyclerView of apps. fetchResult loads either the store's featured
 * categories or, when an app was passed in the arguments and a device is known, the other apps of
 * that app's vendor wrapped as one category. onItemsLoaded builds FeaturedCategoriesAdapter, which
 * creates a FeaturedAppsAdapter for each bound row. Install states from the activity arrive
 * through onStatesChanged and pass down that chain to decide each app's popup menu. Clicks travel
 * back up the same chain to the FeaturedListener defined in onItemsLoaded.
 */
package app.landing.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.api.client.http.HttpRequestFactory;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.model.device.DeviceAppState;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.model.store.StoreApp;
import com.solnenix.jalvazo.model.store.StoreApps;
import com.solnenix.jalvazo.model.store.StoreFeaturedCategory;
import com.solnenix.jalvazo.services.WidgetManagerService;
import com.solnenix.jalvazo.ui.store.BaseStoreActivity;
import com.solnenix.jalvazo.ui.store.StoreAppsListActivity;
import com.solnenix.jalvazo.ui.store.StoreAppsListStateHelperFragment;
import com.solnenix.jalvazo.ui.widget.ActionUriAdapter;
import com.solnenix.jalvazo.ui.widget.ListAdapterBase;
import com.solnenix.jalvazo.ui.widget.OverlayPixelatedDraweeView;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StoreFeaturedFragment extends BaseListFragment<StoreFeaturedCategory> implements StoreAppsListStateHelperFragment.StateListener {
    /**
     * Assigned in onViewCreated and dereferenced in onItemsLoaded, so items must arrive after the
     * view is created.
     */
    private RecyclerView list;
    /**
     * Read from the arguments in onCreate; when it is set, fetchResult takes the vendor path and
     * category clicks pass its vendor id along.
     */
    private StoreApp app;
    /**
     * Stays null until onItemsLoaded runs while an activity is attached; until then
     * onStatesChanged drops every update.
     */
    private FeaturedCategoriesAdapter adapter;

    /**
     * Builds one StoreFeaturedCategory from the vendor's apps, the vendor id and a title made from
     * the localized "more from vendor" string filled with the vendor name, and returns it as a
     * successful one-element result.
     */
    private RequestResult<List<StoreFeaturedCategory>> buildFeaturedResult(StoreApp parentApp, StoreApps apps) {
        String vendor = this.getString(R.string.store_more_from_vendor, new Object[]{parentApp.getVendor()});
        StoreFeaturedCategory featuredCategory = new StoreFeaturedCategory(apps, parentApp.getVendorId(), vendor);
        ArrayList<StoreFeaturedCategory> featuredCategories = new ArrayList<StoreFeaturedCategory>(){
            {
                this.add(featuredCategory);
            }
        };
        return new RequestResult<List<StoreFeaturedCategory>>(featuredCategories);
    }

    @Override
    protected void onItemsLoaded(List<StoreFeaturedCategory> categories) {
        super.onItemsLoaded(categories);
        // Only the first category is checked. If it has no apps, the whole fragment view is hidden
        // (8 is View.GONE), but the list is still set up below.
        if (!categories.isEmpty() && categories.get(0).getApps().isEmpty() && this.getView() != null) {
            this.getView().setVisibility(8);
        }
        this.list.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        this.list.setLayoutManager(layoutManager);
        // Without an activity no new adapter is built, so the adapter field keeps its earlier
        // value and the list gets no new adapter.
        if (this.getBaseActivity() == null) {
            return;
        }
        this.adapter = new FeaturedCategoriesAdapter(this.getBaseActivity(), categories, new FeaturedCategoriesAdapter.FeaturedListener(){

            @Override
            public void onCategorySelected(StoreFeaturedCategory category) {
                // With no device, the callback does nothing.
                if (StoreFeaturedFragment.this.getDevice() == null) return;
                // On the vendor path, the viewed app's vendor id goes to the apps list together
                // with the category; otherwise null is passed.
                Integer vendorId = StoreFeaturedFragment.this.app != null ? StoreFeaturedFragment.this.app.getVendorId() : null;
                StoreAppsListActivity.start(StoreFeaturedFragment.this.getBaseActivity(), StoreFeaturedFragment.this.getDevice().id, category.getId(), vendorId, category.getName());
            }

            @Override
            public void onAppSelected(StoreApp app) {
                if (StoreFeaturedFragment.this.getDevice() == null) return;
                StoreFeaturedFragment.this.getBaseActivity().openAppDetails(app, null);
            }

            @Override
            public void onAppInstall(StoreApp app) {
                // Installing needs both an account and a device; without either, the tap does
                // nothing.
                if (StoreFeaturedFragment.this.getAccount() == null || StoreFeaturedFragment.this.getDevice() == null) return;
                StoreFeaturedFragment.this.getBaseActivity().setQuery(app.getPackage());
                WidgetManagerService.sendAppInstall(StoreFeaturedFragment.this.getBaseActivity(), StoreFeaturedFragment.this.getAccount(), StoreFeaturedFragment.this.getDevice().id, app);
            }
        });
        this.list.setAdapter(this.adapter);
        // Applies states the activity already holds, because onStatesChanged may have fired while
        // the adapter was still null and been dropped.
        Map<String, DeviceAppState> deviceAppStates = this.getBaseActivity().getDeviceAppStates();
        if (deviceAppStates == null || deviceAppStates.isEmpty()) return;
        this.onStatesChanged(deviceAppStates);
    }

    @Override
    protected RequestResult<List<StoreFeaturedCategory>> fetchResult() {
        try {
            // A null account raises IllegalArgumentException, which is not caught here; only
            // CertificateException is turned into a failed result.
            if (this.getAccount() == null) {
                throw new IllegalArgumentException("Account can not be null");
            }
            BaseStoreActivity baseStoreActivity = this.getBaseActivity();
            HttpRequestFactory requestFactory = ApiClientFactory.getInstance(baseStoreActivity).getDefaultRequestFactory();
            AccountVO account = this.getAccount();
            DeviceVO device = this.getDevice();
            // With no app argument, loads the regular featured categories, filtered by firmware
            // only when a device is known.
            if (this.app == null) return JalvaZoWeb.Store.getFeaturedCategories(baseStoreActivity, requestFactory, account, device != null ? device.firmwareVersion : null);
            // With an app but no device, it falls back to the regular featured list, because the
            // vendor query below reads device.firmwareVersion.
            if (device == null) {
                return JalvaZoWeb.Store.getFeaturedCategories(baseStoreActivity, requestFactory, account, null);
            }
            // Queries apps by the viewed app's vendor id and the device firmware; the other filter
            // arguments are null.
            RequestResult<StoreApps> relatedAppsResult = JalvaZoWeb.Store.getApps(baseStoreActivity, requestFactory, account, device.firmwareVersion, null, this.app.getVendorId(), null, null, null);
            // A request failure is passed on as a failed result of the list type instead of an
            // empty category.
            if (relatedAppsResult.exception != null) {
                return new RequestResult<List<StoreFeaturedCategory>>(relatedAppsResult.exception);
            }
            StoreApps relatedAppsOld = relatedAppsResult.result;
            if (relatedAppsOld != null) {
                // Drops the viewed app so it is not listed among its own vendor's other apps;
                // List.remove uses StoreApp equality and removes at most the first match.
                relatedAppsOld.getAppsList().remove(this.app);
            }
            return this.buildFeaturedResult(this.app, (relatedAppsOld));
        }
        catch (CertificateException e) {
            return new RequestResult<List<StoreFeaturedCategory>>(e);
        }
    }

    @Override
    public void onStatesChanged(Map<String, DeviceAppState> states) {
        // Ignores updates that arrive before the adapter exists and updates with an empty map;
        // onItemsLoaded pulls the activity's current states to catch up.
        if (this.adapter == null) return;
        if (states.isEmpty()) return;
        this.showList();
        this.adapter.applySearchResults(states);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            // Uses the same key that onSaveInstanceState writes under; whoever creates this
            // fragment must put the app into the arguments under this key.
            this.app = this.getArguments().getParcelable("StoreFeaturedCategoriesFragment.EXTRA_APP");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_featured, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("StoreFeaturedCategoriesFragment.EXTRA_APP", this.app);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.list = (RecyclerView)view.findViewById(R.id.recycler_list);
    }

    /**
     * Outer adapter with one row per category. It remembers the last state map and every nested
     * adapter it creates, so that state updates can reach all of them.
     */
    private static final class FeaturedCategoriesAdapter
    extends ListAdapterBase
    implements FeaturedAppsAdapter.AppActionListener {
        /**
         * One pool is shared by every row's horizontal list (attached in onCreateViewHolder), so
         * app item views that leave one category can be reused by another.
         */
        private RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
        /**
         * bindCategory appends each nested adapter it creates and none are removed, so
         * applySearchResults reaches all of them, including adapters from rows that were bound
         * again.
         */
        private List<FeaturedAppsAdapter> items2 = new ArrayList<FeaturedAppsAdapter>();
        private FeaturedListener listener;
        /**
         * Holds the last map passed to applySearchResults by reference; it is null until the first
         * call.
         */
        private Map<String, DeviceAppState> searchResults;

        FeaturedCategoriesAdapter(Context activity, List items, FeaturedListener listener) {
            super(activity, items);
            this.listener = listener;
        }

        /**
         * Each bind builds a new FeaturedAppsAdapter for the category's apps instead of reusing
         * the row's previous one.
         */
        public void bindCategory(CategoryViewHolder holder, int position) {
            final StoreFeaturedCategory category = (StoreFeaturedCategory)this.getItem(position);
            holder.title.setText(category.getName());
            holder.viewAll.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    if (FeaturedCategoriesAdapter.this.listener == null) return;
                    FeaturedCategoriesAdapter.this.listener.onCategorySelected(category);
                }
            });
            // 0 is LinearLayoutManager.HORIZONTAL, so apps scroll sideways within the row; false
            // keeps the normal item order.
            LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext(), 0, false);
            holder.appsList.setLayoutManager(layoutManager);
            FeaturedAppsAdapter appsAdapter = new FeaturedAppsAdapter(this.getContext(), category.getApps(), this);
            this.items2.add(appsAdapter);
            holder.appsList.setAdapter(appsAdapter);
            // A new nested adapter starts with an empty state map, so the known states are applied
            // again; this goes through every tracked adapter, and each of them calls
            // notifyDataSetChanged.
            if (this.searchResults == null) return;
            if (this.searchResults.isEmpty()) return;
            this.applySearchResults(this.searchResults);
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = this.getInflater().inflate(R.layout.item_store_featured_category, parent, false);
            CategoryViewHolder categoryViewHolder = new CategoryViewHolder(v);
            categoryViewHolder.appsList.setRecycledViewPool(this.recycledViewPool);
            return categoryViewHolder;
        }

        /**
         * Keeps the map for later binds and pushes it into each nested adapter, which copies the
         * entries into its own map.
         */
        void applySearchResults(Map<String, DeviceAppState> results) {
            this.searchResults = results;
            Iterator<FeaturedAppsAdapter> iterator = this.items2.iterator();
            while (iterator.hasNext()) {
                FeaturedAppsAdapter appsAdapter;
                FeaturedAppsAdapter featuredAppsAdapter = appsAdapter = iterator.next();
                featuredAppsAdapter.applySearchResults(results);
            }
        }

        /**
         * Forwards to the fragment's listener; this class is the AppActionListener given to every
         * nested adapter.
         */
        @Override
        public void onAppSelected(StoreApp app) {
            this.listener.onAppSelected(app);
        }

        @Override
        public void onAppInstall(StoreApp app) {
            this.listener.onAppInstall(app);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindCategory((CategoryViewHolder)holder, position);
        }

        /**
         * Holds one category row's title, its "view all" link and its horizontal app list, looked
         * up once when the row is created.
         */
        static final class CategoryViewHolder
        extends RecyclerView.ViewHolder {
            TextView title;
            TextView viewAll;
            RecyclerView appsList;

            CategoryViewHolder(View itemView) {
                super(itemView);
                this.title = (TextView)itemView.findViewById(R.id.category_title);
                this.viewAll = (TextView)itemView.findViewById(R.id.category_view_all);
                this.appsList = (RecyclerView)itemView.findViewById(R.id.recycler_list);
            }
        }

        /**
         * Implemented by the fragment in onItemsLoaded; it receives category clicks from this
         * adapter and app clicks forwarded from the nested adapters.
         */
        interface FeaturedListener {
            public void onCategorySelected(StoreFeaturedCategory category);

            public void onAppSelected(StoreApp app);

            public void onAppInstall(StoreApp app);
        }

    }

    /**
     * Inner adapter for one category's apps. It keeps its own copy of install states keyed by
     * package name, and that copy drives the menu for each app.
     */
    private static final class FeaturedAppsAdapter
    extends ActionUriAdapter {
        /**
         * Starts empty, so until states arrive every app's menu offers install.
         */
        private Map<String, DeviceAppState> searchResults = new TreeMap<String, DeviceAppState>();
        private AppActionListener listener;

        FeaturedAppsAdapter(Context activity, List items, AppActionListener listener) {
            super(activity, items);
            this.listener = listener;
        }

        /**
         * Tints every non-null compound drawable (left, top, right, bottom) with the text's
         * default color using MULTIPLY. mutate() gives this view its own drawable state, so
         * drawables shared with other rows are not recolored.
         */
        private void tintDrawables(TextView textView) {
            Drawable[] compoundDrawables = textView.getCompoundDrawables();
            int length = compoundDrawables.length;
            int i = 0;
            while (i < length) {
                Drawable drawable = compoundDrawables[i];
                if (drawable != null) {
                    drawable.mutate().setColorFilter(textView.getTextColors().getDefaultColor(), PorterDuff.Mode.MULTIPLY);
                }
                ++i;
            }
        }

        public void bindApp(AppViewHolder holder, int position) {
            final StoreApp app = (StoreApp)this.getItem(position);
            String imageUrl = app.getIconUrl();
            Uri uri = this.parseUri(imageUrl);
            holder.icon.setControllerFromUri(uri, null);
            holder.title.setText(app.getTitle());
            holder.vendor.setText(app.getVendor());
            this.tintDrawables(holder.likes);
            holder.menuButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // The state is looked up when the menu button is tapped, not at bind time, so
                    // it reflects the most recently applied map.
                    DeviceAppState deviceAppState = FeaturedAppsAdapter.this.searchResults.get(app.getPackage());
                    PopupMenu popup = new PopupMenu(FeaturedAppsAdapter.this.getContext(), holder.menuButton);
                    // An app with no state gets a single enabled install item; each known state
                    // below gets one disabled label instead.
                    if (deviceAppState == null) {
                        popup.getMenu().add(0, 0, 0, R.string.store_action_install);
                    } else {
                        MenuItem installingMI;
                        String state = deviceAppState.getState();
                        switch (state) {
                            case "installing":
                            // "installing" and "queued" show the same disabled label.
                            case "queued": {
                                installingMI = popup.getMenu().add(0, 0, 0, R.string.installing);
                                installingMI.setEnabled(false);
                                break;
                            }
                            case "updating": {
                                MenuItem updatingMI = popup.getMenu().add(0, 0, 0, R.string.updating);
                                updatingMI.setEnabled(false);
                                break;
                            }
                            // Any state string not matched by these cases adds no item, so the
                            // popup opens empty.
                            case "installed": {
                                MenuItem installedMI = popup.getMenu().add(0, 0, 0, R.string.installed);
                                installedMI.setEnabled(false);
                            }
                        }
                    }
                    // Disabled items cannot be clicked, and the install item is the only enabled
                    // one, so every click here means install; returning false leaves the event
                    // unconsumed.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            FeaturedAppsAdapter.this.listener.onAppInstall(app);
                            return false;
                        }
                    });
                    popup.show();
                }
            });
            // Shows the total like count as plain decimal text.
            holder.likes.setText((CharSequence)String.valueOf(app.getLikes().getTotal()));
            holder.itemView.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    FeaturedAppsAdapter.this.listener.onAppSelected(app);
                }
            });
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = this.getInflater().inflate(R.layout.item_store_featured_app, parent, false);
            return new AppViewHolder(v);
        }

        /**
         * Copies the entries instead of keeping the caller's map, then rebinds all rows; a popup
         * that is already open keeps the items it was built with.
         */
        public void applySearchResults(Map<String, DeviceAppState> results) {
            this.searchResults.clear();
            this.searchResults.putAll(results);
            this.notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindApp((AppViewHolder)holder, position);
        }

        /**
         * Holds the icon, title, vendor, likes and menu-button views of one app item, looked up
         * once when the item is created.
         */
        static final class AppViewHolder
        extends RecyclerView.ViewHolder {
            final OverlayPixelatedDraweeView icon;
            final TextView title;
            final TextView vendor;
            final TextView likes;
            final ImageView menuButton;

            AppViewHolder(View itemView) {
                super(itemView);
                this.icon = (OverlayPixelatedDraweeView)itemView.findViewById(android.R.id.icon);
                this.title = (TextView)itemView.findViewById(R.id.app_title);
                this.vendor = (TextView)itemView.findViewById(R.id.app_vendor);
                this.likes = (TextView)itemView.findViewById(R.id.app_likes);
                this.menuButton = (ImageView)itemView.findViewById(R.id.app_menu_button);
            }
        }

        /**
         * Implemented by FeaturedCategoriesAdapter, which passes both calls up to the fragment's
         * FeaturedListener.
         */
        interface AppActionListener {
            public void onAppSelected(StoreApp app);

            public void onAppInstall(StoreApp app);
        }

    }

}
