/*
 * Tells whether an exception is an HTTP response with status 400 or 401; any other status, or any
 * other exception, gives false.
 */
package com.solnenix.jalvazo.pelraro.config.facebook;

import com.google.api.client.http.HttpResponseException;

abstract class HttpAuthErrorChecker {

	public static boolean isUnauthorized(Exception exception) {
		if (exception instanceof HttpResponseException) {
			int statusCode = ((HttpResponseException) exception).getStatusCode();
			return statusCode == 400
					|| statusCode == 401;
		} else {
			return false;
		}
	}
}
