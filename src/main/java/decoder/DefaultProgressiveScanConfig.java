/*
 * Answers progressive-JPEG scan questions from a ScanSource: which scan to wait for next, and what
 * quality a given scan counts as. isProgressive always reports true. With the default
 * EmptyScanSource, every scan is awaited in turn and every scan counts as good enough.
 */
package decoder;

import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.imagepipeline.image.QualityInfo;

import com.facebook.common.internal.Preconditions;

import java.util.Collections;
import java.util.List;

public class DefaultProgressiveScanConfig implements ProgressiveScanConfig {

    private final ScanSource scanSource;

    public DefaultProgressiveScanConfig() {
        this(new EmptyScanSource());
    }

    /**
     * Creates default progressive scan config, using {@code scanSource} to map
     * scan numbers with progressive scans.
     */
    public DefaultProgressiveScanConfig(final ScanSource scanSource) {
        this.scanSource = Preconditions.checkNotNull(scanSource);
    }

    @Override
    public boolean isProgressive() {
        return true;
    }

    @Override
    public int getNextScanNumber(int scanNumber) {
        // Example with scan numbers [2, 5, 8]: from 5 the next is 8, and from 8 there is none, so
        // Integer.MAX_VALUE is returned. A null or empty list just advances by one. The first
        // larger element in list order wins, so the list is expected in ascending order.
        List<Integer> scanNumbers = scanSource.getScanNumbers();
        if (scanNumbers == null || scanNumbers.isEmpty()) {
            return scanNumber + 1;
        }
        for (int i = 0; i < scanNumbers.size(); i++) {
            if (scanNumbers.get(i) > scanNumber) {
                return scanNumbers.get(i);
            }
        }
        return Integer.MAX_VALUE;
    }

    @Override
    public QualityInfo getQualityInfo(final int scanNumber) {
        // A scan is good enough once its number reaches getScanCount(). With a count of 0, every
        // scan qualifies. The last argument is always false.
        final boolean isGoodEnough = scanNumber >= scanSource.getScanCount();
        return ImmutableQualityInfo.of(scanNumber, isGoodEnough, false);
    }

    private static class EmptyScanSource implements ScanSource {
        @Override
        public List<Integer> getScanNumbers() {
            return Collections.emptyList();
        }

        @Override
        public int getScanCount() {
            return 0;
        }
    }

    public interface ScanSource {
        List<Integer> getScanNumbers();
        int getScanCount();
    }
}
