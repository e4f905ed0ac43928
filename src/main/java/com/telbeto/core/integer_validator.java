/*
 * Parses integers as long and prints them back, so "007" becomes "7"; non-numeric or out-of-range
 * text gives null, and export passes values through.
 */
package com.telbeto.core;

public final class integer_validator extends Validator
{
	public integer_validator() throws ConnectionLostException,TelbeToException { super("integer"); }
	
	public String process(String value)
	{
		if (value==null) { return null; }
		try
		{			
			value = String.valueOf(Long.parseLong(value));
		} catch (Throwable e)
		{
			value = null;
		}
		return value;
	}
	
	public String export(String value){ return value; }
}
