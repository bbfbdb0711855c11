// Stand-in for the unserved fresco animated-base library: only what the app uses (the type).
package com.facebook.fresco.animation.backend;

/**
 * Animation backend wrapper that stops the animation after a period without draws.
 */
public class AnimationBackendDelegateWithInactivityCheck {
}
