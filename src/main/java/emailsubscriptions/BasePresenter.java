/*
 * Presenter contract for the subscriptions screen: start and stop follow the fragment's resume and
 * pause, and each switch change arrives separately.
 */
package emailsubscriptions;

import com.solnenix.jalvazo.model.web.UserInfo;

/**
 * Presenter side of the e-mail subscriptions screen.
 */
public interface BasePresenter extends base.BasePresenter {

    void stop();

    void onNewsChanged(boolean isChecked);

    void onPromotionsChanged(boolean isChecked);

    UserInfo.Subscription getSubscription();

    void restoreSubscription(UserInfo.Subscription subscription);
}
