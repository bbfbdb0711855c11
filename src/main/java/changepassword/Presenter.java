/*
 * Declares what the change password view calls on its presenter: the account, stopping, and the
 * change button.
 */
package changepassword;

import base.BasePresenter;
import com.solnenix.jalvazo.model.local.AccountVO;

/**
 * Presenter side of the change password screen.
 */
public interface Presenter extends BasePresenter {

    AccountVO getAccount();

    void stop();

    void onChangePasswordClicked();
}
