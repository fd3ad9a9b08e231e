/*
 * Deletion scope coded 0 to 2; fromValue returns NONE for an unknown code.
 */
package com.alvario.easyview.settings;

public enum DeleteScope {
	NONE(0),
	FILE(1),
	ALL(2);

	private int value = 0;

	DeleteScope(int value) {
		this.value = value;
	}
	
	public static DeleteScope fromValue (int value) {
		for (DeleteScope e : values()) {
			if (e.value == value) return e;
		}
		return NONE;
	}

	public int getValue() {
		return value;
	}
}
