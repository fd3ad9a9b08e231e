/*
 * Holds one ARGB_8888 bitmap, created lazily at width by height, together with a page index and a
 * loaded flag. A negative index marks the slot as unassigned.
 */
package com.alvario.easyview.ezview;

import android.graphics.Bitmap;

public class BitmapBuffer
{
	protected int width = 1;
	protected int height = 1;

	private boolean loaded = false;
	private int index = -1;
	private Bitmap bitmap = null;

	public BitmapBuffer() { this.index = -1; this.loaded = false; this.ensureBitmap(); }

	public void computeSize() { throw null; }

	public void ensureBitmap()
	{
		if (this.bitmap != null) return;
		this.computeSize();

		this.bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
	}
	/**
	 * Dropping the bitmap reference makes the next ensureBitmap call create a new one.
	 */
	public void release() { this.index = -1; this.loaded = false; this.bitmap = null; }
	public Bitmap getBitmap() { return this.bitmap; }
	public int getIndex() { return this.index; }
	/**
	 * A loaded flag without an index (index below 0) is cleared here. Callers therefore see loaded
	 * only while an index is set.
	 */
	public boolean isLoaded()
	{
		if (this.loaded && this.index < 0)
		{
			this.loaded = false;
		}
		return this.loaded;
	}

	public void resetIndex() { this.index = -1; }
	public void setLoaded(boolean loaded) { this.loaded = loaded; }
	public void setIndex(int index) { this.index = index; }
}
