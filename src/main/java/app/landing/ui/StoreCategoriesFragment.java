/*
 * Lists the store's app categories for the current device and account. fetchResult loads them
 * through JalvaZoWeb. onItemsLoaded then drops the first private category, sorts the rest and
 * appends an extra "app idea" entry. It hands the list to CategoryAdapter and the ListView found
 * in onViewCreated. A click sends an analytics event and then opens either the idea screen or the
 * apps list for that category. Clicks are ignored while no device is known.
 */
package app.landing.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.store.StoreApp;
import com.solnenix.jalvazo.ui.store.BaseStoreActivity;
import com.solnenix.jalvazo.ui.store.StoreAppIdeaActivity;
import com.solnenix.jalvazo.ui.store.StoreAppsListActivity;
import com.solnenix.jalvazo.ui.widget.OverlayPixelatedDraweeView;
import com.solnenix.jalvazo.ui.widget.UriCachingAdapter;
import com.solnenix.jalvazo.ui.widget.typeface.FontTextView;

import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.List;

public class StoreCategoriesFragment extends BaseListFragment<StoreApp.Category> {
    /**
     * Assigned in onViewCreated, and onItemsLoaded dereferences it, so items must not be delivered
     * before the view exists.
     */
    private ListView list;

    @Override
    protected void onItemsLoaded(List<StoreApp.Category> categories) {
        // Only the first private category found is removed, because the loop breaks on it; any
        // later private categories stay in the list.
        StoreApp.Category lastCategoryToRemove = null;
        // The base class receives the list before it is filtered; the removal, sort and append
        // below all change that same list object in place.
        super.onItemsLoaded(categories);
        for (StoreApp.Category category : categories) {
            if (!category.isPrivate()) continue;
            lastCategoryToRemove = category;
            break;
        }
        if (lastCategoryToRemove != null) {
            categories.remove(lastCategoryToRemove);
        }
        // Sorts by Category's natural ordering before the idea entry is appended, so that entry
        // always ends up last.
        Collections.sort(categories);
        categories.add(StoreApp.Category.createCategoryAppIdea(this.getResources()));
        // The adapter and the click listener share the same list object, so a clicked position
        // indexes the same category that was drawn.
        CategoryAdapter adapter = new CategoryAdapter(this.getBaseActivity(), categories);
        this.list.setAdapter(adapter);
        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // With no device, the click does nothing and no analytics event is sent.
                if (StoreCategoriesFragment.this.getDevice() == null) return;
                StoreApp.Category category = categories.get(position);
                long deviceId = StoreCategoriesFragment.this.getDevice().id;
                BaseStoreActivity context = StoreCategoriesFragment.this.getBaseActivity();
                // The label is the category id as a decimal string; for example, id 15 gives "15".
                AnalyticsUtils.sendEventWithLabel(AnalyticsUtils.getTracker(StoreCategoriesFragment.this.getBaseActivity()), "Store", "Category Change", Long.toString(category.getId()));
                // An id of -2 opens the idea screen with only the device id; any other id opens
                // the apps list for that category id and name, with no vendor filter.
                if (category.getId() == -2L) {
                    StoreAppIdeaActivity.start(context, deviceId);
                    return;
                }
                StoreAppsListActivity.start(context, deviceId, category.getId(), null, category.getName());
            }
        });
    }

    @Override
    protected RequestResult<List<StoreApp.Category>> fetchResult() {
        // A null account raises IllegalArgumentException, which is not caught here; only
        // CertificateException becomes a failed RequestResult.
        try {
            if (this.getAccount() == null) {
                throw new IllegalArgumentException("Account can not be null");
            }
            return JalvaZoWeb.Store.getAppCategories(this.getBaseActivity(), ApiClientFactory.getInstance(this.getBaseActivity()).getDefaultRequestFactory(), this.getAccount());
        }
        catch (CertificateException e) {
            return new RequestResult<>(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_categories, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.list = view.findViewById(android.R.id.list);
    }

    /**
     * Builds category rows with the view-holder pattern, so each recycled row skips the
     * findViewById lookups.
     */
    class CategoryAdapter
    extends UriCachingAdapter {
        CategoryAdapter(Context activity, List items) {
            super(activity, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryViewHolder holder;
            // A newly inflated row stores its holder as the view tag, and a recycled row reads
            // that holder back.
            if (convertView == null) {
                convertView = this.getInflater().inflate(R.layout.item_store_category, parent, false);
                holder = new CategoryViewHolder();
                holder.iconContainer = (FrameLayout)convertView.findViewById(R.id.icon_container);
                holder.icon = (OverlayPixelatedDraweeView)convertView.findViewById(android.R.id.icon);
                holder.title = (FontTextView)convertView.findViewById(android.R.id.title);
                convertView.setTag((Object)holder);
            } else {
                holder = (CategoryViewHolder)convertView.getTag();
            }
            StoreApp.Category category = (StoreApp.Category)this.getItem(position);
            holder.title.setText((CharSequence)category.getName());
            String iconUrl = category.getIcon();
            Uri iconUri = this.parseUri(iconUrl);
            holder.icon.setControllerFromUri(iconUri, null);
            // 4 is View.INVISIBLE and 0 is View.VISIBLE; INVISIBLE hides the icon for id -2 but
            // keeps its space, so that row's title stays aligned with the others.
            int visibility = category.getId() == -2L ? 4 : 0;
            holder.iconContainer.setVisibility(visibility);
            return convertView;
        }

        private class CategoryViewHolder {
            FrameLayout iconContainer;
            OverlayPixelatedDraweeView icon;
            FontTextView title;

            private CategoryViewHolder() {
            }
        }

    }
}
