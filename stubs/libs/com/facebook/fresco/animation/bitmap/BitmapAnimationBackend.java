// Stand-in for the unserved fresco animated-base library: only what the app uses (the type).
package com.facebook.fresco.animation.bitmap;

/**
 * Animation backend that draws decoded frame bitmaps.
 */
public class BitmapAnimationBackend {
}
