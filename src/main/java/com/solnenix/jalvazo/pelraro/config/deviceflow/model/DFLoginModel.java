/*
 * Builds the text shown on the device-flow login page from one ActivityPreferenceData. The
 * constructor creates two nested models. LoginFormModel reads the title, description and button
 * text from the schema. AccountStatusModel derives a status line from the widget's stored email
 * and a logout label from the schema. Each model raises data-binding change notifications after
 * filling its fields, and the values are set once, with no setters.
 */
package com.solnenix.jalvazo.pelraro.config.deviceflow.model;

import app.util.ConversionUtils;

import android.content.Context;
import android.text.TextUtils;

import androidx.databinding.BaseObservable;

import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference;

/**
 * Data model for login page.
 */
public class DFLoginModel extends BaseObservable {

    private LoginFormModel loginForm;
    private AccountStatusModel accountStatus;

    /**
     * Both nested constructors dereference data.schemaProperty and data.widgetContainer, so
     * neither may be null.
     */
    public DFLoginModel(final ActivityWidgetPreference.ActivityPreferenceData data, final Context context) {
        loginForm = new LoginFormModel(data.schemaProperty);
        accountStatus = new AccountStatusModel(data, context);
        notifyPropertyChanged(6);
        notifyPropertyChanged(7);
    }

    public LoginFormModel getLoginForm() {
        return loginForm;
    }

    public AccountStatusModel getAccountStatus() {
        return accountStatus;
    }

    /**
     * Inner (non-static) class, so each instance needs an enclosing DFLoginModel, which the outer
     * constructor provides.
     */
    public class AccountStatusModel extends BaseObservable {
        private String statusText;
        private String logoutText;

        public AccountStatusModel(final ActivityWidgetPreference.ActivityPreferenceData data, final Context context) {
            // Status is shown only when an email entry exists in the settings.
            final String email = (String) data.widgetContainer.widget.getSettings().get("email");

            // Three cases: no "email" key gives a null status, an empty string gives the no-email
            // message, and any other value is formatted into the email message.
            if (email != null) {
                if (TextUtils.isEmpty(email)) {
                    statusText = context.getString(R.string.df_login_status_no_email);
                } else {
                    statusText = context.getString(R.string.df_login_status_email, email);
                }
                notifyPropertyChanged(8);
            } else {
                statusText = null;
            }

            logoutText = ConversionUtils.toStringOrNull(data.schemaProperty.get("logout_text"));
            notifyPropertyChanged(3);
        }

        public String getLogoutText() {
            return logoutText;
        }

        public String getStatusText() {
            return statusText;
        }
    }

    /**
     * Inner class holding the form's schema text; the outer constructor passes it
     * data.schemaProperty.
     */
    public class LoginFormModel extends BaseObservable {

        private String loginButton;
        private String title;
        private String description;

        public LoginFormModel(final WidgetSettingsSchemaProperty schema) {
            title = ConversionUtils.toStringOrNull(schema.get("title_text"));
            description = ConversionUtils.toStringOrNull(schema.get("description_text"));
            loginButton = ConversionUtils.toStringOrNull(schema.get("login_button"));

            notifyPropertyChanged(8);
            notifyPropertyChanged(3);
            notifyPropertyChanged(1);
        }

        public String getLoginButton() {
            return loginButton;
        }

        public String getDescription() {
            return description;
        }

        public String getTitle() {
            return title;
        }
    }
}
