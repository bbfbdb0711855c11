/*
 * Collects a radio station name and stream URL and hands them to a StationAddedListener as a map
 * with id -1, the name and a one-item streams list. The constructor inflates and binds the fields
 * and wires Done to submit. onShow disables Done, fills the fields from any initial map and shows
 * the keyboard. Each TextInputLayout's error state records whether its field is flagged.
 * FieldWatcher re-checks flagged fields as text changes and updates Done, and the stream field's
 * editor action validates both fields and submits only when neither is flagged.
 */
package com.solnenix.jalvazo.pelraro.config.radio;

import util.Logger;
import app.util.PasswordPatterns;
import text.TextWatcherAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.google.android.material.textfield.TextInputLayout;
import com.solnenix.jalvazo.R;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * When the dialog is displayed, the soft keyboard is shown for the name field.
 */
public class AddRadioStationDialog extends AlertDialog implements DialogInterface.OnShowListener, TextView.OnEditorActionListener {
    public interface StationAddedListener {
        void onStationAdded(Map m);
    }

    private final StationAddedListener listener;
    private final InputMethodManager inputMethodManager;
    /**
     * Optional starting map read in onShow; only the name and streams keys affect the fields, and
     * a null map leaves both empty.
     */
    private final Map initialValues;
    private TextView nameView;
    private TextView streamView;
    private TextInputLayout nameLayout;
    private TextInputLayout streamLayout;

    AddRadioStationDialog(final Activity activity, final Map initialValues, final StationAddedListener listener) {
        super(activity);
        this.listener = listener;
        this.initialValues = initialValues;
        this.setOnShowListener(this);

        final Object imm = getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null input method service stops construction here with NullPointerException.
        Objects.requireNonNull(imm);
        this.inputMethodManager = (InputMethodManager) imm;

        final LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflateContent(inflater, null);
        bindViews(view);

        // setup dialog
        setView(view);
        // A null click listener means Cancel only closes the dialog, which AlertDialog does after
        // a button click.
        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.ONWidget_Button_Cancel), (DialogInterface.OnClickListener) null);
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.ONLake_Button_Done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                submit();
            }
        });
    }

    /**
     * Requires more than one character after trimming: ab passes, while a single letter, even
     * padded with spaces, fails.
     */
    private boolean isValidName(final String name) {
        return TextUtils.getTrimmedLength(name) > 1;
    }

    /**
     * Matches the whole trimmed string against the shared URL pattern.
     */
    private boolean isValidUrl(final String urlString) {
        Pattern urlPattern = PasswordPatterns.urlPattern;
        return urlPattern.matcher(urlString).matches();
    }

    /**
     * Builds the result from the trimmed texts, with id -1 and the stream wrapped in a
     * single-element list, reports it and then closes the dialog. Within this class it is reached
     * from Done or from the stream field's editor action.
     */
    private void submit() {
        final String name = nameView.getText().toString().trim();
        final String streamUrl = streamView.getText().toString().trim();
        final Map m = new ArrayMap(3);
        m.put("id", -1);
        m.put("name", name.toString().trim());
        m.put("streams", Collections.singletonList(streamUrl));
        listener.onStationAdded(m);
        dismiss();
    }

    private View inflateContent(final LayoutInflater inflater, final ViewGroup container) {
        return inflater.inflate(R.layout.dialog_add_radio_station, container, false /* attachToRoot */);
    }

    private void bindViews(final View rootView) {
        this.nameView = (TextView) rootView.findViewById(R.id.dialog_add_radio_station_name);
        this.streamView = (TextView) rootView.findViewById(R.id.dialog_add_radio_station_stream);

        nameView.addTextChangedListener(new FieldWatcher(nameView));
        streamView.addTextChangedListener(new FieldWatcher(streamView));

        nameLayout = (TextInputLayout) rootView.findViewById(R.id.dialog_add_radio_station_layout_name);
        streamLayout = (TextInputLayout) rootView.findViewById(R.id.dialog_add_radio_station_layout_stream);

        streamView.setOnEditorActionListener(this);
        nameView.setOnEditorActionListener(this);
    }

    /**
     * Done is enabled only while both trimmed fields pass, whether or not an error message is
     * showing.
     */
    private void updateConfirmEnabled() {
        final String name = nameView.getText().toString().trim();
        final String stream = streamView.getText().toString().trim();
        final boolean enabled = isValidName(name) && isValidUrl(stream);
        getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
    }

    /**
     * setError shows the message and turns the layout's error state on, while
     * setErrorEnabled(false) removes it; FieldWatcher and onEditorAction read that state.
     */
    private void validateName(final String value) {
        if (!isValidName(value)) {
            nameLayout.setError(getContext().getString(R.string.Error_Validation_InvalidCharacters));
        } else {
            // Clear error
            nameLayout.setErrorEnabled(false);
        }
    }

    private void validateStream(final String value) {
        if (!isValidUrl(value)) {
            streamLayout.setError(getContext().getString(R.string.Error_Validation_NotAValidUrl));
        } else {
            // Clear error
            streamLayout.setErrorEnabled(false);
        }
    }

    /**
     * Returning false for the name field lets the default editor action run. The stream field
     * consumes the action and submits only when, after both fields are re-validated, neither
     * layout is flagged.
     */
    @Override
    public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
        String value = view.getText().toString().trim();
        switch (view.getId()) {
            case R.id.dialog_add_radio_station_name: {
                validateName(value);
                return false;
            }
            case R.id.dialog_add_radio_station_stream: {
                validateStream(value);
                validateName(nameView.getText().toString().trim());
                if (!nameLayout.isErrorEnabled() && !streamLayout.isErrorEnabled()) {
                    submit();
                }
                return true;
            }
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onShow(final DialogInterface dialog) {
        // Done starts disabled and stays so unless the initial values make both fields valid.
        final Button confirmButton = getButton(DialogInterface.BUTTON_POSITIVE);
        confirmButton.setEnabled(false);

        // Update view with current values if they are present
        final Map values = initialValues;
        if (values != null) {
            values.get("id");
            Object name = values.get("name");
            if (name instanceof CharSequence) {
                // Clearing and then appending fills the field and fires FieldWatcher; validating
                // right away flags an initial name that is too short.
                this.nameView.setText(null);
                this.nameView.append((CharSequence) name);
                validateName(this.nameView.getText().toString().trim());
            }

            // Only the first stream is used, and only if it matches the URL pattern; an invalid
            // first stream is logged and the field stays empty.
            Object streams = values.get("streams");
            if (streams instanceof List) {
                final List streams_ = (List) streams;
                if (!streams_.isEmpty()) {
                    final Object stream0 = streams_.get(0);
                    if (stream0 instanceof CharSequence) {
                        if (!isValidUrl(stream0.toString().trim())) {
                            Logger.warn("AddManualRadioStationDialog", "Failed to parse stream URL: " + stream0);
                        } else {
                            this.streamView.setText(null);
                            this.streamView.append((CharSequence) stream0);
                            validateStream(this.streamView.getText().toString().trim());
                        }
                    }
                }
            }
            // Runs only when initial values exist; without them Done stays disabled until typing
            // reaches FieldWatcher.
            updateConfirmEnabled();
        }

        // Give focus to text view and display the soft keyboard
        this.inputMethodManager.showSoftInput(this.nameView, InputMethodManager.SHOW_IMPLICIT);
    }

    //<editor-fold desc="FieldWatcher Class">
    private class FieldWatcher extends TextWatcherAdapter {

        FieldWatcher(final TextView view) {
            super(view);
        }

        /**
         * Re-validates a field only once it is flagged, so no error appears while a fresh field is
         * typed into, but a shown error clears as soon as the text becomes valid. The Done state
         * is updated after every change.
         */
        @Override
        public void afterTextChanged(final Editable s) {
            super.afterTextChanged(s);

            final String value = s.toString();
            switch (getView().getId()) {
                case R.id.dialog_add_radio_station_name: {
                    if (nameLayout.isErrorEnabled()) {
                        validateName(value);
                    }
                    break;
                }

                case R.id.dialog_add_radio_station_stream: {
                    if (streamLayout.isErrorEnabled()) {
                        validateStream(value);
                    }
                    break;
                }
            }

            updateConfirmEnabled();
        }
    }
    //</editor-fold>

}
