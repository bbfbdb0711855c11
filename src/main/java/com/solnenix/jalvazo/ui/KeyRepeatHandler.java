/*
 * Turns a held-down key into repeated callbacks for a fixed set of key codes. handleKeyDown
 * matches a registered code, calls onKeyDown, and, if that returned true, posts the first repeat
 * 800 ms later on the main looper. Each repeat asks shouldRepeat, and a true answer posts the next
 * one 100 ms later; holding the key for 1000 ms therefore gives repeats at 800, 900 and 1000 ms.
 * handleKeyUp, reset or cancelRepeat remove the pending messages. The repeating flag, which only
 * handleKeyUp and reset clear, makes later key-down events be swallowed while a key is held.
 */
package com.solnenix.jalvazo.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class KeyRepeatHandler {
  public interface KeyRepeatCallback {
    public boolean onKeyDown(int keyCode, KeyEvent event);

    public boolean shouldRepeat(int keyCode, KeyEvent event);

    public void onKeyUp(int keyCode, KeyEvent event);
  }

  /**
   * The handler holds its owner only through a weak reference, so queued delayed messages do not
   * keep the KeyRepeatHandler reachable; once the owner is collected, repeat messages are dropped.
   */
  private static final class RepeatHandler extends Handler {
    private static final int REPEAT_KEY = 1;
    private final WeakReference owner;

    RepeatHandler(KeyRepeatHandler owner) {
      // Bound to the main looper, so all callbacks run on the UI thread whatever thread built the
      // object.
      super(Looper.getMainLooper());
      this.owner = new WeakReference(owner);
    }

    private Message obtainRepeatMessage(int keyCode, KeyEvent event) {
      // Packs the key code into arg1 and the original KeyEvent into obj; handleMessage reads them
      // back from the same fields.
      return obtainMessage(REPEAT_KEY, keyCode, 0, event);
    }

    public void cancelRepeats() {
      removeMessages(REPEAT_KEY);
    }

    public void scheduleRepeat(int keyCode, KeyEvent event) {
      sendMessageDelayed(obtainRepeatMessage(keyCode, event), 800);
    }

    @Override
    public void handleMessage(Message msg) {
      if (msg.what != REPEAT_KEY) {
        super.handleMessage(msg);
      } else {
        KeyRepeatHandler handler = (KeyRepeatHandler) owner.get();
        if (handler != null) {
          // shouldRepeat decides whether the chain goes on; when it returns false, no further
          // message is posted, and any pending message carrying the same event is removed.
          if (handler.repeatKey(msg.arg1, (KeyEvent) msg.obj)) {
            sendMessageDelayed(obtainRepeatMessage(msg.arg1, (KeyEvent) msg.obj), 100);
          } else {
            removeMessages(msg.what, msg.obj);
          }
        }
      }
    }
  }

  private final KeyRepeatCallback callback;
  /**
   * A set, so duplicate codes passed to the constructor collapse into one entry.
   */
  private final Set keyCodes = new HashSet();
  private final RepeatHandler handler;
  /**
   * True from a matching key-down until handleKeyUp or reset; only key-down handling reads it.
   */
  private boolean repeating;

  public KeyRepeatHandler(KeyRepeatHandler.KeyRepeatCallback callback, int... keyCodes) {
    this.callback = callback;
    int length = keyCodes.length;
    for (int i = 0; i < length; i++) {
      this.keyCodes.add(keyCodes[i]);
    }
    this.handler = new RepeatHandler(this);
  }

  public void cancelRepeat() {
    handler.cancelRepeats();
  }

  boolean repeatKey(int keyCode, KeyEvent event) {
    return callback.shouldRepeat(keyCode, event);
  }

  public boolean handleKeyDown(int keyCode, KeyEvent event) {
    // While a repeat sequence is active, every key-down is reported as handled, including
    // unregistered codes and the platform's own auto-repeat events.
    if (this.repeating) {
      return true;
    } else {
      Iterator iterator = this.keyCodes.iterator();
      while (iterator.hasNext()) {
        int registeredCode = ((Integer) iterator.next()).intValue();
        if (registeredCode == keyCode) {
          // The flag is set before the callback runs, so it stays set even when onKeyDown returns
          // false and no repeat is scheduled.
          this.repeating = true;
          boolean handled = callback.onKeyDown(keyCode, event);
          if (handled) {
            handler.scheduleRepeat(keyCode, event);
          }
          // A registered code is always reported as consumed, whether or not the callback handled
          // it.
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Any registered key-up ends the sequence and calls onKeyUp, even when no key-down was seen for
   * that code.
   */
  public boolean handleKeyUp(int keyCode, KeyEvent event) {
    Iterator iterator = keyCodes.iterator();
    while (iterator.hasNext()) {
      int registeredCode = ((Integer) iterator.next()).intValue();
      if (registeredCode == keyCode) {
        this.repeating = false;
        handler.cancelRepeats();
        callback.onKeyUp(keyCode, event);
        return true;
      }
    }

    return false;
  }

  /**
   * Stops repeating without calling onKeyUp, unlike handleKeyUp.
   */
  public void reset() {
    this.repeating = false;
    handler.cancelRepeats();
  }
}
