package com.telbeto.core;

/**
 * This is a checked exception and does not extend TelbeToException, so a catch for that type
 * will not catch this one.
 */
public class DeviceNotFoundException extends Exception 
{
	private static final long serialVersionUID = -4160078410753378975L;

	public DeviceNotFoundException()
	{
		super();
	}
	
	public DeviceNotFoundException(String message)
	{
		super(message);
	}
}
