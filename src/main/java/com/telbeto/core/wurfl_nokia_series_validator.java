package com.telbeto.core;

/**
 * Cuts each value to what Functions.substr(value, 0, 2) returns in both directions; process first
 * returns null for null input.
 */
public final class wurfl_nokia_series_validator extends Validator
{
	public wurfl_nokia_series_validator() throws ConnectionLostException,TelbeToException { super("wurfl_nokia_series"); }

	public String process(String value)
	{
		if(value==null) { return null; }
		return Functions.substr(value, 0, 2);
	}

	public String export(String value)
	{
		return Functions.substr(value, 0, 2);
	}
}
