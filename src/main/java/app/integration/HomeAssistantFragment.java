/*
 * Shows a list with one title row and one link row, and a click on a row opens its URL through
 * UrlLauncher. The device and account come in through newInstance and buildArguments.
 * readArguments loads them during onCreate, and onSaveInstanceState writes them back under the
 * same two keys so a recreated fragment can restore them. onViewCreated gets the rows from
 * buildItems, gives them to the adapter, and maps each click position back into that same list.
 * Neither the list nor the click handler reads the stored device or account.
 */
package app.integration;

import app.util.UrlLauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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

import settings.SettingsItem;

public class HomeAssistantFragment extends Fragment {

    /**
     * The request code that onActivityResult compares against; results with any other code are
     * passed to the superclass only.
     */
    private static final Integer REQUEST_CODE = 20013;
    private AccountVO account;
    private DeviceVO device;

    /**
     * Forming a bundle of parameters for the future fragment
     *
     * @param device  - current device
     * @param account - current account
     * @return - built bundle with params
     */
    public static Bundle buildArguments(DeviceVO device, AccountVO account) {
        // These keys must match the ones read in readArguments and in onCreate's saved-state
        // branch, otherwise the values come back null.
        Bundle b = new Bundle();
        b.putParcelable(".extras.EXTRA_DEVICE", device);
        b.putParcelable(".extras.EXTRA_ACCOUNT", account);
        return b;
    }

    /**
     * A null bundle is ignored and leaves both fields as they were. A non-null bundle must hold
     * both values, and the account is checked first, so a bundle missing both reports the account.
     */
    private void readArguments(Bundle args) {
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

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read before saved state, so on recreation the saved values replace them,
        // and those saved-state reads have no null check.
        readArguments(getArguments());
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
        RecyclerView modelsRecyclerView = view.findViewById(R.id.recycler_list);
        modelsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        modelsRecyclerView.setHasFixedSize(true);
        // The same list instance goes to the adapter and to the listener below, which is why a
        // click position can index it directly.
        final List<SettingsItem> items = buildItems();
        AppFiguresModelBase adapter = new AppFiguresModelBase(items);
        modelsRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new AppFiguresModelBase.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                SettingsItem item = items.get(position);
                // requireActivity throws IllegalStateException if the fragment has been detached
                // by the time the click arrives.
                UrlLauncher.INSTANCE.openUrl(requireActivity(), item.getUrl());
            }
        });
    }

    /**
     * Only the two fields are refreshed; rows already shown are not rebuilt.
     */
    public void onArgumentsChanged(Bundle args) {
        readArguments(args);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putParcelable(".extras.EXTRA_DEVICE", device);
        outState.putParcelable(".extras.EXTRA_ACCOUNT", account);
        super.onSaveInstanceState(outState);
    }

    public static HomeAssistantFragment newInstance(@NonNull Context from, DeviceVO device, AccountVO account) {
        // Fragment.instantiate creates the class by name and sets the bundle as its arguments; the
        // cast holds because the name passed is this class's own.
        return (HomeAssistantFragment) instantiate(from, HomeAssistantFragment.class.getName(), buildArguments(device, account));
    }

    /**
     * Making list SettingsItems
     *
     * @return - list of items which to show in recycler view
     */
    public List buildItems() {
        List<SettingsItem> items = new ArrayList<>();
        SettingsItem titleItem = new SettingsItem();
        titleItem.setType(SettingsItem.ItemType.TITLE);
        // getString needs an attached context; this method is called from onViewCreated, where one
        // exists.
        titleItem.setTitle(getString(R.string.integrate_with));
        items.add(titleItem);

        SettingsItem item = new SettingsItem();
        item.setType(SettingsItem.ItemType.ITEM);
        item.setTitle("Glowboard Integration");
        item.setUrl("https://www.home-assistant.io/integrations/glowboard");
        item.setService(false);
        items.add(item);
        return items;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three conditions must hold. A cancelled result or a missing intent shows nothing,
        // and a missing extra passes null text to the toast.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            String stringExtra = data.getStringExtra("test_string");
            Toast.makeText(getActivity(), stringExtra, Toast.LENGTH_SHORT).show();
        }
    }
}
