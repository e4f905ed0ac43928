/*
 * Turns a value into the absolute value of its integer parse as a string, returning null for empty
 * or unparsable input; export applies the same rule.
 */
package com.telbeto.core;

public final class abs_integer_validator extends Validator {

	public abs_integer_validator() throws ConnectionLostException, TelbeToException {
		
	}
	
	public String process(String value) {
		if (Functions.isEmpty(value))
			return null;
		
		
		int val;
		try {
			val = Functions.parseInt(value);
		} catch (Throwable e) {
			return null;
		}
		
		// Example: "-5" becomes "5".
		if (val < 0) val = 0 - val;
		
		return String.valueOf(val);
	}
	
	public String export(String value) {
		return process(value);
	}
}
