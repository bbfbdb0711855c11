/*
 * Holds the shared buffering for a block codec. Subclasses decode input into a growable byte
 * buffer, and callers drain it through readResults. The one-shot decode(byte[]) resets all state,
 * feeds in the whole array, signals end of input, then copies everything written into a new array,
 * so each call starts from an empty buffer. Buffer, positions and the eof flag are instance state,
 * so one instance handles one decode at a time.
 */
package app.codec;

public abstract class BaseCodec {

	protected byte[] buffer;

	private final int unencodedBlockSize;

	private final int encodedBlockSize;

	protected final int lineLength;

	private final int lineSeparatorSize;

	protected final byte pad = PAD_DEFAULT;

	protected int pos;

	private int readPos;

	protected int modulus;

	protected int writePos;

	protected boolean eof;

	protected BaseCodec(final int unencodedBlockSize, final int encodedBlockSize,
						 final int lineLength, final int lineSeparatorSize) {
		this.unencodedBlockSize = unencodedBlockSize;
		this.encodedBlockSize = encodedBlockSize;
		final boolean useChunking = lineLength > 0 && lineSeparatorSize > 0;
		// Chunking needs both a positive line length and a positive separator size. The line
		// length is rounded down to whole encoded blocks: 10 with 4-byte blocks becomes 8, and
		// anything shorter than one block becomes 0, which turns chunking off.
		this.lineLength = useChunking ? (lineLength / encodedBlockSize) * encodedBlockSize : 0;
		this.lineSeparatorSize = lineSeparatorSize;
	}

	private void reset() {
		buffer = null;
		writePos = 0;
		readPos = 0;
		modulus = 0;
		pos = 0;
		eof = false;
	}

	private static final int DEFAULT_BUFFER_RESIZE_FACTOR = 2;

	/**
	 * The first call allocates getDefaultBufferSize bytes. Later calls double the length and keep
	 * the written bytes at the same offsets, so readPos and writePos stay valid.
	 */
	private void resizeBuffer() {
		if (buffer == null) {
			buffer = new byte[getDefaultBufferSize()];
			writePos = 0;
			readPos = 0;
		} else {
			final byte[] b = new byte[buffer.length * DEFAULT_BUFFER_RESIZE_FACTOR];
			System.arraycopy(buffer, 0, b, 0, buffer.length);
			buffer = b;
		}
	}

	int available() {
		if (buffer != null) {
			return writePos - readPos;
		}
		return 0;
	}

	protected boolean containsAlphabetOrPad(final byte[] arrayOctet) {
		if (arrayOctet == null) {
			return false;
		}
		for (final byte element : arrayOctet) {
			if (PAD_DEFAULT == element || isInAlphabet(element)) {
				return true;
			}
		}
		return false;
	}

	public byte[] decode(final byte[] pArray) {
		reset();
		if (pArray == null || pArray.length == 0) {
			return pArray;
		}
		decode(pArray, 0, pArray.length);
		// A second call with EOF as the length marks the end of input after the full array.
		decode(pArray, 0, EOF);
		final int buffPos = writePos - readPos;
		final byte[] result = new byte[buffPos];
		readResults(result, 0, buffPos);
		return result;
	}

	protected void ensureBufferSize(final int size){
		if ((buffer == null) || (buffer.length < writePos + size)) {
			resizeBuffer();
		}
	}

	protected int getDefaultBufferSize() {
		return 8192;
	}

	public long getEncodedLength(final byte[] pArray) {
		// Rounds up to whole blocks, then adds one separator per started line. Example: 10 bytes
		// with 3-to-4 blocks gives 4 blocks, which is 16 bytes; with lineLength 8 and a 2-byte
		// separator it adds 2 lines times 2, for a total of 20.
		long len = ((pArray.length + unencodedBlockSize-1) / unencodedBlockSize) * (long) encodedBlockSize;
		if (lineLength > 0) {
			len += ((len + lineLength-1) / lineLength) * lineSeparatorSize;
		}
		return len;
	}

	abstract void decode(final byte[] pArray, final int i, final int length);

	int readResults(final byte[] b, final int bPos, final int bAvail) {
		if (buffer != null) {
			final int len = Math.min(available(), bAvail);
			System.arraycopy(buffer, readPos, b, bPos, len);
			readPos += len;
			// Once the buffer is fully drained it is dropped, so the next ensureBufferSize
			// allocates a fresh default-size one.
			if (readPos >= writePos) {
				buffer = null;
			}
			return len;
		}
		// With nothing buffered, this returns EOF only after eof is set, and 0 otherwise.
		return eof ? EOF : 0;
	}

	protected static final int EOF = -1;

	protected static final byte PAD_DEFAULT = '=';


	protected abstract boolean isInAlphabet(byte octet);

}
