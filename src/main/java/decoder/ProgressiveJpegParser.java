package decoder;

import com.facebook.imagepipeline.image.EncodedImage;

import com.facebook.common.internal.Preconditions;
import com.facebook.common.internal.Throwables;

import java.io.IOException;
import java.io.InputStream;

/**
 * Determine if there are progressive jpeg scans in an encoded image.
 */
public class ProgressiveJpegParser {

  // set when the end of image marker was read
  private boolean mEndOfImage;
  private final com.facebook.common.memory.ByteArrayPool mByteArrayPool;

  // number of bytes read so far
  private int mBytesParsed;
  // the byte read before the current one
  private int mLastByteRead;
  // number of scan starts (or end of image) recorded so far
  private int mNextScanNumber;
  // offset of the last recorded scan start, set from the second one on
  private int mBestScanEndOffset;
  /**
   * Number assigned to the most recently recorded scan start.
   */
  private int mBestScanNumber;
  /**
   * Always one of the HEADER_* constants below. It survives across parseScans calls, so parsing
   * resumes mid-stream.
   */
  private int mParserState;

  public ProgressiveJpegParser(final com.facebook.common.memory.ByteArrayPool byteArrayPool) {
    mByteArrayPool = Preconditions.checkNotNull(byteArrayPool);
    mBytesParsed = 0;
    mLastByteRead = 0;
    mNextScanNumber = 0;
    mBestScanEndOffset = 0;
    mBestScanNumber = 0;
    mParserState = HEADER_NONE;
  }

  /**
   * Reads bytes from the stream and records the start of each scan that is found.
   *
   * @return whether or not there is a new scan
   */
  private boolean findNextScan(InputStream inputStream) {
    // Snapshot taken so the result reports only scans found during this call.
    int oldBestScanNumber = mBestScanNumber;
    try {
      while (true) {
        if (mParserState == HEADER_SEEN_END_OF_IMAGE) {
          break;
        }
        int nextByte = inputStream.read();
        if (nextByte == -1) {
          break;
        }
        ++mBytesParsed;
        // The end of image is confirmed only when one more byte follows 0xFF 0xD9. Until then
        // isEndOfImage() is true but the state is still HEADER_SEEN_SOI.
        if (mEndOfImage) {
          mParserState = HEADER_SEEN_END_OF_IMAGE;
          mEndOfImage = false;
          break;
        }
        switch (mParserState) {
          case HEADER_NONE:
            if (nextByte == 0xFF) {
              mParserState = HEADER_SEEN_FF_IN_HEADER;
            } else {
              // we should never be seeing any non-ff in the header. Something went wrong.
              mParserState = HEADER_SEEN_END_OF_IMAGE;
            }
            break;
          case HEADER_SEEN_FF_IN_HEADER:
            if (nextByte == 0xD8) {
              mParserState = HEADER_SEEN_SOI;
            } else {
              // we should never see anything but SOI in the header. Something went wrong.
              mParserState = HEADER_SEEN_END_OF_IMAGE;
            }
            break;
          case HEADER_SEEN_SOI:
            if (nextByte == 0xFF) {
              mParserState = HEADER_SEEN_FF_IN_BODY;
            }
            break;
          case HEADER_SEEN_FF_IN_BODY:
            if (nextByte == 0xFF) {
              // 0xff padding between markers
              mParserState = HEADER_SEEN_FF_IN_BODY;
            } else if (nextByte == 0) {
              // stuffed zero byte, not a marker
              mParserState = HEADER_SEEN_SOI;
            } else if (nextByte == 0xD9) {
              // end of image
              mEndOfImage = true;
              // Both marker bytes are already counted, so subtracting 2 points at the 0xFF.
              // Example: a marker at offsets 100 and 101 leaves mBytesParsed at 102, which records
              // 100.
              recordScanStart(mBytesParsed - 2);
              mParserState = HEADER_SEEN_SOI;
            } else {
              if (nextByte == 0xDA) {
                // start of scan
                recordScanStart(mBytesParsed - 2);
              }
              if (hasLengthSegment(nextByte)) {
                mParserState = HEADER_FOUND_SEGMENT_LENGTH;
              } else {
                mParserState = HEADER_SEEN_SOI;
              }
            }
            break;
          case HEADER_FOUND_SEGMENT_LENGTH:
            // this is the first byte of the segment length
            mParserState = HEADER_READ_FIRST_LENGTH_BYTE;
            break;
          case HEADER_READ_FIRST_LENGTH_BYTE:
            // mLastByteRead still holds the first length byte. The length includes its own two
            // bytes, so 0x00 0x10 gives 16 - 2 = 14 bytes to skip.
            int segmentLength = (mLastByteRead << 8) + nextByte - 2;
            com.facebook.common.util.StreamUtil.skip(inputStream, segmentLength);
            // Keeps mBytesParsed equal to the stream position so the next parseScans call resumes
            // at the right offset.
            mBytesParsed += segmentLength;
            mParserState = HEADER_SEEN_SOI;
            break;
          default:
            Preconditions.checkState(false); // we should never get into this state.
        }
        mLastByteRead = nextByte;
      }
    } catch (IOException ioe) {
      // Read errors end this pass. The result reflects whatever was parsed before the failure.
      Throwables.propagate(ioe);
    }
    return mParserState != HEADER_SEEN_END_OF_IMAGE && mBestScanNumber != oldBestScanNumber;
  }

  private void recordScanStart(final int startPosition) {
    // The first recorded start only sets the number. From the second on, each new start marks
    // where the previous scan ends.
    if (mNextScanNumber > 0) {
      mBestScanEndOffset = startPosition;
    }
    // Post-increment: the first call records scan 0, the second scan 1.
    mBestScanNumber = mNextScanNumber++;
  }

  public int getBestScanEndOffset() {
    return mBestScanEndOffset;
  }

  public int getBestScanNumber() {
    return mBestScanNumber;
  }

  public boolean isEndOfImage() {
    return mEndOfImage;
  }

  private static final int HEADER_NONE = 0;
  private static final int HEADER_SEEN_FF_IN_HEADER = 1;
  private static final int HEADER_SEEN_SOI = 2;
  private static final int HEADER_SEEN_FF_IN_BODY = 3;
  private static final int HEADER_FOUND_SEGMENT_LENGTH = 4;
  private static final int HEADER_READ_FIRST_LENGTH_BYTE = 5;
  private static final int HEADER_SEEN_END_OF_IMAGE = 6;

  private static boolean hasLengthSegment(int nextByte) {
    // TEM, RST0-RST7, EOI and SOI markers have no two byte length segment.
    if (nextByte == 0x01) {
      return false;
    }
    if ((nextByte >= 0xD0) && (nextByte <= 0xD7)) {
      return false;
    }
    if (nextByte == 0xD9) {
      return false;
    }
    if (nextByte == 0xD8) {
      return false;
    }
    return true;
  }

  public boolean parseScans(EncodedImage encodedImage) {
    if (mParserState == HEADER_SEEN_END_OF_IMAGE) {
      return false;
    }

    // Nothing new to parse unless encodedImage.getSize() has grown past the bytes already consumed.
    if (encodedImage.getSize() <= mBytesParsed) {
      return false;
    }

    // A fresh stream is opened each call, and the bytes already parsed are skipped, so growing
    // data is scanned only once. The 16384-byte buffer comes from the pool.
    final com.facebook.common.memory.PooledByteArrayBufferedInputStream inputStream =
        new com.facebook.common.memory.PooledByteArrayBufferedInputStream(
            encodedImage.getInputStream(), mByteArrayPool.get(
                16384), mByteArrayPool);
    try {
      com.facebook.common.util.StreamUtil.skip(inputStream, mBytesParsed);
      return findNextScan(inputStream);
    } catch (IOException ioe) {
      Throwables.propagate(ioe);
      return false;
    } finally {
      // Closed on every path, including early failures.
      com.facebook.common.internal.Closeables.closeQuietly(inputStream);
    }
  }
}
