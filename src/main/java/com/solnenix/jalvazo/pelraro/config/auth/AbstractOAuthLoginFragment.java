/*
 * Drives an OAuth sign-in screen for one widget's settings as a small state machine. The current
 * State in mState receives events from the OAuth web view's listener, from the widget-settings
 * receiver and from fragment methods, and setState replaces it and immediately calls apply.
 * Logging in starts authorization in the web view. A retrieved token runs GetUserTask, and the
 * user and token are serialized into the widget's settings map under the data label and sent
 * through WidgetManagerService. A local broadcast on the receiver's action then completes the
 * step. Signing out clears WebView cookies, calls the subclass's remote sign-out, removes the
 * label's entry and sends the settings again.
 */
package com.solnenix.jalvazo.pelraro.config.auth;

import app.util.CookieHelper;
import util.Logger;
import app.util.ToastHelper;
import app.util.ViewUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.api.client.http.HttpResponseException;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.oauth.OAuthException;
import com.solnenix.jalvazo.client.oauth.OAuthWebViewBase;
import com.solnenix.jalvazo.client.oauth2.OAuth2Token;
import com.solnenix.jalvazo.client.oauth2.OAuth2TokenValidator.ValidationResult;
import com.solnenix.jalvazo.pelraro.config.general.ActivityPreferenceListener;
import com.solnenix.jalvazo.pelraro.config.preference.ActivityWidgetPreference.ActivityPreferenceData;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.services.WidgetManagerService;
import com.solnenix.jalvazo.ui.BaseFragment;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Map;

import twitter4j.TwitterException;

/**
 * The Token type must be Parcelable because the current token is saved in InstanceState across
 * configuration changes. Subclasses supply the three content views, user lookup, token checking,
 * credential serialization and remote sign-out.
 */
public abstract class AbstractOAuthLoginFragment<Token extends Parcelable> extends BaseFragment {

    // region Nested type: AbsState
    public abstract class AbsState implements State<Token> {

        /**
         * AbsState lets public state subclasses reach the fragment's private setState and
         * showViewProgress. This is how LoggingIn and NotLoggedIn can be extended by fragment
         * subclasses through createStateLoggingIn and createStateNotLoggedIn.
         */
        protected AbsState() {
        }

        protected final void setState(State<Token> state) {
            AbstractOAuthLoginFragment.this.setState(state);
        }

        protected final void showViewProgress() {
            AbstractOAuthLoginFragment.this.showViewProgress();
        }
    }
    // endregion

    // region Nested type: Aborted
    private class Aborted implements State<Token> {

        /**
         * Aborted is entered when LoggingIn is abandoned through abort, closeWebViewIfShown or a
         * cancelled token request. Apart from closeWebViewIfShown, each of its callbacks returns
         * the screen to the login view, whatever late event arrives.
         */
        public void abort() {
            showViewLogin();
        }

        public void apply() {
            showViewLogin();
        }

        /**
         * Reports that no web flow was open. The fragment's closeWebViewIfShown still calls abort
         * afterwards, which shows the login view.
         */
        public boolean closeWebViewIfShown() {
            return false;
        }

        public void onError(OAuthException error) {
            showViewLogin();
        }

        public void onPageFinished() {
            showViewLogin();
        }

        public void onPageStarted() {
            showViewLogin();
        }

        public void onTokenRequestCanceled() {
            showViewLogin();
        }

        public void onTokenRequestStarted() {
            showViewLogin();
        }

        public void onWidgetSettingsUpdateFinished() {
            showViewLogin();
        }

        public void onTokenRetrieved(Token token) {
            showViewLogin();
        }
    }
    // endregion

    // region Nested type: CheckOrRefreshAuthTokenTask
    private final class CheckOrRefreshAuthTokenTask
            extends AsyncTask<Void, Void, ValidationResult> {

        private final String TAG = "CheckOrRefreshAuthTokenTask";
        private final Activity mContext;
        private final Token mToken;
        private final User mUser;

        CheckOrRefreshAuthTokenTask(Activity context, User user, Token token) {
            mContext = context;
            mUser = user;
            mToken = token;
        }

        @Override
        protected ValidationResult doInBackground(Void... params) {
            // Labels the pool thread with the task's tag so it can be recognised, for example in
            // thread dumps.
            Thread.currentThread().setName(TAG);

            // Runs on a background thread, so the subclass implementation must not touch views.
            return checkOrRefreshToken(mContext, mToken);
        }

        @Override
        protected void onPostExecute(ValidationResult result) {
            super.onPostExecute(result);

            // Once the activity is finishing, no toast is shown and no state change is made.
            if (!mContext.isFinishing()) {
                // Only an error that isLoginException accepts signs the user out. Any other error
                // is treated like success and still ends in LoggedIn.
                if ((result.getError() != null) && isLoginException(result.getError())) {
                    mToastMessageManager.showToast(mContext, R.string.error_message_sign_x_in_to_continue, Toast.LENGTH_LONG);

                    // We need to logout user
                    setState(new SigningOut());
                } else {
                    // A refreshed token is written into the widget settings and sent before the
                    // state becomes LoggedIn.
                    if (result.isRefreshed()) {
                        onAccessTokenUpdated(mUser, (Token) result.getToken());
                    }
                    setState(new LoggedIn());
                }
            }
        }
    }
    // endregion

    // region Nested type: GetUserTask
    private final class GetUserTask extends AsyncTask<Void, Void, RequestResult<User>> {

        private final String TAG = "GetEmailTask";
        private final Activity mContext;
        private final Token mToken;

        private GetUserTask(Activity context, Token token) {
            mContext = context;
            mToken = token;
        }

        @Override
        protected RequestResult<User> doInBackground(Void... params) {
            Thread.currentThread().setName(TAG);
            // May return null, or a result carrying an exception; onPostExecute handles both as a
            // failed sign-in.
            return getUserInBackground(mToken);
        }

        @Override
        protected void onPostExecute(RequestResult<User> requestResult) {
            super.onPostExecute(requestResult);
            if (mContext != null && !mContext.isFinishing()) {
                // A null result or a reported exception shows a toast and drops back to
                // NotLoggedIn, which shows the login view.
                if (requestResult == null || requestResult.exception != null) {
                    ToastHelper.getInstance().showToast(mContext, R.string.error_message_sign_x_in_to_continue, Toast.LENGTH_SHORT);
                    setState(createStateNotLoggedIn());
                } else {
                    // If the lookup succeeds without a user, no credential is stored.
                    // bindViewToUser is still called, so it must accept null.
                    if (requestResult.result != null) {
                        // This stores the credential and sends the settings but leaves the state
                        // unchanged. When the task was started from LoggingIn, the finished
                        // broadcast later moves the state to LoggedIn.
                        onAccessTokenUpdated(requestResult.result, mToken);
                    }
                    bindViewToUser(requestResult.result);
                    // Rebinds the preference data, whose widget settings now hold the new
                    // credential entry.
                    bindViewToData(getActivityPreferenceDataOf(AbstractOAuthLoginFragment.this));
                }

            }
        }
    }
    // endregion

    // region Nested type: InstanceState
    private static final class InstanceState<Token extends Parcelable>
            implements Parcelable {

        public static final Creator<InstanceState> CREATOR
                = new Creator<InstanceState>() {

            @Override
            public InstanceState createFromParcel(Parcel source) {
                return new InstanceState(source);
            }

            @Override
            public InstanceState[] newArray(int size) {
                return new InstanceState[size];
            }
        };

        AccountVO mAccount;
        ActivityPreferenceData mData;
        Class<? extends State> mStateClass;
        Token mToken;
        int mViewAnimatorChild;

        // region Parcelable
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The write order (account, data, state class, token, int) must match the read order
            // in the Parcel constructor, or fields are read into the wrong slots.
            out.writeParcelable(mAccount, 0);
            out.writeParcelable(mData, 0);
            // Only the state's Class is stored. onViewCreated rebuilds a fresh instance by
            // reflection, so fields inside a state object are not preserved.
            out.writeSerializable(mStateClass);
            out.writeParcelable(mToken, 0);
            out.writeInt(mViewAnimatorChild);
        }
        // endregion

        InstanceState() {
        }

        InstanceState(Parcel source) {
            mAccount = source.readParcelable(AccountVO.class.getClassLoader());
            mData = source.readParcelable(ActivityPreferenceData.class.getClassLoader());
            //noinspection unchecked
            mStateClass = (Class<? extends State>) source.readSerializable();
            // The token is unparcelled with OAuth2Token's class loader, so the concrete Token
            // class must be loadable from that loader.
            mToken = source.readParcelable(OAuth2Token.class.getClassLoader());
            mViewAnimatorChild = source.readInt();
        }
    }
    // endregion

    // region Nested type: LoggedIn
    private class LoggedIn implements State<Token> {

        /**
         * Each LoggedIn callback, including apply, abort and closeWebViewIfShown, only shows the
         * logout view. showViewLogout also unregisters the widget receiver.
         */
        public void abort() {
            showViewLogout();
        }

        public void apply() {
            showViewLogout();
        }

        public boolean closeWebViewIfShown() {
            showViewLogout();
            return false;
        }

        public void onError(OAuthException error) {
            showViewLogout();
        }

        public void onPageFinished() {
            showViewLogout();
        }

        public void onPageStarted() {
            showViewLogout();
        }

        public void onTokenRequestCanceled() {
            showViewLogout();
        }

        public void onTokenRequestStarted() {
            showViewLogout();
        }

        public void onWidgetSettingsUpdateFinished() {
            showViewLogout();
        }

        public void onTokenRetrieved(Token token) {
            showViewLogout();
        }
    }
    // endregion

    // region Nested type: LoggingIn
    public class LoggingIn extends AbsState {

        /**
         * True from apply until the first onPageStarted. Only the first page load of an
         * authorization shows the progress view again; later pages stay on the web view.
         */
        private boolean mFirstLoad;

        protected LoggingIn() {
        }

        /**
         * Cancels a running user lookup so its result cannot bind the view or store a credential
         * after the flow is abandoned.
         */
        public void abort() {
            stopGetUserNameTaskFor(AbstractOAuthLoginFragment.this);
            setState(new Aborted());
        }

        public void apply() {
            // Worked sequence: apply shows progress; page 1 starts, progress stays and the flag
            // clears; page 1 finishes and the web view shows; page 2 starts and nothing changes;
            // page 2 finishes and the web view is shown again.
            mFirstLoad = true;
            showViewProgress();
            // Requires onCreateView to have run, because mWebView is assigned there.
            getWebViewOf(AbstractOAuthLoginFragment.this).startAuthorization();
        }

        /**
         * Returns true because a web flow was open. The fragment then calls abort on the new
         * Aborted state, which shows the login view.
         */
        public boolean closeWebViewIfShown() {
            stopGetUserNameTaskFor(AbstractOAuthLoginFragment.this);
            setState(new Aborted());
            return true;
        }

        /**
         * The toast needs an attached activity, but the fall-back to NotLoggedIn happens either
         * way.
         */
        public void onError(OAuthException error) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                getToastMessageManagerOf(AbstractOAuthLoginFragment.this).showText(activity,
                        error.getErrorMessage(),
                        Toast.LENGTH_SHORT);
            }
            setState(createStateNotLoggedIn());
        }

        public void onPageFinished() {
            showViewWebOf(AbstractOAuthLoginFragment.this);
        }

        public void onPageStarted() {
            if (mFirstLoad) {
                mFirstLoad = false;
                showViewProgress();
            }
        }

        public void onTokenRequestCanceled() {
            setState(new Aborted());
            showViewLogin();
        }

        /**
         * Hides the web page while the token request runs.
         */
        public void onTokenRequestStarted() {
            showViewProgress();
        }

        /**
         * The broadcast that follows the settings sent by onAccessTokenUpdated completes the
         * login: listening stops and the state becomes LoggedIn.
         */
        public void onWidgetSettingsUpdateFinished() {
            unregisterWidgetReceiverFor(AbstractOAuthLoginFragment.this);
            setState(new LoggedIn());
        }

        /**
         * The token is not stored here. mToken is set only once GetUserTask returns a user and
         * onAccessTokenUpdated runs.
         */
        public void onTokenRetrieved(Token token) {
            showViewProgress();

            startGetEmailTask(token);
        }
    }
    // endregion

    // region Nested type: NotLoggedIn
    public class NotLoggedIn extends AbsState {

        /**
         * Protected, so fragment subclasses can extend it and return their own version from
         * createStateNotLoggedIn.
         */
        protected NotLoggedIn() {
        }

        /**
         * Like Aborted, each callback except closeWebViewIfShown shows the login view. startLogin
         * accepts this state, Aborted and Unknown.
         */
        public void abort() {
            showViewLogin();
        }

        public void apply() {
            showViewLogin();
        }

        public boolean closeWebViewIfShown() {
            return false;
        }

        public void onError(OAuthException error) {
            showViewLogin();
        }

        public void onPageFinished() {
            showViewLogin();
        }

        public void onPageStarted() {
            showViewLogin();
        }

        public void onTokenRequestCanceled() {
            showViewLogin();
        }

        public void onTokenRequestStarted() {
            showViewLogin();
        }

        public void onWidgetSettingsUpdateFinished() {
            showViewLogin();
        }

        public void onTokenRetrieved(Token token) {
            showViewLogin();
        }
    }
    // endregion

    // region Nested type: SigningOut
    private class SigningOut implements State<Token> {

        public void abort() {
            // cancel(false) lets a running doInBackground finish, but AsyncTask then skips
            // onPostExecute, so no empty settings are sent and the state returns to LoggedIn.
            if (getSignOutTaskOf(AbstractOAuthLoginFragment.this) != null) {
                getSignOutTaskOf(AbstractOAuthLoginFragment.this).cancel(false);
            }
            setStateOf(AbstractOAuthLoginFragment.this, new LoggedIn());
        }

        public void apply() {
            // Cancels a previous sign-out task so that only the new one can reach onPostExecute.
            AbstractOAuthLoginFragment.stopSignOutTaskFor(AbstractOAuthLoginFragment.this);
            FragmentActivity host = getActivity();
            if (host != null) {
                // Without a token in memory, no remote sign-out is attempted, and the stored
                // credential is cleared directly.
                if (getTokenOf(AbstractOAuthLoginFragment.this) != null) {
                    setSignOutTaskOf(
                            AbstractOAuthLoginFragment.this, new SignOutTask(host, (Token) getTokenOf(AbstractOAuthLoginFragment.this)));
                    // THREAD_POOL_EXECUTOR runs the task in parallel instead of queueing it behind
                    // other AsyncTasks on the default serial executor. Started through the typed
                    // field: through the raw accessor it would be handed an Object[] for its Void[].
                    mSignOutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Clears the credential and waits for the broadcast if the widget has
                    // settings; otherwise it moves straight to NotLoggedIn.
                    AbstractOAuthLoginFragment.sendEmptySettingsFor(AbstractOAuthLoginFragment.this);
                }
            } else {
                // With no activity attached, there is nothing to clear through, so the state drops
                // to NotLoggedIn at once.
                setStateOf(AbstractOAuthLoginFragment.this, createStateNotLoggedIn());
            }
        }

        public boolean closeWebViewIfShown() {
            return false;
        }

        /**
         * Web-view events are ignored while signing out.
         */
        public void onError(OAuthException error) {
        }

        public void onPageFinished() {
        }

        public void onPageStarted() {
        }

        public void onTokenRequestCanceled() {
        }

        public void onTokenRequestStarted() {
        }

        /**
         * The finished broadcast for the cleared settings ends sign-out. The receiver is released
         * before the login view is shown.
         */
        public void onWidgetSettingsUpdateFinished() {
            AbstractOAuthLoginFragment.unregisterWidgetReceiverFor(AbstractOAuthLoginFragment.this);
            setStateOf(AbstractOAuthLoginFragment.this, createStateNotLoggedIn());
        }

        public void onTokenRetrieved(Token token) {
        }
    }
    // endregion

    // region Base types
    public interface State<Token> {

        /**
         * apply runs from setState right after the state becomes mState. abort backs out of the
         * state. The other methods are events forwarded by the web-view listener, the widget
         * receiver and fragment methods.
         */
        void abort();

        void apply();

        /**
         * Of the states here, only LoggingIn returns true. The fragment calls abort on the current
         * state after this.
         */
        boolean closeWebViewIfShown();

        void onError(OAuthException error);

        void onPageFinished();

        void onPageStarted();

        void onTokenRequestCanceled();

        void onTokenRequestStarted();

        void onWidgetSettingsUpdateFinished();

        void onTokenRetrieved(Token token);
    }
    // endregion

    // region Nested type: SignOutTask
    private final class SignOutTask extends AsyncTask<Void, Void, Exception> {

        /**
         * Allowed as a static member of an inner class because it is a compile-time constant.
         */
        private static final String TAG = "SignOutTask";
        private final Activity mContext;
        private final Token mToken;

        private SignOutTask(Activity context, Token token) {
            mContext = context;
            mToken = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work. The view shows progress and the
            // receiver is listening before any settings can be sent.
            showViewProgressOf(AbstractOAuthLoginFragment.this);
            AbstractOAuthLoginFragment.registerAppPreferencesReceiverFor(AbstractOAuthLoginFragment.this);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            Thread.currentThread().setName(TAG);
            // The WebView's cookies are flushed and then removed, so the next authorization in the
            // web view carries no session from this account.
            CookieHelper cookieHelper = CookieHelper.create();
            // flush cookies
            CookieManager cookieManager = CookieManager.getInstance();
            cookieHelper.flush(cookieManager);
            // delete all cookies
            cookieHelper.removeAllCookies(cookieManager, null);

            Exception error = null;
            // A failure of the remote sign-out is logged and returned instead of thrown, so the
            // local credential is still cleared.
            try {
                signOutInBackground(mToken);
            } catch (Exception e) {
                error = e;
                Logger.error(TAG, "signOutInBackground()", e);
            }
            return error;
        }

        @Override
        protected void onPostExecute(Exception error) {
            // The returned error is not inspected; the settings are cleared whenever the activity
            // is not finishing.
            if (!mContext.isFinishing()) {
                sendEmptySettingsFor(AbstractOAuthLoginFragment.this);
            }
        }
    }
    // endregion

    // region Nested type: Unknown
    private class Unknown implements State<Token> {

        /**
         * Unknown is the initial state and ignores every event. startLogin, onSignOutClick and
         * onLoggedOut each accept it as a starting point.
         */
        public void abort() {
        }

        public void apply() {
        }

        public boolean closeWebViewIfShown() {
            return false;
        }

        public void onError(OAuthException error) {
        }

        public void onPageFinished() {
        }

        public void onPageStarted() {
        }

        public void onTokenRequestCanceled() {
        }

        public void onTokenRequestStarted() {
        }

        public void onWidgetSettingsUpdateFinished() {
        }

        public void onTokenRetrieved(Token token) {
        }
    }
    // endregion

    // region Nested type: User
    public static final class User implements Parcelable {

        /**
         * Restores a User from a Parcel through the Parcel constructor.
         */
        public static final Creator<User> CREATOR
                = new Creator<User>() {

            @Override
            public User createFromParcel(Parcel source) {
                return new User(source);
            }

            @Override
            public User[] newArray(int size) {
                return new User[size];
            }
        };

        private String mId;
        private String mName;

        // region Parcelable
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Id then name; the Parcel constructor reads them in the same order.
            out.writeString(mId);
            out.writeString(mName);
        }
        // endregion

        public User() {
        }

        public User(Parcel source) {
            mId = source.readString();
            mName = source.readString();
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public void setId(String id) {
            mId = id;
        }

        public void setName(String name) {
            mName = name;
        }
    }
    // endregion

    // region Nested type: WidgetSettingsUpdatedReceiver
    private final class WidgetSettingsUpdatedReceiver extends BroadcastReceiver {

        /**
         * The receiver is registered through LocalBroadcastManager, so it only hears broadcasts
         * sent within this app's process.
         */
        final IntentFilter mIntentFilter = new IntentFilter("com.solnenix.jalvazo.services.ACTION_WIDGET_UPDATE_SETTINGS_FINISHED");

        WidgetSettingsUpdatedReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The effect depends on the current state: LoggingIn becomes LoggedIn, SigningOut
            // becomes NotLoggedIn, and the other states only refresh their view or do nothing.
            AbstractOAuthLoginFragment.getStateOf(AbstractOAuthLoginFragment.this).onWidgetSettingsUpdateFinished();
        }
    }
    // endregion

    private static final int ANIMATOR_CHILD_LOGIN = 1;
    /**
     * These indices line up only if the inflated base layout holds exactly one child, the progress
     * view at 0, before onCreateView appends the login, web and logout views in that order.
     */
    private static final int ANIMATOR_CHILD_LOGOUT = 3;
    private static final int ANIMATOR_CHILD_PROGRESS = 0;
    private static final int ANIMATOR_CHILD_WEB = 2;
    /**
     * Argument keys; handleArgs requires both to be present.
     */
    private static final String EXTRA_ACCOUNT = "EXTRA_ACCOUNT";
    private static final String EXTRA_ACTIVITY_PREFERENCE_DATA = "EXTRA_ACTIVITY_PREFERENCE_DATA";
    /**
     * Key for the InstanceState saved in onSaveInstanceState and read back in onViewCreated.
     */
    private static final String EXTRA_INSTANCE_STATE = "com.solnenix.jalvazo.pelraro.config.auth.AbstractOAuthLoginFragment.EXTRA_INSTANCE_STATE";

    private AccountVO mAccount;
    private CheckOrRefreshAuthTokenTask mCheckTokenTask;
    private ActivityPreferenceData mData;
    private GetUserTask mGetUserTask;
    private LocalBroadcastManager mLocalBroadcastManager;
    private SignOutTask mSignOutTask;
    /**
     * Set by setToken, by onAccessTokenUpdated and on restore. SigningOut reads it to decide
     * whether to run a remote sign-out.
     */
    private Token mToken;
    private final ToastHelper mToastMessageManager = ToastHelper.getInstance();
    private ViewAnimator mViewAnimator;
    private OAuthWebViewBase mWebView;
    /**
     * A single instance, so unregister releases the same object that register added.
     */
    private final WidgetSettingsUpdatedReceiver mWidgetSettingsUpdatedReceiver = new WidgetSettingsUpdatedReceiver();
    /**
     * Starts as Unknown, so events that arrive before any transition are ignored.
     */
    private State<Token> mState = new Unknown();
    /**
     * Each callback looks up mState when it fires, so a transition between two callbacks redirects
     * the later one to the new state.
     */
    private final OAuthWebViewBase.Listener mOAuthListener = new OAuthWebViewBase.Listener() {
        @Override
        public void onError(OAuthException error) {
            AbstractOAuthLoginFragment.getStateOf(AbstractOAuthLoginFragment.this).onError(
                    error);
        }

        @Override
        public void onPageFinished() {
            AbstractOAuthLoginFragment.getStateOf(AbstractOAuthLoginFragment.this).onPageFinished();
        }

        @Override
        public void onPageStarted() {
            AbstractOAuthLoginFragment.getStateOf(AbstractOAuthLoginFragment.this).onPageStarted();
        }

        @Override
        public void onTokenRequestCanceled() {
            AbstractOAuthLoginFragment.getStateOf(AbstractOAuthLoginFragment.this).onTokenRequestCanceled();
        }

        @Override
        public void onTokenRequestStarted() {
            AbstractOAuthLoginFragment.getStateOf(AbstractOAuthLoginFragment.this).onTokenRequestStarted();
        }

        @Override
        public void onTokenRetrieved(Object token) {
            // The web view hands the token over as Object; it is cast unchecked to the fragment's
            // Token type.
            AbstractOAuthLoginFragment.this.onTokenRetrieved((Token) token);
        }
    };

    // region FragmentBase
    // Special methods for unwrapping inner classes
    @SuppressWarnings("unused")
    static void stopSignOutTaskFor(AbstractOAuthLoginFragment fr) {
        fr.stopSignOutTask();
    }

    public static Bundle createArgs(ActivityPreferenceData data, AccountVO account) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_ACTIVITY_PREFERENCE_DATA, data);
        args.putParcelable(EXTRA_ACCOUNT, account);
        return args;
    }

    /**
     * handleArgs rejects a bundle without the preference data, so this bundle alone does not
     * satisfy onCreate.
     */
    public static Bundle createArgs(AccountVO account) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_ACCOUNT, account);
        return args;
    }

    /**
     * Only width and height carry over from foreign params. For example, LinearLayout params of
     * 200 by WRAP_CONTENT become FrameLayout params of 200 by WRAP_CONTENT without their margins
     * or weight. Null becomes MATCH_PARENT in both directions.
     */
    private static FrameLayout.LayoutParams ensureLayoutParams(ViewGroup.LayoutParams layoutParams) {
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            return (FrameLayout.LayoutParams) layoutParams;
        } else if (layoutParams != null) {
            return new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height);
        } else {
            return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
    }
    // endregion

    // region Special methods from AbstractOAuthLoginFragment so that is possible to unwrapping inner classes
    @SuppressWarnings("unused")
    static void unregisterWidgetReceiverFor(AbstractOAuthLoginFragment fr) {
        fr.unregisterWidgetSettingsUpdatedReceiver();
    }

    /**
     * Throws on a missing bundle, data or account, so a fragment created without both arguments
     * fails in onCreate.
     */
    private void handleArgs(Bundle args) {
        if (args == null) {
            throw new RuntimeException("No arguments");
        }

        ActivityPreferenceData data = args.getParcelable(EXTRA_ACTIVITY_PREFERENCE_DATA);
        if (data == null) {
            throw new RuntimeException("EXTRA_ACTIVITY_PREFERENCE_DATA not found in arguments");
        }

        AccountVO account = args.getParcelable(EXTRA_ACCOUNT);
        if (account == null) {
            throw new RuntimeException("EXTRA_ACCOUNT not found in arguments");
        }

        boolean bindView = false;

        // Compared with equals. For example, a new account with equal data still sets bindView,
        // and so does new data for the same account.
        if (!account.equals(mAccount)) {
            mAccount = account;
            bindView = true;
        }

        if (!data.equals(mData)) {
            mData = data;
            bindView = true;
        }

        // Before the view exists, nothing is bound here; onViewCreated binds mData instead.
        if (bindView && (getView() != null)) {
            bindViewToData(data);
        }
    }
    // endregion

    // region Not abstract methods
    public static <T extends AbstractOAuthLoginFragment> T instantiate(
            Context context,
            Class<T> fragmentClass,
            ActivityPreferenceData data,
            AccountVO account) {
        // Fragment.instantiate creates the class by reflection, so subclasses need a public
        // no-argument constructor.
        return (T) Fragment.instantiate(context, fragmentClass.getName(), createArgs(data, account));
    }

    /**
     * Static accessors give nested classes access to the fragment's private members through an
     * explicit fragment reference.
     */
    static ActivityPreferenceData getActivityPreferenceDataOf(AbstractOAuthLoginFragment fr) {
        return fr.mData;
    }

    static AbstractOAuthLoginFragment.SignOutTask getSignOutTaskOf(AbstractOAuthLoginFragment fr) {
        return fr.mSignOutTask;
    }

    static State getStateOf(AbstractOAuthLoginFragment fr) {
        return fr.mState;
    }

    static ToastHelper getToastMessageManagerOf(AbstractOAuthLoginFragment fr) {
        return fr.mToastMessageManager;
    }

    @SuppressWarnings("unchecked")
    static Parcelable getTokenOf(AbstractOAuthLoginFragment fr) {
        return fr.mToken;
    }

    static OAuthWebViewBase getWebViewOf(AbstractOAuthLoginFragment fr) {
        return fr.mWebView;
    }

    static void sendEmptySettingsFor(AbstractOAuthLoginFragment fr) {
        fr.sendEmptySettingsAndShowLogin();
    }

    static void setSignOutTaskOf(AbstractOAuthLoginFragment fr, AbstractOAuthLoginFragment.SignOutTask signOutTask) {
        fr.mSignOutTask = signOutTask;
    }

    static void setStateOf(AbstractOAuthLoginFragment fr, State state) {
        fr.setState(state);
    }

    static void showViewProgressOf(AbstractOAuthLoginFragment fr) {
        fr.showViewProgress();
    }

    static void showViewWebOf(AbstractOAuthLoginFragment fr) {
        fr.showViewWeb();
    }

    static void stopGetUserNameTaskFor(AbstractOAuthLoginFragment fr) {
        fr.stopGetUserNameTask();
    }

    /**
     * Removes only the entry under the data label, the key onAccessTokenUpdated writes to.
     * Subclasses can override this to clear more.
     */
    protected void clearAuthorizationData(Map<String, ?> settings) {
        settings.remove(mData.label);
    }

    /**
     * Asks the current state first, then aborts whichever state is current afterwards. In
     * LoggingIn this returns true and the new Aborted state shows login; in LoggedIn it returns
     * false and the logout view stays.
     */
    public boolean closeWebViewIfShown() {
        boolean shown = mState.closeWebViewIfShown();
        mState.abort();
        return shown;
    }

    /**
     * Factories let subclasses substitute their own state; the fragment and the states create
     * these through them.
     */
    protected AbstractOAuthLoginFragment<Token>.LoggingIn createStateLoggingIn() {
        return new LoggingIn();
    }

    protected AbstractOAuthLoginFragment<Token>.NotLoggedIn createStateNotLoggedIn() {
        return new NotLoggedIn();
    }

    // region Abstract methods
    protected abstract void bindViewToData(ActivityPreferenceData data);

    /**
     * May receive null when the user lookup succeeded without a user.
     */
    protected abstract void bindViewToUser(User user);

    /**
     * Called on a background thread. The result's token is used only when isRefreshed is true.
     */
    protected abstract ValidationResult checkOrRefreshToken(Activity context, Token token);

    /**
     * The returned object is converted to a map and stored in the widget settings under the data
     * label.
     */
    protected abstract GsonSerializable createCredentialSetting(User user, Token token);

    /**
     * The three views are added in this order after the base layout's child. One of them must
     * contain an OAuthWebViewBase with the web-view id, or onCreateView throws.
     */
    protected abstract View createViewLogIn(LayoutInflater inflater, Bundle savedInstanceState);

    protected abstract View createViewLogOut(LayoutInflater inflater, Bundle savedInstanceState);

    protected abstract View createViewWeb(LayoutInflater inflater, Bundle savedInstanceState);

    protected abstract String getScope();

    /**
     * Called on a background thread. A null result or one with an exception is treated as a failed
     * sign-in.
     */
    protected abstract RequestResult<User> getUserInBackground(Token token);

    /**
     * Decides whether a token-check error signs the user out.
     */
    protected abstract boolean isLoginException(Exception exception);

    /**
     * Called on a background thread. Any exception is logged and the local sign-out continues.
     */
    protected abstract void signOutInBackground(Token token)
            throws IOException, TwitterException;
    // endregion

    protected final ActivityPreferenceData getActivityPreferenceData() {
        // Null until handleArgs runs in onCreate, or until state is restored.
        if (mData == null) {
            throw new IllegalStateException("getActivityPreferenceData() called before data was read");
        }
        return mData;
    }

    /**
     * Hosts that do not implement ActivityPreferenceListener get no notification.
     */
    protected void onActivityPreferenceDataChanged(ActivityPreferenceData data) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ActivityPreferenceListener) {
            ((ActivityPreferenceListener) activity).onActivityPreferenceDataChanged(data);
        }
    }
    // endregion

    // region FragmentBase
    @Override
    public void onArgumentsChanged(Bundle newArguments) {
        super.onArgumentsChanged(newArguments);
        // A change of account or data rebinds the view if it already exists.
        handleArgs(newArguments);
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        if (getActivity() != null) {
            // Obtained only when attached; the receiver methods later use this instance.
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        }
        handleArgs(getArguments());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Final, so subclasses cannot change the child order that the ANIMATOR_CHILD indices rely
        // on.
        mViewAnimator = (ViewAnimator) inflater.inflate(R.layout.abstract_oauth_login_fragment_base_layout, container, false);
        View view = createViewLogIn(inflater, savedInstanceState);
        mViewAnimator.addView(view, ensureLayoutParams(view.getLayoutParams()));
        view = createViewWeb(inflater, savedInstanceState);
        mViewAnimator.addView(view, ensureLayoutParams(view.getLayoutParams()));
        view = createViewLogOut(inflater, savedInstanceState);
        mViewAnimator.addView(view, ensureLayoutParams(view.getLayoutParams()));

        // Searched across the whole animator, so the web view may sit in any of the three subclass
        // views.
        mWebView = (OAuthWebViewBase) mViewAnimator.findViewById(R.id.abstract_oauth_login_fragment_web_view);
        if (mWebView == null) {
            throw new IllegalArgumentException("view should contain AbstractOAuth2WebView with id 'abstract_oauth_login_fragment_web_view'");
        }
        // From here on, web-view events reach the current state through mOAuthListener.
        mWebView.setListener(mOAuthListener);

        return mViewAnimator;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Running tasks are cancelled with interruption, so none of their onPostExecute calls
        // reach this fragment after destruction.
        stopCheckTokenTask();
        stopGetUserNameTask();
        stopSignOutTask();
        unregisterWidgetSettingsUpdatedReceiver();
    }

    /**
     * Subclasses call this to move to LoggedIn from any state, for example once a stored
     * credential is found.
     */
    protected final void onLoggedIn() {
        setState(new LoggedIn());
    }

    protected final void onLoggedOut() {
        // Aborted and NotLoggedIn are left unchanged, because they already show the login view.
        if ((mState instanceof Unknown)
                || (mState instanceof LoggingIn)
                || (mState instanceof LoggedIn)
                || (mState instanceof SigningOut)) {
            setState(createStateNotLoggedIn());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        InstanceState<Token> instanceState = new InstanceState<>();
        instanceState.mAccount = mAccount;
        instanceState.mData = mData;
        // The class of the current state is recorded; it must have a constructor taking just the
        // outer fragment for the restore to work.
        instanceState.mStateClass = mState.getClass();
        instanceState.mToken = mToken;
        outState.putParcelable(EXTRA_INSTANCE_STATE, instanceState);
    }

    protected final void onSignOutClick() {
        // Sign-out can start only from Unknown or LoggedIn, so repeated clicks while SigningOut
        // are ignored.
        if ((mState instanceof Unknown) || (mState instanceof LoggedIn)) {
            setState(new SigningOut());
        }
    }

    protected final void onTokenRetrieved(Token token) {
        mState.onTokenRetrieved(token);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            InstanceState<Token> instanceState = savedInstanceState.getParcelable(EXTRA_INSTANCE_STATE);
            if (instanceState != null) {
                mAccount = instanceState.mAccount;
                mData = instanceState.mData;

                State<Token> state;
                try {
                    // Looks for a constructor whose sole parameter is the outer fragment class,
                    // which is the implicit outer-instance parameter of an inner class.
                    // setAccessible allows private and protected ones.
                    Constructor<?> constructor = instanceState.mStateClass.getDeclaredConstructor(AbstractOAuthLoginFragment.class);
                    constructor.setAccessible(true);
                    state = (State<Token>) constructor.newInstance(this);
                    mState = state;
                } catch (Exception e) {
                    throw new RuntimeException("Failed to instantiate State", e);
                }

                // The token is restored before setState because apply may read it;
                // SigningOut.apply, for instance, decides on a remote sign-out from it.
                mToken = instanceState.mToken;
                setState(state);
            }
        }

        // Binds data from either the restored state or the arguments.
        if (mData != null) {
            bindViewToData(mData);
        }
    }
    // endregion

    // region Token
    protected final void setToken(Token token) {
        // Lets subclasses supply a token obtained outside the web flow, for example a stored one,
        // so that SigningOut can revoke it.
        mToken = token;
    }

    protected void showViewLogin() {
        ViewUtils.setDisplayedChildIfChanged(mViewAnimator, ANIMATOR_CHILD_LOGIN);
    }

    protected void showViewLogout() {
        // Leaving for the logout view also stops listening for settings-finished broadcasts.
        ViewUtils.setDisplayedChildIfChanged(mViewAnimator, ANIMATOR_CHILD_LOGOUT);
        unregisterWidgetSettingsUpdatedReceiver();
    }

    protected final void startCheckTokenTask(User user, Token token) {
        // Cancels any earlier check, so only the newest task can change the state. With no
        // activity attached, nothing starts and the state stays as it is.
        stopCheckTokenTask();

        FragmentActivity host = getActivity();
        if (host != null) {
            mCheckTokenTask = new CheckOrRefreshAuthTokenTask(host, user, token);
            //noinspection unchecked
            mCheckTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void startGetEmailTask(Token token) {
        // Cancels any earlier lookup, so only the newest result can bind the view.
        stopGetUserNameTask();

        FragmentActivity host = getActivity();
        if (host != null) {
            mGetUserTask = new GetUserTask(host, token);
            //noinspection unchecked
            mGetUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public final void startLogin() {
        // Logging in can only start from a logged-out or initial state; calls while LoggingIn,
        // LoggedIn or SigningOut are ignored.
        if ((mState instanceof NotLoggedIn)
                || (mState instanceof Aborted)
                || (mState instanceof Unknown)) {
            setState(createStateLoggingIn());
        }
    }
    // endregion

    // region Helper methods
    private void onAccessTokenUpdated(User user, Token token) {
        // The token is kept even when no activity is attached; the settings are sent only while
        // attached.
        mToken = token;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ActivityPreferenceData data = mData;
            Map settings = data.widgetContainer.widget.getSettings();
            // A widget without settings gets a new empty ArrayMap, so the credential always has a
            // map to go into.
            if (settings == null) {
                settings = new ArrayMap<>();
                data.widgetContainer.widget.setSettings(settings);
            }

            GsonSerializable sourceSetting = createCredentialSetting(user, token);
            // Replaces any earlier credential stored under the same label.
            settings.put(data.label, GsonSerializableUtils.serializableToMap(sourceSetting));
            // Registered before sending, so the finished broadcast for this send cannot be missed.
            registerAppPreferencesUpdatedReceiver();
            onActivityPreferenceDataChanged(data);
            WidgetManagerService.sendWidgetSettings(activity, mAccount, data.deviceId, data.widgetContainer.widget);
        }
    }

    private void registerAppPreferencesUpdatedReceiver() {
        mLocalBroadcastManager.registerReceiver(mWidgetSettingsUpdatedReceiver, mWidgetSettingsUpdatedReceiver.mIntentFilter);
    }

    /**
     * Clears the credential and waits for the finished broadcast with the progress view showing.
     * With no activity or no settings map, it goes straight to NotLoggedIn.
     */
    private void sendEmptySettingsAndShowLogin() {
        AccountVO account = mAccount;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ActivityPreferenceData data = mData;
            Map<String, ?> settings = data.widgetContainer.widget.getSettings();
            if (settings != null) {
                clearAuthorizationData(settings);
                showViewProgress();
                registerAppPreferencesUpdatedReceiver();
                onActivityPreferenceDataChanged(data);
                WidgetManagerService.sendWidgetSettings(activity, account, data.deviceId, data.widgetContainer.widget);

                return;
            }
        }

        setState(createStateNotLoggedIn());
    }

    /**
     * mState is assigned before apply, so an apply that calls setState again, as SigningOut.apply
     * can, leaves the inner state current.
     */
    private void setState(State<Token> state) {
        mState = state;
        state.apply();
    }

    private void showViewProgress() {
        ViewUtils.setDisplayedChildIfChanged(mViewAnimator, ANIMATOR_CHILD_PROGRESS);
    }

    private void showViewWeb() {
        ViewUtils.setDisplayedChildIfChanged(mViewAnimator, ANIMATOR_CHILD_WEB);
    }

    private void stopCheckTokenTask() {
        // Only an unfinished task is cancelled; cancel(true) also interrupts a running
        // doInBackground.
        if ((mCheckTokenTask != null) && (mCheckTokenTask.getStatus() != AsyncTask.Status.FINISHED)) {
            mCheckTokenTask.cancel(true);
        }
    }

    private void stopGetUserNameTask() {
        if ((mGetUserTask != null) && (mGetUserTask.getStatus() != AsyncTask.Status.FINISHED)) {
            mGetUserTask.cancel(true);
        }
    }

    private void stopSignOutTask() {
        if ((mSignOutTask != null) && (mSignOutTask.getStatus() != AsyncTask.Status.FINISHED)) {
            mSignOutTask.cancel(true);
        }
    }

    private void unregisterWidgetSettingsUpdatedReceiver() {
        mLocalBroadcastManager.unregisterReceiver(mWidgetSettingsUpdatedReceiver);
    }
    // endregion

    // region Inner classes access
    @SuppressWarnings("unused")
    static void onAccessTokenUpdatedFor(AbstractOAuthLoginFragment fr,
                                        User user,
                                        Parcelable token) {
        //noinspection unchecked
        fr.onAccessTokenUpdated(user, token);
    }

    /**
     * Used by SignOutTask.onPreExecute to start listening before the cleared settings are sent.
     */
    @SuppressWarnings("unused")
    static void registerAppPreferencesReceiverFor(AbstractOAuthLoginFragment fr) {
        fr.registerAppPreferencesUpdatedReceiver();
    }
}
