/*
 * Shows a preference whose dialog holds a single text field, checks the text as the user types,
 * and stores it when OK is pressed. The constructor reads the maximum length, input type and
 * validation mode from styled attributes. onBindDialogView then builds the field's input filters,
 * fills in the current text and registers this object as the text watcher. Each edit runs isValid
 * through afterTextChanged to enable or disable the OK button, and onClick sends OK to saveText,
 * which persists the value and refreshes the summary. currentText is shared by the summary, the
 * dialog and the save path.
 */
package com.solnenix.jalvazo.ui.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.solnenix.jalvazo.R;

import filter.IpAddressInputFilter;

import text.StringRepeater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.icons.editor.TypefacePreference;

import res.StyleableAttrs;

/** An edit text dialog preference with length and format validation. Saves the value on OK click. */
public class EditTextDialogPreference extends TypefacePreference implements TextWatcher {

    /**
     * Bound in onBindDialogView and null until the dialog has been bound once; saveText and
     * afterTextChanged read it.
     */
    private EditText editText;
    /**
     * Last saved or assigned value. It is shown in the field when the dialog opens, and saveText
     * compares against it to skip saving unchanged text.
     */
    private String currentText;
    private InputMethodManager inputMethodManager;

    // 0x1: hostname or IP address, 0x2: IP address
    private int validationMode;
    /**
     * Shortest text isValid accepts; with 1, an empty field keeps OK disabled.
     */
    private int minLength = 1;
    private int inputType = InputType.TYPE_CLASS_TEXT;
    /**
     * A negative value means onBindDialogView adds no length filter.
     */
    private int maxLength = -1;

    public EditTextDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStyledAttributes(context, attrs);
    }

    public EditTextDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyledAttributes(context, attrs);
    }

    /**
     * Sets the OK and cancel labels and the dialog layout, then reads attribute slots 0, 1 and 2
     * into maxLength, inputType and validationMode, each keeping its current default when absent.
     */
    private void applyStyledAttributes(Context context, AttributeSet attrs) {
        setPositiveButtonText(R.string.ok);
        setNegativeButtonText(R.string.cancel);
        setDialogLayoutResource(R.layout.apps_icons_preference_edit_text);

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.EDIT_TEXT_DIALOG_PREFERENCE);
            if (a!=null) {
                maxLength = a.getInt(0, maxLength);
                inputType = a.getInt(1, inputType);

                validationMode = a.getInt(2, 0);

                a.recycle();
            }
        }
    }

    /**
     * With mode 3, both flag 1 and flag 2 test true.
     */
    private static boolean hasFlag(int mode, int flag) {
        return (mode & flag) != 0;
    }

    /**
     * Keeps the dialog title the same as the row title.
     */
    @Override
    public final void setTitle(CharSequence title) {
        super.setTitle(title);
        setDialogTitle(title);
    }

    /**
     * Provides subclasses an option to add additional
     * configuration to the editor.
     * @param editText EditText instance
     */
    protected void onConfigureEditText(EditText editText) {
    }

    /**
     * Changes the value shown in the dialog and summary without persisting it or calling change
     * listeners.
     */
    public final void setCurrentText(String currentText) {
        this.currentText = currentText;
        updateSummary(currentText);

    }

    @Override
    protected final void onBindDialogView(View view) {
        super.onBindDialogView(view);
        editText = (EditText) view.findViewById(android.R.id.text1);
        editText.setInputType(inputType);

        //build filters
        InputFilter[] existingFilters = editText.getFilters();
        // Sized for the existing filters plus up to two added here: the length filter and the IP
        // filter.
        List<InputFilter> filters = new ArrayList<>( existingFilters == null ? 2 : existingFilters.length + 2);
        if (existingFilters != null) {
            // Filters already on the field from the layout are kept ahead of the added ones.
            filters.addAll(Arrays.asList(existingFilters));
        }
        if (maxLength >= 0) {
            filters.add(new InputFilter.LengthFilter(maxLength));
        }
        if (hasFlag(validationMode, 2)) {
            filters.add(new IpAddressInputFilter());
        }
        if (!filters.isEmpty()) {
            InputFilter[] filtersArray = new InputFilter[filters.size()];
            filters.toArray(filtersArray);
            editText.setFilters(filtersArray);
        }


        // Runs after the filters and input type are set but before the text is filled in, so
        // subclass changes also govern the initial text.
        onConfigureEditText(editText);

        if (currentText != null) {
            editText.append(currentText);
        } else {
            editText.setText(null);
        }
        // Registered after the initial text is placed, so only later edits run validation through
        // afterTextChanged.
        editText.addTextChangedListener(this);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);

                    Dialog dialog = getDialog();
                    if (dialog != null) {
                        // Keeps the soft keyboard showing for the dialog's window once the field
                        // gains focus.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // OK saves through saveText instead of the superclass handler; every other button goes to
        // the superclass.
        if (which == AlertDialog.BUTTON_POSITIVE) {
            saveText();
        } else {
            super.onClick(dialog, which);
        }
    }

    private boolean isValid(CharSequence sequence) {
        if (sequence.length()<minLength) {
            return false;
        }

        // An email input type takes precedence over validationMode, so only the address pattern is
        // checked.
        if ((inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION))
                == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) {
            return Patterns.EMAIL_ADDRESS.matcher(sequence.toString()).matches();
        }

        if (hasFlag(validationMode, 2) &&
                !hasFlag(validationMode, 1)) {
            return sequence.toString().matches("(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
        }

        if (hasFlag(validationMode, 1)) {
            String s = sequence.toString();
            // Accepts dot-separated labels of letters and digits, with hyphens allowed only inside
            // a label of at most 63 characters, or else a dotted IPv4 address.
            boolean valid =
                    s.matches("^([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])(\\.([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9]))*$")
                    ||
                    s.matches("(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
            return valid;
        }

        return true;
    }
    
    /**
     * Does nothing for an empty field or for text equal to currentText. Otherwise it persists only
     * if the change listener accepts the new value, and then updates currentText, the summary and
     * the preference views.
     */
    private void saveText() {
        CharSequence text = editText.getText();
        if (text.length()==0) {
            return ;
        }

        if(TextUtils.equals(text,currentText)) {
            return ;
        }

        String newText = text.toString();
        if (callChangeListener(newText)) {
            currentText = newText;

            persistString(newText);
            updateSummary(newText);
            notifyChanged();
        }
    }

    private void updateSummary(String text) {
        // Keeps only the class and variation bits, so extra flags do not affect the password
        // comparison.
        int classAndVariation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        if (text!=null &&
                (classAndVariation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD) ||
                 classAndVariation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD))) {
            // Password inputs show one asterisk per character, so "secret" becomes "******".
            text = StringRepeater.repeat("*",text.length());
        }
        setSummary(text);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // getDialog is null when no dialog is showing, and then no button is touched.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog!=null) {
            View view = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (view!=null) {
                view.setEnabled(isValid(s));
            }
        }
    }
}
