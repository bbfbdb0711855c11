package decoder;

import M1.e_2;
import M1.j_2;
import M1.o_2;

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
  e_2 decode(
      j_2 encodedImage,
      int length,
      o_2 qualityInfo,
      G1.d_2 options);
}
