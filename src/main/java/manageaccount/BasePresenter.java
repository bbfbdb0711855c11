package manageaccount;

/**
 * Presenter side of the manage account screen.
 */
public interface BasePresenter extends base.BasePresenter {

    String getName();

    void changePassword(String password);

    void deleteAccount();

    void changeName(String newValue);

    void stop();
}
