/*
 * Declares what the change password view tells its presenter: each field's edits as they happen, a
 * whole-form validation, the final submit, and stop.
 */
package passwordcontract;

import base.BasePresenter;

/**
 * Presenter side of the change password dialog.
 */
public interface ChangePasswordCallbacks extends BasePresenter {

    void stop();

    void onOldPasswordChanged(String userInput);

    void onPasswordChanged(String newPassword);

    void onRepeatChanged(String userInput);

    void validateFields(String oldPassword, String newPassword, String repeatPassword);

    void submitPassword(String oldPassword, String newPassword, String repeatPassword);
}
