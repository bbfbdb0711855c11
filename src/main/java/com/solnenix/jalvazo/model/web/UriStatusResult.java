/*
 * Reads the status and message query parameters of a Uri once, at construction.
 */
package com.solnenix.jalvazo.model.web;

import android.net.Uri;

public class UriStatusResult {

	private String status;
	private String message;

	public UriStatusResult(final Uri uri) {
		status = uri.getQueryParameter("status");
		message = uri.getQueryParameter("message");
	}

	public boolean isSuccess() {
		// Case-sensitive and exact: a missing status or "Success" both count as failure.
		return status != null && status.equals("success");
	}

	public String getMessage() {
		return message;
	}
}
