/*
 * Contract between the details presenter and the background deleter: the presenter registers a
 * listener and asks for one connection of an account to be deleted, and the outcome comes back as
 * onDeleted or onDeleteFailed.
 */
package com.solnenix.jalvazo.ui.profile.connected_services.connected_service_details;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserConnection;

public interface ConnectedServiceDetailsView {
    void deleteConnection(final AccountVO account, final UserConnection connection);

    void setListener(ConnectedServiceDetailsListener listener);

    interface ConnectedServiceDetailsListener {
        void onDeleted();

        void onDeleteFailed();
    }
}
