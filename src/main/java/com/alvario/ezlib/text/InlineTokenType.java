/*
 * Kinds of inline token, each paired with a fixed integer code.
 */
package com.alvario.ezlib.text;

public enum InlineTokenType {
	NONE(0),
	IMG(1),
	RUBY(2),
	CMT_BEG(3),
	CMT_END(4),
	IMG_BLANK(5);

	private int value = 0;

	InlineTokenType(int value) {
		this.value = value;
	}
}
