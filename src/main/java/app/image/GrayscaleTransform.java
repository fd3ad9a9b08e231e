package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.alvario.ezlib.glide.BaseBitmapTransform;

import java.security.MessageDigest;

/**
 * Removes colour by setting saturation to 0. When the flag is false, the source passes through
 * unchanged.
 */
public class GrayscaleTransform extends BaseBitmapTransform {

  private final boolean grayscale;

  public GrayscaleTransform(boolean aGrayscale) {
    super();
    this.grayscale = aGrayscale;
  }

  @Override
  protected Bitmap transform(Context context, BitmapPool pool, Bitmap source, int outWidth, int outHeight) 
  {
		Bitmap rtn = source;

		if (!this.grayscale)
			return rtn;

		try
		{
			Bitmap bmpSrc = source;
			Bitmap bmpDest = null;
			bmpDest = bmpSrc;
	    // The canvas wraps the source itself, so the source is drawn onto itself and changed in
	    // place. An immutable source makes Canvas throw, and the catch then returns the source
	    // unchanged.
	    Canvas bmpCanvas = new Canvas(bmpDest);
	  
	    // ColorMatrix를 사용해서 그레이컬러로 변경
	    android.graphics.ColorMatrix cm = new android.graphics.ColorMatrix();
	    cm.setSaturation(0);
	  
	    Paint pnt = new Paint();
	    pnt.setColorFilter(new ColorMatrixColorFilter(cm));     //ColorFilter 생성
	    bmpCanvas.drawBitmap(bmpSrc, 0, 0, pnt);
	    
	    rtn = bmpDest;
		}
		catch (Exception e)
		{
			rtn = source;
		}
		finally
		{
		}

    return rtn;

  }

  /**
   * A method that should be used to determine whether two signatures represent the same transformation and thus
   * whether duplicate resources can be omitted to avoid unnecessary work.
   *
   * @param o An {@link Object} to compare to this one.
   */
  @Override
  public boolean equals(Object o) 
  {
  	// Instances are equal when their flag matches, which matches the hashCode and cache key.
  	if (o instanceof GrayscaleTransform)
  		return ((GrayscaleTransform) o).grayscale == this.grayscale;

  	return false;
  }
  
  @Override
  public int hashCode() 
  {
  	int rtn = 825697113 + (this.grayscale ? 1 : 0);

  	return rtn;
  }

  @Override
  public String toString() 
  {
  	return "EzImageGray(" + ")";
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) 
  {
		String dynamicString = "com.alvario.ezlib.image.glide.transformations.EzImageGray.1";
		
		messageDigest.update(dynamicString.getBytes(Key.CHARSET));
		messageDigest.update(new byte[] { (byte) (this.grayscale ? 1 : 0) });
  }
}
