package decoder;

import M1.e_2;
import M1.g_2;
import M1.j_2;
import M1.o_2;

import P0.k_2;
import P0.n_2;

import android.graphics.ColorSpace;

import com.facebook.imagepipeline.decoder.DecodeException;

import java.io.InputStream;
import java.util.Map;

/**
 * Default implementation of {@link ImageDecoder} that dispatches to other decoders based on image
 * format.
 */
public class DefaultImageDecoder implements ImageDecoder {

  private final ImageDecoder animatedGifDecoder;
  private final ImageDecoder animatedWebPDecoder;
  private final Q1.d_2 platformBitmapFactory;
  // decides whether the encoded image's own color space is used when the options have none
  private final n_2 useEncodedColorSpace;
  private final ImageDecoder defaultDecoder;
  private final Map<z1.c_2, ImageDecoder> customDecoders;

  public DefaultImageDecoder(
      ImageDecoder animatedGifDecoder,
      ImageDecoder animatedWebPDecoder,
      Q1.d_2 bitmapFactory) {
    this(animatedGifDecoder, animatedWebPDecoder, bitmapFactory, null);
  }

  public DefaultImageDecoder(
      ImageDecoder animatedGifDecoder,
      ImageDecoder animatedWebPDecoder,
      Q1.d_2 bitmapFactory,
      Map<z1.c_2, ImageDecoder> decoders) {
    // The anonymous decoder reads useEncodedColorSpace only when decode runs, so it still sees the
    // value assigned further down in this constructor.
    defaultDecoder =
        new ImageDecoder() {
          @Override
          public e_2 decode(
              j_2 encodedImage,
              int length,
              o_2 qualityInfo,
              G1.d_2 options) {
            z1.c_2 imageFormat = encodedImage.t();
            ColorSpace colorSpace = null;
            // When the flag is set, a color space in options.k wins and the encoded image's own is
            // the fallback. When it is not set, only options.k is used, and it may be null.
            if ((Boolean) useEncodedColorSpace.get()) {
              colorSpace =
                  options.k != null ? options.k : encodedImage.p();
            } else {
              colorSpace = options.k;
            }

            // Formats are compared by identity, so only these exact constant instances select a
            // branch. Any other format, including null, goes to decodeFallback.
            if (imageFormat == z1.b_2.b) {
              return decodeWithColorSpace(encodedImage, length, qualityInfo, options, colorSpace);
            } else if (imageFormat == z1.b_2.d) {
              return decodeStatic(encodedImage, length, qualityInfo, options);
            } else if (imageFormat == z1.b_2.k) {
              return decodeAnimated(encodedImage, length, qualityInfo, options);
            } else if (imageFormat == z1.c_2.d) {
              throw new DecodeException("unknown image format", encodedImage);
            } else {
              return decodeFallback(encodedImage, options);
            }
          }
        };
    this.animatedGifDecoder = animatedGifDecoder;
    this.animatedWebPDecoder = animatedWebPDecoder;
    useEncodedColorSpace = P0.o_2.b;
    platformBitmapFactory = bitmapFactory;
    customDecoders = decoders;
  }

  @Override
  public e_2 decode(
      j_2 encodedImage, int length, o_2 qualityInfo, G1.d_2 options) {
    // A decoder set on the options overrides everything, including format detection and the
    // per-format map.
    ImageDecoder customDecoder = options.j;
    if (customDecoder != null) {
      return customDecoder.decode(encodedImage, length, qualityInfo, options);
    }
    z1.c_2 imageFormat = encodedImage.t();
    // Detection runs only for a missing or z1.c_2.d format. The result is stored back on the image
    // so later calls skip it. If there is no stream, the format stays as it was.
    if (imageFormat == null || imageFormat == z1.c_2.d) {
      InputStream inputStream = encodedImage.u();
      if (inputStream != null) {
        imageFormat = z1.e_2.d(inputStream);
        encodedImage.j0(imageFormat);
      }
    }
    // A null map means only the built-in branches are used.
    if (customDecoders != null) {
      customDecoder = customDecoders.get(imageFormat);
      if (customDecoder != null) {
        return customDecoder.decode(encodedImage, length, qualityInfo, options);
      }
    }
    return defaultDecoder.decode(encodedImage, length, qualityInfo, options);
  }

  public e_2 decodeAnimated(
      j_2 encodedImage, int length, o_2 qualityInfo, G1.d_2 options) {
    // If options.g is set or no animated decoder was supplied, the image is decoded through the
    // static fallback.
    if (!options.g && animatedWebPDecoder != null) {
      return animatedWebPDecoder.decode(encodedImage, length, qualityInfo, options);
    }
    return decodeFallback(encodedImage, options);
  }

  public e_2 decodeStatic(
      j_2 encodedImage, int length, o_2 qualityInfo, G1.d_2 options) {
    // -1 in either dimension is rejected before any decoder is chosen.
    if (encodedImage.getWidth() == -1 || encodedImage.getHeight() == -1) {
      throw new DecodeException("image width or height is incorrect", encodedImage);
    }

    // Same rule as decodeAnimated: options.g or a null decoder routes to the fallback.
    if (!options.g && animatedGifDecoder != null) {
      return animatedGifDecoder.decode(encodedImage, length, qualityInfo, options);
    }
    return decodeFallback(encodedImage, options);
  }

  public g_2 decodeWithColorSpace(
      j_2 encodedImage,
      int length,
      o_2 qualityInfo,
      G1.d_2 options,
      ColorSpace colorSpace) {
    // Unlike decodeFallback, this path passes the length and the chosen color space, and keeps the
    // caller's quality info.
    final T0.a_2 bitmapRef =
        platformBitmapFactory.a(
            encodedImage, options.h, null, length, colorSpace);
    try {
      U1.b_2.a(null, bitmapRef);
      k_2.g(bitmapRef);
      g_2 closeableStaticBitmap =
          M1.f_2.b(
              bitmapRef,
              qualityInfo,
              encodedImage.N(),
              encodedImage.D0());
      closeableStaticBitmap.w("is_rounded", false);
      return closeableStaticBitmap;
    } finally {
      // Runs on both success and failure, so this method always ends its own hold on bitmapRef.
      T0.a_2.x(bitmapRef);
    }
  }

  public g_2 decodeFallback(j_2 encodedImage,
      G1.d_2 options) {

    final T0.a_2 bitmapRef =
        platformBitmapFactory.b(
            encodedImage,
            options.h,
            null,
            options.k);
    try {
      U1.b_2.a(null, bitmapRef);
      k_2.g(bitmapRef);
      // The fallback always reports the fixed quality M1.n_2.d, whatever qualityInfo the caller
      // had.
      g_2 closeableStaticBitmap = M1.f_2.b(
          bitmapRef,
          M1.n_2.d,
          encodedImage.N(),
          encodedImage.D0());
      closeableStaticBitmap.w("is_rounded", false);
      return closeableStaticBitmap;
    } finally {
      T0.a_2.x(bitmapRef);
    }
  }
}
