package com.telbeto.core;

/**
 * Identity validator: process and export both return the value as given, including null.
 */
public final class null_validator extends Validator
{
	public null_validator() throws ConnectionLostException,TelbeToException {}
	
	public String process(String value)
	{
		return value;
	}
	
	public String export(String value)
	{
		return value;
	}
}
