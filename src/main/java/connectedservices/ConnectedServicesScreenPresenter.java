/*
 * Adds onRetry, which the fragment calls when its retry view is tapped.
 */
package connectedservices;

import base.BasePresenter;

/**
 * Presenter side of the connected services list.
 */
public interface ConnectedServicesScreenPresenter extends BasePresenter {

    void onRetry();
}
