/*
 * Hosts the store's tabbed pages, which are built only after user info arrives. Each account
 * change asks AccountService to fetch user info. While the fragment is resumed, a local broadcast
 * receiver waits for the finish broadcast. On an error it closes the activity; otherwise it builds
 * the pager adapter, adding a third tab only when the user info reports that feature. The state
 * animator shows child 0 from view creation until the adapter is bound, and child 1 after.
 */
package app.landing.ui;

import app.tortarix.TortaRixFragment;
import util.Logger;
import util.Preconditions;
import app.util.ViewUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserInfo;
import com.solnenix.jalvazo.services.AccountService;
import com.solnenix.jalvazo.ui.store.ArgsFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class StoreLandingFragment extends ArgsFragment {
    private StorePagerAdapter adapter;
    private ViewPager pager;
    private ViewAnimator stateAnimator;
    /**
     * Registered only between onResume and onPause, so a broadcast sent while the fragment is
     * paused never reaches it.
     */
    private final BroadcastReceiver userInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An exception extra means the fetch failed: a toast is shown and the hosting activity
            // is finished, rather than being left on the loading child.
            Exception e = (Exception) intent.getSerializableExtra("com.solnenix.jalvazo.extras.EXTRA_EXCEPTION");
            if (e != null) {
                Toast.makeText(StoreLandingFragment.this.getBaseActivity(), R.string.failed_to_fetch_user_info, 0).show();
                Logger.error("StoreLandingContainerFragment", "Failed to fetch user info with excpetion", e);
                StoreLandingFragment.this.getBaseActivity().finish();
            } else if (intent.getAction().equalsIgnoreCase("com.solnenix.jalvazo.services.ACTION_FETCH_USER_INFO_FINISHED")) {
                StoreLandingFragment.this.bindAdapter((UserInfo) intent.getParcelableExtra(".extras.USER_INFO"));
            }
        }
    };
    private LocalBroadcastManager broadcastManager;

    private final class StorePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Null counts as disabled; bindAdapter always passes a boxed primitive, so it is never
         * null from there.
         */
        private Boolean tortaRixEnabled;

        StorePagerAdapter(FragmentManager fm, Boolean tortaRixEnabled) {
            super(fm);
            this.tortaRixEnabled = tortaRixEnabled;
        }

        @Override
        public int getCount() {
            // For example, null or false gives 2 pages, and true gives 3.
            if (this.tortaRixEnabled != null && this.tortaRixEnabled.booleanValue()) {
                return 3;
            }
            return 2;
        }

        // -2 marks every page as changed, so pages are rebuilt on each data set change
        @Override
        public int getItemPosition(Object object) {
            return -2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Resources resources = StoreLandingFragment.this.getResources();
            // Titles follow the same position order as getItem; any position other than 0 to 2
            // throws.
            switch (position) {
                case 0:
                    return resources.getString(R.string.store_menu_featured);
                case 1:
                    return resources.getString(R.string.store_menu_categories);
                case 2:
                    return resources.getString(R.string.private_apps_title);
                default:
                    throw new IllegalArgumentException("Unknown position");
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Every page gets the same account and device arguments; requireNonNull makes a
            // missing account or device fail here instead of inside the page.
            Bundle args = ArgsFragment.createArguments(Preconditions.requireNonNull(StoreLandingFragment.this.getAccount()), Preconditions.requireNonNull(StoreLandingFragment.this.getDevice()));
            switch (position) {
                case 0:
                    return Fragment.instantiate(StoreLandingFragment.this.getBaseActivity(), StoreFeaturedFragment.class.getCanonicalName(), args);
                case 1:
                    return Fragment.instantiate(StoreLandingFragment.this.getBaseActivity(), StoreCategoriesFragment.class.getCanonicalName(), args);
                case 2:
                    return Fragment.instantiate(StoreLandingFragment.this.getBaseActivity(), TortaRixFragment.class.getCanonicalName(), args);
                default:
                    throw new IllegalArgumentException("Unknown position");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the fragment's lifetime so that onResume and onPause register and unregister on
        // the same manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(getBaseActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_landing, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.broadcastManager.unregisterReceiver(userInfoReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each registration here is paired with the unregister in onPause.
        this.broadcastManager.registerReceiver(userInfoReceiver, new IntentFilter("com.solnenix.jalvazo.services.ACTION_FETCH_USER_INFO_FINISHED"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.pager = (ViewPager) Preconditions.requireNonNull(view.findViewById(R.id.pager));
        this.stateAnimator = (ViewAnimator) view.findViewById(R.id.state_animator);
        // Reattaches an adapter built before the view was recreated; before the first user info it
        // is null, and setPagerAdapter then does nothing.
        setPagerAdapter(this.adapter);
        ((TabLayout) view.findViewById(R.id.tabs)).setupWithViewPager(this.pager);
        // Resets to child 0 every time the view is created; only bindAdapter moves it to 1.
        ViewUtils.setDisplayedChildIfChanged(this.stateAnimator, 0);
    }

    @Override
    public void onAccountChanged(AccountVO account) {
        super.onAccountChanged(account);
        AccountService.fetchUserInfo(getBaseActivity(), account);
    }

    private void bindAdapter(UserInfo userInfo) {
        // The pages need the device, so binding fails at once when there is none.
        if (getDevice() == null) {
            throw new IllegalStateException("getDeviceVO() must not return null when binding");
        }
        // The adapter is built once, so later user info never changes the tab count; it still
        // switches the animator to child 1.
        if (this.adapter == null) {
            boolean tortaRixEnabled;
            // Missing user info and a null flag both give two tabs.
            if (userInfo == null || userInfo.hasTortaRix() == null) {
                tortaRixEnabled = false;
            } else {
                tortaRixEnabled = userInfo.hasTortaRix().booleanValue();
            }
            this.adapter = new StorePagerAdapter(getChildFragmentManager(), tortaRixEnabled);
            setPagerAdapter(this.adapter);
        }
        ViewUtils.setDisplayedChildIfChanged(this.stateAnimator, 1);
    }

    private void setPagerAdapter(androidx.viewpager.widget.PagerAdapter adapter) {
        // Skips setAdapter when this adapter is already set, or when the view does not exist yet;
        // in that case onViewCreated attaches the adapter later.
        if (this.pager != null && this.pager.getAdapter() != adapter) {
            this.pager.setAdapter(adapter);
        }
    }
}
