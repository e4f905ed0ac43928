/*
 * Checked exception signalling a lost connection, thrown by Dataquery.cacheDB.
 */
package com.telbeto.core;

public class ConnectionLostException extends Exception{

	private static final long serialVersionUID = 3921310319465660125L;

	public ConnectionLostException() {
		super();
	}


	public ConnectionLostException(String s) {
		super(s);
	}

}
