/*
 * Contract between the presenter and the background loader: the presenter registers a listener and
 * asks for the services of an account, and the loader answers with either the list or a failure.
 */
package com.solnenix.jalvazo.ui.profile.connected_services;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserConnection;

import java.util.List;

public interface ConnectedServicesView {
    void setListener(ConnectedServicesListener listener);

    void loadServices(AccountVO account);

    interface ConnectedServicesListener {
        void onServicesLoaded(List<UserConnection> connections);

        void onLoadFailed();
    }
}
