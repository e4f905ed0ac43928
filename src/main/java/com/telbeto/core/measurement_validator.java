/*
 * Passes values through unchanged in both directions under the "measurement" type.
 */
package com.telbeto.core;

public final class measurement_validator extends Validator
{
	public measurement_validator() throws ConnectionLostException,TelbeToException { super("measurement"); }
	
	public String process(String value){ return value; }
	
	public String export(String value){ return value; }
}
