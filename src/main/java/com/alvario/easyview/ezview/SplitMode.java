/*
 * Page split choice coded 0 to 2; fromValue returns NONE for any code outside that range.
 */
package com.alvario.easyview.ezview;

public enum SplitMode {
	NONE(0),
	AUTO(1),
	SPLIT(2);

	private int value = 0;

	SplitMode(int value) {
		this.value = value;
	}
	
	public static SplitMode fromValue (int value) {
		for (SplitMode e : values()) {
			if (e.value == value) return e;
		}
		return NONE;
	}

	public int getValue() {
		return value;
	}
}
