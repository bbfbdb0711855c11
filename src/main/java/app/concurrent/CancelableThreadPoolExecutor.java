/*
 * Thread pool that records the future of each task passed to submit or submitTagged under a string
 * tag, so queued or running tasks can be canceled by tag or all at once. Every path submits to the
 * base pool first, then stores a weak reference to the future under the lock; untagged work goes
 * under DEFAULT_TAG. afterExecute and cancelByTag prune entries whose future is done or collected,
 * keeping the multimap from growing with finished work.
 */
package app.concurrent;

import app.compat.ExecutorServiceCompat;

import com.google.common.collect.Multimap;
import com.google.common.collect.HashMultimap;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class CancelableThreadPoolExecutor extends ThreadPoolExecutor implements AutoCloseable {
	@Override
	public void close () {
		ExecutorServiceCompat.close (this);
	}

	private static final String DEFAULT_TAG = "com.solnenix.jalvazo.utils.concurrent.CancelableThreadPoolExecutor.tags.DEFAULT";

	/**
	 * Weak values keep the map from holding futures reachable by itself; WeakReference compares by
	 * identity, so each put is a separate entry even for the same tag.
	 */
	private final    Multimap<String, WeakReference<Future<?>>> futuresByTag = HashMultimap.create ();
	private final    Object                         lock        = new Object ();
	/**
	 * Scratch list for pruning: entries are gathered during iteration and removed afterwards,
	 * because removing mid-iteration would throw. Used only under lock.
	 */
	private
	final    Collection<Map.Entry<String, WeakReference<Future<?>>>> expiredEntries = new LinkedList<> ();

	public CancelableThreadPoolExecutor (int      corePoolSize,
										 int      maximumPoolSize,
										 long     keepAliveTime,
										 TimeUnit unit,
										 BlockingQueue<Runnable> workQueue,
										 RejectedExecutionHandler handler) {
		super (corePoolSize,
			   maximumPoolSize,
			   keepAliveTime,
			   unit,
			   workQueue,
			   handler);
	}

	/**
	 * One worker and an unbounded queue, so rejection only follows shutdown; rejected tasks are
	 * then logged rather than thrown.
	 */
	public static CancelableThreadPoolExecutor createSingleThread () {
		return new CancelableThreadPoolExecutor (1, 1, 0, TimeUnit.MILLISECONDS,
												 new LinkedBlockingQueue<Runnable>(),
												 new NoCrashRejectedExecutionHandler ());
	}

	@Override
	protected void afterExecute (Runnable r, Throwable t) {
		super.afterExecute (r, t);
		synchronized (lock) {
			for (Map.Entry<String, WeakReference<Future<?>>> entry : futuresByTag.entries ()) {
				final Future<?> future = entry.getValue ().get ();
				// A cleared reference means the future was collected, and a done future can no
				// longer be canceled, so both kinds are pruned.
				if ((future == null) || future.isDone ()) {
					expiredEntries.add (entry);
				}
			}
			for (Map.Entry<String, WeakReference<Future<?>>> entry : expiredEntries) {
				futuresByTag.remove (entry.getKey (), entry.getValue ());
			}
			expiredEntries.clear ();
		}
	}

	public void cancelAll () {
		synchronized (lock) {
			for (Map.Entry<String, WeakReference<Future<?>>> entry : futuresByTag.entries ()) {
				final Future<?> future = entry.getValue ().get ();
				if (future != null) {
					// Passing true interrupts a task that is already running; queued tasks are
					// kept from starting.
					future.cancel (true);
				}
			}
			futuresByTag.clear ();
		}
	}

	public void cancelByTag (String tag) {
		// A null tag cancels every recorded task, not just those under DEFAULT_TAG.
		if (tag == null) {
			cancelAll ();
			return;
		}

		synchronized (lock) {
			for (Map.Entry<String, WeakReference<Future<?>>> entry : futuresByTag.entries ()) {
				final Future<?> future = entry.getValue ().get ();
				if ((future == null) || future.isDone ()) {
					expiredEntries.add (entry);
					continue;
				}
				// Only live futures under exactly this tag are canceled; entries under other tags
				// are kept.
				if (tag.equals (entry.getKey ())) {
					future.cancel (true);
					expiredEntries.add (entry);
				}
			}
			for (Map.Entry<String, WeakReference<Future<?>>> entry : expiredEntries) {
				futuresByTag.remove (entry.getKey (), entry.getValue ());
			}
			expiredEntries.clear ();
		}
	}

	public Future<?> submitTagged (String tag, Runnable task) {
		final Future<?> future = super.submit (task);
		synchronized (lock) {
			futuresByTag.put (tag != null ? tag : DEFAULT_TAG, new WeakReference<> (future));
		}
		return future;
	}

	@Override
	public Future<?> submit (Runnable task) {
		final Future<?> future = super.submit (task);
		synchronized (lock) {
			futuresByTag.put (DEFAULT_TAG, new WeakReference<> (future));
		}
		return future;
	}

	@Override
	public <T> Future<T> submit (Runnable task, T result) {
		final Future<T> future = super.submit (task, result);
		synchronized (lock) {
			futuresByTag.put (DEFAULT_TAG, new WeakReference<Future<?>> (future));
		}
		return future;
	}

	@Override
	public <T> Future<T> submit (Callable<T> task) {
		final Future<T> future = super.submit (task);
		synchronized (lock) {
			futuresByTag.put (DEFAULT_TAG, new WeakReference<Future<?>> (future));
		}
		return future;
	}

}
