/*
 * Base page for one integration. The device and account arrive as parcelables in the argument
 * bundle and are read in onCreate, or again through onArgumentsChanged. They are written to the
 * saved state, and on recreation the saved copy replaces what the arguments gave. onViewCreated
 * builds a two-row list, a title and a row named by getServiceName, into an AppFiguresModelBase
 * adapter. Tapping a row opens its URL through UrlLauncher when it has one. Subclasses supply the
 * name and may supply a URL.
 */
package integration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;

import java.util.ArrayList;
import java.util.List;

import app.integration.AppFiguresModelBase;
import app.util.UrlLauncher;
import settings.SettingsItem;

/**
 * Settings drawer page for one integration of a device: an "integrate with" title and a row for the
 * service. The device and account come in through the arguments and are kept on recreation.
 */
abstract class IntegrationFragment extends Fragment {

    /**
     * Filled from the arguments or the saved state. In this class they are only carried through
     * save and restore, not shown.
     */
    private AccountVO account;
    private DeviceVO device;

    /**
     * These keys are read back in readArguments and onCreate and written in onSaveInstanceState,
     * so a change to them must be made in all four places.
     */
    public static Bundle buildArguments(DeviceVO device, AccountVO account) {
        Bundle b = new Bundle();
        b.putParcelable(".extras.EXTRA_DEVICE", device);
        b.putParcelable(".extras.EXTRA_ACCOUNT", account);
        return b;
    }

    /**
     * Name of the service shown in the row under the title.
     */
    protected abstract String getServiceName();

    /**
     * Page the service row opens, or null when the row opens nothing.
     */
    @Nullable
    protected String getServiceUrl() {
        return null;
    }

    private void readArguments(Bundle args) {
        // A null bundle leaves both fields as they were. A bundle missing either value throws, and
        // the account is checked first, so a bundle missing both reports the account.
        if (args != null) {
            account = args.getParcelable(".extras.EXTRA_ACCOUNT");
            if (account == null) {
                throw new RuntimeException("EXTRA_ACCOUNT is null or not supplied");
            }
            device = args.getParcelable(".extras.EXTRA_DEVICE");
            if (device == null) {
                throw new RuntimeException("EXTRA_DEVICE is null or not supplied");
            }
        }
    }

    public void onArgumentsChanged(Bundle args) {
        readArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments(getArguments());
        // The saved state is read after the arguments, so restored values win, and they are not
        // null-checked.
        if (savedInstanceState != null) {
            device = savedInstanceState.getParcelable(".extras.EXTRA_DEVICE");
            account = savedInstanceState.getParcelable(".extras.EXTRA_ACCOUNT");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_integration, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        final List<SettingsItem> items = new ArrayList<>();
        SettingsItem titleItem = new SettingsItem();
        titleItem.setType(SettingsItem.ItemType.TITLE);
        titleItem.setTitle(getString(R.string.integrate_with));
        items.add(titleItem);
        SettingsItem item = new SettingsItem();
        item.setType(SettingsItem.ItemType.ITEM);
        item.setTitle(getServiceName());
        // With the default getServiceUrl this row stores null.
        item.setUrl(getServiceUrl());
        item.setService(false);
        items.add(item);
        AppFiguresModelBase adapter = new AppFiguresModelBase(items);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new AppFiguresModelBase.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes the same list the adapter was given. The title row at
                // position 0 has no URL, so tapping it does nothing.
                String url = items.get(position).getUrl();
                if (url != null) {
                    // requireActivity throws if the fragment is no longer attached when the tap
                    // arrives.
                    UrlLauncher.INSTANCE.openUrl(requireActivity(), url);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putParcelable(".extras.EXTRA_DEVICE", device);
        outState.putParcelable(".extras.EXTRA_ACCOUNT", account);
        super.onSaveInstanceState(outState);
    }
}
