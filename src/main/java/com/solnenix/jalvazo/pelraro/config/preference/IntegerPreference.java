/*
 * Edits an integer setting through a dialog with a numeric text field. The instance edit passes
 * the current widget value and the bounds set through setMinValue and setMaxValue; the defaults
 * are 0 and Integer.MAX_VALUE. The static edit and createRangedEditor open the same editor without
 * a preference behind it. IntegerEditorDialog checks the typed text in submitValue, which runs on
 * OK or on an editor action. A valid number goes through IntegerEditorListener to setValue and
 * onDialogClickPositive, and the dialog closes. Invalid input shows a toast and keeps the dialog
 * open. updateDisplay shows the value as the row title inside an array, otherwise as the summary.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

import app.util.ToastHelper;
import locale.LocaleProvider;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.solnenix.jalvazo.R;

public final class IntegerPreference extends BasePreference {

    /**
     * Upper bound used by the instance editor; the lower bound below starts at 0, so negatives are
     * rejected unless setMinValue lowers it.
     */
    private int maxValue = Integer.MAX_VALUE;
    private int minValue;


    public IntegerPreference(final Activity activity) {
        super(activity);
    }


    /**
     * Create an editor accepting values from 0 to {@code Integer.MAX_VALUE - 1}.
     *
     * @param activity The activity.
     * @param listener The listener.
     * @param title    The title for the editor.
     * @return The editor.
     */
    public static DialogPreference2 edit(final Activity activity, final DialogPreference2.EditorListener listener,
                                         final CharSequence title) {
        return createRangedEditor(activity, listener, title, 0, Integer.MAX_VALUE - 1);
    }

    public static DialogPreference2 createRangedEditor(final Activity activity, final DialogPreference2.EditorListener listener,
                                                              final CharSequence title, final int minValue, final int maxValue) {
        return new IntegerEditor(activity, listener, title, minValue, maxValue).edit();
    }


    public void setMinValue(final int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(final int maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    protected void onValueChanged(final Object value) {
        updateDisplay((Integer) value);
    }

    @Override
    public DialogPreference2 edit() {
        return new IntegerEditor(getActivity(), getInternalListener(), getEditorTitle(), this, (Integer) getWidgetValue(), minValue, maxValue).edit();
    }

    protected void updateDisplay(final Integer value) {
        super.onValueChanged(value);
        // Formatted with the app locale, so the digits shown may follow that locale; a null value
        // clears the text.
        final String displayValue = value == null ? null : String.format(LocaleProvider.getLocale(), "%d", value);
        if (this.isInArray()) {
            this.setTitle(displayValue);
            this.setSummary(null);
        } else {
            this.setSummary(displayValue);
        }
    }


    public static final class IntegerEditor extends DialogPreference2 {
        /**
         * Turns dialog results into DialogPreference2 steps: a valid value is stored first and
         * then confirmed, and a cancel goes to onDialogCancel.
         */
        private final IntegerEditorDialog.IntegerEditorListener listener = new IntegerEditorDialog.IntegerEditorListener() {

            @Override
            public void onCancelled() {
                onDialogCancel();
            }

            @Override
            public void onValueSelected(Integer value) {
                setValue(value);
                onDialogClickPositive();
            }
        };
        private final int maxValue;
        private final int minValue;

        public IntegerEditor(final Activity activity, final DialogPreference2.EditorListener listener, final CharSequence title, final int minValue, final int maxValue) {
            super(activity, listener, title);
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        public IntegerEditor(final Activity activity, final DialogPreference2.EditorListener listener, final CharSequence title, final BasePreference preference,
                             final Integer currentValue, final int minValue, final int maxValue) {
            super(activity, listener, title, preference, currentValue);
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        @Override
        protected View onCreateDialogView(final Activity activity) {
            // No content view is supplied because createDialog builds the whole dialog.
            return null;
        }

        @Override
        protected Dialog createDialog() {
            return new IntegerEditorDialog(getContext(), listener, getTitle(), (Integer) getValue(), minValue, maxValue);
        }

        private static final class IntegerEditorDialog extends AlertDialog {
            private final IntegerEditorListener listener;
            private final InputMethodManager inputMethodManager;
            private EditText editText;
            private final int maxValue;
            private final int minValue;
            private Toast toast;

            private IntegerEditorDialog(final Activity activity, final IntegerEditorListener listener, final CharSequence title, final Integer currentValue, final int minValue,
                                        final int maxValue) {
                super(activity);
                this.listener = listener;
                this.minValue = minValue;
                this.maxValue = maxValue;
                inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                this.setView(createView(activity));
                // This must run after setView(createView(...)), since createView assigns editText.
                // A null current value is shown as 0, and appending leaves the cursor after the
                // text.
                appendValue(currentValue);
                // The positive button gets no listener here; onStart attaches one to the button
                // view instead, so a click does not close the dialog until submitValue accepts the
                // input.
                this.setButton(-1, activity.getText(R.string.ok), (DialogInterface.OnClickListener) null);
                this.setButton(-2, activity.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        listener.onCancelled();
                    }
                });
                this.setCancelable(true);
                this.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        listener.onCancelled();
                    }
                });
                // However the dialog closes, any pending error toast is cancelled and the soft
                // keyboard is hidden.
                this.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(final DialogInterface dialog) {
                        if (toast != null) {
                            toast.cancel();
                        }
                        if (editText != null) {
                            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                });
                this.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dialog) {
                        // The keyboard is shown, and kept visible through the window's soft input
                        // mode, only if the field actually took focus.
                        if (editText.requestFocus()) {
                            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });
                this.setTitle(title);
            }

            /**
             * Limits the field's length to the digits of the larger absolute bound, plus one for a
             * minus sign when min is negative. An existing LengthFilter is replaced; if there is
             * none, one is appended. For example, bounds 0 and 100 give floor(log10(100)) + 1 = 3
             * characters, and bounds -50 and 20 give floor(log10(50)) + 2 = 3, enough for "-50".
             */
            private static void applyLengthFilter(final EditText editText, final int min, int max) {
                final InputFilter[] inputFilters = editText.getFilters();
                int index = -1;
                for (int i = 0; i < inputFilters.length; i++) {
                    final InputFilter filter = inputFilters[i];
                    if (filter instanceof InputFilter.LengthFilter) {
                        index = i;
                        break;
                    }
                }

                int maxDigits = Math.abs(max);
                final int minDigits = Math.abs(min);
                // maxDigits now holds the larger absolute bound, not yet a digit count; a value of
                // 0 maps to a length of 1 below.
                maxDigits = maxDigits > minDigits ? maxDigits : minDigits;
                final int maxLength = maxDigits == 0 ? 1 : (min >= 0 ? (int) (Math.log10(Math.abs(maxDigits)) + 1) : (int) (Math.log10(Math
                        .abs(maxDigits)) + 2));
                final InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(maxLength);
                if (index == -1) {
                    final InputFilter[] newInputFilters = new InputFilter[inputFilters.length + 1];
                    System.arraycopy(inputFilters, 0, newInputFilters, 0, inputFilters.length);
                    newInputFilters[inputFilters.length] = lengthFilter;
                    editText.setFilters(newInputFilters);
                } else {
                    // The existing length filter's slot is reused so other filters keep their
                    // order, and the array is set again on the field.
                    inputFilters[index] = lengthFilter;
                    editText.setFilters(inputFilters);
                }
            }

            private void appendValue(final Integer value) {
                this.editText.append(String.format(LocaleProvider.getLocale(), "%d", value != null ? value : 0));
            }

            /**
             * Inflate from resource the inflatedView and initialize the EditText.
             *
             * @param activity The activity.
             * @return The created inflatedView.
             */
            private View createView(final Activity activity) {
                final View inflatedView = activity.getLayoutInflater().inflate(R.layout.prefs_widget_settings_int, null);
                this.editText = (EditText) inflatedView.findViewById(android.R.id.text1);
                // When max is below min, min is also used as the upper value for the length limit.
                applyLengthFilter(this.editText, this.minValue, this.maxValue < this.minValue ? this.minValue : this.maxValue);
                // A minus sign is allowed only when the minimum is negative.
                this.editText.setInputType(this.minValue < 0 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_NUMBER);
                this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
                        // Any editor action, such as Done on the keyboard, validates like the OK
                        // button; returning true consumes the action.
                        submitValue();
                        return true;
                    }
                });
                return inflatedView;
            }

            @Override
            protected void onStart() {
                super.onStart();
                // The button exists only once the dialog has started, so the handler that can keep
                // the dialog open is attached here.
                getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        submitValue();
                    }
                });
            }

            /**
             * Check input value for bounds and listener is being called/toast displayed
             * in case of error.
             */
            void submitValue() {
                final Context context = getContext();
                final CharSequence sequence = this.editText.getText();
                // An empty field or a lone minus sign cannot be parsed, so it gets the
                // value-required toast.
                if (sequence.length() == 0 || "-".contentEquals(sequence)) {
                    // The toast is kept so that closing the dialog can cancel it.
                    this.toast = ToastHelper.getInstance().showText(context, context.getString(R.string.value_required), Toast.LENGTH_LONG);
                } else {
                    // Parsing as a long lets text above the int range be caught before the cast;
                    // with default bounds, for example, "3000000000" fits in a long, exceeds
                    // Integer.MAX_VALUE, and gets the same message as any value over maxValue.
                    final long value = Long.parseLong(sequence.toString());
                    if (value > Integer.MAX_VALUE) {
                        this.toast = ToastHelper.getInstance().showText(context, context.getString(R.string.value_between_values, this.maxValue), Toast.LENGTH_LONG);
                    } else {
                        final Integer intValue = (int) value;
                        // With bounds 1 and 10, for example, "11" gets the upper-bound toast, "0"
                        // gets the minimum toast, and "5" is passed to the listener and the dialog
                        // closes.
                        if (intValue > this.maxValue) {
                            this.toast = ToastHelper.getInstance().showText(context, context.getString(R.string.value_between_values, this.maxValue), Toast.LENGTH_LONG);
                        } else if (intValue < this.minValue) {
                            this.toast = ToastHelper.getInstance().showText(context, context.getString(R.string.value_min, this.minValue), Toast.LENGTH_LONG);
                        } else {
                            this.listener.onValueSelected(intValue);
                            // Closing the dialog here runs the dismiss listener, which hides the
                            // keyboard and any earlier toast.
                            dismiss();
                        }
                    }
                }
            }

            interface IntegerEditorListener {
                void onCancelled();

                void onValueSelected(Integer value);
            }
        }
    }
}
