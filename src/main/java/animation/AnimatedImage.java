/*
 * Contract for an animated image: total and per-frame durations, frame count, loop count, size,
 * chunk size, a preview, and drawing or rendering a numbered frame onto a Canvas.
 */
package animation;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface AnimatedImage {

	int getDurationMs();

	AnimatedImageResult getPreviewFrame();

	int getFrameDurationMs(int frameNumber);

	int getFrameCount();

	AnimatedImage forBounds(Rect bounds);

	int getLoopCount();

	int getWidth();

	int getChunkSize();

	int getHeight();

	int getMinimumFrameDuration();

	void drawFrame(int frameNumber, Canvas canvasToDrawOn);

	void renderFrame(int frameNumber, Canvas canvasToRenderOn);

	Frame getFrame(int frameNumber);
}
