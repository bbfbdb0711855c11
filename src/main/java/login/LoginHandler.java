/*
 * Callback pair that the login page calls when either of its two buttons is tapped.
 */
package login;

/**
 * Receives the clicks of the device-flow login page: the login button of the login form and the
 * button of the account status step.
 */
public interface LoginHandler {
    void onLoginClicked();

    void onStepClicked();
}
