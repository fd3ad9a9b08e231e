/*
 * No corner or one of four screen corners, coded 0 to 4.
 */
package com.alvario.easyview.ezview;

public enum ScreenCorner {
	NONE(0),
	TOP_LEFT(1),
	TOP_RIGHT(2),
	BOTTOM_LEFT(3),
	BOTTOM_RIGHT(4);

	private int value = 0;

	ScreenCorner(int value) {
		this.value = value;
	}
}
