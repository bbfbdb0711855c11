/*
 * Holds the account and the last fetched user info for the change-email screen, sends user actions
 * to the interactor, and turns each result back into a view update. Each request first sets the
 * view to loading, and each result callback clears loading before showing anything, including
 * errors. start registers for results before it fetches, so the reply is not missed.
 */
package com.solnenix.jalvazo.ui.profile.manage_account.change_email;

import changeemail.Presenter;
import changeemail.PresenterView;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserInfo;

public class ChangeEmailPresenter implements Presenter, ChangeEmailContract.View {

    private final PresenterView view;
    private final ChangeEmailContract interactor;

    private AccountVO account;

    private UserInfo userInfo;

    /**
     * Binding both directions here lets the fragment and the interactor call back as soon as
     * construction finishes.
     */
    ChangeEmailPresenter(PresenterView view, ChangeEmailContract interactor) {
        this.view = view;
        view.setPresenter(this);


        this.interactor = interactor;
        interactor.setView(this);
    }

    @Override
    public void showError(String message) {
        view.setLoading(false);
        view.showError(message);
    }

    @Override
    public void showUserInfo(UserInfo userInfo) {
        view.setLoading(false);
        // A fetch without user info keeps the last one and shows nothing new.
        if (userInfo == null) {
            return;
        }
        this.userInfo = userInfo;
        // A pending new email takes precedence: when newEmail is set, the pending address is
        // shown; otherwise the current email is shown.
        if (userInfo.getNewEmail() != null) {
            view.showPendingEmail(userInfo.getNewEmail());
        } else {
            view.showCurrentEmail(userInfo.getEmail());
        }
    }

    @Override
    public void onActivationEmailRemoved() {
        view.setLoading(false);
        view.showEmailRemoved();
    }

    /**
     * Reads the stored user info, so it relies on an earlier showUserInfo call having stored a
     * non-null value.
     */
    @Override
    public String getPendingEmail() {
        return userInfo.getNewEmail();
    }

    @Override
    public void onResendActivationClicked() {
        view.setLoading(true);
        interactor.resendActivationEmail(account, userInfo.getNewEmail());
    }

    @Override
    public void setAccount(AccountVO account) {
        this.account = account;
    }

    @Override
    public void onEmailChanged(String email) {
        view.setLoading(false);
        view.showNewEmail(email);
    }

    @Override
    public void submitNewEmail(String newEmail) {
        view.setLoading(true);
        interactor.requestEmailChange(account, newEmail);
    }

    @Override
    public void start() {
        interactor.registerReceiver();
        view.setLoading(true);
        interactor.fetchUserInfo(account);
    }

    @Override
    public void stop() {
        interactor.unregisterReceiver();
    }

    @Override
    public void onResendFinished() {
        view.setLoading(false);
        view.showResendFinished();
    }

    /**
     * Confirms the pending address taken from the fetched user info, whereas submitNewEmail sends
     * the address passed to it.
     */
    @Override
    public void confirmEmailChange() {
        view.setLoading(true);
        interactor.changeEmail(account, userInfo.getNewEmail());
    }
}
