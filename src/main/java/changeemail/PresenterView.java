/*
 * Declares what the presenter drives on the change e-mail view: loading, errors as text, the
 * current, pending and new addresses, a finished resend and a removed address.
 */
package changeemail;

import base.BaseView;

/**
 * View side of the change e-mail screen.
 */
public interface PresenterView extends BaseView {

    void setLoading(boolean loading);

    void showError(String message);

    void showCurrentEmail(String email);

    void showPendingEmail(String email);

    void showNewEmail(String email);

    void showResendFinished();

    void showEmailRemoved();
}
