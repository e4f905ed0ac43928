/*
 * Turns a date string into epoch milliseconds as text via Date.parse, or an empty string when
 * parsing throws; export passes values through.
 */
package com.telbeto.core;

import java.util.Date;

public final class datetime_validator extends Validator
{
	static { TelbeTo.registerClass("datetime_validator"); }

	public datetime_validator() throws ConnectionLostException,TelbeToException { super("datetime"); }
	
	public String process(String value)
	{
		long dt;
		try
		{
			dt = Date.parse(value);
		}
		catch (Throwable e)
		{
			return "";
		}
		return String.valueOf(dt);
	}
	
	public String export(String value)
	{
		return value;
	}
}
