/*
 * Carries out account operations against the web service on a background job queue and reports
 * each outcome as an in-process broadcast. Every static entry point builds its intent through
 * buildIntent, adds its own extras and enqueues it under the shared job id 3000. The
 * broadcastManager field is set in onCreate, which the JobIntentService lifecycle runs before any
 * onHandleWork call, and every handler sends its reply through it. Each handler checks its extras,
 * gets the default request factory from ApiClientFactory and calls one JalvaZoWeb method inside a
 * try that turns any Exception into a logged failure reply.
 */
package com.solnenix.jalvazo.services;

import app.util.BuildUtils;
import util.Logger;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.JalvaZoWeb;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.web.UserInfo;

import java.security.cert.CertificateException;

/**
 * Runs account operations off the main thread. Each public static method packs the account and its
 * arguments into an intent and enqueues it. onHandleWork picks the handler by action. The
 * handler replies with the matching *_FINISHED intent, which carries EXTRA_EXCEPTION in place of
 * result extras when the call failed.
 */
public class AccountService extends JobIntentService {
  private static final String TAG = "AccountService";

  /**
   * Request actions are set only by buildIntent and matched only by the switch in onHandleWork, so
   * a new operation needs a constant here, a case there and a handler.
   */
  private static final String ACTION_REMOVE_ACTIVATION_EMAIL =
      "com.solnenix.jalvazo.services.ACTION_REMOVE_ACTIVATION_EMAIL";
  private static final String ACTION_RESEND_ACTIVATION_EMAIL =
      "com.solnenix.jalvazo.services.ACTION_RESEND_ACTIVATION_EMAIL";
  private static final String ACTION_RESET_PASSWORD =
      "com.solnenix.jalvazo.services.ACTION_RESET_PASSWORD";
  private static final String ACTION_SET_SUBSCRIPTIONS =
      "com.solnenix.jalvazo.services.ACTION_SET_SUBSCRIPTIONS";
  private static final String ACTION_CHANGE_EMAIL =
      "com.solnenix.jalvazo.services.ACTION_CHANGE_EMAIL";
  private static final String ACTION_CHANGE_NAME =
      "com.solnenix.jalvazo.services.ACTION_CHANGE_NAME";
  private static final String ACTION_CHANGE_PASSWORD =
      "com.solnenix.jalvazo.services.ACTION_CHANGE_PASSWORD";
  private static final String ACTION_DELETE_ACCOUNT =
      "com.solnenix.jalvazo.services.ACTION_DELETE_ACCOUNT";
  private static final String ACTION_DELETE_DEVICES =
      "com.solnenix.jalvazo.services.ACTION_DELETE_DEVICES";
  private static final String ACTION_FETCH_USER_INFO =
      "com.solnenix.jalvazo.services.ACTION_FETCH_USER_INFO";

  /**
   * Reply actions go out through LocalBroadcastManager, so only receivers registered in this
   * process see them; a reply without EXTRA_EXCEPTION means the web call returned normally.
   */
  private static final String ACTION_REMOVE_ACTIVATION_EMAIL_FINISHED =
      "com.solnenix.jalvazo.services.ACTION_REMOVE_ACTIVATION_EMAIL_FINISHED";
  private static final String ACTION_RESEND_ACTIVATION_EMAIL_FINISHED =
      "com.solnenix.jalvazo.services.ACTION_RESEND_ACTIVATION_EMAIL_FINISHED";
  private static final String ACTION_RESET_PASSWORD_FINISHED =
      "com.solnenix.jalvazo.services.ACTION_RESET_PASSWORD_FINISHED";
  private static final String ACTION_SET_SUBSCRIPTIONS_FINISHED =
      "com.solnenix.jalvazo.services.ACTION_SET_SUBSCRIPTIONS_FINISHED";
  private static final String ACTION_CHANGE_EMAIL_FINISHED =
      "com.solnenix.jalvazo.services.ACTION_CHANGE_EMAIL_FINISHED";
  private static final String ACTION_CHANGE_NAME_FINISHED =
      "com.solnenix.jalvazo.services.ACTION_CHANGE_NAME_FINISHED";
  private static final String ACTION_CHANGE_PASSWORD_FINISHED =
      "com.solnenix.jalvazo.services.ACTION_CHANGE_PASSWORD_FINISHED";
  private static final String ACTION_DELETE_ACCOUNT_FINISHED =
      "com.solnenix.jalvazo.services.ACTION_DELETE_ACCOUNT_FINISHED";
  private static final String ACTION_DELETE_DEVICES_FINISHED =
      "com.solnenix.jalvazo.services.ACTION_DELETE_DEVICES_FINISHED";
  private static final String ACTION_FETCH_USER_INFO_FINISHED =
      "com.solnenix.jalvazo.services.ACTION_FETCH_USER_INFO_FINISHED";

  /**
   * Extra keys serve both directions: EXTRA_EMAIL, EXTRA_NEW_NAME, EXTRA_SUBSCRIPTIONS and
   * EXTRA_DEVICE_IDS are read from requests and also written into replies, while EXTRA_EXCEPTION
   * and EXTRA_USER_INFO appear only in replies.
   */
  private static final String EXTRA_ACCOUNT = ".extras.ACCOUNT";
  private static final String EXTRA_EMAIL = ".extras.EMAIL";
  private static final String EXTRA_NEW_EMAIL = ".extras.NEW_EMAIL";
  private static final String EXTRA_NEW_NAME = ".extras.NEW_NAME";
  private static final String EXTRA_OLD_PASSWORD = ".extras.OLD_PASSWORD";
  private static final String EXTRA_NEW_PASSWORD = ".extras.NEW_PASSWORD";
  private static final String EXTRA_PASSWORD_CONFIRMATION = ".extras.PASSWORD_CONFIRMATION";
  private static final String EXTRA_DELETE_ACCOUNT_PASSWORD = ".extras.DELETE_ACCOUNT_PASSWORD";
  private static final String EXTRA_DEVICE_IDS = ".extras.DEVICE_IDS";
  private static final String EXTRA_SUBSCRIPTIONS = ".extras.SUBSCRIPTIONS";
  private static final String EXTRA_USER_INFO = ".extras.USER_INFO";
  private static final String EXTRA_EXCEPTION = "com.solnenix.jalvazo.extras.EXTRA_EXCEPTION";

  /**
   * Null until onCreate runs; every handler dereferences it when sending its reply.
   */
  @NonNull private LocalBroadcastManager broadcastManager;

  /**
   * Enqueues a request for the handler that calls removeEmail for the given address.
   */
  public static void removeActivationEmail(final @NonNull Context context,
                                           final @NonNull AccountVO accountVO,
                                           final @NonNull String email) {
    final Intent intent = buildIntent(context,
        ACTION_REMOVE_ACTIVATION_EMAIL,
        accountVO);

    // Read back under the same key by both the remove and resend handlers.
    intent.putExtra(EXTRA_EMAIL, email);
    // JobIntentService expects one job id per service class, so every entry point here passes the
    // same 3000.
    JobIntentService.enqueueWork(context, AccountService.class, 3000, intent);
  }

  public static void resendActivationEmail(final @NonNull Context context,
                                           final @NonNull AccountVO accountVO,
                                           final @NonNull String email) {
    final Intent intent = buildIntent(context,
        ACTION_RESEND_ACTIVATION_EMAIL,
        accountVO);

    intent.putExtra(EXTRA_EMAIL, email);
    JobIntentService.enqueueWork(context, AccountService.class, 3000, intent);
  }

  /**
   * Needs no extra beyond the account, because the handler sends only accountVO.login to the
   * server.
   */
  public static void resetPassword(final @NonNull Context context,
                                   final @NonNull AccountVO accountVO) {
    JobIntentService.enqueueWork(context, AccountService.class, 3000,
        buildIntent(context, ACTION_RESET_PASSWORD, accountVO));
  }

  public static void setSubscriptions(final @NonNull Context context,
                                      final @NonNull AccountVO accountVO,
                                      final @NonNull UserInfo.Subscription subscriptions) {
    final Intent intent = buildIntent(context,
        ACTION_SET_SUBSCRIPTIONS, accountVO);

    // The handler reads this back with getParcelableExtra, so the subscription object must travel
    // as a Parcelable for the round trip to work.
    intent.putExtra(EXTRA_SUBSCRIPTIONS, subscriptions);
    JobIntentService.enqueueWork(context, AccountService.class, 3000, intent);
  }

  public static void changeEmail(final @NonNull Context context,
                                 final @NonNull AccountVO accountVO,
                                 final @NonNull String newEmail) {
    final Intent intent = buildIntent(context, ACTION_CHANGE_EMAIL, accountVO);

    intent.putExtra(EXTRA_NEW_EMAIL, newEmail);
    JobIntentService.enqueueWork(context, AccountService.class, 3000, intent);
  }

  public static void changeName(final @NonNull Context context,
                                final @NonNull AccountVO accountVO,
                                final @NonNull String newName) {
    final Intent intent = buildIntent(context,
        ACTION_CHANGE_NAME,
        accountVO);

    intent.putExtra(EXTRA_NEW_NAME, newName);
    JobIntentService.enqueueWork(context, AccountService.class, 3000, intent);
  }

  /**
   * All three strings go to the server unchanged; nothing here compares the new password with its
   * confirmation.
   */
  public static void changePassword(final @NonNull Context context,
                                    final @NonNull AccountVO accountVO,
                                    final @NonNull String oldPassword,
                                    final @NonNull String newPassword,
                                    final @NonNull String newPasswordConfirmation) {
    final Intent intent = buildIntent(context,
        ACTION_CHANGE_PASSWORD,
        accountVO);

    intent.putExtra(EXTRA_OLD_PASSWORD, oldPassword);
    intent.putExtra(EXTRA_NEW_PASSWORD, newPassword);
    intent.putExtra(EXTRA_PASSWORD_CONFIRMATION, newPasswordConfirmation);
    JobIntentService.enqueueWork(context, AccountService.class, 3000, intent);
  }

  /**
   * Gives the intent an explicit component and an action; onHandleWork ignores an intent whose
   * action is null, so every request must pass through here.
   */
  @NonNull
  private static Intent buildIntent(final @NonNull Context context,
                                    final @NonNull String action,
                                    final @NonNull AccountVO accountVO) {
    final Intent intent = new Intent(context, AccountService.class);

    intent.setAction(action);
    intent.putExtra(EXTRA_ACCOUNT, accountVO);

    return intent;
  }

  public static void deleteAccount(final @NonNull Context context,
                                   final @NonNull AccountVO accountVO,
                                   final @NonNull String password) {
    final Intent intent = buildIntent(context,
        ACTION_DELETE_ACCOUNT,
        accountVO);

    intent.putExtra(EXTRA_DELETE_ACCOUNT_PASSWORD, password);
    JobIntentService.enqueueWork(context, AccountService.class, 3000, intent);
  }

  /**
   * The device ids travel as one string and reach deleteDevices unchanged, with no splitting or
   * parsing here.
   */
  public static void deleteDevices(final @NonNull Context context,
                                   final @NonNull AccountVO accountVO,
                                   final @NonNull String deviceIds) {
    final Intent intent = buildIntent(context,
        ACTION_DELETE_DEVICES,
        accountVO);

    intent.putExtra(EXTRA_DEVICE_IDS, deviceIds);
    JobIntentService.enqueueWork(context, AccountService.class, 3000, intent);
  }

  public static void fetchUserInfo(final @NonNull Context context,
                                   final @NonNull AccountVO accountVO) {
    JobIntentService.enqueueWork(context, AccountService.class, 3000,
        buildIntent(context, ACTION_FETCH_USER_INFO, accountVO));
  }

  @WorkerThread
  private void onActionChangeEmail(final @NonNull Intent intent) {
    // The extras are read and checked before the try, so whatever requireNonNull does on a missing
    // value is not caught and produces no reply broadcast.
    final AccountVO accountVO = intent.getParcelableExtra(EXTRA_ACCOUNT);
    final String newEmail = intent.getStringExtra(EXTRA_NEW_EMAIL);

    BuildUtils.requireNonNull(accountVO);
    BuildUtils.requireNonNull(newEmail);

    final Intent eventIntent = new Intent(ACTION_CHANGE_EMAIL_FINISHED);

    try {
      // ApiClientFactory.getInstance sits inside the try, so a failure to build the factory is
      // reported through EXTRA_EXCEPTION like a failed web call.
      JalvaZoWeb.User.changeEmail(getApplicationContext(),
          ApiClientFactory.getInstance(this).getDefaultRequestFactory(), accountVO, newEmail);
      // On success the reply carries the new address under EXTRA_EMAIL, not EXTRA_NEW_EMAIL, so
      // receivers must read that key.
      eventIntent.putExtra(EXTRA_EMAIL, newEmail);
    } catch (Exception ex) {
      Logger.logError(TAG, "onActionChangeEmail()", ex);
      eventIntent.putExtra(EXTRA_EXCEPTION, ex);
    }

    // Sent on both paths, so every request that gets past the extra checks yields exactly one
    // reply.
    broadcastManager.sendBroadcast(eventIntent);
  }

  @WorkerThread
  private void onActionChangeName(final @NonNull Intent intent) {
    final AccountVO accountVO = intent.getParcelableExtra(EXTRA_ACCOUNT);
    final String newName = intent.getStringExtra(EXTRA_NEW_NAME);

    BuildUtils.requireNonNull(accountVO);
    BuildUtils.requireNonNull(newName);

    final Intent eventIntent = new Intent(ACTION_CHANGE_NAME_FINISHED);

    try {
      JalvaZoWeb.User.changeName(getApplicationContext(),
          ApiClientFactory.getInstance(this).getDefaultRequestFactory(),
          accountVO, newName);
      // Echoes the requested name so receivers can update their display without fetching user info
      // again.
      eventIntent.putExtra(EXTRA_NEW_NAME, newName);
    } catch (Exception ex) {
      Logger.logError(TAG, "onActionChangeName()", ex);
      eventIntent.putExtra(EXTRA_EXCEPTION, ex);
    }

    broadcastManager.sendBroadcast(eventIntent);
  }

  @WorkerThread
  private void onActionChangePassword(final @NonNull Intent intent) {
    final AccountVO accountVO = intent.getParcelableExtra(EXTRA_ACCOUNT);
    final String oldPassword = intent.getStringExtra(EXTRA_OLD_PASSWORD);
    final String newPassword = intent.getStringExtra(EXTRA_NEW_PASSWORD);
    final String newPasswordConfirmation =
        intent.getStringExtra(EXTRA_PASSWORD_CONFIRMATION);

    BuildUtils.requireNonNull(accountVO);
    BuildUtils.requireNonNull(oldPassword);
    BuildUtils.requireNonNull(newPassword);
    BuildUtils.requireNonNull(newPasswordConfirmation);

    // The reply carries no result extras; the absence of EXTRA_EXCEPTION is the only success
    // signal.
    final Intent eventIntent = new Intent(ACTION_CHANGE_PASSWORD_FINISHED);

    try {
      JalvaZoWeb.User.changePassword(getApplicationContext(),
          ApiClientFactory.getInstance(this).getDefaultRequestFactory(),
          accountVO, oldPassword, newPassword, newPasswordConfirmation);
    } catch (Exception ex) {
      Logger.logError(TAG, "onActionChangePassword()", ex);
      eventIntent.putExtra(EXTRA_EXCEPTION, ex);
    }

    broadcastManager.sendBroadcast(eventIntent);
  }

  @Override public void onCreate() {
    super.onCreate();

    // Fetched once per service instance and reused by every handler run on this instance.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleWork(@Nullable Intent intent) {
    // A null intent or a null action is dropped silently and no reply is sent.
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();

    if (action == null) {
      return;
    }

    switch (action) {
      case ACTION_RESEND_ACTIVATION_EMAIL:
        onActionResendActivationEmail(intent);
        break;
      case ACTION_REMOVE_ACTIVATION_EMAIL:
        onActionRemoveActivationEmail(intent);
        break;
      case ACTION_CHANGE_EMAIL:
        onActionChangeEmail(intent);
        break;
      case ACTION_CHANGE_NAME:
        onActionChangeName(intent);
        break;
      case ACTION_CHANGE_PASSWORD:
        onActionChangePassword(intent);
        break;
      case ACTION_RESET_PASSWORD:
        onActionResetPassword(intent);
        break;
      case ACTION_SET_SUBSCRIPTIONS:
        onActionSetSubscriptions(intent);
        break;
      case ACTION_DELETE_DEVICES:
        onActionDeleteDevices(intent);
        break;
      case ACTION_DELETE_ACCOUNT:
        onActionDeleteAccount(intent);
        break;
      case ACTION_FETCH_USER_INFO:
        onActionFetchUserInfo(intent);
        break;
      default:
        // An action that passes the null check but matches no case throws on the worker thread
        // instead of sending any reply.
        throw new RuntimeException("Unknown action");
    }
  }

  @WorkerThread
  private void onActionFetchUserInfo(final @NonNull Intent intent) {
    final AccountVO accountVO = intent.getParcelableExtra(EXTRA_ACCOUNT);

    BuildUtils.requireNonNull(accountVO);

    final Intent eventIntent = new Intent(ACTION_FETCH_USER_INFO_FINISHED);

    try {
      // The account goes to getInfo whole; the returned RequestResult wraps the user info in its
      // result field.
      RequestResult<UserInfo> result = JalvaZoWeb.User.getInfo(getApplicationContext(),
          ApiClientFactory.getInstance(this).getDefaultRequestFactory(), accountVO);

      // The cast selects the Parcelable overload of putExtra, so UserInfo must implement
      // Parcelable; a null result field is stored as a null extra and no exception is attached.
      eventIntent.putExtra(EXTRA_USER_INFO, (Parcelable) result.result);
    } catch (Exception ex) {
      Logger.logError(TAG, "onActionFetchUserInfo()", ex);
      eventIntent.putExtra(EXTRA_EXCEPTION, ex);
    }

    broadcastManager.sendBroadcast(eventIntent);
  }

  @WorkerThread
  private void onActionRemoveActivationEmail(final @NonNull Intent intent) {
    final AccountVO accountVO = intent.getParcelableExtra(EXTRA_ACCOUNT);
    final String email = intent.getStringExtra(EXTRA_EMAIL);

    BuildUtils.requireNonNull(accountVO);
    BuildUtils.requireNonNull(email);

    final Intent eventIntent = new Intent(ACTION_REMOVE_ACTIVATION_EMAIL_FINISHED);

    try {
      // Removes the given address from the account; the reply carries neither the address nor any
      // other result.
      JalvaZoWeb.User.removeEmail(getApplicationContext(),
          ApiClientFactory.getInstance(this).getDefaultRequestFactory(),
          accountVO, email);
    } catch (Exception ex) {
      Logger.logError(TAG, "onActionRemoveActivationEmail()", ex);
      eventIntent.putExtra(EXTRA_EXCEPTION, ex);
    }

    broadcastManager.sendBroadcast(eventIntent);
  }

  @WorkerThread
  private void onActionResendActivationEmail(final @NonNull Intent intent) {
    final AccountVO accountVO = intent.getParcelableExtra(EXTRA_ACCOUNT);
    final String email = intent.getStringExtra(EXTRA_EMAIL);

    BuildUtils.requireNonNull(accountVO);
    BuildUtils.requireNonNull(email);

    final Intent eventIntent = new Intent(ACTION_RESEND_ACTIVATION_EMAIL_FINISHED);

    try {
      // Asks the server to send the activation mail again; the reply carries no result extras.
      JalvaZoWeb.User.resendActivationEmail(getApplicationContext(),
          ApiClientFactory.getInstance(this).getDefaultRequestFactory(),
          accountVO, email);
    } catch (Exception ex) {
      Logger.logError(TAG, "onActionResendActivationEmail()", ex);
      eventIntent.putExtra(EXTRA_EXCEPTION, ex);
    }

    broadcastManager.sendBroadcast(eventIntent);
  }

  @WorkerThread
  private void onActionResetPassword(@NonNull Intent intent) {
    final AccountVO accountVO = intent.getParcelableExtra(EXTRA_ACCOUNT);

    BuildUtils.requireNonNull(accountVO);
    // Reset is keyed only by the account's login, so a missing login is checked here in addition
    // to the account itself.
    BuildUtils.requireNonNull(accountVO.login);

    final Intent eventIntent = new Intent(ACTION_RESET_PASSWORD_FINISHED);

    try {
      // Unlike the other user calls, this one receives the login string rather than the whole
      // AccountVO.
      JalvaZoWeb.User.resetPassword(getApplicationContext(),
          ApiClientFactory.getInstance(this).getDefaultRequestFactory(),
          accountVO.login);
    } catch (Exception ex) {
      Logger.logError(TAG, "onActionResetPassword()", ex);
      eventIntent.putExtra(EXTRA_EXCEPTION, ex);
    }

    broadcastManager.sendBroadcast(eventIntent);
  }

  @WorkerThread
  private void onActionSetSubscriptions(final @NonNull Intent intent) {
    // This handler checks its extras with explicit throws instead of BuildUtils, so a missing
    // account or subscription always ends in a RuntimeException on the worker thread and no reply.
    AccountVO accountVO = intent.getParcelableExtra(EXTRA_ACCOUNT);

    if (accountVO == null) {
      throw new RuntimeException("EXTRA_ACCOUNT is null or not passed");
    }

    UserInfo.Subscription subscriptions
        = intent.getParcelableExtra(EXTRA_SUBSCRIPTIONS);

    if (subscriptions == null) {
      throw new RuntimeException("EXTRA_SUBSCRIPTIONS is null or not passed");
    }

    final Intent eventIntent = new Intent(ACTION_SET_SUBSCRIPTIONS_FINISHED);

    try {
      JalvaZoWeb.User.updateSubscription(getApplicationContext(),
          ApiClientFactory.getInstance(this).getDefaultRequestFactory(),
          accountVO, subscriptions);

      // Echoes the subscription object that was sent, so receivers get the value they asked for,
      // not a value re-read from the server.
      eventIntent.putExtra(EXTRA_SUBSCRIPTIONS, subscriptions);
    } catch (Exception ex) {
      Logger.logError(TAG, "onActionSetSubscriptions", ex);
      eventIntent.putExtra(EXTRA_EXCEPTION, ex);
    }

    broadcastManager.sendBroadcast(eventIntent);
  }

  @WorkerThread
  private void onActionDeleteDevices(final @NonNull Intent intent) {
    final AccountVO accountVO = intent.getParcelableExtra(EXTRA_ACCOUNT);
    final String deviceIds = intent.getStringExtra(EXTRA_DEVICE_IDS);

    BuildUtils.requireNonNull(accountVO);
    BuildUtils.requireNonNull(deviceIds);

    final Intent eventIntent = new Intent(ACTION_DELETE_DEVICES_FINISHED);

    try {
      // Goes through JalvaZoWeb.Device rather than JalvaZoWeb.User; the account is passed along
      // with the id string.
      JalvaZoWeb.Device.deleteDevices(getApplicationContext(),
          ApiClientFactory.getInstance(this).getDefaultRequestFactory(),
          accountVO, deviceIds);
      // Echoes the same id string so a receiver can tell which devices the success refers to.
      eventIntent.putExtra(EXTRA_DEVICE_IDS, deviceIds);
    } catch (Exception ex) {
      Logger.logError(TAG, "onActionDeleteDevices()", ex);
      eventIntent.putExtra(EXTRA_EXCEPTION, ex);
    }

    broadcastManager.sendBroadcast(eventIntent);
  }

  @WorkerThread
  private void onActionDeleteAccount(final @NonNull Intent intent) {
    final AccountVO accountVO = intent.getParcelableExtra(EXTRA_ACCOUNT);
    final String password = intent.getStringExtra(EXTRA_DELETE_ACCOUNT_PASSWORD);

    BuildUtils.requireNonNull(accountVO);
    BuildUtils.requireNonNull(password);

    final Intent eventIntent = new Intent(ACTION_DELETE_ACCOUNT_FINISHED);

    try {
      // The password goes to the server with the account; the reply carries only EXTRA_EXCEPTION
      // on failure and no extras on success.
      JalvaZoWeb.User.deleteAccount(getApplicationContext(),
          ApiClientFactory.getInstance(this).getDefaultRequestFactory(),
          accountVO, password);
    } catch (Exception ex) {
      Logger.logError(TAG, "onActionDeleteAccount()", ex);
      eventIntent.putExtra(EXTRA_EXCEPTION, ex);
    }

    broadcastManager.sendBroadcast(eventIntent);
  }
}
