package decoder;

import M1.o_2;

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
  o_2 getQualityInfo(int scanNumber);
}
