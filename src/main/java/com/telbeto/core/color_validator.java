/*
 * Uppercases values in both directions, turns null into an empty string in process, and registers
 * its name with TelbeTo on class load.
 */
package com.telbeto.core;

public final class color_validator extends Validator
{
	static { TelbeTo.registerClass("color_validator"); }

	public color_validator() throws ConnectionLostException,TelbeToException { }
	
	public String process(String value)
	{
		if(value==null)
		{
			return "";
		}
		return value.toUpperCase();
	}
	
	public String export(String value)
	{
		return value.toUpperCase();
	}
}
