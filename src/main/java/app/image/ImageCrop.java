/*
 * Glide bitmap transformation that trims side margins and copies the source into a pooled bitmap.
 * It then halves the copy while it exceeds CacheTuner's limits and resolves the crop type,
 * including the automatic ones, from the view and image aspect. Finally it may rotate the bitmap
 * and cuts out one half page or strip. The resolved type and the split count land in static fields
 * that getDefaultCropType and getSplitCount expose, and that hashCode, toString and the disk cache
 * key read. An Exception escaping these steps makes transform return the source.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.alvario.ezlib.glide.BaseBitmapTransform;

import java.security.MessageDigest;

public class ImageCrop extends BaseBitmapTransform {
	
	// constructor
	public ImageCrop(int aViewWidth, int aViewHeight, CropType aCropType, boolean aImgRight, int aPage, 
			int aTotalPages, int aMarginLeft, int aMarginRight, int aMarginCenter, int aCutSpace)
	{
		super();
		
		this.width = 0;
		this.height = 0;
		this.viewWidth = 0;
		this.viewHeight = 0;
		
		// The constructor writes the raw requested type into the shared static; transform later
		// overwrites it with the resolved type, so the static reflects whichever instance wrote
		// last.
		defaultCropType = aCropType;
		this.cropType = aCropType;
		this.imgRight = aImgRight;
		this.imgCut = false;
		this.cutSpace = aCutSpace;
		this.page = aPage;
		this.totalPages = aTotalPages;
		this.marginLeft = aMarginLeft;
		this.marginRight = aMarginRight;
		this.marginCenter = aMarginCenter;
		
		this.setViewSize(aViewWidth, aViewHeight);
	}
	
	// 아래 두 변수를 반드시 읽기와 쓰기로 분리 하시기 바랍니다.
	//   - 스태틱 변수를 읽고 쓰고를 여러곳에서 할 경우 원치 않는 상황이 발생 할 수 있습니다.
	private static CropType defaultCropType = CropType.NONE;
	public static CropType getDefaultCropType()
	{
		return defaultCropType;
	}

	/**
	 * Pieces the last transform split the page into: 1 by default, 2 for HALF, or the strip count
	 * in the sliced FIT modes.
	 */
	private static int splitCount = 1;
	public static int getSplitCount()
	{
		return splitCount;
	}
	
	public static void setSplitCount(int aSplitCount)
	{
		splitCount = aSplitCount;
	}

	private final boolean flag = false;
	private int width = 0;
	private int height = 0;
	private final CropType cropType;
	private final boolean imgRight;  // is the image right page or left page ?
	private final boolean imgCut;  //  is the image cutted ?
	private final int cutSpace;  //  cut area space
	/**
	 * Not final because HALF mode folds it into 0..1 and flips it for right pages; the changed
	 * value persists into later calls and equals.
	 */
	private int page;  // 0-based
	private final int totalPages;
	private final int marginLeft;
	private final int marginRight;
	private final int marginCenter;
	private int viewWidth = 0;
	private int viewHeight = 0;

  @Override
  protected Bitmap transform(Context context, BitmapPool pool, Bitmap source, int outWidth, int outHeight) 
  {
		Bitmap rtn = null;

		try
		{
			this.width = source.getWidth();
			this.height = source.getHeight();
			
	    int vWidth = this.viewWidth;
	    int vHeight = this.viewHeight;

	    if (this.width <= 0)
		      this.width = 1;
	    if (this.height <= 0)
		      this.height = 1;

	    int w,h,vw,vh;
    	w = (int) source.getWidth();
    	h = (int) source.getHeight();
    	vw = (int) vWidth;
    	vh = (int) vHeight;

    	if (w <= 0) w = 1;
    	if (h <= 0) h = 1;
    	if (vw <= 0 )
    		vw = 1;
    	if (vh <= 0) 
    		vh = 1;

    	Bitmap.Config cfg = null;
    	if (source.getConfig() != null)
    	{
    		cfg = source.getConfig();
    	}
    	else
    	{
    		cfg = Bitmap.Config.ARGB_8888;
    	}

		boolean overflow = false;
    	Bitmap bmp = null;

	    if (this.marginLeft > 0 || this.marginRight > 0)
	    {
	    	int cutLeft = 0;
	    	int cutRight = 0;
	    	if (this.marginLeft > 0)
	    	{
	    		// Margins are percentages of the width; for example, width 1000 with marginLeft 5
	    		// and marginRight 10 cuts 50 and 100 pixels, leaving 850, and drawing at -50
	    		// shifts the left 50 out of the copy.
	    		cutLeft = this.width * this.marginLeft / 100;
	    	}
	    	if (this.marginRight > 0)
	    	{
	    		cutRight = this.width * this.marginRight / 100;
	    	}

	    	int newWidth = this.width - (cutLeft + cutRight);
	    	if (newWidth <= 0)
	    	{
	    		newWidth = 1;
	    	}

	    	try
	    	{
	    		bmp = pool.get(newWidth, this.height, cfg);
	    		new Canvas(bmp).drawBitmap(source, -cutLeft, 0, null);
	    	}
	    	catch (Exception e) 
	    	{
	        	overflow = true;
	        } 

	    	if (overflow)
	    	{
	    		bmp = null;
	    		return source;
	    	}

			this.width = bmp.getWidth();
			this.height = bmp.getHeight();
	    }

	    // Without margins bmp is still null here, so the whole source is copied; later steps work
	    // on this copy.
	    if (bmp == null)
	    {
	    	try
	    	{
	    		bmp = pool.get(source.getWidth(), source.getHeight(), cfg);
	    		new Canvas(bmp).drawBitmap(source, 0, 0, null);
	    		overflow = false;
	    	}
	        catch (OutOfMemoryError oe) 
	    	{
	        	overflow = true;
	        } 
	        catch (Exception e) 
	    	{
	        	overflow = true;
	        } 
	    	
	    	if (overflow)
	    	{
	    		// A failed allocation falls back to a half-size copy, while a failed draw retries
	    		// once into a fresh same-size bitmap; a second Exception reaches the outer catch.
	    		if (bmp == null)
	        	{
	    			bmp = pool.get(source.getWidth()/2, source.getHeight()/2, cfg);
	    			Matrix half = new Matrix();
	    			half.setScale(0.5f, 0.5f);
	            	new Canvas(bmp).drawBitmap(source, half, null);
	            	this.width = bmp.getWidth();
	            	this.height = bmp.getHeight();
	        	}
	    		else
	    		{
	    			Bitmap bmp2 = pool.get(bmp.getWidth(), bmp.getHeight(), cfg);
	            	new Canvas(bmp2).drawBitmap(source, 0, 0, null);
	            	bmp = bmp2;
	        	}
	    	}
	    }
	    
    	// *******************************
    	// resize
    	int cacheSize = CacheTuner.getCacheSize();
    	int cacheSizeMax = CacheTuner.getCacheSizeMax();
    	// Both limits must be reached: width against cacheSize and height against cacheSizeMax.
    	// With MID (3072, 4096), a 4000x5000 image halves once to 2000x2500 and stops because 2000
    	// < 3072.
    	if (this.width >= cacheSize && this.height >= cacheSizeMax) 
    	{
    		// 원상하지 않게 교차배로 리사이즈
    		while (this.width >= cacheSize && this.height >= cacheSizeMax) 
    		{
    			this.width = this.width / 2;
    			this.height = this.height / 2;
    		}

    		try
			{
    			overflow = false;
				// If scaling fails, the size is halved once more and retried; if that also fails,
				// width and height revert to bmp's real size.
				bmp = Bitmap.createScaledBitmap(bmp, (int) this.width, (int) this.height, false);
			}
		    catch (OutOfMemoryError oe) 
		    {
    			overflow = true;
		    } 
		    catch (Exception e) 
		    {
		    	overflow = true;
		    }

    		if (overflow)
    		{
		    	// double size Retry
	    		try
				{
		    		this.width = this.width / 2;
	    			this.height = this.height / 2;
					bmp = Bitmap.createScaledBitmap(bmp, (int) this.width, (int) this.height, false);
				}
			    catch (Exception | OutOfMemoryError e) 
			    {
			    	overflow = true;
			    	this.width = bmp.getWidth();
			    	this.height = bmp.getHeight();
			    }
    		}
    	}

    	// *******************************
    	// check crop type - START
    	CropType curCropType;
    	// The shared static is written and read under the class lock, so curCropType holds this
    	// call's resolved type.
    	synchronized (ImageCrop.class)
    	{
    	defaultCropType = this.cropType;
    	if(defaultCropType == CropType.AUTO)
    	{
    		defaultCropType = CropType.NONE;

    		// Both values are height-to-width ratios times 100, using the original source size
    		// rather than the trimmed one. For example, a 1080x1920 view gives 177 and a 2000x1400
    		// image gives 70, so with more than two pages AUTO resolves to HALF.
    		int autoV = (int) (vh * 100.0F / vw);
    		int autoH = (int) (h * 100.0F / w);

    		if (autoV > 105)
    		{
    			// 수직 화면
    			if (this.totalPages > 2)
    			{
    	    	   	if (autoH <= 95)
    	        		defaultCropType = CropType.HALF;
    			}
    			else
    			{
    				if (autoH < 85)
    	        		defaultCropType = CropType.HALF;
    			}

    			// On a portrait view, an image at least 2.5 times taller than wide overrides HALF
    			// with FIT_WIDTH.
    			if (autoH >= 250)
    			{	
    				// 맞추기
    				defaultCropType = CropType.FIT_WIDTH;
    			}
    		}
    		else if (autoV < 95)
    		{
    			// Landscape views change only for very tall images; views with ratios from 95 to
    			// 105 keep NONE.
    			if (autoH >= 250)
    			{	
    				// 폭 맞추기
    				defaultCropType = CropType.FIT_WIDTH;
    			}
    		}
    	}
    	else if(defaultCropType == CropType.AUTO_2)
    	{
    		// Same thresholds as AUTO, but FIT_HEIGHT is picked where AUTO would pick HALF.
    		defaultCropType = CropType.NONE;

    		int autoV = (int) (vh * 100.0F / vw);
    		int autoH = (int) (h * 100.0F / w);

    		if (autoV > 105)
    		{
    			// 수직 화면
    			if (this.totalPages > 2)
    			{
    	    	   	if (autoH <= 95)
    	        		defaultCropType = CropType.FIT_HEIGHT;
    			}
    			else
    			{
    				if (autoH < 85)
    					defaultCropType = CropType.FIT_HEIGHT;
    			}

    			if (autoH >= 250)
    			{	
    				// 맞추기
    				defaultCropType = CropType.FIT_WIDTH;
    			}
    		}
    		else if (autoV < 95)
    		{
    			if (autoH >= 250)
    			{	
    				// 폭 맞추기
    				defaultCropType = CropType.FIT_WIDTH;
    			}
    		}
    	}
    	else if (defaultCropType == CropType.AUTO_ROTATE_LEFT)
    	{
    		// Rotation is kept only when orientations disagree: a wide image (autoH < 85) on a
    		// portrait view, or a tall one (autoH > 105) on a landscape view.
    		defaultCropType = CropType.NONE;

    		int autoV = (int) (vh * 100.0F / vw);
    		int autoH = (int) (h * 100.0F / w);

    		if (autoV > 105)
    		{
    			if (autoH < 85)
    				defaultCropType = CropType.AUTO_ROTATE_LEFT;
    		}
    		else if (autoV < 95)
    		{
    			if (autoH > 105)
    				defaultCropType = CropType.AUTO_ROTATE_LEFT;
    		}
    	}
    	else if (defaultCropType == CropType.AUTO_ROTATE_RIGHT)
    	{
    		defaultCropType = CropType.NONE;

    		int autoV = (int) (vh * 100.0F / vw);
    		int autoH = (int) (h * 100.0F / w);

    		if (autoV > 105)
    		{
    			if (autoH < 85)
    				defaultCropType = CropType.AUTO_ROTATE_RIGHT;
    		}
    		else if (autoV < 95)
    		{
    			if (autoH > 105)
    				defaultCropType = CropType.AUTO_ROTATE_RIGHT;
    		}
    	}

    	curCropType = defaultCropType;
    	}
    	// check crop type - END
    	
    	// *******************************
    	// check rotation - START
    	int rotationAngle = 0;
    	if (curCropType == CropType.AUTO_ROTATE_LEFT)
    		rotationAngle = -90;
    	else if (curCropType == CropType.AUTO_ROTATE_RIGHT)
    		rotationAngle = 90;
    	
    	if (rotationAngle != 0)
    	{
    		Matrix matrix = new Matrix();
    		matrix.postRotate(rotationAngle);

    		new Canvas(bmp).drawBitmap(bmp, 0, 0, null);
    		// The quarter turn swaps width and height in the new bitmap, so the fields are
    		// refreshed from it.
    		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

    		// finalize settings
    		this.width = bmp.getWidth();
    		this.height = bmp.getHeight();
    	}
    	// check rotation - END

    	float posX = 0;
	    float posY = 0;
	    float rectWidth = this.width;
	    float rectHeight = this.height;

	    setSplitCount(1);

    	if (curCropType == CropType.HALF)
    	{
    		setSplitCount(2);

    		float maxSpace = 100;

    		// Page is folded into 0 or 1 and flipped for right-hand images, so page 0 of a right
    		// image takes the right half.
    		if (this.page > 1)
    			this.page = 1;

    		if (this.imgRight)
    		{
    			if (this.page == 0)
    			{
    				this.page = 1; 
    			}
    			else
    			{
    				this.page = 0;
    			}
    		}

    		// The split is marginCenter percent of the width, shifted by cutSpace so the halves
    		// overlap. For example, with width 2000, marginCenter 50 and cutSpace 2, page 0 takes
    		// 0..1040 and page 1 takes 960..2000.
    		int centerSpace = this.marginCenter;
    		if (this.cutSpace > 0)
    		{
    			if (this.page == 0)
    			{
    				centerSpace = centerSpace + this.cutSpace;
    			}
    			else
    			{
    				centerSpace = centerSpace - this.cutSpace;
    			}
    		}
    		
		    rectWidth = this.width * centerSpace / maxSpace;
    		rectHeight = this.height;

    		posX = this.page * rectWidth;
    		if (this.page >= 1)
    			rectWidth = this.width - posX;

    		if (rectWidth <= 0)
    			rectWidth = 1;
    		
    	}
    	else if (curCropType == CropType.FIT_WIDTH)
    	{
    		if (this.imgCut)
    		{
    			// *******************************
    			// get vertical split count

    			int maxHight = 16000;
    			// Slices are at most 16000 pixels and advance by that height minus a fifth of the
    			// view height; a remainder beyond that fifth adds a slice. For example, height
    			// 40000 with vh 2000 gives step 15600, count 2, remainder 8800, so 3 slices.
    			if (maxHight >= this.height) 
    				maxHight = (int) this.height;

    			int pagePiece = vh / 5;
    			int splitHeight = maxHight - pagePiece;
    			if (splitHeight < pagePiece)
        			splitHeight = pagePiece;	

    			int cnt = (int) (this.height / splitHeight);
    			if ( (this.height - (cnt * splitHeight)) > pagePiece)
    			{
    				// 오버랩
    				cnt++;
    			}
    			// set values
    			setSplitCount(cnt);
		
    			rectWidth = this.width;
    			rectHeight = maxHight;

    			posY = this.page * splitHeight;
       			if (posY < 0)
       				posY = 0;
       			
       			// A slice that would pass the bottom is moved up to end at the bottom edge, and
       			// posY is then clamped at 0.
       			if ((posY + splitHeight) > this.height)
    				posY = this.height - maxHight;

       			if (posY < 0)
       				posY = 0;    			
    		}
    	}
    	else if (curCropType == CropType.FIT_HEIGHT)
    	{
    		if (this.imgCut)
    		{
    			// *******************************
    			// get horizontal split count

    			int maxWidth = 16000;
    			if (maxWidth >= this.width) 
    				maxWidth = (int) this.width;

    			int pagePiece = vw / 5;
    			int splitWidth = maxWidth - pagePiece;
    			if (splitWidth < pagePiece)
        			splitWidth = pagePiece;	

    			int cnt = (int) (this.width / splitWidth);
    			if ( (this.width - (cnt * splitWidth)) > pagePiece)
    			{
    				// 오버랩
    				cnt++;
    			}
    			// set values
    			setSplitCount(cnt);
		
    			rectWidth = maxWidth;
    			rectHeight = this.height;

    			posX = this.page * splitWidth;
       			if (posX < 0)
       				posX = 0;
       			
       			if ((posX + splitWidth) > this.width)
    				posX = this.width - splitWidth;

       			if (posX < 0)
       				posX = 0;    			
    		}
    	}

    	int px = (int) (posX);
  		int py = (int) (posY);
  		int width = (int) (rectWidth);
  		int height = (int) (rectHeight);

  		// A new pooled bitmap is made only when the rectangle differs from the whole working
  		// bitmap; drawing at -px,-py moves the rectangle's corner to the origin.
  		if (px != 0 || py != 0 || width != this.width || height != this.height)
    	  {
    			Bitmap tmp = pool.get(width, height, cfg);
    			overflow = false;
    			
    			new Canvas(tmp).drawBitmap(bmp, -px, -py, null);
	    	
	    		bmp = tmp;
    	  }

    	  rtn = bmp;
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

  public void setViewSize(int width, int height)
  {
	  this.viewWidth = width;
	  this.viewHeight = height;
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
  	// The compared width and height are the sizes transform last wrote, not constructor values;
  	// totalPages and the view size are not compared.
  	if (o instanceof ImageCrop)
  		if (((ImageCrop)o).width == this.width &&
  				((ImageCrop)o).height == this.height &&
  				((ImageCrop)o).cropType == this.cropType &&
  				((ImageCrop)o).imgRight == this.imgRight &&
  				((ImageCrop)o).imgCut == this.imgCut &&
  				((ImageCrop)o).page == this.page &&
  				((ImageCrop)o).marginLeft == this.marginLeft &&
  				((ImageCrop)o).marginRight == this.marginRight &&
  				((ImageCrop)o).marginCenter == this.marginCenter &&
  				((ImageCrop)o).cutSpace == this.cutSpace)
  			return true;

  	return false;
  }
  
  @Override
  public int hashCode() 
  {
  	int rtn = 711588934;  // 10^5 = width, 10^3 = height, 10 = cropType
  	// Uses the static defaultCropType shared by all instances, not this instance's cropType.
  	rtn = rtn + (this.width * 100000);
  	rtn = rtn + (this.height * 1000);
  	rtn = rtn + ((this.defaultCropType.ordinal()) * 10);
  	rtn = rtn + this.cutSpace;
  	
  	return rtn;
  }

  @Override
  public String toString() 
  {
  	return "EzImageCrop(width=" + this.width + 
  			", height=" + this.height + ", " +
  			"cropType=" + this.defaultCropType + ", " +
  			"imgRight=" + this.imgRight + ", " +
  			"imgCut=" + this.imgCut + ", " +
  			"cutSpace=" + this.cutSpace + ", " +
  			"page=" + this.page +  ", " +
  			"marginLeft=" + this.marginLeft +  ", " +
  			"marginRight=" + this.marginRight +  ", " +
  			"marginCenter=" + this.marginCenter + ")";
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
	
	// The key mixes the shared resolved type, cutSpace and the current time in milliseconds, so
	// calls in different milliseconds produce different keys.
	String dynamicString = "com.alvario.ezlib.image.glide.transformations.EzImageCrop.1" + (this.defaultCropType.ordinal() * 10) +
			cutSpace + System.currentTimeMillis();
	
	messageDigest.update(dynamicString.getBytes(Key.CHARSET));
  
  }
}
