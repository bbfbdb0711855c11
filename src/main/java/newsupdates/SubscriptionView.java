/*
 * The calls a presenter makes back into the screen: progress on or off, then success or error.
 */
package newsupdates;

/**
 * View side of the news and updates screen.
 */
public interface SubscriptionView {

    void setPresenter(SubscriptionPresenter presenter);

    void setProgressVisible(boolean visible);

    void showSuccess();

    void showError();
}
