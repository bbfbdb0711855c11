/*
 * Presenter contract: holds the connection being shown and starts the disconnect action.
 */
package app.connectedservice.details;

import base.BasePresenter;

import com.solnenix.jalvazo.model.web.UserConnection;

public interface ConnectionDetailsPresenter extends BasePresenter {

    UserConnection getConnection();
    void setConnection(UserConnection connection);

    void disconnect();
}
