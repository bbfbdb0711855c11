/*
 * Lets the user request a password reset by e-mail. submit checks connectivity and the address
 * format, then runs a ResetPasswordTask on the thread pool. The task's onPreExecute switches to
 * the loading view and disables the field, doInBackground calls the web API, and onPostExecute
 * either shows an error and restores the form or reports success and navigates up. Each new submit
 * cancels an unfinished earlier task, and onDestroy cancels the current one. The e-mail travels
 * both ways: launch passes it in as an extra, and navigateToParent hands it back to LoginActivity.
 */
package com.solnenix.jalvazo.ui.login;

import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult2;
import com.solnenix.jalvazo.helpers.AnalyticsUtils;
import com.solnenix.jalvazo.model.web.WebError;
import com.solnenix.jalvazo.ui.BaseActivity;

import java.security.cert.CertificateException;

public final class ResetPasswordActivity
  extends BaseActivity
{

  private InputMethodManager inputMethodManager;
  private EditText emailField;
  private TextInputLayout emailLayout;

  /**
   * A single shared helper from ToastHelper.getInstance shows every message on this screen.
   */
  private ToastHelper messageHelper = ToastHelper.getInstance();

  /**
   * Holds the most recent reset request. It is replaced on each submit and cancelled in onDestroy.
   */
  private ResetPasswordActivity.ResetPasswordTask resetTask;
  /**
   * Child 0 shows the form and child 1 the loading state, as chosen by showLoading.
   */
  private ViewAnimator viewAnimator;

  /**
   * Only a pending or running task is cancelled. cancel(true) also interrupts the worker thread,
   * and AsyncTask then calls onCancelled instead of onPostExecute, which restores the form.
   */
  private void cancelResetTask()
  {
    if (resetTask != null && resetTask.getStatus() != AsyncTask.Status.FINISHED)
    {
      resetTask.cancel(true);
    }
  }

  private void hideKeyboard()
  {
    inputMethodManager.hideSoftInputFromWindow(emailField.getWindowToken(), 2);
  }

  /**
   * Goes up to the declared parent with FLAG_ACTIVITY_CLEAR_TOP, so an existing parent instance is
   * brought forward rather than stacked. When that parent is LoginActivity, the trimmed e-mail is
   * attached as EXTRA_EMAIL so the login form can prefill it.
   */
  private void navigateToParent()
  {
    Intent upIntent = getSupportParentActivityIntent();
    if (upIntent != null)
    {
      upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      String className = upIntent.getComponent().getClassName();
      if (LoginActivity.class.getName().equals(className))
      {
        upIntent.putExtra("EXTRA_EMAIL", emailField.getText().toString().trim());
      }
    }

    supportNavigateUpTo(upIntent);
  }

  /**
   * When loading starts, the keyboard is hidden first so it doesn't cover the progress view. The
   * field is disabled so the address can't be edited while the request is in flight.
   */
  private void showLoading(boolean isLoading)
  {
    if (isLoading)
    {
      hideKeyboard();
    }

    if (emailField != null)
    {
      emailField.setEnabled(!isLoading);
    }

    ViewUtils.setDisplayedChildIfChanged(viewAnimator, isLoading ? 1 : 0);
  }

  /**
   * The e-mail extra is added only when it is non-empty, so onCreate otherwise leaves the field
   * blank.
   */
  public static void launch(Context context, String email)
  {
    Intent intent = new Intent(context, ResetPasswordActivity.class);

    if(email != null && !email.isEmpty())
    {
      intent.putExtra(".extras.EMAIL", email);
    }

    context.startActivity(intent);
  }

  void submit()
  {
    if (!NetworkUtils.isNetworkConnected(this))
    {
      messageHelper.showToast(this, R.string.error_no_network, Toast.LENGTH_SHORT);
      return;
    }

    String email = emailField.getText().toString().trim();

    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
    {
      messageHelper.showToast(this, R.string.no_valid_email_error, Toast.LENGTH_SHORT);
      return;
    }

    cancelResetTask();

    resetTask = new ResetPasswordTask(email);
    // The thread pool executor lets the request run even while other AsyncTasks are queued on the
    // default serial executor.
    resetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  @NonNull
  public String getGAScreenName()
  {
    return "Reset Password";
  }

  @Override
  public boolean shouldSSDPListen()
  {
    return false;
  }

  /**
   * Back goes through navigateToParent instead of simply finishing, so the typed e-mail reaches
   * LoginActivity.
   */
  @Override
  public void onBackPressed()
  {
    navigateToParent();
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reset_password);

    inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

    viewAnimator = (ViewAnimator) findViewById(R.id.view_animator);

    emailLayout = (TextInputLayout) findViewById(R.id.email_layout);
    //noinspection ConstantConditions
    emailField = (EditText) findViewById(R.id.email);
    //noinspection ConstantConditions
    emailField.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {

      // Any editor action submits, whatever its actionId. Returning true consumes the action.
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        submit();
        return true;
      }
    });

    // The field is cleared and the address then appended, which leaves the cursor after the
    // prefilled text.
    String savedEmail = getIntent().getStringExtra(".extras.EMAIL");
    if (!TextUtils.isEmpty(savedEmail))
    {
      emailField.setText(null);
      emailField.append(savedEmail);
    }
    findViewById(R.id.reset_password)
            //noinspection ConstantConditions
            .setOnClickListener(new View.OnClickListener()
            {

              @Override
              public void onClick(View v)
              {
                submit();
              }
            });

    // Re-validates on every edit. A non-matching address sets the layout error; a matching one
    // disables the error area, which also removes the message.
    emailField.addTextChangedListener(new TextWatcher()
    {

      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
      {
        // do nothing
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count)
      {
        // do nothing
      }

      @Override
      public void afterTextChanged(Editable editable)
      {
        String email = editable.toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
          emailLayout.setError(getText(R.string.no_valid_email_error));
        }
        else
        {
          emailLayout.setErrorEnabled(false);
        }
      }
    });
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    // Cancelling here leads to onCancelled, which only resets the loading state.
    cancelResetTask();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The toolbar home button takes the same route as the back button.
    if (item.getItemId() == android.R.id.home)
    {
      navigateToParent();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Performs one reset request off the UI thread and turns its RequestResult2 into feedback on the
   * main thread, using the outer activity's views and helpers.
   */
  private final class ResetPasswordTask
          extends AsyncTask<Void, Void, RequestResult2<?>>
  {

    @NonNull
    private final String email;

    /**
     * The name is given to the pool thread while the request runs. Pool threads are reused, so the
     * name stays on the thread after the task ends.
     */
    private final String threadName = "ResetPasswordTask";

    ResetPasswordTask(@NonNull String email)
    {
      this.email = email;
    }

    /**
     * Runs on the worker thread. A CertificateException from the call is wrapped into a result, so
     * handleResult treats it like any other failure.
     */
    RequestResult2<?> requestReset(Void... param)
    {
      Thread.currentThread().setName(threadName);

      RequestResult2<?> result;

      try
      {
        result = JalvaZoWeb.User.resetPassword(
                getApplicationContext(),
                ApiClientFactory.getInstance(ResetPasswordActivity.this).getDefaultRequestFactory(),
                email);
      }
      catch (CertificateException ex)
      {
        result = new RequestResult2<>(ex);
      }

      return result;
    }

    void handleCancelled(RequestResult2<?> result)
    {
      showLoading(false);
    }

    /**
     * Outcomes are checked in order: first a server error payload that yields a message, then a
     * transport exception, then success. The payload is cast to WebError, and its error id is used
     * as a string resource. Each failure path logs a "Reset Password Fail" event labelled with the
     * message, shows a long toast and restores the form. On success the form stays disabled while
     * the screen navigates up.
     */
    void handleResult(RequestResult2<?> result)
    {
      WebError errorBody = (WebError) result.errorPayload;
      if (errorBody != null)
      {
        CharSequence errorMessage = getString(errorBody.getErrorId());
        if (errorMessage != null)
        {
          AnalyticsUtils.sendEventWithLabel(
                  getGATracker(),
                  "User",
                  "Reset Password Fail",
                  errorMessage.toString());

          messageHelper.showText(ResetPasswordActivity.this, errorMessage, Toast.LENGTH_LONG);
          showLoading(false);
          return;
        }
      }

      Exception e = result.exception;
      if (e != null)
      {
        // The exception is mapped to a string resource, so the user sees a readable message rather
        // than the exception text.
        CharSequence errorMessage = getText(NetworkUtils.getErrorStringRes(e, false));

        AnalyticsUtils.sendEventWithLabel(
                getGATracker(),
                "User",
                "Reset Password Fail",
                errorMessage.toString());

        messageHelper.showText(ResetPasswordActivity.this, errorMessage, Toast.LENGTH_LONG);
        showLoading(false);
        return;
      }

      AnalyticsUtils.sendEvent(
              getGATracker(),
              "User",
              "Reset Password Success");
      messageHelper.showToast(ResetPasswordActivity.this, R.string.forgot_activity_success, Toast.LENGTH_LONG);

      navigateToParent();
    }

    @Override
    protected RequestResult2<?> doInBackground(Void... params)
    {
      return requestReset(params);
    }

    @Override
    protected void onCancelled(RequestResult2<?> result)
    {
      handleCancelled(result);
    }

    @Override
    protected void onPostExecute(RequestResult2<?> result)
    {
      handleResult(result);
    }

    @Override
    protected void onPreExecute()
    {
      // Runs on the UI thread before doInBackground, so the form is locked before the request
      // starts.
      showLoading(true);
    }
  }
}
