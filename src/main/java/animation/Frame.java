package animation;

/**
 * One frame of an animated image, as returned by getFrame(frameNumber).
 */
public interface Frame {
}
