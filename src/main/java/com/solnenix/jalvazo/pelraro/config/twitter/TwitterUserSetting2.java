/*
 * Provides a widget-setting preference whose value is one Twitter user, found by searching the
 * Twitter API. fromContainer copies the consumer credentials from the schema property of object
 * class twitter_auth, and reads the stored access token pair from the widget's settings under that
 * property's key. edit checks all four credentials, then opens TwitterUserDialog, which shows
 * UserSearchPopup. Typing in the popup is debounced through UserSearchHandler on the main looper.
 * The search itself runs in SearchUsersTask on the thread pool and fills UserListAdapter. Tapping
 * a user stores a map of id, name and screen name and confirms the dialog.
 */
package com.solnenix.jalvazo.pelraro.config.twitter;

import app.util.BuildUtils;
import app.util.ConversionUtils;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.ViewUtils;

import account.AccountStore;

import androidx.collection.ArrayMap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.SearchView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.pelraro.config.general.SchemaPropertyLookup;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;
import com.solnenix.jalvazo.ui.widget.UriCachingAdapter;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

/**
 * Preference that holds the selected user as a map with keys user_id, name and screen_name. The
 * app credentials are fixed at construction, and the access token pair is set afterwards through
 * the setters.
 */
public final class TwitterUserSetting2 extends BasePreference {

    /**
     * Read once from the property's consumer_key and consumer_secret entries through
     * ConversionUtils.toStringOrNull; both are null when the property itself is null.
     */
    private final String consumerKey;
    private final String consumerSecret;

    /**
     * Access token pair, which stays unset until the setters run; edit will not open the editor
     * while either one is empty.
     */
    private String authToken;
    private String authTokenSecret;

    public TwitterUserSetting2(Activity activity, WidgetSettingsSchemaProperty property) {
        super(activity);
        if (property != null) {
            this.consumerKey = ConversionUtils.toStringOrNull(property.get("consumer_key"));
            this.consumerSecret = ConversionUtils.toStringOrNull(property.get("consumer_secret"));
        } else {
            this.consumerKey = null;
            this.consumerSecret = null;
        }
    }

    /**
     * Builds the preference for a container. If the app's settings schema has no property of
     * object class twitter_auth, it shows a toast and returns null. The passed property is changed
     * in place: the twitter_auth property's consumer key and secret are copied into it, because
     * the constructor reads them from there into final fields.
     */
    public static TwitterUserSetting2 fromContainer(Activity activity,
                                                   WidgetSettingsSchemaProperty property,
                                                   DeviceAppAndWidgetContainer container) {
        Map.Entry<String, WidgetSettingsSchemaProperty> authPair = SchemaPropertyLookup.findPropertyByObjectClass(
                container.app.getSettingsSchema(), "twitter_auth");
        if (authPair == null) {
            ToastHelper.getInstance().showText(activity,
                    String.format(Locale.US, "Property with class '%s' not found", "twitter_auth"),
                    Toast.LENGTH_LONG
            );
            return null;
        }

        property.put("consumer_key", authPair.getValue().get("consumer_key"));
        property.put("consumer_secret", authPair.getValue().get("consumer_secret"));
        TwitterUserSetting2 userSetting = new TwitterUserSetting2(activity, property);

        // Tokens are read only when the settings value under the twitter_auth key is a map. For
        // example, key "auth" with value {auth_token=a, auth_token_secret=b} gives tokens a and b;
        // a non-map value or null settings leaves both null.
        Map<String, Object> settings = container.widget.getSettings();
        if (settings != null) {
            Object valueObj = settings.get(authPair.getKey());
            if (valueObj instanceof Map<?, ?>) {
                Map<?, ?> userMap = (Map<?, ?>) valueObj;
                userSetting.setAuthToken(ConversionUtils.toStringOrNull(userMap.get("auth_token")));
                userSetting.setAuthTokenSecret(ConversionUtils.toStringOrNull(userMap.get("auth_token_secret")));
            }
        }
        return userSetting;
    }

    public void setAuthTokenSecret(String authTokenSecret) {
        this.authTokenSecret = authTokenSecret;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * Opens the editor only when all four credentials are non-empty; otherwise it shows a toast
     * and returns null instead of a dialog. The consumer checks come first, so a missing consumer
     * key is reported even when the tokens are also missing. The dialog starts from the current
     * widget value, and this method returns the dialog's own edit result.
     */
    @Override
    public DialogPreference2 edit() {
        if (TextUtils.isEmpty(consumerKey)) {
            ToastHelper.getInstance().showText(getActivity(), "\"consumer_key\" was not set by developer", Toast.LENGTH_LONG);
            return null;
        }

        if (TextUtils.isEmpty(consumerSecret)) {
            ToastHelper.getInstance().showText(getActivity(), "\"consumer_secret\" was not set by developer", Toast.LENGTH_LONG);
            return null;
        }

        if (TextUtils.isEmpty(authToken) || TextUtils.isEmpty(authTokenSecret)) {
            ToastHelper.getInstance().showToast(getActivity(),
                                                R.string.msg_developer_action_required,
                                                Toast.LENGTH_LONG);
            return null;
        }

        // The unchecked cast assumes the stored value is a string map such as the one userToMap
        // builds, or null.
        @SuppressWarnings("unchecked")
        Map<String, String> widgetValue = (Map<String, String>) getWidgetValue();
        return new TwitterUserDialog(getActivity()
                                , getInternalListener()
                                , getEditorTitle()
                                , this
                                , widgetValue
                , consumerKey, consumerSecret, authToken, authTokenSecret).edit();
    }

    /**
     * Forwards the untyped callback to the typed overload below; a value that is not a Map fails
     * at this cast with ClassCastException.
     */
    @Override
    protected void onValueChanged(Object valueObj) {
        @SuppressWarnings("unchecked")
        Map<String, String> value = (Map<String, String>) valueObj;
        onValueChanged(value);
    }

    /**
     * Shows the chosen user's display name. Inside an array it becomes the title and the summary
     * is cleared; otherwise it becomes the summary. A null value, or a map without a name entry,
     * shows null.
     */
    protected void onValueChanged(Map<String, String> value) {
        super.onValueChanged(value);
        String userName = (value == null ? null : value.get("name"));
        if (isInArray()) {
            setTitle(userName);
            setSummary(null);
        } else {
            setSummary(userName);
        }
    }

    /**
     * Dialog-preference wrapper that supplies no view of its own; instead it creates
     * UserSearchPopup as its dialog and passes the four credentials into it.
     */
    private static final class TwitterUserDialog extends DialogPreference2 {

        private final String consumerKey;
        private final String consumerSecret;
        private final String accessToken;
        private final String accessTokenSecret;

        /**
         * Selecting a user sets the map as this dialog's value and then runs the positive-click
         * path, so the choice is committed without a separate confirm button. Dismissal needs no
         * action here.
         */
        private final UserSearchPopup.UserSelectionListener userSelectionListener = new UserSearchPopup.UserSelectionListener() {
            @Override
            public void onUserSelected(User user) {
                setValue(userToMap(user));
                onDialogClickPositive();
            }

            @Override
            public void onDismiss() {
            }
        };

        public TwitterUserDialog(Activity activity
                , EditorListener listener
                , CharSequence title
                , BasePreference preference
                , Map<String, String> value
                , String consumerKey
                , String consumerSecret
                , String accessToken
                , String accessTokenSecret) {
            super(activity, listener, title, preference, value);
            this.consumerKey = consumerKey;
            this.consumerSecret = consumerSecret;
            this.accessToken = accessToken;
            this.accessTokenSecret = accessTokenSecret;
        }

        /**
         * Converts the library user into the stored value, with the id written as a decimal
         * string. For example, id 42, name Ann and screen name ann give {user_id=42, name=Ann,
         * screen_name=ann}. A null user yields null.
         */
        private Map<String, String> userToMap(User user) {
            if (user == null) {
                return null;
            }
            Map<String, String> result = new ArrayMap<>(3);
            result.put("user_id", Long.toString(user.getId()));
            result.put("name", user.getName());
            result.put("screen_name", user.getScreenName());
            return result;
        }

        /**
         * Returns null because createDialog builds the whole popup, including its own content
         * view.
         */
        @Override
        protected View onCreateDialogView(Activity activity) {
            return null;
        }

        /**
         * Pre-fills the popup from the current value. Its cancel is wired to onDialogCancel, so
         * backing out is reported as a cancellation rather than a selection.
         */
        @Override
        protected Dialog createDialog() {
            @SuppressWarnings("unchecked")
            Map<String, String> value = (Map<String, String>) getValue();
            final UserSearchPopup dialog = new UserSearchPopup(getContext(),
                                                               value,
                                                               consumerKey,
                                                               consumerSecret,
                                                               accessToken,
                                                               accessTokenSecret
            );
            dialog.setSelectionListener(userSelectionListener);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    onDialogCancel();
                }
            });
            return dialog;
        }

        /**
         * Search dialog made of a SearchView, a ViewAnimator and a ListView of users. The animator
         * shows child 1 while a search is pending, child 2 when results exist, and child 0
         * otherwise. The dialog listens to its own query text, item clicks and dismissal.
         */
        private static final class UserSearchPopup extends androidx.appcompat.app.AlertDialog
                implements DialogInterface.OnDismissListener,
                           SearchView.OnQueryTextListener,
                           AdapterView.OnItemClickListener {

            private final ToastHelper notifier = ToastHelper.getInstance();
            private final UserSearchHandler handler;
            private final UserListAdapter adapter;
            private final InputMethodManager inputMethodManager;
            private final Map<String, String> initialUser;
            private final String consumerKey;
            private final String consumerSecret;
            private final String accessToken;
            private final String accessTokenSecret;
            private final Activity activity;

            /**
             * Both views are assigned by createContentView inside the constructor, so they exist
             * before any listener can fire.
             */
            private ViewAnimator resultsAnimator;
            private SearchView searchView;

            /**
             * Latest search task; startSearch replaces it and cancelSearch stops it.
             */
            private SearchUsersTask searchTask;
            private UserSelectionListener selectionListener;

            public UserSearchPopup(Activity activity,
                                   Map<String, String> initialUser,
                                   String consumerKey,
                                   String consumerSecret,
                                   String accessToken,
                                   String accessTokenSecret) {
                super(activity);
                this.activity = activity;

                this.inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                this.initialUser = initialUser;
                this.consumerKey = consumerKey;
                this.consumerSecret = consumerSecret;
                this.accessToken = accessToken;
                this.accessTokenSecret = accessTokenSecret;

                AccountStore.init(activity);

                // The handler runs on the main looper, so debounced searches and the UI updates
                // they trigger happen on the UI thread.
                handler = new UserSearchHandler(activity.getMainLooper(), this);
                adapter = new UserListAdapter(activity);

                setView(createContentView(activity.getLayoutInflater(), null));
                // The negative button has no listener of its own; the alert dialog dismisses
                // itself on the click, which reaches onDismiss below.
                setButton(Dialog.BUTTON_NEGATIVE, activity.getText(R.string.cancel), (DialogInterface.OnClickListener) null);

                setOnDismissListener(this);
            }

            /**
             * Cancels only a task that has not finished. With cancel(true), AsyncTask skips
             * onPostExecute for the cancelled task, so its stale result is never shown.
             */
            private void cancelSearch() {
                if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                    searchTask.cancel(true);
                }
            }

            /**
             * Uses the thread pool executor, so the search does not wait behind other AsyncTasks
             * on the serial default executor.
             */
            private void startSearch(String query) {
                searchTask = new SearchUsersTask(query);
                searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            private View createContentView(LayoutInflater layoutInflater, ViewGroup root) {
                View layout = layoutInflater.inflate(R.layout.layout_list_dialog_search, root, false);

                resultsAnimator = (ViewAnimator)layout.findViewById(R.id.animator);
                searchView = (SearchView)layout.findViewById(R.id.search_view);
                // Together these two calls keep the search field expanded instead of collapsed to
                // an icon.
                searchView.setIconifiedByDefault(false);
                searchView.setIconified(false);
                searchView.setQueryHint(activity.getText(R.string.hint_search_twitter_user));
                searchView.setOnQueryTextListener(this);
                // Pre-fills the query with the current user's name without submitting it. Because
                // the text listener is already set, this text change also schedules a search for
                // that name.
                if (initialUser != null) {
                    String userName = initialUser.get("name");
                    if (!TextUtils.isEmpty(userName)) {
                        searchView.setQuery(userName, false);
                    }
                }

                ListView listView = (ListView)layout.findViewById(android.R.id.list);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);
                return layout;
            }

            /**
             * Reports a screen view to the application's analytics tracker each time the popup
             * starts.
             */
            private void trackScreenView() {
                Tracker tracker = ((App) activity.getApplication()).getTracker();
                tracker.setScreenName("Widget Settings Twitter User");
                tracker.send(new
                                    HitBuilders.ScreenViewBuilder().build());
            }

            /**
             * Trims the text and shows the in-progress child when the list is empty and the
             * trimmed text has at least 3 characters. It then cancels any running search and
             * reschedules through the handler. For example, typing "ab" only schedules a search,
             * and onSearchQuery later turns that into clearing the list.
             */
            @Override
            public boolean onQueryTextChange(String query) {
                String str = query.trim();
                if (adapter.isEmpty() && str.length() >= 3) {
                    ViewUtils.setDisplayedChildIfChanged(resultsAnimator, 1);
                }

                cancelSearch();
                // The search itself runs after a delay, so typing does not fire a request per keystroke
                handler.scheduleSearch(str);
                return true;
            }

            /**
             * Consumes the submit action; searching relies only on the debounced text changes.
             */
            @Override
            public boolean onQueryTextSubmit(String newText) {
                return true;
            }

            /**
             * Runs on the main thread from deliverResult. On failure, the exception is handled as
             * a TwitterException: a network cause maps to a network error message, and any other
             * error shows the developer-action message. In both failure cases the list is cleared.
             * On success the returned users are shown.
             */
            @SuppressWarnings("unchecked")
            void onSearchResult(RequestResult requestResult) {
                Activity activity = this.activity;
                Exception exception = requestResult.exception;
                if (exception != null) {
                    TwitterException ex = (TwitterException) exception;
                    int messageRes;
                    if (ex.isCausedByNetworkIssue()) {
                        messageRes = NetworkUtils.getErrorStringRes(requestResult.exception, false);
                    } else {
                        messageRes = R.string.msg_developer_action_required;
                    }
                    notifier.showToast(activity,
                                       messageRes,
                                       Toast.LENGTH_LONG);
                    showUsers(null);
                    return;
                }

                showUsers((List<User>) requestResult.result);
            }

            /**
             * Called by the handler after the delay. A query shorter than 3 characters clears the
             * list and shows child 0 without calling the API. A longer query replaces any running
             * task with a new one.
             */
            void onSearchQuery(String query) {
                if (query.length() < 3) {
                    showUsers(null);
                    return;
                }

                cancelSearch();
                startSearch(query);
            }

            void setSelectionListener(UserSelectionListener selectionListener) {
                this.selectionListener = selectionListener;
            }

            /**
             * Null or empty results show child 0; otherwise the animator shows child 2 with the
             * list.
             */
            void showUsers(List<User> users) {
                adapter.setItems(users);
                ViewUtils.setDisplayedChildIfChanged(resultsAnimator, users == null || users.isEmpty() ? 0 : 2);
            }

            /**
             * Drops any pending debounced search and cancels the running task, so no callback
             * reaches the dismissed dialog. Only then is the listener notified.
             */
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacksAndMessages(null);
                cancelSearch();
                if (selectionListener != null) {
                    selectionListener.onDismiss();
                }
            }

            /**
             * Only a non-null item selects. The listener runs before dismiss, so the value is
             * already set when onDismiss fires.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User user = (User)parent.getItemAtPosition(position);
                if (user != null) {
                    if (selectionListener != null) {
                        selectionListener.onUserSelected(user);
                    }
                    dismiss();
                }
            }

            /**
             * Forces the soft keyboard open for the search field whenever the popup starts; onStop
             * resets the mode so the forced state does not persist.
             */
            @Override
            protected void onStart() {
                super.onStart();
                trackScreenView();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                inputMethodManager.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
            }

            @Override
            protected void onStop() {
                super.onStop();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
            }

            /**
             * Debounces searches: each scheduleSearch drops the pending message and posts a new
             * one 1000 ms later. As a result, only the last query typed before a one-second pause
             * is searched. The popup is held weakly, so a queued message does not keep it alive.
             */
            private static final class UserSearchHandler extends Handler {

                private static final int MESSAGE_DO_SEARCH = 1;
                private static final long DELAY_DO_SEARCH = 1000;

                private final WeakReference<UserSearchPopup> dialogRef;

                UserSearchHandler(Looper looper, UserSearchPopup dialog) {
                    super(looper);
                    this.dialogRef = new WeakReference<>(dialog);
                }

                void scheduleSearch(String query) {
                    this.removeMessages(MESSAGE_DO_SEARCH);
                    sendMessageDelayed(obtainMessage(MESSAGE_DO_SEARCH, query), DELAY_DO_SEARCH);
                }

                @Override
                public void handleMessage(Message msg) {
                    // Other messages get the default handling; a search message is dropped if its
                    // popup has already been collected.
                    if (msg.what != MESSAGE_DO_SEARCH) {
                        super.handleMessage(msg);
                        return;
                    }

                    UserSearchPopup dialog = this.dialogRef.get();
                    if (dialog != null) {
                        dialog.onSearchQuery((String)BuildUtils.requireNonNull(msg.obj));
                    }
                }
            }

            /**
             * Binds each user to a two-line row showing avatar, name and screen name, and reuses
             * rows through a view holder kept in the view's tag.
             */
            private static final class UserListAdapter extends UriCachingAdapter {

                UserListAdapter(Context context) {
                    super(context);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view;
                    UserViewHolder holder;

                    if (convertView == null) {
                        view = getInflater().inflate(R.layout.item_two_line_image, parent, false);
                        holder = new UserViewHolder();
                        holder.avatarView = (SimpleDraweeView) view.findViewById(android.R.id.icon);
                        holder.nameView = (TextView) view.findViewById(android.R.id.title);
                        holder.screenNameView = (TextView) view.findViewById(android.R.id.summary);
                        view.setTag(holder);
                    } else {
                        view = convertView;
                        holder = (UserViewHolder) view.getTag();
                    }

                    User user = (User) getItem(position);
                    holder.nameView.setText(user.getName());
                    holder.screenNameView.setText(formatScreenName(user));

                    // The original-size profile image URL is parsed by the adapter's parseUri and
                    // loaded into the drawee view.
                    String avatarUrl = user.getOriginalProfileImageURL();
                    holder.avatarView.setImageURI(parseUri(avatarUrl), null);

                    return view;
                }

                private String formatScreenName(User user) {
                    String screenName = user.getScreenName();
                    if (!TextUtils.isEmpty(screenName) && screenName.charAt(0) != '@') {
                        screenName = "@" + screenName;
                    }
                    return screenName;
                }

                private static final class UserViewHolder {
                    SimpleDraweeView avatarView;
                    TextView nameView;
                    TextView screenNameView;
                }
            }

            /**
             * Requests page 0 of the user search for a single query; page is fixed at 0.
             */
            private final class SearchUsersTask extends AsyncTask<Void, Void, RequestResult<List<User>>> {

                private final int page;
                private final String query;

                SearchUsersTask(String query) {
                    this.page = 0;
                    this.query = query;
                }

                /**
                 * Switches to the in-progress child on the main thread before the background call
                 * starts.
                 */
                @Override
                protected void onPreExecute() {
                    ViewUtils.setDisplayedChildIfChanged(resultsAnimator, 1);
                }

                @Override
                protected RequestResult<List<User>> doInBackground(Void... params) {
                    return searchInBackground(params);
                }

                @Override
                protected void onPostExecute(RequestResult<List<User>> response) {
                    deliverResult(response);
                }

                /**
                 * Builds a fresh client with the consumer and access credentials on every run. It
                 * returns null if the task was cancelled before the request. API errors are
                 * wrapped in the result rather than thrown, so onSearchResult can report them.
                 */
                protected RequestResult<List<User>> searchInBackground(Void... params) {
                    AccessToken accessToken = new AccessToken(UserSearchPopup.this.accessToken,
                            UserSearchPopup.this.accessTokenSecret);
                    Twitter twitter = new TwitterFactory().getInstance();
                    twitter.setOAuthConsumer(UserSearchPopup.this.consumerKey, UserSearchPopup.this.consumerSecret);
                    twitter.setOAuthAccessToken(accessToken);

                    if (isCancelled()) {
                        return null;
                    }

                    RequestResult<List<User>> result;
                    try {
                        List<User> response = twitter.users().searchUsers(query, page);
                        result = new RequestResult<>(response);
                    } catch (TwitterException ex) {
                        result = new RequestResult<>(ex);
                    }
                    return result;
                }

                /**
                 * A null response comes only from a task cancelled before its request, and it is
                 * skipped.
                 */
                protected void deliverResult(RequestResult<List<User>> response) {
                    if (response != null) {
                        onSearchResult(response);
                    }
                }
            }

            /**
             * Callbacks from the popup to its owner: one for a tapped user, and one for any
             * dismissal, including the dismissal that follows a selection.
             */
            interface UserSelectionListener {
                void onUserSelected(User user);
                void onDismiss();
            }
        }

    }

}
