/*
 * Guides the user from a list of support topics to a support email that carries device information
 * and log files. The helper, attached to an Activity, turns a cursor into topic items followed by
 * a separator and a not-listed entry. It then opens a list dialog when a checked user topic
 * exists, or else a fragment that first looks up the default device's name. Every dialog fragment
 * here derives from TopicDialogFragment, whose onTopicChosen either shows a confirmation dialog or
 * starts a background task that downloads the device log archive, writes a device report and hands
 * the result to SupportUtils.sendSupportEmail. Topics travel between fragments as Parcelable items
 * inside argument Bundles, and a pending topic is kept in instance state so an interrupted fetch
 * restarts in onStart.
 */
package com.solnenix.jalvazo.helpers;

import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import com.google.common.io.Closer;
import settings.AppSettings;
import locale.LocaleProvider;
import app.util.ByteFormatter;
import app.util.CollectionUtils;
import app.util.DialogUtils;
import util.Logger;
import util.NullChecks;
import app.util.SupportUtils;
import app.util.SupportUtils.LogAttachment;
import app.util.SupportUtils.SupportPayload;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.solnenix.jalvazo.App;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.client.ApiClientFactory;
import com.solnenix.jalvazo.client.AuthorizationHeaders;
import com.solnenix.jalvazo.client.JalvaZo;
import com.solnenix.jalvazo.client.NoContentException;
import com.solnenix.jalvazo.client.RequestResult;
import com.solnenix.jalvazo.client.RequestTimeout;
import com.solnenix.jalvazo.content.AttachableHelper;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoInfo;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.ui.widget.ObjectListAdapter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Attached helper that owns the topic list and the Activity used to open dialogs.
 * setTopicsFromCursor must be called before showTopicPicker or setConfirmationAndShow; otherwise
 * showTopicDialog finds topics null and shows nothing.
 */
public final class SupportHelper extends AttachableHelper {

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while attached;
     * showTopicDialog checks it before use.
     */
    @Nullable
    private Activity activity;
    /**
     * Built by buildTopicList and null until setTopicsFromCursor runs. Once set it holds at least
     * two items, because a separator and a not-listed entry are appended to every list.
     */
    @Nullable
    private List<TopicDisplayable> topics;
    /**
     * Passed to each dialog fragment as an argument; true makes a chosen topic go through
     * TopicConfirmFragment before any fetch.
     */
    private boolean askForConfirmation;

    /**
     * Reads every cursor row into a user-topic item, then appends a separator and a not-listed
     * entry. Example: a cursor with three rows yields five items with the user topics first, while
     * a null cursor yields just the separator and the not-listed entry.
     */
    private List<TopicDisplayable> buildTopicList(@Nullable Cursor cursor) {
        final List<TopicDisplayable> topicList =
                new ArrayList<>(cursor != null ? cursor.getCount() + 1 : 1);
        // moveToFirst resets the position so rows read elsewhere are not skipped; on an empty
        // cursor isAfterLast is true at once and the loop adds nothing.
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each row is read by the cursor constructor, which takes column 0 as id, column 1
                // as name and column 2 as the checked flag.
                topicList.add(new TopicDisplayable(TopicDisplayable.ITEM_TYPE_USER_TOPIC, cursor));
                cursor.moveToNext();
            }
        }
        // These two trailing entries are always added, so the list is never empty.
        topicList.add(TopicDisplayable.createSeparator());
        topicList.add(TopicDisplayable.createNotListedItem());
        return topicList;
    }

    /**
     * Picks which dialog opens by scanning for the first user topic whose checked flag is set. If
     * one exists and the list has more than one item, the whole list is shown in
     * MultiTopicDialogFragment. Without a checked user topic, DeviceChoiceDialogFragment first
     * looks up the default device and then shows the list. Example: a cursor with one unchecked
     * row gives three items and no match, so the device choice path runs. Nothing happens if the
     * helper is detached, the Activity is finishing or topics was never set.
     */
    private void showTopicDialog() {
        if (activity != null && !activity.isFinishing() && topics != null) {
            final int size = topics.size();
            for (int i = 0; i < size; i++) {
                TopicDisplayable topic = topics.get(i);
                // Separator, not-listed and device items are skipped; only the checked flag read
                // from the cursor's third column counts here.
                if (topic.type == TopicDisplayable.ITEM_TYPE_USER_TOPIC && topic.checked) {
                    // Example: one checked row gives [topic, separator, not listed], size 3, so
                    // the multi-topic list opens.
                    if (size > 1) {
                        MultiTopicDialogFragment.showTopicList(activity, topics, askForConfirmation);
                    } else {
                        TopicDialogFragment.showTopicDialog(activity, topics.get(0), askForConfirmation);
                    }
                    // Returning here keeps the device choice below from opening as well.
                    return;
                }
            }
            // Either there were no topics, or no checked topic was found
            DeviceChoiceDialogFragment.showDeviceChoice(activity, topics, askForConfirmation);
        }
    }

    /**
     * Drops the Activity reference so later calls to showTopicDialog do nothing instead of using a
     * detached Activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    /**
     * Requires the host context to be an Activity, because dialog fragments are shown through its
     * fragment manager.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            throw new RuntimeException("Must be attached to Activity");
        }
    }

    /**
     * Replaces any previous topic list; passing null still yields the separator and not-listed
     * entries.
     */
    public void setTopicsFromCursor(@Nullable Cursor cursor) {
        topics = buildTopicList(cursor);
    }

    /**
     * Entry point that always asks for confirmation before fetching.
     */
    public void showTopicPicker() {
        setConfirmationAndShow(true);
    }

    /**
     * Stores the flag before showTopicDialog reads it, so the choice applies to the dialog it
     * opens.
     */
    public void setConfirmationAndShow(boolean askForConfirmation) {
        this.askForConfirmation = askForConfirmation;
        showTopicDialog();
    }

    /**
     * Parcelable row model shared by the list adapter and the fragments. Its type decides both the
     * row layout and how onTopicChosen reacts; id, name and checked come from a cursor row only
     * for user topics.
     */
    private static final class TopicDisplayable implements Parcelable {

        /**
         * The four type values 0 to 3 double as adapter view types, so they must stay within the
         * range given by TopicAdapter.getViewTypeCount.
         */
        private static final int ITEM_TYPE_DEVICE = 0;
        private static final int ITEM_TYPE_USER_TOPIC = 1;
        private static final int ITEM_TYPE_SEPARATOR = 2;
        private static final int ITEM_TYPE_NOT_LISTED = 3;

        /**
         * Required by the Parcelable contract so Bundles can rebuild items; it delegates to the
         * Parcel constructor.
         */
        public static final Creator<TopicDisplayable> CREATOR =
                new Creator<TopicDisplayable>() {
                    @Override
                    public TopicDisplayable createFromParcel(Parcel source) {
                        return new TopicDisplayable(source);
                    }

                    @Override
                    public TopicDisplayable[] newArray(int size) {
                        return new TopicDisplayable[size];
                    }
                };

        /**
         * One of the ITEM_TYPE constants; it is final, so an item's role never changes after
         * creation.
         */
        public final int type;
        public final long id;
        @Nullable
        public final String name;
        public final boolean checked;

        /**
         * Used for items not backed by a cursor; the id is fixed at -1.
         */
        TopicDisplayable(int type, @Nullable String name, boolean checked) {
            this.type = type;
            this.name = name;
            this.checked = checked;
            this.id = -1;
        }

        /**
         * The two-argument call resolves to the private (int, Cursor) constructor with a null
         * cursor, giving id -1, no name and checked false; createNotListedItem works the same way.
         */
        static TopicDisplayable createSeparator() {
            return new TopicDisplayable(ITEM_TYPE_SEPARATOR, null);
        }

        /**
         * Device items are marked checked so the adapter shows them with the checked icon; their
         * id stays -1, so doInBackground does no database lookup for them.
         */
        static TopicDisplayable createDeviceItem(@Nullable String deviceName) {
            return new TopicDisplayable(ITEM_TYPE_DEVICE, deviceName, true);
        }

        static TopicDisplayable createNotListedItem() {
            return new TopicDisplayable(ITEM_TYPE_NOT_LISTED, null);
        }

        /**
         * Get the ID of the topic.
         *
         * @return The unique ID or -1 if the type is not {@link #ITEM_TYPE_USER_TOPIC}.
         */
        public long getId() {
            if (type == ITEM_TYPE_USER_TOPIC) {
                return id;
            } else {
                return -1;
            }
        }

        /**
         * Reads the current cursor row, so the caller must have positioned the cursor on a valid
         * row. A null cursor produces an empty item with id -1.
         */
        private TopicDisplayable(int type, @Nullable Cursor cursor) {
            this.type = type;
            if (cursor != null) {
                // Column order is fixed: 0 is the id, 1 the name, and 2 an integer flag where any
                // non-zero value means checked.
                this.id = cursor.getLong(0);
                this.name = cursor.getString(1);
                this.checked = cursor.getInt(2) != 0;
            } else {
                this.id = -1;
                this.name = null;
                this.checked = false;
            }
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them (type, id, name, then
         * checked as an int); changing one side alone would shift every later field.
         */
        private TopicDisplayable(Parcel in) {
            this.type = in.readInt();
            this.id = in.readLong();
            this.name = in.readString();
            this.checked = in.readInt() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The boolean is written as 1 or 0 because it is read back with readInt() != 0.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(type);
            dest.writeLong(id);
            dest.writeString(name);
            dest.writeInt(checked ? 1 : 0);
        }
    }

    /**
     * Base dialog fragment holding the shared flow: it reacts to a chosen topic by confirming or
     * fetching, runs FetchDeviceInfoTask and keeps the pending topic across instance state. When
     * shown directly it carries only EXTRA_CHOSEN_TOPIC and acts on it in onCreate; the subclasses
     * add the list, device-choice and confirmation dialogs.
     */
    public static class TopicDialogFragment extends DialogFragment {

        /**
         * Every fragment in this flow is shown under this same tag.
         */
        static final String TAG_DIALOG_FRAGMENT = "TAG_DIALOG_FRAGMENT";
        static final String EXTRA_TOPIC_LIST = "EXTRA_TOPIC_LIST";
        private static final String EXTRA_CHOSEN_TOPIC = "EXTRA_CHOSEN_TOPIC";
        static final String EXTRA_ASK_FOR_CONFIRMATION = "EXTRA_ASK_FOR_CONFIRMATION";
        private static final String STATE_FETCHING_DEVICE_INFO_TOPIC =
                "STATE_FETCHING_DEVICE_INFO_TOPIC";

        /**
         * The topic whose device information is being fetched. It is set when a fetch starts,
         * cleared in onPostExecute and saved in onSaveInstanceState, so onStart can restart a
         * fetch that was cut off.
         */
        private TopicDisplayable pendingTopic;

        /**
         * Created lazily by FetchDeviceInfoTask.onPreExecute and reused by later fetches in the
         * same fragment.
         */
        @Nullable
        ProgressDialog progressDialog;

        /**
         * fetchDeviceInfo cancels any previous unfinished task before replacing this reference.
         */
        @Nullable
        private FetchDeviceInfoTask fetchTask;
        private boolean askForConfirmation;

        /**
         * Shows a fragment for one topic that is already chosen; onCreate acts on it at once, so
         * no list is displayed.
         */
        static void showTopicDialog(
                @NonNull Activity activity, @NonNull TopicDisplayable topic,
                boolean askForConfirmation) {
            final Bundle args = new Bundle();
            args.putParcelable(EXTRA_CHOSEN_TOPIC, topic);
            args.putBoolean(EXTRA_ASK_FOR_CONFIRMATION, askForConfirmation);
            final TopicDialogFragment fragment = new TopicDialogFragment();
            fragment.setArguments(args);
            fragment.show(activity.getFragmentManager(), TAG_DIALOG_FRAGMENT);
        }

        protected final boolean isAskForConfirmation() {
            return askForConfirmation;
        }

        /**
         * cancel(true) may interrupt the worker thread, and a finished task is left alone. The
         * task checks isCancelled while downloading and deletes the partial log file once
         * cancelled.
         */
        protected final void cancelFetch() {
            if (fetchTask != null && fetchTask.getStatus() != AsyncTask.Status.FINISHED) {
                fetchTask.cancel(true);
            }
        }

        /**
         * Used for choices that lead to no device data, such as the separator, the not-listed
         * entry or a declined confirmation. It calls sendSupportEmail with a null payload and
         * closes this fragment; without an Activity nothing happens and the fragment stays open.
         */
        protected final void showFailureAndDismiss() {
            final Activity activity = getActivity();
            if (activity != null) {
                SupportUtils.sendSupportEmail(activity, null);
                dismiss();
            }
        }

        /**
         * Starts the background gathering for a topic. It returns quietly when there is no live
         * Activity, no App instance or no signed-in account, and in that case pendingTopic is left
         * unchanged.
         */
        protected final void fetchDeviceInfo(TopicDisplayable topic) {
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            final App application = (App) activity.getApplication();
            if (application == null) {
                return;
            }
            final AccountVO account = application.getAccount();
            if (account == null) {
                return;
            }
            // Cancels any older task before a new one starts, whether the call comes from onStart
            // or from a second choice.
            cancelFetch();
            // Recorded before execution so that a stop and restart between here and onPostExecute
            // repeats the fetch.
            pendingTopic = topic;
            fetchTask = new FetchDeviceInfoTask(account, topic);
            fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Opens TopicConfirmFragment with the topic and closes this fragment; skipped when the
         * Activity is gone or finishing.
         */
        private void showConfirmation(TopicDisplayable topic) {
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                TopicConfirmFragment.showTopicConfirmation(activity, topic);
                dismiss();
            }
        }

        /**
         * Device and user topics lead to device data, either through confirmation or directly; the
         * separator and not-listed entries fall to the default branch.
         */
        protected final void onTopicChosen(@NonNull TopicDisplayable topic) {
            switch (topic.type) {
                case TopicDisplayable.ITEM_TYPE_DEVICE:
                case TopicDisplayable.ITEM_TYPE_USER_TOPIC: {
                    if (askForConfirmation) {
                        showConfirmation(topic);
                    } else {
                        fetchDeviceInfo(topic);
                    }
                    break;
                }
                default: {
                    showFailureAndDismiss();
                    break;
                }
            }
        }

        /**
         * Reads the confirmation flag, which defaults to true when absent, and for a fragment
         * opened through showTopicDialog acts on the chosen topic right away. The saved pending
         * topic is restored after that call, so it overwrites any topic the call set.
         */
        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                askForConfirmation =
                        args.getBoolean(EXTRA_ASK_FOR_CONFIRMATION, true);
                if (args.containsKey(EXTRA_CHOSEN_TOPIC)) {
                    TopicDisplayable topic = args.getParcelable(EXTRA_CHOSEN_TOPIC);
                    if (topic != null) {
                        onTopicChosen(topic);
                    }
                }
            }
            // Set only when the fragment is recreated; a null saved value clears the pending
            // topic.
            if (savedInstanceState != null) {
                pendingTopic = savedInstanceState.getParcelable(STATE_FETCHING_DEVICE_INFO_TOPIC);
            }
        }

        /**
         * Saves the pending topic, which is null once a fetch has completed.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putParcelable(STATE_FETCHING_DEVICE_INFO_TOPIC, pendingTopic);
        }

        /**
         * Restarts an unfinished fetch after recreation or a return from the background;
         * fetchDeviceInfo cancels any running task first.
         */
        @Override
        public void onStart() {
            super.onStart();
            if (pendingTopic != null) {
                fetchDeviceInfo(pendingTopic);
            }
        }

        /**
         * Cancels the running fetch and hides its progress but leaves pendingTopic set, so onStart
         * starts the fetch again.
         */
        @Override
        public void onStop() {
            super.onStop();
            cancelFetch();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * Gathers everything for the support email off the main thread: device information, the
         * log archive and, when storage is allowed, a capture of the system log, followed by a
         * report file. As an inner class it uses the fragment's progress dialog and Activity and
         * clears pendingTopic when done.
         */
        private final class FetchDeviceInfoTask
                extends AsyncTask<Void, Void, SupportPayload> {

            private final String tag = "FetchDeviceInfoTask";
            /**
             * Both file names are fixed and live in the app's private files directory, so each
             * fetch overwrites the previous copies.
             */
            private final String logsFileName = "jalvazo_logs.tar";
            private final String infoFileName = "info.txt";
            private final AccountVO account;
            private final TopicDisplayable topic;

            FetchDeviceInfoTask(@NonNull AccountVO account, @NonNull TopicDisplayable topic) {
                this.account = account;
                this.topic = topic;
            }

            /**
             * Writes the device report to the private info file and returns its name, or null when
             * free space is under 10 KiB or writing throws. Example: 8,192 bytes free is below 10
             * * 1024 = 10,240, so a warning is logged and null is returned.
             */
            @Nullable
            private String createInfoFile(
                    @NonNull Context context, @Nullable DeviceVO device,
                    @Nullable DeviceInfo deviceInfo,
                    @NonNull LogAttachment attachment) {
                PrintWriter writer = null;
                try {
                    final long freeSpace = context.getFilesDir().getFreeSpace();
                    if (freeSpace < 10 * 1024) {
                        Logger.warn(tag, String.format(Locale.US,
                                "Files dir has not enough space for downloading logs file."
                                        + " Free space: %s, log file size: %s",
                                ByteFormatter.humanReadableByteCount(freeSpace, false, true),
                                ByteFormatter.humanReadableByteCount(10 * 1024, false, true)));
                        return null;
                    }
                    // MODE_PRIVATE replaces any report left by an earlier fetch.
                    writer = new PrintWriter(context.openFileOutput(infoFileName, Context.MODE_PRIVATE));
                    SupportUtils.writeDeviceReport(context, writer, device, deviceInfo, attachment);
                    writer.flush();
                    writer.close();
                    // Reached only after the writer is flushed and closed; the finally block also
                    // closes it when an exception is thrown before this line.
                    return infoFileName;
                } catch (IOException e) {
                    Logger.error(tag, "createInfoFile() Closer threw", e);
                } finally {
                    if (writer != null) {
                        writer.close();
                    }
                }
                return null;
            }

            /**
             * Downloads the log archive from the device, or from the default host when no device
             * is known, into the private files directory and wraps the outcome in a LogAttachment.
             * Each path returns an attachment holding either file names or an error with a
             * message. Streams go through a Closer, and the response is disconnected in finally
             * whatever the outcome.
             */
            @NonNull
            private LogAttachment getLogsFile(@NonNull Activity activity,
                                              @Nullable DeviceVO device,
                                              @NonNull AccountVO account) {
                HttpResponse response = null;
                Closer closer = Closer.create();
                // The default host is used when there is no device; whether a device is known is
                // also passed to buildUrl as its third argument.
                final String host =
                        device != null ? device.host : JalvaZo.getDefaultHost();
                final String path = JalvaZo.getApiBasePath().concat("/log");
                final String url = JalvaZo.buildUrl(host, path, (device != null));
                try {
                    // A known device uses the plain request factory and the default host uses the
                    // default one; both come from the same ApiClientFactory instance.
                    final HttpRequestFactory requestFactory;
                    final ApiClientFactory clientFactory = ApiClientFactory.getInstance(activity);
                    if (device != null) {
                        requestFactory = clientFactory.getPlainRequestFactory();
                    } else {
                        requestFactory = clientFactory.getDefaultRequestFactory();
                    }
                    final GenericUrl httpUrl = new GenericUrl(url);
                    final HttpRequest request =
                            requestFactory.buildGetRequest(httpUrl);
                    AuthorizationHeaders.addAuthorization(request, account);
                    // The connect timeout is the default one, while reading uses the long timeout
                    // because the body is a whole archive.
                    request.setConnectTimeout(RequestTimeout.JALVAZO_DEFAULT.timeout);
                    request.setReadTimeout(RequestTimeout.JALVAZO_LONG.timeout);
                    response = request.execute();
                    int statusCode = response.getStatusCode();
                    // Any status other than 200 becomes an error attachment holding an
                    // HttpResponseException, which doInBackground checks for 401 to decide on a
                    // retry.
                    if (statusCode != HttpURLConnection.HTTP_OK) {
                        Logger.warn(tag, "getLogsFile() status not OK: " + statusCode);
                        return LogAttachment.ofError(
                                new HttpResponseException(response),
                                "request response not OK: " + statusCode);
                    }
                    // Checked before touching the disk, so a cancelled task does not start writing
                    // the archive.
                    if (isCancelled()) {
                        return LogAttachment.ofError(null,
                                "request canceled");
                    }
                    OutputStream outputStream;
                    InputStream inputStream;
                    // The free-space check runs only when the server sends a positive
                    // Content-Length; with no header, or zero, the download goes ahead unchecked.
                    // Example: a 3 MB archive with 1 MB free returns an error attachment before
                    // any bytes are read.
                    Long contentLength = response.getHeaders().getContentLength();
                    if (contentLength != null && contentLength > 0) {
                        long freeSpace = activity.getFilesDir().getFreeSpace();
                        if (freeSpace < contentLength) {
                            String errorMsg =
                                    String.format(LocaleProvider.getLocale(),
                                            "Files dir has not enough space for downloading JalvaZo logs file."
                                                    + " Free space: %s, log file size: %s",
                                            ByteFormatter.humanReadableByteCount(freeSpace, false, true),
                                            ByteFormatter.humanReadableByteCount(contentLength, false, true));
                            Logger.warn(tag, errorMsg);
                            return LogAttachment.ofError(null, errorMsg);
                        }
                    }
                    // Registering both streams with the Closer lets the finally block close them
                    // on every exit, including the early return inside the copy loop.
                    inputStream = closer.register(
                            response.getContent());
                    outputStream = NullChecks.requireNonNull(
                            closer.register(
                                    activity.openFileOutput(logsFileName, Context.MODE_PRIVATE)));
                    // Copies in 4 KiB chunks, and read returns -1 only at the end of the stream.
                    // Cancellation is checked after each successful read, so a cancelled task
                    // stops at the next chunk.
                    final byte[] bytes = new byte[4096];
                    while (true) {
                        int read = inputStream.read(bytes, 0, bytes.length);
                        if (read == -1) {
                            break;
                        }
                        if (isCancelled()) {
                            return LogAttachment.ofError(null,
                                    "request canceled");
                        }
                        outputStream.write(bytes, 0, read);
                    }
                    outputStream.flush();
                    outputStream.close();
                    // The written file is checked again so that a missing or empty download is
                    // reported as NoContentException instead of being attached.
                    File file = new File(activity.getFilesDir(), logsFileName);
                    if (!file.exists()) {
                        Logger.warn(tag, "getLogsFile() result file does not exist");
                        return LogAttachment.ofError(
                                new NoContentException(),
                                "result file does not exist");
                    }
                    // An empty archive is deleted so that no zero-length file is left behind.
                    if (file.length() == 0) {
                        Logger.warn(tag, "getLogsFile() result file is empty");
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                        return LogAttachment.ofError(
                                new NoContentException(),
                                "result file is empty");
                    }
                    // The system log capture is added only when the storage setting allows it.
                    if (canStoreFiles(activity)) {
                        // need to return the .tar file along with the file containing logs created from Android
                        return LogAttachment.ofPaths(logsFileName, createAndroidLogFile());
                    }
                    return LogAttachment.ofPaths(logsFileName, null);
                } catch (final IOException | CertificateException e) {
                    Logger.exception(tag, e);
                    if (canStoreFiles(activity)) {
                        // need to return the file containing logs created from Android for failed log requests
                        return LogAttachment.ofPaths(null, createAndroidLogFile());
                    }
                    return LogAttachment.ofError(e, e.toString());
                } finally {
                    // Runs on every exit. Close and disconnect failures are only logged, so they
                    // never replace the attachment being returned.
                    try {
                        closer.close();
                    } catch (final IOException e) {
                        Logger.error(tag, "getLogsFile() Closer threw", e);
                    }
                    if (response != null) {
                        try {
                            response.disconnect();
                        } catch (final IOException e) {
                            Logger.error(tag, "getLogsFile() disconnect() threw", e);
                        }
                    }
                    // A cancelled download may have left a partial archive, so it is removed;
                    // deleteFile just returns false if the file was never written.
                    if (isCancelled()) {
                        activity.deleteFile(logsFileName);
                    }
                }
            }

            /**
             * Captures the system log through a shell, so the pipe and redirection in the command
             * string work, and waits for the command to finish before returning. It returns only
             * the file name, matching the relative names used for the other attachments. Failures
             * are printed and the name is still returned, so the file may be missing or empty.
             */
            private String createAndroidLogFile() {

                // The millisecond timestamp keeps each capture in its own file instead of
                // overwriting the last one.
                String fileName = "androidLogs" + System.currentTimeMillis() + ".txt";
                File outputFile = new File(getActivity().getFilesDir(), fileName);

                try {
                    // Creating the FileWriter creates or truncates the output file before the
                    // shell redirects into it.
                    FileWriter fileWriter = new FileWriter(outputFile);
                    String cmd = "logcat -d | grep com.solnenix.jalvazo > " + outputFile.getAbsolutePath();
                    Runtime.getRuntime().exec(new String[]{"sh", "-c", cmd}).waitFor();
                    fileWriter.flush();
                    fileWriter.close();

                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }

                return outputFile.getName();
            }

            /**
             * Reads the storage flag from AppSettings; it gates both places where getLogsFile adds
             * the system log capture.
             */
            private boolean canStoreFiles(Context context) {
                final AppSettings appSettings = AppSettings.getInstance(context);
                return appSettings.isStorageAllowed();
            }

            /**
             * Runs on a pool thread and returns null without an Activity, which onPostExecute
             * treats as nothing to send. User topics look up their device by id. Device items and
             * topics with a found device get device information and a log archive, and every run
             * that has an Activity ends by writing the report file.
             */
            @Override
            protected SupportPayload doInBackground(Void... params) {
                // Renames the pool thread so that log entries from this work are recognisable.
                Thread.currentThread().setName("FetchDeviceInfoTask");
                Activity activity = getActivity();
                if (activity == null) {
                    return null;
                }
                // Only user topics map to a stored device; for a device item, device stays null
                // and the default-device calls are used.
                DeviceVO device = null;
                if (topic.type == TopicDisplayable.ITEM_TYPE_USER_TOPIC) {
                    device = DeviceVO.getById(activity.getContentResolver(), topic.id);
                }
                RequestResult<DeviceInfo> deviceInfo = null;
                final SupportPayload payload = new SupportPayload();
                // A topic with no stored device that is not a device item skips both network
                // calls, so the payload gets only the report text.
                if (device != null || topic.type == TopicDisplayable.ITEM_TYPE_DEVICE) {
                    try {
                        if (device != null) {
                            deviceInfo = JalvaZo.Device.getDeviceInfo(
                                    activity.getApplicationContext(),
                                    ApiClientFactory.getInstance(activity).getPlainRequestFactory(),
                                    RequestTimeout.JALVAZO_DEFAULT, account, device, "info", "memory", "wifi", "bluetooth");
                        } else {
                            // The default device is queried first with an empty account; the check
                            // below repeats the request with the signed-in account only on a 401.
                            deviceInfo = JalvaZo.Device.getDefaultDeviceInfo(
                                    activity.getApplicationContext(),
                                    ApiClientFactory.getInstance(activity).getPlainRequestFactory(),
                                    RequestTimeout.JALVAZO_DEFAULT, AccountVO.getEmpty(), "info", "memory", "wifi", "bluetooth");
                            // If authentication failed, try to authenticate with account
                            if (deviceInfo != null
                                    && deviceInfo.exception instanceof HttpResponseException
                                    && ((HttpResponseException) deviceInfo.exception).getStatusCode()
                                    == HTTP_UNAUTHORIZED) {
                                deviceInfo = JalvaZo.Device.getDefaultDeviceInfo(
                                        activity.getApplicationContext(),
                                        ApiClientFactory.getInstance(activity).getPlainRequestFactory(),
                                        RequestTimeout.JALVAZO_DEFAULT, account, "info", "memory", "wifi", "bluetooth");
                            }
                        }
                    } catch (CertificateException e) {
                        // A certificate failure becomes an error result, so the code below treats
                        // it like any other failed request.
                        deviceInfo = new RequestResult<>(e);
                    }
                    // A null result is replaced with a NoContentException result, so deviceInfo is
                    // non-null from here on.
                    if (deviceInfo == null) {
                        deviceInfo = new RequestResult<>(new NoContentException());
                    }
                    if (deviceInfo.exception != null) {
                        Logger.warn(tag, "Get device info failed for online device, reason: "
                                + deviceInfo.exception);
                    }
                    // Logs for the default device are requested first with an empty account,
                    // mirroring the device info call; for a stored device the account is used from
                    // the start.
                    LogAttachment logsFile =
                            getLogsFile(activity, device,
                                    (device == null ? AccountVO.getEmpty() : account));
                    // Only a 401 carried as an HttpResponseException triggers one more request,
                    // this time with the signed-in account; other errors are kept as they are.
                    if (logsFile.getException() instanceof HttpResponseException
                            && ((HttpResponseException) logsFile.getException()).getStatusCode()
                            == HTTP_UNAUTHORIZED) {
                        logsFile = getLogsFile(activity, device, account);
                    }
                    payload.setAttachment(logsFile);
                }
                // The report is written even when no network call ran, in which case device and
                // info are null; its file name, or null, becomes the payload text.
                payload.setText(createInfoFile(activity, device, (deviceInfo != null ? deviceInfo.result : null), payload.getAttachment()));
                return payload;
            }

            /**
             * Runs on the main thread before doInBackground. The progress dialog is built once per
             * fragment and shown again for later fetches. Cancelling it dismisses the fragment,
             * which stops it, and onStop then cancels this task.
             */
            @Override
            protected void onPreExecute() {
                if (progressDialog == null) {
                    Context context = getActivity();
                    if (context != null) {
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage(context.getText(R.string.get_info_message));
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dismiss();
                            }
                        });
                    }
                }
                // Skipped when no Activity was available to build the dialog.
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            /**
             * Not called after cancellation. The progress dialog is hidden and pendingTopic is
             * cleared first, so onStart does not fetch again, even when payload is null and no
             * email is sent.
             */
            @Override
            protected void onPostExecute(SupportPayload payload) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                pendingTopic = null;
                if (payload != null) {
                    final Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    // Hands the payload to the email helper and closes this fragment; nothing is
                    // sent if the Activity is gone or finishing.
                    SupportUtils.sendSupportEmail(activity, payload);
                    dismiss();
                }
            }
        }
    }

    /**
     * Shows all topics in a TopicListDialog and passes the tapped item to onTopicChosen from the
     * base class.
     */
    public static final class MultiTopicDialogFragment extends TopicDialogFragment {

        /**
         * Copies the topics into an ArrayList, the list type Bundle stores Parcelable lists as.
         */
        static void showTopicList(
                @NonNull Activity activity, @NonNull List<TopicDisplayable> topics,
                boolean askForConfirmation) {
            final Bundle args = new Bundle();
            args.putParcelableArrayList(
                    EXTRA_TOPIC_LIST, CollectionUtils.toArrayList(topics));
            args.putBoolean(EXTRA_ASK_FOR_CONFIRMATION, askForConfirmation);
            final MultiTopicDialogFragment dialogFragment = new MultiTopicDialogFragment();
            dialogFragment.setArguments(args);
            dialogFragment.show(activity.getFragmentManager(), TAG_DIALOG_FRAGMENT);
        }

        /**
         * Missing arguments or a missing topic list fail fast. The base onCreate finds no
         * EXTRA_CHOSEN_TOPIC here, so nothing happens until the user taps a row.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = getArguments();
            if (args == null) {
                throw new RuntimeException("Must contain arguments with EXTRA_TOPIC_LIST");
            }
            final ArrayList<TopicDisplayable> topics = args.getParcelableArrayList(EXTRA_TOPIC_LIST);
            if (topics == null) {
                throw new IllegalArgumentException("EXTRA_TOPIC_LIST must not be null");
            }
            final TopicListDialog dialog = new TopicListDialog(getActivity(), topics);
            dialog.setListener(listener);
            return dialog;
        }

        /**
         * Created with the fragment, before onCreateDialog runs, so it is ready when handed to the
         * dialog.
         */
        private final TopicListDialog.TopicSelectListener listener = new TopicListDialog.TopicSelectListener() {
            @Override
            public void onTopicSelected(TopicDisplayable topic) {
                onTopicChosen(topic);
            }
        };
    }

    /**
     * Looks up the default device's name before showing topics. Without confirmation a found
     * device is chosen at once. With confirmation it is added as the first list item, and then the
     * list fragment or the single-topic fragment replaces this one.
     */
    public static final class DeviceChoiceDialogFragment extends TopicDialogFragment {

        /**
         * Separate from the base class's fetch task, which is private there; cancelFetch2 and
         * startFetch manage only this one.
         */
        @Nullable
        private DeviceNameFetchTask fetchTask;
        @Nullable
        private List<TopicDisplayable> topics;

        /**
         * Separate from the base progressDialog, which FetchDeviceInfoTask uses when this fragment
         * hosts a fetch.
         */
        @Nullable
        private ProgressDialog progressDialog2;

        /**
         * Same rule as cancelFetch, applied to the device-name task.
         */
        private void cancelFetch2() {
            if (fetchTask != null && fetchTask.getStatus() != AsyncTask.Status.FINISHED) {
                fetchTask.cancel(true);
            }
        }

        /**
         * Each call replaces the reference, so callers cancel the earlier task first.
         */
        private void startFetch() {
            fetchTask = new DeviceNameFetchTask();
            fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Fetches short info for the default device in the background and routes the result on the
         * main thread.
         */
        private final class DeviceNameFetchTask
                extends AsyncTask<Void, Void, RequestResult<DeviceInfoInfo>> {

            /**
             * Returns null when the fragment has no Activity or App, or when the request factories
             * throw a CertificateException; otherwise the request result comes back, errors
             * included.
             */
            @Nullable
            protected RequestResult<DeviceInfoInfo> fetchDeviceName(@NonNull Void... params) {
                Activity activity = getActivity();
                if (activity == null) {
                    return null;
                }
                App mApp = (App) activity.getApplication();
                if (mApp == null) {
                    return null;
                }
                // The first request uses an empty account; only a 401 response leads to a second
                // try with the signed-in account, and only if there is one.
                try {
                    RequestResult<DeviceInfoInfo> result =
                            JalvaZo.Device.getDefaultShortInfo(activity.getApplicationContext(),
                                    ApiClientFactory.getInstance(mApp).getDefaultRequestFactory(),
                                    AccountVO.getEmpty());
                    // If authentication failed, try to authenticate with account
                    if (result.exception instanceof HttpResponseException
                            && ((HttpResponseException) result.exception).getStatusCode() == HTTP_UNAUTHORIZED) {
                        final AccountVO account = mApp.getAccount();
                        if (account != null) {
                            result = JalvaZo.Device.getDefaultShortInfo(activity.getApplicationContext(),
                                    ApiClientFactory.getInstance(mApp).getDefaultRequestFactory(),
                                    account);
                        }
                    }
                    return result;
                } catch (CertificateException e) {
                    Logger.error("CheckForLocalJalvaZoSupportDialogFragment", "Failed creating HttpRequestFactories", e);
                    return null;
                }
            }

            /**
             * Ignored once the fragment is no longer added, and a null result closes this fragment
             * without showing topics. Example with confirmation: topics [separator, not listed]
             * plus a found device become [device, separator, not listed], so the multi-topic list
             * opens.
             */
            protected void onDeviceNameFetched(@Nullable RequestResult<DeviceInfoInfo> result) {
                if (isAdded()) {
                    DialogUtils.dismissSafely(progressDialog2);
                    if (result == null) {
                        dismiss();
                        return;
                    }
                    if (result.result != null) {
                        // Without confirmation the device item goes straight to onTopicChosen,
                        // which starts FetchDeviceInfoTask in this fragment. The fragment is not
                        // dismissed here because that task's onPostExecute dismisses it.
                        if (!isAskForConfirmation()) {
                            onTopicChosen(TopicDisplayable.createDeviceItem(result.result.getDeviceName()));
                            return;
                        } else {
                            // Inserted first so the device is the top row; this insert is why
                            // onCreate works on a private copy of the list.
                            topics.add(0, TopicDisplayable.createDeviceItem(result.result.getDeviceName()));
                        }
                    }
                    // When no device was found the list is shown unchanged, and a one-item list
                    // goes to the single-topic fragment. In both cases this fragment closes once
                    // the next one is shown.
                    if (topics.size() > 1) {
                        MultiTopicDialogFragment.showTopicList(getActivity(), topics, isAskForConfirmation());
                        dismiss();
                    } else {
                        TopicDialogFragment.showTopicDialog(getActivity(), topics.get(0), isAskForConfirmation());
                        dismiss();
                    }
                }
            }

            @Override
            protected RequestResult<DeviceInfoInfo> doInBackground(Void... params) {
                return fetchDeviceName(params);
            }

            /**
             * Shows a cancelable progress dialog. Cancelling it cancels the task and closes the
             * fragment, so onPostExecute is not called.
             */
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (!getActivity().isFinishing()) {
                    progressDialog2 = new ProgressDialog(getActivity());
                    progressDialog2.setMessage(getText(R.string.op_get_device_name));
                    progressDialog2.setCancelable(true);
                    progressDialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                            dismiss();
                        }
                    });
                    progressDialog2.show();
                }
            }

            /**
             * AsyncTask calls onCancelled instead of onPostExecute after cancellation, so the
             * progress dialog has to be hidden here.
             */
            @Override
            protected void onCancelled() {
                super.onCancelled();
                DialogUtils.dismissSafely(progressDialog2);
            }

            @Override
            protected void onPostExecute(RequestResult<DeviceInfoInfo> deviceInfoInfoRequestResult) {
                onDeviceNameFetched(deviceInfoInfoRequestResult);
            }
        }


        /**
         * Topics are passed as an ArrayList argument together with the confirmation flag, as in
         * the other fragments.
         */
        static void showDeviceChoice(
                @NonNull Activity activity, @NonNull List<TopicDisplayable> topics,
                boolean askForConfirmation) {
            final Bundle args = new Bundle();
            args.putBoolean(EXTRA_ASK_FOR_CONFIRMATION, askForConfirmation);
            args.putParcelableArrayList(
                    EXTRA_TOPIC_LIST, CollectionUtils.toArrayList(topics));
            final DeviceChoiceDialogFragment fragment = new DeviceChoiceDialogFragment();
            fragment.setArguments(args);
            fragment.show(activity.getFragmentManager(), TAG_DIALOG_FRAGMENT);
        }

        /**
         * Topics are required, and a missing list fails fast.
         */
        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final Bundle args = getArguments();
            if (args == null) {
                throw new IllegalArgumentException("args must not be null");
            }
            topics = args.getParcelableArrayList(EXTRA_TOPIC_LIST);
            if (topics == null) {
                throw new IllegalArgumentException("EXTRA_TOPIC_LIST must not be null");
            }
            // A private mutable copy, because onDeviceNameFetched inserts the device item at index
            // 0.
            topics = new ArrayList<>(topics);
        }

        /**
         * Uses the plain dialog from DialogFragment with no title; the visible feedback is the
         * progress dialog.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.setTitle(null);
            return dialog;
        }

        /**
         * Every start, including a return from the background, cancels any earlier lookup and
         * begins a new one.
         */
        @Override
        public void onStart() {
            super.onStart();
            cancelFetch2();
            startFetch();
        }

        /**
         * Stops the lookup and hides its progress; onStart starts it again.
         */
        @Override
        public void onStop() {
            super.onStop();
            cancelFetch2();
            if (progressDialog2 != null) {
                progressDialog2.dismiss();
            }
        }

    }

    /**
     * Alert dialog with a multi-line bold title, a list of topics and a cancel button; a tapped
     * row is reported to the listener and the dialog closes.
     */
    private static final class TopicListDialog extends AlertDialog {

        @Nullable
        private TopicSelectListener listener;

        TopicListDialog(@NonNull Context context, @NonNull List<TopicDisplayable> topics) {
            super(context);
            setCancelable(true);
            final TextView title = new TextView(context);
            // Padding values are in pixels, the unit setPadding takes.
            title.setPadding(64, 24, 64, 24);
            title.setSingleLine(false);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setText(R.string.choose_feedback_type);
            setCustomTitle(title);
            View view = createListView(context, topics);
            setView(view);
            // A null click listener leaves the negative button to simply close the dialog.
            setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
        }

        private View createListView(@NonNull Context context, @NonNull List<TopicDisplayable> topics) {
            // The layout must contain a list view with id android.R.id.list, which is cast to
            // AbsListView.
            View view = LayoutInflater.from(context).inflate(R.layout.topic_list, null, false);
            AbsListView listView = (AbsListView) view.findViewById(android.R.id.list);
            listView.setAdapter(new TopicAdapter(context, topics));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The listener is optional, and the dialog closes after any tap, separator and
                    // not-listed rows included.
                    if (listener != null) {
                        listener.onTopicSelected((TopicDisplayable) parent.getItemAtPosition(position));
                    }
                    dismiss();
                }
            });
            return view;
        }

        public void setListener(@Nullable TopicSelectListener listener) {
            this.listener = listener;
        }

        /**
         * Maps each item type to its own row view. The ITEM_TYPE value is used directly as the
         * view type, so convertView is reused only between rows of the same type.
         */
        private static final class TopicAdapter extends ObjectListAdapter {

            private final Drawable checkedIcon;
            private final Drawable uncheckedIcon;

            TopicAdapter(@NonNull Context context, @NonNull List<TopicDisplayable> topics) {
                super(context, topics);
                checkedIcon = ResourcesCompat.getDrawable(
                        context.getResources(), R.drawable.ic_white_check, context.getTheme());
                uncheckedIcon = ResourcesCompat.getDrawable(
                        context.getResources(), R.drawable.ic_white_uncheck, context.getTheme());
            }

            /**
             * One view type per ITEM_TYPE constant, 0 through 3.
             */
            @Override
            public int getViewTypeCount() {
                return 4;
            }

            /**
             * User topics report their database id, and every other row reports -1.
             */
            @Override
            public long getItemId(int position) {
                return ((TopicDisplayable) getItem(position)).getId();
            }

            /**
             * Declares the ids stable across data changes.
             */
            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public int getItemViewType(int position) {
                return ((TopicDisplayable) getItem(position)).type;
            }

            /**
             * Device and user topics share the checkable row; any other type throws because no
             * view exists for it.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                switch (getItemViewType(position)) {
                    case TopicDisplayable.ITEM_TYPE_DEVICE:
                    case TopicDisplayable.ITEM_TYPE_USER_TOPIC: {
                        return getTopicView(position, convertView, parent);
                    }
                    case TopicDisplayable.ITEM_TYPE_SEPARATOR: {
                        return getSeparatorView(position, convertView, parent);
                    }
                    case TopicDisplayable.ITEM_TYPE_NOT_LISTED: {
                        return getNotListedView(position, convertView, parent);
                    }
                }
                throw new IllegalArgumentException(
                        "Unexpected view type: " + getItemViewType(position));
            }

            /**
             * Binds the name and a trailing check icon; device items always show as checked
             * because they are created with checked true.
             */
            public View getTopicView(int position, @Nullable View convertView, ViewGroup parent) {
                final TextView view;
                if (convertView == null) {
                    view = (TextView) getInflater().inflate(
                            R.layout.topic_item_checked, parent, false);
                } else {
                    view = (TextView) convertView;
                }
                final TopicDisplayable item = (TopicDisplayable) getItem(position);
                view.setText(item.name);
                view.setCompoundDrawablesWithIntrinsicBounds(
                        null, null, item.checked ? checkedIcon : uncheckedIcon, null);
                return view;
            }

            /**
             * The separator has no data to bind, so a recycled view is returned as it is.
             */
            public View getSeparatorView(int position, @Nullable View convertView, ViewGroup parent) {
                if (convertView == null) {
                    return getInflater().inflate(
                            R.layout.topic_list_separator, parent, false);
                }
                return convertView;
            }

            /**
             * Uses the same layout as the topic rows, with fixed text.
             */
            public View getNotListedView(int position, @Nullable View convertView, ViewGroup parent) {
                final TextView view;
                if (convertView == null) {
                    view = (TextView) getInflater().inflate(
                            R.layout.topic_item_checked, parent, false);
                } else {
                    view = (TextView) convertView;
                }
                view.setText(R.string.topics_not_listed);
                // Clears compound drawables so this row never shows a check icon.
                view.setCompoundDrawables(null, null, null, null);
                return view;
            }
        }

        /**
         * Callback for a tapped row, implemented in MultiTopicDialogFragment.
         */
        interface TopicSelectListener {
            void onTopicSelected(TopicDisplayable topic);
        }
    }

    /**
     * Asks the user to confirm the topic: confirming starts the fetch in this fragment, and
     * declining sends the email without device data. It sets no confirmation flag, so the base
     * onCreate defaults it to true. It has no EXTRA_CHOSEN_TOPIC either, so nothing starts before
     * the user answers.
     */
    public static final class TopicConfirmFragment extends TopicDialogFragment {

        /**
         * The {@link Bundle} entry holding the topic to confirm.
         */
        private static final String EXTRA_TOPIC = "EXTRA_TOPIC";

        /**
         * Uses its own key instead of EXTRA_CHOSEN_TOPIC, which keeps the base onCreate from
         * acting on the topic at once.
         */
        static void showTopicConfirmation(@NonNull Activity activity, @NonNull TopicDisplayable topic) {
            final Bundle arguments = new Bundle();
            arguments.putParcelable(EXTRA_TOPIC, topic);
            final TopicConfirmFragment fragment = new TopicConfirmFragment();
            fragment.setArguments(arguments);
            fragment.show(activity.getFragmentManager(), TAG_DIALOG_FRAGMENT);
        }

        /**
         * The arguments and the topic are required, and missing ones fail fast.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = getArguments();
            if (args == null) {
                throw new IllegalArgumentException("Must have arguments with EXTRA_TOPIC");
            }
            final TopicDisplayable topic = args.getParcelable(EXTRA_TOPIC);
            if (topic == null) {
                throw new IllegalArgumentException("EXTRA_TOPIC argument must not be null");
            }
            final TopicConfirmDialog dialog = new TopicConfirmDialog(getActivity(), topic);
            dialog.setListener(listener);
            return dialog;
        }

        /**
         * Declining and confirming both reuse base-class steps, so this fragment hosts the fetch
         * and is dismissed by the task's onPostExecute.
         */
        private final TopicConfirmDialog.TopicConfirmListener listener =
                new TopicConfirmDialog.TopicConfirmListener() {
                    @Override
                    public void onDeclined() {
                        showFailureAndDismiss();
                    }

                    @Override
                    public void onConfirmed(TopicDisplayable topic) {
                        fetchDeviceInfo(topic);
                    }
                };
    }

    /**
     * Confirmation dialog whose positive and negative button clicks are forwarded to a
     * TopicConfirmListener.
     */
    private static final class TopicConfirmDialog
            extends AlertDialog
            implements DialogInterface.OnClickListener, DialogInterface.OnShowListener {

        private final TopicDisplayable topic;

        @Nullable
        private TopicConfirmListener listener;

        /**
         * The same object serves as click listener and show listener; onShow later replaces the
         * button handlers.
         */
        TopicConfirmDialog(Context context, @NonNull TopicDisplayable topic) {
            super(context);
            this.topic = topic;
            setCancelable(true);
            setMessage(context.getText(R.string.generic_device));
            setButton(BUTTON_POSITIVE, context.getText(R.string.pick_device), this);
            setButton(BUTTON_NEGATIVE, context.getText(R.string.no), this);
            setOnShowListener(this);
        }

        public void setListener(@Nullable TopicConfirmListener listener) {
            this.listener = listener;
        }

        /**
         * Handles clicks through the DialogInterface path set by setButton; once onShow has
         * installed its own view listeners, those handle the taps instead.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case BUTTON_POSITIVE:
                    if (listener != null) {
                        listener.onConfirmed(topic);
                    }
                    break;
                case BUTTON_NEGATIVE:
                    if (listener != null) {
                        listener.onDeclined();
                    }
                    break;
            }
        }

        /**
         * Replacing the button views' click listeners keeps the AlertDialog from closing itself
         * after a tap, so the dialog stays open while the confirmed fetch starts or until the
         * fragment is dismissed.
         */
        @Override
        public void onShow(DialogInterface dialog) {
            // getButton can return null, so each handler is installed only when its button exists.
            View picker = getButton(BUTTON_POSITIVE);
            if (picker != null) {
                picker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onConfirmed(topic);
                        }
                    }
                });
            }
            View decliner = getButton(BUTTON_NEGATIVE);
            if (decliner != null) {
                decliner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDeclined();
                        }
                    }
                });
            }
        }

        /**
         * Implemented by TopicConfirmFragment, which maps the answers to fetchDeviceInfo and
         * showFailureAndDismiss.
         */
        interface TopicConfirmListener {
            void onDeclined();

            void onConfirmed(TopicDisplayable topic);
        }
    }
}
