package com.telbeto.core;

/**
 * Keeps the inherited process and exports booleans as words: the to_booleanString results "0" and
 * "1" become "false" and "true", and anything else becomes null.
 */
public final class wurfl_boolean_validator extends boolean_validator
{
	public wurfl_boolean_validator() throws ConnectionLostException,TelbeToException { super(); }

	public String export(String value)
	{
		value = Functions.to_booleanString(value);
		if(value==null) { return null; }
		if(value.equals("0")) { return "false"; }
		if(value.equals("1")) { return "true"; }
		return null;
	}
}
