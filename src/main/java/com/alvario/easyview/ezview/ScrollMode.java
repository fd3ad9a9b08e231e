/*
 * Scroll directions and scroll triggers with integer codes, NONE being -1 and the rest running
 * from 0 to 10.
 */
package com.alvario.easyview.ezview;

public enum ScrollMode {
	NONE(-1),
	TOP_BOTTOM(0),
	TOP_BOTTOM_REVERSE(1),
	LEFT_RIGHT(2),
	LEFT_RIGHT_REVERSE(3),
	NEXT_PAGE(4),
	DRAG_VERT(5),
	DRAG_HORZ(6),
	USER_TOUCH(7),
	PAGE_MOVE(8),
	SCROLL(9),
	FLING(10);

	private int value = 0;

	ScrollMode(int value) {
		this.value = value;
	}

	/**
	 * Unknown codes fall back to TOP_BOTTOM, not NONE; only -1 yields NONE.
	 */
	public static ScrollMode fromValue (int value) {
		for (ScrollMode e : values()) {
			if (e.value == value) return e;
		}
		return TOP_BOTTOM;
	}

	public int getValue() {
		return value;
	}
}
