/*
 * Holds process-wide static image-cache limits derived from a QualityLevel. setLevel,
 * increaseLevel, decreaseLevel and resetLevel each store the user and current level and then call
 * applyLevel, which turns the current level into cacheSize and cacheSizeMax. ImageCrop reads those
 * two limits to decide when to halve a bitmap. saveLevel records the user level as the default
 * that resetLevel restores.
 */
package app.image;

import androidx.appcompat.widget.AppCompatImageView;

public class CacheTuner
{
	/**
	 * userLevel is the level the caller chose; currentLevel is what applyLevel works from.
	 */
	private static QualityLevel userLevel = QualityLevel.AUTO;
	private static QualityLevel currentLevel = QualityLevel.AUTO;
	private static QualityLevel defaultLevel = QualityLevel.AUTO;

	/**
	 * These starting values equal the HIGH pair until applyLevel first runs.
	 */
	private static int cacheSize = 6 * 1024;	
	private static int cacheSizeMax = 9 * 1024;
	
	// ***************************************
	// Apply device cache setting
	//
	public static void applyLevel()  // apply cache size
	{
		// AUTO is replaced by MID in currentLevel itself, so after applyLevel currentLevel is
		// never AUTO.
		if (currentLevel == QualityLevel.AUTO)
			currentLevel = QualityLevel.MID; // 3

		if (currentLevel == QualityLevel.VERY_LOW)
		{
			cacheSize = 512;
			cacheSizeMax = 1024;
		}
		else if (currentLevel == QualityLevel.LOW)
		{
			cacheSize = 1024;
			cacheSizeMax = 2048;
		}
		else if (currentLevel == QualityLevel.MID) 
		{
			cacheSize = 3 * 1024;
			cacheSizeMax = 4 * 1024;
		}
		else if (currentLevel == QualityLevel.HIGH) 
		{
			cacheSize = 6 * 1024;
			cacheSizeMax = 9 * 1024;
		}
		else if (currentLevel == QualityLevel.ULTRA) 
		{
			cacheSize = 8 * 1024;
			// ULTRA's maximum is 8 below 12 * 1024, which is 12280.
			cacheSizeMax = 12 * 1024 - 8;
		}
		else
		{
			// Reached for a null level, for example after setLevel with null.
			cacheSize = 1 * 1024;
			cacheSizeMax = 2 * 1024;
		}

	}
	
	public static int getCacheSizeMax() 
	{
		return cacheSizeMax;
	}
	
	public static int getCacheSize() 
	{
		return cacheSize;
	}

	// *************************************************
	// Restore default level setting
	// 
	public static void resetLevel()
	{
		userLevel = defaultLevel;
		currentLevel = userLevel;
		
		applyLevel();
	}
	
	// *************************************************
	// Save current level as default level
	// 
	public static void saveLevel()
	{
		defaultLevel = userLevel;
	}

	/**
	 * The setter is skipped when the view already has that quality; any exception is swallowed and
	 * leaves the view unchanged.
	 */
	public static void setCacheQuality(AppCompatImageView aItem, int aQuality)
	{
		if (aItem != null)
		{
			try
			{
				if (aItem.getDrawingCacheQuality() == aQuality)
					return;
				
				aItem.setDrawingCacheQuality(aQuality);
			}
			catch (Exception e) { }
		}
	}
	
	// *************************************************
	// Set level manually
	//
	public static void setLevel(AppCompatImageView aApplyItem, QualityLevel aLevel)
	{
		userLevel = aLevel;
		currentLevel = userLevel;

		applyLevel();
		
		if (aApplyItem != null)
		{
			try
			{
				// HIGH and the maximum level (ULTRA) get high drawing-cache quality, VERY_LOW gets
				// low, and every other level, including null, gets auto.
				if (currentLevel == QualityLevel.HIGH || currentLevel == QualityLevel.getMaxLevel())
					setCacheQuality(aApplyItem, AppCompatImageView.DRAWING_CACHE_QUALITY_HIGH); // 	1048576 - DRAWING_CACHE_QUALITY_HIGH, DRAWING_CACHE_QUALITY_LOW = 524288, DRAWING_CACHE_QUALITY_AUTO = 0x00000000
				else if (currentLevel == QualityLevel.VERY_LOW)
					setCacheQuality(aApplyItem, AppCompatImageView.DRAWING_CACHE_QUALITY_LOW); // 	1048576 - DRAWING_CACHE_QUALITY_HIGH, DRAWING_CACHE_QUALITY_LOW = 524288, DRAWING_CACHE_QUALITY_AUTO = 0x00000000
				else
					setCacheQuality(aApplyItem, AppCompatImageView.DRAWING_CACHE_QUALITY_AUTO); // 	1048576 - DRAWING_CACHE_QUALITY_HIGH, DRAWING_CACHE_QUALITY_LOW = 524288, DRAWING_CACHE_QUALITY_AUTO = 0x00000000
			}
			catch (Exception e)
			{
			}
		}

	}
	
	public static void increaseLevel() 
	{
		try
		{
			QualityLevel tmpLevel = userLevel;

			// A user level of AUTO counts as MID, so the first increase from AUTO gives HIGH.
			if (tmpLevel == QualityLevel.AUTO)
				tmpLevel = QualityLevel.MID;

			int iValue = tmpLevel.getValue();

			iValue = iValue + 1;

			// Clamping into VERY_LOW..max means stepping never lands on AUTO; for example, ULTRA
			// (5) + 1 = 6 is clamped back to 5.
			if (iValue < QualityLevel.VERY_LOW.getValue())
				iValue = QualityLevel.VERY_LOW.getValue();

			if (iValue > QualityLevel.getMaxValue())
				iValue = QualityLevel.getMaxValue();

			tmpLevel = QualityLevel.fromValue(iValue);

			currentLevel = tmpLevel;
			userLevel = tmpLevel;

			applyLevel();
		}
		catch (Exception e)
		{
		}
	}

	public static void decreaseLevel() 
	{
		try
		{
			QualityLevel tmpLevel = userLevel;

			if (tmpLevel == QualityLevel.AUTO)
				tmpLevel = QualityLevel.MID;

			int iValue = tmpLevel.getValue();

			iValue = iValue - 1;

			if (iValue < QualityLevel.VERY_LOW.getValue())
				iValue = QualityLevel.VERY_LOW.getValue();

			if (iValue > QualityLevel.getMaxValue())
				iValue = QualityLevel.getMaxValue();

			tmpLevel = QualityLevel.fromValue(iValue);

			currentLevel = tmpLevel;
			userLevel = tmpLevel;

			applyLevel();
		}
		catch (Exception e)
		{
		}
	}
}
