/*
 * Contract for turning one stack trace array into another.
 */
package app.stacktrace;

/**
 * Turns a stack trace into a (usually shorter) one.
 */
public interface StackTraceProcessor {
	StackTraceElement[] process (StackTraceElement[] stackTrace);
}
