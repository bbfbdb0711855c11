/*
 * Interface only: implementations receive the signed-in account, start and stop signals, and the
 * user's yes-or-no subscription choice.
 */
package newsupdates;

import com.solnenix.jalvazo.model.local.AccountVO;

/**
 * Presenter side of the news and updates screen: the view drives it with its lifecycle and the
 * user's choice.
 */
public interface SubscriptionPresenter {

    void setAccount(AccountVO account);

    void start();

    void stop();

    void onSubscribeChosen(boolean subscribe);
}
