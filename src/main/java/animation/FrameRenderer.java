/*
 * Contract for drawing one frame into a Bitmap at a given size, reporting its dimensions and byte
 * size, and disposing it.
 */
package animation;

import android.graphics.Bitmap;

public interface FrameRenderer {
    int getCurrentFrame();

    void dispose();

    void drawInto(int width, int height, Bitmap bitmap);

    int getHeight();

    int getSizeInBytes();

    int getWidth();
}
