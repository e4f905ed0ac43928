package com.telbeto.core;

/**
 * Package-private validator that returns values unchanged in both directions.
 */
class volume_validator extends Validator
{
	public volume_validator() throws ConnectionLostException,TelbeToException {}

	public String process(String value)
	{
		return value;
	}
	
	public String export(String value)
	{
		return value;
	}
}
