/*
 * Holds either a value or an exception and can cross a Parcel. The Parcel constructor reads the
 * fields back in the order writeToParcel writes them.
 */
package com.solnenix.jalvazo.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of a request: either a result or the exception that ended it.
 */
public class RequestResult<T> implements Parcelable {

    public final T result;

    public final Exception exception;

    public RequestResult(final T result) {
        this(result, null);
    }

    public RequestResult(final Exception exception) {
        this(null, exception);
    }

    /**
     * Nothing enforces that only one field is set; each public constructor simply leaves the other
     * null.
     */
    protected RequestResult(final T result, final Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // writeValue handles only types Parcel knows, such as strings, boxed primitives, lists,
        // maps, Parcelables and Serializables; any other result type throws at write time.
        dest.writeValue(result);
        // The exception is Java-serialized, so its class and any cause must be serializable.
        dest.writeSerializable(exception);
    }

    @SuppressWarnings("unchecked")
    protected RequestResult(final Parcel in) {
        // This class's loader resolves the value's class when it is read back.
        result = (T) in.readValue(RequestResult.class.getClassLoader());
        exception = (Exception) in.readSerializable();
    }

    public static final Creator<RequestResult> CREATOR = new Creator<RequestResult>() {
        @Override
        public RequestResult createFromParcel(final Parcel source) {
            return new RequestResult(source);
        }

        @Override
        public RequestResult[] newArray(final int size) {
            return new RequestResult[size];
        }
    };
}
