/*
 * Shows one connected service's title, description and permissions, and lets the user disconnect
 * it. A presenter is handed in through setPresenter or bindPresenter, started on every resume, and
 * reports back through the view methods. The disconnect button forwards its click to the
 * presenter. A ViewAnimator switches between a loading child and a content child. After a
 * successful disconnect, the host activity receives the new connection as a RESULT_OK extra and
 * finishes.
 */
package app.connectedservice.details;

import app.util.ToastHelper;
import app.util.ViewUtils;
import util.Preconditions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.annotation.Nullable;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.web.UserConnection;
import com.solnenix.jalvazo.ui.profile.connected_services.connected_service_details.ConnectedServiceDetailsActivity;

import com.google.common.base.Joiner;

import java.util.List;

public class ConnectedServiceDetailsFragment extends androidx.fragment.app.Fragment implements ConnectionDetailsView {

    protected final ToastHelper toaster = ToastHelper.getInstance();
    /**
     * Must be bound before onResume, which calls it with no null check.
     */
    private ConnectionDetailsPresenter presenter;

    private TextView descriptionView;
    private TextView permissionsView;
    private TextView titleView;

    /**
     * Child 0 is the loading state and child 1 the content; setLoading and showError rely on this
     * order.
     */
    private ViewAnimator animator;

    public static ConnectedServiceDetailsFragment newInstance() {
        return new ConnectedServiceDetailsFragment();
    }

    @Override
    public void setLoading(boolean state) {
        ViewUtils.setDisplayedChildIfChanged(animator, state ? 0 : 1);
    }

    @Override
    public void showConnection(UserConnection connection) {
        Preconditions.checkNotNull(connection);
        // Moves to the content child before filling the views.
        setLoading(false);

        titleView.setText(connection.getTitle());
        descriptionView.setText(connection.getDescription());

        // One bulleted line per permission, or nothing when there are none.
        List<String> permissions = connection.getPermissions();
        // For ["email", "profile"] the text is "- email\n- profile". skipNulls drops null entries,
        // but a list holding only nulls still yields "- ".
        permissionsView.setText((permissions == null || permissions.isEmpty()) ? null : "- " + Joiner.on("\n- ").skipNulls().join(permissions));
    }

    @Override
    public void showError() {
        // Goes back to the content child, with its disconnect button, and skips the toast when the
        // fragment has no activity.
        ViewUtils.setDisplayedChildIfChanged(animator, 1);
        if (getActivity() != null) {
            toaster.showToast(getActivity(), R.string.connected_service_disconnect_failed, 0);
        }
    }

    @Override
    public void finishWithConnection(UserConnection newConnection) {
        Activity activity = getActivity();
        // Only a ConnectedServiceDetailsActivity host gets a result and is finished; with any
        // other host, or none, nothing happens.
        if (activity != null && activity instanceof ConnectedServiceDetailsActivity) {
            toaster.showToast(activity, R.string.connected_service_disconnected, 1);
            Intent extra = new Intent();
            // The caller reads the updated connection under this key.
            extra.putExtra("extras.EXTRA_USER_CONNECTION", newConnection);
            activity.setResult(Activity.RESULT_OK, extra);
            activity.finish();
        }
    }

    @Override
    public void setPresenter(Object presenter) {
        // A presenter of any other type fails the cast with ClassCastException.
        bindPresenter((ConnectionDetailsPresenter) presenter);
    }

    public void bindPresenter(ConnectionDetailsPresenter presenter) {
        this.presenter = Preconditions.checkNotNull(presenter);
    }

    @Nullable
    @Override 
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connected_service_details, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first.
        presenter.start();
    }

    @Override 
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        animator = view.findViewById(R.id.animator);
        // The layout must declare the framework id android.R.id.title, not an app id.
        titleView = view.findViewById(android.R.id.title);
        descriptionView = view.findViewById(R.id.description);
        permissionsView = view.findViewById(R.id.permissions);
        view.findViewById(R.id.disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.disconnect();
            }
        });
    }
}
