/*
 * Shows an integration list and sends each row click down one of three paths. A non-service row
 * whose URL starts with "http" is opened as is. Any other non-service row is treated as an applet
 * id and wrapped into an embed URL by openApplet, and a service row goes through openService. The
 * device and account arrive through newInstance and buildArguments, are stored by readArguments in
 * onCreate, and are written back under the same keys in onSaveInstanceState. buildItems supplies
 * the rows, and click positions index that same list.
 */
package app.integration;

import app.util.UrlLauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

public class IftttFragment extends Fragment {

    /**
     * Only results carrying this code, together with RESULT_OK and an intent, reach the toast in
     * onActivityResult.
     */
    private static final Integer REQUEST_CODE = 20013;
    private AccountVO account;
    private DeviceVO device;

    /**
     * Opening the chosen applet's IFTTT embed page
     *
     * @param item - chosen item
     */
    private void openApplet(String item) {
        // Uses the https scheme, then the path segments applets, the id and embed, plus a
        // redirect_uri query. For an id of abc the path is /applets/abc/embed. appendPath encodes
        // the segment, so a slash inside the id stays part of one segment.
        Uri.Builder uriBuilder = new Uri.Builder()
                .scheme("https")
                .authority("ifttt.com")
                .appendPath("applets")
                .appendPath(item)
                .appendPath("embed")
                .appendQueryParameter("redirect_uri", "com.glowboard.developer.ifttt://glowboard.example/test");
        Uri uri = uriBuilder.build();
        UrlLauncher.INSTANCE.openUrl(requireActivity(), uri.toString());
    }

    /**
     * Opening the chosen IFTTT embed page
     *
     * @param item - chosen item
     */
    private void openService(String item) {
        // The only difference from openApplet is the missing applets segment, so a name of abc
        // gives the path /abc/embed with the same redirect_uri query.
        Uri.Builder uriBuilder = new Uri.Builder()
                .scheme("https")
                .authority("ifttt.com")
                .appendPath(item)
                .appendPath("embed")
                .appendQueryParameter("redirect_uri", "com.glowboard.developer.ifttt://glowboard.example/test");
        Uri uri = uriBuilder.build();
        UrlLauncher.INSTANCE.openUrl(requireActivity(), uri.toString());
    }

    /**
     * Forming a bundle of parameters for the future fragment
     *
     * @param device  - current device
     * @param account - current account
     * @return - built bundle with params
     */
    public static Bundle buildArguments(DeviceVO device, AccountVO account) {
        // readArguments and onCreate's saved-state branch read these values back under the same
        // keys.
        Bundle b = new Bundle();
        b.putParcelable(".extras.EXTRA_DEVICE", device);
        b.putParcelable(".extras.EXTRA_ACCOUNT", account);
        return b;
    }

    /**
     * A null bundle leaves the fields unchanged. A bundle that lacks either value throws, and the
     * account is checked before the device.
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
        // Saved state is applied after the arguments, so after recreation its values win even
        // where they are null.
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
        // Declared final so the anonymous listener can capture it; positions from the adapter are
        // used as indexes into this exact list.
        final List<SettingsItem> items = buildItems();
        AppFiguresModelBase adapter = new AppFiguresModelBase(items);
        modelsRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new AppFiguresModelBase.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                SettingsItem item = items.get(position);
                // The service flag is checked before the URL, so a service row always goes to
                // openService, even when its URL begins with http.
                if (!item.isService()) {
                    // This prefix also matches https. The one link row from buildItems has a full
                    // https URL and service set to false, so it takes this branch.
                    if (item.getUrl().startsWith("http")) {
                        UrlLauncher.INSTANCE.openUrl(requireActivity(), item.getUrl());
                    } else {
                        openApplet(item.getUrl());
                    }
                } else {
                    openService(items.get(position).getUrl());
                }

            }
        });
    }


    /**
     * Only the stored fields change; the list and the click routing stay as they were built.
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

    public static IftttFragment newInstance(@NonNull Context from, DeviceVO device, AccountVO account) {
        // instantiate builds the fragment by class name and attaches the bundle as its arguments,
        // which is why the cast to this class holds.
        return (IftttFragment) instantiate(from, IftttFragment.class.getName(), buildArguments(device, account));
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
        // getString needs an attached context; buildItems is only called from onViewCreated, where
        // one exists.
        titleItem.setTitle(getString(R.string.integrate_with));
        items.add(titleItem);

        SettingsItem item = new SettingsItem();
        item.setType(SettingsItem.ItemType.ITEM);
        item.setTitle("Glowboard Integrations");
        item.setUrl("https://ifttt.com/glowboard");
        item.setService(false);
        items.add(item);
        return items;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs only for the matching code, RESULT_OK and a non-null intent. The toast shows the
        // test_string extra, or null text if that extra is absent.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            String stringExtra = data.getStringExtra("test_string");
            Toast.makeText(getActivity(), stringExtra, Toast.LENGTH_SHORT).show();
        }
    }
}
