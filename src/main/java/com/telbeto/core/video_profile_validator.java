package com.telbeto.core;

/**
 * Passes values through unchanged in both directions under the "video_profile" type.
 */
public final class video_profile_validator extends Validator
{
	public video_profile_validator() throws ConnectionLostException,TelbeToException { super("video_profile"); }
	
	public String process(String value)
	{
		return value;
	}
	
	public String export(String value)
	{
		return value;
	}
}
