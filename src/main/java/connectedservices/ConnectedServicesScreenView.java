/*
 * Callbacks through which the presenter shows loading, a list of connections, the empty state or a
 * failed request.
 */
package connectedservices;

import base.BaseView;

import com.solnenix.jalvazo.model.web.UserConnection;

import java.util.List;

/**
 * View side of the connected services list.
 */
public interface ConnectedServicesScreenView extends BaseView {

    void setLoading(boolean loading);

    void showServices(List<UserConnection> connections);

    void showEmpty();

    void showError();
}
