/*
 * Callbacks that a presenter uses to show loading, the connection or an error, and to finish.
 */
package app.connectedservice.details;

import base.BaseView;

import com.solnenix.jalvazo.model.web.UserConnection;

public interface ConnectionDetailsView extends BaseView {

    void finishWithConnection(UserConnection newConnection);

    void setLoading(boolean state);
    void showConnection(UserConnection connection);

    void showError();
}
