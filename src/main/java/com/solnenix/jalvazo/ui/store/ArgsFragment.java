/*
 * Base fragment that carries an account and a device through its argument bundle and saved state,
 * and tells subclasses when either value changes through onAccountChanged and onDeviceChanged.
 * createArguments writes the bundle under the same keys that readArguments and onSaveInstanceState
 * use. onCreate prefers saved state and falls back to the arguments, and onArgumentsChanged
 * re-reads a replaced bundle.
 */
package com.solnenix.jalvazo.ui.store;

import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.ui.BaseFragment;

public class ArgsFragment extends BaseFragment {

	private DeviceVO device;
	private AccountVO account;

	@NonNull
	public static Bundle createArguments(@NonNull AccountVO account, @NonNull DeviceVO device) {
		Bundle args = new Bundle();
		args.putParcelable("extras.EXTRA_ACCOUNT_VO", account);
		args.putParcelable("extras.EXTRA_DEVICE_VO", device);
		return args;
	}

	@Nullable
	protected final AccountVO getAccount() {
		return account;
	}

	protected BaseStoreActivity getBaseActivity() {
		return (BaseStoreActivity) getActivity();
	}

	@CallSuper
	@Override
	public void onArgumentsChanged(@NonNull Bundle args) {
		super.onArgumentsChanged(args);
		readArguments(args);
	}

	@CallSuper
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On a fresh start the arguments are the only source, and readArguments throws if the
		// bundle or either value is missing.
		if (savedInstanceState == null) {
			readArguments(getArguments());
		} else {
			account = savedInstanceState.getParcelable("extras.EXTRA_ACCOUNT_VO");

			if (account == null) {
				readArguments(getArguments());
			} else {
				// On restore the hooks are called even though the values did not change, so
				// subclasses can rebuild from them; the account first, as readArguments does.
				onAccountChanged(account);
			}

			device = savedInstanceState.getParcelable("extras.EXTRA_DEVICE_VO");

			if (device == null) {
				// When the saved bundle lacks the device, the arguments are read again. If the
				// argument account differs from the one just restored, this can also replace that
				// account and fire its hook a second time.
				readArguments(getArguments());
			} else {
				onDeviceChanged(device);
			}
		}
	}

	@CallSuper
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("extras.EXTRA_DEVICE_VO", device);
		outState.putParcelable("extras.EXTRA_ACCOUNT_VO", account);
	}

	@Nullable
	protected final DeviceVO getDevice() {
		return device;
	}

	public void onAccountChanged(@NonNull AccountVO account) {
	}

	public void onDeviceChanged(@NonNull DeviceVO device) {
	}

	protected void readArguments(@Nullable Bundle args) {
		if (args == null) {
			throw new RuntimeException("Arguments must not be null");
		}

		AccountVO account = args.getParcelable("extras.EXTRA_ACCOUNT_VO");
		if (account == null) {
			throw new IllegalArgumentException("EXTRA_ACCOUNT_VO must not be null");
		} else if (!account.equals(this.account)) {
			this.account = account;
			onAccountChanged(account);
		}

		DeviceVO device = args.getParcelable("extras.EXTRA_DEVICE_VO");
		if (device == null) {
			throw new IllegalArgumentException("EXTRA_DEVICE_VO must not be null");
		} else if (!device.equals(this.device)) {
			this.device = device;
			onDeviceChanged(device);
		}
	}
}
