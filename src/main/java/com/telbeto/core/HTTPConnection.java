/*
 * Holds connection details for a request (carrier, bearer, connection type, security flag and data
 * unit sizes) and can fill them from the carriers table by carrier name. The database link is kept
 * per thread. The static block seeds it for the thread that loads the class and ignores any
 * failure. The constructor seeds it for the calling thread before copying it into db.
 */
package com.telbeto.core;

import java.util.LinkedHashMap;

@SuppressWarnings("unused")
public final class HTTPConnection {
	public static ThreadLocal<DBLink> dbLink = new ThreadLocal<DBLink>();
	protected DBLink db;

	public static ThreadLocal<Cache> cacheLink = new ThreadLocal<Cache>();
	protected Cache cache;

	public String carrier = "";
	public boolean mobile				= false;
	public String connectiontype		= "";
	public String currentbearer			= "";
	public String connection			= "";
	public String stack 				= "";
	public boolean ssl 					= false;
	public int sdu						= -1;
	public int pdu						= -1;
	public String secureURI				= "";
	public double confidence= 0.0;

	static {
		TelbeTo.registerClass("HTTPConnection");
	}

	static {
		try {
			if (Functions.is_null(dbLink.get())) {
				dbLink.set(TelbeTo.getDBLink());
			}
		}
		catch(Exception ex){}
	}

	public HTTPConnection() throws ConnectionLostException, TelbeToException {
		if(Functions.is_null(dbLink.get())) {
			dbLink.set(TelbeTo.getDBLink());
		}
		db = dbLink.get();

	}

	public void fillFromCarrier( String carrier ) throws TelbeToException, ConnectionLostException {

		if(Functions.isEmpty( carrier ) ){
			return;
		}

		if(db == null ){
			return;
		}

		// Looks up rows whose carrier column equals the given name. Only the first row returned is
		// used, and Reflection.fill copies it into this object.
		LinkedHashMap<String, Object> carriers = db.simpleFetch( "carriers", DBLink.allFields, DBLink.whereClause( "carrier", carrier ));
		if(Functions.isEmpty( carriers )){
			return;
		}

		LinkedHashMap<String, Object> carrierArray = (LinkedHashMap<String, Object>) Functions.array_shift(carriers);
		Reflection.fill( this, carrierArray );
	}

	public String getCarrier() {
		return carrier;
	}

	public void setCarrier(String carrier) throws TelbeToException, ConnectionLostException {
		this.carrier = carrier;

		// A null carrier is stored without a lookup. An empty one reaches fillFromCarrier, which
		// returns before querying.
		if ( carrier != null ) {
			fillFromCarrier ( carrier );
		}
	}

	public String getCurrentBearer() {
		return currentbearer;
	}

	public void setCurrentBearer(String bearer) {
		this.currentbearer = bearer;
	}


	public String getConnectionType() {
		return connectiontype;
	}

	public void setConnection(String type) {
		connectiontype = type;
	}


	/**
	 * Reads connectiontype, the same field that getConnectionType returns and setConnection
	 * writes.
	 */
	public String getConnection() {
		return connectiontype;
	}




	public boolean getIsMobile() {
		return mobile;
	}

	public void setIsMobile(boolean bool) {
		mobile = bool;
	}

	public LinkedHashMap<String, Object> getVars(){
		return Reflection.get_object_vars ( this );
	}

	public void setStack(String stack) {
		this.stack = stack;
	}

	public String getStack() {
		return stack;
	}

	public void setSecure(boolean bool) {
		ssl = bool;
	}

	public boolean getSecure() {
		return ssl;
	}

	public String getSecureURI() {
		return secureURI;
	}

	public void setSecureURI(String uri) {
		secureURI = uri;
	}

	public Object getSdu() {
		return sdu;
	}

	public void setSdu(int sdu) {
		this.sdu = sdu;
	}





}
