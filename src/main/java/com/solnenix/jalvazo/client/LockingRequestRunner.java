/*
 * Serializes concurrent execute calls on one runner instance by holding a per-instance reentrant
 * lock around the inherited request execution.
 */
package com.solnenix.jalvazo.client;

import java.io.InterruptedIOException;
import java.util.concurrent.locks.ReentrantLock;

final class LockingRequestRunner extends RequestRunner {

    private final ReentrantLock lock = new ReentrantLock();

    protected LockingRequestRunner() {
        super();
    }

    @Override
    public RequestResult2 execute() {
        RequestResult2 result;
        try {
            lock.lockInterruptibly();
            result = super.execute();
        } catch (final InterruptedException e) {
            // An interrupt while waiting for the lock becomes a failed result carrying an
            // InterruptedIOException, so callers get a result rather than a thrown exception.
            result = new RequestResult2(new InterruptedIOException());
        } finally {
            // The lock is not held when waiting for it was interrupted.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }

        return result;
    }
}
