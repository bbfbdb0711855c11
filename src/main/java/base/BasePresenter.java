/*
 * Presenter contract: it receives the account and is then started by its view.
 */
package base;

import com.solnenix.jalvazo.model.local.AccountVO;

/**
 * A presenter of the presenter pattern: given the account, then started by its view.
 */
public interface BasePresenter {

    void setAccount(AccountVO account);

    void start();
}
