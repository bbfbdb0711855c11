/*
 * Owns a Handler on the main looper with this object as its callback, so messages sent through the
 * protected helpers arrive in handleMessage on the main thread. Returning false passes a message
 * on to the Handler's own handleMessage, which does nothing.
 */
package util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handles messages on the main thread. Subclasses override {@link #handleMessage(Message)} and
 * return true for the messages they handled.
 */
public abstract class MessageHandler implements Handler.Callback {

    /**
     * Bound to the main looper rather than to the constructing thread's looper, so instances may
     * be created off the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);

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
}
