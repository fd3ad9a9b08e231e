/*
 * Theme choices with stored integer codes; resolve turns TIMED into LIGHT or DARK by the current
 * hour.
 */
package com.alvario.easyview.themes;

import java.util.Calendar;

public enum Theme {
	LIGHT(0),
	DARK(1),
	TIMED(2),  // 테마 선택: 낮에는 라이트, 밤에는 다크 테마
	BLACK(3),
	PINK(4),
	BROWN(5),
	BLUE(6);

	private final int code;

	Theme(int code) { this.code = code; }

	public static Theme fromCode(int code) {
		switch (code) {
			case 1: return DARK;
			case 2: return TIMED;
			case 3: return BLACK;
			case 4: return PINK;
			case 5: return BROWN;
			case 6: return BLUE;
			default: return LIGHT;
		}
	}

	public int getCode() { return code; }

	public Theme resolve() {
		if (code == 2) {
			Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			// LIGHT only from 7:00 to 17:59; at hour 6 or at hour 18, for example, the result is
			// DARK.
			if (hour > 6 && hour < 18) return LIGHT;
			return DARK;
		}
		return fromCode(code);
	}
}
