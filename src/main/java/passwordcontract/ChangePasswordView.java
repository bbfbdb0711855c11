/*
 * The calls the change password presenter makes on its dialog: per-field error flags, submit
 * button state, loading state, an error message, and success.
 */
package passwordcontract;

/**
 * View side of the change password dialog.
 */
public interface ChangePasswordView {

    void attachPresenter(Object presenter);

    void showOldPasswordError(boolean isValid);

    void showPasswordError(boolean isValid);

    void showRepeatError(boolean isValid);

    void setSubmitEnabled(boolean enabled);

    void setLoading(boolean loading);

    void showError(String message);

    void onPasswordChanged();
}
