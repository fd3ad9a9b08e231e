/*
 * Normal or high render quality, each tagged with an integer code.
 */
package com.alvario.easyview.ezview;

public enum RenderQuality {
	NORMAL(0),
	HIGH(1);

	private int value = 0;

	RenderQuality(int value) {
		this.value = value;
	}
}
