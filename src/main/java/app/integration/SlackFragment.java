/*
 * Shows a titled list with one link row, and a click on a row opens that row's URL through openUrl
 * and UrlLauncher. The device and account are passed in through newInstance and buildArguments.
 * readArguments loads them during onCreate, saved state then takes precedence, and
 * onSaveInstanceState stores them under the same keys. Neither field is read when the list is
 * built or clicked.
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

public class SlackFragment extends Fragment {


    private static final Integer REQUEST_CODE = 20013;
    private AccountVO account;
    private DeviceVO device;

    /**
     * Opening the given url
     *
     * @param url - url to open
     */
    private void openUrl(String url) {
        // requireActivity throws IllegalStateException when detached; in this class the method is
        // called only from the row click listener.
        UrlLauncher.INSTANCE.openUrl(requireActivity(), url);
    }

    /**
     * Forming a bundle of parameters for the future fragment
     *
     * @param device  - current device
     * @param account - current account
     * @return - built bundle with params
     */
    public static Bundle buildArguments(DeviceVO device, AccountVO account) {
        // readArguments and the saved-state branch of onCreate both read these same two keys.
        Bundle b = new Bundle();
        b.putParcelable(".extras.EXTRA_DEVICE", device);
        b.putParcelable(".extras.EXTRA_ACCOUNT", account);
        return b;
    }

    /**
     * A null bundle changes nothing. Otherwise a missing account throws before the device is
     * looked at, and then a missing device throws.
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
        // Arguments first, saved state second: on recreation the saved values overwrite the
        // argument values without a null check.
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
        // The adapter and the listener share this list, so a reported position maps straight to
        // the row that was built at that index.
        final List<SettingsItem> items = buildItems();
        AppFiguresModelBase adapter = new AppFiguresModelBase(items);
        modelsRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new AppFiguresModelBase.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Every click the adapter reports is routed here, including one for the title at
                // position 0, and buildItems never sets a URL on that title row.
                openUrl(items.get(position).getUrl());
            }
        });
    }

    public void onArgumentsChanged(Bundle args) {
        readArguments(args);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putParcelable(".extras.EXTRA_DEVICE", device);
        outState.putParcelable(".extras.EXTRA_ACCOUNT", account);
        super.onSaveInstanceState(outState);
    }

    public static SlackFragment newInstance(@NonNull Context from, DeviceVO device, AccountVO account) {
        // instantiate creates the fragment by class name and sets the bundle as its arguments, so
        // the cast matches the name passed.
        return (SlackFragment) instantiate(from, SlackFragment.class.getName(), buildArguments(device, account));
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
        // The title and the link label are both resource strings, so they follow the device's
        // locale; getString needs the attached context that onViewCreated provides.
        titleItem.setTitle(getString(R.string.slack_silent_actions_title));
        items.add(titleItem);

        SettingsItem item = new SettingsItem();
        item.setType(SettingsItem.ItemType.ITEM);
        item.setTitle(getString(R.string.slack_actions_link));
        item.setUrl("https://glowboard.example/apps/SLACK_APP_ID-glowboard");
        item.setService(false);
        items.add(item);
        return items;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requires the matching code, RESULT_OK and a non-null intent; a missing test_string extra
        // shows the toast with null text.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            String stringExtra = data.getStringExtra("test_string");
            Toast.makeText(getActivity(), stringExtra, Toast.LENGTH_SHORT).show();
        }
    }

}
