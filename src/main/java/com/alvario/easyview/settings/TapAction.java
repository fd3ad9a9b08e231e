/*
 * Tap actions coded 0 to 5, converted with getValue and fromValue; unknown codes map to NONE.
 */
package com.alvario.easyview.settings;

public enum TapAction {
	NONE(0),
	PAGE_MOVE(1),
	TTS(2),
	AUTO_SCROLL(3),
	PAGE_PREV(4),
	PAGE_NEXT(5);

	private int value = 0;

	TapAction(int value) {
		this.value = value;
	}

	public static TapAction fromValue (int value) {
		for (TapAction e : values()) {
			if (e.value == value) return e;
		}
		return NONE;
	}

	public int getValue() {
		return value;
	}
}
