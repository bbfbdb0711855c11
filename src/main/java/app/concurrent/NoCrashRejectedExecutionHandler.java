/*
 * Rejection handler that logs the executor and the rejected task, then drops the task instead of
 * throwing RejectedExecutionException.
 */
package app.concurrent;

import util.Logger;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public final class NoCrashRejectedExecutionHandler implements RejectedExecutionHandler {
	@Override
	public void rejectedExecution (Runnable r, ThreadPoolExecutor executor) {
		Logger.log("NoCrashRejectedExecutionHandler", executor + " rejected execution of " + r);
	}
}
