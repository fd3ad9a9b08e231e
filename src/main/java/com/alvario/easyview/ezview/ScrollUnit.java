/*
 * Scroll units with fixed integer codes; fromValue returns NONE for any code no constant has.
 */
package com.alvario.easyview.ezview;

public enum ScrollUnit
{
	NONE(0),
	PIXEL(1),
	LINE(2),
	PAGE(3);

	private int value = 0;
	private ScrollUnit(int value)
	{
		this.value = value;
	}

	public static ScrollUnit fromValue(int value)
	{
		for (ScrollUnit v: ScrollUnit.values())
		{
			if (v.value == value) return v;
		}
		return NONE;
	}

	public int getValue() { return this.value; }
}
