/*
 * Small, normal or large options coded 0 to 2; fromValue falls back to SMALL for unknown codes.
 */
package com.alvario.easyview.settings;

public enum PageOptions {
	SMALL(0),
	NORMAL(1),
	LARGE(2);

	private int value = 0;

	PageOptions(int value) {
		this.value = value;
	}

	public static PageOptions fromValue (int value) {
		for (PageOptions e : values()) {
			if (e.value == value) return e;
		}
		return SMALL;
	}

	public int getValue() {
		return value;
	}
}
