package com.telbeto.core;

/**
 * Returns values unchanged in both directions and registers its name with TelbeTo when the class
 * loads.
 */
public final class none_validator extends Validator
{
	static { TelbeTo.registerClass("none_validator"); }

	public none_validator() throws ConnectionLostException,TelbeToException {}
	
	public String process(String value)
	{
		return value;
	}
	
	public String export(String value)
	{
		return value;
	}
}
