/*
 * Gathers an entity row and its related row sets keyed by its ID (aliases, pointers, profiles,
 * contains and overrides) from one DBLink so they can be synced or deleted together. getPkg builds
 * a package against a given source link and fills it by hash. addFrom pushes another package's
 * rows into this one's record sets, and isCompatibleWith compares the two entities' ID and hash.
 * fill must run before addFrom, isCompatibleWith or delete, since these read the record sets it
 * sets.
 */
package com.telbeto.core;

import java.util.LinkedHashMap;

public class EntityPackage {



	public static ThreadLocal<DBLink> dbLink = new ThreadLocal<DBLink>();
	protected DBLink db;
	public static ThreadLocal<Cache> cacheLink = new ThreadLocal<Cache>();
	protected Cache cache;
	
	
	
	RecordSet entityRS = null;
	LinkedHashMap<String, Object> entity = null;
	RecordSet entity_alias = null;
	RecordSet pointers = null;
	RecordSet entity_profiles = null;
	RecordSet entity_contains = null;
	RecordSet entity_overrides = null;
	
	public EntityPackage() throws ConnectionLostException, TelbeToException
	{
		cacheDB();
	}
	
	public void cacheDB() throws ConnectionLostException, TelbeToException
	{
		  if (cacheLink.get() == null)
		        cacheLink.set( TelbeTo.getCacheLink());
		    cache = cacheLink.get();
		    
		    if (dbLink.get() == null)
		        dbLink.set( TelbeTo.getDBLink() );
		    db = dbLink.get();   
		    if (db == null)
		       throw new ConnectionLostException("Lost connection to database");
	}
	
	public void __wakeup() throws ConnectionLostException, TelbeToException
	{       
	    cacheDB();      
	}
	
	
	
	String getEntityID()
	{
		return Functions.gvString(entity, "ID");
	}
	
	String getEntityHash()
	{
		return Functions.gvString(entity, "hash");
	}
	
	void fill(String hash) throws TelbeToException, ConnectionLostException
	{
		entityRS = db.fetchRecordset(EntityCore.table, DBLink.allFields, DBLink.whereClause("hash", hash));
		entity = entityRS.fetch();
		// With no entity row, the related queries filter on entityid "-1" instead of an empty
		// value.
		String entityid = "-1";
		if (entity != null)
			entityid = Functions.gvString(entity, "ID");
		
		// The same where map is reused for all five related tables.
		LinkedHashMap<String, Object> wc = DBLink.whereClause("entityid", entityid);
		entity_alias = db.fetchRecordset(EntityAliasCore.table, DBLink.allFields, wc);
		pointers = db.fetchRecordset(PointerCore.table, DBLink.allFields, wc);
		entity_profiles = db.fetchRecordset(EntityProfileCore.table, DBLink.allFields, wc);
		entity_contains = db.fetchRecordset("entity_contains", DBLink.allFields, wc);
		entity_overrides = db.fetchRecordset("entity_overrides", DBLink.allFields, wc);
		
	}
	
	public boolean addFrom(EntityPackage ep) throws TelbeToException, ConnectionLostException
	{
		// The &= form evaluates every sync even after a failure, and the result is true only if
		// all succeeded.
		boolean success = entityRS.processRow(ep.entity);
		success &= RecordSet.syncRS(ep.entity_alias, entity_alias);
		success &= RecordSet.syncRS(ep.pointers, pointers);
		success &= RecordSet.syncRS(ep.entity_profiles, entity_profiles);
		success &= RecordSet.syncRS(ep.entity_contains, entity_contains);
		success &= RecordSet.syncRS(ep.entity_overrides, entity_overrides);
		return success;
	}
	
	public boolean isCompatibleWith( EntityPackage ep )
	{
		String srcID = this.getEntityID();
		String srcHash = this.getEntityHash();
		String destID = ep.getEntityID();
		String destHash = ep.getEntityHash();
		// Both ID and hash must match as strings.
		if (srcID.equals(destID) && srcHash.equals(destHash))
			return true;
		else 
			return false;
	}
	
	static EntityPackage getPkg(String hash, DBLink source) throws TelbeToException, ConnectionLostException
	{
		// The constructor binds the thread's link, then db is replaced by source, so fill reads
		// from source.
		EntityPackage ep = new EntityPackage();
		ep.db = source;
		ep.fill(hash);
		return ep;
	}
	
	/**
	 * Related rows are removed first, then the entity row is deleted by its hash.
	 */
	void delete() throws TelbeToException, ConnectionLostException
	{
	    entity_alias.delete();
	    entity_contains.delete();
	    entity_profiles.delete();
	    entity_overrides.delete();
	    pointers.delete();
	    db.deleteData(EntityCore.table, DBLink.whereClause("hash", getEntityHash()));
	}
}
