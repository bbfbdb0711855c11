/*
 * Screen whose button opens SupportHelper's topic picker. The topics are the account's devices,
 * loaded by a DeviceListLoader and handed to the helper as a cursor. Each lifecycle callback is
 * forwarded to the helper right after the call to super, so the helper sees attach, create, start,
 * stop, destroy and detach in step with the fragment.
 */
package troubleshooting;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.helpers.SupportHelper;
import com.solnenix.jalvazo.ui.DeviceListLoader;

import settings.AppSettings;

/**
 * Troubleshooting: sends the support mail with the chosen device's logs and info, through
 * SupportHelper, as the navigation drawer's support entry does.
 */
public final class TroubleShootingFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * One helper per fragment instance; every lifecycle method below forwards to it.
     */
    private final SupportHelper supportHelper = new SupportHelper();

    public static TroubleShootingFragment newInstance() {
        return new TroubleShootingFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        supportHelper.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportHelper.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_troubleshooting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.troubleshooting_send_logs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportHelper.showTopicPicker();
            }
        });
        // The devices of the account are the topics the support mail can be about.
        getLoaderManager().initLoader(R.id.loader_navigation_list, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        supportHelper.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        supportHelper.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        supportHelper.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        supportHelper.onDetach();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The account id is read whenever a loader is created, so the device list is for whichever
        // account is stored in settings at that moment.
        return new DeviceListLoader(getActivity(), AppSettings.getInstance(getActivity()).getAccountId());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader owns this cursor and may close it later, so the helper receives the cursor
        // again on every load.
        supportHelper.setTopicsFromCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Runs when the loader's cursor is about to become invalid; null replaces that cursor in
        // the helper.
        supportHelper.setTopicsFromCursor(null);
    }
}
