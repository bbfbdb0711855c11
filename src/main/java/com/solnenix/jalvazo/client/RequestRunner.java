package com.solnenix.jalvazo.client;

import model.ClientInfo;
import app.network.nsd.FormContent;
import locale.LocaleProvider;
import streams.ByteStreamUtils;
import streams.CharStreamUtils;
import streams.ResourceCloser;
import app.util.ArrayUtils;
import util.Logger;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.gson.JsonParseException;
import com.solnenix.jalvazo.model.local.AccountVO;
import com.solnenix.jalvazo.utils.gson.GsonCodec;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;
import com.solnenix.jalvazo.utils.gson.GsonSerializableUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A Http request class.
 */

public class RequestRunner {

    private static final String TAG = "RequestRunner";

    private HttpRequest request;

    private Type resultType;

    private Type errorType;

    /**
     * Replaced by the builder's timeout in build, which has the same default.
     */
    private RequestTimeout timeout = RequestTimeout.DEFAULT;

    /**
     * Null means every status code qualifies for error-body parsing.
     */
    private int[] statusCodes;

    /** Read timeout of at least RequestTimeout.LONG. */
    private boolean extendedTimeout;

    /** Failures are not logged. */
    private boolean skipProblemCheck;

    /** Set by enableDebugLogging: the outcome of execute is logged. */
    private boolean debugLogging;

    /**
     * Use the Builder to create the {@link RequestRunner} instance.
     */
    protected RequestRunner() {

    }

    /**
     * These package-level static setters let Builder.build fill a runner it has just created.
     */
    static void setErrorType(final RequestRunner requestRunner, final Type errorType) {
        requestRunner.errorType = errorType;
    }

    static void setStatusCodes(final RequestRunner requestRunner, final int[] codes) {
        requestRunner.statusCodes = codes;
    }

    static void setRequest(final RequestRunner requestRunner, final HttpRequest request) {
        requestRunner.request = request;
    }

    static void setResultType(final RequestRunner requestRunner, final Type resultType) {
        requestRunner.resultType = resultType;
    }

    static void setTimeout(final RequestRunner requestRunner, final RequestTimeout timeout) {
        requestRunner.timeout = timeout;
    }

    /**
     * Sets the Accept-Language header to the request.
     *
     * @param request The request instance.
     */
    public static void setAcceptLanguage(final HttpRequest request) {
        final String acceptLanguage = buildAcceptLanguage();

        request.getHeaders().set("Accept-Language", acceptLanguage);
    }

    /**
     * Applies the client info to the request.
     *
     * @param request     The request instance.
     */
    public static void applyCredentials(final HttpRequest request,
                                        final ClientInfo clientInfo) {
        request.setSuppressUserAgentSuffix(true);

        request.getHeaders().setUserAgent(clientInfo.toString());
    }

    /**
     * fr_FR gives "fr-FR, fr;q=0.8 ,en;q=0.1". en_US gives "en-US, en;q=0.8".
     */
    private static String buildAcceptLanguage() {
        final Locale locale = LocaleProvider.getLocale();
        final String language = locale.getLanguage();
        final String acceptLang = locale.toString().replaceAll("_", "-");

        final StringBuilder buf = new StringBuilder();
        buf.append(acceptLang).append(", ").append(locale.getLanguage()).append(";q=0.8");
        // The low-weight English fallback is added only when the language is not already English.
        if (!Locale.ENGLISH.getLanguage().equals(language)) {
            buf.append(" ,en;q=0.1");
        }

        Logger.i(TAG, "locale: " + language);

        return buf.toString();
    }

    /**
     * Creates a new {@link Builder} instance.
     *
     * @param context A Context instance.
     * @return A Builder instance.
     */
    public static Builder newBuilder(final Context context) {
        return new Builder(context);
    }

    /**
     * Yields true only when type is a Class that targetType can be assigned to. For example,
     * (Object.class, Void.class) is true and (String.class, Void.class) is false.
     */
    private static boolean isTypeAssignable(@Nullable final Type type, final Class targetType) {
        if (type == null) {
            return false;
        }

        if (type instanceof Class) {
            return ((Class) type).isAssignableFrom(targetType);
        } else if (type instanceof ParameterizedType) {
            final Type rawType = ((ParameterizedType) type).getRawType();
            if (rawType instanceof Class) {
                ((Class) rawType).isAssignableFrom(targetType);
            }
            return false;
        }
        return false;
    }

    private static void logFailure(final HttpRequest request, final Exception e) {
        if (Logger.isErrorEnabled) {
            Logger.w(TAG, String.format(Locale.US, "Request failed %s %s %s", request.getRequestMethod(), request.getUrl(), e));
        }
    }

    private static void logResponse(final String response) {
        if (Logger.isVerbose && null != response) {
            Logger.i(TAG, response);
        }
    }

    /**
     * The error body is parsed only if it exists, the status code matches and errorType is set and
     * not Void. Otherwise the result carries the exception alone with a null error object.
     */
    private RequestResult2 parseErrorResult(final HttpResponseException e) {
        // A null statusCodes matches every status code.
        final boolean isMatching = statusCodes == null || ArrayUtils.contains(statusCodes, e.getStatusCode());
        final boolean hasErrorType = errorType != null && !isTypeAssignable(errorType, Void.class);

        // An error type of HttpResponseException takes the exception itself as the payload.
        if (isMatching && errorType instanceof Class && HttpResponseException.class.isAssignableFrom((Class) errorType)) {
            return new RequestResult2(e, e);
        }

        final String responseError = e.getContent();

        Object resultError = null;
        if (responseError != null && isMatching && hasErrorType) {
            logResponse(responseError);

            try {
                resultError = GsonCodec.fromJson(responseError, errorType);

                final boolean isParcelable = resultError instanceof Parcelable;
                final boolean isSerializable = resultError instanceof Serializable;
                if (!isParcelable && !isSerializable) {
                    // This RuntimeException is not caught by execute. It reaches the caller after
                    // the finally block has closed resources.
                    throw new RuntimeException("The error result returned from " +
                            "fromJsonObject method for type " + errorType +
                            " is not a Parcelable nor Serializable.");
                }
            } catch (final NoContentException e2) {
                // no content
            }
        }

        return new RequestResult2(e, resultError);
    }

    /**
     * available() is only an estimate. When it is 0 or negative, the initial capacity is 100 *
     * 1024 = 102400 bytes, and the buffer grows past it as needed.
     */
    private static byte[] readAllBytes(final InputStream inputStream) throws IOException {
        int streamSize = inputStream.available();
        if (streamSize <= 0)
            streamSize = 100 * 1024;
        final ByteArrayOutputStream result = new ByteArrayOutputStream(streamSize);
        ByteStreamUtils.copy(inputStream, result);
        inputStream.close();
        return result.toByteArray();
    }

    /**
     * Executes the request synchronously. This operation may block for a indefinite period of time,
     * so don't execute it in the UI thread.
     *
     * @return A {@link RequestResult2} instance.
     */
    public RequestResult2 execute() {
        // Readers and streams registered here are closed in the finally block, whichever branch
        // ran.
        final ResourceCloser ctx = ResourceCloser.create();
        HttpResponse response = null;

        RequestResult2 requestResult;

        try {
            request.setConnectTimeout(timeout.timeout);
            request.setReadTimeout(extendedTimeout ? Math.max(timeout.timeout, RequestTimeout.LONG.timeout) : timeout.timeout);

            response = request.execute();

            Logger.i(TAG, "Request url: " + request.getUrl().toString());
            if (response.isSuccessStatusCode()) {
                // A null b() is treated like the error branch: the response is wrapped in
                // HttpResponseException and parsed as an error.
                if (response.getContent() == null) {
                    requestResult = parseErrorResult(new HttpResponseException(response));
                } else {
                    // With no result type set, execute returns null rather than a RequestResult2.
                    if (null == resultType) {
                        requestResult = null;
                    } else if (isTypeAssignable(resultType, Void.class)) {
                        requestResult = new RequestResult2(Void.class, response.getStatusCode(), response.getHeaders());
                    } else {
                        if (isTypeAssignable(resultType, String.class)) {
                            final InputStreamReader reader = ctx.register(new InputStreamReader(response.getContent()));
                            requestResult = new RequestResult2(CharStreamUtils.readAll(reader), response.getStatusCode(), response.getHeaders());
                        } else if (isTypeAssignable(resultType, byte[].class)) {
                            final byte[] data = readAllBytes(ctx.register(response.getContent()));
                            requestResult = new RequestResult2(data, response.getStatusCode(), response.getHeaders());
                        } else {
                            final Reader jsonReader = ctx.register(new InputStreamReader(response.getContent()));
                            final Object result;

                            String content = response.parseAsString();
                            // Keeps only the first of concatenated JSON objects.
                            if (content.contains("}{")) {
                                // For example, {"a":1}{"b":2} is split at the first "}{" and the
                                // brace is re-added, giving {"a":1}.
                                Logger.d(TAG, "Original Response: " + content);
                                content = content.split("\\}\\{")[0] + "}";
                                Logger.d(TAG, "Fixed Response: " + content);
                            }

                            if (isTypeAssignable(resultType, List.class)) {
                                result = GsonCodec.fromJsonList(content, resultType);
                            } else {
                                result = GsonCodec.fromJson(content, resultType);
                            }

                            final boolean isParcelable = result instanceof Parcelable;
                            final boolean isSerializable = result instanceof Serializable;

                            // Not caught below, so it propagates out of execute after cleanup in
                            // the finally block.
                            if (!isParcelable && !isSerializable) {
                                throw new RuntimeException("The result returned from " +
                                        "fromJsonObject method for class " + resultType +
                                        " is not a Parcelable nor Serializable.");
                            }

                            requestResult = new RequestResult2(result, response.getStatusCode(), response.getHeaders());
                        }
                    }
                }
            } else {
                final HttpResponseException responseException = new HttpResponseException(response);
                requestResult = parseErrorResult(responseException);
            }

        } catch (final HttpResponseException e) {
            if (!skipProblemCheck) {
                logFailure(request, e);
            }
            try {
                requestResult = parseErrorResult(e);
            } catch (final JsonParseException e2) {
                requestResult = new RequestResult2(e);
            }

        } catch (final IOException | JsonParseException | IllegalCharsetNameException e) {
            if (!skipProblemCheck) {
                logFailure(request, e);
            }
            requestResult = new RequestResult2(e);
        } finally {
            // The registered readers are closed before response.a(). Failures in either are only
            // logged and never replace the result computed above.
            try {
                ctx.close();
            } catch (final IOException e) {
                if (Logger.isErrorEnabled) {
                    Logger.w(TAG, String.format(Locale.US, "Closing request failed %s %s %s",
                            request.getRequestMethod(), request.getUrl(), e));
                }
            }

            if (response != null) {
                try {
                    response.disconnect();
                } catch (final IOException e) {
                    if (Logger.isErrorEnabled) {
                        Logger.w(TAG, String.format(Locale.US, "Disconnecting request failed %s %s %s",
                                request.getRequestMethod(), request.getUrl(), e));
                    }
                }
            }
        }

        if (debugLogging && requestResult != null) {
            Logger.d(TAG, "Response of " + request.getUrl() + ": " + (requestResult.exception != null ? requestResult.exception : requestResult.result));
        }
        return requestResult;
    }

    /**
     * Logs the outcome of {@link #execute()} (result or exception) at debug level.
     *
     * @return This instance.
     */
    public RequestRunner enableDebugLogging() {
        this.debugLogging = true;
        return this;
    }


    /**
     * A {@link RequestRunner} builder.
     */
    public static final class Builder {

        private HttpRequest request;

        private HttpRequestFactory requestFactory;

        private String method;

        private AccountVO account;

        private Type resultType;

        private Type errorType;

        private RequestTimeout timeout = RequestTimeout.DEFAULT;

        private int[] statusCodes;

        /**
         * When true, build returns a LockingRequestRunner.
         */
        private boolean locked;

        private boolean extendedTimeout;

        private boolean skipProblemCheck;

        /**
         * Makes prepare and prepareWithHeaders run only once together. Whichever runs first wins,
         * so headers passed to a later prepareWithHeaders are dropped.
         */
        private boolean prepared;

        private ClientInfo credentials;

        /**
         * @param context A Context instance.
         */
        Builder(final Context context) {
            super();

            // Client info is resolved once from the context when the builder is created and
            // applied in build.
            credentials = new ClientInfoProvider(context).getClientInfo();
        }

        private static void setJsonContentType(final HttpRequest request) {
            request.getHeaders().setContentType("application/json");
        }

        private static void setFormContentType(final HttpRequest request) {
            request.getHeaders().setContentType("application/x-www-form-urlencoded");
        }

        /**
         * Call order is setRequestFactory, then setMethod, then any setter that touches the
         * request.
         */
        private void checkRequestSet() {
            if (request == null) {
                throw new IllegalStateException("Call setMethod() first");
            }
        }

        /**
         * Sets the application/json header to the current request, only once.
         */
        public Builder prepare() {
            if (!prepared) {
                prepared = true;
                checkRequestSet();
                setJsonContentType(request);
            }
            return this;
        }

        /**
         * Builds the {@link RequestRunner} instance.
         *
         * @return The {@link RequestRunner} instance.
         */
        public RequestRunner build() {
            checkRequestSet();
            // Accept-Language and credentials are applied here, not at construction. The locale is
            // read at build time, so later locale changes are not reflected.
            final RequestRunner requestRunner = locked ? new LockingRequestRunner() : new RequestRunner();

            setRequest(requestRunner, request);
            RequestRunner.setResultType(requestRunner, resultType);
            RequestRunner.setErrorType(requestRunner, errorType);
            RequestRunner.setStatusCodes(requestRunner, statusCodes);
            RequestRunner.setTimeout(requestRunner, timeout);
            requestRunner.extendedTimeout = extendedTimeout;
            requestRunner.skipProblemCheck = skipProblemCheck;

            // This runs on the builder's HttpRequest instance, which the runner shares.
            setAcceptLanguage(request);
            applyCredentials(request, credentials);

            return requestRunner;
        }


        /**
         * Sets the account and adds Authorization header based on the account.
         *
         * @param account The account.
         * @return A this instance.
         */
        public Builder setAccount(final AccountVO account) {
            checkRequestSet();
            // The account can be set only once. A null argument leaves it unset, so a later
            // non-null call is still accepted.
            if (this.account != null) {
                throw new IllegalStateException("setAccount() was already called. Cannot change account");
            }

            if (account != null) {
                AuthorizationHeaders.addAuthorization(request, account);
                this.account = account;
            }

            return this;
        }

        /**
         * Sets the Authorization request header.
         *
         * @param authorization The header value, e.g. "Basic " plus Base64 credentials.
         * @return A this instance.
         */
        public Builder setAuthorization(final String authorization) {
            checkRequestSet();
            request.getHeaders().setAuthorization(authorization);
            return this;
        }

        /**
         * Sets the body as a json string.
         *
         * @param body The body.
         * @return This instance.
         */
        public Builder setJsonBody(final GsonSerializable body) {
            return setBody(body, false);
        }

        /**
         * Sets the body as a json string or as form depends on |asForm| param.
         *
         * @param body   The body.
         * @param asForm Whether to send as form or as json string.
         * @return This instance.
         */
        public Builder setBody(final GsonSerializable body, final boolean asForm) {
            checkRequestSet();
            // A null body clears any body set earlier. With asForm, the body is flattened through
            // serializableToMap.
            if (body == null) {
                request.setContent(null);
            } else if (asForm) {
                return setFormBody(GsonSerializableUtils.serializableToMap(body));
            } else {
                return setStringBody(GsonCodec.toJson(body));
            }

            return this;
        }

        /**
         * Sets the body as a string.
         *
         * @param body The body.
         * @return This instance.
         */
        public Builder setStringBody(final String body) {
            checkRequestSet();

            if (body != null) {
                // The text is encoded as UTF-8, and the content object gets no type of its own.
                request.setContent(new ByteArrayContent(null, body.getBytes(Charset.forName("UTF-8"))));
            } else {
                request.setContent(null);
            }

            return this;
        }

        /**
         * Sets the body as form.
         *
         * @param map The body.
         * @return This instance.
         */
        public Builder setFormBody(final Map map) {
            checkRequestSet();

            if (map != null) {
                request.setContent(new FormContent(map, false));
            } else {
                request.setContent(null);
            }

            return this;
        }

        /**
         * Sets the raw body.
         *
         * @param rawData The raw data body.
         * @return A this instance.
         */
        public Builder setRawBody(final byte[] rawData) {
            checkRequestSet();

            if (rawData != null) {
                request.setContent(new ByteArrayContent(null, rawData));
            } else {
                request.setContent(null);
            }

            return this;
        }

        /**
         * Sets the error type into which an error response body is parsed.
         *
         * @param type A error result class. Can be {@link Void}.
         * @return A this instance.
         */
        public Builder setErrorType(final Type type) {
            checkRequestSet();
            // This marks the builder prepared, so a prepareWithHeaders call after setErrorType
            // adds no headers.
            prepare();
            this.errorType = type;
            return this;
        }

        /**
         * Sets the status codes for which an error response body is parsed into the error type.
         * If none are set, the body of every error response is parsed.
         *
         * @param codes The status codes.
         * @return A this instance.
         */
        public Builder setStatusCodes(int... codes) {
            // No request is needed, so this may be called before setMethod. Calling it with no
            // arguments stores an empty array, not null, so it does not mean "every code".
            this.statusCodes = codes;
            return this;
        }

        /**
         * Adds the given headers and the application/json header to the current request, only once.
         */
        public Builder prepareWithHeaders(Map<String, String> preparedHeaders) {
            if (!prepared) {
                prepared = true;
                checkRequestSet();

                // Each header value is wrapped in a one-element list. A null or empty map adds
                // nothing, but the JSON type is still set.
                if (null != preparedHeaders && !preparedHeaders.isEmpty()) {
                    for (final String key : preparedHeaders.keySet()) {
                        final List<String> values = new ArrayList<>();
                        final String v = preparedHeaders.get(key);
                        values.add(v);
                        request.getHeaders().set(key, values);
                    }
                }

                setJsonContentType(request);
            }

            return this;
        }

        public Builder addHeaders(Map<String, String> preparedHeaders) {
            checkRequestSet();

            // Unlike prepareWithHeaders, this has no once-only guard and may be called repeatedly.
            if (null != preparedHeaders && !preparedHeaders.isEmpty()) {
                for (final String key : preparedHeaders.keySet()) {
                    final List<String> values = new ArrayList<>();
                    final String v = preparedHeaders.get(key);
                    values.add(v);
                    request.getHeaders().set(key, values);
                }
            }

            return this;
        }

        /**
         * Sets the request method.
         *
         * @param method The request method.
         * @return A this instance.
         */
        public Builder setMethod(final String method) {
            // The method can be set only once. If the factory throws IOException, it is only
            // logged and method stays unset, so a retry is allowed. On a first call, request also
            // stays null and later setters throw IllegalStateException.
            if (this.method != null) {
                throw new IllegalStateException("setMethod() is already called, cannot change method");
            }

            try {
                if (requestFactory == null) {
                    throw new IllegalStateException("Call setRequestFactory() first");
                }

                // method must not be null, because a switch on a null String throws
                // NullPointerException.
                switch (method) {
                    case "GET":
                        this.request = requestFactory.buildGetRequest(null);
                        break;
                    case "HEAD":
                        this.request = requestFactory.buildHeadRequest(null);
                        break;
                    case "PUT":
                        this.request = requestFactory.buildPutRequest(null, null);
                        break;
                    case "PATCH":
                        this.request = requestFactory.buildPatchRequest(null, null);
                        break;
                    case "POST":
                        this.request = requestFactory.buildPostRequest(null, null);
                        break;
                    case "DELETE":
                        this.request = requestFactory.buildDeleteRequest(null);
                        break;
                    default:
                        // Any other method name is passed through unchanged.
                        this.request = requestFactory.buildRequest(method, null, null);
                        break;
                }
                this.method = method;
            } catch (final IOException e) {
                Logger.e("RequestRunner.Builder", "Failed to create request", e);
            }

            return this;
        }

        /**
         * Sets the request factory.
         *
         * @param requestFactory A request factory instance.
         * @return A this instance.
         */
        public Builder setRequestFactory(final HttpRequestFactory requestFactory) {
            this.requestFactory = requestFactory;
            return this;
        }

        /**
         * Sets the expected result type.
         *
         * @param type The result type. Can be {@link Void}.
         * @return A this instance.
         */
        public Builder setResultType(final Type type) {
            checkRequestSet();
            // Like setErrorType, this marks the builder prepared, so a later prepareWithHeaders
            // does nothing.
            prepare();
            this.resultType = type;
            return this;
        }

        /**
         * If set to {@code true}, the request will be executed with a execution lock.
         *
         * @param locked Whether to lock execution.
         * @return A this instance.
         */
        public Builder setLocked(boolean locked) {
            // Needs no request and can be called at any point before build.
            this.locked = locked;
            return this;
        }

        /**
         * Sets connect and read timeout for the request.
         *
         * @param timeout A timeout data object.
         * @return A this instance.
         */
        public Builder setTimeout(RequestTimeout timeout) {
            this.timeout = timeout;

            return this;
        }

        /**
         * Sets the url.
         *
         * @param url The url.
         * @return A this instance.
         */
        public Builder setUrl(final Uri url) {
            checkRequestSet();
            request.setUrl(new GenericUrl(url.toString()));

            // Only a Uri with at least one query parameter triggers setFormContentType. The String
            // overload never does.
            if (!url.getQueryParameterNames().isEmpty()) {
                setFormContentType(request);
            }
            return this;
        }

        /**
         * Sets the url.
         *
         * @param url The url.
         * @return A this instance.
         */
        public Builder setUrl(final String url) {
            checkRequestSet();
            request.setUrl(new GenericUrl(url));
            return this;
        }

        // Short names used by JalvaZo and JalvaZoWeb for the setters above.

        public Builder transport(final HttpRequestFactory requestFactory) {
            return setRequestFactory(requestFactory);
        }

        public Builder requestInitializer(final HttpRequestFactory requestFactory) {
            return setRequestFactory(requestFactory);
        }

        public Builder method(final String method) {
            return setMethod(method);
        }

        public Builder url(final String url) {
            return setUrl(url);
        }

        public Builder uri(final Uri url) {
            return setUrl(url);
        }

        public Builder account(final AccountVO account) {
            return setAccount(account);
        }

        public Builder timeout(final RequestTimeout timeout) {
            return setTimeout(timeout);
        }

        public Builder responseType(final Type type) {
            return setResultType(type);
        }

        public Builder errorType(final Type type) {
            return setErrorType(type);
        }

        public Builder acceptJson() {
            return prepare();
        }

        public Builder jsonBody(final String body) {
            return setStringBody(body);
        }

        public Builder jsonBody(final GsonSerializable body) {
            return setJsonBody(body);
        }

        public Builder syncVO(final GsonSerializable body) {
            return setJsonBody(body);
        }

        public Builder serializedBody(final GsonSerializable body, final boolean asForm) {
            return setBody(body, asForm);
        }

        public Builder rawBody(final byte[] rawData) {
            return setRawBody(rawData);
        }

        public Builder params(final Map map) {
            return setFormBody(map);
        }

        public Builder headers(final Map<String, String> headers) {
            return addHeaders(headers);
        }

        public Builder errorStatus(final int... codes) {
            return setStatusCodes(codes);
        }

        /**
         * The error body of every failed response is parsed, whatever its status code.
         */
        public Builder errorForAnyStatus() {
            this.statusCodes = null;
            return this;
        }

        /**
         * The read timeout becomes at least {@link RequestTimeout#LONG}, whatever timeout is set.
         */
        public Builder withExtendedTimeout() {
            this.extendedTimeout = true;
            return this;
        }

        public Builder skipProblemCheck(final boolean skip) {
            this.skipProblemCheck = skip;
            return this;
        }
    }
}
