/*
 * Builds a widget-settings preference that lets the user pick a Google Analytics account, web
 * property and view (profile), and stores that choice as a map. create() finds the credentials
 * property in the app's schema, copies the client id, secret and scope into the preference's own
 * property, and restores the saved OAuth tokens and session from the widget settings. edit() opens
 * a dialog. Each time the dialog is shown, a background task validates or refreshes the access
 * token and fetches the account summaries. The result feeds a navigator state machine, which calls
 * back into the dialog to fill one of three lists inside a ViewAnimator. Picking a profile
 * serialises the chosen ids and names into the preference value, and onValueChanged turns that
 * value into the title or summary.
 */
package widget.googleanalytics;

import app.util.ConversionUtils;
import util.Logger;
import app.util.ToastHelper;
import app.util.ViewUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.api.services.analytics.Analytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.analytics.model.AccountSummaries;
import com.google.api.services.analytics.model.AccountSummary;
import com.google.api.services.analytics.model.ProfileSummary;
import com.google.api.services.analytics.model.WebPropertySummary;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.oauth2.OAuth2Token;
import com.solnenix.jalvazo.client.oauth2.OAuth2TokenValidator;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchema;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.general.google.GoogleCredentialSetting;
import com.solnenix.jalvazo.pelraro.config.general.SchemaPropertyLookup;
import com.solnenix.jalvazo.pelraro.config.googleanalytics.GAAccountSummarySetting;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.ui.widget.ObjectListAdapter;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;
import dialog.AlertDialogBuilder;
import session.AccessTokenCredential;
import session.AccountSession;
import com.google.api.client.json.gson.GsonFactory;
import oauth.GoogleOAuth;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Holds the OAuth client credentials read from the schema property plus the user's tokens and
 * session. edit() passes all of these to a fresh dialog, and the chosen summary returns through
 * onValueChanged.
 */
public final class GoogleAnalyticsAccountSummaryPreference
        extends BasePreference
{

    /**
     * Read in the constructor from client_id, or from google_client_id when client_id is null.
     */
    @NonNull
    private final String clientId;

    @NonNull
    private final String clientSecret;

    /**
     * Set only through the setter, which create() calls with the stored credential. edit() refuses
     * to open while this or refreshToken is empty.
     */
    private String accessToken;

    private String refreshToken;

    /**
     * Session used to persist refreshed tokens. It stays null when no stored credentials were
     * restored, and then the dialog skips writing refreshed tokens back.
     */
    @Nullable
    private AccountSession client;


    /**
     * Tries three object class names in order and returns null if none exists. For example, a
     * schema holding only google_analytics_credentials2 matches on the second lookup. The passed
     * property is modified as a side effect.
     */
    public static GoogleAnalyticsAccountSummaryPreference create(@Nullable final Activity widgetSettingsHost,
                                                                 @NonNull final AccountVO account, long deviceId,
                                                                 @NonNull final WidgetSettingsSchemaProperty property,
                                                                 @NonNull final DeviceAppAndWidgetContainer settings)
    {
        final WidgetSettingsSchema schema = settings.app.getSettingsSchema();
        Map.Entry<String, WidgetSettingsSchemaProperty> credentialsProperty =
                SchemaPropertyLookup.findPropertyByObjectClass(schema,
                                                               "google_analytics_credentials");
        if (credentialsProperty == null)
        {
            credentialsProperty = SchemaPropertyLookup.findPropertyByObjectClass(schema,
                                                                                 "google_analytics_credentials2");
        }
        if (credentialsProperty == null)
        {
            credentialsProperty = SchemaPropertyLookup.findPropertyByObjectClass(schema,
                                                                                 "google_analytics_credentials3");
        }
        if (credentialsProperty == null)
        {
            Logger.warn("GAAccountSummaryWidgetPreference",
                     "GOOGLE_ANALYTICS_ACCOUNT_SUMMARY: GOOGLE_ANALYTICS_CREDENTIALS property not found");
            return null;
        }

        // The matching entry's key is reused below, both to find the saved tokens and to name the
        // session.
        WidgetSettingsSchemaProperty credentialsSchemaProperty = credentialsProperty.getValue();

        // Storing the client credentials to be used in the SummaryPreference
        String clientId = (String) credentialsSchemaProperty.get("client_id");
        // Remembers which key held the id so the same key is written into property. If neither key
        // exists, google_client_id is written with a null value.
        String clientIdKey = "client_id";
        if (clientId == null)
        {
            clientId = (String) credentialsSchemaProperty.get("google_client_id");
            clientIdKey = "google_client_id";
        }

        // These puts must come before the constructor call, because the constructor reads
        // client_id or google_client_id and client_secret from this same property.
        property.put(clientIdKey, clientId);
        property.put("client_secret", credentialsSchemaProperty.get("client_secret"));

        // Storing the scope to be used in the SummaryPreference
        property.put("scope", credentialsSchemaProperty.get("scope"));
        final GoogleAnalyticsAccountSummaryPreference preference = new GoogleAnalyticsAccountSummaryPreference(widgetSettingsHost,
                                                                                                               property);

        // Saved tokens live under the credentials property's key in the widget settings. If the
        // map or the entry is absent, the tokens stay null and edit() later shows the error toast.
        final Map<String, Object> deviceSettingsMap = settings.widget.getSettings();
        if (deviceSettingsMap != null)
        {
            final Map<String, Object> googleCredentialsMap = (Map<String, Object>) deviceSettingsMap.get(credentialsProperty.getKey());
            if (googleCredentialsMap != null)
            {
                try
                {
                    // Restoring the stored OAuth tokens and account from the widget settings.
                    final GoogleCredentialSetting googleCredentialSetting = GsonSerializableUtils.mapToSerializable(googleCredentialsMap,
                                                                                                                    GoogleCredentialSetting.class);
                    preference.setAccessToken(googleCredentialSetting.getAccessToken());
                    preference.setRefreshToken(googleCredentialSetting.getRefreshToken());
                    // The session gets the same property key, presumably so refreshed tokens can
                    // be stored back under it. It receives the email from the stored setting.
                    preference.setClient(new AccountSession(widgetSettingsHost, account, deviceId,
                                                            credentialsProperty.getKey(),
                                                            settings.widget, googleCredentialSetting.getEmail()));
                }
                catch (JSONException exception)
                {
                    // A malformed stored setting is only logged. The preference is still returned,
                    // but without tokens or session.
                    Logger.warn("GAAccountSummaryWidgetPreference",
                             "GOOGLE_ANALYTICS_ACCOUNT_SUMMARY: Exception when parsing GoogleCredentialSetting: " + exception);
                }
            }
        }

        return preference;
    }

    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken)
    {
        this.refreshToken = refreshToken;
    }

    public void setClient(AccountSession client)
    {
        this.client = client;
    }

    /**
     * Expects client id and secret to be present in schemaProperty already; create() puts them
     * there. Absent values go through ConversionUtils.toStringOrEmpty.
     */
    public GoogleAnalyticsAccountSummaryPreference(final Activity widgetSettingsHost,
                                                   final WidgetSettingsSchemaProperty schemaProperty)
    {
        super(widgetSettingsHost);
        clientId = ConversionUtils.toStringOrEmpty(schemaProperty.get("client_id") != null
                                                   ? schemaProperty.get("client_id")
                                                   : schemaProperty.get("google_client_id"));
        clientSecret = ConversionUtils.toStringOrEmpty(schemaProperty.get("client_secret"));
    }

    @Override
    public DialogPreference2 edit()
    {
        // Both tokens are needed for the dialog's validate-and-refresh step. Without them a long
        // toast is shown and null is returned instead of an editor.
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken))
        {
            ToastHelper.getInstance().showToast(getActivity(), R.string.google_analytics_error, Toast.LENGTH_LONG);
            return null;
        }

        // A new dialog is built on every edit, so navigation state and fetched summaries never
        // carry over between edits. A token refreshed inside the dialog reaches storage only
        // through client, not through this preference's fields.
        return new AccountSummaryDialog(getActivity(), getInternalListener(), getEditorTitle(), this,
                (Map<String, Object>) getWidgetValue(), clientId, clientSecret, accessToken, refreshToken, client).edit();
    }

    @Override
    protected void onValueChanged(Object value)
    {
        // Forwards to the map overload. A value that is not a Map would throw ClassCastException
        // at this cast.
        onValueChanged((Map<String, Object>)value);
    }

    /**
     * Shows the web_property_summary_name entry of the stored setting. Inside an array it becomes
     * the title and the summary is cleared; otherwise it becomes the summary. A null value, an
     * empty map or a missing name all yield null text.
     */
    protected void onValueChanged(Map<String, Object> value)
    {
        super.onValueChanged(value);
        String propSummary = null;
        Object name = null;
        if (value != null && !value.isEmpty() && (name = value.get("web_property_summary_name")) != null)
        {
            propSummary = name.toString();
        }

        if (isInArray())
        {
            setTitle(propSummary);
            setSummary(null);
        }
        else
        {
            setSummary(propSummary);
        }
    }

    /**
     * Three-level picker. The flipper's children 1, 2 and 3 hold the account, web property and
     * profile lists, and child 4 is the empty-state view. The dialog owns the fetch task and the
     * navigator.
     */
    private static final class AccountSummaryDialog
            extends DialogPreference2
    {

        private final String clientId;

        private final String clientSecret;

        /**
         * Not final, because the background task replaces it when the token is refreshed.
         */
        private String accessToken;

        private final String refreshToken;

        private Toolbar toolbar;

        private ViewAnimator flipper;

        private AbsListView accountList;

        private AbsListView webPropertyList;

        private AbsListView profileList;

        /**
         * Rebuilt on the background thread on every fetch, using the access token current at that
         * time.
         */
        private Analytics service;

        private GetAccountSummariesTask fetchTask;

        /**
         * Null until a fetch succeeds. While it is null, both the back key and the toolbar
         * navigation cancel the fetch and close the dialog.
         */
        private AccountSummaryNavigator navigator;

        private AccountListAdapter accountAdapter;

        private WebPropertyListAdapter webPropertyAdapter;

        private ProfileListAdapter profileAdapter;

        /**
         * Loaded once in the constructor and attached to the flipper only when a web property list
         * is first shown.
         */
        private final Animation inAnimation;
        private final Animation outAnimation;

        private AccountSession client;

        public AccountSummaryDialog(final Activity widgetSettingsHost, final EditorListener listener,
                                    final CharSequence editorTitle, final BasePreference preference, final Map<String, Object> widgetValue,
                                    final String clientId, final String clientSecret, final String accessToken,
                                    final String refreshToken, AccountSession client)
        {
            super(widgetSettingsHost, listener, editorTitle, preference, widgetValue);
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.client = client;
            this.inAnimation = AnimationUtils.loadAnimation(widgetSettingsHost, R.anim.flipper_in);
            this.outAnimation = AnimationUtils.loadAnimation(widgetSettingsHost, R.anim.flipper_out);
        }

        /**
         * Guards asynchronous callbacks: if the dialog's view is no longer attached, results are
         * dropped instead of being applied to detached views.
         */
        private boolean isFlipperAttached()
        {
            return flipper != null && flipper.isAttachedToWindow();
        }

        private void showAuthErrorDialog()
        {
            new AlertDialogBuilder(getContext())
                    .setMessage(R.string.google_authorisation_failed)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }

        private void sendScreenView(final String screenName)
        {
            // The Analytics tracker keeps this screen name, so it also applies to later hits sent
            // through the same tracker.
            final Tracker tracker = ((App) getContext().getApplication()).getTracker();
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        @Override
        protected void onDialogShow(DialogInterface dialog)
        {
            super.onDialogShow(dialog);
            final Dialog alertDialog = (androidx.appcompat.app.AlertDialog) dialog;
            // The key listener takes over Back. Making the dialog non-cancelable stops Back or an
            // outside touch from closing it directly, so every exit goes through the navigator or
            // through cancelTask() and dismiss().
            alertDialog.setOnKeyListener(keyListener);
            alertDialog.setCancelable(false);

            // A fresh fetch starts every time the dialog is shown.
            startTask();
        }

        private void startTask()
        {
            // Cancels any earlier fetch first so at most one task is running. The thread-pool
            // executor lets the task run alongside other AsyncTasks instead of waiting in the
            // serial default queue.
            cancelTask();

            fetchTask = new GetAccountSummariesTask();
            fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private void cancelTask()
        {
            // Only unfinished tasks are cancelled. A cancelled AsyncTask does not deliver
            // onPostExecute, so its result is never applied.
            if (fetchTask != null && fetchTask.getStatus() != AsyncTask.Status.FINISHED)
            {
                fetchTask.cancel(true);
            }
        }

        @Override
        protected View onCreateDialogView(final Activity widgetSettingsHost)
        {
            // Inflated without a parent; the dialog framework attaches the returned view.
            final View dialogView = widgetSettingsHost.getLayoutInflater().inflate(R.layout.widget_settings_google_analytics_account_list, null);

            toolbar = (Toolbar) dialogView.findViewById(R.id.toolbar);
            toolbar.setNavigationOnClickListener(navigationClickListener);

            flipper = (ViewAnimator) dialogView.findViewById(R.id.flipper);

            accountList = (AbsListView) dialogView.findViewById(R.id.account_list);
            accountList.setOnItemClickListener(onItemClickListener);

            webPropertyList = (AbsListView) dialogView.findViewById(R.id.web_property_list);
            webPropertyList.setOnItemClickListener(onItemClickListener);

            profileList = (AbsListView) dialogView.findViewById(R.id.profile_list);
            profileList.setOnItemClickListener(onItemClickListener);

            return dialogView;
        }

        /**
         * The toolbar's navigation icon mirrors the Back key: it steps up one level, or, before
         * the summaries have loaded, stops the fetch and closes.
         */
        private final View.OnClickListener navigationClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View button)
            {
                if (navigator != null)
                {
                    navigator.advance();
                }
                else
                {
                    cancelTask();
                    dismiss();
                }
            }
        };

        private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Clicks made before the navigator exists are ignored. The clicked item's type
                // decides the action: an account or web property moves one level down, and a
                // profile completes the selection.
                if (navigator != null)
                {
                    Object item = parent.getItemAtPosition(position);
                    if (item instanceof AccountSummary)
                    {
                        navigator.selectAccount((AccountSummary) item);
                    }
                    else if (item instanceof WebPropertySummary)
                    {
                        navigator.selectWebProperty((WebPropertySummary) item);
                    }
                    else if (item instanceof ProfileSummary)
                    {
                        final AccountSummary selectedAccount = navigator.getAccount();
                        final WebPropertySummary selectedWebProperty = navigator.getWebProperty();
                        // Both earlier selections are needed to build a complete setting; without
                        // them the click does nothing.
                        if (selectedAccount == null || selectedWebProperty == null)
                        {
                            return;
                        }

                        // For example, picking profile P under property W of account A stores the
                        // ids and names of A, W and P. onValueChanged later reads
                        // web_property_summary_name from the resulting map.
                        GAAccountSummarySetting googleAnalyticsAccountSummarySetting = new GAAccountSummarySetting();
                        googleAnalyticsAccountSummarySetting.setAccountSummaryId(selectedAccount.getId());
                        googleAnalyticsAccountSummarySetting.setAccountSummaryName(selectedAccount.getName());
                        googleAnalyticsAccountSummarySetting.setWebPropertySummaryId(selectedWebProperty.getId());
                        googleAnalyticsAccountSummarySetting.setWebPropertySummaryName(selectedWebProperty.getName());
                        ProfileSummary selectedProfileSummary = (ProfileSummary) item;
                        googleAnalyticsAccountSummarySetting.setProfileSummaryId(selectedProfileSummary.getId());
                        googleAnalyticsAccountSummarySetting.setProfileSummaryName(selectedProfileSummary.getName());
                        setValue(GsonSerializableUtils.serializableToMap(googleAnalyticsAccountSummarySetting));

                        // Commits the value the same way a positive button press would, then
                        // closes the dialog.
                        onDialogClickPositive();
                        dismiss();
                    }
                    else
                    {
                        Logger.warn("GAAccountSummaryWidgetPreference", "mListItemClickListener#onItemClick(): unexpected type of value: " + item);
                    }
                }
            }
        };

        private final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Only the release of Back is acted on, so one press moves exactly one level.
                // Returning true consumes the release.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                {
                    if (navigator != null)
                    {
                        navigator.advance();
                    }
                    else
                    {
                        cancelTask();
                        dismiss();
                    }
                    return true;
                }
                return false;
            }
        };

        private final class GetAccountSummariesTask
                extends AsyncTask<Void, Void, Object>
        {

            private final String threadName = "GetAccountSummariesTask";

            @Override
            protected Object doInBackground(final Void... params)
            {
                // Renames the pool thread so this work can be identified in thread dumps.
                Thread.currentThread().setName(threadName);
                // Validate the current granted token and if needed refresh it.
                final OAuth2Token currentTokenCredential = new OAuth2Token(accessToken, refreshToken);
                // Validates the tokens against the Google OAuth v2 endpoint and refreshes them if
                // needed. An error is returned as the task result so that onPostExecute handles it
                // on the main thread.
                final OAuth2TokenValidator.ValidationResult validationResult = OAuth2TokenValidator.validateAndRefresh(getContext(),
                                                                                                                      GoogleOAuth.AUTH_V2_URI,
                                                                                                                      clientId,
                                                                                                                      clientSecret, currentTokenCredential);
                if (validationResult.getError() != null)
                {
                    return validationResult.getError();
                }
                else if (validationResult.isRefreshed())
                {
                    // Token is refreshed, the stored tokens have to be updated
                    OAuth2Token token = (OAuth2Token) validationResult.getToken();
                    // Only the access token is replaced; the existing refresh token is kept. When
                    // a session exists, both tokens are persisted through it.
                    accessToken = token.getAccessToken();
                    if (client != null)
                    {
                        client.updateTokens(accessToken, refreshToken);
                    }
                }
                AccessTokenCredential tokenCredential = new AccessTokenCredential(accessToken);
                // The root URL can be overridden with a system property and otherwise defaults to
                // the library's standard root.
                service = new Analytics.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), tokenCredential)
                        .setRootUrl(System.getProperty("jalvazo.googleapis.url", Analytics.DEFAULT_ROOT_URL)).setApplicationName(getContext().getString(R.string.app_name)).build();
                try
                {
                    // This single list call supplies the whole tree of accounts, web properties
                    // and profiles. The navigator then reads the nested lists from it and never
                    // makes another request.
                    return service.management().accountSummaries().list().execute();
                }
                catch (final IOException e)
                {
                    // The exception is returned rather than thrown, because onPostExecute inspects
                    // the result's type. GoogleJsonResponseException and HttpResponseException are
                    // both IOException subclasses.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(final Object result)
            {
                final Activity widgetSettingsHost = getContext();
                // Drops the result when the activity is finishing or the dialog's view has been
                // detached.
                if (widgetSettingsHost.isFinishing() || !isFlipperAttached())
                {
                    return;
                }

                if (result instanceof Exception)
                {
                    CharSequence errorMessage = widgetSettingsHost.getText(R.string.google_analytics_exception);
                    // GoogleJsonResponseException extends HttpResponseException, so it must be
                    // checked first. A 403 shows the authorisation alert and closes; any other
                    // JSON error uses the server's message when details are present.
                    if (result instanceof GoogleJsonResponseException)
                    {
                        // Check authorization error
                        GoogleJsonResponseException googleJsonResponseException = (GoogleJsonResponseException) result;
                        if (googleJsonResponseException.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN)
                        {
                            showAuthErrorDialog();
                            dismiss();
                            return;
                        }
                        if (googleJsonResponseException.getDetails() != null)
                        {
                            errorMessage = googleJsonResponseException.getDetails().getMessage();
                        }
                    }
                    else if (result instanceof HttpResponseException)
                    {
                        // Other HTTP failures show the io_exception text. Any other exception
                        // keeps the generic google_analytics_exception text.
                        errorMessage = widgetSettingsHost.getText(R.string.io_exception);
                    }

                    ToastHelper.getInstance().showText(widgetSettingsHost, errorMessage, Toast.LENGTH_LONG);
                    dismiss();
                    return;
                }
                else if (result instanceof AccountSummaries)
                {
                    // The navigator starts at STATE_ACCOUNTS, so retry() here shows the account
                    // list.
                    navigator = new AccountSummaryNavigator((AccountSummaries) result, summaryCallback);
                    navigator.retry();
                }
                else
                {
                    // Any other result just closes the dialog without changing the value.
                    dismiss();
                }
            }

        }

        /**
         * Each handler returns early if the dialog is gone, sets the toolbar title, creates or
         * refills that level's adapter and flips to that level's child, or to child 4 when the
         * list is empty.
         */
        private final AccountSummaryNavigator.Callback summaryCallback = new AccountSummaryNavigator.Callback()
        {

            @Override
            public void onAccountsLoaded(List<AccountSummary> accounts)
            {
                Activity widgetSettingsHost = getContext();
                if (widgetSettingsHost.isFinishing() || !isFlipperAttached())
                {
                    return;
                }

                toolbar.setTitle(R.string.select_an_account);

                // Adapters are reused across moves between levels; setItems swaps in the new
                // contents.
                if (accountAdapter == null)
                {
                    accountAdapter = new AccountListAdapter(widgetSettingsHost, accounts);
                }
                else
                {
                    accountAdapter.setItems(accounts);
                }
                accountList.setAdapter(accountAdapter);
                // Child 4 of the flipper shows the empty state
                ViewUtils.setDisplayedChildIfChanged(flipper, accountAdapter.isEmpty() ? 4 : 1);

                // Reports the level as a screen view each time it is displayed, including on
                // return via Back.
                sendScreenView("Widget Settings Google Analytics Account");
            }

            @Override
            public void onWebPropertiesLoaded(AccountSummary selectedAccount, List<WebPropertySummary> webProperties)
            {
                Activity activity = getContext();
                if (activity.isFinishing() || !isFlipperAttached())
                {
                    return;
                }

                toolbar.setTitle(R.string.select_a_web_property);

                if (webPropertyAdapter == null)
                {
                    webPropertyAdapter = new WebPropertyListAdapter(activity, webProperties);
                }
                else
                {
                    webPropertyAdapter.setItems(webProperties);
                }
                // Animations set here apply to this flip and every later one, including returns to
                // the account list. The first display of accounts has none.
                flipper.setInAnimation(inAnimation);
                flipper.setOutAnimation(outAnimation);
                webPropertyList.setAdapter(webPropertyAdapter);
                // For example, an account with no web properties shows child 4. Back then returns
                // to the accounts, because the navigator is already in STATE_WEB_PROPERTIES.
                ViewUtils.setDisplayedChildIfChanged(flipper, webPropertyAdapter.isEmpty() ? 4 : 2);

                sendScreenView("Widget Settings Google Analytics Property");
            }

            @Override
            public void onProfilesLoaded(WebPropertySummary selectedWebProperty, List<ProfileSummary> profiles)
            {
                Activity activity = getContext();
                if (activity.isFinishing() || !isFlipperAttached())
                {
                    return;
                }

                toolbar.setTitle(R.string.select_a_view_profile);

                if (profileAdapter == null)
                {
                    profileAdapter = new ProfileListAdapter(activity, profiles);
                }
                else
                {
                    profileAdapter.setItems(profiles);
                }
                profileList.setAdapter(profileAdapter);
                ViewUtils.setDisplayedChildIfChanged(flipper, profileAdapter.isEmpty() ? 4 : 3);

                sendScreenView("Widget Settings Google Analytics View");
            }

            @Override
            public void onCancel()
            {
                // Closes the dialog without setting a value; the navigator reaches this only from
                // the account level.
                dismiss();
            }

        };

        /**
         * Each adapter casts items to its own summary type, so it must only be given lists of that
         * type.
         */
        private static final class AccountListAdapter
                extends SummaryListAdapter
        {

            AccountListAdapter(Context context, List<AccountSummary> accounts)
            {
                super(context, accounts);
            }

            @Override
            protected CharSequence getLabel(Object item)
            {
                return getAccountName((AccountSummary) item);
            }

            protected CharSequence getAccountName(AccountSummary account)
            {
                return account.getName();
            }

        }

        private static final class WebPropertyListAdapter
                extends SummaryListAdapter
        {

            WebPropertyListAdapter(Context context, List<WebPropertySummary> webProperties)
            {
                super(context, webProperties);
            }

            @Override
            protected CharSequence getLabel(Object item)
            {
                return getWebPropertyName((WebPropertySummary) item);
            }

            protected CharSequence getWebPropertyName(WebPropertySummary webProperty)
            {
                return webProperty.getName();
            }
        }

        private static final class ProfileListAdapter
                extends SummaryListAdapter
        {

            ProfileListAdapter(Context context, List<ProfileSummary> profiles)
            {
                super(context, profiles);
            }

            @Override
            protected CharSequence getLabel(Object item)
            {
                return getProfileName((ProfileSummary) item);
            }

            protected CharSequence getProfileName(ProfileSummary profile)
            {
                return profile.getName();
            }
        }

        private abstract static class SummaryListAdapter
                extends ObjectListAdapter
        {

            public SummaryListAdapter(Context context, List<?> objects)
            {
                super(context, objects);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Recycles convertView when one is given. The layout must contain
                // android.R.id.text1 for the label.
                if (convertView == null)
                {
                    convertView = getInflater().inflate(R.layout.simple_list_item_activated_1, parent, false);
                }

                TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
                textView.setText(getLabel(getItem(position)));

                return convertView;
            }

            protected abstract CharSequence getLabel(Object item);

        }

    }

    /**
     * State machine over the fetched tree. The select methods move one level down and remember the
     * chosen items and their child lists, advance moves one level up, and retry re-emits the
     * current level. Every move is reported through Callback rather than touching views.
     */
    private static final class AccountSummaryNavigator
    {

        interface Callback
        {

            void onAccountsLoaded(List<AccountSummary> accounts);

            void onWebPropertiesLoaded(AccountSummary selectedAccount, List<WebPropertySummary> webProperties);

            void onProfilesLoaded(WebPropertySummary selectedWebProperty, List<ProfileSummary> profiles);

            void onCancel();

        }

        /**
         * These values match the flipper child indexes the dialog shows for each level.
         */
        private static final int STATE_ACCOUNTS = 1;
        private static final int STATE_WEB_PROPERTIES = 2;
        private static final int STATE_PROFILES = 3;

        private final AccountSummaries accountSummaries;
        private final Callback callback;

        private int state = STATE_ACCOUNTS;
        private AccountSummary selectedAccount;
        private WebPropertySummary selectedWebProperty;

        /**
         * Cached so that advance() and retry() can re-show a level without reading the selection
         * again.
         */
        private List<WebPropertySummary> webProperties;
        private List<ProfileSummary> profiles;

        public AccountSummaryNavigator(AccountSummaries accountSummaries, Callback callback)
        {
            this.accountSummaries = accountSummaries;
            this.callback = callback;
        }

        public AccountSummary getAccount()
        {
            return selectedAccount;
        }

        public WebPropertySummary getWebProperty()
        {
            return selectedWebProperty;
        }

        // Steps back one level; on the account level the selection is cancelled.
        void advance()
        {
            // For example, in STATE_PROFILES this moves to STATE_WEB_PROPERTIES and re-shows the
            // cached property list of the selected account. selectedWebProperty is left set.
            switch (state)
            {
                case STATE_ACCOUNTS:
                    callback.onCancel();
                    break;
                case STATE_WEB_PROPERTIES:
                    state = STATE_ACCOUNTS;
                    callback.onAccountsLoaded(accountSummaries.getItems());
                    break;
                case STATE_PROFILES:
                    state = STATE_WEB_PROPERTIES;
                    callback.onWebPropertiesLoaded(selectedAccount, webProperties);
                    break;
            }
        }

        void selectAccount(AccountSummary account)
        {
            // Does not clear selectedWebProperty; that is replaced on the next selectWebProperty
            // call.
            state = STATE_WEB_PROPERTIES;
            selectedAccount = account;
            callback.onWebPropertiesLoaded(account, (webProperties = account.getWebProperties()));
        }

        void selectWebProperty(WebPropertySummary webProperty)
        {
            state = STATE_PROFILES;
            selectedWebProperty = webProperty;
            callback.onProfilesLoaded(webProperty, (profiles = webProperty.getProfiles()));
        }

        void retry()
        {
            // Re-emits the current level without changing state. The dialog calls this once, right
            // after creating the navigator.
            switch (state)
            {
                case STATE_ACCOUNTS:
                    callback.onAccountsLoaded(accountSummaries.getItems());
                    break;
                case STATE_WEB_PROPERTIES:
                    callback.onWebPropertiesLoaded(selectedAccount, webProperties);
                    break;
                case STATE_PROFILES:
                    callback.onProfilesLoaded(selectedWebProperty, profiles);
                    break;
            }
        }

    }

}
