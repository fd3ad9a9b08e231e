/*
 * Selects the current page or all pages, each tagged with an integer code.
 */
package com.alvario.easyview.ezview;

public enum PageRange {
	PAGE_CUR(0),
	PAGE_ALL(1);

	private int value = 0;

	PageRange(int value) {
		this.value = value;
	}
}
