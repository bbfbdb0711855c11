/*
 * Shows the account's connected services as a plain list of titles, driven by a presenter handed
 * in through setPresenter. Every resume calls presenter.start, and the presenter answers through
 * setLoading, showServices, showEmpty and showError. The fragment keeps its own copy of the last
 * shown connections, so a tapped row's position can be turned back into the UserConnection passed
 * to the details activity. Tapping the retry view hands control back to the presenter through
 * onRetry.
 */
package connectedservices;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.web.UserConnection;
import com.solnenix.jalvazo.ui.profile.connected_services.connected_service_details.ConnectedServiceDetailsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the services connected to the account; a tap opens the service's details, from where it
 * can be disconnected. The list is loaded again on every resume.
 */
public final class ConnectedServicesFragment extends Fragment implements ConnectedServicesScreenView {

    /**
     * Set through setPresenter; onResume and the retry click dereference it, so it must be set
     * before the fragment resumes.
     */
    private ConnectedServicesScreenPresenter presenter;

    private View progressView;
    private View emptyView;
    private View retryView;
    private ListView listView;
    /**
     * Holds the same items, in the same order, as the rows of the current adapter, so a row
     * position is a valid index; showServices and showEmpty keep the two in step.
     */
    private final List<UserConnection> connections = new ArrayList<>();

    public static ConnectedServicesFragment newInstance() {
        return new ConnectedServicesFragment();
    }

    @Override
    public void setPresenter(Object presenter) {
        // Any object that is not a ConnectedServicesScreenPresenter makes this cast throw
        // ClassCastException.
        this.presenter = (ConnectedServicesScreenPresenter) presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connected_services, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.connected_services_progress);
        emptyView = view.findViewById(R.id.connected_services_empty);
        retryView = view.findViewById(R.id.connected_services_retry);
        listView = (ListView) view.findViewById(R.id.connected_services_list);
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onRetry();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // position indexes connections, which showServices filled in the same order as the
                // titles it gave the adapter.
                startActivity(ConnectedServiceDetailsActivity.newIntent(requireContext(), connections.get(position)));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the details screen, so the list is
        // requested again each time.
        presenter.start();
    }

    @Override
    public void setLoading(boolean loading) {
        // Starting a load hides the retry view, but ending one shows nothing; retry appears again
        // only through showError.
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) retryView.setVisibility(View.GONE);
    }

    @Override
    public void showServices(List<UserConnection> connections) {
        // The items are copied into the fragment's own list, so later changes to the caller's list
        // cannot shift them away from the rows.
        this.connections.clear();
        this.connections.addAll(connections);
        List<String> titles = new ArrayList<>();
        for (UserConnection connection : connections) titles.add(connection.getTitle());
        // A new adapter replaces any earlier rows outright; each row is the title at the same
        // index.
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, titles));
        // Only the empty view is hidden here; the retry view keeps whatever state setLoading or
        // showError last gave it.
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void showEmpty() {
        connections.clear();
        // The list and the adapter are cleared together, so no row is left that could index into
        // an empty list.
        listView.setAdapter(null);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showError() {
        // The retry view stays visible until the next setLoading(true).
        retryView.setVisibility(View.VISIBLE);
        Toast.makeText(requireContext(), R.string.error_generic_request_failed, Toast.LENGTH_LONG).show();
    }
}
