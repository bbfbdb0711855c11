package com.solnenix.jalvazo.client;

import util.Checks;
import util.Logger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpRequestFactory;
import com.google.gson.reflect.TypeToken;
import com.solnenix.jalvazo.pelraro.config.icon.Base64IconInfo;
import com.solnenix.jalvazo.pelraro.config.icon.editor.IconContents;
import com.solnenix.jalvazo.pelraro.config.icon.editor.PublishIcon;
import com.solnenix.jalvazo.model.inbox.InboxStatus;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.model.local.DeviceVO;
import com.solnenix.jalvazo.model.store.StoreApp;
import com.solnenix.jalvazo.model.store.StoreApps;
import com.solnenix.jalvazo.model.store.StoreFeaturedCategory;
import com.solnenix.jalvazo.model.store.StoreTortaRix;
import com.solnenix.jalvazo.model.web.ContentReport;
import com.solnenix.jalvazo.model.web.IconCategory;
import com.solnenix.jalvazo.model.web.IconInfo;
import com.solnenix.jalvazo.model.web.JalvaZoWebException;
import com.solnenix.jalvazo.model.web.LoginAccount;
import com.solnenix.jalvazo.model.web.LoginResponse;
import com.solnenix.jalvazo.model.web.RegistrationAccount;
import com.solnenix.jalvazo.model.web.SoftwareUpdateInfo;
import com.solnenix.jalvazo.model.web.UserConnection;
import com.solnenix.jalvazo.model.web.UserInfo;
import com.solnenix.jalvazo.model.web.WebDevice;
import com.solnenix.jalvazo.model.web.WebError;
import com.solnenix.jalvazo.model.web.WebSettings.JavascriptObject;
import com.solnenix.jalvazo.ui.WelcomeActivity;

import settings.AppSettings;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This is a static-only holder that groups cloud calls by area. Each call builds one RequestRunner
 * request and returns or throws its outcome.
 */
public abstract class JalvaZoWeb
{
    //
    // <editor-fold desc="static class 'Device'">
    //

    /**
     * Cloud API for devices API calls.
     */
    public static abstract class Device
    {
        /**
         * Each nested group logs under the outer tag plus a suffix, for example
         * "JalvaZoWeb.Device".
         */
        private static final String logTag = JalvaZoWeb.logTag + ".Device";

        /**
         * Device calls use the bare API version, so getDevices targets CLOUD_URL +
         * "/api/v1/devices".
         */
        private static final String basePath = CLOUD_API_VERSION;


        //
        // <editor-fold desc="Requests">
        //

        /**
         * List all user devices.
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @return A {@link WebDevice} items.
         */
        public static RequestResult<List<WebDevice>> getDevices(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials)
        {
            final String resourcePath = "/devices";
            final RequestResult<List<WebDevice>> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("GET")
                    .url(CLOUD_URL + basePath + resourcePath)
                    .account(credentials)
                    .responseType(new TypeToken<List<WebDevice>>(){}.getType())
                    .build()
                    .execute());
            // Any failure is logged. Only a 401 additionally clears the account and returns the
            // user to the welcome screen.
            if (requestResult.exception != null)
            {
                Logger.logMessage(logTag, "get() failed: " + requestResult.exception.toString());
                JalvaZoWeb.redirectOnUnauthorized(context, requestResult.exception);
            }

            return requestResult;
        }

        public static RequestResult<SoftwareUpdateInfo> getSoftwareUpdateInfo(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, String version)
        {
            final String resourcePath = "/firmware/info";
            // A null version omits the query parameter entirely, giving
            // ".../api/v1/firmware/info".
            Uri.Builder uriBuilder = Uri.parse(CLOUD_URL + basePath + resourcePath).buildUpon();
            if (version != null)
                uriBuilder.appendQueryParameter("version", version);
            String action = uriBuilder.toString();
            RequestResult<SoftwareUpdateInfo> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("GET")
                    .url(action)
                    .account(credentials)
                    .responseType(SoftwareUpdateInfo.class)
                    .build()
                    .execute());
            if (requestResult.exception != null)
            {
                Logger.logMessage(logTag, "getSoftwareUpdateInfo() failed: " + requestResult.exception);
                JalvaZoWeb.redirectOnUnauthorized(context, requestResult.exception);
            }
            return requestResult;
        }

        /**
         * Remove devices.
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @param csvId       device ids
         * @throws IOException if the request fails
         */
        public static void deleteDevices(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, String csvId) throws IOException
        {
            final String resourcePath = "/devices";
            // appendQueryParameter percent-encodes the value, so the commas in a CSV list are sent
            // encoded: "1,2" becomes "1%2C2".
            String uri = Uri.parse(CLOUD_URL + basePath + resourcePath).buildUpon()
                    .appendQueryParameter("device_ids", csvId)
                    .toString();
            RequestResult<Void> result = RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("DELETE")
                    .acceptJson()
                    .url(uri)
                    .account(credentials)
                    .build()
                    .execute();
            // Only an IOException is rethrown. A null result, or an exception of any other type,
            // makes this return normally as if the delete had succeeded.
            if (result != null && result.exception instanceof IOException)
            {
                throw (IOException)result.exception;
            }
        }

        /**
         * Set IP address of the device.
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @param device      device
         * @param ip          IP
         * @throws IOException if the request fails
         */
        public static void setDeviceIp(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, DeviceVO device, String ip)
                throws IOException
        {
            // remoteId is concatenated into the path without encoding.
            final String resourcePath = "/devices/"+ device.remoteId +"/ip";
            RequestResult<Void> result = RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("PUT")
                    .acceptJson()
                    .url(CLOUD_URL + basePath + resourcePath)
                    .account(credentials)
                    .params(Collections.singletonMap("internal_ip", ip))
                    .build()
                    .execute();
            // This branch has no logout redirect, so a 401 is only logged and rethrown.
            if (result != null && result.exception instanceof IOException)
            {
                Logger.logException(logTag, "setIP() failed", result.exception);
                throw (IOException)result.exception;
            }
        }

        /**
         * Set name of the device.
         *
         * @param credentials  Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @param deviceRemoteId id of device to set name
         * @param name         name
         * @throws IOException if the request fails
         */
        public static void setDeviceName(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, String deviceRemoteId, String name) throws IOException
        {
            // deviceRemoteId goes into the path unencoded.
            final String resourcePath = "/devices/"+deviceRemoteId;
            RequestResult<Void> result = RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("PUT")
                    .acceptJson()
                    .url(CLOUD_URL + basePath + resourcePath)
                    .account(credentials)
                    .params(Collections.singletonMap("name", name))
                    .build()
                    .execute();
            if (result != null && result.exception instanceof IOException)
            {
                Logger.logException(logTag, "setName() failed", result.exception);
                // HttpResponseException is an IOException, so a 401 reaches this branch. The
                // logout redirect starts first, and the caller still receives the exception.
                JalvaZoWeb.redirectOnUnauthorized(context, result.exception);
                throw (IOException)result.exception;
            }
        }

        //
        // </editor-fold>
        //
    }

    //
    // </editor-fold>
    //

    //
    // <editor-fold desc="static class 'Icons'">
    //

    /**
     * Cloud API for icons API calls.
     */
    public static abstract class Icons
    {
        private static final String logTag = JalvaZoWeb.logTag + ".Icons";

        /**
         * Icon calls live under "/api/v1/dev", unlike device calls, which use "/api/v1".
         */
        private static final String basePath = CLOUD_API_VERSION + "/dev";

        //
        // <editor-fold desc="Requests">
        //
        /**
         * Get the icon image.
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @param iconId      the icon ID
         * @return {@link IconContents}, or exception.
         */
        public static RequestResult<IconContents> getIconContents(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, long iconId)
        {
            final String resourcePath = "/icons/" + iconId + "/contents";
            final RequestResult<IconContents> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("GET")
                    .url(CLOUD_URL + basePath + resourcePath)
                    .account(credentials)
                    .responseType(IconContents.class)
                    .build()
                    .execute());
            // Icon content failures are logged but never trigger the logout redirect.
            if (requestResult.exception != null)
            {
                Logger.logMessage(logTag, "contentsGet() failed: " + requestResult.exception.toString());
            }
            return requestResult;
        }

        /**
         * Get the icon image by url.
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @param url full icon file name url
         * @return Icon file bytes, or exception.
         */
        public static RequestResult<byte[]> getIconContentsBinary(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, String url)
        {
            // The URL is used as given, with no CLOUD_URL prefix, but the account credentials are
            // still attached to the request.
            RequestResult<byte[]> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("GET")
                    .url(url)
                    .account(credentials)
                    .responseType(byte[].class)
                    .build()
                    .execute());
            if (requestResult.exception != null)
            {
                Logger.logMessage(logTag, "contentsGetBinary() failed: " + requestResult.exception.toString());
            }
            return requestResult;
        }

        /**
         * List all user icons.
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @param limit       (optional) Number of entries to return, -1 if not used
         * @param skip        (optional) Number of entries to skip, -1 if not used
         * @param search      (optional) Search string
         * @return The {@link IconInfo} list or exception.
         */
        public static RequestResult<List<IconInfo>> getIcons(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, long categoryId, int limit, int skip, String search)
        {
            final String resourcePath = "/icons";
            Uri.Builder builder = Uri.parse(CLOUD_URL + basePath + resourcePath).buildUpon();
            // -1 is the "not used" sentinel for limit, skip and categoryId. TextUtils.isEmpty
            // treats a null search and an empty search alike. For example, limit 20, skip 40,
            // categoryId -1 and search "" give ".../api/v1/dev/icons?limit=20&skip=40".
            if (limit != -1)
            {
                builder.appendQueryParameter("limit", Integer.toString(limit));
            }
            if (skip != -1)
            {
                builder.appendQueryParameter("skip", Integer.toString(skip));
            }
            if (categoryId != -1)
            {
                builder.appendQueryParameter("category", Long.toString(categoryId));
            }
            if (!TextUtils.isEmpty(search))
            {
                builder.appendQueryParameter("search", search);
            }
            String action = builder.toString();
            final RequestResult<List<IconInfo>> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("GET")
                    .url(action)
                    .account(credentials)
                    .responseType(new TypeToken<List<IconInfo>>(){}.getType())
                    .build()
                    .execute());
            if (requestResult.exception != null)
            {
                Logger.logMessage(logTag, "get() failed: " + requestResult.exception.toString());
            }
            return requestResult;
        }

        /**
         * Publish an icon.
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @param publishIcon details about the icon for publish it
         * @return result of publishing
         */
        public static RequestResult2<Base64IconInfo> publishIcon(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, PublishIcon publishIcon)
        {
            final String resourcePath = "/icons";
            // A 403 response body is parsed as Base64IconInfo into the error payload instead of
            // being dropped. The long timeout applies to the whole publish request.
            RequestResult2<Base64IconInfo> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("POST")
                    .url(CLOUD_URL + basePath + resourcePath)
                    .timeout(RequestTimeout.LONG)
                    .account(credentials)
                    .responseType(Base64IconInfo.class)
                    .errorType(Base64IconInfo.class)
                    .errorStatus(403)
                    .jsonBody(publishIcon)
                    .build()
                    .execute());
            Exception e = requestResult.exception;
            // HTTP status errors, including the 403 that carries a payload, are left to the caller
            // without logging. Only other failures are logged.
            if (e != null && !(e instanceof HttpResponseException))
            {
                Logger.logException(logTag, "publish() failed", e);
            }
            return requestResult;
        }

        /**
         * Publish an edited icon.
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @param publishIcon details about the icon for publish it
         * @param iconId      icon id
         * @return result of publishing
         */
        public static RequestResult2<Base64IconInfo> publishEditedIcon(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, PublishIcon publishIcon, long iconId)
        {
            final String resourcePath = "/icons/" + iconId;
            // This has the same request shape as publishIcon, but it uses PUT to the icon's own
            // path. A 403 is still parsed as Base64IconInfo.
            final RequestResult2<Base64IconInfo> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("PUT")
                    .url(CLOUD_URL + basePath + resourcePath)
                    .timeout(RequestTimeout.LONG)
                    .account(credentials)
                    .responseType(Base64IconInfo.class)
                    .errorType(Base64IconInfo.class)
                    .errorStatus(403)
                    .jsonBody(publishIcon)
                    .build()
                    .execute());
            Exception e = requestResult.exception;
            // As in publishIcon, only failures that are not HTTP status errors are logged.
            if (e != null && !(e instanceof HttpResponseException))
            {
                Logger.logException(logTag, "publishEdited() failed", e);
            }
            return requestResult;
        }

        /**
         * List categories
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @return A {@link IconCategory} items.
         */
        public static RequestResult<List<IconCategory>> getCategories(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials)
        {
            final String resourcePath = "/icons/categories";
            RequestResult<List<IconCategory>> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("GET")
                    .url(CLOUD_URL + basePath + resourcePath)
                    .account(credentials)
                    .responseType(new TypeToken<List<IconCategory>>(){}.getType())
                    .build()
                    .execute());
            if (requestResult.exception != null)
            {
                Logger.logMessage(logTag, "categoriesGet() " + requestResult.exception);
            }

            return requestResult;
        }

        /**
         * List categories filtered by category.
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @return A {@link IconCategory} items.
         */
        public static RequestResult<List<IconCategory>> getFilteredCategories(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials)
        {
            // This query string is written into the path literal rather than appended with
            // Uri.Builder, so it is sent exactly as written.
            final String resourcePath = "/icons/categories?filter=category";
            RequestResult<List<IconCategory>> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("GET")
                    .url(CLOUD_URL + basePath + resourcePath)
                    .account(credentials)
                    .responseType(new TypeToken<List<IconCategory>>(){}.getType())
                    .build()
                    .execute());
            if (requestResult.exception != null)
            {
                Logger.logMessage(logTag, "categoriesGet() " + requestResult.exception);
            }

            return requestResult;
        }

        /**
         * Record icon popularity.
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @param appUniqueIconId app package + icon id
         */
        public static void recordIconPopularity(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, String appUniqueIconId) throws IOException
        {
            // appUniqueIconId is placed in the path unencoded, so any characters it contains are
            // sent as they are.
            final String resourcePath = "/icons/" + appUniqueIconId + "/popularity";
            RequestResult<String> requestResult = RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("POST")
                    .url(CLOUD_URL + basePath + resourcePath)
                    .responseType(String.class)
                    .account(credentials)
                    .build()
                    .execute();
            // A popularity failure is rethrown without a logout redirect, even on a 401.
            if (requestResult != null && requestResult.exception instanceof IOException)
            {
                Logger.logException(logTag, "statisticIcon() failed", requestResult.exception);
                throw (IOException)requestResult.exception;
            }
        }

        /**
         * Reports an icon.
         */
        public static RequestResult<String> reportIcon(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, ContentReport contentReport, long cloudIconId)
        {
            final String resourcePath = "/icons/" + cloudIconId + "/report";
            RequestResult<String> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("PUT")
                    .url(CLOUD_URL + basePath + resourcePath)
                    .timeout(RequestTimeout.LONG)
                    .account(credentials)
                    .responseType(String.class)
                    .errorType(String.class)
                    .errorStatus(403)
                    .jsonBody(contentReport)
                    .build()
                    .execute());
            // A report is neither logged nor redirected on 401. A 403 body comes back as a String
            // error payload.
            return requestResult;
        }

        //
        // </editor-fold>
        //
    }

    //
    // </editor-fold>
    //

    //
    // <editor-fold desc="static class User">
    //

    /**
     * Cloud API for user API calls.
     */
    public static abstract class User
    {
        private static final String logTag = JalvaZoWeb.logTag + ".User";


        //
        // <editor-fold desc="Requests">
        //

        /**
         * Register a new user.
         *
         * @param registrationAccount Registration info
         * @return User info, or {@link WebError WebError}, or exception.
         */
        public static RequestResult2<LoginResponse> register(Context context, HttpRequestFactory httpRequestInitializer, RegistrationAccount registrationAccount)
        {
            // Registration sends no account credentials, since the user has none yet. A failure
            // body is parsed into WebError.
            RequestResult2<LoginResponse> result = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("POST")
                    .url(CLOUD_URL + registerPath)
                    .acceptJson()
                    .responseType(LoginResponse.class)
                    .errorType(WebError.class)
                    .serializedBody(registrationAccount, true)
                    .build()
                    .execute());

            if (result.exception != null)
            {
                Logger.logException(logTag, "register() failed", result.exception);
            }

            return result;
        }

        /**
         * Delete connection from the account.
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @throws IOException if the request fails
         */
        public static void deleteConnection(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, String userAuth) throws IOException
        {
            // The user auth value travels as the "x-user-auth" header, not as a query or body
            // parameter. The request is a DELETE on the registration path.
            Map<String,String> fields = new HashMap<>();
            fields.put("x-user-auth", userAuth);
            RequestResult<Void> result = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("DELETE")
                    .headers(fields)
                    .url(CLOUD_URL + registerPath)
                    .account(credentials)
                    .responseType(Void.class)
                    .build()
                    .execute());

            if (result.exception != null)
            {
                Logger.logException(logTag, "connectionDelete() failed", result.exception);
                throw (IOException)result.exception;
            }
        }

        /**
         * List all user connections.
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @return A {@link UserConnection} items.
         */
        public static RequestResult<List<UserConnection>> getConnections(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials)
        {
            // This lists connections from "/api/v1/user/connections". Failures are logged and
            // returned, with no redirect.
            RequestResult<List<UserConnection>> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("GET")
                    .url(CLOUD_URL + connectionsPath)
                    .account(credentials)
                    .responseType(new TypeToken<List<UserConnection>>(){}.getType())
                    .build()
                    .execute());

            if (requestResult.exception != null)
            {
                Logger.logException(logTag, "connectionsGet() failed", requestResult.exception);
            }

            return requestResult;
        }

        /**
         * Delete connection by id from the account.
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @return Result of the request.
         */
        public static RequestResult<Void> deleteConnectionById(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, String id)
        {
            // The id is appended as a raw path segment under the connections path.
            RequestResult<Void> result = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("DELETE")
                    .url(CLOUD_URL + connectionsPath + "/" + id)
                    .account(credentials)
                    .responseType(Void.class)
                    .build()
                    .execute());

            if (result.exception != null)
            {
                Logger.logException(logTag, "connectionDelete() failed", result.exception);
            }

            return result;
        }

        /**
         * Update the subscription settings of the user.
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         */
        public static void updateSubscription(
                Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials,
                final UserInfo.Subscription subscription)
        {
            // A TreeMap keeps the keys sorted, so "news" is always sent before "promotions". The
            // anonymous subclass can read subscription only because the parameter is final.
            Map<String, Boolean> map = new TreeMap<String, Boolean>(){{
                put("news", subscription.isNewsSubscribed());
                put("promotions", subscription.isPromotionsSubscribed());
            }};
            RequestResult<String> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("PUT")
                    .url(CLOUD_URL + infoPath)
                    .account(credentials)
                    .params(map)
                    .acceptJson()
                    .responseType(String.class)
                    .build()
                    .execute());
            // A failed subscription update is only logged. The method returns normally, and the
            // caller gets no result to inspect.
            if (requestResult.exception != null)
            {
                Logger.logException(logTag, "put() failed", requestResult.exception);
            }
        }

        /**
         * User details / credentials
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @return {@link UserInfo} or exception.
         */
        public static RequestResult<UserInfo> getInfo(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials)
        {
            RequestResult<UserInfo> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("GET")
                    .url(CLOUD_URL + infoPath)
                    .account(credentials)
                    .responseType(UserInfo.class)
                    .build()
                    .execute());
            if (requestResult.exception != null)
            {
                Logger.logException(logTag, "get() failed", requestResult.exception);
            }

            return requestResult;
        }

        /**
         * Change the e-mail of the user.
         *
         * @param email e-mail to change
         * @throws JalvaZoWebException if the request fails
         */
        public static void changeEmail(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials,
                final String email) throws JalvaZoWebException
        {
            RequestResult2<Void> result = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("PUT")
                    .url(CLOUD_URL + changeEmailPath)
                    .account(credentials)
                    .params(Collections.singletonMap("email", email))
                    .responseType(Void.class)
                    .errorType(WebError.class)
                    .build()
                    .execute());

            if (result.exception != null)
            {
                Logger.logException(logTag, "changeEmail() failed", result.exception);

                // On any failure the WebError payload is wrapped in a JalvaZoWebException, so
                // callers get the server's error rather than the raw exception.
                throw new JalvaZoWebException((WebError) result.errorPayload);
            }
        }

        /**
         * Send change email request.
         *
         * @param email e-mail to change
         * @return {@link Void Void}, or exception.
         */
        public static RequestResult changeEmailUnchecked(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials,
                final String email)
        {
            // This variant declares no error type and does not log. The caller must inspect the
            // exception in the returned result.
            RequestResult result = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("PUT")
                    .url(CLOUD_URL + changeEmailPath)
                    .account(credentials)
                    .acceptJson()
                    .params(Collections.singletonMap("email", email))
                    .responseType(Void.class)
                    .build()
                    .execute());

            return result;
        }

        /**
         * Change the name of the user.
         *
         * @param name Changed name.
         * @throws JalvaZoWebException if the request fails
         */
        public static void changeName(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, final String name)
                throws JalvaZoWebException
        {
            RequestResult2<Void> result = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("PUT")
                    .url(CLOUD_URL + changeNamePath)
                    .account(credentials)
                    .params(Collections.singletonMap("name", name))
                    .responseType(Void.class)
                    .errorType(WebError.class)
                    .build()
                    .execute());

            if (result.exception != null)
            {
                Logger.logException(logTag, "changeName() failed", result.exception);

                // As in changeEmail, a failure surfaces as a JalvaZoWebException that carries
                // the WebError payload.
                throw new JalvaZoWebException((WebError) result.errorPayload);
            }
        }

        public static void changePassword(
                Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials,
                final String currentPassword, final String password, final String passwordConfirmation)
                throws JalvaZoWebException
        {
            RequestResult2<Void> result = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("POST")
                    .url(CLOUD_URL + changePassPath)
                    .account(credentials)
                    .params(new HashMap<String, String>() {{
                        put("current_password", currentPassword);
                        put("password", password);
                        put("password_confirmation", passwordConfirmation);
                    }})
                    .responseType(Void.class)
                    .errorType(WebError.class)
                    .build()
                    .execute());

            if (result.exception != null)
            {
                Logger.logException(logTag, "changeEmail() failed", result.exception);
                // A failed password change throws with the WebError payload. The raw exception is
                // only logged.
                throw new JalvaZoWebException((WebError) result.errorPayload);
            }
        }

        /**
         * Authenticates a user and creates a session.
         *
         * @param loginAccount login info
         * @return Logged-in user info or {@link WebError WebError}, or exception.
         */
        public static RequestResult2<LoginResponse> login(Context context, HttpRequestFactory httpRequestInitializer, LoginAccount loginAccount)
        {
            // Login sends no credentials. Its LoginResponse is what later becomes the AccountVO
            // passed to the other calls.
            RequestResult2<LoginResponse> result = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("POST")
                    .url(CLOUD_URL + loginPath)
                    .acceptJson()
                    .responseType(LoginResponse.class)
                    .errorType(WebError.class)
                    .serializedBody(loginAccount, true)
                    .build()
                    .execute());

            if (result.exception != null)
            {
                Logger.logException(logTag, "login() failed", result.exception);
            }

            return result;
        }

        /**
         * Request a password reset for the given e-mail.
         *
         * @param email e-mail to reset
         * @return {@link Void Void} or {@link WebError WebError}, or exception.
         */
        public static RequestResult2<Void> resetPassword(Context context, HttpRequestFactory httpRequestInitializer, final String email)
        {

            // A password reset is sent without credentials, with the e-mail as the only parameter.
            RequestResult2<Void> result = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("POST")
                    .url(CLOUD_URL + restorePassPath)
                    .acceptJson()
                    .params(Collections.singletonMap("email", email))
                    .responseType(Void.class)
                    .errorType(WebError.class)
                    .build()
                    .execute());

            if (result.exception != null)
            {
                Logger.logException(logTag, "resetPassword() failed", result.exception);
            }

            return result;
        }

        /**
         * Delete secondary user email.
         * @param email secondary email
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @return An {@link Void Void}.
         */
        public static RequestResult removeEmail(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, String email)
        {
            String uriWithParams = Uri.parse(CLOUD_URL + removeEmailPath).buildUpon()
                    .appendQueryParameter("email", email)
                    .toString();
            RequestResult<Void> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("DELETE")
                    .url(uriWithParams)
                    .account(credentials)
                    .responseType(Void.class)
                    .build()
                    .execute());
            return requestResult;
        }

        /**
         * Send the activation email again.
         * @param email e-mail the activation link goes to
         * @return An {@link Void Void}, or exception.
         */
        public static RequestResult resendActivationEmail(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, String email)
        {
            return Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("POST")
                    .url(CLOUD_URL + resendActivationPath)
                    .account(credentials)
                    .params(Collections.singletonMap("email", email))
                    .responseType(Void.class)
                    .build()
                    .execute());
        }

        /**
         * Delete the user's account.
         * @param password the user's password, confirming the deletion
         * @throws JalvaZoWebException if the request fails
         */
        public static void deleteAccount(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, final String password)
                throws JalvaZoWebException
        {
            RequestResult2<Void> result = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("POST")
                    .url(CLOUD_URL + deletePath)
                    .account(credentials)
                    .params(Collections.singletonMap("password", password))
                    .responseType(Void.class)
                    .errorType(WebError.class)
                    .build()
                    .execute());

            if (result.exception != null)
            {
                Logger.logException(logTag, "deleteAccount() failed", result.exception);
                throw new JalvaZoWebException((WebError) result.errorPayload);
            }
        }

        //
        // </editor-fold>
        //


        //
        // <editor-fold desc="Path Constants">
        //

        private static final String basePath = CLOUD_API_VERSION + "/user";

        /**
         * These paths are compile-time constants, so declaring them after the methods that use
         * them is harmless. This one resolves to "/api/v1/user/restorepass".
         */
        private static final String restorePassPath = basePath + "/restorepass";

        private static final String registerPath = basePath + "/reg";

        private static final String loginPath = basePath + "/login";

        private static final String infoPath = basePath + "/info";

        private static final String connectionsPath = basePath + "/connections";

        private static final String changeNamePath = basePath + "/changename";

        private static final String changeEmailPath = basePath + "/changeemail";

        private static final String changePassPath = basePath + "/changepass";

        private static final String removeEmailPath = basePath + "/removeemail";

        private static final String resendActivationPath = basePath + "/resendactivation";

        private static final String deletePath = basePath + "/delete";

        //
        // </editor-fold>
        //
    }

    //
    // </editor-fold>
    //

    //
    // <editor-fold desc="static class Store">
    //


    /**
     * Cloud API for store API calls.
     */
    public static abstract class Store
    {
        private static final String logTag = JalvaZoWeb.logTag + ".Store";

        //
        // <editor-fold desc="Requests">
        //

        /**
         * Get app details.
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @param packageName App's package name.
         * @return {@link StoreApp StoreApp}, or exception.
         */
        public static RequestResult<StoreApp> getApp(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, String packageName)
        {
            final RequestResult<StoreApp> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("GET")
                    .url(CLOUD_URL + appsPath + "/" + packageName + "/info")
                    .account(credentials)
                    .responseType(StoreApp.class)
                    .build()
                    .execute());
            if (requestResult.exception != null)
            {
                Logger.logMessage(logTag, "appGet() failed: " + requestResult.exception);
                JalvaZoWeb.redirectOnUnauthorized(context, requestResult.exception);
            }

            return requestResult;
        }

        /**
         * Get the list of apps.
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @param query       (optional) Search string
         * @param categoryId  (optional) Category ID. Becomes the part of URI
         * @param limit       (optional) Limit apps to return
         * @param developerId (optional)
         * @param skip        (optional) Skip n number of apps
         * @return App as {@link StoreApps StoreApps}, or exception.
         */
        public static RequestResult<StoreApps> getApps(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, String lmVersion,
                String query, Integer developerId, Long categoryId, Integer limit, Integer skip
                )
        {
            // The firmware parameter is always added, whatever lmVersion holds. A category ID
            // becomes an extra path segment rather than a query parameter. Uri.Builder keeps path
            // and query apart, so the segment still lands before the query even though it is
            // appended later. For example, lmVersion "2.0.0", categoryId 5, limit 10, skip null
            // and query "" give ".../api/v1/apps/5?firmware=2.0.0&limit=10".
            Uri.Builder builder = Uri.parse(CLOUD_URL + appsPath).buildUpon();
            builder.appendQueryParameter("firmware", lmVersion);
            // -2 is the "no category" sentinel here, not -1, so a categoryId of -1 is sent as the
            // path segment "-1".
            if (categoryId != null && categoryId != -2L)
                builder.appendPath(Long.toString(categoryId));
            // For limit and skip, -1 and null both mean "omit the parameter".
            if (limit != null && limit != -1)
                builder.appendQueryParameter("limit", Integer.toString(limit));
            if (skip != null && skip != -1)
                builder.appendQueryParameter("skip", Integer.toString(skip));
            // developerId is an Integer but is formatted through Long.toString after unboxing and
            // widening, so the text matches the plain int value.
            if (developerId != null)
                builder.appendQueryParameter("developer", Long.toString(developerId));
            if (!TextUtils.isEmpty(query))
                builder.appendQueryParameter("search", query);
            String action = builder.toString();
            final RequestResult<StoreApps> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("GET")
                    .url(action)
                    .account(credentials)
                    .responseType(StoreApps.class)
                    .build()
                    .execute());
            if (requestResult.exception != null)
            {
                Logger.logMessage(logTag, "appsGet() failed: " + requestResult.exception);
                JalvaZoWeb.redirectOnUnauthorized(context, requestResult.exception);
            }

            return requestResult;
        }

        public static RequestResult<List<StoreApp.Category>> getAppCategories(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials)
        {
            RequestResult<List<StoreApp.Category>> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("GET")
                    .url(CLOUD_URL + categoriesPath)
                    .account(credentials)
                    .responseType(new TypeToken<List<StoreApp.Category>>(){}.getType())
                    .build()
                    .execute());
            if (requestResult.exception != null)
            {
                Logger.logException(logTag, "appsCategoriesGet() failed", requestResult.exception);
                JalvaZoWeb.redirectOnUnauthorized(context, requestResult.exception);
            }

            return requestResult;
        }

        /**
         * Get the list of private apps.
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @return App as {@link StoreTortaRix StoreTortaRix}, or exception.
         */
        public static RequestResult<StoreTortaRix> getTortaRix(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, String lmVersion)
        {
            Uri.Builder builder = Uri.parse(CLOUD_URL + tortaRixPath).buildUpon();
            builder.appendQueryParameter("firmware", lmVersion);
            String action = builder.toString();
            // Private apps are fetched with the firmware parameter only. A failure here is logged
            // but does not trigger the 401 logout.
            final RequestResult<StoreTortaRix> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("GET")
                    .url(action)
                    .account(credentials)
                    .responseType(StoreTortaRix.class)
                    .build()
                    .execute());
            if (requestResult.exception != null)
            {
                Logger.logMessage(logTag, "getTortaRix() failed: " + requestResult.exception);
            }

            return requestResult;
        }

        /**
         * Get featured categories for specific firmware version
         *
         * @param lmVersion firmware version
         * @return List of StoreFeaturedCategory.
         */
        public static RequestResult<List<StoreFeaturedCategory>> getFeaturedCategories(
                Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, String lmVersion)
        {
            Uri.Builder builder = Uri.parse(CLOUD_URL + featuredPath).buildUpon();
            builder.appendQueryParameter("firmware", lmVersion);
            String action = builder.toString();
            // Featured categories depend on the firmware version passed in lmVersion, and a 401
            // logs the user out.
            RequestResult<List<StoreFeaturedCategory>> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("GET")
                    .url(action)
                    .account(credentials)
                    .responseType(new TypeToken<List<StoreFeaturedCategory>>(){}.getType())
                    .build()
                    .execute());
            if (requestResult.exception != null)
            {
                Logger.logException(logTag, "getFeaturedCategories failed", requestResult.exception);
                JalvaZoWeb.redirectOnUnauthorized(context, requestResult.exception);
            }

            return requestResult;
        }

        /**
         * Add a like (favorite) on behalf of the authenticated user.
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         */
        public static void likeApp(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, StoreApp storeApp)
                throws IOException
        {
            // A StoreApp without a package name fails before any network call, because the package
            // is part of the URL.
            if (storeApp.getPackage() == null) throw new IllegalArgumentException("StoreApp has no package name");
            RequestResult<Void> result = RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("POST")
                    .acceptJson()
                    .url(CLOUD_URL + appsPath+"/"+storeApp.getPackage()+"/like")
                    .account(credentials)
                    .build()
                    .execute();
            // A 401 triggers a logout here too, before the exception is rethrown. Exceptions that
            // are not IOException return silently.
            if (result != null && result.exception instanceof IOException)
            {
                Logger.logException(logTag, "appLike() failed", result.exception);
                JalvaZoWeb.redirectOnUnauthorized(context, result.exception);
                throw (IOException)result.exception;
            }
        }

        /**
         * Remove a like (favorite) on behalf of the authenticated user.
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         */
        public static void unlikeApp(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, StoreApp storeApp)
                throws IOException
        {
            // This is the same precondition as likeApp. Unlike differs only by using DELETE on the
            // same "/like" path.
            if (storeApp.getPackage() == null) throw new IllegalArgumentException("StoreApp has no package name");
            RequestResult<Void> result = RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("DELETE")
                    .acceptJson()
                    .url(CLOUD_URL + appsPath+"/"+storeApp.getPackage()+"/like")
                    .account(credentials)
                    .build()
                    .execute();
            // A 401 logs the user out before the IOException is rethrown.
            if (result != null && result.exception instanceof IOException)
            {
                Logger.logException(logTag, "appUnlike() failed", result.exception);
                JalvaZoWeb.redirectOnUnauthorized(context, result.exception);
                throw (IOException)result.exception;
            }
        }

        /**
         * Reports an app.
         */
        public static RequestResult<String> reportApp(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, ContentReport contentReport, String appPackageName)
        {
            // The package name goes into the path unencoded. A 403 body is returned as a String
            // error payload without logging.
            RequestResult<String> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("PUT")
                    .url(CLOUD_URL + appsPath+"/"+appPackageName+"/report")
                    .timeout(RequestTimeout.LONG)
                    .account(credentials)
                    .responseType(String.class)
                    .errorType(String.class)
                    .errorStatus(403)
                    .jsonBody(contentReport)
                    .build()
                    .execute());
            return requestResult;
        }

        //
        // </editor-fold>
        //

        //
        // <editor-fold desc="Path Constants">
        //

        private static final String
                appsPath = CLOUD_API_VERSION + "/apps";

        private static final String
                categoriesPath = appsPath + "/categories";

        private static final String
                tortaRixPath = appsPath + "/private";

        private static final String
                featuredPath = appsPath + "/featured";

        //
        // </editor-fold>
        //
    }

    //
    // </editor-fold>
    //


    //
    // <editor-fold desc="Constants">
    //

    private static final String logTag = "JalvaZoWeb";

    /**
     * The port is explicit and there is no trailing slash. Every path appended to this URL starts
     * with "/". The system property "jalvazo.cloud.url" overrides it.
     */
    private static final String CLOUD_URL = System.getProperty("jalvazo.cloud.url", "https://developer.cloud.example:443");

    private static final String CLOUD_API_VERSION = "/api/v1";

    /**
     * This host serves only the Inbox calls. WEB_API_VERSION is a separate constant from
     * CLOUD_API_VERSION, though both are "/api/v1". The system property "jalvazo.web.url" overrides
     * it.
     */
    private static final String WEB_URL = System.getProperty("jalvazo.web.url", "https://my.cloud.example:443");

    private static final String WEB_API_VERSION = "/api/v1";

    /**
     * Only an HttpResponseException with status 401 triggers a logout; every other exception and
     * status is ignored here. Callers invoke this before rethrowing or returning, so the redirect
     * happens even when the caller then handles the error.
     */
    static void redirectOnUnauthorized(Context context, Exception e)
    {
        if (e instanceof HttpResponseException && ((HttpResponseException)e).getStatusCode() == 401)
        {
            // the user have to be logged out
            AppSettings.getInstance(context).setAccountId(-1L);
            // makeRestartActivityTask starts a new task and clears the existing one. This is what
            // lets a non-Activity Context start the screen, and it leaves no earlier screen to
            // return to.
            Intent intent = Intent.makeRestartActivityTask(new ComponentName(context, WelcomeActivity.class));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // This extra is read under this exact key, even though the intent targets
            // WelcomeActivity. Renaming it breaks the logout message.
            intent.putExtra("com.solnenix.jalvazo.ui.SplashActivity.EXTRA_SHOW_LOGOUT_MESSAGE", true);
            context.startActivity(intent);
        }
    }


    /**
     * Cloud API for inbox API calls.
     */
    public static abstract class Inbox
    {
        private static final String logTag = JalvaZoWeb.logTag + ".Inbox";

        //
        // <editor-fold desc="Requests">
        //

        /**
         * Get the user inbox status
         *
         * @param credentials Identifies the authenticated user via token (response of "login" call) let be VO-object AccountVO
         * @param lastKnownTs (optional)
         * @return inbox status
         */
        public static RequestResult<InboxStatus> getInboxStatus(Context context, HttpRequestFactory httpRequestInitializer, AccountVO credentials, Long lastKnownTs)
        {
            // The inbox is served from WEB_URL, not CLOUD_URL. Its path is "/api/v1/inbox/status".
            Uri.Builder builder = Uri.parse(WEB_URL + inboxStatusPath).buildUpon();
            // The timestamp is sent only when it is positive. Null, 0 and negative values all
            // request the status without "ts".
            if (lastKnownTs != null && lastKnownTs > 0)
                builder.appendQueryParameter("ts", lastKnownTs.toString());
            final String url = builder.toString();
            RequestResult<InboxStatus> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method("GET")
                    .url(url)
                    .account(credentials)
                    .responseType(new TypeToken<InboxStatus>(){}.getType())
                    .build()
                    .execute());
            if (requestResult.exception != null)
            {
                Logger.logMessage(logTag, "get() failed: " + requestResult.exception.toString());
            }
            return requestResult;
        }

        //
        // </editor-fold>
        //


        //
        // <editor-fold desc="Path Constants">
        //

        private static final String basePath_new = WEB_API_VERSION + "/inbox";

        private static final String inboxStatusPath = basePath_new + "/status";

        //
        // </editor-fold>
        //
    }


    /**
     * The log tag suffix is ".WebSettings", not the class name.
     */
    public static abstract class SettingsRequests
    {
        private static final String logTag = JalvaZoWeb.logTag + ".WebSettings";


        //
        // <editor-fold desc="Requests">
        //

        /**
         * Performs the settings request described by the given object.
         */
        public static RequestResult2<byte[]> requestSettings(
                Context context, HttpRequestFactory httpRequestInitializer,
                AccountVO credentials,
                JavascriptObject obj, String obj_url,
                byte[] data)
        {
            // The HTTP method, the headers and the absolute URL all come from the caller. Nothing
            // is prefixed with CLOUD_URL. errorForAnyStatus makes every non-success status an
            // error, with the HttpResponseException itself as the payload.
            RequestResult2<byte[]> requestResult = Checks.notNull(RequestRunner.newBuilder(context)
                    .requestInitializer(httpRequestInitializer)
                    .method(obj.getMethod())
                    .url(obj_url)
                    .account(credentials)
                    .rawBody(data)
                    .headers(obj.getHeaders())
                    .timeout(RequestTimeout.JALVAZO_LONG)
                    .responseType(byte[].class)
                    .errorType(HttpResponseException.class)
                    .errorForAnyStatus()
                    .build()
                    .execute());
            // HTTP status failures go to the caller unlogged. Only transport or parsing failures
            // are logged.
            if (requestResult.exception != null && !(requestResult.exception instanceof HttpResponseException))
            {
                Logger.logMessage(logTag, "requestSettings() failed. Error message: " + requestResult.exception.getMessage());
            }
            return requestResult;
        }

        //
        // </editor-fold>
        //
    }

}
