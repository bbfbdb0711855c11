/*
 * Declares the calls the change e-mail view makes on its presenter: stop, read the pending
 * address, submit, resend activation and confirm.
 */
package changeemail;

import base.BasePresenter;

/**
 * Presenter side of the change e-mail screen.
 */
public interface Presenter extends BasePresenter {

    void stop();

    String getPendingEmail();

    void submitNewEmail(String newEmail);

    void onResendActivationClicked();

    void confirmEmailChange();
}
