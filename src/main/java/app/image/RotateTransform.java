package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.alvario.ezlib.glide.BaseBitmapTransform;

import java.security.MessageDigest;

public class RotateTransform extends BaseBitmapTransform {

  private final float angle;

  public RotateTransform(float aValue) 
  {
    super();
    this.angle = aValue;
  }

  @Override
  protected Bitmap transform(Context context, BitmapPool pool, Bitmap source, int outWidth, int outHeight) 
  {
		Bitmap rtn = source;

		// An angle of 0 returns the source itself without any copy.
		if (this.angle == 0)
			return rtn;

		try
		{
    		Matrix matrix = new Matrix();
    		matrix.postRotate(this.angle);

    		Bitmap.Config cfg = null;
    		if (source.getConfig() != null)
    		{
    			cfg = source.getConfig();
    		}
    		else
    		{
    			cfg = Bitmap.Config.ARGB_8888;
    		}
    		
    		// The source is first copied into a pooled bitmap, and that copy is rotated into a new
    		// bitmap. For 90 or 270 degrees the result has width and height swapped.
    		Bitmap bmp = pool.get(source.getWidth(), source.getHeight(), cfg);
    		
    		new Canvas(bmp).drawBitmap(source, 0, 0, null);
    		// Filtering smooths the pixels when the angle is not a multiple of 90.
    		rtn = Bitmap.createBitmap(bmp, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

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
  	// Equality uses the exact float angle. hashCode truncates the angle to an int, so 90.5 and 90
  	// share a hash without being equal.
  	if (o instanceof RotateTransform)
  		return (((RotateTransform)o).angle == this.angle);

  	return false;
  }
  
  @Override
  public int hashCode() 
  {
  	int rtn = -1221564527;
  	int value = (int) this.angle;
  	rtn = rtn + value * 10;

  	return rtn;
  }

  @Override
  public String toString() 
  {
  	return "EzImageRotate(" +
  			"RotationAngle=" + this.angle + ")";
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) 
  {
		// The key includes the angle, so it is the same for every call with the same rotation.
		String dynamicString = "com.alvario.ezlib.image.glide.transformations.EzImageRotate.1" + "#" + this.angle;
		
		messageDigest.update(dynamicString.getBytes(Key.CHARSET));
  }
}
