/*
 * Menu commands with integer codes 0 to 19; getValue and fromValue convert between a constant and
 * its stored code.
 */
package com.alvario.easyview.ezview;

public enum MenuAction {
	NONE(0),
	PAGE_PREV(1),
	PAGE_NEXT(2),
	VIEW_OPTION(3),
	OPTION(4),
	ZOOM(5),
	ROTATE_LEFT(6),
	ROTATE_RIGHT(7),
	TTS_PLAY_PAUSE(8),
	FILE_DELETE(9),
	APP_EXIT(10),
	FILE_PREV(11),
	FILE_NEXT(12),
	AUTO_SCROLL(13),
	SHUFFLE_ON_OFF(14),
	TOC_LIST(15),
	FOLDER_LIST(16),
	BOOKMARK(17),
	HISTORY(18),
	VIEW_CLOSE(19);

	private int value = 0;

	MenuAction(int value) {
		this.value = value;
	}
	
	/**
	 * Scans the constants in order; a code outside 0 to 19, such as 25, yields NONE.
	 */
	public static MenuAction fromValue (int value) {
		for (MenuAction e : values()) {
			if (e.value == value) return e;
		}
		return NONE;
	}

	public int getValue() {
		return value;
	}
}
