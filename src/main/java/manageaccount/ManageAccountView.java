/*
 * Callbacks the manage-account presenter uses to pass the account, end loading, and report errors
 * or a failed deletion.
 */
package manageaccount;

import base.BaseView;

import com.solnenix.jalvazo.model.local.AccountVO;

/**
 * View side of the manage account screen.
 */
public interface ManageAccountView extends BaseView {

    void showAccount(AccountVO account);

    void hideLoading();

    void showError(String message);

    void showFailure();
}
