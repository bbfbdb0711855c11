/*
 * Builds an alert dialog with a single OK button. Its title and message come from one of two
 * string pairs, chosen by a private type code: 1 gives the loading text and 2 gives the retry
 * text. The two factory methods are the only way to create one. hasErrors lets a caller scan a
 * state map first to decide whether a dialog is needed.
 */
package com.solnenix.jalvazo.ui.store;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.model.device.DeviceAppState;

import java.util.Map;

final class AppStateDialog extends AlertDialog {

	private AppStateDialog(@NonNull Context context, int type) {
		super(context);
		setTitle(context.getText(getTitleResId(type)));
		setMessage(context.getText(getMessageResId(type)));
		setButton(BUTTON_POSITIVE, context.getText(R.string.button_ok), (OnClickListener) null);
	}

	/**
	 * Returns true at the first value whose state is "error", and false for an empty map. Every
	 * value must be a DeviceAppState, or the cast throws.
	 */
	public static boolean hasErrors(@NonNull Map states) {
		for (Object state1 : states.values()) {
			if ("error".equals(((DeviceAppState) state1).getState())) {
				return true;
			}
		}
		return false;
	}

	@NonNull
	static AppStateDialog createLoadingDialog(@NonNull Context context) {
		return new AppStateDialog(context, 1);
	}

	@NonNull
	static AppStateDialog createRetryDialog(@NonNull Context context) {
		return new AppStateDialog(context, 2);
	}

	private static int getMessageResId(int type) {
		switch (type) {
			case 1:
				return R.string.dialog_apps_loading_message;
			case 2:
				return R.string.dialog_apps_retry_message;
			default:
				throw new IllegalArgumentException("Unexpected type: " + type);
		}
	}

	private static int getTitleResId(int type) {
		switch (type) {
			case 1:
				return R.string.dialog_apps_loading_title;
			case 2:
				return R.string.dialog_apps_retry_title;
			default:
				throw new IllegalArgumentException("Unexpected type: " + type);
		}
	}
}
