/*
 * Four corner positions coded 0 to 3, left corners first; fromValue returns TOP_RIGHT, code 2, for
 * unknown codes.
 */
package com.alvario.easyview.settings;

public enum CornerPosition {
	TOP_LEFT(0),
	BOTTOM_LEFT(1),
	TOP_RIGHT(2),
	BOTTOM_RIGHT(3);

	private int value = 1;

	CornerPosition(int value) {
		this.value = value;
	}

	public static CornerPosition fromValue (int value) {
		for (CornerPosition e : values()) {
			if (e.value == value) return e;
		}
		return TOP_RIGHT;
	}

	public int getValue() {
		return value;
	}
}
