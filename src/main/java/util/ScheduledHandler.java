/*
 * Every subclass instance has its own Handler, but all instances share one HandlerThread that is
 * started on first use and never quit. Messages from all subclasses therefore run one at a time on
 * that thread, and a slow handleMessage holds up every other instance's messages.
 */
package util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Handles messages on a shared background thread, so handlers may block while they work.
 * Subclasses override {@link #handleMessage(Message)} and return true for the messages they
 * handled.
 */
public abstract class ScheduledHandler implements Handler.Callback {

    private static HandlerThread thread;

    /**
     * As a field initializer, it starts the shared thread when the first instance is constructed.
     */
    private final Handler handler = new Handler(backgroundThread().getLooper(), this);

    /**
     * synchronized so that instances created on several threads at once still share one thread.
     */
    private static synchronized HandlerThread backgroundThread() {
        if (thread == null) {
            thread = new HandlerThread("ScheduledHandler");
            thread.start();
        }
        return thread;
    }

    /** Handles nothing; returns false. */
    @Override
    public boolean handleMessage(final Message msg) {
        return false;
    }

    protected final boolean sendEmptyMessage(final int what) {
        return handler.sendEmptyMessage(what);
    }

    protected final boolean sendEmptyMessageDelayed(final int what, final long delayMillis) {
        return handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    protected final void removeMessages(final int what) {
        handler.removeMessages(what);
    }

    /**
     * A null token removes every pending message and callback of this handler.
     */
    protected final void removeCallbacksAndMessages(final Object token) {
        handler.removeCallbacksAndMessages(token);
    }
}
