/*
 * Profile screen fragment. It inflates its layout, binds two text fields and four buttons that
 * each open an account screen, and asks its presenter to start on every resume; the presenter
 * answers through showProfile. attachPresenter must run before the first onResume, and showProfile
 * works only once onViewCreated has bound the text fields.
 */
package profilecontract;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.profile.connected_services.ConnectedServicesActivity;
import com.solnenix.jalvazo.ui.profile.email_subscriptions.EmailSubscriptionsActivity;
import com.solnenix.jalvazo.ui.profile.manage_account.ManageAccountActivity;
import com.solnenix.jalvazo.ui.profile.troubleshooting.TroubleShootingActivity;

/**
 * Shows the signed-in user's name and email, and leads to the account's other screens.
 */
public final class ProfileFragment extends Fragment implements ProfileView
{
	/**
	 * Set only through attachPresenter and used in onResume without a null check.
	 */
	private ProfileCallbacks presenter;

	private TextView nameView;
	private TextView emailView;

	public static ProfileFragment newInstance()
	{
		return new ProfileFragment();
	}

	@Override
	public void attachPresenter(final ProfileCallbacks presenter)
	{
		this.presenter = presenter;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_profile, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Kept so showProfile can fill them; they are null before onViewCreated runs.
		nameView = (TextView) view.findViewById(R.id.profile_name);
		emailView = (TextView) view.findViewById(R.id.profile_email);
		opens(view, R.id.profile_manage_account, ManageAccountActivity.class);
		opens(view, R.id.profile_email_subscriptions, EmailSubscriptionsActivity.class);
		opens(view, R.id.profile_connected_services, ConnectedServicesActivity.class);
		opens(view, R.id.profile_troubleshooting, TroubleShootingActivity.class);
	}

	/**
	 * Each button starts its activity with a plain intent that carries no extras.
	 */
	private void opens(final View view, final int buttonId, final Class<?> activity)
	{
		view.findViewById(buttonId).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				startActivity(new Intent(requireContext(), activity));
			}
		});
	}

	@Override
	public void onResume()
	{
		// start runs on every resume, not only the first, so the profile is shown again each time
		// the user returns to this screen.
		super.onResume();
		// The presenter reads the account here, so the host delivers the account before resume.
		presenter.start();
	}

	@Override
	public void showProfile(final String name, final String email)
	{
		// A null name or email shows as empty text.
		nameView.setText(name);
		emailView.setText(email);
	}
}
