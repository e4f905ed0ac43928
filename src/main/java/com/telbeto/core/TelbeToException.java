/*
 * Checked base exception whose two-argument form keeps the wrapped exception in the public ex
 * field.
 */
package com.telbeto.core;

/**
 * Base exception for detect right library
 * 
 *
 */
public class TelbeToException extends Exception 
{


	private static final long serialVersionUID = -2305932625096547950L;
	public Exception ex;
	public TelbeToException() 
	{
		super();
	}
	
	
	public TelbeToException(String string, Exception ex) 
	{
		super(string);
		this.ex = ex;
	}
	
	
	
}
