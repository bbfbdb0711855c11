/*
 * Connects the change-password fragment to its interactor. A click sets loading and requests a
 * reset for the stored account, and the success or error callback clears loading before updating
 * the view. start and stop mark the period in which results are received.
 */
package com.solnenix.jalvazo.ui.profile.manage_account.change_password;

import changepassword.Presenter;
import changepassword.PresenterView;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.WebError;

public final class ChangePasswordPresenter implements Presenter, ChangePasswordContract.View {

    private final PresenterView view;
    private final ChangePasswordContract interactor;

    private AccountVO account;

    ChangePasswordPresenter(PresenterView view, ChangePasswordContract interactor) {
        this.view = view;
        view.setPresenter(this);

        this.interactor = interactor;
        interactor.setView(this);
    }

    @Override
    public void onPasswordChanged() {
        view.setLoading(false);
        view.showPasswordChanged();
    }

    @Override
    public void showError(WebError error) {
        view.setLoading(false);
        // The view receives only the error id from the WebError, not the error object itself.
        view.showError(error.getErrorId());
    }

    @Override
    public AccountVO getAccount() {
        return account;
    }

    @Override
    public void setAccount(AccountVO account) {
        this.account = account;
    }

    @Override
    public void start() {
        interactor.registerReceiver();
    }

    @Override
    public void stop() {
        interactor.unregisterReceiver();
    }

    @Override
    public void onChangePasswordClicked() {
        view.setLoading(true);
        interactor.resetPassword(account);
    }
}
