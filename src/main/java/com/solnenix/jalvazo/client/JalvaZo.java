/*
 * Wraps a device's local HTTP API as static calls, grouped by area into nested abstract classes:
 * apps and widgets, setup, Wi-Fi, Bluetooth and notification filters, audio, device info, display,
 * clock, screensaver, schedule, privacy, sounds and locale. Each call builds a URL, configures a
 * RequestRunner builder with the caller's transport, timeout and account, runs it, and then acts
 * on the returned result's exception field. Calls on a known DeviceVO use buildDeviceUrl, which is
 * HTTPS on port 443 to DeviceVO.host. Setup and default-host calls use plain HTTP on port 80 to
 * the host reported by GatewayMonitor. Connection-like failures go to reportConnectionError, which
 * can mark the device offline in the content provider. Many successful reads and writes also
 * update the per-device cache held by DeviceInfoStoreProvider, keyed by DeviceVO.id.
 */
package com.solnenix.jalvazo.client;

import app.network.nsd.GatewayMonitor;
import app.provider.ProviderContract;
import util.Logger;
import app.util.UriUtils;

import static util.Preconditions.requireNonNull;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpRequestFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnenix.jalvazo.content.DeviceInfoStore;
import com.solnenix.jalvazo.content.DeviceInfoStoreProvider;
import com.solnenix.jalvazo.pelraro.config.deviceflow.model.DFState;
import com.solnenix.jalvazo.pelraro.config.general.WidgetSettingsDescriptorRuleHelper;
import com.solnenix.jalvazo.pelraro.config.general.WidgetTitleHelper;
import com.solnenix.jalvazo.model.device.ConfirmedDevicePrivacy;
import com.solnenix.jalvazo.model.device.DeviceAccount;
import com.solnenix.jalvazo.model.device.DeviceApp;
import com.solnenix.jalvazo.model.device.DeviceAppState;
import com.solnenix.jalvazo.model.device.DeviceAppWidget;
import com.solnenix.jalvazo.model.device.DeviceAppWidgetMode;
import com.solnenix.jalvazo.model.device.DeviceInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoAudio;
import com.solnenix.jalvazo.model.device.DeviceInfoBluetooth;
import com.solnenix.jalvazo.model.device.DeviceInfoClock;
import com.solnenix.jalvazo.model.device.DeviceInfoDisplay;
import com.solnenix.jalvazo.model.device.DeviceInfoDisplayText;
import com.solnenix.jalvazo.model.device.DeviceInfoInfo;
import com.solnenix.jalvazo.model.device.DeviceInfoScreensaver;
import com.solnenix.jalvazo.model.device.DeviceInfoWifi;
import com.solnenix.jalvazo.model.device.DevicePrivacy;
import com.solnenix.jalvazo.model.device.DevicePrivacySendCrashes;
import com.solnenix.jalvazo.model.device.DevicePrivacySendStats;
import com.solnenix.jalvazo.model.device.DeviceRegion;
import com.solnenix.jalvazo.model.device.PelraRoProxyRequest;
import com.solnenix.jalvazo.model.device.PelraRoProxyResponse;
import com.solnenix.jalvazo.model.device.DeviceWifiListItem;
import com.solnenix.jalvazo.model.device.Schedule;
import com.solnenix.jalvazo.model.device.ScheduleEntry;
import com.solnenix.jalvazo.model.device.SetupConfirm;
import com.solnenix.jalvazo.model.device.SetupStatus;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.model.notifications.NotificationListDevices;
import com.solnenix.jalvazo.model.notifications.NotificationsFilter;
import com.solnenix.jalvazo.utils.gson.GsonHolder;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state. Every member is a static method, a static path constant or a nested static
 * class. Each nested class owns the path constants for one API area and shares the private URL and
 * error helpers declared at the bottom of this class.
 */
public abstract class JalvaZo {

    /**
     * Sends the Wi-Fi connection indicator that the device shows in its GUI. Failures are logged
     * and then dropped: nothing is thrown and the device is not marked offline.
     */
    public abstract static class StatusIndicators {

        /**
         * Resolves to "/api/v1/guiStatusIndicators", relative to the device host.
         */
        private static final String guiStatusIndicatorsPath = "/api/v1".concat("/guiStatusIndicators");

        /**
         * Sends a PUT with the body {"wifi_connection": wifiConnection} using the extended
         * timeout. The method returns void, so callers cannot tell whether the device accepted the
         * value.
         */
        public static void setWifiStatusIndicator(final Context context,
                                                  final HttpRequestFactory transport,
                                                  final RequestTimeout timeout,
                                                  final AccountVO account,
                                                  final DeviceVO device,
                                                  final String wifiConnection) {

            // PUT 'guiStatusIndicators'

            final JSONObject jsonBody = new JSONObject();
            // Putting a String under a fixed non-null key is not expected to throw. If it did, the
            // stack trace is printed and the request still goes out, with whatever the object
            // holds at that point.
            try {
                jsonBody.put("wifi_connection", wifiConnection);
            } catch (final JSONException ex) {
                ex.printStackTrace();
            }

            // withExtendedTimeout() is set here as well as timeout(timeout). How the two combine
            // is decided inside RequestRunner, not here.
            final RequestResult result = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .withExtendedTimeout()
                    .url(buildDeviceUrl(device, guiStatusIndicatorsPath))
                    .timeout(timeout)
                    .account(account)
                    .jsonBody(jsonBody.toString())
                    .build()
                    .execute();

            // Only IOExceptions are logged. A null result or any other exception type passes
            // through silently, and reportConnectionError is not called for this endpoint.
            if (result != null && result.exception instanceof IOException) {
                Logger.error("JalvaZo", "setWifiStatusIndicator() failed", result.exception);
            }
        }
    }

    /**
     * Reads widget options from the apps endpoint. Any failure is reported and rethrown to the
     * caller.
     */
    public abstract static class WidgetOptions {

        public static RequestResult getWidgetOption(final Context context,
                                                    final HttpRequestFactory transport,
                                                    final RequestTimeout timeout,
                                                    final AccountVO account,
                                                    final DeviceVO device,
                                                    final DeviceAppWidget widget,
                                                    final String optionId)
                throws Exception {

            // GET /api/v1/apps/:package/:uuid/options/:option_id

            final RequestResult result = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("GET")
                    .url(buildDeviceUrl(device, Apps.appsPath)
                            +"/"+widget.getPackageName()
                            +"/"+widget.getUuid()
                            +"/options/"+optionId)
                    .timeout(timeout)
                    .responseType(DFState.class)
                    .account(account)
                    .build()
                    .execute();

            // Unlike the void setters, this path reacts to any exception type, not just
            // IOException. It logs the failure, lets reportConnectionError decide whether the
            // device is offline, and rethrows the original exception.
            if (result != null && result.exception != null) {
                Logger.error("JalvaZo", "widgetPollProperty() failed", result.exception);
                reportConnectionError(context, device, result.exception);
                throw result.exception;
            }

            // On success, the parsed DFState is in result.result.
            return result;
        }
    }

    /**
     * Covers app listing, install, upgrade and status, repository refresh, and per-widget actions
     * (clone, delete, show, modes, settings, proxy polling, ordering). Each widget URL is built
     * from appsPath plus the widget's package name and UUID.
     */
    public abstract static class Apps {

        /**
         * Package-private so that WidgetOptions can build its option URLs from the same base,
         * "/api/v1/apps".
         */
        static final String appsPath = "/api/v1".concat("/apps");

        /**
         * "/api/v1/apps/order", the target of setWidgetsOrder.
         */
        private static final String orderPath = appsPath.concat("/order");

        /**
         * "/api/v1/apps/install", which receives a one-element JSON array holding the app id.
         */
        private static final String installPath = appsPath.concat("/install");

        /**
         * "/api/v1/apps/status", read by getAppStatus and used as the base of flushPath.
         */
        private static final String statusPath = appsPath.concat("/status");

        /**
         * Derived from statusPath, giving "/api/v1/apps/status/flush".
         */
        private static final String flushPath = statusPath.concat("/flush");

        /**
         * "/api/v1/apps/upgrade". This differs from Device.upgradePath, which is "/api/v1/upgrade"
         * and updates the device software.
         */
        private static final String upgradePath = appsPath.concat("/upgrade");

        /**
         * "/api/v1/repo/update". It is not under appsPath even though it is used from Apps.
         */
        private static final String repoUpdatePath = "/api/v1".concat("/repo/update");

        /**
         * "/api/v1/widgetProxy", the POST target of pollWidgetProxy.
         */
        private static final String widgetProxyPath = "/api/v1".concat("/widgetProxy");

        //region Public methods

        public static RequestResult getApps(final Context context,
                                            final HttpRequestFactory transport,
                                            final RequestTimeout timeout,
                                            final AccountVO account,
                                            final DeviceVO device) {

            // GET apps/

            final Type type = new TypeToken<List<Map<String, ?>>>() {
            }.getType();

            // The app list is first read as raw maps, not DeviceApp objects, so that URLs can be
            // rewritten before conversion and a single bad entry can be skipped without failing
            // the whole list. requireNonNull lets the code below read result.exception without a
            // separate null check.
            final RequestResult result = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                    .skipProblemCheck(true)
                    .transport(transport)
                    .method("GET")
                    .timeout(timeout)
                    .url(buildDeviceUrl(device, appsPath))
                    .account(account)
                    .responseType(type)
                    .build()
                    .execute());

            // On failure, a fresh RequestResult carrying only the exception is returned, so no
            // partial data reaches the caller and the cache is left untouched.
            if (result.exception != null) {
                Logger.error("JalvaZo.Apps", "get() failed", result.exception);
                reportConnectionError(context, device, result.exception);
                return new RequestResult<>(result.exception);
            }

            // scheduleList stays null when the body was empty. That null is what selects the
            // NoContentException branch further down.
            final List<Map<String, Object>> scheduleMapList = (List<Map<String, Object>>) result.result;
            final List<DeviceApp> scheduleList = scheduleMapList == null ? null : new ArrayList<>(scheduleMapList.size());

            if (scheduleMapList != null) {

                // Each map is edited in place. The icon and every screenshot link are passed
                // through UriUtils.toPathAndQuery, and the result replaces the original value
                // before the map becomes a DeviceApp.
                for (final Map<String, Object> scheduleMap : scheduleMapList) {

                    String url = (String) scheduleMap.get("icon");
                    if (url != null) {
                        scheduleMap.put("icon", UriUtils.toPathAndQuery(url));
                    }

                    // The cast assumes the parsed JSON array under "screenshots" arrives as an
                    // ArrayList of strings. Gson's generic parsing of a Map value produces an
                    // ArrayList for a JSON array.
                    ArrayList<String> screenshots = (ArrayList<String>) scheduleMap.get("screenshots");
                    if (screenshots != null) {

                        // A new list is built and put back instead of editing the parsed list
                        // while iterating over it. The order of screenshots is kept.
                        ArrayList<String> updatedUrls = new ArrayList<>();

                        for (String link : screenshots) {
                            url = UriUtils.toPathAndQuery(link);
                            updatedUrls.add(url);
                        }
                        scheduleMap.put("screenshots", updatedUrls);
                    }

                    // A JSONException from the conversion drops only this entry. For example, with
                    // five maps where one fails, four DeviceApps are returned and cached, and the
                    // failure appears only in a debug log that names the entry's title and
                    // package.
                    try {
                        final DeviceApp schedule = GsonSerializableUtils.mapToSerializable(
                                scheduleMap,
                                DeviceApp.class);

                        scheduleList.add(schedule);
                    } catch (final JSONException ex) {
                        Logger.debug("JalvaZo.Apps", String.format(Locale.US, "get() Exception when parsing DeviceInfoApp, probably named '%s', packageName is probably '%s': %s ", scheduleMap.get("title"), scheduleMap.get("package"), ex));
                    }
                }

                // Each parsed app gets its title settings and widget settings descriptors
                // post-processed before it is cached or returned. Callers of getApps therefore see
                // processed apps.
                if (!scheduleList.isEmpty()) {
                    for (DeviceApp app : scheduleList) {
                        WidgetTitleHelper.ensureTitleSettings(app);
                        WidgetSettingsDescriptorRuleHelper.processWidgets(app);
                    }
                }
            }

            // Reached only when the response body produced no list at all. An empty JSON array
            // instead gives an empty list, which is stored and returned normally.
            if (scheduleList == null) {
                return new RequestResult<>(new NoContentException());
            }

            // The whole processed list replaces the cached app list for this device id before the
            // list is returned to the caller.
            DeviceInfoStoreProvider.getInstance().setApps(device.id, scheduleList);
            return new RequestResult<>(scheduleList);
        }

        /**
         * Fetches a single app by id from "apps/<id>". The id is appended to the path as-is,
         * without encoding.
         */
        public static RequestResult getApp(final Context context,
                                           final HttpRequestFactory transport,
                                           final RequestTimeout timeout,
                                           final AccountVO account,
                                           final DeviceVO device,
                                           final String id) {

            // GET apps/:app_id

            final RequestResult result = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("GET")
                    .timeout(timeout)
                    .url(buildDeviceUrl(device, appsPath + "/" + id))
                    .account(account)
                    .responseType(DeviceApp.class)
                    .build()
                    .execute());

            // A failure is logged and reported but not thrown. The original result, exception
            // included, is returned below, so callers must check result.exception themselves.
            if (result.exception != null) {
                Logger.error("JalvaZo.Apps", "get() failed", result.exception);
                reportConnectionError(context, device, result.exception);
            }

            // When result.result holds a DeviceApp, it gets the same title and widget
            // post-processing as getApps and is stored in the cache for this device by setApp. A
            // missing body leaves the cache unchanged.
            final DeviceApp deviceApp = (DeviceApp) result.result;
            if (deviceApp != null) {
                WidgetTitleHelper.ensureTitleSettings(deviceApp);
                WidgetSettingsDescriptorRuleHelper.processWidgets(deviceApp);
                DeviceInfoStoreProvider.getInstance().setApp(device.id, deviceApp);
            }
            return result;
        }

        /**
         * Requests installation of one app. The body is a JSON array with a single element, for
         * example ["some.app.id"].
         */
        public static void installApp(final Context context,
                                      final HttpRequestFactory transport,
                                      final RequestTimeout timeout,
                                      final AccountVO account,
                                      final DeviceVO device,
                                      final String id) throws IOException {

            // POST apps/install

            final JSONArray jsonArray = new JSONArray();
            jsonArray.put(id);

            final RequestResult result = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("POST")
                    .url(buildDeviceUrl(device, installPath))
                    .timeout(timeout)
                    .account(account)
                    .jsonBody(jsonArray.toString())
                    .build()
                    .execute();

            // Only an IOException is logged, reported and rethrown. A non-IO exception, or a null
            // result, lets the method return normally as if the install request had succeeded.
            if (result != null && result.exception instanceof IOException) {
                Logger.error("JalvaZo.Apps", "install() failed", result.exception);
                reportConnectionError(context, device, result.exception);
                throw (IOException) result.exception;
            }
        }

        /**
         * Asks the device to refresh its app repository with a GET that has no body. Only
         * IOException failures reach the caller.
         */
        public static void repoUpdate(final Context context,
                                      final HttpRequestFactory transport,
                                      final RequestTimeout timeout,
                                      final AccountVO account,
                                      final DeviceVO device) throws IOException {

            // GET	repo/update

            final RequestResult result = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("GET")
                    .url(buildDeviceUrl(device, repoUpdatePath))
                    .timeout(timeout)
                    .account(account)
                    .build()
                    .execute();

            // The failure is reported to reportConnectionError before it is rethrown, so a timeout
            // can mark the device offline even if the caller catches the exception.
            if (result != null && result.exception instanceof IOException) {
                Logger.error("JalvaZo.Apps", "repoUpdate() failed", result.exception);
                reportConnectionError(context, device, result.exception);
                throw (IOException) result.exception;
            }
        }

        /**
         * Posts the given app ids to apps/status/flush as a JSON array.
         */
        public static void flushStatus(final Context context,
                                       final HttpRequestFactory transport,
                                       final RequestTimeout timeout,
                                       final AccountVO account,
                                       final DeviceVO device,
                                       final List installedAppIds) throws IOException {

            // The raw List is copied element by element in index order. An empty list sends "[]",
            // and a null list throws NullPointerException before any request is made.
            final JSONArray jsonArray = new JSONArray();

            for (int i = 0, size = installedAppIds.size(); i < size; i++) {

                final Object appId = installedAppIds.get(i);
                jsonArray.put(appId);
            }

            final RequestResult result = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("POST")
                    .url(buildDeviceUrl(device, flushPath))
                    .timeout(timeout)
                    .account(account)
                    .jsonBody(jsonArray.toString())
                    .build()
                    .execute();

            if (result != null && result.exception instanceof IOException) {
                Logger.error("JalvaZo.Apps", "statusFlush() failed", result.exception);
                reportConnectionError(context, device, result.exception);
                throw (IOException) result.exception;
            }
        }

        /**
         * Reads the state of the installed apps, parsed as a list of DeviceAppState. Nothing is
         * cached here.
         */
        public static RequestResult getAppStatus(final Context context,
                                                 final HttpRequestFactory transport,
                                                 final RequestTimeout timeout,
                                                 final AccountVO account,
                                                 final DeviceVO device) {

            // GET apps/status
            final Type type = new TypeToken<List<DeviceAppState>>() {
            }.getType();

            final RequestResult result = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("GET")
                    .url(buildDeviceUrl(device, statusPath))
                    .timeout(timeout)
                    .account(account)
                    .responseType(type)
                    .build()
                    .execute());

            // A failure is logged and reported, but not thrown. The returned result carries either
            // the parsed list or the exception.
            if (result.exception != null) {
                Logger.error("JalvaZo.Apps", "statusGet() failed", result.exception);
                reportConnectionError(context, device, result.exception);
            }
            return result;
        }

        /**
         * Requests an upgrade of one app by posting ["<id>"] to apps/upgrade. Error handling
         * matches installApp: only IOExceptions are rethrown.
         */
        public static void updateApp(final Context context,
                                     final HttpRequestFactory transport,
                                     final RequestTimeout timeout,
                                     final AccountVO account,
                                     final DeviceVO device,
                                     final String id) throws IOException {

            // POST apps/upgrade

            final JSONArray jsonArray = new JSONArray();
            jsonArray.put(id);

            final RequestResult result = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("POST")
                    .url(buildDeviceUrl(device, upgradePath))
                    .timeout(timeout)
                    .account(account)
                    .jsonBody(jsonArray.toString())
                    .build()
                    .execute();

            if (result != null && result.exception instanceof IOException) {
                Logger.error("JalvaZo.Apps", "update() failed", result.exception);
                reportConnectionError(context, device, result.exception);
                throw (IOException) result.exception;
            }
        }

        /**
         * Triggers an action on a widget with a PUT to apps/<package>/<uuid>/invoke_action and the
         * body {"action_id": actionId}.
         */
        public static RequestResult invokeWidgetAction(final Context context,
                                                       final HttpRequestFactory transport,
                                                       final RequestTimeout timeout,
                                                       final AccountVO account,
                                                       final DeviceVO device,
                                                       final DeviceAppWidget widget,
                                                       final String actionId)
                throws Exception {

            // PUT apps/<package>/<uuid>/invoke_action

            JSONObject jsonBody = new JSONObject();
            // A JSONException while building the body is turned into an unchecked
            // RuntimeException, so no request is sent with a half-built body.
            try {
                jsonBody.put("action_id", actionId);
            } catch (final JSONException ex) {
                throw new RuntimeException(ex);
            }

            final RequestResult response = RequestRunner.newBuilder(context)
                    .skipProblemCheck(true)
                    .transport(transport)
                    .method("PUT")
                    .url(buildDeviceUrl(device, appsPath)
                            +"/"+widget.getPackageName()
                            +"/"+widget.getUuid()
                            +"/invoke_action")
                    .timeout(timeout)
                    .account(account)
                    .jsonBody(jsonBody.toString())
                    .build()
                    .execute();

            // Any exception type is reported and rethrown, matching getWidgetOption. On success
            // the raw response result is returned unchanged.
            if (response != null && response.exception != null) {
                Logger.error("JalvaZo.Apps", "actionPerform() failed", response.exception);
                reportConnectionError(context, device, response.exception);
                throw response.exception;
            }

            return response;
        }

        /**
         * Sends a GET to apps/<package>/<uuid>/clone. Here the widget suffix goes inside the
         * buildDeviceUrl argument, which gives the same URL as appending it afterwards, because
         * buildUrl simply appends the path.
         */
        public static RequestResult cloneWidget(final Context context,
                                             final HttpRequestFactory transport,
                                             final RequestTimeout timeout,
                                             final AccountVO account,
                                             final DeviceVO device,
                                             final DeviceAppWidget widget) {

            // GET /api/v1/apps/<package>/<uuid>/clone

            final RequestResult response = RequestRunner.newBuilder(context)
                    .skipProblemCheck(true)
                    .transport(transport)
                    .method("GET")
                    .url(buildDeviceUrl(device, appsPath
                            +"/"+widget.getPackageName()
                            +"/"+widget.getUuid()+"/clone"))
                    .timeout(timeout)
                    .account(account)
                    .build()
                    .execute();

            // An IOException is reported and returned as an exception-only result rather than
            // thrown.
            if (response != null && response.exception instanceof IOException) {
                Logger.error("JalvaZo.Apps", "widgetClone() failed", response.exception);
                reportConnectionError(context, device, response.exception);
                return new RequestResult<>(response.exception);
            }

            // On any other outcome, the returned result wraps the widget that was passed in, not a
            // body from the device. A non-IO exception therefore also ends up here.
            return new RequestResult<>(widget);
        }

        /**
         * Deletes a widget instance with DELETE apps/<package>/<uuid>. Results follow the same
         * pattern as cloneWidget.
         */
        public static RequestResult deleteWidget(Context context,
                                             HttpRequestFactory transport,
                                             RequestTimeout timeout,
                                             AccountVO account,
                                             DeviceVO device,
                                             DeviceAppWidget widget) {

            // DELETE /api/v1/apps/<package>/<uuid>

            final RequestResult response = RequestRunner.newBuilder(context)
                    .skipProblemCheck(true)
                    .transport(transport)
                    .method("DELETE")
                    .url(buildDeviceUrl(device, appsPath +"/"+widget.getPackageName()+"/"+widget.getUuid()))
                    .timeout(timeout)
                    .account(account)
                    .build()
                    .execute();

            // IOExceptions come back as an exception-only RequestResult. Other outcomes return the
            // input widget wrapped in a result, so callers can find out which widget the call was
            // for.
            if (response != null && response.exception instanceof IOException) {
                Logger.error("JalvaZo.Apps", "widgetDelete() failed,", response.exception);
                reportConnectionError(context, device, response.exception);
                return new RequestResult<>(response.exception);
            }

            return new RequestResult<>(widget);
        }

        /**
         * Replaces one mode of a widget by sending PUT to apps/<package>/<uuid>/modes/<modeId>
         * with the body serialized by the shared GsonHolder instance.
         */
        public static void setWidgetMode(Context context,
                                         HttpRequestFactory transport,
                                         RequestTimeout timeout,
                                         AccountVO account,
                                         DeviceVO device,
                                         DeviceAppWidget widget,
                                         String modeId,
                                         DeviceAppWidgetMode mode) throws Exception {

            // PUT /api/v1/apps/<package>/<uuid>/modes/<mode_id>

            final RequestResult response = RequestRunner.newBuilder(context)
                    .skipProblemCheck(true)
                    .transport(transport)
                    .method("PUT")
                    .url(buildDeviceUrl(device, appsPath)
                                    +"/"+ widget.getPackageName()
                                    +"/"+widget.getUuid()
                                    +"/modes/"+modeId)
                    .timeout(timeout)
                    .account(account)
                    .jsonBody(GsonHolder.getInstance().gson.toJson(mode))
                    .build()
                    .execute();

            // Any exception type is reported and then rethrown, so a caller sees both HTTP errors
            // and transport errors as thrown exceptions.
            if (response != null && response.exception != null) {
                Logger.error("JalvaZo.Apps", "widgetModeSet() failed", response.exception);
                reportConnectionError(context, device, response.exception);
                throw response.exception;
            }
        }

        /**
         * Sends the proxy request object as the body through syncVO, rather than through a JSON
         * string built here.
         */
        public static RequestResult pollWidgetProxy(Context context,
                                                    HttpRequestFactory transport,
                                                    RequestTimeout timeout,
                                                    AccountVO account,
                                                    DeviceVO device,
                                                    PelraRoProxyRequest proxyRequest)
                throws Exception {

            // POST /api/v1/widgetProxy

            final RequestResult response = RequestRunner.newBuilder(context)
                    .skipProblemCheck(true)
                    .transport(transport)
                    .method("POST")
                    .url(buildDeviceUrl(device, Apps.widgetProxyPath))
                    .timeout(timeout)
                    .syncVO(proxyRequest)
                    .responseType(PelraRoProxyResponse.class)
                    .withExtendedTimeout()
                    .account(account)
                    .build()
                    .execute();

            // Any failure is reported and rethrown. The request uses the extended timeout, and the
            // body is parsed as PelraRoProxyResponse.
            if (response != null && response.exception != null) {
                // The failure is logged before reportConnectionError, so even a failure that does
                // not count as a connection problem is still recorded in the log.
                Logger.error("JalvaZo.Apps", "widgetPollProperty() failed", response.exception);
                reportConnectionError(context, device, response.exception);
                throw response.exception;
            }

            return response;
        }

        /**
         * Asks the device to show the widget, using GET apps/<package>/<uuid>/show. Only
         * IOExceptions are rethrown.
         */
        public static void showWidget(Context context,
                                      HttpRequestFactory transport,
                                      RequestTimeout timeout,
                                      AccountVO account,
                                      DeviceVO device,
                                      DeviceAppWidget widget) throws IOException {

            // GET /api/v1/apps/:package/:uuid/show

            final RequestResult response = RequestRunner.newBuilder(context)
                    .skipProblemCheck(true)
                    .transport(transport)
                    .method("GET")
                    .url(buildDeviceUrl(device, appsPath
                            +"/"+widget.getPackageName()
                            +"/"+widget.getUuid() + "/show"))
                    .timeout(timeout)
                    .account(account)
                    .build()
                    .execute();

            if (response != null && response.exception instanceof IOException) {
                Logger.error("JalvaZo.Apps", "widgetShow() failed", response.exception);
                reportConnectionError(context, device, response.exception);
                throw (IOException) response.exception;
            }
        }

        /**
         * Sends the settings map serialized by GsonHolder's Gson with PUT to the URL from
         * getWidgetSettingsUrl. Unlike most calls here, the execute() result is held as
         * RequestResult2 and returned as that type.
         */
        public static RequestResult2 updateWidgetSettings(Context context,
                                      HttpRequestFactory transport,
                                      RequestTimeout timeout,
                                      AccountVO account,
                                      DeviceVO device,
                                      DeviceAppWidget widget,
                                      final Map request)
                throws IOException {

            // PUT /api/v1/apps/:package/:uuid/settings

            final RequestResult2 response = RequestRunner.newBuilder(context)
                    .skipProblemCheck(true)
                    .transport(transport)
                    .method("PUT")
                    .url(getWidgetSettingsUrl(device, widget))
                    .timeout(timeout)
                    .account(account)
                    .jsonBody(GsonHolder.getInstance().gson.toJson(request))
                    .build()
                    .execute();

            // An IOException is reported and rethrown. On success the response is returned as is,
            // so the caller can read what the device sent back.
            if (response != null && response.exception instanceof IOException) {
                Logger.error("JalvaZo.Apps", "widgetUpdateSettings() failed", response.exception);
                reportConnectionError(context, device, response.exception);
                throw (IOException) response.exception;
            }

            return response;
        }

        private static String getWidgetSettingsUrl(final DeviceVO device,
                                                   final DeviceAppWidget widget) {

            // Throws IllegalArgumentException for a null or empty host before any string is built.
            ensureHost(device);
            return buildUrl(device.host, appsPath
                    +"/"+widget.getPackageName()
                    +"/"+widget.getUuid()
                    +"/settings", true);
        }

        /**
         * Posts the complete widget order as a JSON array. The array follows the list's index
         * order, so the first element is the first widget.
         */
        public static void setWidgetsOrder(final Context context,
                                                    final HttpRequestFactory transport,
                                                    final RequestTimeout timeout,
                                                    final AccountVO accountVO,
                                                    final DeviceVO deviceVO,
                                                    final List widgetIds)
                throws IOException {

            // Elements are copied as they are. Their JSON form depends on their runtime type,
            // which is whatever the raw List holds.
            final JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < widgetIds.size(); i++) {
                jsonArray.put(widgetIds.get(i));
            }

            final RequestResult request = RequestRunner.newBuilder(context)
                    .skipProblemCheck(true)
                    .transport(transport)
                    .method("POST")
                    .url(buildDeviceUrl(deviceVO, orderPath))
                    .timeout(timeout)
                    .jsonBody(jsonArray.toString())
                    .account(accountVO)
                    .build()
                    .execute();

            // Only an IOException is reported and rethrown. Other failures return normally without
            // any log.
            if (request != null && request.exception instanceof IOException) {
                Logger.error("JalvaZo.Apps", "widgetsOrderSet() failed", request.exception);
                reportConnectionError(context, deviceVO, request.exception);
                throw (IOException) request.exception;
            }
        }
        //endregion

    }

    /**
     * Drives first-time device setup against the host from getDefaultHost over plain HTTP on port
     * 80. Its methods take no DeviceVO, so failures are logged and thrown but never passed to
     * reportConnectionError.
     */
    public abstract static class Setup {

        /**
         * "/api/v1/setup", the base of every setup endpoint below.
         */
        private static final String setupPath = "/api/v1".concat("/setup");

        /**
         * "/api/v1/setup/account", the target of setUserAccount.
         */
        private static final String accountPath = setupPath.concat("/account");

        /**
         * "/api/v1/setup/ping", which pingDevice POSTs to with no body.
         */
        private static final String pingPath = setupPath.concat("/ping");

        /**
         * "/api/v1/setup/wifi". This differs from Wifi.wifiPath, which is "/api/v1/wifi" and is
         * reached over HTTPS.
         */
        private static final String wifiPath = setupPath.concat("/wifi");

        /**
         * "/api/v1/setup/status", read as SetupStatus.
         */
        private static final String statusPath = setupPath.concat("/status");

        /**
         * "/api/v1/setup/cancel", sent as a PUT with no body.
         */
        private static final String cancelPath = setupPath.concat("/cancel");

        /**
         * "/api/v1/setup/confirm", whose response is parsed as SetupConfirm.
         */
        private static final String confirmPath = setupPath.concat("/confirm");

        //region Public methods

        public static void cancelSetup(final Context context,
                                       final HttpRequestFactory transport,
                                       final RequestTimeout timeout,
                                       final AccountVO account) throws IOException {

            // PUT  'setup/cancel'
            final String host = getDefaultHost();
            // The host is read once, before the request is built. If the gateway monitor changes
            // its host mid-call, this request still targets the old value.
            final RequestResult request = RequestRunner.newBuilder(context)
                    .skipProblemCheck(true)
                    .transport(transport)
                    .method("PUT")
                    .url(buildUrl(host, cancelPath, false))
                    .timeout(timeout)
                    .account(account)
                    .build()
                    .execute();

            // Only an IOException is rethrown. With no DeviceVO available, no offline marking is
            // attempted.
            if (request != null && request.exception instanceof IOException) {
                Logger.error("JalvaZo.Setup", "cancel() failed", request.exception);
                throw (IOException) request.exception;
            }
        }

        /**
         * Confirms setup and returns the parsed SetupConfirm. Failures are logged but returned in
         * the result rather than thrown.
         */
        public static RequestResult confirmSetup(final Context context,
                                                 final HttpRequestFactory transport,
                                                 final RequestTimeout timeout,
                                                 final AccountVO account) {

            // PUT  'setup/confirm'
            final String host = getDefaultHost();
            final RequestResult confirm = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                    .skipProblemCheck(true)
                    .transport(transport)
                    .method("PUT")
                    .url(buildUrl(host, confirmPath, false))
                    .timeout(timeout)
                    .account(account)
                    .responseType(SetupConfirm.class)
                    .build()
                    .execute());

            // The caller must inspect confirm.exception. requireNonNull above guarantees that the
            // result object itself exists.
            if (confirm.exception != null) {
                Logger.error("JalvaZo.Setup", "confirm() failed", confirm.exception);
            }
            return confirm;
        }

        /**
         * Builds a DHCP Wi-Fi request for the setup endpoint from loose parameters. Null
         * parameters leave the matching field unset, except for the WPA Enterprise case below.
         */
        public static void connectWifiSetup(final Context context,
                                      final HttpRequestFactory transport,
                                      final RequestTimeout timeout,
                                      final AccountVO account,
                                      final String ssid,
                                      final String username,
                                      final String password,
                                      final String encryption,
                                      final Boolean ishidden) throws IOException {

            // PUT  'setup/wifi'

            DeviceInfoWifi request = new DeviceInfoWifi();
            request.setMode("dhcp");
            request.setEssid(ssid);
            // The hidden flag is set only when it is given. A null Boolean leaves the
            // DeviceInfoWifi field at its default.
            if (ishidden != null) request.setHidden(ishidden);

            if (encryption != null)request.setEncryption(encryption);
            // The encryption name is matched case-insensitively, so "wpaenterprise" also takes the
            // enterprise branch. That branch puts the credentials into a nested WPAEnterprise
            // object and does not set the top-level password.
            if (encryption!= null && encryption.equalsIgnoreCase("WPAEnterprise")) {
                // Enterprise networks need both credentials. A missing one throws RuntimeException
                // before any request is sent.
                if (username == null || password == null) {
                    throw new RuntimeException("Username or password can not be null for WPA enterprise");
                }

                DeviceInfoWifi.WPAEnterprise enterprise = new DeviceInfoWifi.WPAEnterprise();
                enterprise.setUsername(username);
                enterprise.setPassword(password);
                request.setWpaEnterprise(enterprise);
            }
            else {
                // For other networks, an empty or null password is left out of the body entirely,
                // for example on an open network.
                if (password != null && !password.isEmpty()) {
                    request.setPassword(password);
                }
            }

            final String host = getDefaultHost();
            final RequestResult response = RequestRunner.newBuilder(context)
                    .skipProblemCheck(true)
                    .transport(transport)
                    .method("PUT")
                    .url(buildUrl(host, wifiPath, false))
                    .timeout(timeout)
                    .account(account)
                    .syncVO(request)
                    .build()
                    .execute();

            // Only IOExceptions are logged and thrown, matching the other setup calls.
            if (response != null && response.exception instanceof IOException) {
                Logger.error("JalvaZo.Setup", "connectToNetwork() failed", response.exception);
                throw (IOException) response.exception;
            }
        }

        /**
         * Reads the setup progress as SetupStatus. Errors come back inside the result instead of
         * being thrown.
         */
        public static RequestResult getSetupStatus(final Context context,
                                                   final HttpRequestFactory transport,
                                                   final RequestTimeout timeout,
                                                   final AccountVO account) {

            // GET  'setup/status'
            final String host = getDefaultHost();
            final RequestResult status = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                    .skipProblemCheck(true)
                    .transport(transport)
                    .method("GET")
                    .url(buildUrl(host, statusPath, false))
                    .timeout(timeout)
                    .account(account)
                    .responseType(SetupStatus.class)
                    .build()
                    .execute());

            // Logged only. The returned result carries the exception for the caller to act on.
            if (status.exception != null) {
                Logger.error("JalvaZo.Setup", "getStatus() failed", status.exception);
            }
            return status;
        }

        /**
         * A body-less POST to the setup ping endpoint. A failed ping surfaces as a thrown
         * IOException.
         */
        public static void pingDevice(final Context context,
                                      final HttpRequestFactory transport,
                                      final RequestTimeout timeout,
                                      final AccountVO account) throws IOException {

            // POST  'setup/ping'
            final String host = getDefaultHost();
            final RequestResult request = RequestRunner.newBuilder(context)
                    .skipProblemCheck(true)
                    .transport(transport)
                    .method("POST")
                    .url(buildUrl(host, pingPath, false))
                    .timeout(timeout)
                    .account(account)
                    .build()
                    .execute();

            if (request != null && request.exception instanceof IOException) {
                Logger.error("JalvaZo.Setup", "ping() failed", request.exception);
                throw (IOException) request.exception;
            }
        }

        /**
         * Two accounts are involved here. deviceAccFromContent authenticates the request, while
         * accountToSet is paired with deviceInfo into a DeviceAccount that forms the body sent to
         * setup/account.
         */
        public static void setUserAccount(final Context context,
                                   final HttpRequestFactory transport,
                                   final DeviceInfo deviceInfo,
                                   final RequestTimeout timeout,
                                   final AccountVO deviceAccFromContent,
                                   final AccountVO accountToSet) throws IOException {

            // PUT  'setup/account'
            final String host = getDefaultHost();
            final RequestResult request = RequestRunner.newBuilder(context)
                    .skipProblemCheck(true)
                    .transport(transport)
                    .method("PUT")
                    .url(buildUrl(host, accountPath, false))
                    .timeout(timeout)
                    .account(deviceAccFromContent)
                    .syncVO(new DeviceAccount(deviceInfo, accountToSet))
                    .build()
                    .execute();

            // Only an IOException is rethrown, so a non-IO failure lets setup continue as if the
            // account had been set.
            if (request != null && request.exception instanceof IOException) {
                Logger.error("JalvaZo.Setup", "setUser() failed", request.exception);
                throw (IOException) request.exception;
            }
        }
        //endregion
    }

    /**
     * Manages the device's Wi-Fi over HTTPS on a known DeviceVO. scanNetworks and
     * getScanNetworkList can also target any host, including the default setup host over HTTP.
     */
    public abstract static class Wifi {

        /**
         * "/api/v1/wifi", used for both reading and setting the connection.
         */
        private static final String wifiPath = "/api/v1".concat("/wifi");

        /**
         * "/api/v1/wifi/list", which returns the scanned networks.
         */
        private static final String listPath = wifiPath.concat("/list");

        /**
         * "/api/v1/wifi/forget", sent as a PUT with no body.
         */
        private static final String forgetPath = wifiPath.concat("/forget");

        //region Public methods
        public static void connectToNetwork(final Context context,
                                            final HttpRequestFactory transport,
                                            final RequestTimeout timeout,
                                            final AccountVO account,
                                            final DeviceVO device,
                                            final DeviceInfoWifi value) throws IOException {

            // PUT  'wifi'
            final RequestResult request = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .url(buildDeviceUrl(device, wifiPath))
                    .timeout(timeout)
                    .syncVO(value)
                    .account(account)
                    .build()
                    .execute();

            // connectToNetwork sends the DeviceInfoWifi through syncVO. On an IOException it logs
            // and rethrows without calling reportConnectionError, so a failed connect does not
            // mark the device offline.
            if (request != null && request.exception instanceof IOException) {
                Logger.error("JalvaZo.Wifi", "connectToNetwork() failed", request.exception);
                throw (IOException) request.exception;
            }
        }

        public static void forgetNetwork(final Context context,
                                         final HttpRequestFactory transport,
                                         final RequestTimeout timeout,
                                         final AccountVO account,
                                         final DeviceVO device) throws IOException {

            // PUT  'wifi/forget'
            final RequestResult request = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .url(buildDeviceUrl(device, forgetPath))
                    .timeout(timeout)
                    .account(account)
                    .build()
                    .execute();

            // forgetNetwork follows the same pattern: an IOException is logged and rethrown, and
            // the device's online flag is left alone.
            if (request != null && request.exception instanceof IOException) {
                Logger.error("JalvaZo.Wifi", "forgetNetwork() failed", request.exception);
                throw (IOException) request.exception;
            }
        }

        /**
         * Reads the current Wi-Fi state and caches it for this device when the read succeeds.
         */
        public static RequestResult getWifi(final Context context,
                                            final HttpRequestFactory transport,
                                            final RequestTimeout timeout,
                                            final AccountVO account,
                                            final DeviceVO device) {

            // GET  'wifi'
            final RequestResult wifi = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("GET")
                    .url(buildDeviceUrl(device, wifiPath))
                    .timeout(timeout)
                    .responseType(DeviceInfoWifi.class)
                    .account(account)
                    .build()
                    .execute());

            // An HTTP error status is logged but not reported, because the device did answer.
            // Other failures go to reportConnectionError, which then applies its own filtering.
            if (wifi.exception != null) {
                Logger.error("JalvaZo.Wifi", "get() failed", wifi.exception);
                if (!(wifi.exception instanceof HttpResponseException)) {
                    reportConnectionError(context, device, wifi.exception);
                }
            } else {
                // The cache is updated only on success. It stores result.result as DeviceInfoWifi,
                // which may be null if the body was empty.
                DeviceInfoStoreProvider.getInstance().setWifiInfo(device.id, (DeviceInfoWifi) wifi.result);
            }

            return wifi;
        }

        //region Scan networks
        /**
         * Scans available networks through the default setup host.
         */
        public static RequestResult scanNetworks(final Context context,
                                                 final HttpRequestFactory transport,
                                                 final RequestTimeout timeout,
                                                 final AccountVO deviceAccount) {

            // GET  'wifi/list'
            final String host = JalvaZo.getDefaultHost();
            final boolean isSecure = false;

            return getScanNetworkList(context, transport, timeout, host, isSecure, deviceAccount);
        }

        /**
         * Get a list of detected Wi-Fi networks from the given host.
         */
        public static RequestResult getScanNetworkList(final Context context,
                                                       final HttpRequestFactory transport,
                                                       final RequestTimeout timeout,
                                                       final String host,
                                                       final boolean isSecure,
                                                       final AccountVO account) {

            // The scan response is parsed as a list of DeviceWifiListItem. Nothing is cached, and
            // failures are only logged.
            final Type type = new TypeToken<List<DeviceWifiListItem>>() {
            }.getType();

            final RequestResult request = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("GET")
                    .url(buildUrl(host, listPath, isSecure))
                    .timeout(timeout)
                    .responseType(type)
                    .account(account)
                    .build()
                    .execute());

            // No reportConnectionError here, because there is no DeviceVO. The caller reads the
            // exception from the returned result.
            if (request.exception != null) {
                Logger.error("JalvaZo.Wifi", "getScanNetworkList() failed", request.exception);
            }

            return request;
        }
        //endregion

        //endregion
    }

    /**
     * Controls Bluetooth state and the notification device list and filters on a known device. All
     * URLs are HTTPS through buildDeviceUrl.
     */
    public abstract static class Bluetooth {

        /**
         * "/api/v1/bluetooth", used for GET and PUT of DeviceInfoBluetooth.
         */
        private static final String bluetoothPath = "/api/v1".concat("/bluetooth");

        /**
         * "/api/v1/device/bluetooth/notifications/". The trailing slash matters: paths derived
         * from it append segments without a leading slash.
         */
        private static final String notificationsDevicesPath = "/api/v1".concat("/device/bluetooth/notifications/");

        /**
         * Thanks to the trailing slash, this gives
         * "/api/v1/device/bluetooth/notifications/devices".
         */
        private static final String devicesPath = notificationsDevicesPath.concat("devices");

        //region Public methods
        public static RequestResult getBluetooth(final Context context,
                                                 final HttpRequestFactory transport,
                                                 final RequestTimeout timeout,
                                                 final AccountVO account,
                                                 final DeviceVO device) {

            // GET  'bluetooth'

            final RequestResult bluetooth = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("GET")
                    .url(buildDeviceUrl(device, bluetoothPath))
                    .timeout(timeout)
                    .responseType(DeviceInfoBluetooth.class)
                    .account(account)
                    .build()
                    .execute());

            // getBluetooth reports every failure to reportConnectionError, which itself ignores
            // HTTP status errors. A success caches the parsed DeviceInfoBluetooth for this device
            // id.
            if (bluetooth.exception != null) {
                Logger.error("JalvaZo.Bluetooth", "get() failed", bluetooth.exception);
                reportConnectionError(context, device, bluetooth.exception);
            } else {
                DeviceInfoStoreProvider.getInstance().setBluetoothInfo(device.id, (DeviceInfoBluetooth) bluetooth.result);
            }

            return bluetooth;
        }

        /**
         * Reads the notification device list from ".../notifications/", trailing slash included,
         * parsed as NotificationListDevices.
         */
        public static RequestResult getNotificationDevices(final Context context,
                                                           final HttpRequestFactory transport,
                                                           final RequestTimeout timeout,
                                                           final AccountVO account,
                                                           final DeviceVO device) {

            // GET /api/v1/device/bluetooth/notifications/

            final RequestResult bluetooth = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("GET")
                    .url(buildDeviceUrl(device, notificationsDevicesPath))
                    .timeout(timeout)
                    .responseType(NotificationListDevices.class)
                    .account(account)
                    .build()
                    .execute());

            // Logged only. The device is not marked offline and nothing is cached.
            if (bluetooth.exception != null) {
                Logger.error("JalvaZo.Bluetooth", "get() failed", bluetooth.exception);
            }

            return bluetooth;
        }

        /**
         * Sends a DeviceInfoBluetooth where only the active flag is set. After success, it patches
         * the cached object without reading the state back.
         */
        public static void setActive(final Context context,
                                     final HttpRequestFactory transport,
                                     final RequestTimeout timeout,
                                     final AccountVO account,
                                     final DeviceVO device,
                                     final boolean isActive) throws IOException {

            // PUT  'bluetooth'

            final DeviceInfoBluetooth value = new DeviceInfoBluetooth();
            value.setActive(isActive);

            final RequestResult request = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .url(buildDeviceUrl(device, bluetoothPath))
                    .timeout(timeout)
                    .syncVO(value)
                    .account(account)
                    .build()
                    .execute();

            // On an IOException the method throws before reaching the cache update, so the cache
            // keeps its previous active value.
            if (request != null && request.exception instanceof IOException) {
                Logger.error("JalvaZo.Bluetooth", "setActive() failed", request.exception);
                reportConnectionError(context, device, request.exception);
                throw (IOException) request.exception;
            }

            // The cached object is changed in place through setActive and is not passed back to
            // setBluetoothInfo. When no Bluetooth info is cached for the device, nothing happens.
            final DeviceInfoBluetooth cachedValue = DeviceInfoStoreProvider.getInstance().getBluetoothInfo(device.id);
            if (cachedValue != null) {
                cachedValue.setActive(isActive);
            }
        }

        /**
         * Lets NotificationFilter derive its paths from the same notifications base, so both
         * classes share one trailing-slash convention.
         */
        static String getNotificationsPath() {
            return notificationsDevicesPath;
        }

        /**
         * Wraps the raw map in a JSONObject and POSTs it to the devices path. The response is read
         * as a plain String.
         */
        public static RequestResult postBluetoothDevices(final Context context,
                                                 final HttpRequestFactory transport,
                                                 final RequestTimeout timeout,
                                                 final AccountVO account,
                                                 final DeviceVO device,
                                                 final Map devices) {

            // POST /api/v1/device/bluetooth/notifications/devices

            String body = new JSONObject(devices).toString();

            final RequestResult response = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("POST")
                    .url(buildDeviceUrl(device, devicesPath))
                    .timeout(timeout)
                    .responseType(String.class)
                    .account(account)
                    .jsonBody(body)
                    .build()
                    .execute());

            // Failures are logged only. The caller gets the exception inside the returned result.
            if (response.exception != null) {
                Logger.error("JalvaZo.Bluetooth", "get() failed", response.exception);
            }

            return response;
        }

        /**
         * PUTs a full DeviceInfoBluetooth to "/api/v1/bluetooth" and parses the reply as
         * DeviceInfoBluetooth. Unlike setActive, it leaves the cache unchanged.
         */
        public static RequestResult updateBluetooth(final Context context,
                                           final HttpRequestFactory transport,
                                           final RequestTimeout timeout,
                                           final AccountVO account,
                                           final DeviceVO device,
                                           final DeviceInfoBluetooth bluetooth) {

            // PUT /api/v1/bluetooth

            final RequestResult response = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .url(buildDeviceUrl(device, bluetoothPath))
                    .timeout(timeout)
                    .responseType(DeviceInfoBluetooth.class)
                    .account(account)
                    .syncVO(bluetooth)
                    .build()
                    .execute());

            // A failure is logged and reported, which can mark the device offline, but it is not
            // thrown.
            if (response.exception != null) {
                Logger.error("JalvaZo.Bluetooth", "get() failed", response.exception);
                reportConnectionError(context, device, response.exception);
            }

            return response;
        }

        /**
         * Serializes the device list with a new default Gson, not the shared GsonHolder instance.
         * It is then PUT to the notifications base path.
         */
        public static RequestResult updateNotificationDevices(final Context context,
                                                    final HttpRequestFactory transport,
                                                    final RequestTimeout timeout,
                                                    final AccountVO account,
                                                    final DeviceVO device,
                                                    final NotificationListDevices devices) {

            // PUT /api/v1/device/bluetooth/notifications/

            String devicesString = new Gson().toJson(devices);

            final RequestResult response = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .url(buildDeviceUrl(device, notificationsDevicesPath))
                    .timeout(timeout)
                    .responseType(String.class)
                    .account(account)
                    .jsonBody(devicesString)
                    .build()
                    .execute());

            // Logged only. The caller reads the outcome from the returned result.
            if (response.exception != null) {
                Logger.error("JalvaZo.Bluetooth", "get() failed", response.exception);
            }

            return response;
        }

        /**
         * Targets one notification device by id. For deviceId "x1" the path is
         * "/api/v1/device/bluetooth/notifications/devices/x1", with the id appended without
         * encoding.
         */
        public static RequestResult setBluetoothDeviceEnabled(final Context context,
                                                                final HttpRequestFactory transport,
                                                                final RequestTimeout timeout,
                                                                final AccountVO account,
                                                                final DeviceVO device,
                                                                final String deviceId,
                                                                final boolean isEnabled) {

            // PUT /api/v1/device/bluetooth/notifications/devices/:id

            String path = devicesPath.concat("/" + deviceId);

            // The body is {"enabled": true} or {"enabled": false}. A JSONException here is only
            // printed, and the request still goes out.
            JSONObject object = new JSONObject();
            try {
                object.put("enabled", isEnabled);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            final RequestResult response = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .url(buildDeviceUrl(device, path))
                    .timeout(timeout)
                    .responseType(String.class)
                    .account(account)
                    .jsonBody(object.toString())
                    .build()
                    .execute());

            // Failures are logged only, with no offline reporting.
            if (response.exception != null) {
                Logger.error("JalvaZo.Bluetooth", "get() failed", response.exception);
            }

            return response;
        }

        /**
         * Adds and removes apps on the notification whitelist, and reads the current filter. It
         * shares the notifications base path with Bluetooth.
         */
        public static abstract class NotificationFilter {

            /**
             * With the base ending in "/", this gives
             * "/api/v1/device/bluetooth/notifications/filter".
             */
            private static final String filterPath = Bluetooth.getNotificationsPath().concat("filter");

            /**
             * "/api/v1/device/bluetooth/notifications/filter/whitelist". The add and remove calls
             * pass their packages in its "apps" query parameter.
             */
            private static final String whitelistPath = filterPath.concat("/whitelist");

            /**
             * Removes the packages of the given app from the notification whitelist.
             */
            public static RequestResult deleteFilter(final Context context,
                                                     final HttpRequestFactory transport,
                                                     final RequestTimeout timeout,
                                                     final AccountVO account,
                                                     final DeviceVO device,
                                                     final NotificationsFilter.SupportedApp filter) {
                // DELETE /api/v1/device/bluetooth/notifications/filter/whitelist?apps=ID1

                final String packages = joinPackages(filter.getPackages());

                // The comma-joined package list is appended to the URL as it is, with no query
                // encoding. A package name containing reserved characters would reach the device
                // unescaped.
                final RequestResult response = RequestRunner.newBuilder(context)
                        .skipProblemCheck(true)
                        .transport(transport)
                        .method("DELETE")
                        .url(buildDeviceUrl(device, whitelistPath + "?apps=" + packages))
                        .timeout(timeout)
                        .account(account)
                        .build()
                        .execute();

                // An IOException is reported and returned as an exception-only result. Other
                // outcomes return the input filter wrapped in a result, not a device response.
                if (response != null && response.exception instanceof IOException) {
                    Logger.error("JalvaZo.Bluetooth", "filterDelete() failed,", response.exception);
                    reportConnectionError(context, device, response.exception);
                    return new RequestResult<>(response.exception);
                }

                return new RequestResult<>(filter);
            }

            /**
             * Adds the packages of the given app to the notification whitelist.
             */
            public static RequestResult enableFilter(final Context context,
                                                     final HttpRequestFactory transport,
                                                     final RequestTimeout timeout,
                                                     final AccountVO account,
                                                     final DeviceVO device,
                                                     final NotificationsFilter.SupportedApp filter) {
                // PUT /api/v1/device/bluetooth/notifications/filter/whitelist?apps=ID1
                final String packages = joinPackages(filter.getPackages());

                // The same URL as deleteFilter but with PUT, which adds the packages. The response
                // type is set to String even though the result returned below wraps the filter.
                final RequestResult response = RequestRunner.newBuilder(context)
                        .skipProblemCheck(true)
                        .transport(transport)
                        .method("PUT")
                        .url(buildDeviceUrl(device, whitelistPath + "?apps=" + packages))
                        .timeout(timeout)
                        .account(account)
                        .responseType(String.class)
                        .build()
                        .execute();

                // Error handling mirrors deleteFilter: IOExceptions come back in the result
                // instead of being thrown.
                if (response != null && response.exception instanceof IOException) {
                    Logger.error("JalvaZo.Bluetooth", "filterEnable() failed,", response.exception);
                    reportConnectionError(context, device, response.exception);
                    return new RequestResult<>(response.exception);
                }

                return new RequestResult<>(filter);
            }

            /**
             * Joins package names with commas and no spaces. ["a","b","c"] becomes "a,b,c", a
             * single entry gives just that name, and an empty list gives "", which leaves the
             * query as "?apps=".
             */
            private static String joinPackages(final List<String> packagesList) {

                final StringBuilder packagesString = new StringBuilder();

                for (String s : packagesList) {
                    // A comma is added before every element except the first. The builder's length
                    // tells whether anything has been written yet.
                    if (packagesString.length() > 0) {
                        packagesString.append(',');
                    }
                    packagesString.append(s);
                }
                return packagesString.toString();
            }

            /**
             * Reads the whole notification filter, parsed as NotificationsFilter. Failures are
             * logged and returned, not thrown.
             */
            public static RequestResult getFilter(final Context context,
                                                final HttpRequestFactory transport,
                                                final RequestTimeout timeout,
                                                final AccountVO account,
                                                final DeviceVO device) {
                // GET /api/v1/device/bluetooth/notifications/filter

                final RequestResult response = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                        .transport(transport)
                        .method("GET")
                        .url(buildDeviceUrl(device, filterPath))
                        .timeout(timeout)
                        .responseType(NotificationsFilter.class)
                        .account(account)
                        .build()
                        .execute());

                if (response.exception != null) {
                    Logger.error("JalvaZo.Bluetooth", "get() failed", response.exception);
                }

                return response;
            }
        }

        //endregion
    }

    /**
     * Reads and sets the device volume, keeping the cached audio info in step with each successful
     * call.
     */
    public abstract static class Audio {

        /**
         * "/api/v1/audio", used for both GET and PUT.
         */
        private static final String audioPath = "/api/v1".concat("/audio");

        //region Public methods
        public static RequestResult getAudio(final Context context,
                                           final HttpRequestFactory transport,
                                           final RequestTimeout timeout,
                                           final AccountVO account,
                                           final DeviceVO device)
                throws IOException {

            // GET  'audio'

            final RequestResult audio = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("GET")
                    .url(buildDeviceUrl(device, audioPath))
                    .timeout(timeout)
                    .account(account)
                    .responseType(DeviceInfoAudio.class)
                    .build()
                    .execute();

            // getAudio checks for a null result itself instead of using requireNonNull, and throws
            // an unchecked RuntimeException in that case.
            if (audio == null) {
                throw new RuntimeException("Result is null. Have you set ResponseType?");
            }

            // Any exception is logged and reported, then cast to IOException and thrown. The
            // method is declared to throw only IOException.
            if (audio.exception != null) {
                Logger.error("JalvaZo.Audio", "get() failed", audio.exception);
                reportConnectionError(context, device, audio.exception);
                throw (IOException) audio.exception;
            }

            final RequestResult result;
            // A success whose body is not a DeviceInfoAudio, including a null body, throws
            // IllegalArgumentException. Only a real DeviceInfoAudio is cached and returned.
            if (audio.result instanceof DeviceInfoAudio) {
                result = audio;
            } else {
                throw new IllegalArgumentException("Result.result is not an instance of DeviceInfoAudio");
            }

            DeviceInfoStoreProvider.getInstance().setAudioInfo(device.id, (DeviceInfoAudio) result.result);
            return result;
        }

        /**
         * Sends a DeviceInfoAudio that carries only the volume.
         */
        public static void setVolume(final Context context,
                              final HttpRequestFactory transport,
                              final RequestTimeout timeout,
                              final AccountVO account,
                              final DeviceVO device,
                              final int value) throws IOException {

            // PUT  'audio'

            final DeviceInfoAudio value2 = new DeviceInfoAudio();
            value2.setVolume(value);

            final RequestResult response = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .url(buildDeviceUrl(device, audioPath))
                    .timeout(timeout)
                    .syncVO(value2)
                    .account(account)
                    .build()
                    .execute();

            // An IOException is reported and rethrown before the cache write below, so a failed
            // call leaves the cached audio info as it was.
            if (response != null && response.exception instanceof IOException) {
                Logger.error("JalvaZo.Audio", "setVolume() failed", response.exception);
                reportConnectionError(context, device, response.exception);
                throw (IOException) response.exception;
            }

            // Stores the request object itself as the cached audio info. The cached entry then
            // holds only the volume that was just set, not the other audio fields from an earlier
            // getAudio.
            DeviceInfoStoreProvider.getInstance().setAudioInfo(device.id, value2);
        }

        //endregion
    }

    /**
     * Reads device info, optionally limited to named sections, and sets the name, mode and
     * software update state. Reads on a known device fan the response out into the per-section
     * cache entries.
     */
    public abstract static class Device {

        /**
         * "/api/v1/info", used for the short info read and for the mode and name setters.
         */
        private static final String infoPath = "/api/v1".concat("/info");

        /**
         * "/api/v1/upgrade", which starts a device software update. It is distinct from
         * Apps.upgradePath.
         */
        private static final String upgradePath = "/api/v1".concat("/upgrade");

        /**
         * "/api/v1/upgrade/check", which asks the device to check for updates.
         */
        private static final String upgradeCheckPath = upgradePath.concat("/check");

        //region Public methods
        public static RequestResult getDeviceInfo(
                final Context context,
                final HttpRequestFactory transport,
                final RequestTimeout timeout,
                final AccountVO account,
                final DeviceVO device,
                final String... sections) {

            // GET  '/api/v1'

            ensureHost(device);
            // Delegates to fetchDeviceInfo over HTTPS, passing the device id so the sections get
            // cached, and passing false for quickTimeout.
            return fetchDeviceInfo(context, transport, timeout, account, device.host, device.id, /* isSecure = */ true, /* quickTimeout = */ false, sections);
        }

        /**
         * Shared by the known-device read and the default-host read. The host, scheme and optional
         * id decide where the request goes and whether the result is cached.
         */
        public static RequestResult fetchDeviceInfo(
                final Context context,
                final HttpRequestFactory transport,
                final RequestTimeout timeout,
                final AccountVO account,
                final String host,
                final Long id,
                final boolean isSecure,
                final boolean quickTimeout,
                final String... sections) {

            // GET  '/api/v1'
            final Uri.Builder builder = Uri.parse(buildUrl(host, "/api/v1", isSecure))
                    .buildUpon();

            if (sections != null) {

                for (final String section : sections) {
                    builder.appendQueryParameter(section, "1");
                }
            }

            final Uri uri = builder.build();

            // The quickTimeout flag is passed straight into skipProblemCheck. The known-device
            // read passes false, and the default-host read passes true.
            final RequestResult device = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                    .skipProblemCheck(quickTimeout)
                    .transport(transport)
                    .method("GET")
                    .uri(uri)
                    .timeout(timeout)
                    .responseType(DeviceInfo.class)
                    .account(account)
                    .build()
                    .execute());

            // Failures are logged at debug level only. This method never calls
            // reportConnectionError, so a failed info read does not mark a device offline.
            if (device.exception != null) {
                Logger.debug("JalvaZo.Device", "get() failed: " + device.exception);
            } else {
                final DeviceInfo deviceInfo = (DeviceInfo) device.result;
                // Caching needs both a parsed body and a device id. getDefaultDeviceInfo passes a
                // null id, so its results are returned without being stored.
                if (deviceInfo != null && id != null) {

                    final long deviceId = id;

                    final DeviceInfoStore deviceInfoStore = DeviceInfoStoreProvider.getInstance();

                    // A call with no section filter stores all eleven parts of the response: the
                    // ten info sections plus the app list.
                    if (sections == null || sections.length == 0) {

                        deviceInfoStore.setInfo(deviceId, deviceInfo.getInfo());
                        deviceInfoStore.setBatteryInfo(deviceId, deviceInfo.getBattery());
                        deviceInfoStore.setDisplayInfo(deviceId, deviceInfo.getDisplay());
                        deviceInfoStore.setScreensaverSettings(deviceId, deviceInfo.getScreensaver());
                        deviceInfoStore.setAudioInfo(deviceId, deviceInfo.getAudio());
                        deviceInfoStore.setWifiInfo(deviceId, deviceInfo.getWifi());
                        deviceInfoStore.setBluetoothInfo(deviceId, deviceInfo.getBluetooth());
                        deviceInfoStore.setMemoryInfo(deviceId, deviceInfo.getMemory());
                        deviceInfoStore.setClockInfo(deviceId, deviceInfo.getClock());
                        deviceInfoStore.setPrivacy(deviceId, deviceInfo.getPrivacy());

                        // Apps from the combined response are stored as they come. They do not get
                        // the title and widget post-processing that Apps.getApps applies.
                        deviceInfoStore.setApps(deviceId, deviceInfo.getApps());
                    } else {

                        // With a section filter, only the named sections are written. For example,
                        // {"wifi","memory"} updates those two cache entries and leaves the others
                        // as they were.
                        for (final String section : sections) {

                            switch (section) {
                                case "info":
                                    deviceInfoStore.setInfo(deviceId, deviceInfo.getInfo());
                                    break;
                                case "battery":
                                    deviceInfoStore.setBatteryInfo(deviceId, deviceInfo.getBattery());
                                    break;
                                case "clock":
                                    deviceInfoStore.setClockInfo(deviceId, deviceInfo.getClock());
                                    break;
                                case "apps":
                                    deviceInfoStore.setApps(deviceId, deviceInfo.getApps());
                                    break;
                                case "display":
                                    deviceInfoStore.setDisplayInfo(deviceId, deviceInfo.getDisplay());
                                    break;
                                case "screensaver":
                                    deviceInfoStore.setScreensaverSettings(deviceId, deviceInfo.getScreensaver());
                                    break;
                                case "audio":
                                    deviceInfoStore.setAudioInfo(deviceId, deviceInfo.getAudio());
                                    break;
                                case "wifi":
                                    deviceInfoStore.setWifiInfo(deviceId, deviceInfo.getWifi());
                                    break;
                                case "bluetooth":
                                    deviceInfoStore.setBluetoothInfo(deviceId, deviceInfo.getBluetooth());
                                    break;
                                case "memory":
                                    deviceInfoStore.setMemoryInfo(deviceId, deviceInfo.getMemory());
                                    break;

                                case "privacy":
                                    deviceInfoStore.setPrivacy(deviceId, deviceInfo.getPrivacy());
                                    break;
                                // Names with no matching case are ignored for caching, even though
                                // they were still sent as query parameters.
                                default:
                                    break;
                            }
                        }
                    }
                }
            }

            return device;
        }

        /**
         * Reads info from the default setup host over HTTP, with quickTimeout set to true and no
         * device id. The parsed info is returned and nothing is cached.
         */
        public static RequestResult getDefaultDeviceInfo(
                final Context context,
                final HttpRequestFactory transport,
                final RequestTimeout timeout,
                final AccountVO account,
                final String... sections) {

            // GET  '/api/v1'
            return fetchDeviceInfo(context, transport, timeout, account, JalvaZo.getDefaultHost(), null, /* isSecure = */ false, /* quickTimeout = */ true, sections);
        }

        /**
         * A convenience wrapper that points getShortInfo at the default host over plain HTTP.
         */
        public static RequestResult getDefaultShortInfo(final Context context,
                                                        final HttpRequestFactory transport,
                                                        final AccountVO account) {
            final String host = getDefaultHost();
            final boolean isSecure = false;
            return getShortInfo(context, transport, account, host, isSecure);
        }

        /**
         * Get short device info from the given host.
         */
        public static RequestResult getShortInfo(final Context context,
                                                 final HttpRequestFactory transport,
                                                 final AccountVO account,
                                                 final String host,
                                                 final boolean isSecure) {

            // GET  '/api/v1/info'

            final RequestResult short_ = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("GET")
                    .url(buildUrl(host, infoPath, isSecure))
                    .responseType(DeviceInfoInfo.class)
                    .account(account)
                    .build()
                    .execute());

            // The request built above sets no timeout, unlike the other reads in this class.
            // Failures are logged and returned in the result without offline reporting.
            if (short_.exception != null) {
                Logger.error("JalvaZo.Device", "getShort() failed", short_.exception);
            }

            return short_;
        }

        /**
         * PUTs a DeviceInfoInfo with only the mode set. The cache is not updated afterwards.
         */
        public static void setMode(final Context context,
                            final HttpRequestFactory transport,
                            final RequestTimeout timeout,
                            final AccountVO account,
                            final DeviceVO device,
                            final String mode) throws IOException {

            // PUT  'info'
            final DeviceInfoInfo value = new DeviceInfoInfo();
            value.setMode(mode);

            final RequestResult request = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .url(buildDeviceUrl(device, infoPath))
                    .timeout(timeout)
                    .syncVO(value)
                    .account(account)
                    .build()
                    .execute();

            // An IOException is reported and rethrown. Other failures return normally.
            if (request != null && request.exception instanceof IOException) {
                Logger.error("JalvaZo.Device", "setMode() failed", request.exception);
                reportConnectionError(context, device, request.exception);
                throw (IOException) request.exception;
            }
        }

        /**
         * PUTs a DeviceInfoInfo with only the device name set to the info endpoint. Like setMode,
         * it leaves the cached info alone.
         */
        public static void setDeviceName(final Context context,
                                  final HttpRequestFactory transport,
                                  final RequestTimeout timeout,
                                  final AccountVO account,
                                  final DeviceVO device,
                                  final String name) throws IOException {

            // PUT  'info'
            final DeviceInfoInfo value = new DeviceInfoInfo();
            value.setDeviceName(name);

            final RequestResult request = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .url(buildDeviceUrl(device, infoPath))
                    .timeout(timeout)
                    .syncVO(value)
                    .account(account)
                    .build()
                    .execute();

            if (request != null && request.exception instanceof IOException) {
                Logger.error("JalvaZo.Device", "setName() failed", request.exception);
                reportConnectionError(context, device, request.exception);
                throw (IOException) request.exception;
            }
        }

        /**
         * Starts a software update with a body-less POST to "/api/v1/upgrade".
         */
        public static void softwareUpdate(final Context context,
                                   final HttpRequestFactory transport,
                                   final RequestTimeout timeout,
                                   final AccountVO account,
                                   final DeviceVO device) throws IOException {

            // POST  'upgrade'
            final RequestResult request = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("POST")
                    .url(buildDeviceUrl(device, upgradePath))
                    .timeout(timeout)
                    .account(account)
                    .build()
                    .execute();

            // Only an IOException is reported and rethrown. Other failures leave the caller with
            // no signal.
            if (request != null && request.exception instanceof IOException) {
                Logger.error("JalvaZo.Device", "softwareUpdate() failed", request.exception);
                reportConnectionError(context, device, request.exception);
                throw (IOException) request.exception;
            }
        }

        /**
         * Asks the device to check for updates. An HTTP error status is rethrown without being
         * reported, because the device was reachable.
         */
        public static void softwareUpdateCheck(final Context context,
                                        final HttpRequestFactory transport,
                                        final RequestTimeout timeout,
                                        final AccountVO account,
                                        final DeviceVO device) throws IOException {

            // GET  'upgrade/check'
            final RequestResult request = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("GET")
                    .url(buildDeviceUrl(device, upgradeCheckPath))
                    .timeout(timeout)
                    .account(account)
                    .build()
                    .execute();

            if (request != null && request.exception instanceof IOException) {
                Logger.error("JalvaZo.Device", "softwareUpdateCheck() failed", request.exception);
                // This guard sends only transport-level IOExceptions to reportConnectionError. The
                // exception is rethrown in both cases.
                if (!(request.exception instanceof HttpResponseException)) {
                    reportConnectionError(context, device, request.exception);
                }
                throw (IOException) request.exception;
            }
        }
        //endregion
    }

    /**
     * Sets brightness and display text, reads the list of display texts, and patches the cached
     * display info after successful writes.
     */
    public abstract static class Display {

        /**
         * "/api/v1/display", which takes brightness settings through PUT.
         */
        private static final String displayPath = "/api/v1".concat("/display");
        /**
         * "/api/v1/display/text", which takes one DeviceInfoDisplayText.
         */
        private static final String textPath = displayPath.concat("/text");
        /**
         * "/api/v1/display/text/list", read as a list of DeviceInfoDisplayText.
         */
        private static final String textListPath = textPath.concat("/list");

        //region Public methods
        public static void setBrightness(final Context context,
                                  final HttpRequestFactory transport,
                                  final RequestTimeout timeout,
                                  final AccountVO account,
                                  final DeviceVO device,
                                  final int value) throws IOException {

            // PUT  'display'
            final DeviceInfoDisplay value2 = new DeviceInfoDisplay();
            // A manual brightness value always turns automatic brightness off in the same request,
            // so the device does not override the value just sent.
            value2.setBrightnessAutomatic(false);
            value2.setBrightness(value);

            final RequestResult request = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .url(buildDeviceUrl(device, displayPath))
                    .timeout(timeout)
                    .account(account)
                    .syncVO(value2)
                    .build()
                    .execute();

            // Any exception type reaches this branch. It is reported, then cast to IOException and
            // thrown, which only fits because the method is declared to throw IOException.
            if (request != null && request.exception != null) {
                Logger.error("JalvaZo.Display", "brightnessSet() failed: ", request.exception);
                reportConnectionError(context, device, request.exception);
                throw (IOException) request.exception;
            }

            // After success, the cached display info is patched to match the request: automatic
            // off and the new brightness. The patched object is written back through
            // setDisplayInfo.
            DeviceInfoDisplay newValue = DeviceInfoStoreProvider.getInstance().getDisplayInfo(device.id);
            if (newValue != null) {
                newValue.setBrightnessAutomatic(false);
                newValue.setBrightness(value);
                DeviceInfoStoreProvider.getInstance().setDisplayInfo(device.id, newValue);
            }
        }

        /**
         * Unlike the other setters, this reports failure through its return value. It returns
         * false after logging and reporting, and true once the request and cache patch are done.
         */
        public static boolean setBrightnessAutomatic(final Context context,
                                              final HttpRequestFactory transport,
                                              final RequestTimeout timeout,
                                              final AccountVO account,
                                              final DeviceVO device,
                                              final boolean value) {

            // PUT  'display'
            final DeviceInfoDisplay value2 = new DeviceInfoDisplay();
            value2.setBrightnessAutomatic(value);

            final RequestResult request = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .url(buildDeviceUrl(device, displayPath))
                    .timeout(timeout)
                    .account(account)
                    .syncVO(value2)
                    .build()
                    .execute();

            // The instanceof Exception test is true exactly when the exception field is non-null.
            if (request != null && request.exception instanceof Exception) {
                Logger.error("JalvaZo.Display", "brightnessSetAutomatic() failed: ", request.exception);
                reportConnectionError(context, device, request.exception);
                return false;
            }

            // The cache is patched only on success and only if display info was already cached for
            // the device. Other display fields stay as they were.
            DeviceInfoDisplay newValue = DeviceInfoStoreProvider.getInstance().getDisplayInfo(device.id);
            if (newValue != null) {
                newValue.setBrightnessAutomatic(value);
                DeviceInfoStoreProvider.getInstance().setDisplayInfo(device.id, newValue);
            }

            return true;
        }

        /**
         * Reads the list of display texts. A null result is turned into NoContentException, and a
         * failure is rethrown.
         */
        public static RequestResult getTextList(final Context context,
                                          final HttpRequestFactory transport,
                                          final RequestTimeout timeout,
                                          final AccountVO account,
                                          final DeviceVO device)
                throws Exception {

            // GET  'display/text/list'

            final RequestResult request = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("GET")
                    .url(buildDeviceUrl(device, textListPath))
                    .timeout(timeout)
                    .account(account)
                    .responseType(new TypeToken<List<DeviceInfoDisplayText>>(){}.getType())
                    .build()
                    .execute();

            // The null check comes before reading request.exception, so a missing result never
            // causes a NullPointerException here.
            if (request == null) {
                throw new NoContentException();
            }

            if (request.exception != null) {
                Logger.error("JalvaZo.Display", "textList() failed: ", request.exception);
                reportConnectionError(context, device, request.exception);
                throw request.exception;
            }

            return request;
        }

        /**
         * PUTs one display text. On success, the cached display info gets this text through
         * setText.
         */
        public static void setText(final Context context,
                            final HttpRequestFactory transport,
                            final RequestTimeout timeout,
                            final AccountVO account,
                            final DeviceVO device,
                            final DeviceInfoDisplayText value)  throws Exception {

            // PUT  'display/text'

            final RequestResult request = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .url(buildDeviceUrl(device, textPath))
                    .timeout(timeout)
                    .account(account)
                    .syncVO(value)
                    .build()
                    .execute();

            // Any exception is reported and rethrown, and the cache update below is skipped.
            if (request != null && request.exception instanceof Exception) {
                Logger.error("JalvaZo.Display", "textSet() failed: ", request.exception);
                reportConnectionError(context, device, request.exception);
                throw request.exception;
            }

            DeviceInfoDisplay newValue = DeviceInfoStoreProvider.getInstance().getDisplayInfo(device.id);
            if (newValue != null) {
                newValue.setText(value);
                DeviceInfoStoreProvider.getInstance().setDisplayInfo(device.id, newValue);
            }
        }
        //endregion
    }

    /**
     * Sets the device clock and caches the value that was sent.
     */
    public abstract static class Clock {

        /**
         * "/api/v1/clock", used only for PUT here.
         */
        private static final String clockPath = "/api/v1".concat("/clock");

        //region Public methods
        public static void setTime(final Context context,
                            final HttpRequestFactory transport,
                            final RequestTimeout timeout,
                            final AccountVO account,
                            final DeviceVO device,
                            final DeviceInfoClock value) throws IOException {

            // PUT  'clock'

            final RequestResult request = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .url(buildDeviceUrl(device, clockPath))
                    .timeout(timeout)
                    .syncVO(value)
                    .account(account)
                    .build()
                    .execute();

            // On success the cached clock info is replaced with the DeviceInfoClock that was sent,
            // not with a reply from the device. On an IOException the cache keeps its previous
            // value.
            if (request != null && request.exception instanceof IOException) {
                Logger.error("JalvaZo.Clock", "setTime() failed", request.exception);
                reportConnectionError(context, device, request.exception);
                throw (IOException) request.exception;
            }

            DeviceInfoStoreProvider.getInstance().setClockInfo(device.id, value);
        }
        //endregion
    }

    /**
     * Sends screensaver settings and merges the enabled flag and widget into the cached settings.
     */
    public abstract static class Screensaver {

        /**
         * "/api/v1/screensaver", sent the full DeviceInfoScreensaver as the body.
         */
        private static final String screensaverPath = "/api/v1".concat("/screensaver");

        //region Public methods
        public static void setScreensaver(final Context context,
                                   final HttpRequestFactory transport,
                                   final RequestTimeout timeout,
                                   final AccountVO account,
                                   final DeviceVO device,
                                   final DeviceInfoScreensaver value)
                throws IOException {

            // PUT 'screensaver'

            final RequestResult request = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .url(buildDeviceUrl(device, screensaverPath))
                    .timeout(timeout)
                    .account(account)
                    .syncVO(value)
                    .build()
                    .execute();

            // An IOException is reported and rethrown before the cache merge, so a failed call
            // leaves the cached screensaver settings unchanged.
            if (request != null && request.exception instanceof IOException) {
                Logger.error("JalvaZo.Screensaver", "set() failed", request.exception);
                reportConnectionError(context, device, request.exception);
                throw (IOException) request.exception;
            }

            // The merge always copies the enabled flag but copies the widget only when one was
            // sent. A request with a null widget keeps the cached widget instead of clearing it.
            DeviceInfoScreensaver newValue = DeviceInfoStoreProvider.getInstance().getScreensaverInfo(device.id);
            if (newValue != null) {
                newValue.setEnabled(value.isEnabled());
                if (value.getWidget() != null) {
                    newValue.setWidget(value.getWidget());
                }
                DeviceInfoStoreProvider.getInstance().setScreensaverSettings(device.id, newValue);
            }
        }
        //endregion
    }

    /**
     * Adds, updates and deletes schedule entries, reads the schedule, and sets its sound,
     * mirroring each successful write into the cache.
     */
    public abstract static class Schedule2 {

        /**
         * "/api/v1/schedule/", with a trailing slash. getSchedule reads from this exact path.
         */
        private static final String schedulePath = "/api/v1".concat("/schedule/");

        /**
         * "/api/v1/schedule/entries". Update and delete add "?id=<id>" to it.
         */
        private static final String entriesPath = "/api/v1".concat("/schedule/entries");

        /**
         * "/api/v1/schedule/sound", which receives a Schedule.ScheduleSound.
         */
        private static final String soundPath = "/api/v1".concat("/schedule/sound");

        //region Public methods
        public static void addScheduleEntry(final Context context,
                                final HttpRequestFactory transport,
                                final RequestTimeout timeout,
                                final AccountVO account,
                                final DeviceVO device,
                                ScheduleEntry entry) throws IOException {

            // POST /api/v1/schedule/entries

            final RequestResult response = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("POST")
                    .url(buildDeviceUrl(device, entriesPath))
                    .timeout(timeout)
                    .syncVO(entry)
                    .responseType(String.class)
                    .account(account)
                    .build()
                    .execute());

            // Only an IOException stops the method. Other failures still fall through to adding
            // the entry to the cache.
            if (response.exception instanceof IOException) {
                Logger.error("JalvaZo.ScheduleMode", "setScheduleEntry() failed", response.exception);
                reportConnectionError(context, device, response.exception);
                throw (IOException) response.exception;
            }

            // The entry that was sent is added to the cache, not one returned by the device. Any
            // id the device assigns is therefore not reflected here.
            DeviceInfoStoreProvider.getInstance().addScheduleEntry(device.id, entry);
            Logger.debug("JalvaZo.ScheduleMode", "Added new widget entry " + entry.toString());
        }

        /**
         * Deletes one entry by id in the query string. The cache is not changed, so callers
         * wanting a fresh view must reload it, for example with getSchedule.
         */
        public static void deleteScheduleEntry(final Context context,
                                               final HttpRequestFactory transport,
                                               final RequestTimeout timeout,
                                               final AccountVO account,
                                               final DeviceVO device,
                                               ScheduleEntry entry) throws IOException {

            // DELETE /api/v1/schedule/entries?id=<id>

            final RequestResult response = RequestRunner.newBuilder(context)
                    .skipProblemCheck(true)
                    .transport(transport)
                    .method("DELETE")
                    .url(buildDeviceUrl(device, entriesPath+"?id="+entry.getId()))
                    .timeout(timeout)
                    .account(account)
                    .build()
                    .execute();

            // Only an IOException is reported and rethrown. The debug log below runs on every
            // other outcome.
            if (response != null && response.exception instanceof IOException) {
                Logger.error("JalvaZo.ScheduleMode", "deleteAllEntrys() failed", response.exception);
                reportConnectionError(context, device, response.exception);
                throw (IOException) response.exception;
            }

            Logger.debug("JalvaZo.ScheduleMode", "Deleted entry " + entry.toString());
        }

        /**
         * Reads the full schedule and replaces the cached schedule when a body was parsed.
         */
        public static RequestResult getSchedule(final Context context,
                                                final HttpRequestFactory transport,
                                                final RequestTimeout timeout,
                                                final AccountVO account,
                                                final DeviceVO device)
                throws IOException {

            // GET  'schedule'

            final RequestResult request = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("GET")
                    .url(buildDeviceUrl(device, schedulePath))
                    .timeout(timeout)
                    .account(account)
                    .responseType(Schedule.class)
                    .build()
                    .execute();

            // Any exception type is reported, then cast to IOException and thrown.
            if (request != null && request.exception != null) {
                Logger.error("JalvaZo.ScheduleMode", "get() failed", request.exception);
                reportConnectionError(context, device, request.exception);
                throw (IOException) request.exception;
            }

            // A successful call with an empty body returns the result without touching the cache.
            if (request != null && request.result != null) {
                DeviceInfoStoreProvider.getInstance().setSchedule(device.id, (Schedule) request.result);
            }

            return request;
        }

        /**
         * PUTs the schedule sound and, on success, stores the same sound object in the cache.
         */
        public static void updateScheduleSound(final Context context,
                                   final HttpRequestFactory transport,
                                   final RequestTimeout timeout,
                                   final AccountVO account,
                                   final DeviceVO device,
                                   Schedule.ScheduleSound sound) throws IOException {

            // PUT /api/v1/schedule/sound

            final RequestResult request = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .url(buildDeviceUrl(device, soundPath))
                    .timeout(timeout)
                    .syncVO(sound)
                    .responseType(String.class)
                    .account(account)
                    .build()
                    .execute());

            // requireNonNull guarantees the result exists, so only the exception's type is
            // checked. Non-IO failures still lead to the cache update.
            if (request.exception instanceof IOException) {
                Logger.error("JalvaZo.ScheduleMode", "updateEntry() failed", request.exception);
                reportConnectionError(context, device, request.exception);
                throw (IOException) request.exception;
            }

            DeviceInfoStoreProvider.getInstance().setScheduleSound(device.id, sound);
            Logger.debug("JalvaZo.ScheduleMode", "Update sound " + sound.toString());
        }

        /**
         * Updates one entry, identified by "?id=<id>", with the full entry as the body.
         */
        public static void updateScheduleEntry(final Context context,
                                               final HttpRequestFactory transport,
                                               final RequestTimeout timeout,
                                               final AccountVO account,
                                               final DeviceVO device,
                                               ScheduleEntry entry) throws IOException {

            // PUT /api/v1/schedule/entries?id=<id>

            final RequestResult response = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .url(buildDeviceUrl(device, entriesPath+"?id="+entry.getId()))
                    .timeout(timeout)
                    .syncVO(entry)
                    .responseType(String.class)
                    .account(account)
                    .build()
                    .execute());

            // Only an IOException is rethrown, so the cache is updated in every other case.
            if (response.exception instanceof IOException) {
                Logger.error("JalvaZo.ScheduleMode", "updateEntry() failed", response.exception);
                reportConnectionError(context, device, response.exception);
                throw (IOException) response.exception;
            }

            // The updated entry goes into the cache through addScheduleEntry, the same call used
            // for new entries. Whether that replaces an existing entry is decided inside the
            // store.
            DeviceInfoStoreProvider.getInstance().addScheduleEntry(device.id, entry);
            Logger.debug("JalvaZo.ScheduleMode", "Updated entry " + entry.toString());
        }
        //endregion
    }

    /**
     * Reads and writes the device's privacy settings over HTTPS. Writes check for a host first and
     * then patch the cached DevicePrivacy.
     */
    public abstract static class Privacy {

        /**
         * "/api/v1/privacy", shared by the read and all three writes.
         */
        private static final String privacyPath = "/api/v1".concat("/privacy");

        //region Public methods
        public static RequestResult getPrivacy(final Context context,
                                      final HttpRequestFactory transport,
                                      final RequestTimeout timeout,
                                      final AccountVO account,
                                      final DeviceVO device) {

            // GET  'privacy'

            final RequestResult response = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("GET")
                    .url(buildDeviceUrl(device, privacyPath))
                    .timeout(timeout)
                    .responseType(DevicePrivacy.class)
                    .account(account)
                    .build()
                    .execute());

            // An HTTP error status is logged but not reported. A success stores the parsed
            // DevicePrivacy for this device.
            if (response.exception != null) {
                Logger.error("JalvaZo", "getPrivacy()", response.exception);
                if (!(response.exception instanceof HttpResponseException)) {
                    reportConnectionError(context, device, response.exception);
                }
            } else {
                DeviceInfoStoreProvider.getInstance().setPrivacy(device.id, (DevicePrivacy) response.result);
            }
            return response;
        }

        /**
         * Sets whether crash logs are sent automatically.
         * @param confirmedCash crash agreement to confirm, or -999 to leave it unset
         */
        public static void setSendCrashLogs(final Context context,
                                            final HttpRequestFactory transport,
                                            final RequestTimeout timeout,
                                            final AccountVO account,
                                            final DeviceVO device,
                                            final Integer confirmedCash, final boolean value)
                throws IOException{

            // PUT  'privacy'

            if (TextUtils.isEmpty(device.host)) {
                // The host is checked here, inline, instead of through checkHost, and the check
                // runs before any body is built. It throws IllegalArgumentException for a null or
                // empty host.
                throw new IllegalArgumentException("DeviceVO.host must not be null nor empty");
            }

            // The crash-sending flag is always set. The agreement value is added only when it
            // differs from -999. Comparing the Integer with -999 unboxes it, so callers pass a
            // value and not null.
            final DevicePrivacySendCrashes crashes = new DevicePrivacySendCrashes();
            crashes.setAllowSendCrash(value);

            if (confirmedCash != -999) {
                crashes.setConfirmedCrashAgreement(confirmedCash);
            }

            final RequestResult request = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .url(buildUrl(device.host, privacyPath, /* isHttps = */ true))
                    .timeout(timeout)
                    .account(account)
                    .syncVO(crashes)
                    .build()
                    .execute();

            // Only transport-level IOExceptions are reported. HTTP status errors are rethrown
            // without marking the device offline.
            if (request != null && request.exception instanceof IOException) {
                Logger.error("JalvaZo", "setSendCrashLogsAutomatically() failed", request.exception);
                if (!(request.exception instanceof HttpResponseException)) {
                    reportConnectionError(context, device, request.exception);
                }
                throw (IOException) request.exception;
            }

            // On success, only the auto-send-crash flag of the cached privacy is updated. The
            // agreement value that was sent is not copied into the cache.
            DevicePrivacy newValue = DeviceInfoStoreProvider.getInstance().getPrivacy(device.id);
            if (newValue != null) {
                newValue.setAutoSendCrash(value);
                DeviceInfoStoreProvider.getInstance().setPrivacy(device.id, newValue);
            }
        }

        /**
         * Sets whether usage statistics are sent.
         * @param confirmedStats stats agreement to confirm, or -999 to leave it unset
         */
        public static void setSendStats(final Context context,
                                        final HttpRequestFactory transport,
                                        final RequestTimeout timeout,
                                        final AccountVO account,
                                        final DeviceVO device,
                                        final Integer confirmedStats,
                                        final boolean value)
                throws IOException {

            // PUT  'privacy'

            if (TextUtils.isEmpty(device.host)) {
                // Same host precondition as setSendCrashLogs, checked before the body is built.
                throw new IllegalArgumentException("DeviceVO.host must not be null nor empty");
            }

            // Mirrors setSendCrashLogs for statistics: the flag is always sent, and the agreement
            // only when it is not -999. For example, confirmedStats = 2 sends the agreement 2,
            // while -999 leaves it out.
            final DevicePrivacySendStats stats = new DevicePrivacySendStats();
            stats.setAllowSendStats(value);

            if (confirmedStats != -999) {
                stats.setConfirmedStatsAgreement(confirmedStats);
            }

            final RequestResult request = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .url(buildUrl(device.host, privacyPath, true))
                    .timeout(timeout)
                    .account(account)
                    .syncVO(stats)
                    .build()
                    .execute();

            // Error handling matches setSendCrashLogs: HTTP status errors are rethrown without
            // being reported.
            if (request != null && request.exception instanceof IOException) {
                Logger.error("JalvaZo", "setSendCrashLogsAutomatically() failed", request.exception);
                if (!(request.exception instanceof HttpResponseException)) {
                    reportConnectionError(context, device, request.exception);
                }
                throw (IOException) request.exception;
            }

            // On success, only the allow-send-stats flag of the cached privacy is patched and
            // written back.
            DevicePrivacy newValue = DeviceInfoStoreProvider.getInstance().getPrivacy(device.id);
            if (newValue != null) {
                newValue.setAllowSendStats(value);
                DeviceInfoStoreProvider.getInstance().setPrivacy(device.id, newValue);
            }
        }

        /**
         * Sends a ConfirmedDevicePrivacy as it is, then copies only its non-null flags into the
         * cache.
         */
        public static void updatePrivacy(final Context context,
                                  final HttpRequestFactory transport,
                                  final RequestTimeout timeout,
                                  final AccountVO account,
                                  final DeviceVO device,
                                  final ConfirmedDevicePrivacy value)
                throws IOException{
            // PUT  'privacy'

            if (TextUtils.isEmpty(device.host)) {
                // Same host precondition as the other privacy writes.
                throw new IllegalArgumentException("DeviceVO.host must not be null nor empty");
            }

            final RequestResult request = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .url(buildUrl(device.host, privacyPath, /* isHttps = */ true))
                    .timeout(timeout)
                    .account(account)
                    .syncVO(value)
                    .build()
                    .execute();

            // Only transport-level IOExceptions are reported, and the exception is rethrown either
            // way.
            if (request != null && request.exception instanceof IOException) {
                Logger.error("JalvaZo", "setSendCrashLogsAutomatically() failed", request.exception);
                if (!(request.exception instanceof HttpResponseException)) {
                    reportConnectionError(context, device, request.exception);
                }
                throw (IOException) request.exception;
            }

            // A null flag means "unchanged", so the cached value is kept. For example, sending
            // only allowSendStats = false leaves the cached auto-send-crash setting as it was.
            DevicePrivacy newValue = DeviceInfoStoreProvider.getInstance().getPrivacy(device.id);
            if (newValue != null) {
                if (value.getAllowSendStats() != null) {
                    newValue.setAllowSendStats(value.getAllowSendStats());
                }

                if (value.getAutoSendCrash() != null) {
                    newValue.setAutoSendCrash(value.getAutoSendCrash());
                }

                DeviceInfoStoreProvider.getInstance().setPrivacy(device.id, newValue);
            }
        }

        //endregion
    }

    /**
     * Lists and plays the sounds available on the device. The category and id travel as query
     * parameters.
     */
    public abstract static class Sounds {

        /**
         * "/api/v1/sounds", read with a "category" query parameter.
         */
        private static final String soundsPath = "/api/v1".concat("/sounds");

        /**
         * "/api/v1/sounds/play", a GET that takes "category" and "id".
         */
        private static final String playPath = soundsPath.concat("/play");

        //region Public methods
        public static RequestResult getSounds(final Context context,
                                             final HttpRequestFactory transport,
                                             final RequestTimeout timeout,
                                             final AccountVO account,
                                             final DeviceVO device,
                                             final String category) {

            // GET  'sounds'
            final Uri uri = Uri.parse(buildDeviceUrl(device, soundsPath))
                    .buildUpon()
                    .appendQueryParameter("category", category)
                    .build();

            // The sound list is parsed as plain strings. The URI above carries
            // "?category=<category>", encoded by Uri.Builder.
            final Type type = new TypeToken<List<String>>() {
            }.getType();

            final RequestResult result = (RequestResult) requireNonNull(RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("GET")
                    .uri(uri)
                    .timeout(timeout)
                    .responseType(type)
                    .account(account)
                    .build()
                    .execute());

            // Failures are logged only. There is no offline reporting, and the exception travels
            // back in the result.
            if (result.exception != null) {
                Logger.error("JalvaZo.Sounds", "get()", result.exception);
            }
            return result;
        }

        /**
         * Playing is a GET with both parameters. For category "c" and id "i" the query is
         * "?category=c&id=i".
         */
        public static void playSound(final Context context,
                                     final HttpRequestFactory transport,
                                     final RequestTimeout timeout,
                                     final AccountVO account,
                                     final DeviceVO device,
                                     final String category,
                                     final String id) throws IOException {

            // GET  'sounds/play'
            final Uri uri = Uri.parse(buildDeviceUrl(device, playPath))
                    .buildUpon()
                    .appendQueryParameter("category", category)
                    .appendQueryParameter("id", id)
                    .build();

            final RequestResult request = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("GET")
                    .uri(uri)
                    .timeout(timeout)
                    .account(account)
                    .build()
                    .execute();

            // An IOException is logged and rethrown without being reported, so a failed play never
            // marks the device offline.
            if (request != null && request.exception instanceof IOException) {
                Logger.error("JalvaZo.Sounds", "play() failed", request.exception);
                throw (IOException) request.exception;
            }
        }
        //endregion
    }

    /**
     * Reads the regions the device offers and sets its locale.
     */
    public abstract static class DeviceLocale {

        /**
         * "/api/v1/i18n", the base of both locale endpoints.
         */
        private static final String i18nPath = "/api/v1".concat("/i18n");

        /**
         * "/api/v1/i18n/regions", parsed as a list of DeviceRegion.
         */
        private static final String regionsPath = i18nPath.concat("/regions");

        /**
         * "/api/v1/i18n/locale", the target of setLocale.
         */
        private static final String localePath = i18nPath.concat("/locale");

        //region Public methods
        public static RequestResult getRegions(final Context context,
                                                final HttpRequestFactory transport,
                                                final RequestTimeout timeout,
                                                final AccountVO account,
                                                final DeviceVO device)
        throws Exception {

            // GET  'i18n/regions'

            final Type getRegionsType = new TypeToken<List<DeviceRegion>>(){}.getType();

            // getRegions follows the same null-then-exception order as Display.getTextList: a null
            // result becomes NoContentException, and any other failure is reported and rethrown.
            final RequestResult request = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("GET")
                    .url(buildDeviceUrl(device, regionsPath))
                    .timeout(timeout)
                    .account(account)
                    .responseType(getRegionsType)
                    .build()
                    .execute();

            if (request == null) {
                throw new NoContentException();
            }

            if (request.exception != null) {
                Logger.error("JalvaZo.Locale", "textList() failed: ", request.exception);
                reportConnectionError(context, device, request.exception);
                throw request.exception;
            }

            return request;
        }

        /**
         * Sends {"locale": value} using the extended timeout, as the GUI status indicator call
         * also does.
         */
        public static void setLocale(final Context context,
                              final HttpRequestFactory transport,
                              final RequestTimeout timeout,
                              final AccountVO account,
                              final DeviceVO device,
                              final String value) throws IOException {

            // PUT  'i18n/locale'

            final JSONObject value2 = new JSONObject();
            // A JSONException while building the body becomes a RuntimeException, so no request is
            // sent.
            try {
                value2.put("locale", value);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            final RequestResult request = RequestRunner.newBuilder(context)
                    .transport(transport)
                    .method("PUT")
                    .withExtendedTimeout()
                    .url(buildDeviceUrl(device, localePath))
                    .timeout(timeout)
                    .account(account)
                    .jsonBody(value2.toString())
                    .responseType(String.class)
                    .build()
                    .execute();

            // Only an IOException is reported and rethrown. The String response is otherwise
            // discarded.
            if (request != null && request.exception instanceof IOException) {
                Logger.error("JalvaZo.Locale", "setLocale() failed", request.exception);
                reportConnectionError(context, device, request.exception);
                throw (IOException) request.exception;
            }
        }
        //endregion
    }

    //region Private methods

    public static String getApiBasePath() {
        // Returns the same base literal that every path constant in this class starts with.
        return "/api/v1";
    }

    /**
     * Package-private access to the host check, used by helpers outside buildDeviceUrl such as
     * Apps.getWidgetSettingsUrl and Device.getDeviceInfo.
     */
    static void ensureHost(final DeviceVO device) {
        checkHost(device);
    }

    /**
     * Rejects a null or empty host with IllegalArgumentException before any URL is built. A
     * non-empty host is not otherwise validated.
     */
    private static void checkHost(final DeviceVO device) {
        if (TextUtils.isEmpty(device.host)) {
            throw new IllegalArgumentException("DeviceVO host must not be null nor empty");
        }
    }

    /**
     * The host for setup and default-device calls comes from the GatewayMonitor singleton. It is
     * read fresh on each call, so two calls can see different hosts.
     */
    public static String getDefaultHost() {

        return GatewayMonitor.getInstance().getHost();
    }

    public static String buildDeviceUrl(final DeviceVO device, final String path) {
        checkHost(device);
        return buildUrl(device.host, path, true);
    }

    /**
     * Concatenates scheme, host, explicit port and path with no separator checks. The path must
     * start with "/", and the host must be non-null, or host.length() throws.
     */
    public static String buildUrl(final String host, final String path, final boolean isSecure) {

        final String protocol = isSecure ? "https://" : "http://";
        final String port = isSecure ? ":443" : ":80";

        return new StringBuilder(host.length() + 12)
                .append(protocol)
                .append(host)
                .append(port)
                .append(path)
                .toString();
    }

    /**
     * Package-private entry point used by all nested classes. It passes the device and exception
     * to the filtering logic below.
     */
    static void reportConnectionError(Context context, final DeviceVO device, final Exception ex) {
        handleConnectionError(context, device, ex);
    }

    /**
     * Decides whether a failure means the device is unreachable. For example, a ConnectException
     * with no cause marks the device offline, a SocketTimeoutException counts as unreachable, and
     * an HTTP error status or a plain interruption is ignored.
     */
    private static void handleConnectionError(final Context context, final DeviceVO device, final Exception ex) {

        if (!(ex instanceof IOException)) {
            return; // Not a connection problem.
        }

        if (ex instanceof HttpResponseException) {
            return; // The device answered, so it is reachable.
        }

        if (ex instanceof InterruptedIOException) {

            if (!(ex instanceof SocketTimeoutException)) {
                return; // Interrupted, but not timed out.
            }
        }

        // When there is a cause, it must pass the same test. An IOException that wraps a non-IO
        // cause, or an interruption that is not a timeout, leaves the device online.
        final Throwable nestedException = ex.getCause();

        if (nestedException != null) {

            if (!(nestedException instanceof IOException)) {
                return; // Caused by something other than I/O.
            }

            if (nestedException instanceof InterruptedIOException) {
                if (!(nestedException instanceof SocketTimeoutException)) {
                    return; // Interrupted, but not timed out.
                }
            }
        }

        // Reached only for transport-level IOExceptions, or for timeouts whose cause, if any, is
        // also a transport-level IOException or timeout.
        markOffline(context, device, ex);
    }

    /**
     * Writes the offline flag and the failure's class name into the device row of the content
     * provider, whose URI is built from device.id.
     */
    private static void markOffline(Context context, DeviceVO device, Exception ex) {
        // The initial capacity of 2 matches the two values stored: the online flag and the
        // exception class name.
        final ContentValues values = new ContentValues(2);
        values.put("device_is_online", false);

        Exception exception = ex;

        // When the exception wraps another Exception, the cause's class name is recorded instead,
        // since it names the underlying failure. A cause that is an Error, or no cause at all,
        // keeps the outer exception's name.
        final Throwable fatal = exception.getCause();
        if (fatal instanceof Exception) {
            exception = (Exception)fatal;
        }

        values.put("device_connect_exception", exception.getClass().getCanonicalName());

        // Calls update on the device row with no selection, so only the row at that URI is
        // changed. Any observers of that row can then see the new online state.
        context.getContentResolver().update(ProviderContract.Devices.buildUriFromId(device.id), values, null, null);
    }

    //endregion

}
