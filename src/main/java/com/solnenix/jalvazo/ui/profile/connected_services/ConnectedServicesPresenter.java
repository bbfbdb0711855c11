/*
 * Connects the connected-services screen view to the interactor. Both start and onRetry show
 * loading and request a load for the stored account. The listener callbacks clear loading and then
 * show the services, an empty state or an error. The constructor registers itself with both sides,
 * so it must be built before either can call back.
 */
package com.solnenix.jalvazo.ui.profile.connected_services;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserConnection;

import java.util.List;

import connectedservices.ConnectedServicesScreenPresenter;
import connectedservices.ConnectedServicesScreenView;

public class ConnectedServicesPresenter implements ConnectedServicesScreenPresenter, ConnectedServicesView.ConnectedServicesListener {

    private final ConnectedServicesScreenView view;
    private final ConnectedServicesView interactor;

    private AccountVO account;

    ConnectedServicesPresenter(final ConnectedServicesView interactor, final ConnectedServicesScreenView view) {
        this.interactor = interactor;
        this.view = view;

        interactor.setListener(this);
        view.setPresenter(this);
    }

    @Override
    public void onServicesLoaded(final List<UserConnection> connections) {
        view.setLoading(false);

        // An empty list shows the empty state instead of an empty list of services.
        if (connections.isEmpty()) {
            view.showEmpty();
            return;
        }

        view.showServices(connections);
    }

    @Override
    public void onLoadFailed() {
        view.setLoading(false);
        view.showError();
    }

    @Override
    public void onRetry() {
        reload();
    }

    public void reload() {
        view.setLoading(true);
        // The account is passed on as stored, so it is null if setAccount has not been called yet.
        interactor.loadServices(account);
    }

    @Override
    public void setAccount(final AccountVO account) {
        this.account = account;
    }

    @Override
    public void start() {
        reload();
    }
}
