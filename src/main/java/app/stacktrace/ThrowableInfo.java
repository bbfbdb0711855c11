/*
 * Copies a throwable's message, class name and processed stack trace, recursing into getCause so
 * the whole cause chain becomes nested ThrowableInfo objects ending in a null cause.
 */
package app.stacktrace;

public class ThrowableInfo {
	public final String        message;
	public final String        className;
	public final StackTraceElement[] stackTrace;
	public final ThrowableInfo cause;

	public ThrowableInfo (Throwable th, StackTraceProcessor processor) {
		message = th.getLocalizedMessage ();
		className = th.getClass ().getName ();
		stackTrace = processor.process (th.getStackTrace ());
		final Throwable thCause = th.getCause ();
		cause = thCause != null ? new ThrowableInfo (thCause, processor) : null;
	}
}
