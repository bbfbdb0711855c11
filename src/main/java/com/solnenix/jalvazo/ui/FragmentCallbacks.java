/*
 * Notifies a host when a fragment becomes shown or hidden.
 */
package com.solnenix.jalvazo.ui;

import androidx.fragment.app.Fragment;

public abstract interface FragmentCallbacks {
	abstract void onFragmentShown(Fragment fragment);

	abstract void onFragmentHidden(Fragment fragment);
}
