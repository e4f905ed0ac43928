/*
 * Loads, matches and caches catalogue entities, each named by an entity type, a category and a
 * description and stored in the "entity" table, reached through a per-thread DBLink and Cache.
 * Entities are found by ID, by the hash of the lowercased type/category/description, by a
 * colon-separated descriptor, or by category and description with fuzzy fallbacks; a search that
 * finds nothing can yield an unsaved entity whose ID is 0. Containment rows and profile rows are
 * gathered per entity and filtered through isDescriptorCompatible, and getQDT merges the profiles
 * that match into one QuantumDataTree, weighted by how near their revisions are. With a single
 * data source, fetched rows, containment lists and some trees sit in static maps shared by all
 * threads under synchronized blocks. isMobile and uaImportance judge mobility from entity-type
 * lists and marker lists read from the database, and a thread needs its DB link, which cacheDB and
 * checkDB set up, before the lookups run.
 */
package com.telbeto.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances hold one entity's row fields plus the revision parts (subclass, majorrevision,
 * minorrevision, connection, build) that a descriptor or alias adds, while the static side holds
 * the shared row caches and the lookup entry points.
 */
@SuppressWarnings({"deprecation", "rawtypes", "unchecked"})
public class EntityCore{
	// Entity types read from the "NominativeEntityTypes" array by fillNET; used as the default
	// type filter in getDescriptions and getEntityFromCatDesc, and to choose exclusivity in
	// addEntity.
	static volatile ArrayList<String> nominativeEntityTypes=new ArrayList<String>();
	// Trees stored by cacheQDT under a serialized composite key; read and written only through
	// getCachedQDT and cacheQDT.
	static volatile DRLRUMap QDTs=new DRLRUMap(1000);
	// Fetched entity result sets, stored under both the hash and the ID as text, so a later lookup
	// by either one finds the same rows; used only when a single data source is active.
	static volatile DRLRUMap entities = new DRLRUMap(1000);
	// Profile result sets for getQDT, keyed by the md5 of the serialized where clause, so entities
	// with the same hash and owner filter share one fetch.
	static volatile DRLRUMap epRows= new DRLRUMap(1000);
	// Containment row lists keyed "entityid/level", for example "42/1", filled by
	// getContainsArray.
	static volatile DRLRUMap containedRows = new DRLRUMap(1000);
	// Per-thread link; a thread that has none gets one from TelbeTo through cacheDB or checkDB.
	public static ThreadLocal<DBLink> dbLink=new ThreadLocal<DBLink>();
	// Gates cache(): while false, no entity is written to the cache.
	public static boolean useCache=false;
	public static boolean eCache=false;
	
	// The thread's DB link as cacheDB found it; left out of the names __sleep returns and restored
	// by __wakeup.
	protected DBLink db;
	public static ThreadLocal<Cache> cacheLink=new ThreadLocal<Cache>();
	// The thread's cache link as cacheDB found it; also left out by __sleep.
	protected Cache cache;
	// Set by cache() and by getEntity when an entity is served from the cache; cache() with
	// overwrite false skips an entity already marked.
	boolean cached=false;
	// Zero means no stored row; getEntity, get and getEntityFromCatDesc read an ID of 0 as not
	// found.
	public long ID=0;
	public String hash="";
	public String category="";
	public String description="";
	String ts="";
	// Default status for a new entity, also set by addEntity; isMobile applies its entity-type
	// checks only while status is above zero.
	public int status=2;
	public String entitytype="";
	String catDescSearch="";
	String descSearch = "";
	// Picks the revision rule in isDescriptorCompatible: "discrete", "fallback", or prefix
	// matching for any other value.
	String revisionfallback="fallback";
	String postPart="";
	String prePart="";
	public int year;
	// 2 for nominative entity types and 0 for the rest, as addEntity sets it.
	int exclusivity=2;
	// Set to null by __destruct, after which fillProfiles returns an empty map instead of loading.
	LinkedHashMap<String, Object> profiles=new LinkedHashMap<String, Object>();
	// Set to true when a contained entity or merged profile row is owned by someone other than
	// SYSTEM.
	boolean isCustom=false;
	QuantumDataTree qdt;
	QuantumDataCollection qdc;
	ArrayList<String> profileChanges=new ArrayList<String>();
	// Data owner of the row; addEntity sets it to the current data owner.
	String owner="SYSTEM";
	@Deprecated
	String editable="";
	String error="";
	// Last alias error seen by getEntityFromHash, shared by all threads.
	static String ERROR="";
	String tablename="";
	LinkedHashMap<String, Object> linkedTables=new LinkedHashMap<String, Object>();
	LinkedHashMap<String, Object> tables=new LinkedHashMap<String, Object>();
	public String majorrevision="";
	public String minorrevision="";
	String subclass="";
	public String connection="";
	public String build="";
	int currentTrust=0;
	// Null until getContains first builds it; from then on getContains returns this list.
	ArrayList<Object> contains=null;
	EntitySigCollection esc;
	LinkedHashMap<String, Object> orgs=new LinkedHashMap<String, Object>();
	LinkedHashMap<String, Object> aliases=new LinkedHashMap<String, Object>();
	EntityAliasCore alias;
	Object ees=new LinkedHashMap<String, Object>();
	String pk="";
	LinkedHashMap<String, Object> canned=new LinkedHashMap<String, Object>();
	LinkedHashMap<String, Object> fieldList=new LinkedHashMap<String, Object>();
	static String table="entity";
	static String staticTable="entity_data";
	static int cache_timeout=600;
	// Column names of the entity table; each constructor turns the list into fieldList.
	static volatile ArrayList<String> fields=new ArrayList<String>(Arrays.asList("ID","hash","category","description","status","entitytype","owner","revisionfallback","descSearch","catDescSearch","postPart","prePart","year","exclusivity","ts"));
	// Maps the link name "contains" to the entity_contains table read by getContainsArray; each
	// instance copies it into linkedTables.
	static ConcurrentHashMap<String,Object> LINKED_TABLES=new ConcurrentHashMap<String,Object>(){
		private static final long serialVersionUID = 1L;
		{
			put("contains", "entity_contains");
		}
	};
	
	static {
		// Runs once, on the thread that first loads the class, so only that thread's links are set
		// here; every failure is swallowed so the class still loads without links.
		try{
			TelbeTo.checkPoint("Static entity code");
			TelbeTo.registerClass("EntityCore");
			try{
				if(Functions.is_null(cacheLink.get())){
					cacheLink.set(TelbeTo.getCacheLink());
				}
				if(Functions.is_null(dbLink.get())){
					dbLink.set(TelbeTo.getDBLink());
				}
			}
			catch(ConnectionLostException cle){
			}
		}
		catch(Exception e){
		}
		// Loads the nominative types; if no DB link exists the list stays empty and cacheDB tries
		// again on each construction.
		try{
			fillNET();
		}
		catch(TelbeToException dre){
			
		}
		catch(ConnectionLostException cle){
			
		}
		}
	static String PK="ID";
	
	// Drops the tree and the profile map; fillProfiles then returns an empty map rather than
	// reloading.
	void __destruct(){
		qdt=null;
		profiles=null;
		}
	
	// Builds an empty entity with only the table metadata set; cacheDB throws
	// ConnectionLostException when this thread cannot get a DB link.
	public EntityCore() throws TelbeToException,ConnectionLostException{
		cacheDB();
		tablename=table;
		fieldList=Functions.arr2hm(fields);
		linkedTables=new LinkedHashMap<String, Object>();
		linkedTables.putAll(LINKED_TABLES);
		pk=PK;
	}
	public EntityCore(long ID) throws TelbeToException,ConnectionLostException{
		this(ID,"");
	}
	EntityCore(String hash) throws TelbeToException,ConnectionLostException{
		this(0,hash);
	}
	
	// Loads one row by hash, or by ID when the hash is empty, so a valid hash wins when both are
	// given. With neither, the object keeps its field defaults and ID 0. When no row matches,
	// error is set and the fields keep their defaults, which getEntityFromHash checks before
	// trying an alias.
	EntityCore(long ID,String hash) throws TelbeToException,ConnectionLostException{
		cacheDB();
		// A hash of any length other than 32 is dropped, so the lookup falls back to the ID.
		if(!Functions.isEmpty(hash)&&hash.length()!=32){
			hash="";
		}
		tablename=table;
		fieldList=Functions.arr2hm(fields);
		linkedTables=new LinkedHashMap<String, Object>();
		linkedTables.putAll(LINKED_TABLES);
		pk=PK;
		TelbeTo.checkPoint("Fields: "+fields.toString());
		LinkedHashMap<String, Object> where=new LinkedHashMap<String, Object>();
		LinkedHashMap<String, Object> data=new LinkedHashMap<String, Object>();
		if(!Functions.isEmpty(hash)){
			where.put("hash",hash);
		}
		else{
			if(ID>0){
				where.put(pk,ID);
				}
			else{
				TelbeTo.checkPoint("No category, description or entitytype supplied");
				return;
			}
		}
		// Key into the shared entities map: the hash, or else the ID as text, such as "42".
		String key=hash;
		if(Functions.isEmpty(hash)){
			key=String.valueOf(ID);
		}
		
		LinkedHashMap<String,Object> entity=null;
		// With a single data source, rows are shared across threads through the entities map;
		// otherwise each construction queries the database.
		boolean sds=TelbeTo.getSingleDataSource();
		boolean fromCache=false;
		if(sds){
			// A read reorders the LRU map, so it takes the lock too.
			synchronized(entities){
				if(!Functions.isEmpty(key)&&entities.containsKey(key)){
					entity=(LinkedHashMap<String,Object>) entities.get(key);
					fromCache=true;
				}
			}
				// The second check under the lock covers another thread storing the key between
				// the two blocks; the fetch runs while the lock is held, so these fetches happen
				// one at a time.
				if(entity==null){
					synchronized(entities){
						if(entities.containsKey(key)){
							entity=(LinkedHashMap<String,Object>) entities.get(key);
							fromCache=true;
						}
						else{
							entity=db.simpleFetch(tablename,DBLink.allFields,where);
						}
					}
				}
			}
			else{
				entity=db.simpleFetch(tablename,DBLink.allFields,where);
			}
			// Null means the query failed, unlike an empty map, which means no row matched.
			if(entity==null){
				throw new TelbeToException("SQL Error!"+db.sql_error(),null);
			}
			if(entity.size()==0){
				error="Non existent handset and no data";
				TelbeTo.checkPoint("Non-existent handset and no data...");
				return;
			}
			// simpleFetch returns rows keyed by an index, and only the first row is used.
			data=(LinkedHashMap<String,Object>) Functions.get_first_value(entity);
			data.size();
			// A fresh result is stored under the hash and the ID read from the row, not under the
			// lookup key, so a row fetched by ID is later found by its hash too.
			if(sds&&!fromCache){
				synchronized(entities){
					if(data.containsKey("hash")){
						Object hashObj=data.get("hash");
						if(hashObj!=null){
							if(!entities.containsKey(hashObj.toString()))
							entities.add(hashObj.toString(), entity);
						}
					}
					if(data.containsKey("ID")){
						Object idObj=data.get("ID");
						if(idObj!=null){
							if(!entities.containsKey(idObj.toString()))
							entities.add(idObj.toString(), entity);
						}
					}
				}
			}
			
			// The search strings are rebuilt from category and description rather than taken from
			// the row.
			fill(data);
			generateSearchStrings();
		}
	// Copies only the keys present in the row and leaves other fields as they were; a year, status
	// or exclusivity that does not parse as an integer also keeps its previous value.
	void fill(LinkedHashMap<String,Object> data){
		if(data==null){
			return;
		}
		if(data.containsKey("ID")){
			ID=Functions.gvLong(data,"ID",0l);
		}
		if(data.containsKey("hash")){
			hash=Functions.gvString(data,"hash");
		}
		if(data.containsKey("category")){
			category=Functions.gvString(data,"category");
		}
		if(data.containsKey("description")){
			description=Functions.gvString(data,"description");
		}
		if(data.containsKey("entitytype")){
			entitytype=Functions.gvString(data,"entitytype");
		}
		if(data.containsKey("owner")){
			owner=Functions.gvString(data,"owner");
		}
		if(data.containsKey("revisionfallback")){
			revisionfallback=Functions.gvString(data,"revisionfallback");
		}
		if(data.containsKey("descSearch")){
			descSearch=Functions.gvString(data,"descSearch");
		}
		if(data.containsKey("catDescSearch")){
			catDescSearch=Functions.gvString(data,"catDescSearch");
		}
		if(data.containsKey("postPart")){
			postPart=Functions.gvString(data,"postPart");
		}
		if(data.containsKey("prePart")){
			prePart=Functions.gvString(data,"prePart");
		}
		if(data.containsKey("year")){
			try{
				this.year=Functions.parseInt(Functions.gvString(data,"year"));
			}
			catch(NumberFormatException nfe){
				
			}
		}
		if(data.containsKey("status")){
			try{
				this.status=Functions.parseInt(Functions.gvString(data,"status"));
			}
			catch(NumberFormatException nfe){
				
			}
		}
		if(data.containsKey("exclusivity")){
			try{
				this.exclusivity=Functions.parseInt(Functions.gvString(data,"exclusivity"));
			}
			catch(NumberFormatException nfe){
				
			}
		}
		if(data.containsKey("ts")){
			ts=Functions.gvString(data,"ts");
		}
	}
	
	ArrayList<Object> getContains() throws TelbeToException,ConnectionLostException{
		return getContains(999);
	}
	// Builds the entities this one contains, grouped by containment level and flattened in level
	// order, with levels above maxLevel left out. A row counts only if its container is this
	// entity and this entity fits the row's entitydescriptor, or the container was already placed
	// and fits it. The first call's list is kept in contains and returned by later calls.
	ArrayList<Object> getContains(int maxLevel) throws TelbeToException,ConnectionLostException{
		if(this.contains!=null){
			return this.contains;
		}
		LinkedHashMap<String, Object> output=new LinkedHashMap<String, Object>();
		LinkedHashMap<String, Object> entityIndex=new LinkedHashMap<String, Object>();
		ArrayList<Object> array=getContainsArray(ID,1);
		if(array==null){
			return null;
		}
		for(Object containsArrayObj:array){
			LinkedHashMap<String, Object> containsArray=(LinkedHashMap<String, Object>)containsArrayObj;
			if(containsArray==null) continue;
			
			long entityid=0l;
			String strEntityID="";
			// Rows whose entityid is missing or not a number are skipped.
			try{
				strEntityID=(String) containsArray.get("entityid");
				entityid=Long.valueOf(strEntityID);
			}
			catch(Exception e){
				continue;
			}
			String entityDescriptor=(String) containsArray.get("entitydescriptor");
			// With no stored container descriptor, the container is loaded to build one, which
			// costs a fetch for that row.
			if(Functions.isEmpty(entityDescriptor)){
				EntityCore entity=get(entityid);
				if(entity==null){
					continue;
				}
				entityDescriptor=entity.descriptor();
			}
			// A row whose container is this entity applies only if this entity's revision parts
			// suit the descriptor recorded for the container.
			if(entityid==id()){
				if(!isDescriptorCompatible(entityDescriptor)){
					continue;
				}
			}
			else{
				// For a deeper row the container is checked only once it has been placed at some
				// level; a container not yet seen lets the row through.
				if(entityIndex.containsKey(strEntityID)){
					String levelKey=(String) entityIndex.get(strEntityID);
					LinkedHashMap<String, Object> outputLevel=(LinkedHashMap<String, Object>) output.get(levelKey);
					EntityCore tmpEntity=(EntityCore)outputLevel.get(strEntityID);
					if(tmpEntity==null || !tmpEntity.isDescriptorCompatible(entityDescriptor)){
						continue;
					}
				}
			}
			
			String descriptor=(String) containsArray.get("containsdescriptor");
			EntityCore contains;
			// A row with a contained descriptor is resolved without adding and without fuzzy
			// matching, so an unknown descriptor drops the row; otherwise the entity is found by
			// hash and given the row's subclass and majorrevision.
			if(!Functions.isEmpty(descriptor)){
				contains=getEntityFromDescriptor(descriptor,false,false);
				if(contains==null){
					continue;
				}
			}
			else{
				String containshash=(String) containsArray.get("containshash");
				String subclass=Functions.gvString(containsArray,"subclass","");
				String majorrevision=Functions.gvString(containsArray,"majorrevision");
				contains=get(containshash);
				if(contains==null){
					continue;
				}
				contains.subclass=subclass;
				contains.majorrevision=majorrevision;
			}
			// An entity carrying a load error, such as no matching row, is not listed.
			if(!Functions.isEmpty(contains.error)){
				continue;
			}
			// A row owned by anyone but SYSTEM marks the contained entity as custom, and that flag
			// carries over to this entity.
			contains.isCustom=(!Functions.gvString(containsArray,"owner","SYSTEM").equals("SYSTEM"));
			if(contains.isCustom&&!isCustom){
				isCustom=true;
			}
			String levelStr=containsArray.get("level").toString();
			if(!output.containsKey(levelStr)){
				output.put(levelStr, new LinkedHashMap<String, Object>());
			}
			LinkedHashMap<String, Object> outputLevel=(LinkedHashMap<String, Object>) output.get(levelStr);
			String containsID=String.valueOf(contains.id());
			// Within one level the first row seen for an entity ID wins and later rows for it are
			// ignored.
			if(!outputLevel.containsKey(containsID)){
				outputLevel.put(containsID, contains);
				entityIndex.put(containsID, levelStr);
			}
		}
		Functions.ksort(output);
		ArrayList<Object> flattened=new ArrayList<Object>();
		for(Map.Entry<String,Object> entry:output.entrySet()){
			LinkedHashMap<String, Object> entityArray=(LinkedHashMap<String, Object>) entry.getValue();
			String levelStr=entry.getKey();
			// A level key that does not parse counts as 999, which the default maxLevel of 999
			// still keeps.
			int levelInt=999;
			try{
				levelInt=Functions.parseInt(levelStr);
			}
			catch(NumberFormatException nfe){
				
			}
			if(levelInt>maxLevel||entityArray==null) continue;
			flattened.addAll(Functions.array_values(entityArray));
		}
		this.contains=flattened;
		return this.contains;
	}
	
	static ArrayList<Object> getContainsArray(long entityid) throws TelbeToException,ConnectionLostException{
		return getContainsArray(entityid,1);
	}
	// Returns the containment rows of entityid, each followed by the rows of the entity it
	// contains, depth first, with every row tagged by its level as text. If entity 5 contains 7
	// and 7 contains 9, the list is the 5-to-7 row at level "1" and then the 7-to-9 row at level
	// "2". Past level 10 the recursion returns an empty list.
	static ArrayList<Object> getContainsArray(long entityid,int level) throws TelbeToException,ConnectionLostException{
		if(level>10){
			return new ArrayList<Object>();
		}
		ArrayList<Object> output=null;
		String key=String.valueOf(entityid)+"/"+String.valueOf(level);
		synchronized(containedRows){
			if(containedRows.containsKey(key)){
				output=(ArrayList<Object>) containedRows.get(key);
			}
		}
		if(output!=null){
			return output;
		}
		boolean sds=TelbeTo.getSingleDataSource();
		DBLink dbl=dbLink.get();
		if(dbl==null){
			throw new ConnectionLostException("Contains lost connection to database");
		}
		// In this branch the rows are fetched on every call and the list is not put into
		// containedRows.
		if(!sds){
			TelbeTo.setDataMode("SystemUser");
			LinkedHashMap<String, Object> where=new LinkedHashMap<String, Object>();
			where.put("entityid", String.valueOf(entityid));
			where.put("valid","1");
			LinkedHashMap<String, Object> tmp=new LinkedHashMap<String, Object>();
			// Rows where an entity contains itself are left out, so such a row cannot recurse into
			// itself; longer cycles stop at the level cap.
			tmp.put("op", "<>");
			tmp.put("value", String.valueOf(entityid));
			where.put("contains",tmp);
			where=TelbeTo.addOwner(where);
			LinkedHashMap<String,Object> orderBy=new LinkedHashMap<String, Object>();
			// Higher trust comes first, then containsdescriptor in descending order, which fixes
			// which duplicate getContains keeps.
			orderBy.put("trust", "DESC");
			orderBy.put("containsdescriptor", "DESC");
			output=new ArrayList<Object>();
			LinkedHashMap<String, Object> rows=dbl.simpleFetch(LINKED_TABLES.get("contains"), DBLink.allFields,where, orderBy);
			for(Map.Entry<String,Object> entry:rows.entrySet()){
				LinkedHashMap<String, Object> array=(LinkedHashMap<String, Object>) entry.getValue();
				array.put("level",String.valueOf(level));
				// The contained entity becomes the parent for the next level, reusing entityid for
				// it.
				entityid=Long.parseLong(array.get("contains").toString());
				output.add(array);
				ArrayList<Object> childRows=getContainsArray(entityid,level+1);
				output.addAll(childRows);
			}
			return output;
		}
		else{
			// The whole recursive build holds the containedRows lock; Java monitors are reentrant,
			// so the nested calls on this thread take it again without blocking, while other
			// threads wait until the tree is built.
			synchronized(containedRows){
				if(!containedRows.containsKey(key)){
					TelbeTo.setDataMode("SystemUser");
					LinkedHashMap<String, Object> where=new LinkedHashMap<String, Object>();
					where.put("entityid", String.valueOf(entityid));
					where.put("valid","1");
					Map<String,Object> tmp=new LinkedHashMap<String, Object>();
					tmp.put("op", "<>");
					tmp.put("value", String.valueOf(entityid));
					where.put("contains",tmp);
					where=TelbeTo.addOwner(where);
					LinkedHashMap<String,Object> orderBy=new LinkedHashMap<String, Object>();
					orderBy.put("trust", "DESC");
					orderBy.put("containsdescriptor", "DESC");
					// This branch also sorts by majorrevision, so for equal trust and descriptor
					// the higher revision text comes first.
					orderBy.put("majorrevision", "DESC");
					output=new ArrayList<Object>();
					LinkedHashMap<String, Object> rows=dbl.simpleFetch(LINKED_TABLES.get("contains"), DBLink.allFields,where, orderBy);
					for(Map.Entry<String,Object> entry:rows.entrySet()){
						LinkedHashMap<String, Object> array=(LinkedHashMap<String, Object>) entry.getValue();
						array.put("level",String.valueOf(level));
						entityid=Long.parseLong(array.get("contains").toString());
						output.add(array);
						ArrayList<Object> childRows=getContainsArray(entityid,level+1);
						output.addAll(childRows);
					}
					// Each level's list is stored under its own key, so a later call for a child
					// entity at that same level reuses it.
					containedRows.put(key,output);
				}
				else{
					output=(ArrayList<Object>) containedRows.get(key);
				}
			}
			return output;
		}
		}
	// Builds
	// "entitytype:category:description:subclass:majorrevision:minorrevision:connection:build" with
	// each part escaped, then strips trailing colons so empty trailing parts vanish while empty
	// middle parts keep their colon. Type "OS", category "Cat", description "Desc", majorrevision
	// "2" and no other parts give "OS:Cat:Desc::2", provided escaping leaves those values
	// unchanged.
	public String descriptor(){
		String entitytype=TelbeTo.escapeDescriptor(this.entitytype);
		String category=TelbeTo.escapeDescriptor(this.category);
		String description=TelbeTo.escapeDescriptor(this.description);
		String descriptor=entitytype+":"+category+":"+description;
		String subclass=TelbeTo.escapeDescriptor(this.subclass);
		String majorRevision=TelbeTo.escapeDescriptor(this.majorrevision);
		String minorRevision=TelbeTo.escapeDescriptor(this.minorrevision);
		String connection=TelbeTo.escapeDescriptor(this.connection);
		String build=TelbeTo.escapeDescriptor(this.build);
		descriptor+=":"+subclass+":"+majorRevision+":"+minorRevision+":"+connection+":"+build;
		while(descriptor.endsWith(":")){
			descriptor=Functions.substr(descriptor,0,-1);
		}
		return descriptor;	
	}
	public String hash(){
		return this.hash;
	}
	// Rebuilds the hash from type, category and description and calls fixHash when it differs from
	// the stored one.
	void checkHash() throws TelbeToException{
		String testHash=makeHash(entitytype,category,description);
		if(!testHash.equals(hash)){
			fixHash();
		}
	}
	Object fixHash(){ // TODO Implement fixHash function
		return null;
	}
	long id(){
		return this.ID;
	}
	boolean setid(long value){
		try{
			this.ID=value;
			return true;
		}
		catch(Throwable t){
			return false;
		}
	}
	// The stored timestamp text turned into a number by strtotime.
	long ts(){
		return Functions.strtotime(this.ts);
	}
	// Unlike descriptor, joins all eight parts unescaped and keeps trailing colons, so the result
	// always has seven separators. For a Developer Platform entity in the category named here
	// whose description starts with "Series", majorrevision "3.2" becomes "3" plus "ed_" plus
	// "fp2" from its third character, giving "3ed_fp2" with the minor revision cleared; a revision
	// ending in "le" in any case uses "le" in place of "fp2".
	public String toString(){
		ArrayList<String> retArray=new ArrayList<String>();
		String majorRevision=majorrevision;
		String minorRevision=minorrevision;
		String subclass=this.subclass;
		String connection=this.connection;
		String build=this.build;
		if(this.entitytype.equals("Developer Platform")){
			if(this.category.equals("Nokia")&&this.description.startsWith("Series")){
				String dp=Functions.substr(majorRevision,0,1);
				String fp="fp"+Functions.substr(majorRevision,2,1);
				if(Functions.substr(majorRevision,-2).toLowerCase().equals("le")){
					fp="le";
				}
				if(!Functions.isEmpty(dp)){
					majorRevision=dp+"ed_"+fp;
					minorRevision="";
				}
			}
		}
		retArray.add((entitytype));
		retArray.add((category));
		retArray.add((description));
		retArray.add((subclass));
		retArray.add((majorRevision));
		retArray.add((minorRevision));
		retArray.add((connection));
		retArray.add((build));
		return Functions.implode(":", retArray);
	}
	public static EntityCore getEntityFromDescriptor(String descriptor) throws TelbeToException,ConnectionLostException{
		return getEntityFromDescriptor(descriptor,true,true);
	}
	static EntityCore getEntityFromDescriptor(String descriptor,boolean allowAdd) throws TelbeToException,ConnectionLostException{
		return getEntityFromDescriptor(descriptor,allowAdd,true);
	}
	// Parses the descriptor, cleans its description, finds the entity by category and description,
	// then copies the descriptor's revision parts onto it. When getEntityFromCatDesc returns null,
	// allowAdd gives an unsaved entity with ID 0 from addEntity; without it the error is set and
	// null returned. fuzzy is passed on as the heuristics flag.
	static EntityCore getEntityFromDescriptor(String descriptor,boolean allowAdd,boolean fuzzy) throws TelbeToException,ConnectionLostException{
		if(Functions.isEmpty(descriptor)){
			return null;
		}
		LinkedHashMap<String, String> parse=parseEntityDescriptor(descriptor);
		String et=(String) Functions.gv(parse, "entitytype");
		String cat=(String) Functions.gv(parse, "category");
		String desc=(String) Functions.gv(parse, "description");
		String majorrevision=(String) Functions.gv(parse, "majorrevision");
		String minorrevision=(String) Functions.gv(parse, "minorrevision");
		// Tries once to set up this thread's links before giving up with ConnectionLostException.
		DBLink dbl=dbLink.get();
		if(dbl==null){
			checkDB();
			dbl=dbLink.get();
			if(dbl==null){
				throw new ConnectionLostException("Connection to DB Lost");
			}
		}
		// The major revision goes through the "invalidrev" filter held by the DB link before it is
		// trimmed.
		majorrevision=dbl.arrayFilter("invalidrev", majorrevision);
		majorrevision=majorrevision.trim();
		desc=desc.trim();
		// One leading "-" or "_" is removed from the description.
		if(desc.startsWith("-")||desc.startsWith("_")){
			desc=Functions.substr(desc,1);
		}
		// A closing bracket with no opening one keeps only the text before the first ")": "Foo)
		// bar" becomes "Foo", and ") bar" returns null.
		if(desc.contains(")") && !desc.contains("(")){
			// No opening bracket
			String test=Functions.explode(")",desc).get(0);
			if (Functions.isEmpty(test)) {
				return null;
			}
			desc=test.trim();
		}
		desc=desc.trim();
		// Underscores become spaces, so "Foo_Bar" is looked up as "Foo Bar".
		desc=Functions.str_replace("_"," ",desc);
		EntityCore entity=getEntityFromCatDesc(cat,desc,et,fuzzy);
		if(allowAdd&&entity==null){
			String hash=makeHash(et,cat,desc);
			entity=addEntity(et,cat,desc,hash);
		}
		else if (entity==null) {
			TelbeTo.setError("Entity doesn't exist");
			return null;
		}
		// The descriptor's revision parts overwrite what the lookup set, including a majorrevision
		// and subclass an alias supplied.
		if(entity!=null){
			entity.majorrevision=majorrevision;
			entity.subclass=Functions.gv(parse, "subclass","").toString();
			entity.minorrevision=minorrevision;
			entity.build=Functions.gv(parse, "build","").toString();
			entity.connection=Functions.gv(parse, "connection","").toString();
		}
		return entity;
	}
	LinkedHashMap<String, Object> toArray(){
		return Functions.objectToArray(this);
	}
	// Rebuilds the four search fields from category and description; the constructor calls it
	// after every fill.
	public void generateSearchStrings(){
		String cleanCat=Functions.nn(category);
		String cleanDesc=Functions.nn(description);
		catDescSearch=Functions.punctClean(cleanCat+cleanDesc);
		descSearch=Functions.punctClean(cleanDesc);
		postPart=postPart(cleanDesc);
		prePart=prePart(cleanDesc);
	}
	// Returns the last piece of the description split on "-", failing that split on spaces, or ""
	// when neither splits it: "Foo-Bar Baz" gives "Bar Baz", "Foo Bar" gives "Bar" and "Foo" gives
	// "".
	public static String postPart(String description){
		if(description==null){
			return "";
		}
		ArrayList<String> tmp=Functions.explode("-", description);
		if(tmp.size()>1){
			return tmp.get(tmp.size()-1);
		}
		tmp=Functions.explode(" ",description);
		if(tmp.size()>1){
			return tmp.get(tmp.size()-1);
		}
		return "";
	}
	// Mirror of postPart returning the first piece: "Foo-Bar Baz" gives "Foo", "Foo Bar" gives
	// "Foo" and "Foo" gives "".
	public static String prePart(String description){
		if(description==null){
			return "";
		}
		ArrayList<String> tmp=Functions.explode("-", description);
		if(tmp.size()>1){
			return tmp.get(0);
		}
		tmp=Functions.explode(" ",description);
		if(tmp.size()>1){
			return tmp.get(0);
		}
		return "";
	}
	boolean commit(){ // TODO Add commit data to db
		return true;
	}
	// Readable summary such as "Device:Cat:Desc (status: 1)"; not the same as the descriptor.
	String description(){
		return entitytype+":"+category+":"+description+" (status: "+status+")";
	}
	boolean isDescriptorCompatible(String descriptor) throws TelbeToException{
		if(descriptor==null)return false;
		return isDescriptorCompatible(descriptor,false);
	}
	// Parses the descriptor string into named parts and checks those.
	boolean isDescriptorCompatible(String descriptor,boolean strict) throws TelbeToException{
		if(descriptor==null)return false;
		LinkedHashMap<String, String> ed=parseEntityDescriptor(descriptor);
		return isDescriptorCompatible(ed,strict);
	}
	boolean isDescriptorCompatible(LinkedHashMap<String,String> descriptor){
		if(descriptor==null)return false;
		return isDescriptorCompatible(descriptor,false);
	}
	// Decides whether a descriptor's parts suit this entity. Type, category and description must
	// match exactly. A subclass on one side must be matched on the other, except that when this
	// entity has one, a descriptor without it still passes if its majorrevision is empty, "1.0" or
	// contains "100". The major revisions are then compared by the rule revisionfallback picks.
	boolean isDescriptorCompatible(LinkedHashMap<String,String> ed,boolean strict){
		if(ed==null){
			return false;
		}
		if(!Functions.nn(ed.get("entitytype")).equals(entitytype)){
			return false;
		}
		if(!Functions.nn(ed.get("category")).equals(category)){
			return false;
		}
		if(!Functions.nn(ed.get("description")).equals(description)){
			return false;
		}
		String subclass=Functions.nn(ed.get("subclass"));
		String majorrevision=Functions.nn(ed.get("majorrevision"));
		String build=Functions.nn(ed.get("build"));
		String minorrevision=Functions.nn(ed.get("minorrevision"));
		if(strict){
			if(!Functions.isEmpty(this.minorrevision)){
				if(minorrevision.compareTo(this.minorrevision)>1){
					return false;
				}
			}
		}
		if(Functions.isEmpty(this.subclass)){
			if(!Functions.isEmpty(subclass)){
				return false;
			}
		}
		else{
			if((!Functions.isEmpty(subclass)&&!this.subclass.equals(subclass)) || (Functions.isEmpty(subclass) && !Functions.isEmpty(majorrevision) && !majorrevision.equals("1.0")&&!majorrevision.contains("100"))){
				return false;
			}
		}
		// With no build here, a descriptor carrying one is rejected; with a build here, a
		// descriptor with none passes and a different one fails.
		if(Functions.isEmpty(this.build)){
			if(!Functions.isEmpty(build)){
				return false;
			}
		}
		else{
			if(!Functions.isEmpty(build)&&!this.build.equals(build)){
				return false;
			}
		}
		// Initially, its not included
		boolean include=false;
		// From here the entity's major revision is compared with the descriptor's; both empty or
		// both equal means compatible at once.
		String tmr=this.majorrevision;
		String pmr=majorrevision;
		boolean isEntityEmpty=Functions.isEmpty(tmr);
		boolean isProfileEmpty=Functions.isEmpty(pmr);
		if(isProfileEmpty&isEntityEmpty){

			// There is no revision requirement, so we have it
			return true;
		}
		if(tmr.equals(pmr)){
			return true;
		}
		// When both contain a dot, dpAlign replaces both values before the rules below run.
		int tpos=Functions.strpos(tmr, ".");
		int ppos=Functions.strpos(pmr, ".");
		if(tpos>-1&&ppos>-1){
			ArrayList<String> dpa=Functions.dpAlign(tmr,pmr);
			tmr=dpa.get(0);
			pmr=dpa.get(1);
		}
		// In "fallback" mode the descriptor passes when its revision is empty, when the entity's
		// starts with it, when as a number it is at most the entity's, or when it starts with the
		// entity's revision and a dot. Entity "3" with descriptor "2.5" passes since 2.5 <= 3;
		// entity "2" with descriptor "3" fails.
		switch(revisionfallback){
			case "discrete":
				// Differing discrete revisions are never included
				break;
			case "fallback":
				if(isProfileEmpty){
					include=true;
				}
				if(!include){
if(Functions.strpos(tmr,pmr)==0){
					include=true;
}
				}
				boolean isProfileNumeric=Functions.isNumeric(pmr);
				boolean isEntityNumeric=Functions.isNumeric(tmr);
				Double pmrNumeric=null;
				Double tmrNumeric=null;
				ArrayList<String> tmp=new ArrayList<String>();
				// A number is formed from the first dot-separated piece and the rest joined
				// without dots, so "1.2.3" reads as 1.23 and ".5" as 0.5; a parse failure leaves
				// the value null and skips the numeric test.
				try{
					if(isProfileNumeric){
						tmp=Functions.explode(".", pmr);
						if(Functions.isEmpty(tmp.get(0))){
							tmp.set(0,"0");  
						}
						String tmpPMR=(String) Functions.array_shift(tmp);
						if(tmp.size()>0){
							tmpPMR=tmpPMR+"."+Functions.implode("",tmp);
							}
						pmrNumeric=Double.parseDouble(tmpPMR);
					}
					if(isEntityNumeric){
						tmp=Functions.explode(".", tmr);
						if(Functions.isEmpty(tmp.get(0))){
							tmp.set(0,"0");  
						}
						String tmpTMR=(String) Functions.array_shift(tmp);
						if(tmp.size()>0){
							tmpTMR=tmpTMR+"."+Functions.implode("",tmp);
							}
						tmrNumeric=Double.parseDouble(tmpTMR);
					}
				} catch(Exception e){
				}
				// An entity with no revision rejects a numeric descriptor revision, overriding any
				// earlier result.
				if(isEntityEmpty&&isProfileNumeric){
					include=false;
				}
				else if(tmrNumeric!=null&&pmrNumeric!=null&&pmrNumeric<=tmrNumeric){
					include=true;
				}
				else if(Functions.stripos(pmr, tmr+".")==0){
					include=true;
				}
				else if(tmr.equals(pmr)){
					include=true;
				}
			break;
			// Any other revisionfallback value accepts an empty descriptor revision, rejects when
			// only the entity's is empty, and otherwise needs the entity's revision to start with
			// the descriptor's.
			default:if(isProfileEmpty){
				include=true;
			}
			else if(isEntityEmpty){
				include=false;
			}
			else{
				if(Functions.strpos(tmr, pmr)==0){
					include=true;
				}
			}
			break;
		}
		return include;
	}
	
	// Uses the last detection's entities, when there are any, as the contained entities.
	public boolean isMobile() throws TelbeToException, ConnectionLostException{
//		Get detected entities if possible
		ArrayList<EntityCore> contains = new ArrayList<EntityCore>();
		EntitySigCollection esc=TelbeTo.getLastDetection();
		if(esc!=null){
			if(esc.entities!=null){
				contains=esc.entities;
			}
		}
		return isMobile(contains);
	}
	
	// Decides whether this entity counts as mobile. For a non-UserAgent entity with positive
	// status outside the Generic category, the last request's UA replaces the description, and
	// unless the UA holds a disqualifier token the entity type can decide: types containing
	// "Mobile" or "Handheld", or in the mobile list, give true and types in the non-mobile list
	// give false. Anything left undecided is scored by uaImportance, and a positive score means
	// mobile.
	public boolean isMobile(ArrayList<EntityCore> contains) throws TelbeToException, ConnectionLostException{
		if(contains==null){
			contains=new ArrayList<EntityCore>();
		}
		String ua=description;
		if(!entitytype.equals("UserAgent")&&status>0&&!category.equals("Generic")){
			HTTPHeadersCore headers=TelbeTo.getLastHeaders();
			if(headers!=null){
				ua=headers.ua;
			}
			boolean checkTypes=true;
			DBLink dbl=dbLink.get();
			if(!Functions.isEmpty(ua)){
				if(dbl==null){
					//TODO Should we fall back in this case if ua looks suitable
					throw new ConnectionLostException("Entity lost connection at isMobile");
				}
				// One disqualifier token found in the UA skips all the entity-type checks and
				// leads straight to scoring.
				ArrayList<String> md=dbl.getArrayListString("MobileDisqualifiers");
				if(!Functions.isEmpty(md)) {
					for(String token:md){
						if(Functions.isEmpty(token)){
							continue;
						}
						if(Functions.strpos(ua,token)>-1){
							checkTypes=false;
							break;
						}
					}
				}
			}
			if(checkTypes){
				if(Functions.stripos(entitytype, "Mobile")>-1){
					return true;
				}
				if(Functions.stripos(entitytype, "Handheld")>-1){
					return true;
				}
				ArrayList<String> mobileETs=null;
				ArrayList<String> nonMobileETs=null;
				// A list from the database replaces the built-in default only when it is
				// non-empty.
				mobileETs=dbl.getArrayListString("MobileEntityTypes");
				if(Functions.isEmpty(mobileETs)){
					mobileETs=new ArrayList<String>();
					mobileETs.addAll(Arrays.asList("Device","Tablet","e-Reader","Reader","PDA","Hardware Platform","Wristwatch"));
				}
				if(mobileETs.contains(entitytype)){
					return true;
				}
				// Negative indicators
				nonMobileETs=dbl.getArrayListString("NonMobileEntityTypes");
				if(Functions.isEmpty(nonMobileETs)){
					nonMobileETs=new ArrayList<String>();
					nonMobileETs.addAll( Arrays.asList("BDP","Smart TV","SmartTV","Desktop","Netbook","STB","Set-Top Box","Games Console","Laptop","Bot","Emulator","RSS","Application","ProgLang","Programming Language"));
				}
				if(nonMobileETs.contains(entitytype)){
					return false;
				}
			}
			if(Functions.isEmpty(ua)){
				return false;
			}
		}
		// The last detection's entities replace the list passed in whenever that detection has
		// any.
		EntitySigCollection esc=TelbeTo.getLastDetection();
		if(esc!=null){
			if(esc.entities!=null){
				contains=esc.entities;
			}
		}
		// With no entities at all, the UA is detected afresh as an HTTP_USER_AGENT header.
		if(Functions.isEmpty(contains)){
			EntitySigCollection detection=Sig.detect(ua,"HTTP_USER_AGENT");
			contains=detection.entities;
		}
		double uaImportance=EntityCore.uaImportance(ua,contains);
		if(uaImportance>0){
			return true;
		}
		return false;
	}
	
	LinkedHashMap<String, Object> getAKAs() throws TelbeToException, ConnectionLostException{
		return getAKAs(true,true);
	}
	
	LinkedHashMap<String, Object> getAKAs(boolean system) throws TelbeToException, ConnectionLostException{
		return getAKAs(system,true);
	}
	
	// Maps each alias ID to that alias's "category description". Statuses 1 and 2 are always read
	// and 0 joins them above access level 8; a null alias collection gives null.
	LinkedHashMap<String, Object> getAKAs(boolean system,boolean user) throws TelbeToException, ConnectionLostException{
		LinkedHashMap<String, Object> akas=new LinkedHashMap<String, Object>();
		ArrayList<String> status=new ArrayList<String>();
		status.add("1");
		status.add("2");
		if (TelbeTo.getAccessLevel() > 8) {
			status.add("0");
		}
		ArrayList<EntityAliasCore> eas=EntityAliasCore.getAliasCollection(this.id(), status);
		if (eas==null) {
			return null;
		}
		for(EntityAliasCore ea:eas){
			String description=ea.category+" "+ea.description;
			akas.put(String.valueOf(ea.id()),description);
		}
		return akas;
	}
	
	// Sets the five revision parts that descriptor and toString print after type, category and
	// description.
	void setVersion(String majorRevision,String minorRevision,String subclass,String connection,String build){
		this.majorrevision=Functions.nn(majorRevision);
		this.minorrevision=Functions.nn(minorRevision);
		this.subclass=Functions.nn(subclass);
		this.connection=Functions.nn(connection);
		this.build=Functions.nn(build);
	}
	
	// Loads the profiles for this entity's ID and writes the entity to the cache; a null profiles
	// map, as __destruct leaves it, gives an empty map without loading.
	LinkedHashMap<String, Object> fillProfiles() throws TelbeToException,ConnectionLostException{
		TelbeTo.checkPoint("Filling properties for this.category this.description");
		if(profiles==null){
			return new LinkedHashMap<String, Object>();
		}
		profiles=EntityProfileCore.getEPsForEntity(id());
		TelbeTo.checkPoint("Filled properties for this.category this.description");
		this.cache();
		return profiles;
	}
	
	// True when this entity's type is in the list read from the database; an empty type is never
	// nominative.
	boolean isNominative() throws ConnectionLostException,TelbeToException{
		if(Functions.isEmpty(this.entitytype)){
			return false;
		}
		if(nominativeEntityTypes==null){
			fillNET();
		}
		return nominativeEntityTypes.contains(this.entitytype);
	}
	// Copies a cached tree into this.qdt, adds the status package through postProcessQDT and
	// returns it, leaving the cached tree itself as it was because a clone is used. A stored value
	// that is not a tree is removed, so the next call builds a new one.
	QuantumDataTree getCachedQDT(String qdt_key) throws TelbeToException,ConnectionLostException{
		if(Functions.isEmpty(qdt_key)){
			return null;
		}
		if(QDTs==null){
			return null;
		}
		if(!QDTs.containsKey(qdt_key)){
			return null;
		}
		Object test=QDTs.get(qdt_key);
		if(test!=null && test instanceof QuantumDataTree){
			QuantumDataTree tmpQDT=(QuantumDataTree) test;
			qdt=tmpQDT.clone();
			this.postProcessQDT();
			return qdt;
		}
		else{
			synchronized(QDTs){
				QDTs.remove(qdt_key);
			}
			return null;
		}
	}
	
	// Stores the tree unless its key is already present, replacing the entry only while redetect
	// is on. Empty keys and null trees are ignored, which is how getQDT stores nothing when it
	// built no key.
	static synchronized void cacheQDT(String qdt_key,QuantumDataTree qdt) throws TelbeToException{
		if(Functions.isEmpty(qdt_key)){
			return;
		}
		if(qdt==null){
			return;
		}
		synchronized(QDTs){
			if(!QDTs.containsKey(qdt_key) || TelbeTo.getRedetect()){
				QDTs.add(qdt_key, qdt);
			}
		}
	}
	
	// Builds this entity's tree from its profile rows. With composite caching on and redetect off,
	// a cached tree for the same ID, revision parts, minimum trust and data owner is returned.
	// Otherwise the profile rows for this hash are fetched, kept when isDescriptorCompatible
	// accepts their revision parts, scored for nearness and merged into a new tree, which is then
	// cached for Browser, Developer Platform and OS entities.
	QuantumDataTree getQDT() throws TelbeToException,ConnectionLostException{
		String dataOwner=TelbeTo.getDataOwner();
		String majorrevision=Functions.nn(this.majorrevision).trim();
		String minorrevision=Functions.nn(this.minorrevision).trim();
		String subclass=Functions.nn(this.subclass).trim();
		// connection and build are trimmed in place on this object, while the other revision parts
		// are trimmed into locals.
		connection=Functions.nn(this.connection).trim();
		build=Functions.nn(this.build).trim();
		ArrayList<String> array=new ArrayList<String>();
		String qdt_key="";
		boolean compositeQDTStatus=TelbeTo.compositeQDTCacheStatus();
		if(compositeQDTStatus&&!TelbeTo.getRedetect()){
			// The key leaves out the minor revision, so entities differing only there share one
			// cached tree.
			array.addAll(Arrays.asList(String.valueOf(ID),majorrevision,subclass,connection,build,String.valueOf(Property.trustMin),dataOwner));
			qdt_key=Functions.serialize(array);
			QuantumDataTree qdt=getCachedQDT(qdt_key);
			if(qdt!=null){
				return qdt.clone();
			}
		}
		String creator=(Functions.nn(entitytype)+"/"+Functions.nn(category)+"/"+Functions.nn(description)).toLowerCase();
		QuantumDataTree qdt=new QuantumDataTree(descriptor(),null);
		qdt.brand(creator);
		LinkedHashMap<String, Object> wc=new LinkedHashMap<String, Object>();
		wc.put("entityhash", String.valueOf(this.hash()));
		// A data owner other than SYSTEM sees its own profile rows as well as the SYSTEM ones.
		if(!dataOwner.equals("SYSTEM")){
			LinkedHashMap<String, Object> tmp=new LinkedHashMap<String, Object>();
			tmp.put("op","in");
			ArrayList<String> owners=new ArrayList<String>();
			owners.addAll(Arrays.asList(dataOwner,"SYSTEM"));
			tmp.put("value",owners);
			wc.put("owner", tmp);
		}
		ArrayList<Object> profiles=new ArrayList<Object>();
		String epTable=EntityProfileCore.table;
		LinkedHashMap<String,Object> result=null;
		if(TelbeTo.getSingleDataSource()){
			// Keyed by the md5 of the serialized where clause, so any entity with the same hash
			// and owner filter reuses these rows.
			String key=Functions.md5(Functions.serialize(wc));
			synchronized(epRows){
				if(epRows.containsKey(key)){
					result=(LinkedHashMap<String, Object>) epRows.get(key);
				}
			}
			if(result==null){
				synchronized(epRows){
					if(epRows.containsKey(key)){
						result=(LinkedHashMap<String, Object>) epRows.get(key);
					}
					else{
						result=db.simpleFetch(epTable,DBLink.allFields,wc);
						if(result!=null){
							epRows.put(key,result);
						}
					}
				}
			}
		}
		else{
			result=db.simpleFetch(epTable,DBLink.allFields,wc);
		}
		// A failed fetch counts as no profiles, leaving a tree that carries only the status
		// package.
		if(result==null){
			TelbeTo.checkPoint("Entity Profile fetch problem: null resultset");
			result=new LinkedHashMap<String, Object>();
		}
		for(Map.Entry<String, Object>entry:result.entrySet()){
			LinkedHashMap<String, Object> row=(LinkedHashMap<String, Object>)entry.getValue();
			// Each row is checked using this entity's type, category and description together with
			// the row's own revision parts.
			LinkedHashMap<String, String> ed=new LinkedHashMap<String, String>();
			if(row==null){
				TelbeTo.checkPoint("Null row being returned for entity profiles");
				continue;
			}
			ed.put("majorrevision",row.get("majorrevision").toString());
			ed.put("subclass",row.get("subclass").toString());
			ed.put("connection",row.get("connection").toString());
			ed.put("build",row.get("build").toString());
			ed.put("minorrevision",row.get("minorrevision").toString());
			ed.put("entitytype",entitytype);
			ed.put("category",category);
			ed.put("description",description);
			if(this.isDescriptorCompatible(ed)){
				profiles.add(row);
			}
		}
		TelbeTo.checkPoint("Doing Entity Profiles");
		for(Object rowObj:profiles){
			LinkedHashMap<String, Object> row=(LinkedHashMap<String, Object>)rowObj;
			TelbeTo.checkPoint("New Entity Profile "+row.get("ID").toString(),4);
			EntityProfileCore profile=EntityProfileCore.getEPFromRow(row);
			if(profile==null){
				continue;
			}
			TelbeTo.checkPoint("Done New Entity Profile "+row.get("ID").toString(),4);
			// Nearness scores the fit of the profile's revisions: 8 when both match and major is
			// non-empty, 5 when both match empty, 7 when one non-empty part matches or the major
			// starts with the profile's, 5 for major "1" or "100" against an empty profile major,
			// 5 when all four are empty, 7 minus the whole-number gap otherwise, and 3 when the
			// gap cannot be worked out or only one side has a major revision.
			int nearness=0;
			if(
				majorrevision.equalsIgnoreCase(profile.majorrevision)
				&& minorrevision.equalsIgnoreCase(profile.minorrevision)
				){
				if(!majorrevision.equals("")){
					nearness=8;
				}
				else{
					nearness=5;
				}
			}
			else{
				if((!Functions.isEmpty(majorrevision)&&majorrevision.equals(profile.majorrevision))
					|| (!Functions.isEmpty(minorrevision)&&minorrevision.equals(profile.minorrevision))
					) {
					nearness=7;
				}
				else if((Functions.compares(majorrevision,"1","=") || Functions.compares(majorrevision,"100","=")) && Functions.isEmpty(profile.majorrevision)){
					nearness=5;
				}
				else{
					if(Functions.isEmpty(majorrevision)
							&&Functions.isEmpty(minorrevision)
							&&Functions.isEmpty(profile.majorrevision)
							&& Functions.isEmpty(profile.minorrevision)){
						nearness=5;
					}
					else if(!Functions.isEmpty(majorrevision)&&!Functions.isEmpty(profile.majorrevision)&&Functions.stripos(majorrevision, profile.majorrevision)==0){
						nearness=7;
					}
					else if(!Functions.isEmpty(majorrevision)&&!Functions.isEmpty(profile.majorrevision)){
						// Scale nearness by the whole-number revision difference
						try {
							// If parseDoubleLoose reads "5" and "3", the gap of 2 gives nearness
							// 5; "5" against "5.1" gives floor(-0.1) = -1 and nearness 8; a gap of
							// 7 or more gives 0 or less and the profile is not merged.
							double versionDifference=Functions.parseDoubleLoose(majorrevision)-Functions.parseDoubleLoose(profile.majorrevision);
							double vdd=Math.floor(versionDifference);
							int vdi=(int)vdd;
							nearness=7-vdi;
						}
						catch(Throwable t){
							nearness=3;
						}
					}
					else{
						nearness=3;
					}
				}
			}
			// Only profiles with positive nearness are merged; a subclass match adds 5, and when
			// both sides name a connection a match adds 1 and a mismatch takes 1.
			if(nearness>0){
				if(!Functions.isEmpty(subclass)){
					if(subclass.equals(profile.subclass)){
// We've got a subclass match
						nearness+=5;
					}
				}
				if(!Functions.isEmpty(connection)&&!Functions.isEmpty(profile.connection)){
					if(profile.connection.equals(connection)){
// Connection matches
						nearness++;
					}
					else{
// Connection mismatches
						nearness--;
					}
				}
				TelbeTo.checkPoint("Adding QDT",4);
				boolean isCustom=!(row.get("owner").toString().equals("SYSTEM"));
				if(isCustom&&!this.isCustom){
					this.isCustom=true;
				}
				QuantumDataTree tmpQDT=null;
				// The profile tree's importance shifts by nearness minus 5, so 5 is neutral, 8
				// adds 3 and 3 takes 2. Errors while getting, weighting or merging the tree are
				// swallowed.
				try{
					tmpQDT=profile.getQDT();
					tmpQDT.addImportance(nearness-5);
				}
				catch(Throwable t){
				}
				try{
					// Trees that carry packages are added whole; others are subsumed into the
					// entity tree.
					if(tmpQDT.pkg!=null&&tmpQDT.pkg.size()>0){
						qdt.addQDT(tmpQDT);
					}
					else{
						qdt.subsume(tmpQDT);
					}
				}
				catch(Throwable t){
				}
				TelbeTo.checkPoint("Added QDT",4);
			}
		}
		TelbeTo.checkPoint("Done Entity Profiles");
		// The descriptor and entity ID are set after merging, so they describe this entity rather
		// than any profile.
		qdt.setDescriptor(this.descriptor());
		qdt.entityid=ID;
		TelbeTo.checkPoint("Cleaning QDT",4);
		ArrayList<String> entityTypesToCache=new ArrayList<String>();
		entityTypesToCache.addAll(Arrays.asList("Browser","Developer Platform","OS"));
		// The stored clone is taken before postProcessQDT adds the status package, and
		// getCachedQDT adds it again on each read.
		if(entityTypesToCache.contains(entitytype)&&compositeQDTStatus){
			cacheQDT(qdt_key,qdt.clone());
		}
		this.qdt=qdt;
		postProcessQDT();
		return this.qdt;
	}
	// Adds one package, "System//" plus the descriptor plus "//status=1", to this.qdt with 999 and
	// the descriptor; this.qdt must already be set.
	void postProcessQDT() throws TelbeToException,ConnectionLostException{
		TelbeTo.checkPoint("Postprocessing QDT");
		String descriptor=descriptor();
		ArrayList<String> pkg=new ArrayList<String>();
		pkg.add("System//"+descriptor+"//status=1");
		qdt.addPackage(pkg,999,descriptor);
		}
	
	String cacheKey() throws TelbeToException{
		return getCacheKey(id());
	}
	
	void cache() throws TelbeToException{
		cache(0,true);
	}
	
	void cache(int timeout) throws TelbeToException{
		cache(timeout,true);
	}
	
	// Writes the entity to the thread's cache under getCacheKey. Nothing happens while useCache is
	// false or the ID is 0; a timeout of 0 means cache_timeout, 600; with overwrite false an
	// entity already marked cached is not written again.
	void cache(int timeout,boolean overwrite) throws TelbeToException{
		if(!useCache) {
			return;
		}
		if(timeout==0){
			timeout=cache_timeout;
		}
		if(this.id()==0){
			return;
		}
		if(!overwrite&&cached){
			return;
		}
		cached=true;
		cache.cache_set(this.cacheKey(),this,timeout);
	}
	
	// md5 of "entitytype/category/description" lowercased, so hashes ignore case: "Device/Foo/Bar"
	// and "device/foo/bar" give the same hash.
	public static String makeHash(String entitytype,String category,String description) throws TelbeToException{
			return Functions.md5((entitytype+"/"+category+"/"+description).toLowerCase());
		}
	// Splits on ":" and pads to eight parts, then names them in descriptor order, unescaping each.
	// A UserAgent descriptor keeps everything after the category except the final part as its
	// description, so colons inside a UA survive: "UserAgent:Cat:a:b" pads to eight parts and
	// yields "a:b" once trailing colons go; its revision parts are empty and build is not set.
	static LinkedHashMap<String, String> parseEntityDescriptor(String descriptor) throws TelbeToException{
		if(descriptor==null){
			return new LinkedHashMap<String, String>();
		}
		LinkedHashMap<String, String> retArray=new LinkedHashMap<String, String>();
		ArrayList<String> tmpPad=Functions.explode(":",descriptor);
		while(tmpPad.size()<8){
			tmpPad.add("");
		}
		retArray.put("entitytype",TelbeTo.unescapeDescriptor(tmpPad.get(0)));
		retArray.put("category",TelbeTo.unescapeDescriptor(tmpPad.get(1)));
		if(retArray.get("entitytype").toString().equals("UserAgent")){
			int size=tmpPad.size()-1;
			List<?> descArray=tmpPad.subList(2, size);
			String description=Functions.implode(":",descArray);
			while(description.endsWith(":")){
				description=Functions.substr(description,0,-1);
			}
			retArray.put("description",TelbeTo.unescapeDescriptor(description));
			retArray.put("subclass","");
			retArray.put("majorrevision","");
			retArray.put("minorrevision","");
			retArray.put("connection","");
		}
		else{
			retArray.put("description",TelbeTo.unescapeDescriptor(tmpPad.get(2)));
			retArray.put("subclass",TelbeTo.unescapeDescriptor(tmpPad.get(3)));
			retArray.put("majorrevision",TelbeTo.unescapeDescriptor(tmpPad.get(4)));
			retArray.put("minorrevision",TelbeTo.unescapeDescriptor(tmpPad.get(5)));
			retArray.put("connection",TelbeTo.unescapeDescriptor(tmpPad.get(6)));
			retArray.put("build",TelbeTo.unescapeDescriptor(tmpPad.get(7)));
		}
		// Above access level 8 the short codes D, HP, DP and B stand for four full entity types.
		if(TelbeTo.getAccessLevel()>8){
			LinkedHashMap<String, String> etMap=new LinkedHashMap<String, String>();
			etMap.put("D","Device");
			etMap.put("HP","Hardware Platform");
			etMap.put("DP","Developer Platform");
			etMap.put("B","Browser");
			if(etMap.containsKey(retArray.get("entitytype"))){
				retArray.put("entitytype",etMap.get(retArray.get("entitytype")));
				}
			}
		return retArray;
	}
	// One key per data owner and ID, built as "drEntity_SYSTEM_42" for the SYSTEM owner and ID 42,
	// then passed through TelbeTo.cacheKey.
	static String getCacheKey(long id) throws TelbeToException{
		return TelbeTo.cacheKey("drEntity_"+TelbeTo.getDataOwner()+"_"+String.valueOf(id));
	}
	// Distinct entity types found in the entity table, in ascending order.
	static ArrayList<String> getEntityTypes() throws TelbeToException,ConnectionLostException{
		LinkedHashMap<String, Object> orderBy=new LinkedHashMap<String,Object>();
		orderBy.put("entitytype","ASC");
		DBLink dbl=dbLink.get();
		if(dbl==null){
			throw new ConnectionLostException("Connection to DB Lost");
		}
		return dbl.getIDs(table,"entitytype", DBLink.emptyHash,orderBy,DBLink.emptyHash,"select distinct");
		}
	// An empty list defaults to Device, Hardware Platform and Tablet.
	static ArrayList<String> getCategories(String entitytypes) throws TelbeToException,ConnectionLostException{
		if(Functions.isEmpty(entitytypes)){
			entitytypes="Device,Hardware Platform,Tablet";
		}
		return getCategories(entitytypes, false);
	}
	static ArrayList<String> getCategories(String entitytypes,boolean unlimited) throws TelbeToException,ConnectionLostException{
		ArrayList<String> ets=Functions.explode(",",entitytypes);
		return getCategories(ets,unlimited);
	}
	static ArrayList<String> getCategories(ArrayList<String> entitytypes) throws TelbeToException,ConnectionLostException{
		return getCategories(entitytypes, false);
	}
	// Distinct non-empty categories of the given entity types, in ascending order. Only access
	// level 9 and up may ask for unlimited, which takes entities of any status; others see status
	// 1 only. Results are read from and written to the thread's cache, and redetect skips the read
	// but still writes.
	static ArrayList<String> getCategories(ArrayList<String> entitytypes,boolean unlimited) throws TelbeToException,ConnectionLostException{
		if(entitytypes==null){
			entitytypes=Functions.explode(",", "Device,Hardware Platform,Tablet");
		}
		if(unlimited && TelbeTo.getAccessLevel()<9){
			unlimited=false;
		}
		String key="DRCategories";
		if(unlimited){
			key+="_unlimited";
		}
		key=TelbeTo.cacheKey(key);
		boolean redetect=TelbeTo.getRedetect();
		if(!redetect){
			Cache cl=cacheLink.get();
			if(cl!=null){
				Object retObj=cl.cache_get(key);
				if(retObj instanceof ArrayList){
					return (ArrayList<String>)retObj;
				}
			}
		}
		LinkedHashMap<String, Object> where=new LinkedHashMap<String, Object>();
		LinkedHashMap<String, Object> etWhere=new LinkedHashMap<String, Object>();
		etWhere.put("op","in");
		etWhere.put("value", entitytypes);
		where.put("entitytype",etWhere);
		if(!unlimited){
			where.put("status",1);
		}
		LinkedHashMap<String, Object> hm=new LinkedHashMap<String, Object>();
		hm.put("op","<>");
		hm.put("value","");
		where.put("category",hm);
		LinkedHashMap<String,Object> orderBy=new LinkedHashMap<String, Object>();
		orderBy.put("category","ASC");
		DBLink dbl=dbLink.get();
		if(dbl==null){
			throw new ConnectionLostException("Problem getting categories");
		}
		ArrayList<String> retArray=dbl.getIDs(table,"category",where,orderBy,DBLink.emptyHash,"select distinct");
		Cache cl=cacheLink.get();
		if(cl!=null){
			cl.cache_set(key, retArray, cache_timeout);
		}
		return retArray;
	}
	static LinkedHashMap<String, String> getDescriptions(String category) throws TelbeToException,ConnectionLostException{
		ArrayList<String> et=new ArrayList<String>();
		return getDescriptions(category,false,et);
	}
	static LinkedHashMap<String, String> getDescriptions(String category,boolean unlimited) throws TelbeToException,ConnectionLostException{
		ArrayList<String> et=new ArrayList<String>();
		return getDescriptions(category,unlimited,et);
	}
	static LinkedHashMap<String, String> getDescriptions(String category,boolean unlimited,String entitytypes) throws TelbeToException,ConnectionLostException{
		ArrayList<String> et=new ArrayList<String>();
		if(!Functions.isEmpty(entitytypes)){
			et=Functions.explode(",", entitytypes);
		}
		return getDescriptions(category,unlimited,et);
	}
	// Returns hash to description for entities in the category, ordered by description. With no
	// entity types given, the nominative types are added to the list passed in and used; without
	// unlimited only status 1 entities are included.
	static LinkedHashMap<String, String> getDescriptions(String category,boolean unlimited,ArrayList<String> entitytypes) throws TelbeToException,ConnectionLostException{
		if(Functions.isEmpty(category)){
			return new LinkedHashMap<String, String>();
		}
		if(entitytypes==null){
			entitytypes=new ArrayList<String>();
		}
		if(entitytypes.size()==0){
			entitytypes.addAll(nominativeEntityTypes);
		}
		LinkedHashMap<String, Object> where=new LinkedHashMap<String, Object>();
		LinkedHashMap<String, Object> tmp=new LinkedHashMap<String, Object>();
		tmp.put("op","in");
		tmp.put("value", entitytypes);
		where.put("entitytype",tmp);
		if(!unlimited){
			where.put("status","1");
		}
		where.put("category",category);
		LinkedHashMap<String,Object> fields=new LinkedHashMap<String, Object>();
		fields.put("0","hash");
		fields.put("1","description");
		LinkedHashMap<String,Object> orderBy=new LinkedHashMap<String, Object>();
		orderBy.put("description","ASC");
		DBLink dbl=dbLink.get();
		if(dbl==null){
			throw new ConnectionLostException("Connection lost getting descriptions");
		}
		LinkedHashMap<String,Object> result=dbl.simpleFetch(table,fields,where,orderBy, DBLink.emptyHash,"hash");
		if(result==null){
			throw new TelbeToException("Couldn't get descriptions from database",null);
		}
		LinkedHashMap<String, String> output=new LinkedHashMap<String, String>();
		for(Map.Entry<String,Object> entry:result.entrySet()){
			String key=entry.getKey();
			if(key==null){
				continue;
			}
			LinkedHashMap<String, Object> row=(LinkedHashMap<String, Object>) entry.getValue();
			if(row==null){
				continue;
			}
			output.put(key, row.get("description").toString());
		}
		return output;
	}
	static ArrayList<String> getIDs(String entitytypes) throws TelbeToException,ConnectionLostException{
		return getIDs(entitytypes,-1,false);
		}
	// A status that does not parse becomes -1, which means no status filter.
	static ArrayList<String> getIDs(String entitytypes,String status) throws TelbeToException,ConnectionLostException{
		int statusInt;
		try{
			statusInt=Functions.parseInt(status);
		}
		catch(Throwable t){
			statusInt=-1;
		}
	return getIDs(entitytypes,statusInt,false);
	}
	static ArrayList<String> getIDs(String entitytypes,int status,boolean returnHash) throws TelbeToException,ConnectionLostException{
		ArrayList<String> ets=Functions.explode(",", entitytypes);
		ArrayList<Integer> arr=new ArrayList<Integer>();
		if(status>-1){
			arr.add(status);
		}
		return getIDs(ets,arr,returnHash);
		}
	// Returns the IDs, or the hashes when returnHash is set, of entities of the given types,
	// limited to the given statuses when that list is non-empty.
	static ArrayList<String> getIDs(ArrayList<String> entitytypes,ArrayList<Integer> status,boolean returnHash) throws TelbeToException,ConnectionLostException{
		String returnField;
		if(!returnHash){
			returnField=PK;
		}
		else{
			returnField="hash";
		}
		LinkedHashMap<String, Object> where=new LinkedHashMap<String, Object>();
		LinkedHashMap<String, Object> tmp=new LinkedHashMap<String, Object>();
		tmp.put("op","in");
		tmp.put("value",entitytypes);
		where.put("entitytype",tmp);
		if(status.size()>0){
			LinkedHashMap<String, Object> tmp2=new LinkedHashMap<String, Object>();
			tmp2.put("op","in");
			tmp2.put("value", status);
			where.put("status",tmp2);
		}
		DBLink dbl=dbLink.get();
		if(dbl==null){
			throw new ConnectionLostException("Lost connection getting entity ids");
		}
		return dbl.getIDs(table,returnField,where);
	}
	static EntityCore getEntityFromCatDesc(String category,String description) throws TelbeToException,ConnectionLostException{
		return getEntityFromCatDesc(category, description, "",true);
	}
	static EntityCore getEntityFromCatDesc(String category,String description,String entityType) throws TelbeToException,ConnectionLostException{
		return getEntityFromCatDesc(category, description, entityType,true);
	}
	
	// TODO Add getEntityFromCatDesc to cache or hash table
	static EntityCore getEntityFromCatDesc(String category,String description,String entityType,boolean heuristics) throws TelbeToException,ConnectionLostException{
		if(category==null){
			category="";
		}
		if(description==null){
			description="";
		}
		if(entityType==null){
			entityType="";
		}
		EntityCore entity;
		DBLink dbl= dbLink.get();
		if(dbl==null){
			throw new ConnectionLostException("Lost Connection to db");
		}
		// An untyped Browser category is looked up as a Browser entity.
		if(Functions.isEmpty(entityType) && category.equals("Browser")){
			entityType="Browser";
		}
		ArrayList<String> et=new ArrayList<String>();
		// With no type given, the queries cover every nominative type while the hash is built as a
		// Device.
		if(!Functions.isEmpty(entityType)){
			et.add(entityType);
		}
		else{
			entityType="Device";
			et.addAll(nominativeEntityTypes);
		}
		boolean fuzzyUsed=false;
		// Two category values are folded into other categories, with the old category put in front
		// of the description, before any hash is built.
		if(category.toLowerCase().equals("blackberry")){
			description="BlackBerry "+description;
			category="RIM";
		}
		if(category.toLowerCase().equals("spv")){
			description="spv "+description;
			category="Orange";
		}
		String testHash=makeHash(entityType,category,description);
		// For an unknown hash get returns an entity with ID 0 rather than null, hence the ID
		// checks that follow.
		entity=get(0,testHash);
		//Do fuzzy fetching
		if((entity==null || entity.id()==0)&& Functions.strpos(description, "_")>-1){
			testHash=makeHash(entityType,category,Functions.str_replace("_"," ",description));
			entity=get(testHash);
		}
		if((entity==null || entity.id()==0)&& Functions.strpos(description, " ")>-1){
			String testHash2=makeHash(entityType,category,Functions.str_replace(" ","",description));
			entity=get(testHash2);
		}
		if(entity==null || entity.id()==0){
			// Get entityalias here.
			EntityAliasCore alias=EntityAliasCore.getEntityAliasFromHash(testHash);
			if(alias.entityid>0){
				entity=get(alias.entityid);
				if(entity==null||entity.id()==0){
					entity=getEntityFromHash(alias.entityhash);
				}
				if(entity!=null){
					entity.majorrevision=alias.majorrevision;
					entity.subclass=alias.subclass;
				}
			}
		}
		if(entity!=null&&entity.id()>0){
			// We have the entity
			return entity;
		}
		// Built from the values cleaned so far and reused by the exact queries below.
		LinkedHashMap<String, Object> where=new LinkedHashMap<String, Object>();
		LinkedHashMap<String, Object> etWhere=new LinkedHashMap<String, Object>();
		etWhere.put("op","in");
		etWhere.put("value", et);
		where.put("category",category);
		where.put("description",description);
		where.put("entitytype", etWhere);
		ArrayList<?> entities;
		String entityTypeEnc;
		String cleanDesc;
		// Heuristic matching never runs for UserAgent entities.
		if(!entityType.equals("UserAgent") && heuristics){
			ArrayList<String> knownCategoryTypes=new ArrayList<String>(Arrays.asList("Browser","OS","Chipset"));
			ArrayList<String> knownManufacturers=new ArrayList<String>();
			knownManufacturers.addAll(Arrays.asList("Nokia","Sony Ericsson","LG","Motorola","HTC","Samsung","RIM","Sanyo","Fujitsu","Lenovo","Audiovox","Philips","Grundig","Mitsubishi","O2","Orange","Vodafone","Symbian","Opera","Openwave","Alcatel","NTT DoCoMo","Google"));
			if(Functions.isEmpty(category) || Functions.isEmpty(description)){
				return null;
			}
			category=category.trim();
			if(Functions.isEmpty(entityType)){
				entityType="Device";
			}
			ArrayList<String> delim=new ArrayList<String>();
			delim.addAll(Arrays.asList("\t","\n","\r"));
			category=Functions.str_replace(delim,"",category);
			description=description.trim();
			description=Functions.str_replace(delim,"",description);
			// A category outside the built-in lists is translated through Validator as a
			// Manufacturer name.
			if(!knownCategoryTypes.contains(category)&&!knownManufacturers.contains(category)){
				// We need to translate the category
				category=Validator.translation(category,"Manufacturer");
			}
			if(Functions.isEmpty(description)){
				return null;
			}
			// Each query fetches at most one ID, tried in order: the exact clause, then
			// catDescSearch with the type, then the alias table.
			entities=dbl.getIDs(table,PK,where,DBLink.emptyHash,DBLink.limitMap(1));
			if(Functions.isEmpty(entities)){
				String catDescSearch=Functions.punctClean((category+description));
				where=DBLink.whereClause("catDescSearch",catDescSearch);
				if(!Functions.isEmpty(entityType)){
					where.put("entitytype",entityType);
				}
				entities=dbl.getIDs(table,PK,where,DBLink.emptyHash,DBLink.limitMap(1));
			}
			if(Functions.isEmpty(entities)){
				entities=EntityAliasCore.getEntities(where,1);
			}
			cleanDesc="";
			entityTypeEnc="";
			if(entities.size()==0){
				// The entity type is escaped because it is inlined into a raw ORDER BY expression, its
				// tokens expanded first as qd does, so none can close the literal. Sorting on it makes
				// rows of the requested type come first.
				entityTypeEnc=dbl.escape_string(dbl.fix_delimiters(entityType));
				cleanDesc=Functions.punctClean(description);
				// Cleaned descriptions under three characters skip the postPart and prePart
				// searches.
				if(Functions.strlen(cleanDesc)<3){
					cleanDesc="";
				}
				if(!Functions.isEmpty(cleanDesc)){
				// Check Post Part first but push entityType into consideration
					LinkedHashMap<String, Object> whereTmp=DBLink.whereClause("postPart",cleanDesc);
					whereTmp.put("category", category);
					LinkedHashMap<String, Object> orderBy=new LinkedHashMap<String, Object>();
					orderBy.put("expression","(entitytype='"+entityTypeEnc+"') DESC");
					entities=dbl.getIDs(table,PK,whereTmp,orderBy,DBLink.limitMap(1));
					if(!Functions.isEmpty(entities)){
						fuzzyUsed=true;
					}
				}
			}
			// prePart is tried only when postPart found nothing, with the same category filter and
			// ordering.
			if(entities.size()==0&&!Functions.isEmpty(cleanDesc)){
				LinkedHashMap<String, Object> whereTmp=DBLink.whereClause("prePart",cleanDesc);
				whereTmp.put("category", category);
				LinkedHashMap<String, Object> orderBy=new LinkedHashMap<String, Object>();
				orderBy.put("expression","(entitytype='"+entityTypeEnc+"') DESC");
				entities=dbl.getIDs(table,PK,whereTmp,orderBy,DBLink.limitMap(1));
				if(!Functions.isEmpty(entities)){
					fuzzyUsed=true;
				}
			}
			// Only the first ID is used: the loop breaks after one entry, and an ID that does not
			// parse ends it with entity unchanged.
			for(Object entityIDStr:entities){
				if(entityIDStr==null){
					continue;
				}
				long entityid=0;
				try{
					entityid=Long.parseLong(entityIDStr.toString());
				}
				catch(Exception e){
					break;
				}
				entity=getEntity(entityid);
				if(fuzzyUsed){
					if(entity!=null){
						// A fuzzy match is kept only when its category shares its first two
						// characters, ignoring case, with the requested one.
						if(!Functions.substr(entity.category, 0, 2).equalsIgnoreCase(Functions.substr(category, 0, 2))){
							entity=null;
						}
					}
				}
				break;
			}
			// Nothing found: an unsaved entity with ID 0 is returned, carrying the hash built
			// above.
			if(entity==null||entity.id()==0){
				if(TelbeTo.getLOG()){
					Functions.dr_echo("Adding entity\n");
				}
				entity=addEntity(entityType,category,description,testHash);
				if(TelbeTo.getLOG()){
					Functions.dr_echo("New Entity: category description");
				}
			}
			return entity;
		}
		// Without heuristics only the exact query runs; no row leads to an added entity, otherwise
		// the first ID is loaded.
		ArrayList<String> result=dbl.getIDs(table,PK,where);
		if(result==null){
			return null;
		}
		long entityid;
		if(result.size()==0){
			entity=addEntity(entityType,category,description,testHash);
		}
		else {
			entityid=Long.parseLong(Functions.array_shift(result).toString()); 
			entity=getEntity(entityid);
		}
		return entity;
	}
	static EntityCore addEntity(String entityType,String category,String description) throws TelbeToException,ConnectionLostException{
		String hash=makeHash(entityType,category,description);
		return addEntity(entityType,category,description,hash);
	}

	// Builds an entity with ID 0 and status 2 owned by the current data owner, without writing it
	// to the database. Exclusivity is 2 for nominative types and 0 otherwise, and an empty type,
	// category or description gives null.
	static EntityCore addEntity(String entityType,String category,String description,String hash) throws TelbeToException,ConnectionLostException{
		if(Functions.isEmpty(entityType)||(Functions.isEmpty(category))||(Functions.isEmpty(description))){
			return null;
		}
		EntityCore entity=new EntityCore();
		entity.entitytype=entityType;
		entity.category=category;
		entity.description=description;
		entity.hash=hash;
		entity.owner=TelbeTo.getDataOwner();
		entity.ID=0;
		if(nominativeEntityTypes==null){
			fillNET();
		}
		if(!Functions.in_array(entityType,nominativeEntityTypes)){
			entity.exclusivity=0;
			}
		else{
			entity.exclusivity=2;
		}
		entity.status=2;
		return entity;
	}
	static LinkedHashMap<String, Object> getExportProfileForManModel(String schema,String entitytype,String category,String description) throws TelbeToException,ConnectionLostException{
		return getExportProfileForManModel(schema,entitytype,category,description,"",0);
	}
	static LinkedHashMap<String, Object> getExportProfileForManModel(String schema,String entitytype,String category,String description,String hash) throws TelbeToException,ConnectionLostException{
		return getExportProfileForManModel(schema,entitytype,category,description,hash,0);
	}
	// Finds the entity by ID, hash, or category and description, then merges the export profile of
	// each comma-separated schema with its "audit" entry removed. A key found in several schemas
	// keeps the last schema's value, and no entity gives an empty map.
	static LinkedHashMap<String, Object> getExportProfileForManModel(String schema,String entitytype,String category,String description,String hash,long ID) throws TelbeToException,ConnectionLostException{
		EntityCore entity;
		LinkedHashMap<String, Object> output=new LinkedHashMap<String, Object>();
		entity=findEntity(entitytype,category,description,hash,ID);
		if(entity==null){
			return output;
		}
		ArrayList<String> schemas=Functions.explode(",", schema);
		for(String schemaToUse:schemas){
			LinkedHashMap<String, Object> result=entity.getExportProfile(schemaToUse);
			if(result==null){
				continue;
			}
			if(result.containsKey("audit")){
				result.remove("audit");
			}
			output.putAll(result);
		}
		return output;
	}
	// Wraps this entity in a new collection and asks it for the schema's export profile; an empty
	// schema gives null.
	LinkedHashMap<String, Object> getExportProfile(String schema) throws TelbeToException,ConnectionLostException{
		if(Functions.isEmpty(schema)){
			return null;
		}
		EntitySigCollection esc=new EntitySigCollection();
		esc.addEntity(this);
		return esc.getExportProfile(schema);
	}
	// An ID above 0 wins over a hash, and either builds the entity directly without going through
	// getEntity's cache; otherwise getEntityFromCatDesc runs with heuristics and may return an
	// unsaved entity.
	static EntityCore findEntity(String entitytype,String category,String description,String hash,long ID)throws TelbeToException,ConnectionLostException{
		if (ID>0) {
			return new EntityCore(ID);
		}
		else if(!Functions.isEmpty(hash)){
			return new EntityCore(hash);
		}
		return getEntityFromCatDesc(category,description,entitytype,true);
	}
	// Serves the entity from the thread's cache when redetect is off and Cache.useCache is set,
	// marking it cached. Otherwise it loads the entity, returns null when no row has that ID, and
	// calls cache(), which writes only while EntityCore.useCache is set.
	static EntityCore getEntity(long id) throws TelbeToException,ConnectionLostException{
		TelbeTo.checkPoint("Asked for Entity "+String.valueOf(id));
		EntityCore entity=null;
		if(!TelbeTo.getRedetect()&&Cache.useCache){
			Cache cl=cacheLink.get();
			if(cl!=null){
				Object tmpObj=cl.cache_get(getCacheKey(id));
				if(tmpObj instanceof EntityCore){
					TelbeTo.checkPoint("Served Entity "+String.valueOf(id)+" from memcache");
					entity=(EntityCore)tmpObj;
					entity.cached=true;
				}
			}
		}
		if(entity==null){
			entity=new EntityCore(id);
				TelbeTo.checkPoint("Returned entity "+entity.descriptor()+" has ID "+String.valueOf(entity.ID));
			if(entity.id()<=0){
				TelbeTo.checkPoint("Failed to get entity "+String.valueOf(id));
				return null;
			}
			entity.cache();
		}
		else{
			TelbeTo.checkPoint("Served Entity "+entity.ID+" from cache");
		}
		return entity;
	}
	static EntityCore get(long id) throws TelbeToException,ConnectionLostException{
		return get(id,"");
	}
	static EntityCore get(String hash) throws TelbeToException,ConnectionLostException{
		return get(0,hash);
	}
	// IDs above 0 go through getEntity and can give null; anything else is looked up by hash and
	// gives an entity whose ID is 0 when nothing matches.
	static EntityCore get(long id,String hash) throws TelbeToException,ConnectionLostException{
		if(id>0){
			return getEntity(id);
		}
		return getEntityFromHash(hash);
		}
	
	// A null or empty hash gives an empty entity with ID 0. When no row has the hash the
	// constructor sets error and an alias with that hash is tried: a found alias loads its target
	// by ID and copies its revision parts onto it, and any alias error is kept in the static
	// ERROR.
	public static EntityCore getEntityFromHash(String hash) throws TelbeToException,ConnectionLostException{
		if(hash==null){
			return new EntityCore();
		}
		if(Functions.isEmpty(hash)){
			return new EntityCore();
		}
		EntityCore entity=new EntityCore(0,hash);
		if(!Functions.isEmpty(entity.error)){
			EntityAliasCore alias=EntityAliasCore.getEntityAliasFromHash(hash);
			if(alias!=null&&alias.ID>0){
				entity=new EntityCore(alias.entityid);
				entity.majorrevision=alias.majorrevision;
				entity.subclass=alias.subclass;
				entity.alias=alias;
			}
			if(alias!=null){
				ERROR=alias.error;
			}
		}
		return entity;
		}
	
	// Makes sure this thread has a cache link and a DB link, asking TelbeTo for a new DB link when
	// the link or its db connection is missing.
	static void checkDB() throws TelbeToException,ConnectionLostException{
		if(cacheLink.get()==null){
			cacheLink.set(TelbeTo.getCacheLink());
		}
		DBLink dbl=dbLink.get();
		if(dbl==null||dbl.db==null){
			dbLink.set(TelbeTo.getDBLink());
		}
		return;
	}
	
	// Same setup as checkDB, but also stores both links on this instance, throws when no DB link
	// can be had, and makes sure the nominative types are loaded.
	void cacheDB() throws TelbeToException,ConnectionLostException{
		if(cacheLink.get()==null){
			cacheLink.set(TelbeTo.getCacheLink());
		}
		cache=cacheLink.get();
		DBLink dbl=dbLink.get(); 
		if(dbl==null||dbl.db==null){
			dbLink.set(TelbeTo.getDBLink());
		}
		db=dbLink.get();
		if(db==null){
			throw new ConnectionLostException("Lost connection to database");
		}
		fillNET();
		return;
	}
	
	// Loads the nominative types from the "NominativeEntityTypes" array only while the list is
	// empty; a missing DB link throws ConnectionLostException.
	static void fillNET() throws TelbeToException,ConnectionLostException{
		if(Functions.isEmpty(nominativeEntityTypes)){
			if(nominativeEntityTypes==null){
				nominativeEntityTypes=new ArrayList<String>();
			}
			synchronized(nominativeEntityTypes){
				LinkedHashMap<?, ?> lhm=null;
				DBLink dbl=dbLink.get();
				if(dbl==null){
					throw new ConnectionLostException("Lost connection to database");
				}
				lhm=dbl.getArray("NominativeEntityTypes");
				nominativeEntityTypes=Functions.array_values_string(lhm);
			}
		}
	}
	// Restores db and cache, which __sleep leaves out of the saved field names.
	void __wakeup() throws TelbeToException,ConnectionLostException{
		cacheDB();
	}
	ArrayList<String> __sleep(){
		LinkedHashMap<String, Object> ov=Reflection.get_object_vars(this);
		ov.remove("cache");
		ov.remove("db");
		return Functions.array_keys_string(ov);
	}
	// Counts entities per entity type, returned as entity type to count.
	static LinkedHashMap<String, Object> total() throws TelbeToException,ConnectionLostException{
		LinkedHashMap<String,Object> result=new LinkedHashMap<String, Object>();
		LinkedHashMap<String,Object> output=new LinkedHashMap<String, Object>();
		DBLink dbl=dbLink.get();
		if(dbl==null){
			throw new ConnectionLostException("Lost connection in entitycore.total");
		}
		result= dbl.fillArrayFromSQL("select entitytype,count(*) as cnt from entity group by entitytype","entitytype");
		if(result==null){
			throw new TelbeToException("Can't get entity totals",null);
		}
		for(Map.Entry<String,Object> entry:result.entrySet()){
			String entitytype=entry.getKey();
			if(entitytype==null){
				continue;
			}
			LinkedHashMap<String, Object> array=(LinkedHashMap<String, Object>) entry.getValue();
			if(array==null){
				continue;
			}
			output.put(entitytype,array.get("cnt"));
		}
		return output;
	}
	// Yields a value that can be negative. Each mobile marker found adds 10 out of 10 possible per
	// marker and each non-mobile marker takes 10; an OS adds 15, or takes 15 if listed in
	// ignore_os; a Developer Platform adds 30 unless its description is the one excluded value,
	// which takes 10; a Mobile Browser adds 50 and raises the possible total by 30, and a plain
	// Browser takes 20. With 3 mobile markers, one found, an unlisted OS and a Mobile Browser:
	// (10+15+50)/(30+15+30+20+30)*100 = 60.
	public static double uaImportance(String ua,ArrayList<EntityCore> entities) throws TelbeToException,ConnectionLostException{
		if(Functions.isEmpty(ua)){
			return 0;
		}
		// Score the UA from mobile markers, OS, developer platform and browser, as a percentage of the possible score
		double importance=0;
		double totalPossibleScore=0.0;
		ArrayList<String> markerKeys;
		EntityCore os=null;
		EntityCore dp=null;
		EntityCore browser=null;
		String marker;
		if(entities==null){
			entities=new ArrayList<EntityCore>();
		}
		// When several entities share a kind, the last one wins; other types are ignored.
		for(EntityCore entity:entities){
			if(entity.entitytype.equals("OS")){
				os=entity;
				continue;
			}
			else if(entity.entitytype.equals("Browser")||entity.entitytype.equals("Mobile Browser")){
				browser=entity;
				continue;
			}
			else if(entity.entitytype.equals("Developer Platform")){
				dp=entity;
				continue;
			}
			else{
				continue;
			}
		}
		DBLink dbl=EntityCore.dbLink.get();
		if(dbl==null){
			throw new ConnectionLostException("Lost connection, can't get mobile markers");
		}
		LinkedHashMap<String, Object> markers=dbl.getArray("mobile_markers");
		// A missing marker or ignore list gives 0, which isMobile reads as not mobile.
		if(markers==null){
			return 0.0;
		}
		markerKeys=Functions.array_keys_string(markers);
		totalPossibleScore+=(markers.size()*10.0);
		for(String markerKey:markerKeys) {
			marker=(String) markers.get(markerKey);
			if(Functions.stripos(ua, marker)>-1) {
				importance+=10;
			}
		}
		markers=dbl.getArray("non_mobile_markers");
		if(markers==null) {
			return 0.0;
		}
		markerKeys=Functions.array_keys_string(markers);
		for(String markerKey:markerKeys) {
			marker=(String)markers.get(markerKey);
			if(Functions.stripos(ua, marker)>-1) {
				importance-=10;
			}
		}
		LinkedHashMap<String, Object> os_to_ignore=dbl.getArray("ignore_os");
		if(os_to_ignore==null) {
			return 0.0;
		}
		totalPossibleScore+=15.0;
		if(os!=null) {
			if(!os_to_ignore.containsValue(os.description)){
					importance+=15;
			}
			else {
				importance-=15;
			}
		}
		totalPossibleScore+=30.0;
		if(dp!=null){
			if(dp.description!=null&&!dp.description.equals(".NET")) {
				importance+=30;
			}
			else {
				importance-=10;
			}
		}
		totalPossibleScore+=20.0;
		if(browser!=null) {
			if(browser.entitytype.equals("Mobile Browser")) {
				totalPossibleScore+=30.0;
				importance+=50;
			}
			else if(browser.entitytype.equals("Browser")) {
				importance-=20;
			}
		}
		return (importance/totalPossibleScore)*100;
	}
	// Names are matched exactly, including case; any other name, other fields of this class
	// included, gives false.
	boolean hasProperty(String property){
		if(property.equals("entitytype")){ return true; }
		if(property.equals("category")){ return true; }
		if(property.equals("description")){ return true; }
		if(property.equals("status")){ return true; }
		if(property.equals("ID")){ return true; }
		return false;
	}
	// Same exact-match rule as hasProperty, for the seven method names listed.
	boolean hasMethod(String method){
		if(method.equals("isMobile")){ return true; }
		if(method.equals("descriptor")){ return true; }
		if(method.equals("id")){ return true; }
		if(method.equals("hash")){ return true; }
		if(method.equals("isNominative")){ return true; }
		if(method.equals("uaImportance")){ return true; }
		if(method.equals("ts")){ return true; }
		return false;
	}
}
