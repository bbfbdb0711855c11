/*
 * Actions the manage-account screen asks of its presenter, on top of the shared base contract.
 */
package manageaccount;

/**
 * Presenter side of the manage account screen.
 */
public interface BasePresenter extends base.BasePresenter {

    String getName();

    void changeName(String name);

    void fetchUserInfo();

    void deleteAccount(String password);

    void stop();
}
