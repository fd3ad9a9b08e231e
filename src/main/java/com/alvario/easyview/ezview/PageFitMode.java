/*
 * Page fit modes with codes 0 to 9, converted with getValue and fromValue; any other code, such as
 * 12, maps back to NONE.
 */
package com.alvario.easyview.ezview;

public enum PageFitMode {
	NONE(0),
	AUTO(1),
	HALF(2),
	FIT_WIDTH(3),
	FIT_HEIGHT(4),
	TWO_PAGE(5),
	AUTO_ROTATE_LEFT(6),
	AUTO_ROTATE_RIGHT(7),
	AUTO_TWO_PAGE(8),
	WEB_TOON(9);

	private int value = 0;

	PageFitMode(int value) {
		this.value = value;
	}
	
	public static PageFitMode fromValue (int value) {
		for (PageFitMode e : values()) {
			if (e.value == value) return e;
		}
		return NONE;
	}

	public int getValue() {
		return value;
	}
}
