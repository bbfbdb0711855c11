/*
 * Callbacks through which the presenter shows loading, the current news and promotions choices,
 * and failed requests.
 */
package emailsubscriptions;

import base.BaseView;

/**
 * View side of the e-mail subscriptions screen.
 */
public interface EmailSubscriptionsView extends BaseView {

    void setLoading(boolean loading);

    /** Null: the news question is not answered yet; shown as not subscribed. */
    void showSubscriptions(Boolean news, Boolean promotions);

    void showError();
}
