/*
 * Keep or reset choice coded 0 and 1; fromValue treats any other code as KEEP.
 */
package com.alvario.easyview.settings;

public enum ResetPolicy {
	KEEP(0),
	RESET(1);

	private int value = 0;

	ResetPolicy(int value) {
		this.value = value;
	}

	public static ResetPolicy fromValue (int value) {
		for (ResetPolicy e : values()) {
			if (e.value == value) return e;
		}
		return KEEP;
	}

	public int getValue() {
		return value;
	}
}
