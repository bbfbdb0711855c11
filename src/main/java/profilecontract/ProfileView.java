/*
 * The calls between the profile fragment and its presenter: attach, then display the name and
 * email.
 */
package profilecontract;

/**
 * View side of the profile screen.
 */
public interface ProfileView
{
	void attachPresenter(ProfileCallbacks presenter);

	void showProfile(String name, String email);
}
