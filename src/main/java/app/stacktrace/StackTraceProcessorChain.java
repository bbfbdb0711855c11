/*
 * Shortens a stack trace longer than maxDepth: processors run in order until one result fits, and
 * a result still too long goes to the truncator.
 */
package app.stacktrace;

public class StackTraceProcessorChain implements StackTraceProcessor {

	private final StackTraceProcessor[] processors;
	private final StackTraceTruncator   truncator;

	private final int maxDepth;

	public StackTraceProcessorChain (int maxDepth, StackTraceProcessor... processors) {
		this.maxDepth = maxDepth;
		this.processors = processors;
		this.truncator = new StackTraceTruncator (maxDepth);
	}

	@Override
	public StackTraceElement[] process (StackTraceElement[] stackTrace) {
		if (stackTrace.length <= maxDepth) {
			return stackTrace;
		}

		// each processor gets the original trace; stop once one result is short enough
		StackTraceElement[] res = stackTrace;
		for (StackTraceProcessor p : processors) {
			if (res.length <= maxDepth) {
				break;
			}
			res = p.process (stackTrace);
		}

		// Example: with maxDepth 50, an 80-frame trace, and processors giving 60 then 40 frames,
		// the 40 is returned; if both gave 60, the last 60 is truncated.
		if (res.length > maxDepth) {
			res = truncator.process (res);
		}

		return res;
	}
}
