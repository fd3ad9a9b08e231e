/*
 * Maps numbered text encodings to and from integer codes and to Java charset names. fromCode falls
 * back to ttAuto for an unknown code, and getCharsetName falls back to "ms949" for ttAuto, ttKS,
 * ttKSSM and any value without a branch.
 */
package app.charset;

public enum TextEncoding
{
	ttAuto(0), 
	ttUTF8(1), 
	ttUNICODE(2), 
	ttUNICODE_BE(3), 
	ttKS(4), 
	ttKSSM(5), 
	ttEUCJP(6), 
	ttSJIS(7), 
	ttISO8859(8), 
	ttGB18030(9), 
	ttGB2312(10), 
	ttGBK(11), 
	ttBIG5(12), 
	ttBIG5_HK(13);

	private int code = 0;
		
    /**
     * Linear scan over values(); for example, fromCode(99) matches nothing and returns ttAuto.
     */
    public static TextEncoding fromCode(int aCode) 
    {
        for (TextEncoding v : values()) {
            if (v.getCode() == aCode) {
                return v;
            }
        }
        return TextEncoding.ttAuto;
    }
    
	public static String getCharsetName(TextEncoding aEncoding) 
	{
		String rtn = "ms949";
		// Both UTF-16 values share one name, so this method does not tell little-endian from
		// big-endian.
		if (aEncoding == ttUTF8)
			rtn = "UTF-8";
		else if (aEncoding == ttUNICODE || aEncoding ==  ttUNICODE_BE)
			rtn = "UTF-16";
		else if (aEncoding == ttEUCJP)
			rtn = "EUC-JP";
		else if (aEncoding == ttSJIS)
			rtn = "SHIFT_JIS";
		else if (aEncoding == ttISO8859)
			rtn = "ISO8859_1";
		else if (aEncoding == ttGB18030)
			rtn = "GB18030";
		else if (aEncoding == ttGB2312)
			rtn = "GB2312";
		else if (aEncoding == ttGBK)
			rtn = "GBK";
		else if (aEncoding == ttBIG5)
			rtn = "Big5";
		else if (aEncoding == ttBIG5_HK)
			rtn = "Big5-HKSCS";

		return rtn;
	}
	
	// Constructor
	TextEncoding(int aCode)
	{
		this.code = aCode;
	}

	public int getCode()
	{
		return this.code;
	}
}
