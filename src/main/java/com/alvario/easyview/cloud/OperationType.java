/*
 * Lists operation kinds, each with an integer code; fromCode searches the values for a code and
 * returns NONE when none matches.
 */
package com.alvario.easyview.cloud;

public enum OperationType {
	NONE(-1), CONNECT(0), CONNECT_OK(1), CONNECT_ERROR(2), CONNECT_NEXT(3),
	LIST(4), OPEN(5), OPEN_TWOPAGE(6), DOWN(7), COPY(8), MOVE(9), DELETE(10), RENAME(11), PREV_NEXT(12);
	private int code = -1;
	private OperationType(int code) {
		this.code = code;
	}
	public static OperationType fromCode(int code) {
		for (OperationType it : OperationType.values()) {
			if (it.code == code) return it;
		}
		return NONE;
	}
	public int getCode() {
		return code;
	}

}
