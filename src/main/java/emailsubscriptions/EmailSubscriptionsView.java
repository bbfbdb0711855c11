package emailsubscriptions;

import base.BaseView;

/**
 * View side of the e-mail subscriptions screen.
 */
public interface EmailSubscriptionsView extends BaseView {

    void setLoading(boolean loading);

    void showSubscriptions(boolean news, boolean promotions);

    void showError();
}
