/*
 * Names the two archive content kinds, image and zip, each with an integer code.
 */
package com.alvario.easyview.ezview;

public enum ArchiveType {
	IMAGE(0),
	ZIP(1);

	private int value = 0;

	ArchiveType(int value) {
		this.value = value;
	}
}
