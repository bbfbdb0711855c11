// Stand-in for the unserved fresco animated-drawable library: only what the app uses (the type).
package com.facebook.fresco.animation.drawable;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

/**
 * Drawable that plays an animated image frame by frame.
 */
public abstract class AnimatedDrawable2 extends Drawable implements Animatable {
}
