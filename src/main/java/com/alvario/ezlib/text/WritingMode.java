/*
 * Text writing directions, each tied to an integer code that getValue exposes.
 */
package com.alvario.ezlib.text;

public enum WritingMode {
	AUTO(0),
	HORZ(1),
	VERT_RTL(2),
	VERT_LTR(3);

	private int value = 0;

	WritingMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	public static WritingMode fromValue(int value) {
		// Codes match no mode fall back to AUTO, so 7 gives AUTO.
		for (WritingMode mode : values()) {
			if (mode.getValue() == value) {
				return mode;
			}
		}
		return AUTO;
	}
}
