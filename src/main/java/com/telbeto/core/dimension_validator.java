/*
 * Normalizes a two- or three-part dimension written with "x" or "*" into lowercase "AxB" or
 * "AxBxC" form. Empty or wrongly sized input gives an empty string, and export passes values
 * through.
 */
package com.telbeto.core;

import java.util.ArrayList;

public final class dimension_validator extends Validator
{
	public dimension_validator() throws ConnectionLostException,TelbeToException {}
	
	public String process(String value)
	{
		if(Functions.isEmpty(value)) { return ""; }
		// "*" is tried only when splitting on "x" yields a single part, e.g. "240*320".
		ArrayList<String> tmp = Functions.explode("x", value.toLowerCase());
		if(tmp.size()==1)
		{ 
			tmp = Functions.explode("*", value.toLowerCase()); 
		}
		if(tmp.size()>3) { return ""; }
		if(tmp.size()<2) { return ""; }
		String thirdBitStr = "";
		String resultStr = null;
		try
		{
			String firstBitStr = tmp.get(0).trim();
			// The parse results are discarded; these calls only serve as checks that throw on
			// parts that are not integers.
			Functions.parseInt(firstBitStr);
			String secondBitStr = tmp.get(1).trim();
			Functions.parseInt(secondBitStr);
			if(tmp.size()==3)
			{
				thirdBitStr = tmp.get(2).trim();
				Functions.parseInt(thirdBitStr);
				thirdBitStr = "x" + thirdBitStr;
			}
			// For example, " 240 X 320" becomes "240x320" and "240x320x16" stays. If a part parse
			// throws, null is returned.
			resultStr = new StringBuilder(firstBitStr).append("x").append(secondBitStr).append(thirdBitStr).toString();
		}
		catch (Throwable t) { }
		return resultStr;
	}
	
	public String export(String value){ return value; }
}
