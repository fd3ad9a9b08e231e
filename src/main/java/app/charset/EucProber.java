package app.charset;

public class EucProber extends CharsetProber {

	public EucProber() {
		super();
		// if language is unknown, scale the confidence down
		if (isLanguageUnknown()) {
			scale = 0.8f;
		}
	}

	@Override
	protected int decodeChar(byte[] buffer, int startOffset) {
		// Calculate a row/cell charCode from a two-byte EUC sequence;
		// return -1 if the first byte is below 0xA1
		int firstByte = buffer[startOffset] & 0xff;
		int secondByte;
		if (firstByte >= 0xA1) {
			secondByte = buffer[startOffset + 1] & 0xff;
			return 94 * (firstByte - 0xA1) + secondByte - 0xA1;
		} else
			return -1;

	}
}
