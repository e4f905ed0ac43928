package com.telbeto.core;

/**
 * Process returns the value unchanged whether or not building a "charset" content_validator
 * throws. Export lowercases and drops hyphens, so "UTF-8" becomes "utf8".
 */
public final class wurfl_charset_validator extends Validator
{
	public wurfl_charset_validator() throws ConnectionLostException,TelbeToException { super("wurfl_charset"); }

	public String process(String value)
	{
		try {
			new content_validator("charset");
		} catch(Exception e) {
			return value;
		}
		return value;
	}

	public String export(String value)
	{
		value = value.toLowerCase();
		value = Functions.str_replace("-","",value);
		return value;
	}
}
