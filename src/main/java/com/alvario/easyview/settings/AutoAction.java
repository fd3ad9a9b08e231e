package com.alvario.easyview.settings;

public enum AutoAction {
	NONE(0), //없음
	TTS(1),
	AUTO_SCROLL(2), //자동 스크롤
	PAGE_PREV(3), //페이지 이전
	PAGE_NEXT(4), //페이지 다음
	FILE_PREV(5), //파일 이전
	FILE_NEXT(6);//파일 다음

	private int value = 0;

	AutoAction(int value) {
		this.value = value;
	}
	
	/**
	 * Codes outside 0..6 resolve to NONE; each PREV constant takes the code just below its NEXT.
	 */
	public static AutoAction fromValue (int value) {
		for (AutoAction e : values()) {
			if (e.value == value) return e;
		}
		return NONE;
	}

	public int getValue() {
		return value;
	}
}
