/*
 * Keeps one lazily created store per process that holds the account last passed to setAccount or
 * saveAccount. getInstance uses double-checked locking on the volatile instance, so concurrent
 * first calls build only one store. init and register only make sure that store exists.
 */
package account;

import android.content.Context;

import com.solnenix.jalvazo.model.local.AccountVO;

/**
 * Process-wide holder of the account the current screens work with.
 */
public final class AccountStore {

    private static volatile AccountStore instance;

    /**
     * Volatile so an account set on one thread is seen by readers on other threads.
     */
    private volatile AccountVO account;

    private AccountStore() {
    }

    public static AccountStore getInstance(Context context) {
        if (instance == null) {
            synchronized (AccountStore.class) {
                if (instance == null) {
                    instance = new AccountStore();
                }
            }
        }
        return instance;
    }

    /**
     * Makes sure the shared store exists before a screen starts using it.
     */
    public static void init(Context context) {
        getInstance(context);
    }

    public static void register(Context context) {
        init(context);
    }

    public void setAccount(AccountVO account) {
        this.account = account;
    }

    public void saveAccount(AccountVO account) {
        setAccount(account);
    }
}
