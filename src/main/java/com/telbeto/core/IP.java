/*
 * Holds one IP address as text and as the number produced by Functions.inet_pton, plus static
 * helpers to convert and classify addresses. Every instance first makes sure the calling thread
 * has cache and database links. It fails with ConnectionLostException when no database link can be
 * obtained.
 */
package com.telbeto.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class IP {

	public String ip = "";
	public long longIP = 0;
	public Object org;
	public Object geo;
	public String commtype;
	public Object IPRange;
	public Object ipRange;

	public static ThreadLocal<DBLink> dbLink = new ThreadLocal<DBLink>();
	public static ThreadLocal<Cache> cacheLink = new ThreadLocal<Cache>();

	static {
		try {
			if ( IP.cacheLink.get () == null ) {
				IP.cacheLink.set ( TelbeTo.getCacheLink () );
			}
			if(IP.dbLink.get() == null) {
				IP.dbLink.set(TelbeTo.getDBLink());
			}
		}catch(Exception e){}
	}

		public IP() throws ConnectionLostException, TelbeToException	{
			this("");
		}

	public IP(String ip) throws ConnectionLostException, TelbeToException	{
		cacheDB();

		// An empty address leaves ip as an empty string and longIP at 0.
		if ( Functions.isEmpty ( ip ) ) {
			return;
		}

		this.ip = ip;
		longIP = tolong ( ip );
	}

	public String toString(){
		return this.ip;
	}

	public void cacheDB() throws ConnectionLostException, TelbeToException {
		if ( IP.cacheLink.get () == null ) {
			IP.cacheLink.set ( TelbeTo.getCacheLink () );
		}
		if(IP.dbLink.get() == null) {
			IP.dbLink.set(TelbeTo.getDBLink());
		}
		if ( IP.dbLink.get () == null ) { throw new ConnectionLostException ( "Lost connection to database" ); }
	}

	public void __wakeup(  ) throws  ConnectionLostException, TelbeToException  {

		cacheDB();
	}

	public void process(LinkedHashMap<String,Object> serverVars){
		if ( Functions.isEmpty ( this.longIP ) && Functions.isEmpty ( this.ip ) ) {
			return;
		}
		if(Functions.isEmpty(this.longIP)){
			this.longIP = Dot2LongIP(this.ip);
		}
	}

	public static long Dot2LongIP (String IPaddr){
		if(IPaddr==null) {
			return 0;
		}

		// Strings with neither a dot nor a colon are not converted and give 0.
		if(!(IPaddr.contains(".") || IPaddr.contains(":"))) { return 0; }

		return Functions.inet_pton(IPaddr);
	}

	public static boolean checkLocalIP(String ip){
		if(ip==null) {
			return true;
		}
		// A null value, or any value without a dot (IPv6 forms included), counts as local.
		if(!ip.contains("."))
			return true;

		ArrayList<String> ipArr = Functions.explode(".",ip);
		String ip0 = ipArr.get(0);
		String ip1 = ipArr.get(1);

		if ( ip0.equals("192") && ip1.equals("168")) {
			return true;
		}

		if( ip0.equals("10")) {
			return true;
		}

		if (ip0.equals("172") && Functions.parseInt(ip1) > 15 && Functions.parseInt(ip1) < 32) {
			return true;
		}

		return false;
	}

	public static long tolong(String ip){
		return Functions.inet_pton ( ip );
	}

	public static String toip(long iplong){
		return Functions.inet_ntop ( iplong );
	}

}
