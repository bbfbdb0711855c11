/*
 * A trace no longer than maxDepth comes back as the same array; a longer one comes back as a copy
 * of its first maxDepth frames, e.g. 10 frames at depth 3 give 3.
 */
package app.stacktrace;

import java.util.Arrays;

/**
 * Hard truncation: keeps the first maxDepth frames of a trace.
 */
public class StackTraceTruncator implements StackTraceProcessor {

	private final int maxDepth;

	public StackTraceTruncator (int maxDepth) {
		this.maxDepth = maxDepth;
	}

	@Override
	public StackTraceElement[] process (StackTraceElement[] stackTrace) {
		if (stackTrace.length <= maxDepth) {
			return stackTrace;
		}
		return Arrays.copyOf (stackTrace, maxDepth);
	}
}
