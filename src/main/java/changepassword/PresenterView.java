/*
 * Declares what the presenter drives on the change password view: loading, success and errors
 * given as resource ids.
 */
package changepassword;

import base.BaseView;

/**
 * View side of the change password screen.
 */
public interface PresenterView extends BaseView {

    void setLoading(boolean loading);

    void showPasswordChanged();

    void showError(int errorId);
}
