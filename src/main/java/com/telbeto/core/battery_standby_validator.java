/*
 * Passes values through unchanged both ways; its constructor goes through the typed base
 * constructor, which connects via cacheDB.
 */
package com.telbeto.core;

public final class battery_standby_validator extends Validator {

	public battery_standby_validator() throws ConnectionLostException, TelbeToException {
		super("battery_standby");
	}
	
	public String process(String value) {
		return value;
	}
	
	public String export(String value) {
		return value;
	}

}
