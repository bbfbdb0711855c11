/*
 * Holds an AnimatedImageInfo together with an optional CloseableReference, a list of frame
 * references, a loop count and a source id. The builder path copies these from an
 * AnimatedImageResultBuilder. of() keeps only the info and uses a loop count of 0. close()
 * releases both references.
 */
package animation;

import com.facebook.cache.common.CacheKey;
import util.Preconditions;
import com.facebook.common.references.CloseableReference;

import java.util.List;

public class AnimatedImageResult {

	public static AnimatedImageResult of(AnimatedImageInfo imageInfo) {
		return new AnimatedImageResult(imageInfo);
	}

	public static AnimatedImageResultBuilder builder(AnimatedImageInfo imageInfo) {
		return new AnimatedImageResultBuilder(imageInfo);
	}


	private final AnimatedImageInfo mImageInfo;
	private CloseableReference mResource;
	private List mFrames;
	private final int mLoopCount;
	private String mSource;

	/**
	 * Every builder getter used here returns a fresh clone, so this object owns its own
	 * references; build() then closes the builder's copies.
	 */
	AnimatedImageResult(AnimatedImageResultBuilder builder) {
		mImageInfo = Preconditions.checkNotNull(builder.getImageInfo());
		mLoopCount = builder.getLoopCount();
		mResource = builder.getAnimatedCache();
		mFrames = builder.getFrames();
		builder.getCacheKey();
		mSource = builder.getCacheId();
	}

	private AnimatedImageResult(AnimatedImageInfo imageInfo) {
		mImageInfo = Preconditions.checkNotNull(imageInfo);
		mLoopCount = 0;
	}

	/**
	 * Synchronized, and the fields are nulled, so a second call does not release the same
	 * references again.
	 */
	public synchronized void close() {
		CloseableReference.closeSafely(mResource);
		mResource = null;
		CloseableReference.closeSafely(mFrames);
		mFrames = null;
	}

	public CacheKey getCache() {
		return null;
	}

	public AnimatedImageInfo getImageInfo() {
		return mImageInfo;
	}

	public String getSourceId() {
		return mSource;
	}
}
