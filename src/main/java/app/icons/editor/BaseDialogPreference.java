/*
 * Base for preferences that show a dialog built with AlertDialogBuilder in place of the
 * framework's own. showDialog builds the dialog with title, icon, both buttons and either an
 * inflated layout bound by onBindDialogView or the plain message. It lets subclasses adjust the
 * builder through onDialogBuilt, registers for activity-destroy callbacks, and shows the dialog.
 * onClick records the pressed button, and onDismiss unregisters, drops the dialog and calls
 * onDialogClosed with whether that button was positive. An interactive flag blocks clicks and
 * enables or disables every view of the bound row.
 */
package app.icons.editor;

import dialog.AlertDialogBuilder;

import util.Logger;
import app.util.PreferenceStyler;
import app.util.ReflectionUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import com.solnenix.jalvazo.R;

public abstract class BaseDialogPreference extends DialogPreference {
	private Dialog dialog;
	/**
	 * Last button pressed; reset to negative by showDialog and compared with BUTTON_POSITIVE in
	 * onDismiss.
	 */
	private int dialogResult;
	/**
	 * Interactive state; gates onClick and is pushed to the whole row in onBindView.
	 */
	private boolean enabled = true;

	public BaseDialogPreference(final Context context) {
		super(context);
	}

	public BaseDialogPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseDialogPreference(
		final Context context, final AttributeSet attrs,
		final int defStyle
	) {
		super(context, attrs, defStyle);
	}

	public BaseDialogPreference(
		final Context context, final AttributeSet attrs,
		final int defStyleAttr,
		final int defStyleRes
	) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Calls PreferenceManager's declared registration method by reflection; any failure is logged
	 * and swallowed, so the dialog still shows without the destroy callback.
	 */
	private static void registerActivityDestroyListener(
		final PreferenceManager preferenceManager,
		final PreferenceManager.OnActivityDestroyListener listener
	) {
		try {
			Method registerOnActivityDestroyListener =
				ReflectionUtils.getDeclaredMethod(
					PreferenceManager.class,
					"registerOnActivityDestroyListener",
					PreferenceManager.OnActivityDestroyListener.class
				);
			registerOnActivityDestroyListener.setAccessible(true);
			registerOnActivityDestroyListener.invoke(
				preferenceManager, listener
			);
		} catch (Exception e) {
			Logger.error("DialogPreferenceCompat", e);
		}
	}

	/**
	 * Reflective counterpart of the registration above, used on dismiss; failures are likewise
	 * only logged.
	 */
	private static void unregisterActivityDestroyListener(
		final PreferenceManager preferenceManager,
		final PreferenceManager.OnActivityDestroyListener listener
	) {
		try {
			Method unregisterOnActivityDestroyListener =
				ReflectionUtils.getDeclaredMethod(
					PreferenceManager.class,
					"unregisterOnActivityDestroyListener",
					PreferenceManager.OnActivityDestroyListener.class
				);
			unregisterOnActivityDestroyListener.setAccessible(true);
			unregisterOnActivityDestroyListener.invoke(
				preferenceManager, listener
			);
		} catch (Exception e) {
			Logger.error("DialogPreferenceCompat", e);
		}
	}

	protected void onDialogShow(final DialogInterface dialog) {
	}

	protected void onDialogBuilt(final AlertDialogBuilder builder) {
	}

	/**
	 * Walks the view tree depth-first so nested children of the row are enabled or disabled too,
	 * not just the root.
	 */
	private void setEnabledRecursive(View v, boolean enabled) {
		v.setEnabled(enabled);
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++)
				setEnabledRecursive(vg.getChildAt(i), enabled);
		}
	}

	private void handleShow(final DialogInterface dialog) {
		onDialogShow(dialog);
	}

	public void setInteractive(final boolean enabled) {
		// Skips notifyChanged when nothing changed; otherwise the rebind it causes reapplies the
		// flag in onBindView.
		if (this.enabled == enabled)
			return;
		this.enabled = enabled;
		notifyChanged();
	}

	@Override
	public Dialog getDialog() {
		return dialog;
	}

	@Override
	protected void onBindView(final View view) {
		super.onBindView(view);
		PreferenceStyler.applyPreferenceColors(this, view);
		// The dialog reuses the preference's own icon on each bind.
		setDialogIcon(getIcon());
		setEnabledRecursive(view, enabled);
	}

	@Override
	protected void onClick() {
		// A non-interactive preference ignores taps, so no dialog opens.
		if (enabled)
			super.onClick();
	}

	@Override
	protected View onCreateDialogView() {
		final int resourceId = getDialogLayoutResource();
		// Returning null makes showDialog fall back to the dialog message.
		if (resourceId == 0)
			return null;
		// Must only run after showDialog has assigned builder, because it inflates with the
		// builder's context, which carries the dialog theme.
		final LayoutInflater inflater = LayoutInflater.from(builder.getContext());
		return inflater.inflate(resourceId, null);
	}

	@Override
	public void onDismiss(final DialogInterface d) {
		unregisterActivityDestroyListener(getPreferenceManager(), this);
		// Cleared before onDialogClosed so getDialog returns null once the dialog is gone.
		dialog = null;
		onDialogClosed(dialogResult == DialogInterface.BUTTON_POSITIVE);
	}

	private AlertDialogBuilder builder;

	@Override
	protected void showDialog(final Bundle state) {
		final Context context = getContext();

		// Defaults to negative so a dismissal without any button (back key, outside touch) reports
		// a non-positive result.
		dialogResult = DialogInterface.BUTTON_NEGATIVE;

		builder = new AlertDialogBuilder(context, R.style.AlarmDaysDialogTheme)
			.setTitle(getDialogTitle())
			.setIcon(getDialogIcon())
			.setPositiveButton(getPositiveButtonText(), this)
			.setNegativeButton(getNegativeButtonText(), this);

		View contentView = onCreateDialogView();
		if (contentView != null) {
			onBindDialogView(contentView);
			builder.setView(contentView);
		} else {
			builder.setMessage(getDialogMessage());
		}

		// Hook for subclasses to change the builder before the dialog is created.
		onDialogBuilt(builder);

		// Registers this preference for activity-destroy callbacks; onDismiss removes the
		// registration.
		registerActivityDestroyListener(
			getPreferenceManager(), BaseDialogPreference.this
		);

		dialog = builder.create();

		// Restores dialog state saved across a configuration change.
		if (state != null)
			dialog.onRestoreInstanceState(state);
		// Routes dismissal to onDismiss, which finishes the close sequence.
		dialog.setOnDismissListener(this);
		dialog.setOnShowListener(this::handleShow);

		dialog.show();
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// Subclasses that override onClick must call this to have their button counted in
		// onDismiss.
		dialogResult = which;
	}
}
