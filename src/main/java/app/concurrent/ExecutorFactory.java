/*
 * Builds fixed-size pools, with core and maximum size both poolSize, whose threads are named from
 * a format string, e.g. "io-%d" gives io-0, io-1; extra tasks wait in an unbounded queue.
 */
package app.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ExecutorFactory {

	public static ExecutorService newNamedThreadPool (int poolSize, String factoryName) {
		return new ThreadPoolExecutor (poolSize,
									   poolSize,
									   0,
									   TimeUnit.MILLISECONDS,
									   new LinkedBlockingQueue (),
									   new ThreadFactoryBuilder ().setNameFormat (factoryName).build ());
	}

}
