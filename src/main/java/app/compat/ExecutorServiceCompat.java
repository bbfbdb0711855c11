/*
 * Static helper with one blocking close method, for executors on platforms without
 * ExecutorService.close().
 */
package app.compat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * ExecutorService.close() for platforms that lack it: orderly shutdown, then wait until every
 * task has finished.
 */
public final class ExecutorServiceCompat {

    private ExecutorServiceCompat() {
    }

    /**
     * Shuts the executor down and waits for termination. When interrupted while waiting, running
     * tasks are cancelled (shutdownNow), the wait goes on, and the interrupt status is restored.
     */
    public static void close(final ExecutorService executor) {
        // An executor that has already terminated is left alone and the method returns at once.
        boolean terminated = executor.isTerminated();
        if (!terminated) {
            executor.shutdown();
            boolean interrupted = false;
            while (!terminated) {
                try {
                    // awaitTermination returns false after each day without termination, so the
                    // loop keeps waiting however long the tasks run.
                    terminated = executor.awaitTermination(1L, TimeUnit.DAYS);
                } catch (final InterruptedException e) {
                    // Only the first interrupt calls shutdownNow; later interrupts just resume the
                    // wait.
                    if (!interrupted) {
                        executor.shutdownNow();
                        interrupted = true;
                    }
                }
            }
            if (interrupted) {
                // Catching InterruptedException clears the thread's flag, so it is set again for
                // the caller.
                Thread.currentThread().interrupt();
            }
        }
    }
}
