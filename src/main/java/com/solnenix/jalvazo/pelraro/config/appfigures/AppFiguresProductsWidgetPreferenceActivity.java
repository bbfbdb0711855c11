/*
 * Lets the user pick which AppFigures products a widget shows and stores the picks in the widget's
 * settings. handleIntent reads the OAuth credentials and an optional store id list from the
 * launching Intent. Once preference data arrives, ProductsTask fetches the products on a worker
 * thread, nests products whose vendor identifier contains '#' under their parent, sorts and
 * flattens them into one list, and re-checks previously saved ids. The result goes to
 * ProductSelectionAdapter, whose checkbox changes mark the screen dirty through a shared listener.
 * On stop, Up or Back, a dirty selection is written back as id/name maps and sent with
 * WidgetManagerService.
 */
package com.solnenix.jalvazo.pelraro.config.appfigures;

import app.compat.ViewBackgroundCompat;

import app.util.ConversionUtils;
import util.Logger;
import app.util.ThemeUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponseException;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.OAuthRequestInitializer;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference.ActivityPreferenceData;
import com.solnenix.jalvazo.pelraro.config.preference.WidgetPreferenceActivity;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.services.WidgetManagerService;
import com.solnenix.jalvazo.ui.widget.ListAdapterBase;
import com.solnenix.jalvazo.ui.widget.SimpleDraweeView2;

import account.AccountStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Apart from service, fields are touched from lifecycle and UI callbacks on the main thread;
 * ProductsTask reads the credentials and storeIds on its worker thread.
 */
public final class AppFiguresProductsWidgetPreferenceActivity extends WidgetPreferenceActivity {

    //region fields
    private final ProductSelectionAdapter.SelectionChangeListener listener =
            new ProductSelectionAdapter.SelectionChangeListener() {
        // Shared by every checkbox listener in the adapter, so any user toggle marks the selection
        // as needing a save; select all and deselect all set the flag directly instead.
        @Override
        public void onSelectionChanged() {
            dirty = true;
        }
    };

    /**
     * The consumer key, consumer secret, token and token secret used for OAuth signing;
     * handleIntent throws unless all four are non-empty, so initService can rely on them.
     */
    @Nullable
    private String clientKey;
    @Nullable
    private String clientSecret;
    @Nullable
    private String oauthToken;
    @Nullable
    private String oauthTokenSecret;
    /**
     * Store ids passed with the Intent, possibly null, and handed to the products request; these
     * are not ProductsTask's own storeIds, which hold the saved selection.
     */
    @Nullable
    private List storeIds;

    /**
     * Built lazily on a task's worker thread and read there; volatile so a later task running on
     * another pool thread sees the built client.
     */
    private volatile AppFiguresClient service;

    private ViewAnimator animator;
    private RecyclerView list;
    private ProductSelectionAdapter adapter;
    /**
     * The last started fetch, kept so that a new data delivery can cancel it if it is still
     * running.
     */
    private ProductsTask task;
    /**
     * True when check states have changed since the last save; each save point clears it before
     * saving, so Up or Back followed by onStop sends the settings only once.
     */
    private boolean dirty;
    //endregion

    //region Life Cycle
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountStore.init(this);

        setContentView(R.layout.widget_settings_appfigures_products_activity);

        animator = (ViewAnimator) findViewById(R.id.animator);

        list = (RecyclerView) findViewById(android.R.id.list);
        // A RecyclerView lays out nothing without a layout manager; this one stacks the rows in a
        // single vertical column.
        list.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starting each visible session clean means only changes made after the screen comes to
        // the foreground trigger a save in onStop.
        dirty = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving on stop keeps changes made before the screen is left by a route other than Up or
        // Back, such as the Home button.
        if (dirty) {
            dirty = false;
            saveSelection();
        }
    }
    //endregion

    //region Events
    @Override
    protected void onDataRetrieved(@NonNull final ActivityPreferenceData data) {
        super.onDataRetrieved(data);
        setTitle(data.descriptor.getTitle());

        // Cancelling first keeps an older fetch from delivering its result over the new one; a
        // cancelled AsyncTask does not reach onPostExecute.
        cancelTask();
        // The list previously saved under data.label, or null, goes to the task so those products
        // can be re-checked after loading.
        startTask(getStoredProducts(data));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.widget_settings_appfigures_products_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Select all and deselect all stay hidden until a non-empty list is shown; showProducts
        // calls invalidateOptionsMenu so this runs again once loading ends.
        final boolean enabled = adapter != null && adapter.getItemCount() != 0;
        menu.findItem(R.id.action_select_all).setVisible(enabled);
        menu.findItem(R.id.action_deselect_all).setVisible(enabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up saves before the default handling leaves the screen.
                if (dirty) {
                    dirty = false;
                    saveSelection();
                }
                return super.onOptionsItemSelected(item);
            case R.id.action_select_all:
                if (adapter != null) {
                    adapter.selectAll();
                    // The flag is set even when every item was already checked, since selectAll
                    // reports nothing back.
                    dirty = true;
                }
                return true;
            case R.id.action_deselect_all:
                if (adapter != null) {
                    adapter.deselectAll();
                    dirty = true;
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back saves before the default handling closes the activity.
        if (dirty) {
            dirty = false;
            saveSelection();
        }
        super.onBackPressed();
    }
    //endregion

    //region Private Methods
    @Override
    protected void handleIntent(@NonNull final Intent intent) {
        // Each missing or empty credential ends in an IllegalArgumentException, so the rest of the
        // class never sees an unset key, secret or token.
        super.handleIntent(intent);

        //API:AppFigures
        clientKey = intent.getStringExtra("_client_key");
        if (TextUtils.isEmpty(clientKey)) {
            throw new IllegalArgumentException("EXTRA_CLIENT_KEY is null, empty, or not passed");
        }

        clientSecret = intent.getStringExtra("_client_secret");
        if (TextUtils.isEmpty(clientSecret)) {
            throw new IllegalArgumentException("EXTRA_CLIENT_SECRET is null, empty, or not passed");
        }

        oauthToken = intent.getStringExtra("EXTRA_OAUTH_TOKEN");
        if (TextUtils.isEmpty(oauthToken)) {
            throw new IllegalArgumentException("EXTRA_OAUTH_TOKEN is null, empty, or not passed");
        }

        oauthTokenSecret = intent.getStringExtra("EXTRA_OAUTH_TOKEN_SECRET");
        if (TextUtils.isEmpty(oauthTokenSecret)) {
            throw new IllegalArgumentException(
                    "EXTRA_OAUTH_TOKEN_SECRET is null, empty, or not passed");
        }

        //region stores
        storeIds = intent.getStringArrayListExtra("EXTRA_STORE_IDS");
        //endregion
    }

    private void cancelTask() {
        // Only an unfinished task is cancelled; passing true lets its worker thread be interrupted
        // during the network call.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    private void initService() {
        // Built once per activity; every request is signed with OAuth 1.0 HMAC-SHA1 from the four
        // credentials, with plaintext signing turned off.
        if (service == null) {
            service = (AppFiguresClient) new AppFiguresClient.AppFiguresClientBuilder(
                    new com.google.api.client.http.javanet.NetHttpTransport(),
                    com.google.api.client.json.gson.GsonFactory.getDefaultInstance(),
                    new OAuthRequestInitializer.Builder()
                            .setSignatureMethod("HMAC-SHA1")
                            .setConsumerKey(clientKey)
                            .setConsumerSecret(clientSecret)
                            .setToken(oauthToken)
                            .setTokenSecret(oauthTokenSecret)
                            .setPlaintextFallback(false)
                            .build())
                    .setApplicationName(getString(R.string.app_config_appfigures_product_selection))
                    .build();
        }
    }

    private void startTask(final List storedStoreIds) {
        // Runs on the shared thread pool, so the fetch does not wait behind other AsyncTasks
        // queued on the default serial executor.
        task = new ProductsTask(storedStoreIds);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private List getStoredProducts(final ActivityPreferenceData data) {
        // Returns the saved list only when the settings map exists and its value under data.label
        // is a List; anything else gives null, which the task treats as nothing saved.
        final Map widgetSettings = data.widgetContainer.widget.getSettings();
        if (widgetSettings != null) {
            final Object objValue = widgetSettings.get(data.label);
            if (objValue instanceof List) {
                return (List) objValue;
            }
        }
        return null;
    }

    /**
     * Returns false without saving when there is no account, no adapter, no or empty widget
     * settings, or no loaded selection; true once the settings have been sent.
     */
    private boolean saveSelection() {
        final AccountVO account = getAccountVO();
        if (account == null || adapter == null) {
            return false;
        }

        final ActivityPreferenceData data = getPreferenceData();
        final DeviceAppWidget appWidget = data.widgetContainer.widget;
        final Map widgetSettings = appWidget.getSettings();
        if (widgetSettings == null || widgetSettings.isEmpty()) {
            return false;
        }

        final ProductSelection selection = adapter.getSelection();
        if (selection == null) {
            return false;
        }

        final Map states = selection.getStates();
        final List products = adapter.getItems();

        // The list already under data.label is reused and refilled in place; when the value is
        // missing or not a List, a new list sized for all products is put into the settings.
        Object widgetSetting = widgetSettings.get(data.label);
        if (!(widgetSetting instanceof List)) {
            widgetSetting = new ArrayList(products != null ? products.size() : 0);
            widgetSettings.put(data.label, widgetSetting);
        }

        final List storeIds = (List) widgetSetting;
        // Cleared first so the stored list holds exactly the checked products in display order;
        // for rows [A, A#1, B] with A and B checked it becomes the id/name maps of A and then B.
        storeIds.clear();
        if (products != null) {
            for (int i = 0; i < products.size(); i++) {
                final Product product = (Product) products.get(i);
                final ProductSelection.ItemState state =
                        (ProductSelection.ItemState) states.get(product);
                // Every product in the adapter has a state, because buildSelection puts each
                // listed product into states.
                if (state.isChecked()) {
                    storeIds.add(productToMap(product));
                }
            }
        }

        notifyPreferenceDataChanged();

        // The whole widget, carrying its updated settings, is sent for data.deviceId under the
        // current account.
        WidgetManagerService.sendWidgetSettings(this, account, data.deviceId, appWidget);
        return true;
    }

    /**
     * Only id and name are kept; findProductById later reads the "id" entry back to restore the
     * check.
     */
    private static Map productToMap(final Product product) {
        final Map map = new ArrayMap(2);
        map.put("id", product.getId());
        map.put("name", product.getName());
        return map;
    }
    //endregion

    //region Show Results/Handle Errors
    void showError(final Exception e) {
        // Nothing happens once the activity is finishing, so no toast appears after the screen has
        // been left.
        if (!isFinishing()) {
            final CharSequence message;
            // Order matters: GoogleJsonResponseException extends HttpResponseException, which
            // extends IOException, so the most specific type is tested first; when the JSON error
            // has details, the server's message is shown.
            if (e instanceof GoogleJsonResponseException) {
                final GoogleJsonError details = ((GoogleJsonResponseException) e).getDetails();
                message = details != null
                        ? details.getMessage()
                        : getText(R.string.app_error_credentialsError);
            }
            else if (e instanceof HttpResponseException) {
                message = getText(R.string.app_error_credentialsError);
            }
            else if (e instanceof IOException) {
                message = getText(R.string.app_error_internetError);
            }
            else {
                message = getText(R.string.app_error_unknown);
            }
            ToastHelper.getInstance().showText(this, message, Toast.LENGTH_LONG);
            // The screen closes after any load error, since there is nothing to select.
            finish();
        }
    }

    void showProducts(@Nullable final ProductSelection selection) {
        // The adapter is created on the first result and reused afterwards, keeping the same
        // listener and only swapping the selection.
        if (adapter == null) {
            adapter = new ProductSelectionAdapter(this, selection, listener);
        }
        else {
            adapter.setSelection(selection);
        }
        list.setAdapter(adapter);
        invalidateOptionsMenu();

        // The animator shows child 2 for an empty list and child 1 otherwise, including the case
        // of a null selection.
        final int index = adapter.isEmpty() ? 2 : 1;
        ViewUtils.setDisplayedChildIfChanged(animator, index);
    }
    //endregion

    //region GA
    @Override
    public String getGAScreenName() {
        // Fixed name under which this screen is reported to analytics; shouldReportGAScreen below
        // turns the reporting on.
        return "Widget Settings AppFigures Products";
    }

    @Override
    protected boolean shouldReportGAScreen() {
        return true;
    }
    //endregion

    //region Nested Classes
    private static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * Used for view types 2 and 3, the nested rows, where the checkbox itself carries the
         * product name.
         */
        CompoundButton checkBox;

        HeaderViewHolder(final View itemView) {
            super(itemView);
            checkBox = (CompoundButton) itemView.findViewById(android.R.id.checkbox);
        }
    }

    /**
     * Used for view types 0 and 1, the top-level rows with icon, name, vendor identifier and
     * checkbox.
     */
    private static final class ProductViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView2 image;
        TextView title;
        TextView subtitle;
        CompoundButton checkBox;

        View rowView;

        ProductViewHolder(final View itemView) {
            super(itemView);
            image = (SimpleDraweeView2) itemView.findViewById(android.R.id.icon);
            title = (TextView) itemView.findViewById(android.R.id.text1);
            subtitle = (TextView) itemView.findViewById(android.R.id.text2);
            checkBox = (CompoundButton) itemView.findViewById(android.R.id.checkbox);

            rowView = itemView.findViewById(R.id.row);
            // Tapping anywhere on the row toggles the checkbox, which fires the listener set in
            // bindProductView and so updates the state.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    checkBox.toggle();
                }
            });
        }
    }

    /**
     * Hands either an IOException or a ProductSelection (null for a null response) from the worker
     * thread to onPostExecute, which picks showError or showProducts on the main thread.
     */
    private final class ProductsTask extends AsyncTask<Void, Void, Object> {
        /**
         * Also set as the worker thread's name and used as the log tag.
         */
        private final String taskName = "GetProductsTask";

        @Nullable
        private final List storeIds;

        ProductsTask(@Nullable final List storeIds) {
            this.storeIds = storeIds;
        }

        /**
         * Checks the cache first, then scans products from the start, caching every scanned
         * product by id, and returns the first whose id equals the given one, or null.
         */
        private Product findProduct(final String id, final List products, final SimpleArrayMap cache) {
            final Product parentProduct = (Product) cache.get(id);
            if (parentProduct != null) {
                return parentProduct;
            }

            for (int i = 0, size = products.size(); i < size; i++) {
                final Product product = (Product) products.get(i);
                cache.put(product.getId(), product);
                if (id.equals(product.getId())) {
                    return product;
                }
            }

            return null;
        }

        private Product findProductById(
                final Object savedStoreId,
                final List products,
                final SimpleArrayMap cache) {
            // Entries that are not maps, or whose "id" yields null, match nothing and are skipped.
            if (savedStoreId instanceof Map) {
                final String savedId =
                        ConversionUtils.toStringOrNull(((Map) savedStoreId).get("id"));
                if (savedId != null) {
                    return findProduct(savedId, products, cache);
                }
            }
            return null;
        }

        private void applySavedSelection(final ProductSelection selection) {
            // Each saved entry that still matches a current product checks that product; ids no
            // longer among the products are ignored.
            if (storeIds != null && !storeIds.isEmpty()) {
                for (int i = 0; i < storeIds.size(); i++) {
                    final List products = selection.getProducts();
                    final Product product = findProductById(
                            storeIds.get(i),
                            products,
                            new SimpleArrayMap(products.size()));

                    if (product != null) {
                        ((ProductSelection.ItemState) selection.getStates().get(product))
                                .setChecked(true);
                    }
                }
            }
        }

        /**
         * A null response gives a null selection, which the activity shows as the empty state.
         */
        private ProductSelection buildSelection(final AppFiguresProductList productList) {
            if (productList == null) {
                return null;
            }

            final int size = productList.size();

            // Build map for all valid products [vendor identifier, product]
            final Map products = new ArrayMap(size);
            for (final Product product : productList) {
                // Only products passing isNonNullObject are kept, keyed by vendor identifier, so a
                // later product with the same vendor identifier replaces an earlier one.
                if (product.isNonNullObject()) {
                    products.put(product.getVendorIdentifier(), product);
                }
            }

            // Build map for all parent/child relationships
            final Map childProducts = new ArrayMap(size);
            final List productList2 = new ArrayList(size);
            for (final Product albumProduct : (Collection<Product>) products.values()) {
                if (!albumProduct.isNonNullObject()) {
                    continue;
                }

                // The text before the first '#' names the parent, so "P#3" belongs to "P". A child
                // whose parent is not in the map is dropped, and only identifiers without '#'
                // become top-level rows, so children of a child never appear.
                final int index = albumProduct.getVendorIdentifier().indexOf('#');
                if (index == -1) {
                    productList2.add(albumProduct);
                }
                else {
                    final String parentVendorId = albumProduct.getVendorIdentifier().substring(0, index);
                    final Product parent = (Product) products.get(parentVendorId);
                    if (parent != null) {
                        List children = (List) childProducts.get(parent);
                        if (children == null) {
                            children = new ArrayList(1);
                            childProducts.put(parent, children);
                        }
                        children.add(albumProduct);
                    }
                }
            }

            // Collections.sort needs Product to be Comparable; the top-level order follows its
            // compareTo.
            Collections.sort(productList2);

            // View types: 0 = regular, 1 = parent with children, 2 = child, 3 = last child
            final Map states = new ArrayMap(size);
            final List selection = new ArrayList(size);
            // Flattens into display order: each top-level product is followed directly by its own
            // sorted children.
            for (int i = 0, count = productList2.size(); i < count; i++) {
                final Product albumProduct = (Product) productList2.get(i);
                selection.add(albumProduct);

                final ProductSelection.ItemState parentState = new ProductSelection.ItemState();

                final List children = (List) childProducts.get(albumProduct);
                if (children != null && !children.isEmpty()) {
                    parentState.setViewType(1);

                    Collections.sort(children);
                    final int childCount = children.size();
                    final int[] childPositions = new int[childCount];

                    // Child positions start right after the parent. If A sorts first and has
                    // children A#1 and A#2, A lands at 0 with type 1, the children at 1 and 2 with
                    // types 2 and 3, childPositions becomes [1, 2], and a childless B follows at 3
                    // with type 0.
                    final int childOffset = selection.size();
                    for (int c = 0; c < childCount; c++) {
                        final int childPosition = childOffset + c;
                        childPositions[c] = childPosition;

                        final Product songProduct = (Product) children.get(c);
                        final ProductSelection.ItemState childState = new ProductSelection.ItemState();
                        childState.setViewType(c == childCount - 1 ? 3 : 2);

                        selection.add(songProduct);
                        states.put(songProduct, childState);
                    }

                    parentState.setChildPositions(childPositions);
                }
                else {
                    parentState.setViewType(0);
                }

                states.put(albumProduct, parentState);
            }

            return new ProductSelection(selection, states);
        }

        @Override
        protected Object doInBackground(final Void... params) {
            Thread.currentThread().setName(taskName);

            final AppFiguresProductList productList;
            try {
                // Any IOException from building the client or executing the request is logged and
                // returned as the result rather than thrown, so the main thread can report it.
                initService();
                productList = service.products()
                        .mine(AppFiguresProductsWidgetPreferenceActivity.this.storeIds)
                        .execute();
            }
            catch (final IOException e) {
                Logger.error(taskName, e);
                return e;
            }

            // Saved checks are applied here on the worker thread, before the selection is shown,
            // so the first bind already displays them.
            final ProductSelection selection = buildSelection(productList);
            if (selection != null) {
                applySavedSelection(selection);
            }
            return selection;
        }

        @Override
        protected void onPostExecute(final Object result) {
            // Results arriving after the activity began finishing, or before the layout exists,
            // are dropped.
            if (!isFinishing() && animator != null) {
                if (result instanceof Exception) {
                    showError((Exception) result);
                }
                else if (result == null || result instanceof ProductSelection) {
                    showProducts((ProductSelection) result);
                }
            }
        }
    }

    /**
     * Pairs the flat display list with one state per product; the states map is keyed by the same
     * Product objects, so lookups depend on Product equality.
     */
    private static final class ProductSelection {
        private final List products;
        private final Map states;

        public ProductSelection(final List products, final Map states) {
            this.products = products;
            this.states = states;
        }

        public Map getStates() {
            return states;
        }

        public List getProducts() {
            return products;
        }

        /**
         * viewType holds one of the four codes set in buildSelection; childPositions is set only
         * for parents (type 1) and stays null otherwise, which tells the checkbox listener whether
         * a row has children.
         */
        private static final class ItemState {
            private int viewType;
            private boolean checked;
            private int[] childPositions;

            public int getViewType() {
                return viewType;
            }

            public int[] getChildPositions() {
                return childPositions;
            }

            public boolean isChecked() {
                return checked;
            }

            public void setChecked(final boolean checked) {
                this.checked = checked;
            }

            public void setViewType(final int viewType) {
                this.viewType = viewType;
            }

            public void setChildPositions(final int[] childPositions) {
                this.childPositions = childPositions;
            }
        }
    }

    /**
     * Binds the flat list: types 0 and 1 inflate the root row with a ProductViewHolder, types 2
     * and 3 the child row with a HeaderViewHolder.
     */
    private static final class ProductSelectionAdapter extends ListAdapterBase {

        @Nullable
        private ProductSelection selection;
        private final SelectionChangeListener listener;

        ProductSelectionAdapter(
                final Context context,
                @Nullable final ProductSelection selection,
                final SelectionChangeListener listener) {
            // A null selection gives the base adapter no items.
            super(context, selection == null ? null : selection.getProducts());
            this.selection = selection;
            this.listener = listener;
        }

        /**
         * Layers the given drawable under the theme's selectableItemBackground, so root rows keep
         * their own background and still show touch feedback.
         */
        private Drawable buildBackground(final Context context, final int colorId) {
            final Drawable backgroundDrawable =
                    ResourcesCompat.getDrawable(context.getResources(), colorId, context.getTheme());
            final Drawable foregroundDrawable = ThemeUtils.getThemeDrawable(
                    context.getTheme(),
                    android.R.attr.selectableItemBackground);
            return new LayerDrawable(new Drawable[] {backgroundDrawable, foregroundDrawable});
        }

        @Nullable
        public ProductSelection getSelection() {
            return selection;
        }

        public void bindProductView(final ProductViewHolder viewHolder, final int position) {
            final Product product = (Product) getItem(position);

            //region image
            final String imagePath = product.getIcon();
            // A null icon clears any image left over from a recycled row.
            if (imagePath == null) {
                viewHolder.image.setImageURI((Uri) null);
            }
            else {
                final Uri imageUri;
                // A path starting with "//" gets the https scheme prefixed; the length check
                // demands at least one character after the two slashes.
                if (imagePath.length() > 2
                        && imagePath.charAt(0) == '/' && imagePath.charAt(1) == '/') {
                    imageUri = Uri.parse("https:" + imagePath);
                }
                else {
                    imageUri = Uri.parse(imagePath);
                }
                viewHolder.image.setImageURI(imageUri);
            }
            //endregion

            viewHolder.title.setText(product.getName());
            viewHolder.subtitle.setText(product.getVendorIdentifier());

            // The listener is removed before setting the checked state, so a recycled view's
            // earlier listener does not write into another product's state or mark the screen
            // dirty.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(
                    ((ProductSelection.ItemState) selection.getStates().get(product)).isChecked());
            viewHolder.checkBox.setOnCheckedChangeListener(
                    new android.widget.CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                            final Map states = selection.getStates();
                            final ProductSelection.ItemState state =
                                    (ProductSelection.ItemState) states.get(product);
                            state.setChecked(isChecked);

                            final int[] childPositions = state.getChildPositions();
                            boolean processed = false;
                            // Only parents carry childPositions; for a row without them only the
                            // row itself is refreshed.
                            if (childPositions != null) {
                                if (isChecked) {
                                    processed = true;
                                    for (final int childPosition : childPositions) {
                                        final Product song =
                                                (Product) getItem(childPosition);
                                        final ProductSelection.ItemState childState =
                                                (ProductSelection.ItemState) states.get(song);
                                        childState.setChecked(true);
                                    }
                                    // Refreshes the parent and its children, which sit directly
                                    // after it in the list.
                                    notifyItemRangeChanged(
                                            position,
                                            1 + childPositions.length);
                                }
                                else {
                                    // Children are unchecked together with the parent only
                                    // when all of them are checked
                                    boolean uncheckedChildFound = false;
                                    for (final int childPosition : childPositions) {
                                        final Product song =
                                                (Product) getItem(childPosition);
                                        final ProductSelection.ItemState childState =
                                                (ProductSelection.ItemState) states.get(song);
                                        if (!childState.isChecked()) {
                                            uncheckedChildFound = true;
                                            break;
                                        }
                                    }
                                    // E.g. a parent at 0 with children at 1 and 2, where 2 is
                                    // unchecked: unchecking the parent leaves 1 checked and 2
                                    // unchecked, and only row 0 is refreshed.
                                    if (!uncheckedChildFound) {
                                        processed = true;
                                        for (final int childPosition : childPositions) {
                                            final Product song =
                                                    (Product) getItem(childPosition);
                                            final ProductSelection.ItemState childState =
                                                    (ProductSelection.ItemState) states.get(song);
                                            childState.setChecked(false);
                                        }
                                        notifyItemRangeChanged(
                                                position,
                                                1 + childPositions.length);
                                    }
                                }
                            }

                            // Reported for every toggle, whether from the checkbox itself or from
                            // a row click.
                            listener.onSelectionChanged();

                            if (!processed) {
                                notifyItemChanged(position);
                            }
                        }
                    });
        }

        /**
         * Toggling a nested row changes only its own state; the parent's checkbox is left as it
         * is.
         */
        public void bindHeaderView(final HeaderViewHolder viewHolder, final int position) {
            final Product product = (Product) getItem(position);

            viewHolder.checkBox.setText(product.getName());

            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(
                    ((ProductSelection.ItemState) selection.getStates().get(product)).isChecked());
            viewHolder.checkBox.setOnCheckedChangeListener(
                    new android.widget.CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                            final ProductSelection.ItemState state =
                                    (ProductSelection.ItemState) selection.getStates().get(product);
                            state.setChecked(isChecked);

                            listener.onSelectionChanged();
                            notifyItemChanged(position);
                        }
                    });
        }

        /**
         * Checks every state, not only visible rows, and refreshes the whole list only when at
         * least one state actually changed; a null selection does nothing.
         */
        public void selectAll() {
            boolean updated = false;
            if (selection != null) {
                final Collection states = selection.getStates().values();
                for (final Object item : states) {
                    final ProductSelection.ItemState state =
                            (ProductSelection.ItemState) item;
                    if (!state.isChecked()) {
                        updated = true;
                        state.setChecked(true);
                    }
                }
            }
            if (updated) {
                notifyDataSetChanged();
            }
        }

        /**
         * Mirrors selectAll: clears every checked state and refreshes only when something was
         * cleared.
         */
        public void deselectAll() {
            boolean updated = false;
            if (selection != null) {
                final Collection states = selection.getStates().values();
                for (final Object item : states) {
                    final ProductSelection.ItemState state =
                            (ProductSelection.ItemState) item;
                    if (state.isChecked()) {
                        updated = true;
                        state.setChecked(false);
                    }
                }
            }
            if (updated) {
                notifyDataSetChanged();
            }
        }

        /**
         * Replaces both the state source and the item list, so rows rebind against the new states.
         */
        public void setSelection(@Nullable final ProductSelection selection) {
            this.selection = selection;
            setItems(selection == null ? null : selection.getProducts());
        }

        //region RecyclerView.Adapter Overrides
        @Override
        public int getItemViewType(final int position) {
            // The stored view type decides which layout and holder onCreateViewHolder builds for
            // the row.
            return ((ProductSelection.ItemState)
                    selection.getStates().get(getItem(position))).getViewType();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ProductViewHolder) {
                bindProductView((ProductViewHolder) holder, position);
            }
            else if (holder instanceof HeaderViewHolder) {
                bindHeaderView((HeaderViewHolder) holder, position);
            }
            else {
                // Only the two holder types created below can arrive here, so any other type is
                // rejected.
                throw new IllegalArgumentException("Unexpected ParentViewHolder type: " + holder);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final RecyclerView.ViewHolder viewHolder;
            switch (viewType) {
                case 0:
                case 1:
                    viewHolder = new ProductViewHolder(getInflater().inflate(
                            R.layout.widget_settings_appfigures_group_item_root_row, parent,
                            false));
                    break;
                case 2:
                case 3:
                    viewHolder = new HeaderViewHolder(getInflater().inflate(
                            R.layout.widget_settings_appfigures_group_item_child_row, parent,
                            false));
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected viewType = " + viewType);
            }

            // Types 0 and 1 get a layered background built in code; types 2 and 3 take their
            // background straight from a drawable resource.
            switch (viewType) {
                case 0:
                    ViewBackgroundCompat.setBackground(
                            viewHolder.itemView,
                            buildBackground(getContext(), R.drawable.ripple_material_light));
                    break;
                case 1:
                    ViewBackgroundCompat.setBackground(
                            viewHolder.itemView,
                            buildBackground(getContext(), R.drawable.ripple_material_light_subroot));
                    break;
                case 2:
                    viewHolder.itemView.setBackgroundResource(R.drawable.ripple_material_light_child);
                    break;
                case 3:
                    viewHolder.itemView.setBackgroundResource(R.drawable.ripple_material_light_last_child);
                    break;
            }
            return viewHolder;
        }
        //endregion

        interface SelectionChangeListener {
            void onSelectionChanged();
        }
    }
    //endregion
}
