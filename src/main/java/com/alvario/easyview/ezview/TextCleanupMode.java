/*
 * Text cleanup options coded 0 to 3, ALL being the last; fromValue turns an unknown code into
 * NONE.
 */
package com.alvario.easyview.ezview;

public enum TextCleanupMode {
	NONE(0),
	REARRANGE(1),
	DELETE_LINE(2),
	ALL(3);

	private int value = 0;

	TextCleanupMode(int value) {
		this.value = value;
	}
	
	public static TextCleanupMode fromValue (int value) {
		for (TextCleanupMode e : values()) {
			if (e.value == value) return e;
		}
		return NONE;
	}

	public int getValue() {
		return value;
	}
}
