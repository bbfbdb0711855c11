/*
 * Shows a duration in seconds as a preference summary and edits it through a dialog of hour,
 * minute and second number pickers. TimerPreference prints the stored value as zero-padded fields,
 * and how many fields it prints depends on the maximum. Its edit methods build a TimerEditor,
 * which creates a TimerEditorDialog on demand. The dialog splits the starting value across the
 * pickers. On Done it adds them back into seconds, clamps the sum to the range and passes it
 * through the editor's listener to setValue and onDialogClickPositive. The Cancel button and a
 * cancel of the dialog both end in onDialogCancel.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;

import util.Logger;
import locale.LocaleProvider;

import java.lang.reflect.Field;
import java.util.Locale;

public final class TimerPreference extends BasePreference {

    /**
     * Reused by every formatDuration call; it is emptied before that method returns, so each call
     * starts from an empty buffer.
     */
    private final StringBuilder builder = new StringBuilder();
    /**
     * Range bounds in seconds handed to the editor; maxValue also decides which fields
     * formatDuration prints. The default maximum is one below Integer.MAX_VALUE, while the static
     * editor uses Integer.MAX_VALUE itself.
     */
    private int minValue = 0;
    private int maxValue = Integer.MAX_VALUE - 1;

    public TimerPreference(@NonNull final Activity activity) {
        super(activity);
    }

    /**
     * Splits the seconds into hours, minutes and remaining seconds, treating null as 0, and prints
     * each as two digits joined by colons. Hours appear only when maxValue is at least 3600, and
     * minutes only when it is at least 60. With the default maximum, 3725 becomes 01:02:05; with
     * maxValue 600, the value 125 becomes 02:05.
     */
    @NonNull
    private String formatDuration(@Nullable final Integer duration) {
        int normalDuration = duration != null ? duration : 0;
        int hours = 0;
        if (normalDuration >= 3600) {
            hours = normalDuration / 3600;
            normalDuration -= hours * 3600;
        }
        int minutes = 0;
        if (normalDuration >= 60) {
            minutes = normalDuration / 60;
            normalDuration -= minutes * 60;
        }

        // Digits are formatted with the locale returned by LocaleProvider.
        final Locale locale = LocaleProvider.getLocale();

        if (hasHours(maxValue)) {
            builder.append(String.format(locale, "%02d", hours));
            builder.append(':');
        }
        if (hasMinutes(maxValue)) {
            builder.append(String.format(locale, "%02d", minutes));
            builder.append(':');
        }
        builder.append(String.format(locale, "%02d", normalDuration));

        // The text is read before the shared builder is cleared; clearing first would return an
        // empty string.
        final String result = builder.toString();
        builder.delete(0, builder.length());

        return result;
    }

    /**
     * Both checks are given maxValue rather than the shown duration, so every value of one
     * preference uses the same layout.
     */
    private static boolean hasHours(final int duration) {
        return duration >= 3600;
    }

    private static boolean hasMinutes(final int duration) {
        return duration >= 60;
    }

    /**
     * Forwards the value to the base class's onValueChanged first, then shows the formatted time.
     * Inside an array the time replaces the title and the summary is cleared; otherwise the time
     * becomes the summary.
     */
    protected void updateSummary(@Nullable final Integer duration) {
        super.onValueChanged(duration);

        final String summary = formatDuration(duration);
        if (isInArray()) {
            setTitle(summary);
            setSummary(null);
        } else {
            setSummary(summary);
        }
    }

    /**
     * Only stored; the new bound takes effect the next time edit builds an editor or the summary
     * is formatted.
     */
    public final void setMaxValue(final int _value) {
        this.maxValue = _value;
    }

    public final void setMinValue(final int _value) {
        this.minValue = _value;
    }

    /**
     * Copies this preference's current bounds and widget value into a new TimerEditor and returns
     * the result of its edit call. Bounds changed after this point do not reach that editor.
     */
    @NonNull
    @Override
    public BasePreference.DialogPreference2 edit() {
        return new TimerEditor(getActivity(), getInternalListener(), getEditorTitle(), this, this.minValue, this.maxValue, (Integer) getWidgetValue()).edit();
    }

    /**
     * The value is cast to Integer, so null passes through as null and any other type throws
     * ClassCastException.
     */
    @Override
    protected void onValueChanged(final Object value) {
        updateSummary((Integer) value);
    }

    /**
     * Editor with no backing preference, fixed to the range 0 to Integer.MAX_VALUE.
     */
    public static BasePreference.DialogPreference2 edit(@NonNull final Activity activity, @NonNull final BasePreference.DialogPreference2.EditorListener listener, @NonNull final CharSequence editorTitle) {
        return new TimerEditor(activity, listener, editorTitle).edit();
    }

    /**
     * Connects a TimerEditorDialog to the DialogPreference2 flow, keeping the range given at
     * construction.
     */
    public static final class TimerEditor extends BasePreference.DialogPreference2 {

        //region Fields
        private final TimerEditorDialog.Listener listener = new TimerEditorDialog.Listener() {
            @Override
            public void onCancelled() {
                TimerEditor.this.onDialogCancel();
            }

            @Override
            public void onValueSelected(@Nullable final Integer value) {
                // The value is stored before onDialogClickPositive is called, so the editor
                // already holds the selection when that runs.
                TimerEditor.this.setValue(value);
                TimerEditor.this.onDialogClickPositive();
            }
        };
        private final int minValue;
        private final int maxValue;
        //endregion

        //region Construction
        public TimerEditor(@NonNull final Activity activity, @NonNull final BasePreference.DialogPreference2.EditorListener listener, @NonNull final CharSequence editorTitle) {
            super(activity, listener, editorTitle);

            this.minValue = 0;
            this.maxValue = Integer.MAX_VALUE;
        }

        public TimerEditor(@NonNull final Activity activity,
                           @NonNull final BasePreference.DialogPreference2.EditorListener listener,
                           @NonNull final CharSequence editorTitle,
                           @NonNull final BasePreference preference,
                           final int minValue,
                           final int maxValue,
                           @Nullable final Integer value) {
            super(activity, listener, editorTitle, preference, value);
            this.minValue = minValue;
            this.maxValue = maxValue;
        }
        //endregion

        //region DialogPreference2 Implementation
        @NonNull
        @Override
        protected Dialog createDialog() {
            // A new dialog is built on each call, seeded with the editor's current value cast to
            // Integer.
            return new TimerEditorDialog(getContext(), listener, getTitle(), this.minValue, this.maxValue, (Integer) getValue());
        }

        @Nullable
        @Override
        protected View onCreateDialogView(@NonNull final Activity activity) {
            // Returns null because TimerEditorDialog inflates and sets its own content view.
            return null;
        }
        //endregion

        //region TimerEditorDialog Class
        private static final class TimerEditorDialog extends AlertDialog
                implements DialogInterface.OnShowListener {

            //region Types
            interface Listener {
                void onValueSelected(@Nullable Integer seconds);

                void onCancelled();
            }

            /**
             * Formats picker values as two digits, for example 7 as 07, writing into one reused
             * buffer.
             */
            private static class TimeFormatter implements NumberPicker.Formatter {
                private char zeroDigit;
                private java.util.Formatter formatter;
                private final StringBuilder buffer = new StringBuilder();

                TimeFormatter() {
                    this.updateLocale(LocaleProvider.getLocale());
                }

                private java.util.Formatter createFormatter(final Locale locale) {
                    return new java.util.Formatter(buffer, locale);
                }

                private static char zeroDigitOf(final Locale locale) {
                    return '\0';
                }

                /**
                 * Replaces the Formatter, which writes into the same buffer, and records the zero
                 * digit that format compares against.
                 */
                private void updateLocale(final Locale locale) {
                    this.formatter = createFormatter(locale);
                    this.zeroDigit = zeroDigitOf(locale);
                }

                @Override
                public String format(final int value) {
                    final Locale currentLocale = LocaleProvider.getLocale();
                    if (this.zeroDigit != zeroDigitOf(currentLocale)) {
                        this.updateLocale(currentLocale);
                    }

                    // The Formatter appends to buffer, and toString returns the whole buffer;
                    // without this clear, formatting 7 after 5 would give 0507.
                    this.buffer.delete(0, this.buffer.length());
                    this.formatter.format("%02d", value);
                    return this.formatter.toString();
                }
            }
            //endregion

            //region Fields
            private final Listener listener;
            /**
             * One formatter instance is shared by all three pickers.
             */
            private final TimeFormatter formatter = new TimeFormatter();
            private final Activity activity;
            private final int minValue;
            private final int maxValue;
            /**
             * Assigned in createContentView; applyValue and the Done handler read them, so they
             * must exist before either runs.
             */
            private NumberPicker hoursPicker;
            private NumberPicker minutesPicker;
            private NumberPicker secondsPicker;
            //endregion

            //region Construction
            private TimerEditorDialog(@NonNull final Activity activity, @NonNull final Listener listener, @NonNull final CharSequence title, final int minValue, final int maxValue, @Nullable final Integer value) {
                super(activity);
                this.activity = activity;
                this.minValue = minValue;
                this.maxValue = maxValue;
                this.listener = listener;

                // The content view is created before applyValue because applyValue writes into the
                // pickers created here. Their ranges must also be set before their values, or
                // NumberPicker clamps the values to the old range.
                final View contentView = createContentView(activity);
                setView(contentView);

                applyValue(value);

                // "Done" reports the total number of seconds
                setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.ONLake_Button_Done), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Sums the fields into seconds, kept within the range. For example, 1 h, 2 min and 5 s give 3725.
                        final int seconds = Math.max(TimerEditorDialog.this.minValue, Math.min(TimerEditorDialog.this.maxValue,
                                secondsPicker.getValue() + minutesPicker.getValue() * 60 + hoursPicker.getValue() * 3600));
                        // The clamp matters when the pickers allow more than maxValue: with
                        // maxValue 90 they allow up to 1 min 59 s, so Done reports 90 instead of
                        // 119. With hours capped at 99, the sum is at most 359999 and cannot
                        // overflow.
                        listener.onValueSelected(seconds);
                    }
                });

                // "Cancel"
                setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.ONWidget_Button_Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        listener.onCancelled();
                    }
                });

                // cancel editing and return
                this.setCancelable(true);
                // A cancel that does not come from a button, such as the back key, reports the
                // same onCancelled as the Cancel button.
                this.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        listener.onCancelled();
                    }
                });

                // The dialog is its own show listener, so onShow runs each time it is shown.
                this.setOnShowListener(this);

                this.setTitle(title);
            }

            private View createContentView(@NonNull final Activity activity) {
                final LayoutInflater inflater = activity.getLayoutInflater();
                // Inflated without a parent because setView places it inside the dialog.
                final View view = inflater.inflate(R.layout.dialog_timer_edit, null);

                // initialize hours picker
                //noinspection ConstantConditions
                this.hoursPicker = (NumberPicker) view.findViewById(R.id.dialog_timer_edit_picker_hours);
                this.hoursPicker.setFormatter(this.formatter);
                // Hours offered are maxValue / 3600 capped at 99: maxValue 7200 gives 0 to 2. Any
                // maxValue below 3600 gives 0, which hides the picker and its divider.
                final int maxHoursCount = Math.min(this.maxValue / 3600, 99);
                if (maxHoursCount > 0) {
                    this.hoursPicker.setMinValue(0);
                    this.hoursPicker.setMaxValue(maxHoursCount);
                } else {
                    this.hoursPicker.setVisibility(View.GONE);
                    //noinspection ConstantConditions
                    view.findViewById(R.id.dialog_timer_edit_picker_hours_divider).setVisibility(View.GONE);
                }

                // initialize minutes picker
                //noinspection ConstantConditions
                this.minutesPicker = (NumberPicker) view.findViewById(R.id.dialog_timer_edit_picker_minutes);
                this.minutesPicker.setFormatter(formatter);
                // Minutes are maxValue / 60 capped at 59, so maxValue 600 allows 0 to 10 and
                // anything below 60 hides this picker.
                final int maxMinutesCount = Math.min(this.maxValue / 60, 59);
                if (maxMinutesCount > 0) {
                    this.minutesPicker.setMinValue(0);
                    this.minutesPicker.setMaxValue(maxMinutesCount);
                } else {
                    this.minutesPicker.setVisibility(View.GONE);
                    //noinspection ConstantConditions
                    view.findViewById(R.id.dialog_timer_edit_picker_minutes_divider).setVisibility(View.GONE);
                }

                // initialize seconds picker
                final int maxSecondsCount = Math.min(this.maxValue, 59);
                //noinspection ConstantConditions
                this.secondsPicker = (NumberPicker) view.findViewById(R.id.dialog_timer_edit_picker_seconds);
                // The seconds picker is always shown; its top is maxValue capped at 59, so
                // maxValue 30 allows 0 to 30. minValue is applied to no picker and only takes
                // effect when Done clamps the sum.
                this.secondsPicker.setFormatter(formatter);
                this.secondsPicker.setMinValue(0 /* seconds */);
                this.secondsPicker.setMaxValue(maxSecondsCount);

                return view;
            }

            private void applyValue(@Nullable final Integer value) {
                // A null value leaves every picker at zero.
                if (value == null) {
                    this.hoursPicker.setValue(0);
                    this.minutesPicker.setValue(0);
                    this.secondsPicker.setValue(0);
                    return;
                }

                //region Normalize value
                int normalValue = value;
                // Splits the value the same way formatDuration does, for example 3725 into 1, 2
                // and 5.
                int hours = 0;
                if (normalValue >= 3600) {
                    hours = normalValue / 3600;
                    normalValue -= hours * 3600;
                }
                int minutes = 0;
                if (normalValue >= 60) {
                    minutes = normalValue / 60;
                    normalValue -= minutes * 60;
                }
                //endregion

                this.hoursPicker.setValue(hours);
                // NumberPicker.setValue clamps to the picker's range, so a part above what
                // createContentView allowed is shown as that range's limit.
                this.minutesPicker.setValue(minutes);
                this.secondsPicker.setValue(normalValue);

                clearInputFilters(this.hoursPicker);
            }

            // Removes the input filters of the picker's internal text field via reflection
            private void clearInputFilters(final NumberPicker picker) {
                // A missing field or denied access is only logged, leaving the picker's filters as
                // they were; other runtime exceptions, such as a failed cast, propagate.
                try {
                    final Field mInputText = NumberPicker.class.getDeclaredField("mInputText");
                    mInputText.setAccessible(true);
                    final EditText editText = (EditText) mInputText.get(picker);
                    if (editText != null) {
                        editText.setFilters(new InputFilter[0]);
                    }
                } catch (final NoSuchFieldException | IllegalAccessException e) {
                    Logger.error("TimerEditorDialog", "Failed to fix hours picker", e);
                }
            }

            private void trackScreenView() {
                // The cast requires the application object to be App; the screen name is set on
                // the tracker before sending, so the hit is recorded under that name.
                final App app = (App) activity.getApplication();
                final Tracker tracker = app.getTracker();
                tracker.setScreenName("Widget Settings Timer");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
            //endregion

            //region DialogInterface.OnShowListener Implementation
            @Override
            public void onShow(final DialogInterface dialog) {
                // Runs on every show of the dialog, so each opening sends one screen view.
                this.trackScreenView();
            }
            //endregion
        }
        //endregion
    }
}
