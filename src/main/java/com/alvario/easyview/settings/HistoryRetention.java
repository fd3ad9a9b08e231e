/*
 * History retention periods coded 0 to 9; fromValue falls back to AUTO, code 1, rather than to
 * KEEP for unrecognized codes.
 */
package com.alvario.easyview.settings;

public enum HistoryRetention {
	KEEP(0),
	AUTO(1),
	DAY(2),
	DAY_3(3),
	WEEK(4),
	WEEK_2(5),
	MONTH(6),
	MONTH_2(7),
	MONTH_3(8),
	MONTH_6(9);

	private int value = 0;

	HistoryRetention(int value) {
		this.value = value;
	}
	
	public static HistoryRetention fromValue (int value) {
		for (HistoryRetention e : values()) {
			if (e.value == value) return e;
		}
		return AUTO;
	}

	public int getValue() {
		return value;
	}
}
