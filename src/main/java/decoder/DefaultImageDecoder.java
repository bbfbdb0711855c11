/*
 * Turns an EncodedImage into a CloseableImage by picking a decoder for its format. decode first
 * uses a per-request decoder in options.customImageDecoder if there is one. Otherwise it detects
 * the format when it is missing or unknown, tries the constructor's format-to-decoder map, and
 * finally hands the image to the inner defaultDecoder. That inner decoder sends JPEG to a
 * color-space-aware platform decode, GIF and animated WebP to the supplied animated decoders, and
 * other formats to decodeFallback. Both static paths wrap the platform bitmap in a
 * CloseableStaticBitmap marked not rounded and close their own bitmap reference before returning.
 */
package decoder;

import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.image.QualityInfo;

import com.facebook.common.internal.Preconditions;
import com.facebook.common.internal.Supplier;

import android.graphics.ColorSpace;

import com.facebook.imagepipeline.decoder.DecodeException;
import com.facebook.imagepipeline.decoder.ImageDecoder;

import java.io.InputStream;
import java.util.Map;

/**
 * Default implementation of {@link ImageDecoder} that dispatches to other decoders based on image
 * format.
 */
public class DefaultImageDecoder implements ImageDecoder {

  private final ImageDecoder animatedGifDecoder;
  private final ImageDecoder animatedWebPDecoder;
  /**
   * Performs the actual bitmap decoding on the JPEG and fallback paths. It is dereferenced without
   * a check, so those paths need it to be non-null.
   */
  private final com.facebook.imagepipeline.platform.PlatformDecoder platformBitmapFactory;
  // decides whether the encoded image's own color space is used when the options have none
  private final Supplier<Boolean> useEncodedColorSpace;
  /**
   * Created before the other fields are assigned, but the anonymous class reads them through the
   * outer instance only when decode runs, so they are set by then.
   */
  private final ImageDecoder defaultDecoder;
  /**
   * Optional per-format overrides that decode consults after format detection; null when built
   * through the three-argument constructor.
   */
  private final Map<com.facebook.imageformat.ImageFormat, ImageDecoder> customDecoders;

  public DefaultImageDecoder(
      ImageDecoder animatedGifDecoder,
      ImageDecoder animatedWebPDecoder,
      com.facebook.imagepipeline.platform.PlatformDecoder bitmapFactory) {
    // Passes a null map, so decode skips the custom-decoder lookup and goes straight to
    // defaultDecoder.
    this(animatedGifDecoder, animatedWebPDecoder, bitmapFactory, null);
  }

  public DefaultImageDecoder(
      ImageDecoder animatedGifDecoder,
      ImageDecoder animatedWebPDecoder,
      com.facebook.imagepipeline.platform.PlatformDecoder bitmapFactory,
      Map<com.facebook.imageformat.ImageFormat, ImageDecoder> decoders) {
    defaultDecoder =
        new ImageDecoder() {
          @Override
          public CloseableImage decode(
              EncodedImage encodedImage,
              int length,
              QualityInfo qualityInfo,
              com.facebook.imagepipeline.common.ImageDecodeOptions options) {
            com.facebook.imageformat.ImageFormat imageFormat = encodedImage.getImageFormat();
            ColorSpace colorSpace = null;
            // When the flag is set, a color space in options.colorSpace wins and the encoded image's own is
            // the fallback. When it is not set, only options.colorSpace is used, and it may be null.
            if (useEncodedColorSpace.get()) {
              colorSpace =
                  options.colorSpace != null ? options.colorSpace : encodedImage.getColorSpace();
            } else {
              colorSpace = options.colorSpace;
            }

            // Formats are compared by identity with the DefaultImageFormats constants. Only JPEG
            // uses the colorSpace worked out above. A null format matches none of the branches and
            // reaches decodeFallback.
            if (imageFormat == com.facebook.imageformat.DefaultImageFormats.JPEG) {
              return decodeWithColorSpace(encodedImage, length, qualityInfo, options, colorSpace);
            } else if (imageFormat == com.facebook.imageformat.DefaultImageFormats.GIF) {
              return decodeStatic(encodedImage, length, qualityInfo, options);
            } else if (imageFormat == com.facebook.imageformat.DefaultImageFormats.WEBP_ANIMATED) {
              return decodeAnimated(encodedImage, length, qualityInfo, options);
            } else if (imageFormat == com.facebook.imageformat.ImageFormat.UNKNOWN) {
              // Reached when decode could not detect a format, for example because the image had
              // no input stream.
              throw new DecodeException("unknown image format", encodedImage);
            } else {
              return decodeFallback(encodedImage, options);
            }
          }
        };
    this.animatedGifDecoder = animatedGifDecoder;
    this.animatedWebPDecoder = animatedWebPDecoder;
    // With this value, the color space chosen above is always options.colorSpace.
    useEncodedColorSpace = com.facebook.common.internal.Suppliers.BOOLEAN_FALSE;
    platformBitmapFactory = bitmapFactory;
    customDecoders = decoders;
  }

  @Override
  public CloseableImage decode(
      EncodedImage encodedImage, int length, QualityInfo qualityInfo, com.facebook.imagepipeline.common.ImageDecodeOptions options) {
    // A per-request decoder takes priority over everything else, so in that case format detection
    // never runs and the image's stored format is left untouched.
    ImageDecoder customDecoder = options.customImageDecoder;
    if (customDecoder != null) {
      return customDecoder.decode(encodedImage, length, qualityInfo, options);
    }
    com.facebook.imageformat.ImageFormat imageFormat = encodedImage.getImageFormat();
    // Detection runs only for a missing or ImageFormat.UNKNOWN format. The result is stored back on the image
    // so later calls skip it. If there is no stream, the format stays as it was.
    if (imageFormat == null || imageFormat == com.facebook.imageformat.ImageFormat.UNKNOWN) {
      InputStream inputStream = encodedImage.getInputStream();
      if (inputStream != null) {
        imageFormat = com.facebook.imageformat.ImageFormatChecker.getImageFormat_WrapIOException(inputStream);
        encodedImage.setImageFormat(imageFormat);
      }
    }
    if (customDecoders != null) {
      // When the map has no entry for this format, control falls through to the built-in routing
      // in defaultDecoder.
      customDecoder = customDecoders.get(imageFormat);
      if (customDecoder != null) {
        return customDecoder.decode(encodedImage, length, qualityInfo, options);
      }
    }
    return defaultDecoder.decode(encodedImage, length, qualityInfo, options);
  }

  /**
   * Reached from defaultDecoder for animated WebP images.
   */
  public CloseableImage decodeAnimated(
      EncodedImage encodedImage, int length, QualityInfo qualityInfo, com.facebook.imagepipeline.common.ImageDecodeOptions options) {
    // If options.forceStaticImage is set or no animated decoder was supplied, the image is decoded through the
    // static fallback.
    if (!options.forceStaticImage && animatedWebPDecoder != null) {
      return animatedWebPDecoder.decode(encodedImage, length, qualityInfo, options);
    }
    return decodeFallback(encodedImage, options);
  }

  public CloseableImage decodeStatic(
      EncodedImage encodedImage, int length, QualityInfo qualityInfo, com.facebook.imagepipeline.common.ImageDecodeOptions options) {
    // A width or height of -1 makes GIF decoding fail with DecodeException before either the
    // animated decoder or the fallback is tried.
    if (encodedImage.getWidth() == -1 || encodedImage.getHeight() == -1) {
      throw new DecodeException("image width or height is incorrect", encodedImage);
    }

    // Same rule as decodeAnimated: options.forceStaticImage or a null decoder routes to the fallback.
    if (!options.forceStaticImage && animatedGifDecoder != null) {
      return animatedGifDecoder.decode(encodedImage, length, qualityInfo, options);
    }
    return decodeFallback(encodedImage, options);
  }

  /**
   * JPEG path: passes length and the chosen color space to the platform decoder, and keeps the
   * caller's qualityInfo, unlike decodeFallback.
   */
  public CloseableStaticBitmap decodeWithColorSpace(
      EncodedImage encodedImage,
      int length,
      QualityInfo qualityInfo,
      com.facebook.imagepipeline.common.ImageDecodeOptions options,
      ColorSpace colorSpace) {
    final com.facebook.common.references.CloseableReference<android.graphics.Bitmap> bitmapRef =
        platformBitmapFactory.decodeJPEGFromEncodedImageWithColorSpace(
            encodedImage, options.bitmapConfig, null, length, colorSpace);
    try {
      // Called with a null transformation, and its return value is ignored.
      com.facebook.imagepipeline.transformation.TransformationUtils.maybeApplyTransformation(null, bitmapRef);
      Preconditions.checkNotNull(bitmapRef);
      CloseableStaticBitmap closeableStaticBitmap =
          new CloseableStaticBitmap(
              bitmapRef,
              qualityInfo,
              encodedImage.getRotationAngle(),
              encodedImage.getExifOrientation());
      // Every bitmap built in this class gets is_rounded set to false.
      closeableStaticBitmap.setImageExtra("is_rounded", false);
      return closeableStaticBitmap;
    } finally {
      // Runs on every exit from the try block, including when building the CloseableStaticBitmap
      // throws.
      com.facebook.common.references.CloseableReference.closeSafely(bitmapRef);
    }
  }

  /**
   * Static decode for formats without a dedicated path. It passes options.colorSpace directly and
   * no length.
   */
  public CloseableStaticBitmap decodeFallback(EncodedImage encodedImage,
      com.facebook.imagepipeline.common.ImageDecodeOptions options) {

    final com.facebook.common.references.CloseableReference<android.graphics.Bitmap> bitmapRef =
        platformBitmapFactory.decodeFromEncodedImageWithColorSpace(
            encodedImage,
            options.bitmapConfig,
            null,
            options.colorSpace);
    try {
      com.facebook.imagepipeline.transformation.TransformationUtils.maybeApplyTransformation(null, bitmapRef);
      Preconditions.checkNotNull(bitmapRef);
      // The fallback always reports the fixed quality FULL_QUALITY, whatever qualityInfo the caller
      // had.
      CloseableStaticBitmap closeableStaticBitmap = new CloseableStaticBitmap(
          bitmapRef,
          com.facebook.imagepipeline.image.ImmutableQualityInfo.FULL_QUALITY,
          encodedImage.getRotationAngle(),
          encodedImage.getExifOrientation());
      closeableStaticBitmap.setImageExtra("is_rounded", false);
      return closeableStaticBitmap;
    } finally {
      com.facebook.common.references.CloseableReference.closeSafely(bitmapRef);
    }
  }
}
