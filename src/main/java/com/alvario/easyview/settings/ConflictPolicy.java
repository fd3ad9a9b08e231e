/*
 * Skip or overwrite choice, exposing its integer code through getValue.
 */
package com.alvario.easyview.settings;

public enum ConflictPolicy {
	SKIP(0),
	OVERWRITE(1);

	private int value = 0;

	ConflictPolicy(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
