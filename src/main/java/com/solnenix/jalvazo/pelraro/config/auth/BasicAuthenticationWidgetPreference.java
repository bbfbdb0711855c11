/*
 * Stores HTTP basic credentials as a two-entry map under the keys "username" and "password", and
 * opens a dialog to edit them. onValueChanged shows the username as the title when the preference
 * is an array element, or as the summary otherwise. The nested editor inflates the dialog layout
 * and fills the username field from the current value. It lets a switch show or hide the password.
 * On confirm it writes a new map, passing a typed password through Base64Utils.encodeBase64 and
 * keeping the stored password when the field is left empty.
 */
package com.solnenix.jalvazo.pelraro.config.auth;

import app.util.Base64Utils;
import app.util.CollectionUtils;
import app.util.ConversionUtils;

import androidx.collection.ArrayMap;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;

import java.util.Map;

public final class BasicAuthenticationWidgetPreference extends BasePreference {

    /**
     * Map keys shared by the preference display and the editor; both the reading and the writing
     * code must use the same strings.
     */
    private static final String USERNAME = "username";

    private static final String PASSWORD = "password";

    public BasicAuthenticationWidgetPreference(Activity activity) {
        super(activity);
    }

    /**
     * Only the username is shown; the password is never put into the title or summary. Clearing
     * the summary for array items stops a stale summary remaining once the username has moved to
     * the title.
     */
    protected void onValueChanged(Map<String, ?> value) {
        super.onValueChanged(value);
        String username = ConversionUtils.toStringOrNull(CollectionUtils.safeGet(value, USERNAME));
        if (isInArray()) {
            setTitle(username);
            setSummary(null);
        } else {
            setSummary(username);
        }
    }

    @Override
    public BasePreference.DialogPreference2 edit() {
        // The editor gets this preference and its current widget value, cast unchecked to a string
        // map, so the dialog opens pre-filled.
        return new BasicAuthenticationWidgetPreferenceEditor(getActivity(), getInternalListener(), getEditorTitle(), this,
                (Map<String, String>) getWidgetValue()).edit();
    }

    /**
     * Variant used without an existing preference: no preference or initial value is passed to the
     * editor.
     */
    public static BasePreference.DialogPreference2 edit(Activity activity,
            BasePreference.DialogPreference2.EditorListener listener, CharSequence title) {
        return new BasicAuthenticationWidgetPreferenceEditor(activity, listener, title).edit();
    }

    /**
     * Untyped overload that forwards to the map version; a non-null value that is not a Map fails
     * here with ClassCastException.
     */
    @Override
    protected void onValueChanged(Object newValue) {
        onValueChanged((Map<String, ?>) newValue);
    }

    /**
     * Dialog editor whose views exist only after onCreateDialogView; bindValueToView and
     * onDialogClickPositive read the two text fields, so they depend on that call having run.
     */
    private static final class BasicAuthenticationWidgetPreferenceEditor extends BasePreference.DialogPreference2 {

        private TextView mTextViewUsername;
        private TextView mTextViewPassword;
        private String mRawPassword;

        @Override
        protected CharSequence createDialogTitle(Context context) {
            return getTitle();
        }

        @Override
        protected CharSequence createDialogButtonPositive(Context context) {
            return context.getText(R.string.ok);
        }

        @Override
        protected CharSequence createDialogButtonNegative(Context context) {
            return context.getText(R.string.cancel);
        }

        @Override
        protected View onCreateDialogView(Activity activity) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.preference_basic_authentication, null);
            mTextViewUsername = view.findViewById(R.id.preference_basic_authentication_username_edit_text);
            mTextViewPassword = view.findViewById(R.id.preference_basic_authentication_password_edit_text);
            // Any editor action on the password field is handled like the OK button: it commits,
            // dismisses, and returns true to consume the event. The actionId is not checked.
            mTextViewPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    onDialogClickPositive();
                    dismiss();
                    return true;
                }
            });
            CompoundButton aSwitch = view.findViewById(R.id.preference_basic_authentication_password_not_hidden_switch);
            aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isPasswordVisible) {
                    // Input type and transformation are changed together. Visible drops the
                    // password variation and the masking transformation; hidden restores both.
                    if (isPasswordVisible) {
                        mTextViewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        mTextViewPassword.setTransformationMethod(null);
                    } else {
                        mTextViewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        mTextViewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                }
            });
            // Must come after the two fields are assigned, since bindValueToView throws
            // IllegalStateException while either is null.
            bindValueToView();
            return view;
        }

        private void bindValueToView() {
            if (mTextViewUsername == null || mTextViewPassword == null) throw new IllegalStateException("View is not initialized");
            Map<String, String> value = (Map<String, String>) getValue();
            String username = ConversionUtils.toStringOrNull(CollectionUtils.safeGet(value, USERNAME));
            mTextViewUsername.setText(username);
            // The password field stays empty even when a value exists. A known username only adds
            // the "unchanged" hint, which matches onDialogClickPositive keeping the old password
            // when the field is left blank.
            if (username != null) {
                mTextViewPassword.setHint(R.string.basic_auth_password_unchanged_hint);
            }
        }

        @Override
        protected void onDialogClickPositive() {
            // A fresh map replaces the old value; the username is stored as typed, so an empty
            // field stores an empty string, not null.
            Map<String, String> value = new ArrayMap<>(2);
            value.put(USERNAME, mTextViewUsername.getText().toString());
            Map<String, String> prev = (Map<String, String>) getValue();
            CharSequence text = mTextViewPassword.getText();
            // An empty password field keeps the previously stored (already encoded) password
            String password = !TextUtils.isEmpty(text) ? Base64Utils.encodeBase64(text.toString()) :
                (prev != null) ? ConversionUtils.toStringOrNull(prev.get(PASSWORD)) : null;
            // Example: typed "pw" stores encodeBase64("pw"). Empty field with a previous value
            // {password=X} stores X unchanged. Empty field with no previous value stores null.
            value.put(PASSWORD, password);
            // The new value is set before delegating, so the base positive handler sees the
            // updated value.
            setValue(value);
            super.onDialogClickPositive();
        }

        public BasicAuthenticationWidgetPreferenceEditor(Activity activity, BasePreference.DialogPreference2.EditorListener listener,
                CharSequence Title, BasePreference preference, Map<String, ?> value) {
            super(activity, listener, Title, preference, value);
        }

        public BasicAuthenticationWidgetPreferenceEditor(Activity activity, BasePreference.DialogPreference2.EditorListener listener,
                CharSequence Title) {
            super(activity, listener, Title);
        }
    }
}
