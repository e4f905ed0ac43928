/*
 * Normalises values through Functions.to_booleanString; export compares that result with "1" to
 * choose "true" or "false".
 */
package com.telbeto.core;

public class boolean_validator extends Validator {

	public boolean_validator() throws ConnectionLostException,TelbeToException {
		
	}

	public String process(String value) {
		return Functions.to_booleanString(value);
	}
	
	
	
	public String export(String value) {
		return (Functions.to_booleanString(value) == "1")?"true":"false";
	}

}
