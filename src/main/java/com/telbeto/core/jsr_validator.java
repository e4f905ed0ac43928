/*
 * Uppercases the value and prefixes "JSR" when it is numeric, e.g. "118" becomes "JSR118". Other
 * text is cleaned by punctClean and must start with "JSR", or null is returned. Export reuses
 * process.
 */
package com.telbeto.core;

public final class jsr_validator extends Validator
{
	public jsr_validator() throws ConnectionLostException,TelbeToException {}
	
	public String process(String value)
	{
		if(value == null){ return value; }
	
		value = value.toUpperCase();
		if(Functions.is_numeric(value))
		{
			return new StringBuilder("JSR").append(value).toString();
		}

		value = Functions.punctClean(value);
		if(!value.startsWith("JSR"))
		{
			return null;
		}
	
		return value;
	}
	
	public String export(String value){ return process(value); }
}
