/*
 * Accepts version-like values whose text passes Functions.isNumeric, running the same steps
 * numver_loose_validator runs with isMostlyNumeric. A leading "R" or "V" is dropped, and process
 * also trims and strips parentheses. Empty input and "p" give null.
 */
package com.telbeto.core;

public class numver_validator extends Validator
{
	public numver_validator() throws ConnectionLostException,TelbeToException {}
	
	public String process(String value)
	{
		if(Functions.isEmpty(value)){ return null; }
		
		if(value.equals("p")){ return null; }
		
		String firstChar = Functions.substr(value,0,1);
		if(firstChar.equals("R") || firstChar.equals("V"))
		{
			value = Functions.trim(Functions.substr(value,1));
		}
		
		// Trim any leading or ending white spaces
		value = Functions.trim(value);
		
		if(value.equals("")){ return null; }

		// Strip brackets
		firstChar = Functions.substr(value,0,1);
		// A value beginning with "(" has "(" and ")" removed through str_replace; a value that
		// only contains them later keeps them.
		if(firstChar.equals("("))
		{
			value = Functions.str_replace("(", "", value);
			value = Functions.str_replace(")", "", value);
		}

		String checkString = value;
		if(value.length()>1)
		{
			checkString = Functions.substr(value,0,-1);
		}
		if(!Functions.isNumeric(checkString)){ return null; }
		
		return value;
	}
	
	public String export(String value)
	{
		if(Functions.isEmpty(value)){ return null; }
		
		if(value.equals("p")){ return null; }
		
		String firstChar = Functions.substr(value,0,1);
		if(firstChar.equals("R") || firstChar.equals("V"))
		{
			value = Functions.trim(Functions.substr(value,1));
		}
		
		// Unlike process, export neither trims nor strips brackets before the check.
		String checkString = value ;
		if(value.length()>1)
		{
			checkString = Functions.substr(value,0,-1);
		}
		if(!Functions.isNumeric(checkString)){ return null; }
		
		return value;
	}
}
