/*
 * Resume prompt choices coded 0 to 2; fromValue returns NONE when no constant carries the code.
 */
package com.alvario.easyview.settings;

public enum ResumePrompt {
	NONE(0),
	CONFIRM(1),
	OPEN_NOW(2);

	private int value = 0;

	ResumePrompt(int value) {
		this.value = value;
	}

	public static ResumePrompt fromValue (int value) {
		for (ResumePrompt e : values()) {
			if (e.value == value) return e;
		}
		return NONE;
	}
	public int getValue() {
		return value;
	}
}
