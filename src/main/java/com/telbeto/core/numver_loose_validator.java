/*
 * Accepts version-like values whose text passes Functions.isMostlyNumeric after a leading "R" or
 * "V" is dropped. Process also trims and strips parentheses, while export does neither. Empty
 * input and the bare string "p" give null.
 */
package com.telbeto.core;

public class numver_loose_validator extends Validator
{
	public numver_loose_validator() throws ConnectionLostException,TelbeToException {}
	
	public String process(String value)
	{
		if(Functions.isEmpty(value)){ return null; }
		
		if(value.equals("p")){ return null; }
		
		String firstChar = Functions.substr(value,0,1);
		// The prefix test is case-sensitive and runs before trimming, so " R1" keeps its "R".
		if(firstChar.equals("R") || firstChar.equals("V"))
		{
			value = Functions.trim(Functions.substr(value,1));
		}
		
		// Trim any leading or ending white spaces
		value = Functions.trim(value);
		
		if(value.equals("")){ return null; }

		// Strip brackets
		firstChar = Functions.substr(value,0,1);
		if(firstChar.equals("("))
		{
			value = Functions.str_replace("(", "", value);
			value = Functions.str_replace(")", "", value);
		}

		String checkString = value;
		// For values longer than one character, the check covers substr(value, 0, -1) rather than
		// the whole value.
		if(value.length()>1)
		{
			checkString = Functions.substr(value,0,-1);
		}
		
		if(!Functions.isMostlyNumeric(checkString)){ return null; }
		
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
		
		String checkString = value ;
		if(value.length()>1)
		{
			checkString = Functions.substr(value,0,-1);
		}
		
		if(!Functions.isMostlyNumeric(checkString)){ return null; }
		
		return value;
	}
}
