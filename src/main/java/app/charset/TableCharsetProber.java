package app.charset;

/**
 * This class provides a "Table-based" feed() implementation: two-byte
 * characters found in frequentChars raise the confidence.
 */
public class TableCharsetProber extends CharsetProber {
	private static final char[] emptyChars = {};

	public TableCharsetProber() {
		super();
		frequentChars = emptyChars;
	}

	@Override
	public void feed(byte[] buffer, int startOffset) {

		if (frequentChars == null)
			return;
		if (startOffset < 0)
			return;
		if (startOffset + 1 >= buffer.length)
			return;

		char ch = (char) ((buffer[startOffset] & 255) << 8);
		ch += buffer[startOffset + 1] & 255;

		int p = binarySearch(ch, frequentChars, frequentChars.length);
		if (p >= 0)
			confidence += 1.5;
		if (ch >= '\uD931' && ch <= '\uDE98')
			confidence += 1;
	}
}
