/*
 * Dialog preference that edits an integer with a seek bar inflated from preference_dialog_seekbar.
 * The maximum, and whether the cancel button is hidden, come from XML attributes. currentValue
 * follows the bar, while pendingValue snapshots the value when the dialog binds, so cancel can
 * roll the bar back and the positive button persists only a real change. Each progress change is
 * clamped to optional limits and persisted at once through the change listener. After the dialog
 * closes, a ValueChangeListener is told.
 */
package app.icons.editor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.ui.widget.typeface.FontTextView;

import res.StyleableAttrs;

public abstract class SeekBarPreference extends BaseDialogPreference
	implements SeekBar.OnSeekBarChangeListener {
	protected FontTextView valueView;
	private int minValue = 0;
	private int currentValue;
	private SeekBar seekBar;
	private boolean hideNegativeButton = true;
	private int maxValue;
	private boolean dialogOpen;
	private ValueChangeListener changeListener;
	private String summaryText = "";
	/**
	 * Value captured when the dialog binds; restored on cancel and compared with currentValue to
	 * detect a change.
	 */
	private int pendingValue;

	/**
	 * Optional progress bounds; null means no bound, and they apply only inside onProgressChanged.
	 */
	private Integer maxLimit = null;
	private Integer minLimit = null;

	public SeekBarPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
				StyleableAttrs.maxValue
			);
			// Each styleable array holds one attribute, hence index 0; a missing maximum yields 0.
			this.maxValue = a.getInt(0, 0);
			a.recycle();

			a = context.obtainStyledAttributes(attrs,
				StyleableAttrs.hideNegativeButton
			);
			this.hideNegativeButton = a.getBoolean(0, true);
			a.recycle();
		}

		// Both run after the attributes are read, because the button setup depends on
		// hideNegativeButton.
		setDialogLayout();
		setupButtons();
	}

	private void onUserProgress(final SeekBar seekBar) {
		int newValue = seekBar.getProgress();
		if (newValue != currentValue)
			updateValue(newValue, false);
	}

	/**
	 * @param listener The change listener
	 */
	public void setChangeListener(final ValueChangeListener listener) {
		changeListener = listener;
	}

	/**
	 * Sets the current progress.
	 *
	 * @param value The current progress.
	 */
	public void setValue(final int value) {
		updateValue(value, true);
	}

	public void setPendingValue(final int value) {
		pendingValue = value;
	}

	protected void refreshSummary() {
		if (!summaryText.isEmpty()) {
			setSummaryText(summaryText);
		} else {
			clearSummary();
		}
	}

	/**
	 * Clamps to 0..maxValue, e.g. 120 with max 100 becomes 100 and -5 becomes 0. The snapshot is
	 * refreshed only while the dialog is closed, so an open dialog keeps it for cancel.
	 */
	public void updateValue(final int value, final boolean updatePending) {
		int newValue = value;

		if (newValue > maxValue)
			newValue = maxValue;

		if (newValue < 0)
			newValue = 0;

		if (newValue != currentValue) {
			currentValue = newValue;
		}

		if (updatePending && !dialogOpen)
			pendingValue = newValue;

		if (seekBar != null) {
			seekBar.setProgress(newValue);
		}
	}

	/**
	 * @return True if there is a pending change.
	 */
	protected final boolean hasPendingChange() {
		return currentValue != pendingValue;
	}

	protected void setupButtons() {
		setPositiveButtonText(R.string.ok);

		if (isNegativeButtonHidden()) {
			// A null negative text leaves the dialog without a cancel button.
			setNegativeButtonText(null);
		} else {
			setNegativeButtonText(R.string.cancel);
		}
	}

	public int getPendingValue() {
		return pendingValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	/**
	 * @return The current value.
	 */
	public int getValue() {
		return currentValue;
	}

	protected final SeekBar getSeekBar() {
		return seekBar;
	}

	/**
	 * Clears the summary and makes its view {@link android.view.View#GONE}.
	 */
	public void clearSummary() {
		summaryText = "";
		if (valueView == null)
			return;
		valueView.setText("");
		valueView.setVisibility(View.GONE);
	}

	public void setSummaryText(final String summaryText) {
		this.summaryText = summaryText;
		if (valueView == null)
			return;
		valueView.setText(summaryText);
		valueView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onBindDialogView(final View view) {
		super.onBindDialogView(view);

		dialogOpen = true;
		// Snapshot taken before binding so cancel returns to the value shown on open.
		pendingValue = currentValue;
		seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		valueView = (FontTextView) view.findViewById(R.id.percentView);
		// The max is set before the value, so the bar does not cut the progress to its previous
		// max.
		seekBar.setMax(maxValue);
		setValue(currentValue);
		// The listener is attached after the initial setValue, so showing the dialog does not
		// trigger persistence.
		seekBar.setOnSeekBarChangeListener(this);
		refreshSummary();
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				persistIfChanged();
				break;

			default:
				// Any non-positive button rolls the bar back to the snapshot; this needs seekBar
				// to be bound.
				resetProgress();
				break;
		}
		// Super records the button so onDismiss can report the result.
		super.onClick(dialog, which);
	}

	@Override
	protected void onDialogClosed(final boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		dialogOpen = false;
		final ValueChangeListener listener = changeListener;
		if (listener != null)
			listener.onValueChanged(SeekBarPreference.this);
	}

	@Override
	protected Object onGetDefaultValue(final TypedArray a, final int index) {
		return a.getInt(index, 0);
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, int progress, final boolean fromUser) {
		// Track the new value, then clamp the seekbar to the configured limits
		if (currentValue != progress) {
			currentValue = progress;
		}

		// Clamping re-enters this method: with minLimit 10 and progress 5, setProgress(10) calls
		// back with 10, where setting 10 again fires nothing; the outer call then persists 10.
		if (minLimit != null && progress <= minLimit) {
			seekBar.setProgress(minLimit);
		} else if (maxLimit != null && progress >= maxLimit) {
			seekBar.setProgress(maxLimit);
		} else {
			seekBar.setProgress(progress);
		}

		// Every change is persisted immediately; with the cancel button hidden this is the only
		// persistence path.
		if (callChangeListener(seekBar.getProgress())) {
			persistInt(seekBar.getProgress());
			notifyChanged();
		}

		onUserProgress(seekBar);
	}

	@Override
	protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
		// The persisted value is read with the current value as fallback; otherwise the declared
		// default is used.
		setValue(restoreValue ? getPersistedInt(currentValue) : (Integer) defaultValue);
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		final int progress = seekBar.getProgress();
		if (progress != currentValue)
			onUserProgress(seekBar);
	}

	/**
	 * @return True if the dialog is open.
	 */
	protected final boolean isDialogOpen() {
		return dialogOpen;
	}

	/**
	 * @return True if the Negative/Cancel button is hidden, false
	 * otherwise.
	 */
	protected final boolean isNegativeButtonHidden() {
		return hideNegativeButton;
	}

	/**
	 * Perform persistence if a change was made to the seekBar value.
	 */
	protected void persistIfChanged() {
		// With no cancel button, changes were already persisted by onProgressChanged.
		if (isNegativeButtonHidden())
			return;

		// Persist/notify the state of the seekBar
		if (currentValue != pendingValue) {
			if (callChangeListener(currentValue)) {
				persistInt(currentValue);
				notifyChanged();
			}
		}
	}

	/**
	 * Resets the progress value of the seekBar to the pending value.
	 */
	protected void resetProgress() {
		// The resulting progress callback also persists the rolled-back value.
		seekBar.setProgress(pendingValue);
	}

	/**
	 * Set the layout to inflate in the dialog.
	 */
	protected void setDialogLayout() {
		setDialogLayoutResource(R.layout.preference_dialog_seekbar);
	}

	/**
	 * @param value the value to set
	 */
	public void setMaxValue(final int value) {
		// currentValue is trimmed to the new maximum, e.g. 80 with a new max of 50 becomes 50.
		if (value != maxValue) {
			maxValue = value;
			if (seekBar != null)
				seekBar.setMax(value);
			if (currentValue > value)
				currentValue = value;
		}
	}

	/**
	 * Called after every close, whichever button was used.
	 */
	public interface ValueChangeListener {
		void onValueChanged(BaseDialogPreference preference);
	}

	/**
	 * Takes effect on the next progress change, not on the current one.
	 */
	public void setMaxLimit(final Integer value) {
		this.maxLimit = value;
	}

	public void setMinValue(final int value) {
		this.minValue = value;
	}

	public void setMinLimit(final Integer value) {
		this.minLimit = value;
	}
}
