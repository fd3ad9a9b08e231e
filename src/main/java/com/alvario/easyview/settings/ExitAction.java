/*
 * Exit behaviours coded 0 to 4, each stored as an integer.
 */
package com.alvario.easyview.settings;

public enum ExitAction {
	APP_EXIT(0),
	VIEW_EXIT(1),
	OPEN_LAST(2),
	OPEN_NEXT(3),
	OPEN_TEXT_SELECT(4);

	private int value = 0;

	ExitAction(int value) {
		this.value = value;
	}
}
