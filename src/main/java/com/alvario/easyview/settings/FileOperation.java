/*
 * Copy, move or delete operation, exposing its integer code through getValue.
 */
package com.alvario.easyview.settings;

public enum FileOperation {
	COPY(0),
	MOVE(1),
	DELETE(2);

	private int value = 0;

	FileOperation(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
