package app.charset;

import java.util.Locale;

public abstract class CharsetProber {

	protected double confidence = 0.0;
	protected char[] frequentChars = null;
	protected float scale = 1;

	public CharsetProber() {
		super();
		reset();
	}
	
	/**
	 * A standard binary search using Java's char primitive data type.
	 */
	public static int binarySearch(char key, char[] a, int size) {
		// CAUTION: some methods assume that -1 is returned
		// if the value isn't found, so don't mess with that.

		if (a == null)
			return -1;
		int i = 0;
		int j = size - 1;
		while (i <= j) {
			int m = (i + j) / 2;

			char n = key;
			char mThChar = a[m];
			int val = n - mThChar;

			if (val == 0) // n == a[m]
				return m;
			else if (val < 0) // n < a[m]
				j = m - 1;
			else
				// n > a[m]
				i = m + 1;
		}
		// key not found
		return -1;
	}

	public static boolean isLanguageUnknown() {

		boolean langUnknown = false;
		try {
			langUnknown = Locale.getDefault().getLanguage()
					.equalsIgnoreCase("");
		} catch (Exception e) {
			langUnknown = false;
		}
		return langUnknown;
	}

	public void feed(byte[] buffer, int startOffset) {
		if (frequentChars == null)
			return;
		if (startOffset < 0)
			return;
		if (startOffset + 1 >= buffer.length)
			return;

		int charCode = this.decodeChar(buffer, startOffset);
		// if charCode==-1: this char should not be used to
		// compute the confidence ratio
		if (charCode < 0 || charCode >= frequentChars.length) {
			return;
		}
		if (frequentChars[charCode] < 512) {
			confidence += 1.0;
		}

	}

	public void reset() {
		confidence = 0.0;
	}

	public double getConfidence() {
		return confidence * (double) scale;
	}

	protected int decodeChar(byte[] buffer, int startOffset) {
		return -1; // this method will be override by sub class
	}

}
