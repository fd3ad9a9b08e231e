package app.catalog;

/**
 * Growable byte buffer that the archive readers fill with one entry's bytes: data holds the bytes,
 * length how many of them are valid.
 */
public class ReadBuffer {
	public byte[] data;
	public int length = 0;

	public ReadBuffer() {
		this(0);
	}

	public ReadBuffer(int capacity) {
		data = new byte[Math.max(0, capacity)];
	}

	public int size() {
		return length;
	}

	/** Empties the buffer; the array is kept for reuse. */
	public void reset() {
		length = 0;
	}

	/** Makes room for at least capacity bytes, keeping the valid ones. */
	public void ensureCapacity(int capacity) {
		if (capacity <= data.length) return;
		byte[] grown = new byte[capacity];
		System.arraycopy(data, 0, grown, 0, length);
		data = grown;
	}

	public void append(byte[] src, int offset, int count) {
		if (count <= 0) return;
		ensureCapacity(Math.max(length + count, data.length * 2));
		System.arraycopy(src, offset, data, length, count);
		length += count;
	}

	/** Takes the array as the buffer's content, all of it valid. */
	public void setData(byte[] bytes) {
		data = bytes == null ? new byte[0] : bytes;
		length = data.length;
	}
}
