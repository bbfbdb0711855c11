/*
 * Registers a new account from name, email, password and confirmation fields and, on success,
 * hands off to the shared post-login navigation with a device count of zero. Each field is checked
 * on its own editor action, on submit in the order email, name, password, confirmation, and on
 * every edit while its layout shows an error; the confirmation field's editor action submits. A
 * SignUpTask sends the registration and locks the form through applyLoadingState, and its result
 * handler tests a web error payload, then an exception, then the response status. A terms notice
 * gets two clickable spans that open the legal pages, and onStop cancels any running task.
 */
package com.solnenix.jalvazo.ui.login;

import links.LegalLinks;
import app.util.BrowserHelper;
import util.Logger;
import app.util.NetworkUtils;
import app.util.PasswordPatterns;
import app.util.ViewUtils;
import text.TextWatcherAdapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.material.textfield.TextInputLayout;
import com.google.api.client.http.HttpRequestFactory;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult2;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.web.LoginResponse;
import com.solnenix.jalvazo.model.web.RegistrationAccount;
import com.solnenix.jalvazo.model.web.WebError;

import java.util.regex.Matcher;

public final class NewAccountActivity extends BaseLoginActivity implements TextView.OnEditorActionListener
{
	private ViewAnimator _animator;
    private TextInputLayout _nameLayout;
	private TextInputLayout _emailLayout;
    private TextInputLayout _passwordLayout;
    private TextInputLayout _confirmLayout;
    private TextView _emailInput;
    private TextView _nameInput;
    private TextView _passwordInput;
    private TextView _confirmInput;

    /**
     * Latest registration task, kept so resubmitting or onStop can cancel it; null until the first
     * submit.
     */
    private SignUpTask _signUpTask;

    @Override
    public String getGAScreenName()
    {
        return "Sign Up";
    }

    @Override
    protected boolean skipsActivation()
    {
    	return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_account);

        _animator = (ViewAnimator)findViewById(R.id.animator);
        _nameLayout = (TextInputLayout)findViewById(R.id.name_layout);
    	_emailLayout = (TextInputLayout)findViewById(R.id.email_layout);
        _passwordLayout = (TextInputLayout)findViewById(R.id.password_layout);
        _confirmLayout = (TextInputLayout)findViewById(R.id.confirm_layout);
        _emailInput = (TextView) findViewById(R.id.email_input);
        _nameInput = (TextView) findViewById(R.id.name_input);
        _passwordInput = (TextView) findViewById(R.id.password_input);
        _confirmInput = (TextView) findViewById(R.id.confirm_input);

        // Watchers re-validate only a field whose error is already showing; see
        // SignUpFieldWatcher.
        _emailInput.addTextChangedListener(new SignUpFieldWatcher(_emailInput));
        _nameInput.addTextChangedListener(new SignUpFieldWatcher(_nameInput));
        _passwordInput.addTextChangedListener(new SignUpFieldWatcher(_passwordInput));
        _confirmInput.addTextChangedListener(new SignUpFieldWatcher(_confirmInput));

        setupTermsLinks();

        _emailInput.setOnEditorActionListener(this);
        _nameInput.setOnEditorActionListener(this);
        _passwordInput.setOnEditorActionListener(this);
        _confirmInput.setOnEditorActionListener(this);

        // UI Widgets

        Button btnSignUp = (Button) findViewById(R.id.sign_up_button);
        btnSignUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                attemptSignUp();
            }
        });
    }

    // Editor action listener

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        String inputText = v.getText().toString();
        // Email and name actions only show or clear their own error, the password action checks
        // the pattern, and the confirmation action submits the whole form.
        switch (v.getId())
        {
            case R.id.email_input:
                validateEmail(inputText);
                break;

            case R.id.name_input:
                validateName(inputText);
                break;

            case R.id.password_input:
                validatePassword();
                break;

            case R.id.confirm_input:
                attemptSignUp();
                break;
        }

        // Returning false leaves the action unconsumed, so default IME handling still happens.
        return false;
    }

    // Activity life cycle

    @Override
    protected void onStop()
    {
        super.onStop();

        // Cancelling a running task leads to onCancelled and handleCancel, which unlock the form.
        cancelSignUpTask();
    }

    // BaseLoginActivity

    @Override
    protected void navigateAfterLogin(int deviceCount)
    {
        // Unlocks the form before the base class navigates.
        applyLoadingState(false);

        super.navigateAfterLogin(deviceCount);
    }

    // Private Methods

    private void hideKeyboard()
    {
        inputMethodManager.hideSoftInputFromWindow(_emailInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        inputMethodManager.hideSoftInputFromWindow(_passwordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void setupTermsLinks()
    {
        // Text
    	String termsAndServices = getString(R.string.title_terms_of_service);
        String privacyPolicy = getString(R.string.title_privacy_policy);
        // Both titles are formatted into one sentence, and the same strings are searched for below
        // to place the spans.
        String agreeTermsOfService = getString(R.string.sign_up_agree_terms, termsAndServices, privacyPolicy);

        SpannableStringBuilder ssb = new SpannableStringBuilder(agreeTermsOfService);

        // Terms of service span
        int termsOfServiceStartIndex = agreeTermsOfService.indexOf(termsAndServices);
        int termsOfServiceEndIndex = termsOfServiceStartIndex + termsAndServices.length();

        // Overriding onClick means the span's own URL is not opened; a tap calls openTermsLink
        // instead.
        URLSpan openLegalSpan = new URLSpan("http://vendor.example")
        {
            @Override
            public void onClick(View widget)
            {
                openTermsLink();
            }
        };
        ssb.setSpan(openLegalSpan, termsOfServiceStartIndex, termsOfServiceEndIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // Privacy policy span
        int privacyStartIndex = agreeTermsOfService.indexOf(privacyPolicy);
        // Placed like the terms span, at the first occurrence of the privacy title.
        int privacyEndIndex = privacyStartIndex + privacyPolicy.length();

        URLSpan openPrivacyPolicySpan = new URLSpan("http://vendor.example")
        {
            @Override
            public void onClick(View widget)
            {
                openPrivacyLink();
            }
        };
        ssb.setSpan(openPrivacyPolicySpan, privacyStartIndex, privacyEndIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // Show
        TextView txtTerms = (TextView)findViewById(R.id.text_terms);
        txtTerms.setText(ssb);
        // LinkMovementMethod delivers taps to the spans' onClick; without it the text would not
        // react to taps.
        txtTerms.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void attemptSignUp()
    {
        // Offline users get only the toast; no field is validated.
        if (!NetworkUtils.isNetworkConnected(this))
        {
            helper.showToast(this, R.string.no_network, Toast.LENGTH_SHORT);
            return;
        }

        // Email and name are read untrimmed, unlike the passwords below, so a surrounding space
        // fails the email check and counts toward the name length.
        String email = _emailInput.getText().toString();
        String name = _nameInput.getText().toString();

        // Short-circuit order: the first failing field sets its error and later fields are not
        // checked; password and confirmation each pass the pattern before they are compared.
        if (validateEmail(email) && validateName(name) && validatePassword() && validateConfirm())
        {
            String password = _passwordInput.getText().toString().trim();
            String confirm = _confirmInput.getText().toString().trim();

            // A mismatch shows a toast and sets no layout error, so the watchers do not start
            // re-validating either field.
            if (!password.equals(confirm))
            {
                helper.showToast(this, R.string.password_does_not_match_confirmation, Toast.LENGTH_SHORT);
                return;
            }

            RegistrationAccount account = new RegistrationAccount(email, name, password);
            // Cancel any unfinished earlier task before replacing it; the new one runs on the
            // shared thread pool.
            cancelSignUpTask();
            _signUpTask = new SignUpTask(account);
            _signUpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void openPrivacyLink()
    {
    	BrowserHelper.openUrl(this, LegalLinks.PRIVACY_URL);
    }

    private void openTermsLink()
    {
    	BrowserHelper.openUrl(this, LegalLinks.TERMS_URL);
    }

    private void applyLoadingState(boolean active)
    {
        if (active)
            hideKeyboard();

        // Only the inputs are toggled; the layouts and any errors they show stay as they are.
        _nameInput.setEnabled(!active);
        _emailInput.setEnabled(!active);
        _passwordInput.setEnabled(!active);
        _confirmInput.setEnabled(!active);

        // Child 1 while loading, child 0 otherwise.
        ViewUtils.setDisplayedChildIfChanged(_animator, active? 1 : 0);
    }

    private void cancelSignUpTask()
    {
    	final AsyncTask task = _signUpTask;
    	
        // Null and FINISHED tasks are left alone; others get cancel(true), which may interrupt the
        // worker thread.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED)
        {
        	_signUpTask.cancel(true);
        }
    }

    private boolean validateConfirm()
    {
        // Uses the same password pattern and message as the password field; equality is checked
        // separately in attemptSignUp.
        return validateField(_confirmInput, _confirmLayout);
    }

    private boolean validateEmail(final String email)
    {
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            _emailLayout.setError(getText(R.string.invalid_email_address));
            return false;
        }

        _emailLayout.setErrorEnabled(false);
        return true;
    }

    private boolean validateName(final String name)
    {
        // Bounds are inclusive and count every character: "" fails, a 30-character name passes, a
        // 31-character one fails.
        if (name.length() < 1 || name.length() > 30)
        {
            _nameLayout.setError(getText(R.string.su_name_invalid));
            return false;
        }

        _nameLayout.setErrorEnabled(false);
        return true;
    }

    private boolean validatePassword()
    {
        return validateField(_passwordInput, _passwordLayout);
    }

    private boolean validateField(TextView input, TextInputLayout layout)
    {
        // Trimmed before matching, so leading or trailing spaces alone never cause a failure.
        String value = input.getText().toString().trim();

        // matches() needs the whole trimmed value to fit PasswordPatterns.PASSWORD, not just a
        // part of it.
        Matcher matcher = PasswordPatterns.PASSWORD.matcher(value);

        if (!matcher.matches())
        {
            layout.setError(getString(R.string.password_invalid));
            return false;
        }

        layout.setErrorEnabled(false);

        return true;
    }

    // SignUpFieldWatcher

    private final class SignUpFieldWatcher extends TextWatcherAdapter
    {
        /**
         * The watched field is passed on so afterTextChanged can tell by its id which check to
         * run.
         */
        SignUpFieldWatcher(final TextView textView)
        {
            super(textView);
        }

        @Override
        public void afterTextChanged(final Editable editable)
        {
            final String inputText = editable.toString();

            switch (getView().getId())
            {
                case R.id.password_input:
                    // Each field re-validates on edit only while its layout shows an error.
                    if (_passwordLayout.isErrorEnabled())
                    {
                        validatePassword();
                    }
                    break;

                case R.id.name_input:
                    if (_nameLayout.isErrorEnabled())
                    {
                        validateName(inputText);
                    }
                    break;

                case R.id.email_input:
                    if (_emailLayout.isErrorEnabled())
                    {
                        validateEmail(inputText);
                    }
                    break;

                case R.id.confirm_input:
                    if (_confirmLayout.isErrorEnabled())
                    {
                        validateConfirm();
                    }
                    break;
            }
        }
    }

    // SignUpTask

    private final class SignUpTask extends BaseLoginActivity.LoginTask
    {
        private final RegistrationAccount account;

        SignUpTask(
                final RegistrationAccount account)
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
            return JalvaZoWeb.User.register(getApplicationContext(), request, account);
        }

        protected void handleCancel(TaskResult result)
        {
            // Unlocks the form after a cancel; the result is not read.
            applyLoadingState(false);
        }

        protected void handleResult(TaskResult taskResult)
        {
            // No UI work or analytics once the activity is finishing.
            if (isFinishing())
                return;

            final RequestResult2 errorResult = taskResult.apiResult;

            // A WebError payload is handled before anything else: it is logged, its string
            // resource becomes the "Sign Up Fail" label, the form is unlocked, and the text is
            // shown only when non-empty.
            final WebError error = (WebError)errorResult.errorPayload;
            if (error != null)
            {
                Logger.log(NewAccountActivity.class.getSimpleName(), error.toString());
                String text = getString(error.getErrorId());

                AnalyticsUtils.sendEventWithLabel(AnalyticsUtils.getTracker(NewAccountActivity.this), "User", "Sign Up Fail", text);

                applyLoadingState(false);
                if (!TextUtils.isEmpty(text))
                {
                    helper.showText(NewAccountActivity.this, text, Toast.LENGTH_SHORT);
                }
                return;
            }

            // Without a WebError, an exception maps to a generic network message that is shown and
            // sent to analytics.
            if (errorResult.exception != null)
            {
                applyLoadingState(false);

                CharSequence errorMessage = getText(NetworkUtils.getErrorStringRes(errorResult.exception, false));
                helper.showText(NewAccountActivity.this, errorMessage, Toast.LENGTH_SHORT);
                
                AnalyticsUtils.sendEventWithLabel(AnalyticsUtils.getTracker(NewAccountActivity.this), "User", "Sign Up Fail", errorMessage.toString());
                return;
            }

            // A response whose status is not "OK" unlocks the form and shows the server message
            // inside the sign-up error text.
            if (!"OK".equals(((LoginResponse)errorResult.result).getStatus()))
            {
                applyLoadingState(false);
                AnalyticsUtils.sendEventWithLabel(AnalyticsUtils.getTracker(NewAccountActivity.this), "User", "Sign Up Fail", ((LoginResponse)errorResult.result).getMessage());

                String message = getString(R.string.sign_up_error, ((LoginResponse)errorResult.result).getMessage());
                helper.showText(NewAccountActivity.this, message, Toast.LENGTH_SHORT);
                return;
            }

            AnalyticsUtils.sendEvent(AnalyticsUtils.getTracker(NewAccountActivity.this), "User", "Sign Up Success");

            // Zero is passed as the device count after registration; no device list is read here.
            navigateAfterLogin(0);
        }

        @Override
        protected void onPreExecute()
        {
            // Locks the form and shows the loading child before the request.
            applyLoadingState(true);
        }

        @Override
        protected void onCancelled(TaskResult taskResult)
        {
            // After cancel(true), onCancelled runs in place of onPostExecute, so handleResult is
            // skipped.
            handleCancel(taskResult);
        }

        @Override
        protected void onPostExecute(TaskResult taskResult)
        {
            handleResult(taskResult);
        }
    }
}
