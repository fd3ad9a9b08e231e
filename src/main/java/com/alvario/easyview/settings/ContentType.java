/*
 * Content kind, automatic, text or image, with its integer code via getValue.
 */
package com.alvario.easyview.settings;

public enum ContentType {
	AUTO(0),
	TEXT(1),
	IMAGE(2);

	private int value = 0;

	ContentType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
