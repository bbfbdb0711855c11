package decoder;

import com.facebook.imagepipeline.image.QualityInfo;

/**
 * The interface for progressive settings.
 */
public interface ProgressiveScanConfig {
  /**
   * If the image is progressive.
   */
  boolean isProgressive();

  /**
   * Get the next progressive scan number.
   */
  int getNextScanNumber(int scanNumber);

  /**
   * Get the quality info according to the scan number.
   */
  QualityInfo getQualityInfo(int scanNumber);
}
