package com.telbeto.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The library's shared state: the class registry, the database and cache links that DBLink.init()
 * and Cache.init() hand over, the settings the code reads, descriptor escaping and the last
 * detection made on each thread.
 */
public final class TelbeTo
{
	/** Names added by registerClass; DBLink.init and Cache.init hand each their link. */
	public static ArrayList<String> classes = new ArrayList<String>();

	/** Kept in static fields so that every thread sees the link that DBLink.init() set. */
	private static volatile DBLink dbLink = null;
	private static volatile Cache cacheLink = null;

	/** The last detection and its headers, per thread (getProfileMap, EntityCore.isMobile). */
	static final ThreadLocal<EntitySigCollection> lastDetection = new ThreadLocal<EntitySigCollection>();
	static final ThreadLocal<HTTPHeadersCore> lastHeaders = new ThreadLocal<HTTPHeadersCore>();

	// Settings, read by the code through the getters below.
	static boolean diag = false;
	static boolean log = false;
	static boolean logQueries = false;
	static boolean redetect = false;
	static boolean flush = false;
	static boolean singleDataSource = false;
	static boolean strictExportNames = false;
	static boolean throwOutGenericDevices = false;
	static boolean enableUserAgentEntityType = false;
	static boolean overrideHighlight = false;
	static boolean canLearn = false;
	static int accessLevel = 0;
	static String dataOwner = "SYSTEM";
	static String dataMode = "";
	/** "Exception" makes an undetected device throw DeviceNotFoundException; anything else gives a UserAgent entity. */
	static String deviceNotFoundBehavior = "UserAgent";
	/** Named switches; an unset name reads as null. "flat" is unboxed by SchemaPropertyCore, so it is always set. */
	static LinkedHashMap<String, Boolean> properties = new LinkedHashMap<String, Boolean>();
	static String error = "";
	private static final double start = System.nanoTime() / 1e9;

	static {
		properties.put("flat", false);
	}

	private TelbeTo()
	{
	}

	static void registerClass(String name)
	{
		if (name == null) return;
		synchronized (TelbeTo.class) {
			if (classes == null) classes = new ArrayList<String>();
			if (!classes.contains(name)) classes.add(name);
		}
	}

	static boolean isClassesNull()
	{
		return classes == null;
	}

	static int classesSize()
	{
		return classes == null ? 0 : classes.size();
	}

	static String getClass(int i)
	{
		return classes.get(i);
	}

	static boolean classExists(String name)
	{
		return Functions.class_exists(name, true);
	}

	static DBLink getDBLink() throws ConnectionLostException, TelbeToException
	{
		return dbLink;
	}

	static void setDBLink(DBLink link)
	{
		dbLink = link;
	}

	static Cache getCacheLink() throws TelbeToException
	{
		return cacheLink;
	}

	static void setCacheLink(Cache cache)
	{
		cacheLink = cache;
	}

	/** Diagnostics trace; does nothing unless diag is on. */
	static void checkPoint(String message)
	{
		checkPoint(message, 1);
	}

	static void checkPoint(String message, int level)
	{
		if (!diag) return;
		System.err.println(String.format("[%.4f] %d %s", System.nanoTime() / 1e9 - start, level, message));
	}

	static boolean getDiag()
	{
		return diag;
	}

	static boolean getLOG()
	{
		return log;
	}

	static boolean getLogQueries()
	{
		return logQueries;
	}

	static boolean getRedetect()
	{
		return redetect;
	}

	static boolean getFlush()
	{
		return flush;
	}

	static boolean getSingleDataSource()
	{
		return singleDataSource;
	}

	static boolean getStrictExportNames()
	{
		return strictExportNames;
	}

	static Boolean getPropertyBool(String name)
	{
		return properties.get(name);
	}

	static String getDataOwner()
	{
		return dataOwner;
	}

	static void setDataMode(String mode)
	{
		dataMode = mode;
	}

	/** Adds the owner condition for the data mode: "SystemUser" reads the owner's rows and SYSTEM's. */
	static LinkedHashMap<String, Object> addOwner(LinkedHashMap<String, Object> where)
	{
		if (dataOwner.equals("SYSTEM")) return where;
		LinkedHashMap<String, Object> ownerCondition = new LinkedHashMap<String, Object>();
		ownerCondition.put("op", "in");
		ownerCondition.put("value", dataMode.equals("SystemUser") ? new ArrayList<String>(Arrays.asList(dataOwner, "SYSTEM")) : new ArrayList<String>(Arrays.asList(dataOwner)));
		where.put("owner", ownerCondition);
		return where;
	}

	static int getAccessLevel()
	{
		return accessLevel;
	}

	static boolean canLearn()
	{
		return canLearn;
	}

	static String deviceNotFoundBehavior()
	{
		return deviceNotFoundBehavior;
	}

	static boolean getThrowOutGenericDevices()
	{
		return throwOutGenericDevices;
	}

	static boolean getEnableUserAgentEntityType()
	{
		return enableUserAgentEntityType;
	}

	static boolean getOverrideHighlight()
	{
		return overrideHighlight;
	}

	/** The EntityProfileCore and EntityCore QDT caches stay off. */
	static boolean epCacheStatus()
	{
		return false;
	}

	static boolean largeEPCacheStatus()
	{
		return false;
	}

	static Integer getEPCacheThreshold()
	{
		return null;
	}

	static int getLargeEPCacheThreshold()
	{
		return 0;
	}

	static boolean compositeQDTCacheStatus()
	{
		return false;
	}

	/** Namespaces a key for the cache and the schema map. */
	static String cacheKey(String key)
	{
		return "TelbeTo/" + key;
	}

	/** Escapes one descriptor part so that it holds neither ":" nor "/"; unescapeDescriptor reverses it. */
	static String escapeDescriptor(String part)
	{
		if (part == null) return null;
		return part.replace("%", "%25").replace(":", "%3A").replace("/", "%2F");
	}

	static String unescapeDescriptor(String part)
	{
		if (part == null) return null;
		return part.replace("%3A", ":").replace("%2F", "/").replace("%25", "%");
	}

	static void setError(String message)
	{
		error = message;
		checkPoint("Error: " + message);
	}

	static EntitySigCollection getLastDetection()
	{
		return lastDetection.get();
	}

	static HTTPHeadersCore getLastHeaders()
	{
		return lastHeaders.get();
	}

	/**
	 * The last step of getProfileMap, in place. The map that getExportProfile builds already holds
	 * the values, ids, type and schema, and no caller reads anything more, so it is left as it is.
	 */
	static void postProcess(Map<String, Object> profile)
	{
	}
}
