/*
 * Holds the account and connection for the details screen and drives its view. start shows the
 * connection, and disconnect shows loading and asks the interactor to delete it. The listener
 * callbacks clear loading and then either finish with the deleted connection or show an error. The
 * constructor registers itself as the interactor's listener and as the view's presenter.
 */
package com.solnenix.jalvazo.ui.profile.connected_services.connected_service_details;

import app.connectedservice.details.ConnectionDetailsPresenter;
import app.connectedservice.details.ConnectionDetailsView;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserConnection;

public class ConnectedServiceDetailsPresenter implements ConnectionDetailsPresenter, ConnectedServiceDetailsView.ConnectedServiceDetailsListener {

    private final ConnectionDetailsView view;
    private final ConnectedServiceDetailsView interactor;

    private AccountVO account;
    private UserConnection connection;


    ConnectedServiceDetailsPresenter(final ConnectedServiceDetailsView interactor, final ConnectionDetailsView view) {

        this.interactor = interactor;
        this.view = view;

        interactor.setListener(this);
        view.setPresenter(this);
    }

    @Override
    public void onDeleted() {
        view.setLoading(false);
        // The connection is still the one sent to deleteConnection, unless setConnection was
        // called in between.
        view.finishWithConnection(connection);
    }

    @Override
    public void onDeleteFailed() {
        view.setLoading(false);
        view.showError();
    }

    @Override
    public void disconnect() {
        view.setLoading(true);
        // Uses the account and connection as last set, and either is null if the activity has not
        // supplied it yet.
        interactor.deleteConnection(account, connection);
    }

    @Override
    public UserConnection getConnection() {
        return connection;
    }

    @Override
    public void setAccount(final AccountVO account) {
        this.account = account;
    }

    @Override
    public void setConnection(final UserConnection connection) {
        this.connection = connection;
    }

    @Override
    public void start() {
        view.showConnection(connection);
    }
}
