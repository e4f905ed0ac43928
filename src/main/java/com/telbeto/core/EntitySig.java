/*
 * Turns a list of descriptor parts, or a map holding them, into a signature. The parts are
 * escaped, joined with ":" into a descriptor with trailing separators removed, and a
 * QuantumDataTree named by that descriptor is started. Properties and other trees are then added
 * to that tree. The matching entity is looked up from the descriptor only when first asked for.
 * Database and cache links are held per thread, as in the profile class.
 */
package com.telbeto.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;

class EntitySig {
	String sig;
	ArrayList<String> aDescriptor;
	String descriptor;
	QuantumDataTree qdt;
	EntityCore entity;
	String path;
	int importance = 0;
	public static ThreadLocal<DBLink> dbLink = new ThreadLocal<DBLink>();
	protected DBLink db = null;
	public static ThreadLocal<Cache> cacheLink = new ThreadLocal<Cache>();
	protected Cache cache = null;
	static
	{
		TelbeTo.registerClass("EntitySig");
		try
		{
			if (Functions.is_null(cacheLink.get() ))
				cacheLink.set ( TelbeTo.getCacheLink() );
			if (Functions.is_null(dbLink.get() ))
				dbLink.set ( TelbeTo.getDBLink() );
		}
		catch (Exception e) {}
	}
	EntitySig()
	{
			
	}
	EntitySig(ArrayList<String> array, String sig) throws ConnectionLostException, TelbeToException
	{
		this(array, sig, "");
	}
	EntitySig(LinkedHashMap<?, ?> array, String sig) throws ConnectionLostException, TelbeToException
	{
		this(array, sig, "");
	}	
	/**
	 * The map must contain "entitytype", otherwise every field stays null. The eight parts are
	 * read in fixed order, with a missing key giving "".
	 */
	EntitySig(LinkedHashMap<?, ?> array, String sig, String path) throws ConnectionLostException, TelbeToException
	{
		ArrayList<String> arr = new ArrayList<String>();
		if ( array == null )
			return;
		if ( !array.containsKey("entitytype") )
			return;
		arr.add ( Functions.gv(array,"entitytype","").toString() );
		arr.add ( Functions.gv(array,"category","").toString() );
		arr.add ( Functions.gv(array,"description","").toString() );
		arr.add ( Functions.gv(array,"subclass","").toString() );
		arr.add ( Functions.gv(array,"majorrevision","").toString() );
		arr.add ( Functions.gv(array,"minorrevision","").toString() );
		arr.add ( Functions.gv(array,"connection","").toString() );
		arr.add ( Functions.gv(array,"build","").toString() );
		newES(arr, sig, path);
	}
	EntitySig(ArrayList<String> array, String sig, String path) throws ConnectionLostException, TelbeToException
	{
		newES(array, sig, path);
	}
	/**
	 * The list is escaped in place, so the caller's list changes and aDescriptor is that same
	 * list.
	 */
	void newES(ArrayList<String> array, String sig, String path ) throws ConnectionLostException, TelbeToException
	{
		if (array == null )
			return;
		cacheDB();
		this.path = path;
		this.sig = sig;
		this.aDescriptor = array;
		for (int i=0; i < array.size(); i++)
		{
			array.set(i, TelbeTo.escapeDescriptor(array.get(i)));
		}
		this.descriptor = Functions.implode(":",array);
		// Only trailing empty parts vanish and middle ones stay, so parts "a", "", "c", "" give
		// "a::c", assuming escaping leaves them unchanged.
		while ( this.descriptor.endsWith(":") )
			this.descriptor = Functions.substr(this.descriptor,0,-1);
		qdt = new QuantumDataTree (descriptor, null);
	}
	void cacheDB() throws ConnectionLostException, TelbeToException
	{
		if (Functions.is_null(cacheLink.get() ))
			cacheLink.set(TelbeTo.getCacheLink());
		cache = cacheLink.get();
		if (Functions.is_null(dbLink.get() ))
			dbLink.set(TelbeTo.getDBLink());
		db = dbLink.get();
		if (db == null )
			throw new ConnectionLostException("Lost connection to database");
	}
	void __wakeup() throws ConnectionLostException, TelbeToException
	{
		cacheDB();
	}
	ArrayList<String> __sleep()
	{
		LinkedHashMap<String,Object> ov = Reflection.get_object_vars(this);
		ov.remove("cache");
		ov.remove("db");
		return Functions.array_keys_string(ov);
	}
	void addQDT( QuantumDataTree qdt )
	{
		if (qdt == null )
			return;
		this.qdt.addQDT(qdt);
	}
	void setQDT( QuantumDataTree qdt )
	{
		if (qdt == null )
			return;
		this.qdt = qdt;
	}
	void addProperties(ArrayList<String> properties)
	{
		if (properties == null )
			return;
		qdt.addPackage(properties, 0, "RealTime");
	}
	void addProperty(String property)
	{
		if (Functions.isEmpty(property) )
			return;
		ArrayList<String> tmp = new ArrayList<String>();
		tmp.add( property );
		addProperties(tmp);
	}
	/**
	 * The first descriptor part is the entity type.
	 */
	String getEntityType()
	{
		if ( aDescriptor.size() == 0 )
			return "";
		return aDescriptor.get(0);
	}
	EntityCore getEntity() throws TelbeToException, ConnectionLostException
	{
		fillEntity();
		return this.entity;
	}
	long entityid() throws TelbeToException, ConnectionLostException
	{
		fillEntity();
		// A lookup that found no entity gives 0, the id of an entity not in the database.
		return entity == null ? 0 : entity.id();
	}
	/**
	 * A null descriptor installs a blank entity that then counts as resolved. A failed lookup
	 * leaves entity null, so each later call tries the lookup again.
	 */
	void fillEntity() throws TelbeToException, ConnectionLostException
	{
		if ( descriptor == null )
			this.entity = new EntityCore();
		if ( entity instanceof EntityCore )
			return;
		EntityCore entity = EntityCore.getEntityFromDescriptor(descriptor, true, true);
		if (entity != null ) 
		{
			this.entity = entity;
		}
	}
}
