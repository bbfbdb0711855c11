/*
 * Contract describing an animated image: frame and loop counts, per-frame durations, byte size,
 * dimensions, bitmap config, and per-frame renderers and frames.
 */
package animation;

import android.graphics.Bitmap;

public interface AnimatedImageInfo {
    public int getFrameCount();

    public int getLoopCount();

    public int[] getFrameDurations();

    public int getSizeInBytes();

    public int getWidth();

    public int getHeight();

    public boolean isAnimated();

    public Bitmap.Config getBitmapConfig();

    public FrameRenderer getFrameRenderer(int frameNumber);

    public Frame getFrame(int frameNumber);
}
