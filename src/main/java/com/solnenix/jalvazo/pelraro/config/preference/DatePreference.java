/*
 * Edits a date setting stored as a "yyyy-MM-dd" string and displayed as a localized medium date.
 * The constructor reads optional min_date and max_date bounds from the schema property. edit
 * builds a DateEditor holding the current widget value and the bounds. Its createDialog makes a
 * DateEditorDialog around a DatePicker limited to those bounds. OK formats the picked day back to
 * the ISO pattern and passes it through DateEditorListener into setValue and
 * onDialogClickPositive. Cancel, back or an outside touch leads to onDialogCancel. applyValue
 * parses the stored string and shows it as the row title inside an array, otherwise as the
 * summary.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

import app.util.ConversionUtils;
import util.Logger;
import locale.LocaleProvider;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public final class DatePreference extends BasePreference {
    /**
     * Storage format with a fixed US locale, so stored strings keep the same pattern and digits
     * whatever the user's locale; shared by every instance and by the dialog.
     */
    private static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Display-only format in the app locale, so the shown text can differ from the stored string.
     */
    private final DateFormat displayFormat = DateFormat
            .getDateInstance(DateFormat.MEDIUM, LocaleProvider.getLocale());
    /**
     * Reused across applyValue calls to turn the parsed date into display text.
     */
    private final Calendar calendar = new GregorianCalendar(LocaleProvider.getLocale());
    private final String maxDate;
    private final String minDate;

    public DatePreference(final Activity activity, final WidgetSettingsSchemaProperty schemaItem) {
        super(activity);
        // Bounds are kept as raw strings; the dialog parses them later and skips any that are
        // empty or do not parse.
        minDate = ConversionUtils.toStringOrNull(schemaItem.get("min_date"));
        maxDate = ConversionUtils.toStringOrNull(schemaItem.get("max_date"));
    }

    static DateFormat getIsoDateFormat() {
        return isoDateFormat;
    }

    private DialogPreference2 createEditor() {
        return new DateEditor(getActivity(), getInternalListener(), getEditorTitle(), this,
                (String) getWidgetValue(), minDate, maxDate);
    }

    @Override
    public DialogPreference2 edit() {
        return createEditor().edit();
    }

    @Override
    protected void onValueChanged(final Object value) {
        applyValue((String) value);
    }

    protected void applyValue(String value) {
        // The base class receives the raw string before parsing, so an unparsable value is still
        // passed on; only the display is cleared.
        super.onValueChanged(value);
        if (!TextUtils.isEmpty(value)) {
            try {
                calendar.setTime(isoDateFormat.parse(value));
            } catch (final ParseException e) {
                Logger.logException("DateWidgetPreference", "onValueChanged()", e);
                // Clearing value makes displayValue null below, so a bad stored string shows no
                // date instead of a stale one.
                value = null;
            }
        }
        // The time of day is zeroed so only the calendar day goes into the display format.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        final String displayValue = value == null ? null
                : displayFormat.format(calendar.getTime());
        // Inside an array the date replaces the row title and the summary is cleared; a standalone
        // row keeps its title and shows the date as summary.
        if (isInArray()) {
            setTitle(displayValue);
            setSummary(null);
        } else {
            setSummary(displayValue);
        }
    }

    public static final class DateEditor extends DialogPreference2 {
        private String maxDate;
        private String minDate;

        public DateEditor(final Activity activity, final EditorListener listener,
                          final CharSequence title, final BasePreference preference, final String value,
                          final String minDate, final String maxDate) {
            super(activity, listener, title, preference, value);
            this.minDate = minDate;
            this.maxDate = maxDate;
        }

        @Override
        protected View onCreateDialogView(final Activity activity) {
            // No content view is supplied because createDialog builds the whole dialog.
            return null;
        }

        @Override
        protected Dialog createDialog() {
            return new DateEditorDialog(getContext(), listener, getTitle(), (String) getValue(),
                    minDate, maxDate);
        }

        /**
         * Bridges the dialog's callbacks to the DialogPreference2 flow: cancel goes to
         * onDialogCancel, and a picked date is stored and then confirmed.
         */
        private final DateEditorDialog.DateEditorListener listener = new DateEditor.DateEditorDialog.DateEditorListener() {
            @Override
            public void onCancelled() {
                onDialogCancel();
            }

            @Override
            public void onDateSelected(final String value) {
                // The value is set before onDialogClickPositive so the positive handler already
                // sees the picked date.
                setValue(value);
                onDialogClickPositive();
            }
        };

        private static final class DateEditorDialog extends AlertDialog implements DialogInterface.OnShowListener {
            /**
             * Starts at the current time, so an empty or unparsable value opens the picker on
             * today.
             */
            private final Calendar calendar = Calendar.getInstance(LocaleProvider.getLocale());
            private final Activity activity;
            private final DateEditorListener listener;
            private DatePicker datePicker;
            private String maxDate;
            private String minDate;

            private DateEditorDialog(final Activity activity, final DateEditorListener listener,
                                     final CharSequence title, final String value, final String minDate,
                                     final String maxDate) {
                super(activity);
                this.activity = activity;
                this.listener = listener;
                this.minDate = minDate;
                this.maxDate = maxDate;
                if (!TextUtils.isEmpty(value)) {
                    try {
                        calendar.setTime(getIsoDateFormat().parse(value));
                    } catch (final ParseException e) {
                        Logger.logException("DateEditorDialog", "DateEditorDialog()", e);
                    }
                }
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // The view is created only after calendar and both bounds are set, because
                // createView reads all of them to set up the picker.
                setView(createView(activity));
                // -1 and -2 are the values of DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
                setButton(-1, activity.getText(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        // DatePicker months are zero-based like Calendar.MONTH, so they are copied
                        // over without adjustment.
                        calendar.set(Calendar.YEAR, datePicker.getYear());
                        calendar.set(Calendar.MONTH, datePicker.getMonth());
                        calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        listener.onDateSelected(getIsoDateFormat().format(calendar.getTime()));
                    }
                });
                setButton(-2, activity.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        listener.onCancelled();
                    }
                });
                setCancelable(true);
                setOnShowListener(this);
                // Back or an outside touch reports onCancelled as well, so every way of leaving
                // without OK ends in the same callback.
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        listener.onCancelled();
                    }
                });
                setTitle(null);
            }

            private View createView(final Activity activity) {
                datePicker = (DatePicker) activity.getLayoutInflater()
                        .inflate(R.layout.prefs_widget_settings_date, null);
                Date min = null;
                if (!TextUtils.isEmpty(minDate)) {
                    try {
                        min = getIsoDateFormat().parse(minDate);
                    } catch (final ParseException e) {
                        Logger.logException("DateEditorDialog", "onCreateView() Failed to parse mMinDate", e);
                    }
                }
                Date max = null;
                if (!TextUtils.isEmpty(maxDate)) {
                    try {
                        max = getIsoDateFormat().parse(maxDate);
                    } catch (final ParseException e) {
                        Logger.logException("DateEditorDialog", "onCreateView() Failed to parse mMaxDate", e);
                    }
                }
                // A bound is applied only if it parses, and the max only when it is strictly later
                // than the min; for example, min and max on the same day leave only the min set,
                // because compareTo returns 0.
                if (min != null || max != null) {
                    if (min != null) {
                        datePicker.setMinDate(min.getTime());
                    }
                    if (max != null && (min == null || max.compareTo(min) >= 1)) {
                        datePicker.setMaxDate(max.getTime());
                    }
                }
                // Shows the stored day, or today when there was none.
                datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                return datePicker;
            }

            @Override
            public void onShow(final DialogInterface dialog) {
                // Sends a screen view each time the dialog is shown, including when it is shown
                // again.
                reportScreenView();
            }

            private void reportScreenView() {
                final Tracker tracker = ((App) activity.getApplication()).getTracker();
                tracker.setScreenName("Widget Settings Date");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

            interface DateEditorListener {
                void onCancelled();

                void onDateSelected(String value);
            }
        }
    }
}
