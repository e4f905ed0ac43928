/*
 * Accepts alphanumeric version labels and rejects ones Functions.isMostlyNumeric accepts. process
 * drops a leading R or V and all parentheses when the value starts with "(", trims, and then
 * checks. export does the same without the parenthesis step or the empty check after trimming.
 * Empty input and "p" give null.
 */
package com.telbeto.core;

public class alphaver_loose_validator extends Validator {

	public alphaver_loose_validator() throws ConnectionLostException,TelbeToException {
		
	}

	public String process(String value) {
		if (Functions.isEmpty(value))
			return null;
		
		if (value.equals("p"))
			return null;
		
		
		String firstChar = Functions.substr(value, 0, 1);
		if ((firstChar.equals("R")) || (firstChar.equals("V"))) {
			// Example: "R 3b" becomes "3b".
			value = Functions.trim(Functions.substr(value, 1));
		}
		
		value = Functions.trim(value);
		if (value.equals(""))
			return null;
		
		firstChar = Functions.substr(value, 0, 1);
		
		if (firstChar.equals("(")) {
			// Removes every parenthesis, not only the outer pair, e.g. "(2b)" becomes "2b".
			value = Functions.str_replace("(", "", value);
			value = Functions.str_replace(")", "", value);
		}
		
		// The last character is left out of the test, so "3b" is tested as "3".
		String checkString = value;
		if (value.length() > 1) {
			checkString = Functions.substr(value, 0, -1);
		}
		
		if (Functions.isMostlyNumeric(checkString))
			return null;
		
		return value;
		
	}

	
	public String export(String value) {
		if (Functions.isEmpty(value))
			return null;
		
		if (value.equals("p"))
			return null;
		
		String firstChar = Functions.substr(value, 0, 1);
		if ((firstChar.equals("R")) || (firstChar.equals("V"))) {
			value = Functions.trim(Functions.substr(value, 1));
		}	
	
		String checkString = value;
		if (value.length() > 1) {
			checkString = Functions.substr(value, 0, -1);
		}
		
		if (Functions.isMostlyNumeric(checkString))
			return null;
		
		return value;
		
	}
	
}
