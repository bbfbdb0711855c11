/*
 * Collects the parts of an AnimatedImageResult. Setters store clones of the references they get,
 * so callers keep ownership of their own references. build() gives the result its own clones
 * through the getters and then closes the builder's copies. After build() the builder holds no
 * resource or frames.
 */
package animation;

import com.facebook.cache.common.CacheKey;
import com.facebook.common.references.CloseableReference;

import java.util.List;

public class AnimatedImageResultBuilder {

    private final AnimatedImageInfo imageInfo;
    private CloseableReference resource;
    private List frames;
    private int loopCount;
    private String sourceId;

    AnimatedImageResultBuilder(AnimatedImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    /**
     * The finally block runs even if the constructor throws, for example on null image info, so
     * the builder's references are released either way.
     */
    public AnimatedImageResult build() {
        try {
            return new AnimatedImageResult(this);
        } finally {
            CloseableReference.closeSafely(resource);
            resource = null;
            CloseableReference.closeSafely(frames);
            frames = null;
        }
    }

    public CacheKey getCacheKey() {
        return null;
    }

    /**
     * Each call returns a new clone that the caller must close.
     */
    public List getFrames() {
        return CloseableReference.cloneOrNull(frames);
    }

    public int getLoopCount() {
        return loopCount;
    }

    public AnimatedImageInfo getImageInfo() {
        return imageInfo;
    }

    public CloseableReference getAnimatedCache() {
        return CloseableReference.cloneOrNull(resource);
    }

    public String getCacheId() {
        return sourceId;
    }

    public AnimatedImageResultBuilder setExtras(CacheKey cacheKey) {
        return this;
    }

    public AnimatedImageResultBuilder setFrames(List frames) {
        this.frames = CloseableReference.cloneOrNull(frames);
        return this;
    }

    public AnimatedImageResultBuilder setLoopCount(int loopCount) {
        this.loopCount = loopCount;
        return this;
    }

    /**
     * Stores a clone, so closing the argument afterwards does not affect this builder.
     */
    public AnimatedImageResultBuilder setResource(CloseableReference animatedCache) {
        this.resource = CloseableReference.cloneOrNull(animatedCache);
        return this;
    }

    public AnimatedImageResultBuilder setSourceId(String cacheId) {
        this.sourceId = cacheId;
        return this;
    }
}
