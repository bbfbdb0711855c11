/*
 * Routes every logging call through write, which drops output when enabled is false and replaces a
 * null message with an empty string. It also appends a throwable's stack trace on a new line and
 * uses DEFAULT_TAG for a null tag, then calls Log.println. The many static methods are synonyms
 * grouped by priority; they differ only in the Log level they pass and in whether they take a
 * message, a throwable or both. The instance from getLogger offers only log(message), which writes
 * at INFO under the default tag.
 */
package util;

import android.util.Log;

/**
 * The app's one logging front: every call is passed on to {@link android.util.Log}.
 */
public final class Logger {

    /**
     * Used by log(message), and by write whenever the tag is null.
     */
    private static final String DEFAULT_TAG = "JalvaZo";

    /** Master switch; when false nothing is written. */
    public static boolean enabled = true;
    /** Guards extra diagnostic output. */
    public static boolean DEBUG = true;
    /** Guards logging of failed/closed requests. */
    public static boolean isErrorEnabled = true;
    /** Guards logging of whole response bodies. */
    public static boolean isVerbose = true;

    /**
     * Created eagerly; getLogger always returns this same instance.
     */
    private static final Logger INSTANCE = new Logger();

    private Logger() {
    }

    public static Logger getLogger() {
        return INSTANCE;
    }

    /** Writes a message under the default tag. */
    public void log(final String message) {
        info(DEFAULT_TAG, message);
    }

    /**
     * Only enabled is checked here. DEBUG, isErrorEnabled and isVerbose are never read by this
     * class, so it is up to callers to test them before logging.
     */
    private static void write(final int priority, final String tag, final String message, final Throwable tr) {
        if (!enabled) {
            return;
        }
        // For example, error(tag, ex) passes a null message, so the text is a newline followed by
        // the stack trace.
        String text = message == null ? "" : message;
        if (tr != null) {
            text = text + '\n' + Log.getStackTraceString(tr);
        }
        // println takes no throwable, which is why the stack trace is appended to the text by hand
        // above.
        Log.println(priority, tag == null ? DEFAULT_TAG : tag, text);
    }

    // VERBOSE

    public static void verbose(final String tag, final String message) {
        write(Log.VERBOSE, tag, message, null);
    }

    // DEBUG

    public static void d(final String tag, final String message) {
        // d and debug are identical.
        write(Log.DEBUG, tag, message, null);
    }

    public static void debug(final String tag, final String message) {
        write(Log.DEBUG, tag, message, null);
    }

    // INFO

    public static void i(final String tag, final String message) {
        // i, info, log(tag, message) and logMessage all make the same INFO call; the throwable
        // overloads of log also write at INFO, not at ERROR.
        write(Log.INFO, tag, message, null);
    }

    public static void info(final String tag, final String message) {
        write(Log.INFO, tag, message, null);
    }

    public static void log(final String tag, final String message) {
        write(Log.INFO, tag, message, null);
    }

    public static void log(final String tag, final String message, final Throwable tr) {
        write(Log.INFO, tag, message, tr);
    }

    public static void log(final String tag, final Throwable tr) {
        write(Log.INFO, tag, null, tr);
    }

    public static void logMessage(final String tag, final String message) {
        write(Log.INFO, tag, message, null);
    }

    // WARN

    public static void w(final String tag, final String message) {
        write(Log.WARN, tag, message, null);
    }

    public static void warn(final String tag, final String message) {
        write(Log.WARN, tag, message, null);
    }

    /**
     * The throwable's stack trace is appended below the message.
     */
    public static void warn(final String tag, final String message, final Throwable tr) {
        write(Log.WARN, tag, message, tr);
    }

    public static void warn(final String tag, final Throwable tr) {
        write(Log.WARN, tag, null, tr);
    }

    public static void warning(final String tag, final String message) {
        write(Log.WARN, tag, message, null);
    }

    public static void logWarning(final String tag, final String message) {
        write(Log.WARN, tag, message, null);
    }

    // ERROR

    public static void e(final String tag, final String message) {
        // Every method in this group writes at ERROR and only the names differ; for example,
        // exception and logError(tag, tr) are the same call.
        write(Log.ERROR, tag, message, null);
    }

    public static void e(final String tag, final String message, final Throwable tr) {
        write(Log.ERROR, tag, message, tr);
    }

    public static void e(final String tag, final Throwable tr) {
        write(Log.ERROR, tag, null, tr);
    }

    public static void error(final String tag, final String message) {
        write(Log.ERROR, tag, message, null);
    }

    public static void error(final String tag, final String message, final Throwable tr) {
        write(Log.ERROR, tag, message, tr);
    }

    public static void error(final String tag, final Throwable tr) {
        write(Log.ERROR, tag, null, tr);
    }

    public static void errorWithException(final String tag, final String message, final Throwable tr) {
        write(Log.ERROR, tag, message, tr);
    }

    public static void exception(final String tag, final Throwable tr) {
        write(Log.ERROR, tag, null, tr);
    }

    public static void logError(final String tag, final String message, final Throwable tr) {
        write(Log.ERROR, tag, message, tr);
    }

    public static void logError(final String tag, final Throwable tr) {
        write(Log.ERROR, tag, null, tr);
    }

    public static void logException(final String tag, final String message, final Throwable tr) {
        write(Log.ERROR, tag, message, tr);
    }

    public static void logException(final String tag, final Throwable tr) {
        write(Log.ERROR, tag, null, tr);
    }

    public static void logFailure(final String tag, final String message, final Throwable tr) {
        write(Log.ERROR, tag, message, tr);
    }

    public static void logWithException(final String tag, final String message, final Throwable tr) {
        write(Log.ERROR, tag, message, tr);
    }

    // ASSERT

    public static void f(final String tag, final String message) {
        // f and fatal write at Log.ASSERT, the highest priority; they only log and do not end the
        // process.
        write(Log.ASSERT, tag, message, null);
    }

    public static void fatal(final String tag, final String message) {
        write(Log.ASSERT, tag, message, null);
    }
}
