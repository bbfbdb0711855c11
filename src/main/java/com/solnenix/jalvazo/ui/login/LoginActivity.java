/*
 * Signs a user in from an email and password form: fields are checked on submit, on the editor
 * action and, while an error shows, on every edit, and a valid pair starts a LoginTask. The task's
 * onPreExecute locks the form and shows the loading child through applyLoadingState, and the
 * failure and cancel paths call applyLoadingState(false) to undo that. On success the login
 * response must carry status "OK" and the device request must also succeed before
 * navigateAfterLogin receives the device count. An "EXTRA_EMAIL" extra on the starting or any
 * later intent pre-fills the email field, and onStop cancels a running task.
 */
package com.solnenix.jalvazo.ui.login;

import app.util.NetworkUtils;
import app.util.ViewUtils;
import text.TextWatcherAdapter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.api.client.http.HttpRequestFactory;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestResult2;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.web.LoginAccount;
import com.solnenix.jalvazo.model.web.LoginResponse;
import com.solnenix.jalvazo.model.web.WebError;

import java.util.List;

public final class LoginActivity extends BaseLoginActivity implements TextView.OnEditorActionListener
{
    private ViewAnimator _animator;
    private TextInputLayout _emailLayout;
    private TextInputLayout _passwordLayout;
    private TextInputEditText _emailInput;
    private TextInputEditText _passwordInput;
    private TextView _forgotPasswordView;

    /**
     * Latest login task, kept so a new attempt or onStop can cancel it; null until the first
     * attempt.
     */
    private LoginTask _loginTask;

    @Override
    public String getGAScreenName()
    {
        return "Log In";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        _animator = (ViewAnimator)findViewById(R.id.animator);
        _emailLayout = (TextInputLayout)findViewById(R.id.email_layout);
        _passwordLayout = (TextInputLayout)findViewById(R.id.password_layout);
        _emailInput = (TextInputEditText) findViewById(R.id.email_input);
        _passwordInput = (TextInputEditText) findViewById(R.id.password_input);

        _emailInput.addTextChangedListener(new LoginFieldWatcher(_emailInput));
        _passwordInput.addTextChangedListener(new LoginFieldWatcher(_passwordInput));

        // Editor actions either validate the email field or, from the password field, submit the
        // form; see onEditorAction.
        _emailInput.setOnEditorActionListener(this);
        _passwordInput.setOnEditorActionListener(this);

        // UI Widgets

        Button btnLogin = (Button) findViewById(R.id.log_in_button);
        btnLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                attemptLogin();
            }
        });

        _forgotPasswordView = (TextView)findViewById(R.id.forgot_password_button);
        _forgotPasswordView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passes the trimmed email typed so far, which may be empty or invalid, to the
                // reset screen.
                ResetPasswordActivity.launch(LoginActivity.this, _emailInput.getText().toString().trim());
            }
        });

        // Runs after the views are bound, since handleIntent writes into _emailInput.
        handleIntent(getIntent());
    }

    // Editor action listener

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        String inputText = v.getText().toString();
        // The email action only shows or clears the email error, while the password action submits
        // the whole form.
        switch (v.getId())
        {
            case R.id.email_input:
                validateEmail(inputText);
                break;

            case R.id.password_input:
                attemptLogin();
                break;
        }

        // Returning false leaves the action unconsumed, so the IME's default handling for it still
        // runs.
        return false;
    }

    // Activity life cycle

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // setIntent makes later getIntent calls return this newer intent; handleIntent then
        // pre-fills its email.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Cancelling here leads to onCancelled and handleCancel, which restore the form if the
        // task had not finished.
        cancelLoginTask();
    }

    // BaseLoginActivity

    @Override
    protected void navigateAfterLogin(int deviceCount)
    {
        // Unlock the form and show the first animator child before the base class navigates.
        applyLoadingState(false);

        super.navigateAfterLogin(deviceCount);
    }

    // Private Methods

    private void hideKeyboard()
    {
        // HIDE_NOT_ALWAYS leaves the keyboard up if it was explicitly forced open.
        inputMethodManager.hideSoftInputFromWindow(_emailInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        inputMethodManager.hideSoftInputFromWindow(_passwordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void applyLoadingState(boolean active)
    {
        if (active)
            hideKeyboard();

        // Clearing both errors also stops the watchers' live re-validation, since they act only
        // while isErrorEnabled() is true.
        _emailLayout.setErrorEnabled(false);
        _passwordLayout.setErrorEnabled(false);

        _emailLayout.setEnabled(!active);
        _passwordLayout.setEnabled(!active);
        _emailInput.setEnabled(!active);
        _passwordInput.setEnabled(!active);
        _forgotPasswordView.setEnabled(!active);

        // Child index 1 is the loading view while active, 0 otherwise.
        ViewUtils.setDisplayedChildIfChanged(_animator, active? 1 : 0);
    }

    private void cancelLoginTask()
    {
        // Null and FINISHED tasks are left alone; a pending or running one gets cancel(true),
        // which may interrupt its worker thread.
        final AsyncTask task = _loginTask;

        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED)
        {
            _loginTask.cancel(true);
        }
    }

    private boolean validateEmail(final String email)
    {
        // matches() needs the whole string to fit the platform email pattern, so a trailing space
        // fails; attemptLogin trims first but the editor action does not.
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            _emailLayout.setError(getText(R.string.invalid_email_address));
            return false;
        }

        _emailLayout.setErrorEnabled(false);
        return true;
    }

    private boolean validatePassword(final String password)
    {
        // An empty value gets its own message; any other value under 5 characters gets the plural
        // message built for a quantity of 5, so "abcd" (4) fails and "abcde" passes.
        if (password.isEmpty())
        {
            _passwordLayout.setError(getText(R.string.password_too_short));
            return false;
        }

        if (password.length() < 5)
        {
            _passwordLayout.setError(getResources().getQuantityString(R.plurals.pwd_notif, 5, 5));
            return false;
        }

        _passwordLayout.setErrorEnabled(false);
        return true;
    }

    private void handleIntent(Intent intent)
    {
        // An absent or empty extra leaves the email field untouched.
        String user = intent.getStringExtra("EXTRA_EMAIL");
        if (!TextUtils.isEmpty(user))
        {
            // Clearing and then appending replaces the whole field with the extra value.
            _emailInput.setText(null);
            _emailInput.append(user);
        }
    }

    void attemptLogin()
    {
        // The network check comes first, so an offline user sees only the toast and no field
        // errors.
        if (!NetworkUtils.isNetworkConnected(this))
        {
            helper.showToast(this, R.string.no_network, Toast.LENGTH_SHORT);
            return;
        }

        final String email = _emailInput.getText().toString().trim();
        final String password = _passwordInput.getText().toString().trim();

        // Short-circuit: when the email fails, validatePassword does not run, so only the email
        // error shows. Both values are trimmed, so surrounding spaces never count toward the
        // 5-character minimum.
        if (validateEmail(email) && validatePassword(password))
        {
            // An earlier unfinished task is cancelled before the new one replaces it;
            // THREAD_POOL_EXECUTOR runs it on the shared pool rather than the serial default
            // executor.
            cancelLoginTask();
            _loginTask = new LoginTask(new LoginAccount(email, password));
            _loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // LoginTask

    private final class LoginTask extends BaseLoginActivity.LoginTask
    {
        private final LoginAccount account;

        LoginTask(
                final LoginAccount account)
        {
            this.account = account;
        }

        @Override
        protected String getLogin()
        {
            return account.email;
        }

        @Override
        protected RequestResult2 performRequest(HttpRequestFactory request)
        {
            return JalvaZoWeb.User.login(getApplicationContext(), request, account);
        }

        protected void handleCancel(TaskResult result)
        {
            // Restores the form after a cancel; the TaskResult is not read.
            applyLoadingState(false);
        }

        protected void handleResult(TaskResult taskResult)
        {
            // A finishing activity gets no UI updates or analytics for the result.
            if (isFinishing())
                return;

            // Login

            final RequestResult loginResult = taskResult.apiResult;
            // On failure, checkResult has already shown the error and unlocked the form, except
            // for a null result, which returns with no message.
            if (!checkResult(loginResult))
                return;

            // The request got through, but the server may still refuse: any status other than "OK"
            // puts the server message into the sign-in error text, logs "Log In Fail" and unlocks
            // the form.
            if (!"OK".equals(((LoginResponse)loginResult.result).getStatus()))
            {
                CharSequence error = getString(R.string.sign_in_error, ((LoginResponse)loginResult.result).getMessage());
                helper.showText(LoginActivity.this, error, Toast.LENGTH_SHORT);
                AnalyticsUtils.sendEventWithLabel(AnalyticsUtils.getTracker(LoginActivity.this), "User",
                        "Log In Fail", ((LoginResponse)loginResult.result).getMessage());
                applyLoadingState(false);
                return;
            }

            // Devices

            if (!checkResult(taskResult.deviceResult))
                return;

            // Navigate After Login

            AnalyticsUtils.sendEvent(AnalyticsUtils.getTracker(LoginActivity.this), "User",
                    "Log In Success");

            // The device payload is read as a list; its size, for example 2 for two devices, is
            // the count passed on.
            navigateAfterLogin(((List<?>)taskResult.deviceResult.result).size());
        }

        @Override
        protected void onPreExecute()
        {
            // Runs before the request, locking the form and showing the loading child.
            applyLoadingState(true);
        }

        private boolean checkResult(final RequestResult result)
        {
            // A null result yields false without any message.
            if (result == null)
                return false;

            if (result.exception != null)
            {
            	CharSequence errorText = null;

            	// Error text is picked in order: the WebError payload's string resource if it is
            	// non-empty, else the generic message NetworkUtils maps from the exception.
            	if (result instanceof RequestResult2)
            	{
            		Object errorPayload = ((RequestResult2)result).errorPayload;

            		if (errorPayload instanceof WebError)
            		{
            			WebError error = ((WebError)errorPayload);

            			String textError = getString(error.getErrorId());
            			if (textError != null && !textError.isEmpty())
            			{
            				errorText = textError;
            			}
            		}
            	}

            	if (errorText == null)
            		errorText = getText(NetworkUtils.getErrorStringRes(result.exception, false));

            	// The same text becomes the "Log In Fail" label and the shown message, then the
            	// form is unlocked.
            	AnalyticsUtils.sendEventWithLabel(AnalyticsUtils.getTracker(LoginActivity.this), "User",
                        "Log In Fail", errorText.toString());
                helper.showText(LoginActivity.this, errorText, Toast.LENGTH_SHORT);
                applyLoadingState(false);
                return false;
            }

            // No exception counts as success here; the payload itself is checked by the caller.
            return true;
        }

        @Override
        protected void onCancelled(TaskResult taskResult)
        {
            // Once cancelled, a task gets onCancelled in place of onPostExecute, so only one of
            // handleCancel and handleResult runs per task.
            handleCancel(taskResult);
        }

        @Override
        protected void onPostExecute(TaskResult taskResult)
        {
            handleResult(taskResult);
        }
    }

    // LoginFieldWatcher

    private class LoginFieldWatcher extends TextWatcherAdapter
    {
        /**
         * The watched field is handed to the adapter so afterTextChanged can choose the check by
         * its view id.
         */
        LoginFieldWatcher(final TextView textView)
        {
            super(textView);
        }

        @Override
        public void afterTextChanged(final Editable editable)
        {
            final String inputText = editable.toString();

            switch (getView().getId())
            {
                case R.id.email_input:
                    // Re-validates on every edit only while the layout shows an error;
                    // otherwise checks wait for the editor action or submit.
                    if (_emailLayout.isErrorEnabled())
                    {
                        validateEmail(inputText);
                    }
                    break;

                case R.id.password_input:
                    if (_passwordLayout.isErrorEnabled())
                    {
                        validatePassword(inputText);
                    }
                    break;
            }
        }
    }
}
