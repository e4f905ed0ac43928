/*
 * Loads one row of the entity_profiles table by ID or by hash, or takes an already fetched row,
 * and copies its columns into public fields. Its packed data column becomes a QuantumDataTree only
 * when fill() or getQDT() asks for it. Each thread keeps its own database and cache link in
 * ThreadLocals, and cacheDB() binds an instance to them, which every constructor that reads the
 * database does first. Built trees are shared through two class-wide LRU maps keyed by profile ID,
 * and reads from them hand out clones. The static get and getEPsForEntity helpers build profiles
 * and pass them to cache().
 */
package com.telbeto.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class EntityProfileCore {
	/**
	 * Each thread has its own link here, and cacheDB() copies it into db so that instance methods
	 * never touch another thread's connection.
	 */
	public static ThreadLocal<DBLink> dbLink = new ThreadLocal<DBLink>();
	protected DBLink db = null;
	public static ThreadLocal<Cache> cacheLink = new ThreadLocal<Cache>();
	protected Cache cache = null;
	/**
	 * Zero means no row was loaded, and id() > 0 is what permits caching, copying metadata onto
	 * the tree and resolving the entity.
	 */
	public long ID = 0;
	public long entityid = 0;
	public String entityhash = "";
	public String hash = "";
	public String source = "";
	public String data = "";
	public ArrayList<String> pkg = new ArrayList<String>();
	public String majorrevision = "";
	public String minorrevision = "";
	public String subclass = "";
	public String connection = "";
	public String build = "";
	public String crchash = "";
	public String ts;
	public String identifier = "";
	public String owner;
	protected QuantumDataTree qdt;
	public String pk = "ID";
	public ArrayList<String> fieldList;
	public String tablename;
	public String error = "";
	public static boolean useCache = false;
	public static String table = "entity_profiles";
	public static String ERROR = "";
	public static int cache_timeout = 480;
	public static ArrayList<String> fields = new ArrayList<String>(Arrays.asList("ID", "entityid", "entityhash", "source", "data", "majorrevision", "minorrevision", "identifier", "hash", "ts", "owner", "crchash", "subclass", "connection", "build", "ts"));
	/**
	 * The map is shared by every instance, holds up to 1000 trees keyed by profile ID, and is only
	 * read or written inside a lock on the class.
	 */
	public static volatile DRLRUMap QDTs = new DRLRUMap(1000);
	public static volatile DRLRUMap largeQDTs = new DRLRUMap(1000);
	/**
	 * A ThreadLocal set here covers only the thread that loads the class, and failures are
	 * swallowed, so cacheDB() must still create links for other threads.
	 */
	static
	{
		TelbeTo.registerClass("EntityProfileCore");
		try
		{
			if (Functions.is_null(cacheLink.get() ))
				cacheLink.set ( TelbeTo.getCacheLink() );
			if (Functions.is_null(dbLink.get() ))
				dbLink.set ( TelbeTo.getDBLink() );
		}
		catch (Exception e) {}
	}
	public EntityProfileCore() throws ConnectionLostException, TelbeToException
	{
		cacheDB();
		fieldList = fields;
		tablename = table;
	}
	public EntityProfileCore(long ID) throws TelbeToException, ConnectionLostException
	{
		this( ID, "", new LinkedHashMap<String,Object>());
	}
	public EntityProfileCore (String hash) throws TelbeToException, ConnectionLostException
	{
		this( 0, hash);
	}
	public EntityProfileCore(long ID, String hash) throws TelbeToException, ConnectionLostException
	{
		this(ID, hash, new LinkedHashMap<String,Object>());
	}
	/**
	 * ID takes priority over hash. With neither, a non-empty row is filled directly with no query,
	 * so (0, "", row) costs no database call, and with no row at all the profile keeps its
	 * defaults and ID stays 0.
	 */
	public EntityProfileCore(long ID, String hash, LinkedHashMap<String,Object> row) throws TelbeToException, ConnectionLostException
	{
		LinkedHashMap<String,Object> result;
		LinkedHashMap<String,Object> where = new LinkedHashMap<String,Object>();
		cacheDB();
		LinkedHashMap<String,Object> newResult = new LinkedHashMap<String,Object>();
		fieldList = fields;
		tablename = table;
		if (ID > 0)
		{
			where.put(pk, String.valueOf(ID));
		}
		else
		{
			if (Functions.isEmpty(hash ))
			{
				if (row == null || row.size() <= 0 )
				{
					return;
				}
				newResult = row;
			}
			else
				where.put("hash", hash);
		}
		if (where.size() > 0 )
		{	
			// A null result is read as a database failure and an empty one as no match, and each
			// sets error and leaves the profile unfilled.
			result = db.simpleFetch(tablename, DBLink.allFields, where);
			if (result == null )
			{
				error = db.error;
				return;
			}
			else if (result.size() == 0 )
			{
				error = "Non-existent profile...";
				return;
			}
			newResult = (LinkedHashMap<String,Object>) Functions.array_shift(result);
		}
		fill(newResult);
	}
	/**
	 * Only keys present in the row are copied, so a partial row leaves every other field at its
	 * earlier value.
	 */
	void fill ( LinkedHashMap<String,Object> data )
	{
		if ( data == null )
			return ;
		if (data.containsKey("ID") )
			ID = Functions.gvLong(data, "ID", 0L);
		if (data.containsKey("hash"))
			hash = Functions.gvString(data,"hash");
		if (data.containsKey("entityhash") )
			entityhash = Functions.gvString(data,"entityhash");
		if (data.containsKey("entityid") )
			entityid = Functions.gvLong(data,"entityid", 0L);
		if (data.containsKey("owner"))
			owner = Functions.gvString(data,"owner");
		if (data.containsKey("data"))
			this.data = Functions.gvString(data,"data");
		if (data.containsKey("source"))
			source = Functions.gvString(data,"source");
		if (data.containsKey("ts"))
			ts = Functions.gvString(data,"ts");
		if (data.containsKey("identifier"))
			identifier = Functions.gvString(data,"identifier");
		if (data.containsKey("majorrevision"))
			majorrevision = Functions.gvString(data,"majorrevision");
		if (data.containsKey("minorrevision") )
			minorrevision = Functions.gvString(data, "minorrevision");
		if (data.containsKey("subclass") )
			subclass = Functions.gvString(data, "subclass");
		if (data.containsKey("connection") )
			connection = Functions.gvString(data, "connection");
		if (data.containsKey("build") )
			build = Functions.gvString(data, "build");
		if (data.containsKey("crchash") )
			crchash = Functions.gvString(data, "crchash");			
	}
	/**
	 * Links are created lazily for the current thread. A missing cache link is tolerated and
	 * leaves cache null, but a missing database link throws.
	 */
	public void cacheDB() throws ConnectionLostException, TelbeToException
	{
		if (cacheLink.get() == null )
			cacheLink.set( TelbeTo.getCacheLink() );
		this.cache = cacheLink.get();
		if (dbLink.get() == null )
			dbLink.set(TelbeTo.getDBLink()); 
		db = dbLink.get();
		if (db == null )
			throw new ConnectionLostException("Lost connection to database");
	}
	public void __wakeup() throws ConnectionLostException, TelbeToException
	{
		cacheDB();
	}
	/**
	 * The names returned leave out cache, db and qdt. After restoring, __wakeup() rebinds the
	 * links and fill() rebuilds the tree from data.
	 */
	public ArrayList<String> __sleep()
	{
		LinkedHashMap<String,Object> ov = Reflection.get_object_vars(this);
		ov.remove("cache");
		ov.remove("db");
		ov.remove("qdt");
		return Functions.array_keys_string(ov);
	}
	public String hash()
	{
		return hash;	
	}
	public long id()
	{
		return ID;	
	}
	public String toString() 
	{
		return "Entity Profile from source " + this.source + " for entity " + this.entityid + " for majorrevision " + this.majorrevision + ", minorrevision " + this.minorrevision + " subclass " + this.subclass + " connection " + this.connection + " derived from " + this.identifier;
	}
	public long ts()
	{
		return Functions.strtotime(ts);
	}
	/**
	 * Never returns null: a profile whose data does not produce a tree yields a new empty tree.
	 */
	public QuantumDataTree getQDT() throws TelbeToException, ConnectionLostException
	{
		fill();
		if (qdt == null )
			return new QuantumDataTree("", null);
		return qdt;
	}
	/**
	 * The large map is checked first and wins: data at or above the large threshold goes only
	 * there and returns. Otherwise the normal map is used when its threshold is set and reached.
	 * With thresholds 1000 and 100, data of length 2000 goes to the large map and data of length
	 * 500 to the normal map. A clone is stored, and an entry already held for the ID is kept.
	 */
	public void cacheQDT(QuantumDataTree qdt) throws TelbeToException
	{
		if (data == null || data.length() == 0 )
			return;
		boolean epCacheStatus = TelbeTo.epCacheStatus();
		boolean largeEPCacheStatus = TelbeTo.largeEPCacheStatus();
		
		if (largeEPCacheStatus )
		{		
			int largeEPCacheThreshold = TelbeTo.getLargeEPCacheThreshold();
			if (data.length() >= largeEPCacheThreshold )
			{
				synchronized (EntityProfileCore.class)
				{
					if ( !largeQDTs.containsKey(ID)  )
						largeQDTs.add(ID, qdt.clone());
				}
				return;
			}
		}
		if (epCacheStatus )
		{
			Integer epCacheThreshold = TelbeTo.getEPCacheThreshold();
			if (epCacheThreshold != null && data.length() >= epCacheThreshold )
			{
				synchronized (EntityProfileCore.class)
				{
					if ( !QDTs.containsKey(ID) )
						QDTs.add(ID, qdt.clone());
				}
			}
		}	
	}
	/**
	 * The normal map is searched before the large one, and a clone is returned so changes made by
	 * the caller do not reach the shared entry.
	 */
	public QuantumDataTree getCachedQDT() throws TelbeToException
	{
		boolean epCacheStatus = TelbeTo.epCacheStatus();
		boolean largeEPCacheStatus = TelbeTo.largeEPCacheStatus();
		if (!epCacheStatus && !largeEPCacheStatus )
			return null;
		QuantumDataTree qdt = null;

		synchronized (EntityProfileCore.class)
		{
			if ( epCacheStatus && QDTs.containsKey(ID) ) 
			{
				qdt = (QuantumDataTree) QDTs.get(ID);
			}
			else if (largeEPCacheStatus && largeQDTs.containsKey(ID) ) 
				qdt = (QuantumDataTree) largeQDTs.get(ID);
		}
		if (qdt != null ) 
			return qdt.clone();
		return null;
	}
	/**
	 * Does nothing once the tree exists, so repeated calls are cheap. A profile that was closed or
	 * unserialised has no tree and builds it again. The tree is taken from the cache first;
	 * otherwise data is unpacked. A string result holds newline-separated package lines. A tree
	 * result only needs relinkTree().
	 */
	public void fill() throws TelbeToException, ConnectionLostException
	{
		if (qdt == null)
		{
			if (!Functions.isEmpty(data) )
			{
				QuantumDataTree qdt = getCachedQDT() ;
				if (qdt != null )
				{
					this.qdt = qdt;
				}
				else
				{
					if (data != null && data.length() > 0)
					{
						Object tmp = Functions.ungz(data);
						if (tmp != null )
						{
							if (tmp instanceof String )
							{
								String tmpString = (String) tmp;
								// String.replace changes every "}", so text "a{x}b{y}" with source
								// "web" becomes "a{x;source:web}b{y;source:web}".
								if ( !tmpString.contains("source:") && !Functions.isEmpty(source) )
									tmpString = tmpString.replace("}", ";source:" + source + "}");
								
								// pkg is only set on this text path, which matters because cache()
								// skips profiles with an empty pkg.
								pkg = Functions.explode("\n", tmpString);
								qdt = new QuantumDataTree("", null);
								qdt.addPackage(pkg);
								qdt.processPackages();
								if ( TelbeTo.getDiag() )
									qdt.print("Entity profile " + this.ID);
								this.qdt = qdt;
							}
							else if (tmp instanceof QuantumDataTree )
							{
								this.qdt = (QuantumDataTree) tmp;
								this.qdt.relinkTree();
							}	
						}
					}
					// Data that does not unpack leaves no tree, and getQDT gives an empty one.
					if (this.qdt == null )
						return;
					// Profiles built from unsaved data keep the tree's own metadata.
					if (id() > 0 )
					{
						this.qdt.entityid = this.entityid;
						this.qdt.majorrevision = this.majorrevision;
						this.qdt.minorrevision = this.minorrevision;
						this.qdt.subclass = this.subclass;
						this.qdt.connection = this.connection;
						this.qdt.metadata.put("entityprofileid", this.id());
					}
					// The tree is offered to the shared maps only after the profile metadata has
					// been copied onto it, so cached clones carry it.
					cacheQDT(this.qdt);
				}
			}
		}
	}
	public String getData()
	{
		return data;
	}
	public ArrayList<String> getPackage()
	{
		return pkg;
	}
	public LinkedHashMap<String, Object> toArray()
	{
		return toArray(false);
	}
	/**
	 * Each listed name is read by reflection and turned into a string. A name whose read fails or
	 * whose value is null, such as an unset owner, is left out silently. Passing true adds the pkg
	 * list under "data".
	 */
	public LinkedHashMap<String, Object> toArray( boolean data)
	{
		LinkedHashMap<String, Object> retArr = new LinkedHashMap<String, Object>();
		Object tmpObj;
		ArrayList<String> include = Functions.explode(",","ID,source,majorrevision,minorrevision,subclass,connection,identifier,hash,ts,owner,status");
		for (String field : include )
		{
			try
			{
				tmpObj = Reflection.getProperty(this, field).toString();	
				retArr.put(field, tmpObj);
			}
			catch ( Throwable e){}
		}
		if (data )
		{
			retArr.put("data", pkg);
		}
		return retArr;
	}
	public LinkedHashMap<String,Object> toExport()
	{
		return new LinkedHashMap<String,Object>();
	}
	public String description()
	{
		return "Entity profile " + id() + " from " + source + " (" + subclass + ":" + majorrevision + ":" + minorrevision + ":" + connection + ":" + build + ") owned by " + owner;
	}
	public void commit()
	{
		
	}
	public void update()
	{
		
	}
	/**
	 * The revision, subclass, build and connection of this profile are written onto the object
	 * EntityCore.get returns, so it describes the entity as this profile sees it.
	 */
	public EntityCore getEntity() throws TelbeToException, ConnectionLostException
	{
		if (ID == 0 )
			return null;
		EntityCore entity;
		entity = EntityCore.get(entityid);
		if (entity != null ) 
		{
			entity.majorrevision = this.majorrevision;
			entity.minorrevision = this.minorrevision;
			entity.subclass = this.subclass;
			entity.build = this.build;
			entity.connection = this.connection;
		}
		return entity;
	}
	public void cache()
	{
		cache(0);
	}
	/**
	 * A timeout of 0 selects cache_timeout, 480 by default. Nothing is stored unless useCache is
	 * on, the profile is saved and pkg holds lines.
	 */
	public void cache( int timeout )
	{
		if (timeout == 0 )
			timeout = cache_timeout;
		if ( useCache && id() > 0 && pkg != null && pkg.size() > 0) 
		{
			cache.cache_set(TelbeTo.cacheKey("drep_" + this.id()), this, timeout);
		}
	}
	public static EntityProfileCore get(long id) throws TelbeToException, ConnectionLostException
	{
		return get(id,"");
	}
	public static EntityProfileCore get(String hash) throws TelbeToException, ConnectionLostException
	{
		return get(0, hash);
	}
	/**
	 * The cache is only consulted for a positive id with a cache link on this thread. A profile
	 * that fails to load is still returned, with ID 0 and error cleared.
	 */
	public static EntityProfileCore get(long id, String hash) throws TelbeToException, ConnectionLostException
	{
		EntityProfileCore ep = null;
		Cache cl = cacheLink.get();
		if (id > 0 && cl != null )
			ep = (EntityProfileCore) cl.cache_get( TelbeTo.cacheKey("drEntityProfile_" + String.valueOf(id)) );
		if (ep == null )
		{
			ep = new EntityProfileCore ( id, hash);
			if (ep.id() > 0 )
			{
				if (cl != null )
					ep.cache();
			}
			else
				ep.error = "";
		}
		return ep;
	}
	public static LinkedHashMap<String,Object> getEPsForEntity(long id) throws TelbeToException, ConnectionLostException
	{
		return getEPsForEntity(id,"","","");
	}
	/**
	 * All rows for the entity are fetched once and each becomes a profile without a further query.
	 * Each non-empty filter must match exactly, so majorrevision "2" drops a row whose
	 * majorrevision is "2.0". The result is keyed by the profile ID as a string.
	 */
	public static LinkedHashMap<String,Object> getEPsForEntity(long id, String majorrevision, String minorrevision, String source ) throws TelbeToException, ConnectionLostException
	{
		LinkedHashMap<String,Object> profiles = new LinkedHashMap<String,Object>();
		if (id == 0 )
			return profiles;
		LinkedHashMap<String,Object> where = new LinkedHashMap<String,Object>();
		where.put("entityid", id);
		DBLink dbl = dbLink.get();
		if (dbl == null )
			throw new ConnectionLostException("Connection to DB lost");
		profiles = dbl.simpleFetch(table, DBLink.allFields, where);
		LinkedHashMap<String,Object> output = new LinkedHashMap<String,Object>();
		if (profiles == null )
			return output;
		for (Map.Entry<String,Object> entry : profiles.entrySet())
		{
			LinkedHashMap<String,Object> row = (LinkedHashMap<String,Object>) entry.getValue(); 
			EntityProfileCore ep = new EntityProfileCore( 0, "", row);
			boolean matches = true;
			if ( !Functions.isEmpty(source) && !source.equals(ep.source) )
				matches = false;
			if ( !Functions.isEmpty(majorrevision) && !majorrevision.equals(ep.majorrevision ) )
				matches = false;
			if ( !Functions.isEmpty(minorrevision) && !minorrevision.equals(ep.minorrevision ) )
				matches = false;
			if ( matches )
			{
				output.put(String.valueOf(ep.id()), ep);
				ep.cache();
			}
		}
		return output;
	}
	public static LinkedHashMap<String,Object> getEPsForEntityHash(String hash ) throws TelbeToException, ConnectionLostException
	{
		return getEPsForEntityHash(hash,"","","");
	}
	public static LinkedHashMap<String,Object> getEPsForEntityHash(String hash, String majorrevision ) throws TelbeToException, ConnectionLostException
	{
		return getEPsForEntityHash(hash,majorrevision,"","");
	}
	public static LinkedHashMap<String,Object> getEPsForEntityHash(String hash, String majorrevision, String minorrevision ) throws TelbeToException, ConnectionLostException
	{
		return getEPsForEntityHash(hash,majorrevision,minorrevision, "");
	}
	/**
	 * The hash is resolved to an entity first, and an empty hash or an unknown entity gives an
	 * empty map.
	 */
	public static LinkedHashMap<String,Object> getEPsForEntityHash(String hash, String majorrevision, String minorrevision, String source ) throws TelbeToException, ConnectionLostException
	{
		LinkedHashMap<String,Object> output = new LinkedHashMap<String,Object>();
		if (Functions.isEmpty(hash) )
			return output;
		EntityCore entity = EntityCore.getEntityFromHash(hash);
		if (entity != null )
			return getEPsForEntity(entity.id(), majorrevision, minorrevision, source);
		return output;
	}
	public static EntityProfileCore getEPFromRow(LinkedHashMap<String,Object> row) throws TelbeToException, ConnectionLostException
	{
		if (row == null )
			return null;
		return new EntityProfileCore ( 0, "", row);
	}
	public void close()
	{
		close(true);
	}
	/**
	 * With false the tree is dropped without being closed. Either way the next fill() must rebuild
	 * it or fetch it from the cache.
	 */
	public void close( boolean destroyQDT)
	{
		cache = null;
		db = null;
		if (qdt != null && destroyQDT )
			qdt.close();
		qdt = null;
	}
}
