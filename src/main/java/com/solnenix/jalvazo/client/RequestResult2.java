/*
 * Three constructors decide which fields are set. A plain exception leaves status 0 and null
 * headers. An HTTP error copies the status and headers from the exception. A success takes them as
 * arguments.
 */
package com.solnenix.jalvazo.client;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponseException;

/**
 * A {@link RequestResult} that also keeps the status code and headers of the response, and for a
 * failed response the error body decoded into the requested error type.
 */
public class RequestResult2<T> extends RequestResult<T> {

    /** Decoded error body of a failed response, or null. */
    public final Object errorPayload;

    /**
     * 0 when built from a plain exception that has no response.
     */
    public final int statusCode;

    public final HttpHeaders headers;

    public RequestResult2(final Exception exception) {
        super(exception);
        this.errorPayload = null;
        this.statusCode = 0;
        this.headers = null;
    }

    /**
     * The status and headers come from the exception, so an error result keeps them just as a
     * success does.
     */
    public RequestResult2(final HttpResponseException exception, final Object errorPayload) {
        super(exception);
        this.errorPayload = errorPayload;
        this.statusCode = exception.getStatusCode();
        this.headers = exception.getHeaders();
    }

    public RequestResult2(final T result, final int statusCode, final HttpHeaders headers) {
        super(result);
        this.errorPayload = null;
        this.statusCode = statusCode;
        this.headers = headers;
    }
}
