/*
 * Builds a widget setting that lets the user pick one Google Analytics goal, or "track all goals",
 * for an already chosen account view. create() finds the credentials property in the widget's
 * settings schema and copies its client id, secret and scope into the given schema property. It
 * then fills in the stored tokens, email session and account summary from the widget's saved
 * settings. edit() opens GoalPickerDialog only when both tokens and the summary are present. The
 * dialog loads goals on a background task, refreshing the OAuth token first if needed, and writes
 * the chosen row back as a small map that onValueChanged turns into title or summary text.
 */
package widget.googleanalytics;

import app.util.ConversionUtils;
import util.Logger;
import app.util.ToastHelper;
import app.util.ViewUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.analytics.Analytics;
import com.google.api.services.analytics.model.Goal;
import com.google.api.services.analytics.model.Goals;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.oauth2.OAuth2Token;
import com.solnenix.jalvazo.client.oauth2.OAuth2TokenValidator;
import com.solnenix.jalvazo.pelraro.config.general.SchemaPropertyLookup;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchema;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsSchemaProperty;
import com.solnenix.jalvazo.pelraro.config.googleanalytics.GAAccountSummarySetting;
import com.solnenix.jalvazo.pelraro.config.preference.BasePreference;
import com.solnenix.jalvazo.model.device.DeviceAppAndWidgetContainer;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.ui.widget.ObjectListAdapter;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oauth.GoogleOAuth;

import org.json.JSONException;

import session.AccessTokenCredential;
import session.AccountSession;

public final class GoogleAnalyticsGoalWidgetPreference extends BasePreference {

    /**
     * Client id and secret are fixed at construction; the tokens, session and summary below start
     * null and are filled only through the setters, normally by create().
     */
    private final String clientId;
    private final String clientSecret;
    private AccountSession session;
    private String accessToken;
    private String refreshToken;
    private GAAccountSummarySetting accountSummary;

    public GoogleAnalyticsGoalWidgetPreference(final Activity activity,
                                               final WidgetSettingsSchemaProperty schemaProperty) {
        super(activity);

        // "client_id" is read first. When it is missing, "google_client_id" is used, which is where
        // create() stores the third credentials variant.
        final Object clientIdValue = schemaProperty.get("client_id");
        clientId = ConversionUtils.toStringOrNull(clientIdValue != null ? clientIdValue : schemaProperty.get("google_client_id"));
        clientSecret = ConversionUtils.toStringOrNull(schemaProperty.get("client_secret"));
    }

    /**
     * Returns null when none of the three credentials object classes exist in the schema.
     * Otherwise it returns a preference even if no tokens or summary are saved, in which case
     * edit() shows a toast instead of opening.
     */
    public static GoogleAnalyticsGoalWidgetPreference create(final Activity activity,
                                                             final AccountVO account,
                                                             long userId,
                                                             final WidgetSettingsSchemaProperty schemaProperty,
                                                             final DeviceAppAndWidgetContainer container) {
        final WidgetSettingsSchema widgetSettingsSchema = container.app.getSettingsSchema();
        final boolean thirdVariant;
        Map.Entry<String, WidgetSettingsSchemaProperty> credentialsProperty =
                SchemaPropertyLookup.findPropertyByObjectClass(widgetSettingsSchema, "google_analytics_credentials");
        // Lookup order is credentials, then credentials2, then credentials3. thirdVariant is set
        // whenever the first two fail, even if the third also fails, but that case returns null
        // just below.
        if (credentialsProperty == null) {
            credentialsProperty = SchemaPropertyLookup.findPropertyByObjectClass(widgetSettingsSchema, "google_analytics_credentials2");
        }
        if (credentialsProperty == null) {
            credentialsProperty = SchemaPropertyLookup.findPropertyByObjectClass(widgetSettingsSchema, "google_analytics_credentials3");
            thirdVariant = true;
        } else {
            thirdVariant = false;
        }
        if (credentialsProperty == null) {
            Logger.log("GAGoalWidgetPreference", "GA_GOAL: GOOGLE_ANALYTICS_CREDENTIALS property not found");
            return null;
        }

        // Must match the constructor's fallback: the third variant stores its id under
        // "google_client_id", which the constructor reads only when "client_id" is absent.
        final String clientKey = thirdVariant ? "google_client_id" : "client_id";

        final WidgetSettingsSchemaProperty credentialsSchemaProperty = credentialsProperty.getValue();

        // Mutates the caller's schemaProperty before the constructor runs, so the constructor can
        // read these keys back from it.
        schemaProperty.put(clientKey, credentialsSchemaProperty.get(clientKey));
        schemaProperty.put("client_secret", credentialsSchemaProperty.get("client_secret"));
        schemaProperty.put("scope", credentialsSchemaProperty.get("scope"));

        final GoogleAnalyticsGoalWidgetPreference preference =
                new GoogleAnalyticsGoalWidgetPreference(activity, schemaProperty);

        final Map<String, Object> settings = container.widget.getSettings();
        if (settings != null) {
            // Saved credentials are looked up under the same key as the schema property; any value
            // that is not a Map leaves both tokens null.
            final Object credentialsValue = settings.get(credentialsProperty.getKey());
            if (credentialsValue instanceof Map) {
                Map<?, ?> credentialsMap = (Map<?, ?>) credentialsValue;
                preference.setAccessToken(ConversionUtils.toStringOrNull(credentialsMap.get("access_token")));
                preference.setRefreshToken(ConversionUtils.toStringOrNull(credentialsMap.get("refresh_token")));

                final String email = ConversionUtils.toStringOrNull(credentialsMap.get("email"));
                // Without an email no session is created, so a token refreshed later in the dialog
                // is used for that load but not handed back through a session.
                if (email != null) {
                    preference.setSession(new AccountSession(
                            activity, account, userId, credentialsProperty.getKey(), container.widget, email
                    ));
                }
            }
        }

        final Map.Entry<String, WidgetSettingsSchemaProperty> summaryProperty =
                SchemaPropertyLookup.findPropertyByObjectClass(widgetSettingsSchema, "google_analytics_account_summary");
        // A parse failure is only logged; accountSummary stays null and edit() then shows the
        // summary fetch error toast.
        if (summaryProperty != null && settings != null) {
            @SuppressWarnings("unchecked")
            final Map<String, ?> summaryMap = (Map<String, ?>) settings.get(summaryProperty.getKey());
            if (summaryMap != null) {
                try {
                    final GAAccountSummarySetting summarySetting =
                            GsonSerializableUtils.mapToSerializable(summaryMap, GAAccountSummarySetting.class);

                    preference.setAccountSummary(summarySetting);
                } catch (JSONException e) {
                    Logger.log("GAGoalWidgetPreference", "GA_GOAL: Exception when parsing  GAAccountSummarySetting: " + e);
                }
            }
        }

        return preference;
    }

    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(final String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setAccountSummary(final GAAccountSummarySetting accountSummary) {
        this.accountSummary = accountSummary;
    }

    public void setSession(final AccountSession session) {
        this.session = session;
    }

    /**
     * Checks run in order: missing access or refresh token first, then missing summary; either
     * case shows a toast and returns null instead of a dialog.
     */
    @Override
    public DialogPreference2 edit() {
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) {
            final Context context = getActivity();
            ToastHelper.getInstance().showToast(context, R.string.no_ga_account_configured, Toast.LENGTH_LONG);
            return null;
        }

        if (accountSummary == null) {
            final Context context = getActivity();
            ToastHelper.getInstance().showToast(context, R.string.ga_goal_summary_fetch_error, Toast.LENGTH_LONG);
            return null;
        }

        return new GoalPickerDialog(getActivity(), getInternalListener(), getEditorTitle(), this, (Map) getWidgetValue(),
                clientId, clientSecret, accessToken, refreshToken, accountSummary, session).edit();
    }

    /**
     * Example values: {"goal_name":"Signup"} gives "Signup"; {"track_all_goals":true} with no name
     * gives the all-goals string; {"goal_id":"7"} alone gives null. Inside an array the text
     * becomes the title and the summary is cleared.
     */
    protected void onValueChanged(final Map value) {
        super.onValueChanged(value);

        final String summary;
        if (value == null || value.isEmpty()) {
            summary = null;
        } else {
            final Object nameObj = value.get("goal_name");
            final String goalName = nameObj == null ? null : nameObj.toString();
            if (!TextUtils.isEmpty(goalName)) {
                summary = goalName;
            } else {
                final Object trackAllObj = value.get("track_all_goals");
                // Only a real Boolean true counts; a string "true" falls through to the goal name,
                // which is null or empty here.
                if (trackAllObj instanceof Boolean && ((Boolean) trackAllObj)) {
                    summary = getActivity().getString(R.string.ga_goal_track_all_goals);
                } else {
                    summary = goalName;
                }
            }
        }
        if (isInArray()) {
            setTitle(summary);
            setSummary(null);
        } else {
            setSummary(summary);
        }
    }

    /**
     * Forwards to the Map overload; the value is expected to be a Map or null.
     */
    @Override
    protected void onValueChanged(final Object value) {
        //noinspection unchecked
        onValueChanged((Map) value);
    }

    /**
     * Holds its own copies of the credentials. accessToken can be replaced after a refresh, while
     * refreshToken stays as given.
     */
    private static final class GoalPickerDialog extends DialogPreference2 {

        private final String clientId;
        private final String clientSecret;
        private final String refreshToken;
        private final GAAccountSummarySetting accountSummary;
        private String accessToken;
        private AccountSession session;
        private ViewAnimator animator;
        private AbsListView listView;
        private GoalAdapter goalAdapter;
        private GoalsLoadTask goalsTask;
        /**
         * Built lazily by initService on a background pool thread and reused by later loads, which
         * may run on other threads.
         */
        private volatile Analytics service;

        public GoalPickerDialog(final Activity activity,
                                final EditorListener listener,
                                final CharSequence title,
                                final BasePreference preference,
                                final Map widgetValue,
                                final String clientId,
                                final String clientSecret,
                                final String accessToken,
                                final String refreshToken,
                                final GAAccountSummarySetting accountSummary,
                                final AccountSession session) {
            super(activity, listener, title, preference, widgetValue);

            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.accountSummary = accountSummary;
            this.session = session;
        }

        /**
         * The all-goals row stores {"track_all_goals": true}; a goal row stores its id and name. A
         * row with neither yields an empty map, saved as null. The dialog is dismissed even when
         * no item is found at the position.
         */
        private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final GoalItem goalItem = (GoalItem) parent.getItemAtPosition(position);
                if (goalItem != null) {
                    final Map<String, Object> valueMap = new androidx.collection.ArrayMap<>(2);
                    if (goalItem.allGoals) {
                        valueMap.put("track_all_goals", Boolean.TRUE);
                    } else {
                        final Goal goal = goalItem.goal;
                        if (goal != null) {
                            valueMap.put("goal_id", goal.getId());
                            valueMap.put("goal_name", goal.getName());
                        }
                    }
                    // The value is set before the positive-click handler runs, so the listener
                    // sees the new selection.
                    setValue(valueMap.isEmpty() ? null : valueMap);
                    onDialogClickPositive();
                }

                dismiss();
            }
        };

        @Override
        protected View onCreateDialogView(final Activity activity) {
            // The layout must provide the animator and the list; showGoals switches the animator
            // to child 1 for results and child 2 for an empty list.
            @SuppressLint("InflateParams") final View dialogView = activity.getLayoutInflater().inflate(R.layout.ga_dialog_goal_list, null);
            animator = (ViewAnimator) dialogView.findViewById(R.id.animator);
            listView = (AbsListView) dialogView.findViewById(android.R.id.list);
            listView.setOnItemClickListener(itemClickListener);
            return dialogView;
        }

        /**
         * Cancelling on dismiss means AsyncTask calls onCancelled rather than onPostExecute, so a
         * late result does not touch the closed dialog.
         */
        @Override
        protected void onDialogDismiss() {
            super.onDialogDismiss();
            cancelGoalsTask();
        }

        @Override
        protected CharSequence createDialogButtonNegative(final Context context) {
            return context.getText(R.string.cancel);
        }

        /**
         * Every show cancels any earlier load and starts a fresh one, so reopening the dialog
         * always refetches the goals.
         */
        @Override
        protected void onDialogShow(final DialogInterface dialog) {
            super.onDialogShow(dialog);

            cancelGoalsTask();
            startGoalsTask();

            trackScreen("Widget Settings Google Analytics Goals");
        }

        private void cancelGoalsTask() {
            // Finished tasks are left alone; cancel(true) may interrupt the network call in
            // progress.
            if (goalsTask != null && goalsTask.getStatus() != AsyncTask.Status.FINISHED) {
                goalsTask.cancel(true);
            }
        }

        private void startGoalsTask() {
            goalsTask = new GoalsLoadTask(accountSummary);
            // Runs on the shared thread pool so the load does not queue behind other serial
            // AsyncTasks.
            goalsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Runs on the background thread. A validation error is rethrown so doInBackground returns
         * it as the task result. After a refresh, the session receives the new access token with
         * the unchanged refresh token. The service is built once per dialog instance.
         */
        private void initService() throws Exception {

            if (service == null) {
                // Get valid access token and refresh if needed
                final OAuth2TokenValidator.ValidationResult result = OAuth2TokenValidator.validateAndRefresh(getContext(),
                        GoogleOAuth.AUTH_V2_URI, clientId, clientSecret, new OAuth2Token(accessToken, refreshToken));
                final Exception error = result.getError();
                if (error != null) {
                    throw error;
                }
                if (result.isRefreshed()) {
                    final OAuth2Token refreshedToken = (OAuth2Token) result.getToken();
                    accessToken = refreshedToken.getAccessToken();

                    if (session != null) {
                        session.updateTokens(accessToken, refreshToken);
                    }
                }
                // The root URL can be overridden with the system property
                // "jalvazo.googleapis.url"; otherwise the library default is used.
                service = new Analytics.Builder(new com.google.api.client.http.javanet.NetHttpTransport(), com.google.api.client.json.gson.GsonFactory.getDefaultInstance(),
                        new AccessTokenCredential(accessToken))
                        .setRootUrl(System.getProperty("jalvazo.googleapis.url", Analytics.DEFAULT_ROOT_URL)).setApplicationName(getContext().getString(R.string.app_name)).build();
            }
        }

        /**
         * Guards UI updates after the dialog view has left the window.
         */
        private boolean isAttached() {
            return animator != null && animator.isAttachedToWindow();
        }

        /**
         * 403 shows the no-access dialog instead of a toast. Other JSON API errors show the
         * server's message, and other HTTP errors show the generic server error. Anything else,
         * including token validation failures, shows the fetch error. For example, the synthetic
         * 400 for an incomplete summary is not a JSON error, so it shows ga_goal_server_error.
         */
        void handleError(final Exception e) {
            if (!isAttached()) {
                return;
            }
            final CharSequence errorMessage;
            if (e instanceof GoogleJsonResponseException) {
                final GoogleJsonResponseException responseException = (GoogleJsonResponseException) e;
                if (responseException.getStatusCode() == 403) {
                    showNoAccessDialog();
                    dismiss();
                    return;
                }
                final GoogleJsonError errorDetails = responseException.getDetails();
                errorMessage = errorDetails != null
                        ? errorDetails.getMessage()
                        : getContext().getText(R.string.ga_goal_server_error);
            } else if (e instanceof HttpResponseException) {
                errorMessage = getContext().getText(R.string.ga_goal_server_error);
            } else {
                errorMessage = getContext().getText(R.string.ga_goal_fetch_error);
            }
            ToastHelper.getInstance().showText(getContext(), errorMessage, Toast.LENGTH_LONG);
            dismiss();
        }

        private void showNoAccessDialog() {
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(getContext())
                    .setMessage(R.string.ga_goal_no_access)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }

        private void trackScreen(final String screenName) {
            final Tracker tracker = ((App) getContext().getApplication()).getTracker();
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        /**
         * Reuses the adapter across loads; an empty list, such as a view with no goals, shows the
         * empty child.
         */
        void showGoals(final List<GoalItem> goalItems) {
            if (goalAdapter == null) {
                goalAdapter = new GoalAdapter(getContext(), goalItems);
            } else {
                goalAdapter.setItems(goalItems);
            }
            listView.setAdapter(goalAdapter);
            ViewUtils.setDisplayedChildIfChanged(animator, goalAdapter.isEmpty() ? 2 : 1);
        }

        /**
         * Either the single "all goals" entry, where goal is null, or a wrapper for one API goal.
         */
        private static final class GoalItem {

            private final Goal goal;
            private final boolean allGoals;

            GoalItem() {
                this.goal = null;
                this.allGoals = true;
            }

            GoalItem(final Goal goal) {
                this.goal = goal;
                this.allGoals = false;
            }

            public void bindView(final TextView textView) {
                if (allGoals) {
                    textView.setText(R.string.ga_goal_track_all_goals);
                } else {
                    textView.setText(goal.getName());
                }
            }
        }

        private static final class GoalAdapter extends ObjectListAdapter {
            GoalAdapter(final Context context, final List<GoalItem> items) {
                super(context, items);
            }

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                // Recycles convertView when given and inflates a new row otherwise.
                final View view = convertView == null
                        ? getInflater().inflate(R.layout.ga_listitem_goal, parent, false)
                        : convertView;
                final TextView textView = (TextView) view.findViewById(android.R.id.text1);
                final GoalItem goalItem = (GoalItem) getItem(position);
                goalItem.bindView(textView);
                return view;
            }
        }

        /**
         * Returns either an Exception or a List of GoalItem, never throwing, and onPostExecute
         * dispatches on which one it got.
         */
        private final class GoalsLoadTask extends AsyncTask<Void, Void, Object> {

            private final String taskName;
            private final GAAccountSummarySetting accountSummary;

            GoalsLoadTask(final GAAccountSummarySetting accountSummary) {
                taskName = "GetGoalsTask";
                this.accountSummary = accountSummary;
            }

            @Override
            protected Object doInBackground(final Void... params) {
                Thread.currentThread().setName(taskName);

                final String accountSummaryId = accountSummary.getAccountSummaryId();
                final String webPropertySummaryId = accountSummary.getWebPropertySummaryId();
                final String profileSummaryId = accountSummary.getProfileSummaryId();
                // Any missing id skips the network call and returns a synthetic 400
                // HttpResponseException.
                if (TextUtils.isEmpty(accountSummaryId) || TextUtils.isEmpty(webPropertySummaryId) || TextUtils.isEmpty(profileSummaryId)) {
                    return new HttpResponseException.Builder(400, "Invalid or incomplete GAAccountSummarySetting", new HttpHeaders()).build();
                }

                Goals goals;
                try {
                    initService();

                    goals = service
                            .management()
                            .goals()
                            .list(accountSummaryId, webPropertySummaryId, profileSummaryId)
                            .execute();
                } catch (Exception e) {
                    return e;
                }

                final List<Goal> responseItems = goals.getItems();
                // One extra slot is reserved for the all-goals row. For example, 3 goals give 4
                // items with "all" first, while null or empty items give an empty list.
                final List<GoalItem> goalItems = new ArrayList<>(responseItems != null ? responseItems.size() + 1 : 0);
                if (responseItems != null && !responseItems.isEmpty()) {
                    goalItems.add(new GoalItem()); // all goals
                    for (int i = 0; i < responseItems.size(); i++) {
                        final Goal goal = responseItems.get(i);
                        goalItems.add(new GoalItem(goal));
                    }
                }
                return goalItems;
            }

            @Override
            protected void onPostExecute(final Object result) {
                // getContext() is the Activity here; results are dropped if it is finishing or the
                // dialog view is detached.
                if (getContext().isFinishing() || !isAttached()) {
                    return;
                }

                if (result instanceof Exception) {
                    handleError((Exception) result);
                } else if (result instanceof List) {
                    showGoals((List<GoalItem>) result);
                }
            }
        }
    }
}
