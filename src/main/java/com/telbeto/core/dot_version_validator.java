/*
 * Rewrites underscores and commas as dots, so "1_2,3" becomes "1.2.3"; empty input gives an empty
 * string and export is unchanged.
 */
package com.telbeto.core;

public final class dot_version_validator extends Validator
{
	public dot_version_validator() throws ConnectionLostException,TelbeToException {}
	
	public String process(String value)
	{
		if(Functions.isEmpty(value)) { return ""; }
		value=value.replaceAll("[_,]",".");
		return value;
	}

	public String export(String value){ return value; }
}
