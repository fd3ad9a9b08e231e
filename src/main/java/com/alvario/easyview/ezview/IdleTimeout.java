/*
 * Idle timeout choices with integer codes 0 to 4; fromValue maps a code back to its constant and
 * returns NONE for unknown codes.
 */
package com.alvario.easyview.ezview;

public enum IdleTimeout {
	NONE(0),
	MIN_30(1),
	MIN_60(2),
	MIN_90(3),
	HOUR_2(4);

	private int value = 0;

	IdleTimeout(int value) {
		this.value = value;
	}
	
	public static IdleTimeout fromValue (int value) {
		for (IdleTimeout e : values()) {
			if (e.value == value) return e;
		}
		return NONE;
	}

	public int getValue() {
		return value;
	}
}
