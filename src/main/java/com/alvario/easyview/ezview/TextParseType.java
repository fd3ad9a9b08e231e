/*
 * Text parsing modes coded 0 to 4; fromValue maps any unrecognized code to AUTO, which is also
 * code 0.
 */
package com.alvario.easyview.ezview;

public enum TextParseType {
	AUTO(0),
	DEFAULT(1),
	HTML_TAG(2),
	HWP(3),
	USER(4);

	private int value = 0;

	TextParseType(int value) {
		this.value = value;
	}

	public static TextParseType fromValue (int value) {
		for (TextParseType e : values()) {
			if (e.value == value) return e;
		}
		return AUTO;
	}
	
	public int getValue() {
		return value;
	}
}
