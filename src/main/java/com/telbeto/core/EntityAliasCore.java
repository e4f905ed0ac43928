/*
 * Loads one entity alias row by hash or numeric ID through the thread's DBLink, copies its columns
 * into public fields, and derives search strings from category and description. Each constructor
 * first calls cacheDB to bind the thread-local cache and database links, then builds a where map.
 * When TelbeTo reports a single data source, it consults and fills the shared static aliases map
 * under a lock; otherwise it fetches directly. Static helpers list aliases or entity IDs for a
 * filter, and the get overloads choose the ID or hash path. Instances can be stored in the cache
 * under an "EA_"+ID key, and __sleep/__wakeup drop and reattach the cache and db links.
 */
package com.telbeto.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class EntityAliasCore 
{
	/**
	 * Per-thread link shared by every instance created on that thread; cacheDB fills it lazily and
	 * copies it into db.
	 */
	public static ThreadLocal<DBLink> dbLink = new ThreadLocal<DBLink>();
	/**
	 * Shared by all threads and keyed "ID/hash". It is read and written only when TelbeTo
	 * reports a single data source.
	 */
	public volatile static DRLRUMap aliases= new DRLRUMap(1000);// size-limited alias cache
	protected DBLink db;
	
	public static ThreadLocal<Cache> cacheLink = new ThreadLocal<Cache>();
	protected Cache cache;	
	/**
	 * Set by cache() when a store happens, so a later cache(timeout, false) is skipped.
	 */
	boolean cached = false;
	public long ID;
	public String owner = "SYSTEM";
	public String hash = "";
	public int status = 0;
	public long entityid = -1;
	public String entityhash = "";
	public String entitytype = "";
	public String category = "";
	public String description = "";
	public String ts ="" ;
	public String catDescSearch  =  "";
	public String descSearch  =  "";
	public String postPart  =  "";
	public String prePart  =  "";
	public String subclass  =  "";
	public String majorrevision  =  "";
	
		
	/**
	 * Runs once, on the thread that loads the class, so only that thread's ThreadLocals are set
	 * here. Other threads rely on cacheDB. Exceptions are swallowed, leaving the slots null for
	 * cacheDB to retry.
	 */
	static
	{
		TelbeTo.registerClass("EntityAliasCore");
		try
		{
			if (Functions.is_null(cacheLink.get()))
				cacheLink.set( TelbeTo.getCacheLink());
			
			if (Functions.is_null(dbLink.get()))
				dbLink.set( TelbeTo.getDBLink() );
			
		}
		catch (Exception ex)
		{
		}
	}
	
	public String error = ""; 	
	public static String ERROR = "";	
	public String tablename = "";
	public LinkedHashMap<String,Object> fieldList = new LinkedHashMap<String,Object>();
	public String pk = "";	
	
	
	
	
	public static String table = "entity_alias";
	public static int cache_timeout = 600; 	
	public static ArrayList<String>  fields = new ArrayList<String> (Arrays.asList("ID", "hash", "entityid", 
			"entityhash", "entitytype", "category", "description", "ts", "descSearch",
			"catDescSearch", "postPart", "prePart", "subclass", "majorrevision", "status", "owner", "ts"));
	
	public static String PK = "ID"; 	
	
	/**
	 * Binds links and table metadata but loads no row, so every column field keeps its default (ID
	 * is 0).
	 */
	public EntityAliasCore() throws ConnectionLostException, TelbeToException 
	{	
		cacheDB();
						
		tablename = table;
        fieldList = Functions.arr2hm(fields);
        pk = PK;		
	}
	
	public EntityAliasCore(long ID) throws TelbeToException, ConnectionLostException 
	{
		this(ID, "");	
	}
	
	public EntityAliasCore(String hash) throws TelbeToException, ConnectionLostException 
	{
		this(0, hash);	
	}	
	
	
	
	public EntityAliasCore(long ID, String hash) throws TelbeToException, ConnectionLostException 
	{	
		cacheDB();
		
		// A hash of any length other than 32 is discarded. With ID 0, a 31-character hash
		// therefore ends in the "No alias available" branch.
		if (!Functions.isEmpty(hash) && Functions.strlen(hash) != 32)
			hash = "";
		
		tablename = table;
        fieldList = Functions.arr2hm(fields);
        pk = PK;		
		LinkedHashMap<String,Object> where = new LinkedHashMap<String, Object>();
		if ( !Functions.isEmpty(hash) )
		{
			where.put("hash", hash);
			/* add owner check. */
			String owner = TelbeTo.getDataOwner();	
			// For a non-SYSTEM owner the hash lookup matches rows owned by that owner or by
			// SYSTEM. The ID path below adds no owner filter.
			if (!owner.equals("SYSTEM"))
			{
				LinkedHashMap<String,Object> tmpWC = new LinkedHashMap<String,Object>();  
				ArrayList<String> owners = new ArrayList<String>();
				owners.add(TelbeTo.getDataOwner());
				if (!owners.contains("SYSTEM"))
				{
					owners.add("SYSTEM");
					
				}
				// An op/value map is how an IN condition is expressed in the where map, as in
				// getAliasCollection.
				tmpWC.put("op", "in");
				tmpWC.put("value", owners);
				where.put("owner", tmpWC);
	

			}			
		}
		else if ( ID > 0 ) 
		{
			where.put(pk, String.valueOf(ID) );
		}
		else
		{
			// Neither a usable hash nor a positive ID was given, so no query runs and the fields
			// keep their defaults.
			error = "No alias available";
			return;
		}
				
		LinkedHashMap<String,Object> result = null;
		
		// Cache key "ID/hash". An ID lookup of 42 gives "42/", while a hash lookup gives "0/" plus
		// the hash, so one row can sit in the map under two keys.
		String key = String.valueOf(ID)+"/"+hash;
		
        boolean sds = TelbeTo.getSingleDataSource();
        
		// Unlocked first check; a miss is re-checked under the lock below before fetching.
		if ( sds && aliases.containsKey(key) )
		{
			result = (LinkedHashMap<String,Object>) aliases.get(key);
		}
		
		if (result == null) //not in cache or cache disabled
		{
			if (sds) // single data source: cache used for retrieval and storage
			{
				synchronized(EntityAliasCore.aliases)	//synchronize does not have to care whether the cache is currently in use.
				{	
					// Another thread may have fetched the same key between the unlocked check and
					// acquiring the lock.
					if ( aliases.containsKey(key) )	//check for case another thread has stored EA in the meantime
					{
						result = (LinkedHashMap<String,Object>) aliases.get(key);
					}
					else	//still not in cache, let's store it
					{
						result = db.simpleFetch( tablename, DBLink.allFields, where );
						// Only non-null results are stored, so a failed fetch is retried on the
						// next lookup. An empty result (no row) is stored and returned from the
						// map afterwards.
						if (result != null)
							aliases.put(key, result);
					}
				}
			}
			else	//single data source disabled, no cache store
				result = db.simpleFetch( tablename, DBLink.allFields, where );
		}
		
		// A null result means the fetch failed, and the database error text is kept in error.
		if (result == null)
		{
			error = db.sql_error();
			return;
		}
		
		
		// No matching row: the object keeps its defaults and error stays empty.
		if (result.size() == 0)
		{
			return;
		}
		
		// The first value of the result is taken as the row's column map.
		LinkedHashMap<String,Object> data = (LinkedHashMap<String,Object>) Functions.get_first_value(result);
		fill(data);
		generateSearchStrings();		
	}
	/**
	 * Copies only keys present in data, so missing columns keep their current values. A status
	 * value that fails parsing leaves status unchanged.
	 */
	void fill( LinkedHashMap<String,Object> data )
	{
	    if (data == null )  
	    {
	       return;
	    }
	    if (data.containsKey("ID")) {ID = Functions.gvLong(data, "ID", 0L);}
	    if (data.containsKey("hash")) {hash = Functions.gvString(data, "hash");}
	    if (data.containsKey("category")) {category = Functions.gvString(data, "category");}
	    if (data.containsKey("description")) {description = Functions.gvString(data, "description");}
	    if (data.containsKey("entitytype")) {entitytype = Functions.gvString(data, "entitytype");}
	    if (data.containsKey("entityhash")) {entityhash = Functions.gvString(data, "entityhash");}
	    if (data.containsKey("entityid")) {entityid = Functions.gvLong(data, "entityid", 0L);}
	    if (data.containsKey("owner")) {owner = Functions.gvString(data, "owner");}
	    if (data.containsKey("descSearch")) {descSearch = Functions.gvString(data, "descSearch");}
	    if (data.containsKey("catDescSearch")) {catDescSearch = Functions.gvString(data, "catDescSearch");}
	    if (data.containsKey("postPart")) {postPart = Functions.gvString(data, "postPart");}
	    if (data.containsKey("prePart")) {prePart = Functions.gvString(data, "prePart");}
	    
	    if (data.containsKey("status"))
	    {
	        try
	        {
	            status = Functions.parseInt(Functions.gvString(data, "status"));
	        }
	        catch (NumberFormatException ex)
	        {
	            //do nothing
	        }
	    }
	    if (data.containsKey("majorrevision")) {majorrevision = Functions.gvString(data, "majorrevision");}
	    if (data.containsKey("subclass")) {subclass = Functions.gvString(data, "subclass");}
	    if (data.containsKey("ts")) {ts = Functions.gvString(data, "ts");}
	

	}
	/**
	 * Fills the thread's cache and DB slots if they are empty, then copies them into the instance.
	 * Throws ConnectionLostException only when no DBLink can be obtained; a null cache is not
	 * checked.
	 */
	public void cacheDB() throws ConnectionLostException, TelbeToException
	{
	    if (Functions.is_null(cacheLink.get()))
	        cacheLink.set( TelbeTo.getCacheLink() );
	    cache = cacheLink.get();
	    
        if (Functions.is_null(dbLink.get()))
            dbLink.set( TelbeTo.getDBLink() );		
		db = dbLink.get();		
		if (db == null)
		   throw new ConnectionLostException("Lost connection to database");
	}
	
	/**
	 * Reattaches the links that __sleep leaves out of the stored field list.
	 */
	public void __wakeup() throws ConnectionLostException, TelbeToException
	{	    
	    cacheDB();	    
	}
	
	/**
	 * Returns the names of this object's fields except cache and db, which are per-thread
	 * connections.
	 */
	public ArrayList<String> __sleep()
	{
	    LinkedHashMap<String,Object> ov = Reflection.get_object_vars(this);
	    ov.remove("cache");
	    ov.remove("db");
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
	/**
	 * Rejects zero and negative values, returning false and leaving ID unchanged.
	 */
	public boolean setid(long value)
	{
		if (value > 0)
		{
			ID = value;
			return true;
		}
		else 
			return false;
		
	}
	@Override
	public String toString()
	{
		return "";
	}
	
	
	/**
	 * Converts the stored ts string with strtotime.
	 */
	public long ts()
	{
		return Functions.strtotime(ts);
	}
	
	
	
	
	
	
	public static ArrayList<EntityAliasCore> getAliasCollection( long entityid ) throws TelbeToException, ConnectionLostException  {
		return getAliasCollection( entityid, new ArrayList<String>() );
	}

	/**
	 * An empty status list adds no status filter. Each ID found loads its alias through a separate
	 * constructor call. Throws when this thread has no DBLink.
	 */
	public static ArrayList<EntityAliasCore> getAliasCollection( long entityid , ArrayList<String> status ) throws TelbeToException, ConnectionLostException  {
		ArrayList<EntityAliasCore> eas = new ArrayList<EntityAliasCore>();
		LinkedHashMap<String,Object> where = new LinkedHashMap<String,Object>();
		LinkedHashMap<String,Object> in = new LinkedHashMap<String,Object>();
		if ( !Functions.isEmpty(status) )
		{
			in.put("op", "in");
			in.put("value", status);
			where.put("status", in);
		}
		
		where.put("entityid", String.valueOf(entityid));
		//get all of the EA IDs for the entity
		DBLink dbl = dbLink.get();
		if (dbl == null)
			throw new ConnectionLostException("Connection to DB Lost");
		ArrayList<String> ids = dbl.getIDs(table, "ID", where );
		for (String id : ids )
		{
			// Long.parseLong throws NumberFormatException for a non-numeric ID.
			EntityAliasCore ea = getEntityAlias( Long.parseLong(id) );
			eas.add(ea);
		}
		
		return eas;
	}
	
	/**
	 * Default limit 1, so at most one entity ID is returned.
	 */
	public static ArrayList<Long> getEntities( LinkedHashMap<String,Object> where ) throws TelbeToException, ConnectionLostException 
	{
		return getEntities( where, 1 );
	}
	
	public static ArrayList<Long> getEntities( LinkedHashMap<String,Object> where, int limit ) throws TelbeToException, ConnectionLostException 
	{
		ArrayList<Long> output = new ArrayList<Long>();
		
		DBLink dbl = dbLink.get();
		if (dbl == null)
			throw new ConnectionLostException ("Lost connection getting entities for alias");
		ArrayList<String> ids = dbl.getIDs( table, "entityid", where, DBLink.emptyHash, DBLink.limitMap(limit)  );
		if (!Functions.isEmpty(ids) )
		{
			// Several aliases of one entity yield the same entityid, so duplicates are removed
			// before parsing.
			ids = Functions.array_unique(ids);
		}
		for( String idStr : ids )
		{
			output.add(Long.parseLong(idStr));
		}
		return output;
	}
	
	
	public static EntityAliasCore getEntityAlias( long id ) throws TelbeToException, ConnectionLostException 
	{
		return get( id );
	}
	
	public static EntityAliasCore get( long id ) throws TelbeToException, ConnectionLostException 
	{
		return get( id, "" );
	}
	public static EntityAliasCore get( String hash ) throws TelbeToException, ConnectionLostException 
	{
		return get( 0, hash );
	}
	
	/**
	 * A positive id takes the ID path and ignores hash; zero or a negative id falls through to the
	 * hash path.
	 */
	public static EntityAliasCore get( long id, String hash ) throws TelbeToException, ConnectionLostException 
	{
		if ( id > 0 )
			return new EntityAliasCore(id);
		else
			return getEntityAliasFromHash( hash );
	}
	
	public static EntityAliasCore getEntityAliasFromHash( String hash ) throws TelbeToException, ConnectionLostException 
	{
		// An empty hash builds an object with error "No alias available", without copying it into
		// ERROR.
		if ( Functions.isEmpty(hash) )
			return new EntityAliasCore(0);
		EntityAliasCore ea = new EntityAliasCore(0, hash);
		// ERROR is static, so it holds the last hash-lookup error from any thread.
		if ( ea.error.length() > 0 )
			ERROR = ea.error;
		return ea;
	}
	
	public String cacheKey() 
	{
		// For ID 42 this passes "EA_42" to TelbeTo.cacheKey.
		return TelbeTo.cacheKey("EA_"+String.valueOf(id()));
	}
	
	public void cache()
	{
		cache( 0, true );
	}
	
	public void cache(int timeout)
	{
		cache( timeout, true );
	}
	
	/**
	 * A negative timeout skips caching, and 0 means cache_timeout (600). An object with ID 0 is
	 * never stored. With overwrite false, an object already stored once is skipped.
	 */
	public void cache( int timeout, boolean overwrite) 
	{	
		if ( timeout < 0 ) 
			return;
		else if ( timeout == 0 ) 
			timeout = cache_timeout;
		
		if ( id() == 0 ) 
			return;
		
		if ( !overwrite && cached ) 
			return;
		
		cached = true;
		cache.cache_set( cacheKey(), this, timeout );
	}
	
	
	public void generateSearchStrings() 
	{
		// catDescSearch joins category and description with no separator before punctuation is
		// cleaned.
		String cleanCat = Functions.nn(category);
		String cleanDesc = Functions.nn(description);
		
		catDescSearch = Functions.punctClean(cleanCat + cleanDesc);
		descSearch = Functions.punctClean(cleanDesc);
		postPart = postPart(cleanDesc);
		prePart = prePart(cleanDesc);	
	}
	
	/**
	 * Splitting on "-" takes priority over spaces. "AB-12 X" gives "12 X", "AB 12" gives "12", and
	 * "AB" gives "" because a single part has no suffix.
	 */
	public static String postPart( String description ) 
	{
		if ( description == null ) return "";
		
		ArrayList<String> tmp = Functions.explode("-", description);
		
		if ( tmp.size() > 1 ) 
		{
			return tmp.get( tmp.size()-1 );
		}
		
		tmp = Functions.explode(" ", description);
		
		if ( tmp.size() > 1 ) 
		{
			return tmp.get( tmp.size()-1 );
		}
		else 
		{
			return "";
		}	
	}
	
	
	/**
	 * Mirror of postPart taking the first part: "AB-12 X" gives "AB", "AB 12" gives "AB", "AB"
	 * gives "".
	 */
	public static String prePart( String description ) 
	{
		if ( description == null)  return "";
		
		ArrayList<String> tmp = Functions.explode("-", description);
		
		if ( tmp.size() > 1 ) 
		{
			return tmp.get(0);
		}
		
		tmp = Functions.explode(" ", description);
		
		if ( tmp.size() > 1 ) 
		{
			return tmp.get(0);
		}
		else 
		{
			return "";
		}
	}
	
	/**
	 * Joins five escaped fields with ":" and strips trailing colons. Empty subclass and
	 * majorrevision give "type:cat:desc", while an empty interior field stays, as in "type::desc".
	 */
	public String descriptor() 
	{		
		String entitytype = TelbeTo.escapeDescriptor(this.entitytype);
		String category = TelbeTo.escapeDescriptor(this.category);
		String description = TelbeTo.escapeDescriptor(this.description);
		
		String descriptor = entitytype + ":" + category + ":" + description;
		
		String subclass = TelbeTo.escapeDescriptor(this.subclass);
		String majorRevision = TelbeTo.escapeDescriptor(this.majorrevision);
		
		descriptor += ":" + subclass + ":" + majorRevision;

		// Repeats until no colon ends the string, so several trailing empty fields are all
		// removed.
		while ( descriptor.endsWith(":" ) ) 
		{
			descriptor = Functions.substr(descriptor, 0, -1);
		}
		
		
		return descriptor;
	}


	
	
}
