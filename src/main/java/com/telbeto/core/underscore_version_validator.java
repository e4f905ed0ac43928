package com.telbeto.core;

/**
 * Swaps separators: process turns underscores into dots and export turns dots back, so "1_2" and
 * "1.2" map to each other.
 */
public final class underscore_version_validator extends Validator
{
	public underscore_version_validator() throws ConnectionLostException,TelbeToException {}
	
	public String process(String value)
	{
		value = Functions.str_replace("_", ".", value);
		return value;
	}

	public String export(String value)
	{
		value = Functions.str_replace(".", "_", value);
		return value;
	}
}
