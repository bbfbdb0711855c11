/*
 * Presenter contract: it is started and stopped with the screen, asked to resend, and given the
 * account.
 */
package activation;

import com.solnenix.jalvazo.model.local.AccountVO;

/**
 * Presenter side of the account activation screen: the view drives it with its lifecycle and the
 * resend button.
 */
public interface ScreenPresenter
{
    void start();

    void stop();

    void resend();

    void setAccount(AccountVO account);
}
