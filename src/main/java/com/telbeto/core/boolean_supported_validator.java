/*
 * Maps exactly "supported" to "1" and anything else to "0"; export gives "supported" when
 * Functions.to_boolean is true, else "not_supported".
 */
package com.telbeto.core;

public final class boolean_supported_validator extends boolean_validator {

	public boolean_supported_validator() throws ConnectionLostException, TelbeToException {
		
	}
	
	public String process(String value) {
		
		if (value.equals("supported"))
			return "1";
		
		return "0";
	}
	
	
	
	public String export(String value) {
		
		boolean test = Functions.to_boolean(value);
		
		if (test) {
			return "supported";
		}
		
		return "not_supported";
	}

}
