/*
 * Shows a string setting as a preference row and edits it in a dialog with one text field. The
 * preference holds the hint, input type, length limits, validation flags and required state.
 * edit() copies these into a fresh TextValueEditor, which sets up the field and its input filters,
 * then re-checks the text on every change to enable or disable the OK button. On OK the editor
 * stores the text, or the hint when blank input should fall back to it. The new value returns
 * through onValueChanged to showValue, which masks password input and places the text in the title
 * or the summary.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

import filter.IpAddressInputFilter;
import text.StringRepeater;
import app.util.ConversionUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextValuePreference extends BasePreference {

    /**
     * Passes a null schema, so no hint is read and the hint stays null until setHint is called.
     */
    public TextValuePreference(@NonNull Activity activity) {
        this(activity, null);
    }

    /**
     * Tests a bit mask: any shared bit counts, e.g. flags 3 with flag 2 gives 3 & 2 = 2, which is
     * true.
     */
    private static boolean hasFlag(int flags, int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Package-visible wrapper so the nested editor and other classes in this package can test
     * validation flags.
     */
    static boolean isFlagSet(int flags, int flag) {
        return hasFlag(flags, flag);
    }

    /**
     * Builds an editor not tied to any preference: plain text, no length cap, no hint, no
     * validation flags and no screen tracking. Its minimum length is 1 whatever the required flag
     * is, so empty text keeps OK disabled.
     */
    @NonNull
    public static DialogPreference2 edit(@NonNull Activity activity,
                                        @NonNull DialogPreference2.EditorListener listener,
                                        @Nullable CharSequence title, boolean required) {
        return new TextValueEditor(activity, listener, title, required).edit();
    }

    private String hint;
    private int validationType;
    private int inputType = InputType.TYPE_CLASS_TEXT;
    /**
     * -1 means no cap; populateEditText adds a LengthFilter only for values of 0 or more.
     */
    private int maxLength = -1;
    /**
     * Field initializers run after the BasePreference constructor, so this reads the required
     * state set there; setRequired keeps it in step afterwards.
     */
    private int minLength = isRequired() ? 1 : 0;
    private boolean useHintIfEmpty;

    public TextValuePreference(@NonNull Activity activity, WidgetSettingsSchemaProperty schema) {
        super(activity);
        if (schema != null) {
            // Only the schema's "hint" entry is read; other settings come through the setters.
            hint = ConversionUtils.toStringOrNull(schema.get("hint"));
        }
    }

    @NonNull
    @Override
    public DialogPreference2 edit() {
        // The editor gets a copy of the current settings and value, so setter calls made after
        // this returns do not affect an editor that is already open.
        return new TextValueEditor(getActivity(), getInternalListener(), getEditorTitle(),
                getScreenName(), this, (String) getWidgetValue(), minLength, maxLength, inputType,
                validationType, hint, useHintIfEmpty, isRequired()).edit();
    }

    protected String getScreenName() {
        return "Widget Settings Edit Value";
    }

    /**
     * Lets the base class handle the change first, then works out the text to show.
     */
    protected void showValue(String str) {
        super.onValueChanged(str);
        String displayValue = str;

        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        // Password variations are shown as one asterisk per character, e.g. "abc" becomes "***"; a
        // null value is shown as null.
        if (str != null && variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                && variation != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            int length = str.length();
            displayValue = StringRepeater.repeat("*", length);
        }

        // Inside an array the value itself becomes the row title and the summary is cleared.
        if (isInArray()) {
            setTitle(displayValue);
            setSummary(null);
        } else {
            setSummary(displayValue);
        }
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setValidationType(int validationType) {
        this.validationType = validationType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public void setUseHintIfEmpty(boolean useHintIfEmpty) {
        this.useHintIfEmpty = useHintIfEmpty;
    }

    @Override
    protected void onValueChanged(Object newValue) {
        showValue((String) newValue);
    }

    @Override
    public void setRequired(boolean required) {
        super.setRequired(required);
        // Overwrites any value set with setMinLength, so call setMinLength after setRequired if a
        // custom minimum is needed.
        minLength = required ? 1 : 0;
    }


    /**
     * Dialog editor holding its own copy of the settings; as the field's TextWatcher it
     * re-validates after each edit.
     */
    private static final class TextValueEditor extends DialogPreference2 implements
            TextWatcher {

        /**
         * A null or empty screen name means trackScreenView sends nothing.
         */
        private final String screenName;

        private int inputType;
        private int maxLength;
        private int minLength;
        private int validationType;
        private String hint;
        private boolean useHintIfEmpty;
        private boolean required;
        private EditText editText;

        private TextValueEditor(@NonNull Activity activity, @NonNull EditorListener listener,
                                @Nullable CharSequence title,
                                String screenName,
                                BasePreference preference, String value, int minLength,
                                int maxLength, int inputType, int validationType,
                                String hint,
                                boolean useHintIfEmpty,
                                boolean required) {
            super(activity, listener, title, preference, value);
            this.screenName = screenName;
            this.minLength = minLength;
            this.maxLength = maxLength;
            this.inputType = inputType;
            this.validationType = validationType;
            this.hint = hint;
            this.useHintIfEmpty = useHintIfEmpty;
            this.required = required;
        }

        private TextValueEditor(@NonNull Activity activity, @NonNull EditorListener listener,
                                @Nullable CharSequence title, boolean required) {
            super(activity, listener, title);
            this.screenName = null;
            // Without a preference behind it, empty input is always rejected by the length check
            // in isValid.
            this.minLength = 1;
            this.maxLength = -1;
            this.inputType = InputType.TYPE_CLASS_TEXT;
            this.required = required;
        }

        /**
         * Needs editText, which onCreateDialogView assigns, so the dialog view must be created
         * before this runs.
         */
        protected void populateEditText(View view, String value) {
            super.onBindDialogView(view, value);
            EditText input = editText;
            input.setInputType(inputType);
            input.setHint(hint);

            // Keeps any filters the layout already set and appends this editor's own filters after
            // them.
            InputFilter[] oldFilters = input.getFilters();
            // Capacity is sized for at most two additions: the length filter and the IP address
            // filter.
            List<InputFilter> newFilters =
                    new ArrayList<>(oldFilters == null ? 2 : oldFilters.length + 2);
            if (oldFilters != null) {
                newFilters.addAll(Arrays.asList(oldFilters));
            }
            if (maxLength >= 0) {
                newFilters.add(new InputFilter.LengthFilter(maxLength));
            }
            // Validation flag 2: IP address
            if (isFlagSet(validationType, 2)) {
                newFilters.add(new IpAddressInputFilter());
            }
            // Leaves the field's filters untouched when there is nothing to set.
            if (!newFilters.isEmpty()) {
                InputFilter[] filters = new InputFilter[newFilters.size()];
                newFilters.toArray(filters);
                input.setFilters(filters);
            }

            // Clears earlier text so the value is not added onto it; null leaves the field empty.
            input.setText(null);
            if (value != null) {
                input.append(value);
            }

            // Registered after the text is filled in, so the initial fill does not go through
            // afterTextChanged; onDialogShow sets the first button state instead.
            input.addTextChangedListener(this);
            // Forces the soft keyboard to stay visible whenever the field gains focus while the
            // dialog exists.
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        Dialog dialog = getDialog();
                        if (dialog != null) {
                            dialog.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                }
            });
        }

        @Override
        protected CharSequence createDialogButtonNegative(Context context) {
            return context.getText(R.string.cancel);
        }

        @Override
        protected CharSequence createDialogButtonPositive(Context context) {
            return context.getText(com.solnenix.jalvazo.R.string.action_ok);
        }

        @Override
        protected CharSequence createDialogTitle(Context context) {
            return getTitle();
        }

        @Override
        protected void onBindDialogView(View view, Object value) {
            populateEditText(view, (String) value);
        }

        @Override
        protected View onCreateDialogView(Activity activity) {
            View view = LayoutInflater.from(activity)
                    .inflate(com.solnenix.jalvazo.R.layout.preference_value, null, false);
            // The layout is expected to contain an EditText with the platform text1 id.
            editText = (EditText) view.findViewById(android.R.id.text1);
            return view;
        }

        /**
         * Stores the entered text, or the hint when the text is blank and useHintIfEmpty is set,
         * then lets the base class finish the positive action.
         */
        @Override
        protected void onDialogClickPositive() {
            CharSequence newValue = editText.getText();
            // Whitespace-only input counts as empty, e.g. "  " with hint "localhost" stores
            // "localhost"; a null hint stores "".
            if (useHintIfEmpty && TextUtils.getTrimmedLength(newValue) == 0) {
                newValue = editText.getHint();
                if (newValue == null) newValue = "";
            }

            CharSequence value = (CharSequence) getValue();
            // The value is only set when it differs from the current one, so confirming unchanged
            // text does not call setValue.
            if (!TextUtils.equals(newValue, value)) {
                setValue(newValue.toString());
            }
            super.onDialogClickPositive();
        }

        /**
         * Sends the screen view when the dialog shows and sets the OK button's starting state from
         * the text already in the field.
         */
        @Override
        protected void onDialogShow(DialogInterface dialog) {
            super.onDialogShow(dialog);
            trackScreenView();

            AlertDialog alertDialog = (AlertDialog) dialog;
            Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setEnabled(isValid(editText.getText()));
            }
        }

        /**
         * Checks run in a fixed order and the first one that decides returns: minimum length,
         * required non-blank, validation flags, email format, IP address.
         */
        private boolean isValid(CharSequence text) {
            // Counts raw characters, so with minLength 1 a single space passes here but is then
            // rejected by the next check when required is set.
            if (text.length() < minLength) return false;
            if (required && TextUtils.getTrimmedLength(text) == 0)
                return false;

            // Validation flags: 2 checks an IP address, 1 a host name or IP address
            if (isFlagSet(validationType, 225)) return true;
            // For email input the address pattern alone decides the result, and the later flag
            // checks are not reached.
            if ((inputType & InputType.TYPE_MASK_VARIATION)
                    == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
                return Patterns.EMAIL_ADDRESS.matcher(text.toString()).matches();
            }
            if (isFlagSet(validationType, 2) && !isFlagSet(validationType, 1)) {
                return text.toString().matches(
                        "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
            }
            if (isFlagSet(validationType, 1)) {
                String str = text.toString();
                return (
                        str.matches(
                                "^([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])(\\.([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9]))*$")
                                || str.matches(
                                        "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)")
                );
            }

            return true;
        }

        /**
         * Reports a screen view through the application's analytics tracker using the preference's
         * screen name.
         */
        private void trackScreenView() {
            if (!TextUtils.isEmpty(screenName)) {
                App app = (App) getContext().getApplication();
                Tracker tracker = app.getTracker();
                tracker.setScreenName(screenName);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // No-op.
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            // No-op.
        }

        @Override
        public final void afterTextChanged(Editable s) {
            AlertDialog dialog = (AlertDialog) getDialog();
            // The watcher can fire before the dialog exists or after it is gone, so both the
            // dialog and its button are checked for null.
            if (dialog != null) {
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setEnabled(isValid(s));
                }
            }
        }

    }
}
