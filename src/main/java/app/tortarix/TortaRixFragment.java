/*
 * Loads one StoreTortaRix result and flattens it into rows: a "my private apps" header followed by
 * its apps, then a shared apps header followed by its apps. A section that is null or empty gets
 * no header. Device app states from the activity are copied onto matching rows at load time and
 * again whenever onStatesChanged delivers new ones. Row taps open app details, and state-button
 * taps set the activity's query and may send an install. updateAdapter uses recyclerView, so
 * onViewCreated must have run before items are loaded.
 */
package app.tortarix;

import app.landing.ui.BaseListFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.model.device.DeviceAppState;
import com.solnenix.jalvazo.model.store.StoreApp;
import com.solnenix.jalvazo.model.store.StoreTortaRix;
import com.solnenix.jalvazo.services.WidgetManagerService;
import com.solnenix.jalvazo.ui.store.BaseStoreActivity;
import com.solnenix.jalvazo.ui.store.StoreAppDisplayable;
import com.solnenix.jalvazo.ui.store.StoreAppsListStateHelperFragment;
import com.solnenix.jalvazo.ui.widget.ColoredDividerDecoration;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TortaRixFragment extends BaseListFragment<StoreTortaRix> implements TortaRixAdapter.OnAppSelectedListener, StoreAppsListStateHelperFragment.StateListener {

    private RecyclerView recyclerView;
    private TortaRixAdapter adapter;
    /**
     * The fragment owns this list and the adapter receives the same instance. Each load clears and
     * refills it in place.
     */
    private List<TortaRixListItem> items3 = new ArrayList<>();

    /**
     * Does nothing while detached. The install is sent only when both an account and a device are
     * known, so without a device the tap only sets the query.
     */
    private void openApp(@NonNull StoreApp app) {
        BaseStoreActivity activity = (BaseStoreActivity) getActivity();
        if (activity != null) {
            activity.setQuery(app.getPackage());
            if (getAccount() != null && getDevice() != null)
                WidgetManagerService.sendAppInstall(activity, getAccount(), getDevice().id, app);
        }
    }

    /**
     * The adapter is created on the first load and handed the list through setItems afterwards. It
     * is attached to recyclerView on every call.
     */
    private void updateAdapter() {
        if (adapter == null) {
            adapter = new TortaRixAdapter(getBaseActivity(), this, items3, this);
        } else {
            adapter.setItems(items3);
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * Header rows (type 0) are skipped. Each app row is checked against every state entry,
     * ignoring case, so the key "Com.Foo" updates the row for package "com.foo". The adapter is
     * told about a change only when it exists and already has items, which is never the case on
     * the first load.
     */
    private void applyDeviceStates(Map states) {
        if (!items3.isEmpty()) {
            for (TortaRixListItem item : items3) {
                if (item.getType() == 1) {
                    StoreAppDisplayable displayable = item.getApp();
                    for (Object o : states.entrySet()) {
                        Map.Entry entry = (Map.Entry) o;
                        if (displayable != null && displayable.getApp().getPackage().equalsIgnoreCase((String) entry.getKey())) {
                            displayable.setAppState((DeviceAppState) entry.getValue());
                            if (adapter != null && !adapter.isEmpty()) {
                                adapter.replaceItem(item);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onItemsLoaded(List<StoreTortaRix> items) {
        super.onItemsLoaded(items);
        // Only index 0 is read, because fetchResult wraps its single result in a one-element list.
        StoreTortaRix tortaRix = items.get(0);
        if (tortaRix == null) {
            throw new RuntimeException("Private apps can not be null");
        }
		//Empty the previous data first
        if (!items3.isEmpty()) {
            items3.clear();
        }
        // A section's header is added only when that section has at least one app, so headers
        // never stand alone.
        if (tortaRix.getMyApps() != null && !tortaRix.getMyApps().isEmpty()) {
                //Create a header first
        		String title = getString(R.string.my_private_apps);
                TortaRixListItem appItem = new TortaRixListItem(title, null);
                items3.add(appItem);
            for (Iterator<StoreApp> i = tortaRix.getMyApps().iterator(); i.hasNext(); ) {
                StoreApp app = i.next();
                StoreAppDisplayable displayable = new StoreAppDisplayable(app);
                appItem = new TortaRixListItem(null, displayable);
                items3.add(appItem);
            }
        }
        if (tortaRix.getSharedWithMe() != null && !tortaRix.getSharedWithMe().isEmpty()) {
                 //Create a header first
                String title = getString(R.string.shared_apps_title);
                TortaRixListItem appItem = new TortaRixListItem(title, null);
                items3.add(appItem);
            for (Iterator<StoreApp> i = tortaRix.getSharedWithMe().iterator(); i.hasNext(); ) {
                StoreApp app = i.next();
                StoreAppDisplayable displayable = new StoreAppDisplayable(app);
                appItem = new TortaRixListItem(null, displayable);
                items3.add(appItem);
            }
        }
        // States are applied before updateAdapter, so on the first load the new rows already carry
        // their state when they are first bound.
        Map states = getBaseActivity().getDeviceAppStates();
        if (states != null && !states.isEmpty()) {
            applyDeviceStates(states);
        }
            updateAdapter();
    }

    /**
     * Wraps the single StoreTortaRix result in a list so onItemsLoaded can read index 0.
     * Certificate errors come back as an error result instead of being thrown.
     */
    @Override
    protected RequestResult fetchResult() {
        try {
            // Throws only when a device is present and the fragment has no account.
            if (getDevice() != null && getAccount() == null)
                throw new IllegalArgumentException("Account can not be null");
            // Firmware version is sent only when a device is present; otherwise null is passed
            // along with a possibly null account.
            RequestResult result = JalvaZoWeb.Store.getTortaRix(getContext().getApplicationContext(),
                    ApiClientFactory.getInstance(getBaseActivity()).getDefaultRequestFactory(),
                    getAccount(), getDevice() != null ? getDevice().firmwareVersion : null);
            List items = new ArrayList<>();
            items.add((StoreTortaRix) result.result);
            return new RequestResult(items);
        } catch (CertificateException e) {
            return new RequestResult(e);
        }
    }

    /**
     * Opens the app only when there is no state yet or the state is "error". Taps during any other
     * state, such as installing, are ignored.
     */
    void onAppTapped(StoreAppDisplayable displayable) {
        DeviceAppState appState = displayable.getAppState();
        if (appState == null) {
            openApp(displayable.getApp());
            return;
        }

        if ("error".equals(appState.getState())) {
            openApp(displayable.getApp());
        }
    }

    /**
     * Row taps open the details screen, and only while the fragment is attached to an activity.
     */
    @Override
    public void onAppSelected(@NonNull StoreApp app) {
        BaseStoreActivity activity = (BaseStoreActivity) getActivity();
        if (activity != null) {
            activity.openAppDetails(app, null);
        }
    }

    @Override
    public void onStatesChanged(Map states) {
        applyDeviceStates(states);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_private_apps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        ColoredDividerDecoration divider = new ColoredDividerDecoration(getBaseActivity(), null, null, new Integer[]{1});
        divider.setInsets(16f, 16f);
        recyclerView.addItemDecoration(divider);
    }
}
