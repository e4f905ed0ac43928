package com.telbeto.core;

/**
 * Accepts text that Double.parseDouble reads as zero or more and returns the original string, such
 * as "2.50"; negative, unparsable or null input gives null.
 */
public final class positive_number_validator extends Validator
{
	public positive_number_validator() throws ConnectionLostException,TelbeToException {}
	
	public String process(String value)
	{
		if(value==null){ return null; }
		double testDbl;
		try
		{
			testDbl = Double.parseDouble(value);
		} catch (Throwable e)
		{
			return null;
		}
		if(testDbl < 0.0D) { return null; }
		return value;		
	}
	
	public String export(String value){ return value; }
}
