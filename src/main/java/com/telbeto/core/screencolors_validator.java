package com.telbeto.core;

/**
 * Cleans a colour count by removing the word "colors" case-insensitively and all spaces, then
 * expanding shorthand: "262K" and "262000" become "262144", "65K" becomes "65536", "16M" becomes
 * "16777216" and "4B" becomes "4294967296". E.g. "65K colors" yields "65536". Export passes values
 * through.
 */
public final class screencolors_validator extends Validator
{
	public screencolors_validator() throws ConnectionLostException,TelbeToException {}

	public String process(String value)
	{
		value = Functions.trim(Functions.str_ireplace("colors", "", value));
		value = Functions.trim(Functions.str_ireplace("colors", "", value));
		value = Functions.str_replace(" ", "", value);
		
		
		value = Functions.trim(Functions.str_ireplace("262K", "262144", value));
		value = Functions.trim(Functions.str_ireplace("262000", "262144", value));
		value = Functions.trim(Functions.str_ireplace("65K", "65536", value));
		value = Functions.trim(Functions.str_ireplace("16M", "16777216", value));
		value = Functions.trim(Functions.str_ireplace("4B", "4294967296", value));
			

		return value;
	}
	
	public String export(String value){ return value; }
}
