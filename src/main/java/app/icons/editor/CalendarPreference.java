/*
 * Date-picking dialog preference whose selected date lives in a locale-aware Calendar. Subclasses
 * supply the dialog layout, the summary DateFormat, and bindCalendar, which copies the dialog's
 * widgets into the calendar when the positive button is pressed. Committing updates the summary
 * and, if the change listener accepts, calls persistLong and notifies. setTimeMillis changes the
 * date from outside, but only while no dialog is showing unless told otherwise.
 */
package app.icons.editor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import locale.LocaleProvider;
import com.solnenix.jalvazo.R;

public abstract class CalendarPreference extends BaseDialogPreference {
	/**
	 * Holds the selected date; copies leave through getCalendarCopy so callers cannot change it.
	 */
	private final Calendar calendar = Calendar.getInstance(LocaleProvider.getLocale());
	/**
	 * True from showDialog until onDialogClosed; stops setTimeMillis from overwriting a date being
	 * edited.
	 */
	private boolean dialogShowing;
	private DateFormat dateFormat;

	public CalendarPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initPreference(context, attrs);
	}

	public CalendarPreference(final Context context, final AttributeSet attrs,
							  final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPreference(context, attrs);
	}

	private void initPreference(final Context context, @SuppressWarnings("UnusedParameters") final AttributeSet attrs) {
		// Not persistent, so the framework's persistLong in commitSelection does not write to
		// shared preferences.
		setPersistent(false);
		dateFormat = createDateFormat(context);
		setPositiveButtonText(R.string.ok);
		setNegativeButtonText(R.string.cancel);
		setDialogLayoutResource(getDialogLayoutId());
		setDialogTitle(null);
	}

	protected abstract int getDialogLayoutId();

	protected abstract DateFormat createDateFormat(Context context);

	private void commitSelection() {
		// The subclass writes the dialog's picked values into the calendar before it is formatted
		// and passed on.
		bindCalendar(calendar);

		setSummary(dateFormat.format(calendar.getTime()));
		Date newValue = getDate();
		// If the listener rejects the date, the calendar and summary keep the new date; only
		// persisting and notifying are skipped.
		if (callChangeListener(newValue)) {
			persistLong(newValue.getTime());
			notifyChanged();
		}
	}

	protected void updateSummary() {
		setSummary(dateFormat.format(calendar.getTime()));
	}

	protected final Calendar getCalendarCopy() {
		return (Calendar) calendar.clone();
	}

	public final DateFormat getDateFormatCopy() {
		return (DateFormat) dateFormat.clone();
	}

	protected abstract void bindCalendar(Calendar cal);

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Positive does not call super, so the recorded result stays negative and
				// onDialogClosed receives false; the commit happens here instead.
				commitSelection();
				break;

			default:
				super.onClick(dialog, which);
				break;
		}
	}

	@Override
	protected void onDialogClosed(final boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		dialogShowing = false;
	}

	/**
	 * @return Currently selected date.
	 */
	public Date getDate() {
		return calendar.getTime();
	}

	protected final int getCalendarField(final int field) {
		return calendar.get(field);
	}

	@Override
	protected void showDialog(final Bundle savedInstanceState) {
		super.showDialog(savedInstanceState);
		// Set after super returns, once the dialog has been shown.
		dialogShowing = true;
	}

	/**
	 * Sets the currently selected date.
	 *
	 * @param timeMillis The time in epoch milliseconds.
	 * @param ignoreOpen true to set the date even while the dialog is open,
	 *                   false to set it only while the dialog is not open.
	 */
	public void setTimeMillis(final long timeMillis, final boolean ignoreOpen) {
		if (ignoreOpen || !dialogShowing) {
			calendar.setTimeInMillis(timeMillis);
			updateSummary();
		}
	}
}
