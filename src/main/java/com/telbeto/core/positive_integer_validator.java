package com.telbeto.core;

/**
 * Accepts text that Long.parseLong reads as zero or more and returns it unchanged, so "007" stays
 * "007", unlike integer_validator; anything else gives null.
 */
public final class positive_integer_validator extends Validator
{
	public positive_integer_validator() throws ConnectionLostException,TelbeToException {}
	
	public String process(String value)
	{
		if(value==null){ return null; }
		long testLng;
		try
		{
			testLng = Long.parseLong(value);
		} catch (Throwable e)
		{
			return null;
		}
		if(testLng < 0L) { return null; }
		return value;		
	}
	
	public String export(String value){ return value; }
}
