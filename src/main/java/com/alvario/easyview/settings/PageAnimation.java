/*
 * Page animation styles coded 0 to 2; an unknown code given to fromValue yields NONE.
 */
package com.alvario.easyview.settings;

public enum PageAnimation {
	NONE(0),
	ROTATE(1),
	SLIDE_FADE(2);

	private int value = 0;

	PageAnimation(int value) {
		this.value = value;
	}
	
	public static PageAnimation fromValue (int value) {
		for (PageAnimation e : values()) {
			if (e.value == value) return e;
		}
		return NONE;
	}

	public int getValue() {
		return value;
	}
}
