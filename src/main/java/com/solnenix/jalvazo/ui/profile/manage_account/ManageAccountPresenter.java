/*
 * Holds the account for the manage account screen and routes view actions to the interactor, and
 * every request needs an account to be set. start shows the stored account, registers for results
 * and asks for fresh user info. Fetched info or a confirmed rename is written to the local
 * account, and the view is redrawn from the stored copy. A confirmed deletion logs out, while a
 * failed one shows a failure.
 */
package com.solnenix.jalvazo.ui.profile.manage_account;

import app.util.Base64Utils;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserInfo;

import manageaccount.BasePresenter;
import manageaccount.ManageAccountView;

public class ManageAccountPresenter implements BasePresenter, ManageAccountContract.ManageAccountListener
{
    private final ManageAccountView view;
    private final ManageAccountContract interactor;

    private AccountVO account;

    ManageAccountPresenter(ManageAccountView view, ManageAccountContract interactor) {
        this.view = view;
        this.interactor = interactor;

        interactor.setListener(this);
        view.setPresenter(this);
    }

    private void applyAccount(AccountVO account) {
        // A null result from updateAccount leaves the held account as it is, but the view is still
        // redrawn from it, so an unchanged account is shown again.
        if (account != null) setAccount(account);
        if (this.account != null) view.showAccount(this.account);
    }

    @Override
    public void onError(String message) {
        view.hideLoading();
        view.showError(message);
    }

    @Override
    public void onAccountDeleted() {
        interactor.logout();
    }

    @Override
    public String getName() {
        return account != null ? account.name : null;
    }

    @Override
    public void onUserInfoFetched(UserInfo userInfo) {
        view.hideLoading();
        // With no account set, no update is attempted and applyAccount(null) changes nothing.
        AccountVO newAccount = account != null ? interactor.updateAccount(account, userInfo.getName(), userInfo.getEmail()) : null;
        applyAccount(newAccount);
    }

    @Override
    public void changeName(String name) {
        if (account != null) interactor.changeName(account, name);
    }

    @Override
    public void fetchUserInfo() {
        if (account != null) interactor.fetchUserInfo(account);
    }

    @Override
    public void setAccount(AccountVO account) {
        this.account = account;
    }

    @Override
    public void onDeleteFailed() {
        view.showFailure();
    }

    @Override
    public void start() {
        // Showing the held account before the request gives the view data while fresh info loads.
        if (account != null) view.showAccount(account);
        interactor.register();
        if (account != null) interactor.fetchUserInfo(account);
    }

    @Override
    public void stop() {
        interactor.unregister();
    }

    @Override
    public void deleteAccount(String password) {
        // password must be non-null. An empty password shows a failure and sends no request.
        if (!password.isEmpty()) {
            // The password is sent Base64-encoded
            String encodedPassword = Base64Utils.encodeBase64OrNull(password);
            if (account != null) interactor.deleteAccount(account, encodedPassword);
        } else {
            view.showFailure();
        }
   }

    @Override
    public void onNameChanged(String name) {
        // Passes null as the email, which updateAccount skips, so only the name column can change.
        AccountVO newAccount = account != null ? interactor.updateAccount(account, name, null) : null;
        applyAccount(newAccount);
    }

}
