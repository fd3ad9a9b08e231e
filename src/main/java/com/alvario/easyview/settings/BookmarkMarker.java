/*
 * Bookmark marker styles coded 0 to 2; fromValue returns NONE when a code matches none of them.
 */
package com.alvario.easyview.settings;

public enum BookmarkMarker {
	NONE(0),
	BRACKET(1),
	ICON(2);

	private int value = 0;

	BookmarkMarker(int value) {
		this.value = value;
	}
	
	public static BookmarkMarker fromValue (int value) {
		for (BookmarkMarker e : values()) {
			if (e.value == value) return e;
		}
		return NONE;
	}

	public int getValue() {
		return value;
	}
}
