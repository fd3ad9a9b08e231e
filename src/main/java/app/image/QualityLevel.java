/*
 * Ordered quality levels with integer values, where AUTO (0) means no explicit choice. fromValue
 * returns AUTO for an unknown value, and getMaxValue scans every constant, so getMaxLevel gives
 * ULTRA.
 */
package app.image;

public enum QualityLevel
{
	AUTO(0), 
	VERY_LOW(1), 
	LOW(2), 
	MID(3), 
	HIGH(4), 
	ULTRA(5);

	private int value = 0;
	
	public static QualityLevel fromValue(int value) 
	{
		QualityLevel rtn = QualityLevel.AUTO;

		for (QualityLevel type : QualityLevel.values()) 
		{
			if (type.getValue() == value) 
			{
				rtn = type;
				break;
			}
		}
		
		return rtn;
	}
	
	public static QualityLevel getMaxLevel() 
	{
		QualityLevel rtn = QualityLevel.AUTO;

		try
		{
			rtn = QualityLevel.fromValue(getMaxValue());
		}
		catch (Exception e) { }
		
		return rtn;
	}
	
	public static int getMaxValue()
	{
		int rtn = 0;
		for (QualityLevel type : QualityLevel.values()) 
		{
			if (rtn < type.getValue()) 
			{		
				rtn = type.getValue();
			}
		}
		
		return rtn;
	}
	
	public int getValue()
	{
		return this.value;
	}
	// Constructor
	QualityLevel(int aValue)
	{
		this.value = aValue;
	}

}
