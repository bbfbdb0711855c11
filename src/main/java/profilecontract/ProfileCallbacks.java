/*
 * The calls the profile view makes on its presenter: the signed-in account, then start.
 */
package profilecontract;

import com.solnenix.jalvazo.model.local.AccountVO;

/**
 * Presenter side of the profile screen.
 */
public interface ProfileCallbacks
{
	void setAccount(AccountVO account);

	void start();
}
