/*
 * Scores two-byte sequences: each pair whose big-endian value lies in one of six listed ranges
 * adds one to the inherited confidence, without using the frequency table.
 */
package app.charset;

public class SjisProber extends CharsetProber {

	@Override
	public void feed(byte[] buffer, int startOffset) {
		if (startOffset < 0)
			return;
		// A pair needs a second byte, so the last index is skipped.
		if (startOffset + 1 >= buffer.length)
			return;

		// Masking with 255 stops sign extension; bytes 0x88, 0x9F combine to 0x889F.
		char ch = (char) ((buffer[startOffset] & 255) << 8);
		ch += buffer[startOffset + 1] & 255;
		if (ch >= '\u8140' && ch <= '\u81FC')
			confidence += 1; // [8140 81FC]
		else if (ch >= '\u829F' && ch <= '\u84BE')
			confidence += 1; // [829F 84BE]
		else if (ch >= '\u8740' && ch <= '\u8799')
			confidence += 1; // [8740 8799]
		else if (ch >= '\u889F' && ch <= '\u9FFC')
			confidence += 1; // [889F 9FFC]
		else if (ch >= '\uE040' && ch <= '\uEAA4')
			confidence += 1; // [E040 EAA4]
		else if (ch >= '\uFA40' && ch <= '\uFC4B')
			confidence += 1; // [FA40 FC4B]
	}
}
