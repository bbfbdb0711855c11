/*
 * Plays the controller's frames as a looping animation on the main thread. start schedules a tick
 * after the current frame's delay. Each tick selects the next frame, wrapping to the first, and
 * schedules the following tick. stop drops any pending tick. The handler holds the player only
 * through a weak reference, so a queued message does not keep the player reachable.
 */
package com.solnenix.jalvazo.pelraro.config.icon.editor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

final class FramePlayer {

    private final IconEditorController controller;
    private final PlaybackHandler handler;

    FramePlayer(IconEditorController controller) {
        this.controller = controller;
        handler = new PlaybackHandler(this);
    }

    static void tick(FramePlayer s) {
        s.advanceFrame();
    }

    private void advanceFrame() {
        long timeStart = System.currentTimeMillis();
        // Example: with index 2 selected among 3 frames, (2+1) % 3 = 0, so playback wraps back to
        // the first frame.
        int frame = (controller.getCurrentIndex() + 1) % controller.getFrameCount();
        controller.selectFrame(frame);
        long timeElapsed = System.currentTimeMillis() - timeStart;
        // Time spent in selectFrame, including listener redraws, is taken off the delay and
        // floored at zero. For example, a 100 ms frame whose selection took 5 ms waits 95 ms more.
        long nextFramePlaybackIn = Math.max(0L, controller.getCurrentFrame().getDelay() - timeElapsed);

        handler.scheduleNext(nextFramePlaybackIn);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    public void start() {
        handler.scheduleNext(controller.getCurrentFrame().getDelay());
    }

    private static final class PlaybackHandler extends Handler {
        private final WeakReference<FramePlayer> ref;

        PlaybackHandler(FramePlayer player) {
            super(Looper.getMainLooper());
            this.ref = new WeakReference<>(player);
        }

        void scheduleNext(long delay) {
            // Clearing first keeps at most one tick queued, so calling start twice does not run
            // two playback chains at once.
            removeCallbacksAndMessages(null);
            sendEmptyMessageDelayed(1, delay);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                FramePlayer s = ref.get();
                if (s != null) {
                    FramePlayer.tick(s);
                }
            } else {
                super.handleMessage(msg);
            }
        }
    }
}
