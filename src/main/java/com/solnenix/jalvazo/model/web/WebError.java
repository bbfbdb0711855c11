/*
 * Wraps an error body that Gson reads from a JSON object under "error" and turns its code string
 * into an Android string resource id. getErrorId falls back to the generic request-failed message
 * when no error object is present or when the code has no mapped resource. The private nested
 * Error holds the message, the trace lines and the code, and parcels them in a fixed order.
 * WebError parcels that Error as a nested Parcelable.
 */
package com.solnenix.jalvazo.model.web;

import com.google.gson.annotations.SerializedName;
import com.solnenix.jalvazo.R;
import com.solnenix.jalvazo.utils.gson.GsonSerializable;
import util.Logger;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class WebError implements Parcelable, GsonSerializable {
	public static final Creator<WebError> CREATOR = new Creator<WebError>() {
		@Override
		public WebError createFromParcel(final Parcel in) {
			return new WebError(in);
		}

		@Override
		public WebError[] newArray(final int size) {
			return new WebError[size];
		}
	};

	private static final String KEY_ERROR = "error";

	@SerializedName(KEY_ERROR)
	private Error mError;

	/**
	 * Private no-arg constructor; mError stays null unless reflection fills it, and getErrorId
	 * then gives the generic message.
	 */
	private WebError() {

	}

	private WebError(final Parcel in) {
		// Error's class loader is needed to rebuild the nested Parcelable whose class name
		// writeParcelable recorded.
		mError = in.readParcelable(Error.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeParcelable(mError, 0);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final WebError other = (WebError)obj;
		if (mError == null) {
			return other.mError == null;
		} else {
			return mError.equals(other.mError);
		}
	}

	/**
	 * Delegates to the nested error when there is one; a response without an "error" object still
	 * gives a displayable message.
	 */
	public Integer getErrorId() {
		return mError == null ? R.string.error_generic_request_failed : mError.getErrorId();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from 31 and adds the error's hash, so a null error hashes to 31.
		int result = prime * 1;
		result += mError == null ? 0 : mError.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "error: [" + mError + "]";
	}

	private static final class Error implements Parcelable, GsonSerializable {
		public static final Creator<Error> CREATOR = new Creator<Error>() {
			@Override
			public Error createFromParcel(final Parcel in) {
				return new Error(in);
			}

			@Override
			public Error[] newArray(final int size) {
				return new Error[size];
			}
		};

		private static final String EMAIL_ALREADY_USED = "EmailAlreadyUsed";
		private static final String NAME_ALREADY_USED = "NameAlreadyUsed";
		private static final String INVALID_EMAIL_OR_PASSWORD = "InvalidEmailOrPassword";
		private static final String INVALID_CURRENT_PASSWORD = "InvalidCurrentPassword";
		private static final String VALIDATION_ERROR = "ValidationError";
		private static final String UNKNOWN = "UnknownError";

		private static final String KEY_MESSAGE = "message";
		private static final String KEY_TRACE = "trace";
		private static final String KEY_CODE = "code";

		/**
		 * Only three codes have a dedicated message. ValidationError and NameAlreadyUsed pass
		 * getCode, but they have no entry here, so they end up with the generic message. Keys are
		 * matched case-sensitively.
		 */
		private static Map<String, Integer> mErrorCodes = new TreeMap<String, Integer>() {
			{ // Maps error codes to their string resources
				put(INVALID_CURRENT_PASSWORD, R.string.error_sign_in_invalid_current_password);
				put(INVALID_EMAIL_OR_PASSWORD, R.string.error_sign_in_invalid_email_or_password);
				put(EMAIL_ALREADY_USED, R.string.error_sign_up_email_already_used);
			}
		};

		private static final String TAG = "WebError.Error";

		@SerializedName(KEY_MESSAGE)
		private String mMessage;
		@SerializedName(KEY_TRACE)
		private List<String> mTrace;
		@SerializedName(KEY_CODE)
		private String mCode;

		/**
		 * Reads message, trace list and code in the same order that writeToParcel writes them.
		 */
		protected Error(final Parcel in) {
			mMessage = in.readString();
			mTrace = in.createStringArrayList();
			mCode = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Normalises the raw code: null or empty gives UnknownError, the five recognised codes are
		 * returned unchanged, and any other code is logged and becomes UnknownError.
		 */
		private String getCode() {
			if ((mCode == null) || TextUtils.isEmpty(mCode)) {
				return UNKNOWN;
			}

			// String switch matching is case-sensitive, so "emailalreadyused" is treated as
			// unknown.
			switch (mCode) {
				case INVALID_CURRENT_PASSWORD:
				case INVALID_EMAIL_OR_PASSWORD:
				case EMAIL_ALREADY_USED:
				case VALIDATION_ERROR:
				case NAME_ALREADY_USED:
					break;

				default:
					Logger.logMessage(TAG, "getCode() unknown code: " + mCode);
					return UNKNOWN;
			}

			return mCode;
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			if ((o == null) || (Error.class != o.getClass())) {
				return false;
			}

			final Error error = (Error)o;

			if (mMessage != null ? !mMessage.equals(error.mMessage) : error.mMessage != null) {
				return false;
			}
			if (mTrace != null ? !mTrace.equals(error.mTrace) : error.mTrace != null) {
				return false;
			}
			return mCode != null ? mCode.equals(error.mCode) : error.mCode == null;
		}

		/**
		 * Example: "EmailAlreadyUsed" gives the sign-up email-in-use string. "ValidationError" is
		 * recognised but not mapped, so it gives the generic string. "Foo" becomes UnknownError,
		 * which is not mapped either, so it also gives the generic string.
		 */
		public Integer getErrorId() {
			return mErrorCodes.containsKey(getCode()) ? mErrorCodes.get(getCode()) : R.string.error_generic_request_failed;
		}

		@Override
		public int hashCode() {
			int result = mMessage != null ? mMessage.hashCode() : 0;
			result = 31 * result + (mTrace != null ? mTrace.hashCode() : 0);
			result = 31 * result + (mCode != null ? mCode.hashCode() : 0);
			return result;
		}

		@Override
		public String toString() {
			return "Error{"
					+ "mMessage='"
					+ mMessage
					+ '\''
					+ ", mTrace="
					+ mTrace
					+ ", mCode='"
					+ mCode
					+ '\''
					+ '}';
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeString(mMessage);
			// A null trace list is written as a marker that createStringArrayList reads back as
			// null.
			dest.writeStringList(mTrace);
			dest.writeString(mCode);
		}
	}
}
