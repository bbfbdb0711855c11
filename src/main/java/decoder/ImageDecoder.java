package decoder;

import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.image.QualityInfo;

/**
 * Interface to the decoding step. Used to decode an encoded image into a closeable image.
 */
public interface ImageDecoder {
  /**
   * Decode the encoded image.
   *
   * @param encodedImage encoded image
   * @param qualityInfo the quality information for the image
   * @param options the options that may be used to configure the decoder
   * @return the decoded image
   */
  CloseableImage decode(
      EncodedImage encodedImage,
      int length,
      QualityInfo qualityInfo,
      com.facebook.imagepipeline.common.ImageDecodeOptions options);
}
