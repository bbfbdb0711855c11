/*
 * Calls a ScreenPresenter makes on the activation screen to show the email, loading state, results
 * and closing.
 */
package activation;

/**
 * View side of the account activation screen.
 */
public interface AccountActivationScreen
{
    void setPresenter(ScreenPresenter presenter);

    void showAccountEmail(String email);

    void setLoading(boolean loading);

    void showResendFinished();

    void showError();

    void closeScreen();
}
