package com.telbeto.core;

/**
 * Accepts text that Double.parseDouble reads as zero or more and returns it as written, so "1e3"
 * stays "1e3". Negative or unparsable input gives null.
 */
public final class positive_float_validator extends Validator
{
	public positive_float_validator() throws ConnectionLostException,TelbeToException {}
	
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
		if(testDbl<0) { return null; }
		return value;
	}
	
	public String export(String value){ return value; }
}
