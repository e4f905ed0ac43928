/*
 * Gathers component signatures for one detection into step-locked lists (signatures, entities,
 * hashes and index-keyed descriptors) and one merged data tree, then turns them into a flat
 * profile. Signatures come in through the addDescriptor, addEntity and addESC entry points. All of
 * these route to addES, which uses each entity's exclusivity to decide whether to append, merge
 * into a stored entry, replace one or reject. getNominativeEntity picks the primary entity and
 * caches it in nom, and addEntity clears that cache. getQDT builds the combined tree around that
 * entity, and getExportProfile exports it and layers database overrides on top, cached in one LRU
 * map that all threads share.
 */
package com.telbeto.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class EntitySigCollection {

	static { TelbeTo.registerClass("EntitySigCollection"); }
	/**
	 * Importance offsets given to entities found inside another entity by addEntityContains: -15
	 * for ordinary components and -5 for nominative ones.
	 */
	public static int containedComponentOffset = -15;
	public static int containedNominativeComponentOffset = -5;

	public LinkedHashMap<String, Object> metadata = new LinkedHashMap<String, Object>();
	/**
	 * es, entities and entityHashes are parallel: index i in each refers to the same accepted
	 * signature, and descriptors uses that same i as its key; addES appends to all four together
	 * and replaces all four at one key.
	 */
	public ArrayList<EntitySig> es = new ArrayList<EntitySig>();
	public ArrayList<String> entityTypes = new ArrayList<String>();
	public ArrayList<EntityCore> entities = new ArrayList<EntityCore>();
	public ArrayList<String> entityHashes = new ArrayList<String>();
	/**
	 * Signatures that addES turned down, plus exclusivity-2 signatures that were merged into or
	 * replaced a stored entry.
	 */
	public ArrayList<EntitySig> rejected = new ArrayList<EntitySig>();
	/**
	 * Keyed by the index into es, so a descriptor's key can be used directly with es.get and
	 * entities.get.
	 */
	public LinkedHashMap<Integer, String> descriptors = new LinkedHashMap<Integer, String>();

	/**
	 * Accumulates every added signature's tree, even rejected ones, and is replaced by the rebuilt
	 * tree each time getQDT runs.
	 */
	public QuantumDataTree qdt;

	/**
	 * Cache for getNominativeEntity; set to null by addEntity so the next call chooses again.
	 */
	public EntityCore nom;

	/**
	 * Links are held per thread, so each thread that builds a collection gets its own DBLink and
	 * Cache through cacheDB.
	 */
	public static ThreadLocal<DBLink> dbLink = new ThreadLocal<DBLink>();
	protected DBLink db;
	public static ThreadLocal<Cache> cacheLink = new ThreadLocal<Cache>();
	protected Cache cache;

	/**
	 * While false, addES drops nominative entities without recording them in rejected.
	 */
	private boolean allowNominativeEntities = true;

	static {
		// Seeds the links only for the thread that loads the class and ignores any failure;
		// cacheDB fills them again for other threads.
		try {
			if (Functions.is_null(cacheLink.get())) {
				cacheLink.set(TelbeTo.getCacheLink());
			}
			if (Functions.is_null(dbLink.get())) {
				dbLink.set(TelbeTo.getDBLink());
			}
		} catch (Exception e) {}
	}

	/**
	 * Shared across all threads and instances; addOverrides reads and writes it only inside
	 * synchronized blocks.
	 */
	public static volatile DRLRUMap gOverrides = new DRLRUMap(1000);

	/**
	 * Fails with ConnectionLostException if no DBLink can be found for the current thread.
	 */
	public EntitySigCollection() throws ConnectionLostException, TelbeToException {
		this.cacheDB();
		qdt = new QuantumDataTree("",null);
	}

	/**
	 * Drops the references so the instance should not be reused; getDescriptors checks for a null
	 * es and returns an empty list.
	 */
	public void close() {
		this.cache = null;
		this.db = null;
		this.entityTypes = null;
		this.entityHashes = null;
		this.entities = null;
		this.es = null;
		this.rejected = null;
		if (qdt != null) {
			qdt.close();
		}
		this.qdt = null;
	}

	/**
	 * Creates the thread's links on first use, then copies them into the instance fields; only a
	 * missing DBLink is treated as an error.
	 */
	public void cacheDB() throws ConnectionLostException, TelbeToException {
		if (Functions.is_null(cacheLink.get())) {
			cacheLink.set(TelbeTo.getCacheLink());
		}
		cache = cacheLink.get();
		if (Functions.is_null(dbLink.get())) {
			dbLink.set(TelbeTo.getDBLink());
		}
		db = dbLink.get();
		if (db == null) {
			throw new ConnectionLostException("Lost connection to database");
		}
	}

	/**
	 * Counterpart of __sleep: rebinds the links that were left out of the saved field names.
	 */
	public void __wakeup() throws ConnectionLostException, TelbeToException {
		this.cacheDB();
	}

	/**
	 * Returns the names of the instance fields to save, minus cache and db, which are per-thread
	 * and are restored by __wakeup.
	 */
	public ArrayList<String> __sleep()
	{
		LinkedHashMap<String, Object> ov = Reflection.get_object_vars(this);
		ov.remove("cache");
		ov.remove("db");

		return Functions.array_keys_string(ov);
	}

	/**
	 * Rebuilds the tree via getQDT first, so processPackages always sees the current signatures
	 * and importances.
	 */
	public QuantumDataTree process() throws TelbeToException, ConnectionLostException
	{
		QuantumDataTree qdt = this.getQDT();
		qdt.processPackages();
		return qdt;
	}

	/**
	 * Returns the first entity, in insertion order, whose type matches exactly; returns null for
	 * an empty type or when nothing matches.
	 */
	public EntityCore getEntityForEntityType(String entitytype)
	{
		if (Functions.isEmpty(entitytype)) {
			return null;
		}

		for (int i=0; i<entities.size(); i++) {
			EntityCore entity = entities.get(i);
			if (entity.entitytype.equals(entitytype)) {
				return entity;
			}
		}

		return null;
	}

	/**
	 * bestPos starts one past the end of nominativeEntityTypes, so the first listed type found
	 * always wins at first.
	 */
	public EntityCore getNominativeEntity() throws TelbeToException {
		int bestPos = EntityCore.nominativeEntityTypes.size();
		int browserPos = -1;

		if (nom != null) {
			return nom;
		}

		if (entities == null) {
			return null;
		}

		if (entities.size() == 0) {
			return null;
		}

		EntityCore nom = null;
		for (int i=0; i<entities.size(); i++) {
			EntityCore entity = entities.get(i);
			if (entity.entitytype.equals("Browser") || entity.entitytype.equals("Mobile Browser")) {
				browserPos = i;
				continue;
			}
			int pos = EntityCore.nominativeEntityTypes.indexOf(entity.entitytype);
			if (pos > -1) {
				// Once a candidate is held, nom.ID > 1 is required, which makes the nom.ID < 1
				// test false, so a later entity replaces it only if its type ranks earlier and
				// both IDs exceed 1. Example: a holder at position 3 with ID 0 is kept even when a
				// position-1 entity with ID 50 follows.
				if ((pos < bestPos || (nom != null && nom.ID < 1)) && (nom == null || (nom.ID > 1 && entity.ID > 1))) {
					bestPos = pos;
					nom  = entity;
				}
			}
		}

		// Browser types never compete above; the last browser seen is used only when
		// userAgentsAsBrowsers is on and the choice is a UserAgent or nothing. A missing property
		// counts as off.
		if (browserPos > -1) {
			Boolean userAgentsAsBrowsers = TelbeTo.getPropertyBool("userAgentsAsBrowsers");
			if (userAgentsAsBrowsers == null) {
				userAgentsAsBrowsers = false;
			}
			if (userAgentsAsBrowsers && nom != null && nom.entitytype.equals("UserAgent")) {
				nom = entities.get(browserPos);
			} else if (userAgentsAsBrowsers && nom == null) {
				nom = entities.get(browserPos);
			}
		}

		this.nom = nom;
		return nom;
	}

	public void filter() {
	}

	/**
	 * Adds each entity's contained entities, or, where they already exist, sets the stored
	 * signature's importance to the containment offset.
	 */
	public void addEntityContains() throws TelbeToException, ConnectionLostException {
		if (this.entities == null) {
			return;
		}

		// Loops over a copy because addEntity appends to this.entities, so newly added contained
		// entities are not expanded in this pass.
		ArrayList<EntityCore> entities = (ArrayList<EntityCore>)this.entities.clone();

		for (int key=0; key<entities.size(); key++) {
			EntityCore entity = entities.get(key);
			ArrayList<Object> contains = entity.getContains();
			if (contains != null) {
				for (int cKey=0; cKey<contains.size(); cKey++) {
					EntityCore newEntity = (EntityCore)contains.get(cKey);
					int offset = 0;
					// Also the starting value that an existing match inherits below, unless the
					// revision check lowers it to -5.
					if (newEntity.isNominative()) {
						offset = EntitySigCollection.containedNominativeComponentOffset;
					} else {
						offset = EntitySigCollection.containedComponentOffset;
					}
					String descriptor = newEntity.descriptor();
					String tmpDescriptor = "";

					boolean remove = false;
					// Three checks find an existing entry: the same descriptor, a stored
					// descriptor that extends it by ":" (the last such one wins), or an entity
					// with the same ID.
					if (this.descriptors.containsValue(descriptor)) {
						remove = true;
						tmpDescriptor = descriptor;
					}

					if (!remove) {
						ArrayList<Object> storedDescriptors = Functions.array_values(descriptors);
						for (Object tmpObj : storedDescriptors) {
							String tmpString = tmpObj.toString();
							if (tmpString.startsWith(descriptor+":")) {
								remove = true;
								tmpDescriptor = tmpString;
							}
						}
					}

					// r counts positions in entities and is used as a key into descriptors, which
					// relies on the parallel indexing of the two.
					if (!remove) {
						int r = 0;
						for (EntityCore e : this.entities) {
							if (e.ID == newEntity.ID) {
								remove = true;
								tmpDescriptor = this.descriptors.get(r);
								// A case-insensitive prefix match of the revisions, at position 0,
								// sets the offset to -5 in place of the default.
								if (Functions.stripos(e.majorrevision, newEntity.majorrevision) == 0) {
									offset = -5;
								}
							}
							r++;
						}
					}

					// If this component already exists in the ESC, don't add it again
					// but set its importance to the offset
					if (remove) {
						// The matching stored signature's importance is overwritten with the
						// offset, not added to it.
						Object eskey = Functions.array_search(tmpDescriptor, this.descriptors);
						if (eskey instanceof Integer) {
							EntitySig es = this.es.get((Integer)eskey);
							es.importance = offset;
						}
					}
					else if (newEntity.entitytype.equals(entity.entitytype)) {
						// A same-type child is forced in under the key "type/ID" with the parent's
						// importance added. Example: parent importance 10, ordinary child ID 42,
						// type "X": added as "X/42" with importance -15 + 10 = -5.
						int esOffset = this.es.get(key).importance;
						this.addEntity(newEntity, true, newEntity.entitytype.concat("/"+String.valueOf(newEntity.ID)), offset+esOffset);
					} else {
						this.addEntity(newEntity, false, "", offset);
					}
				}
			}
		}
	}

	/**
	 * Each signature of the other collection goes through addES, so the same acceptance rules
	 * apply; its tree is merged afterwards.
	 */
	public void addESC(EntitySigCollection esc) throws TelbeToException, ConnectionLostException
	{
		if (esc == null) {
			return;
		}

		ArrayList<EntitySig> ess = esc.es;
		if (ess == null) {
			return;
		}

		for (EntitySig es : ess) {
			addES(es);
		}
		qdt.addQDT(esc.qdt);
	}

	/**
	 * Builds a fresh tree: the nominative entity's own tree (or an empty one named by its
	 * descriptor), then this collection's tree, then each other signature's trees with its
	 * importance applied.
	 */
	public QuantumDataTree getQDT() throws TelbeToException, ConnectionLostException {
		TelbeTo.checkPoint("Getting nom entity");
		EntityCore entity = this.getNominativeEntity();
		if (entity == null) {
			TelbeTo.checkPoint("Null entity returned for nominative");
		} else {
			TelbeTo.checkPoint("Got nom entity "+entity.descriptor());
		}
		if (TelbeTo.getDiag()) {
			this.qdt.print("Current QDT for ESC");
		}

		QuantumDataTree qdt = new QuantumDataTree("",null);
		String nomEntityHash = "";
		if (entity != null) {
			nomEntityHash = entity.hash();
			if (!Functions.isEmpty(nomEntityHash)) {
				TelbeTo.checkPoint("Processing nomEntity hash " + nomEntityHash);
				qdt = entity.getQDT();
				if (qdt == null) {
					qdt = new QuantumDataTree(entity.descriptor(),null);
				}
				TelbeTo.checkPoint("Got QDT, tree is "+qdt.getPackages().size());
				qdt.addState(1,999,1);
			}
		}

		// Runs even when no nominative entity was found, in which case the result starts from an
		// empty root.
		qdt.subsume(this.qdt);
		if (TelbeTo.getDiag()) {
			qdt.print("QDT After initial entity");
		}

		for (EntitySig es : this.es) {
			if (es == null) {
				continue;
			}
			entity = es.getEntity();
			// Skips the nominative entity, which is already the root; when its hash was empty,
			// every entity with an empty hash is skipped too.
			if (entity.hash().equals(nomEntityHash)) {
				continue;
			}

			// The returned tree is ignored and entity.qdt is read below, so this call is relied on
			// to fill that field.
			entity.getQDT();
			if (TelbeTo.getDiag()) {
				entity.qdt.print("Entity " + entity.ID + "QDT");
			}
			// Importance is added to the signature's and the entity's stored trees themselves, so
			// each call to getQDT adds it again.
			es.qdt.addImportance(es.importance);
			entity.qdt.addImportance(es.importance);
			if (TelbeTo.getDiag()) {
				entity.qdt.print("Entity " + entity.ID + "QDT");
			}
			qdt.subsume(es.qdt);
			qdt.subsume(entity.qdt);

			qdt.addEntity(es.path,entity,es.importance);

			if (TelbeTo.getDiag()) {
				qdt.print("QDT After Entity " + entity.ID);
			}
		}

		// Replaces the accumulated tree with the rebuilt one, so later addES calls merge into this
		// result.
		this.qdt = qdt;

		if (TelbeTo.getDiag()) {
			qdt.print("Final QDT");
		}

		return qdt;
	}

	public void resetRootEntity() throws TelbeToException, ConnectionLostException {
		EntityCore nom = this.getNominativeEntity();
		if (nom == null) {
			return;
		}
		if (qdt == null) {
			return;
		}
		qdt.resetRootEntity(nom);
	}

	public void addDescriptor(String descriptor) throws TelbeToException, ConnectionLostException {
		this.addDescriptor(descriptor,"");
	}

	public void addDescriptor(String descriptor, String sig) throws TelbeToException, ConnectionLostException
	{
		// Splits on ":" so "Type:Cat:Desc" becomes ["Type", "Cat", "Desc"] before the signature is
		// built.
		ArrayList<String> descArray = Functions.explode(":", descriptor);
		EntitySig es = new EntitySig(descArray, sig);
		this.addES(es);
	}

	public void addEntity(EntityCore entity) throws TelbeToException, ConnectionLostException
	{
		this.addEntity(entity, false, "", 0);
	}

	public void addEntity(EntityCore entity, boolean force) throws TelbeToException, ConnectionLostException
	{
		this.addEntity(entity, force, "", 0);
	}

	public void addEntity(EntityCore entity, boolean force, String entitytype) throws TelbeToException, ConnectionLostException
	{
		this.addEntity(entity, force, entitytype, 0);
	}

	/**
	 * Builds an eight-part descriptor from the entity's fields and attaches the entity directly,
	 * so fillEntity has an entity already set. An empty entitytype argument means the entity's own
	 * type is used as its key in entityTypes.
	 */
	public void addEntity(EntityCore entity, boolean force, String entitytype, int importanceOffset) throws TelbeToException, ConnectionLostException
	{
		// Any addition may change which entity is nominative, so the cached choice is dropped.
		this.nom = null;
		ArrayList<String> desc = new ArrayList<String>();
		desc.add(entity.entitytype);
		desc.add(entity.category);
		desc.add(entity.description);
		desc.add(Functions.nn(entity.subclass));
		desc.add(Functions.nn(entity.majorrevision));
		desc.add(Functions.nn(entity.minorrevision));
		desc.add(Functions.nn(entity.connection));
		desc.add(Functions.nn(entity.build));
		EntitySig es = new EntitySig(desc, "");
		es.entity = entity;

		if (Functions.isEmpty(entitytype)) {
			entitytype = entity.entitytype;
		}
		es.importance = importanceOffset;
		this.addES(es, force, entitytype);
	}

	public void addES(EntitySig es) throws TelbeToException, ConnectionLostException
	{
		this.addES(es, false);
	}

	public void addES(EntitySig es, boolean force) throws TelbeToException, ConnectionLostException
	{
		this.addES(es, force, "");
	}

	/**
	 * With force set, every check after the duplicate-descriptor test is bypassed and the
	 * signature is appended. entitytype is the key recorded in entityTypes and may differ from the
	 * entity's real type.
	 */
	public void addES(EntitySig es, boolean force, String entitytype) throws TelbeToException, ConnectionLostException
	{
		if (es == null) {
			return;
		}

		// Compared below with the MD5 of subclass:majorrevision:build for each of two entities
		// with the same hash.
		String emptyHash = "4501c091b0366d76ea3218b6cfdd8097";

		if (Functions.isEmpty(entitytype)) {
			entitytype = es.getEntityType();
		}

		// Merged before any check, so the data of signatures that return early or are rejected
		// still reaches the tree.
		qdt.addQDT(es.qdt);

		if (Functions.isEmpty(entitytype)) {
			return;
		}

		// A type key that has not been seen yet is accepted at first; the loop below cancels that
		// if an entity of the same real type is already stored, so a "type/ID" key alone does not
		// get an entry in.
		boolean accept = false;
		if (!entityTypes.contains(entitytype)) {
			accept = true;
		}

		es.fillEntity();

		EntityCore entity = es.entity;
		if (entity == null) {
			return;
		}
		// Such entities return here without being recorded in rejected.
		if (!this.allowNominativeEntities && entity.isNominative()) {
			return;
		}

		if (accept) {
			for (int r=0; r<entities.size(); r++) {
				if (entity.entitytype.equals(entities.get(r).entitytype)) {
					accept = false;
					break;
				}
			}
		}

		String descriptor = entity.descriptor();
		// An exact descriptor already stored ends the call silently, even when force is set.
		if (Functions.in_array(descriptor, this.descriptors)) {
			return;
		}

		// Exclusivity sets the policy: 0 allows more than one entity with the same hash when
		// subclass, majorrevision or build differ; 1 allows one per hash; 2 merges into or
		// replaces a stored entry and never appends; any other value rejects.
		if (!accept && !force) {
			switch (entity.exclusivity) {
				case 0:
						if (!entityHashes.contains(entity.hash)) {
							accept = true;
							break;
						}
						accept = true;
						for (int i=0; i<entities.size(); i++) {
							EntityCore testEntity = entities.get(i);
							if (entity.hash.equals(testEntity.hash)) {
								String evHash = Functions.md5(entity.subclass+":"+entity.majorrevision+":"+entity.build);
								String testHash = Functions.md5(testEntity.subclass+":"+testEntity.majorrevision+":"+testEntity.build);
								// If the stored entity's fingerprint equals emptyHash and the new
								// one's does not, the new entity replaces it in entities only; es,
								// hashes and descriptors stay as they were.
								if (testHash.equals(emptyHash) && !evHash.equals(emptyHash)) {
									entities.set(i,entity);
									accept = false;
									break;
								} else if (evHash.equals(testHash)) {
									accept = false;
									break;
								}
							}
						}
						break;
				case 1:
						if  (!entityHashes.contains(entity.hash)) {
							accept = true;
						}
						break;
				// Accepts nothing. With no sig and a known hash, empty fields of stored entities
				// with that hash are filled from the new one. Otherwise, with no sig, each stored
				// signature of the same type and lower importance is swapped out at its key in all
				// four structures.
				case 2:
						accept = false;
						if (Functions.isEmpty(es.sig) && entityHashes.contains(entity.hash)) {
							for(EntityCore cEntity : entities) {
								if (cEntity != null && cEntity.hash.equals(entity.hash)) {
									String oldDescriptor = cEntity.descriptor();
									boolean changed = false;
									if (!Functions.isEmpty(entity.build) && Functions.isEmpty(cEntity.build)) {
										cEntity.build = entity.build;
										changed = true;
									}
									if (!Functions.isEmpty(entity.subclass) && Functions.isEmpty(cEntity.subclass)) {
										cEntity.subclass = entity.subclass;
										changed = true;
									}
									if (!Functions.isEmpty(entity.connection) && Functions.isEmpty(cEntity.connection)) {
										cEntity.connection = entity.connection;
										changed = true;
									}
									if (Functions.isEmpty(cEntity.majorrevision) && !Functions.isEmpty(entity.majorrevision)) {
										cEntity.majorrevision = entity.majorrevision;
										changed = true;
									}
									if (changed) {
										// String.valueOf turns a null search result into "null",
										// and a non-numeric key fails parseInt and is skipped, so
										// descriptors are only rewritten for a real integer key.
										String sKey = String.valueOf(Functions.array_search(oldDescriptor, descriptors));
										if (sKey != null && !sKey.equals("null")) {
											try {
												Integer dKey = Functions.parseInt(sKey);
												if (dKey != null) {
													descriptors.put(dKey, entity.descriptor());
												}
											} catch (NumberFormatException e) {}
										}
										// The stored entity's index is the key, so the signature
										// list stays aligned with entities.
										this.es.set(this.entities.indexOf(cEntity), es);
									}
								}
							}
						}
						else {
							if (Functions.isEmpty(es.sig)) {
								ArrayList<Integer> keys = Functions.array_keys(this.es);
								for (Integer key : keys) {
									EntitySig ces = this.es.get(key);
									if (ces.entity.entitytype.equals(es.entity.entitytype)) {
										// Only strictly greater importance wins. Example: stored
										// -15 and new 0 means the new entry takes that key; equal
										// values leave the stored one.
										if (es.importance > ces.importance) {
											this.descriptors.put(key,es.entity.descriptor());
											this.entities.set(key, es.entity);
											this.entityHashes.set(key, es.entity.hash);
											this.es.set(key, es);
											accept = false;
										}
									}
								}
							}
						}
						break;
				default:
						accept = false;
						break;
			}
		}

		// Appended together so that the new index is shared by es, entities, entityHashes and the
		// descriptor key.
		if (accept || force) {
			this.es.add(es);
			this.entities.add(entity);
			this.entityHashes.add(entity.hash);
			this.descriptors.put(this.es.size()-1,entity.descriptor());
			if (!this.entityTypes.contains(entitytype)) {
				this.entityTypes.add(entitytype);
			}
		} else {
			// Exclusivity-2 signatures that replaced or updated a stored entry also end up here,
			// because accept stays false.
			rejected.add(es);
		}
	}

	/**
	 * Returns the live list the collection uses, not a copy.
	 */
	public ArrayList<EntityCore> getEntities() {

		return entities;
	}

	/**
	 * Follows the order of es and skips null entries.
	 */
	public ArrayList<String> getDescriptors() {
		ArrayList<String> output = new ArrayList<String>();
		if (this.es == null) {
			return output;
		}
		for (EntitySig es : this.es) {
			if (es == null) {
				continue;
			}
			output.add(es.descriptor);
		}
		return output;
	}

	/**
	 * Groups descriptors under the signature's own type, with type keys in first-seen order.
	 */
	public LinkedHashMap<String, Object> getDescriptorTree() {
		LinkedHashMap<String, Object> output = new LinkedHashMap<String, Object>();

		for (EntitySig es : this.es) {
			String et = es.getEntityType();
			if (!output.containsKey(et)) {
				output.put(et, new ArrayList<String>());
			}

			@SuppressWarnings("unchecked")
			ArrayList<String> tmp = (ArrayList<String>)output.get(et);
			tmp.add(es.descriptor);
		}

		return output;
	}

	public LinkedHashMap<String, Object> getEntityTree() {
		LinkedHashMap<String, Object> output = new LinkedHashMap<String, Object>();

		for (EntitySig es : this.es) {
			String et = es.getEntityType();
			if (!output.containsKey(et)) {
				output.put(et, new ArrayList<Object>());
			}

			@SuppressWarnings("unchecked")
			ArrayList<Object> tmp = (ArrayList<Object>)output.get(et);
			tmp.add(es.entity);
		}

		return output;
	}

	/**
	 * Empty string when no nominative entity exists; otherwise its category.
	 */
	public String getManufacturer() throws TelbeToException {
		EntityCore nomEntity = this.getNominativeEntity();
		if (nomEntity == null) {
			return "";
		}

		return nomEntity.category;
	}

	public String getModel() throws TelbeToException {
		EntityCore nomEntity = this.getNominativeEntity();
		if (nomEntity == null) {
			return "";
		}

		return nomEntity.description;
	}

	public LinkedHashMap<String, Object> getExportProfile() throws TelbeToException, ConnectionLostException {
		return this.getExportProfile("");
	}
	/**
	 * Exports the tree, then adds identifiers, aliases and overrides, and infers a device type.
	 * Schema tags are found by case-sensitive substring tests, so one schema string can match
	 * several of them.
	 */
	public LinkedHashMap<String, Object> getExportProfile(String schema) throws TelbeToException, ConnectionLostException {
		if (schema==null) {
			schema = "";
		}
		TelbeTo.checkPoint("Generating profile");

		LinkedHashMap<String, Object> profile = SchemaPropertyCore.export(qdt, schema);

		TelbeTo.checkPoint("Generated Profile");
		// Component descriptors in index order, joined by commas.
		profile.put("components", Functions.implode(",", Functions.array_values(this.descriptors)));

		EntityCore nomEntity = this.getNominativeEntity();

		if (nomEntity != null) {
			if (schema.contains("W3C")) {
				profile.put("vendor", nomEntity.category);
				profile.put("model", nomEntity.description);
			}

			if (schema.contains("WURFL")) {
				profile.put("brand_name", nomEntity.category);
				profile.put("model_name", nomEntity.description);
			}

			if (schema.contains("UAProfile")) {
				profile.put("vendor", nomEntity.category);
				profile.put("model", nomEntity.description);
			}

			if (schema.contains("DR")) {
				profile.put("manufacturer", nomEntity.category);
				profile.put("model", nomEntity.description);
			}

			ArrayList<String> status = new ArrayList<>();
			status.add("1");
			status.add("2");

			// Only aliases with status "1" or "2" are listed as alternative descriptors and IDs.
			ArrayList<EntityAliasCore> akas = EntityAliasCore.getAliasCollection(nomEntity.id(), status);

			ArrayList<String> descriptors = new ArrayList<String>();
			ArrayList<String> hashes = new ArrayList<String>();

			for (EntityAliasCore ea : akas) {
				if (ea == null) {
					continue;
				}
				String desc = ea.entitytype + ":" + ea.category + ":" + ea.description;
				hashes.add(ea.hash);
				descriptors.add(desc);
			}

			profile.put("deviceid", nomEntity.hash);
			profile.put("id", nomEntity.hash);
			profile.put("devicedescriptor", nomEntity.entitytype + ":" + nomEntity.category + ":" + nomEntity.description);
			profile.put("altdescriptors", Functions.implode(",", descriptors));
			profile.put("altids", Functions.implode(",", hashes));

			LinkedHashMap<String, Object> where = new LinkedHashMap<String, Object>();

			// Overrides for alias hashes are applied first, and the entity's own hash overrides
			// come after them, so its own values win where both set the same key.
			if (hashes.size() > 0) {
				LinkedHashMap<String, Object> whereHashes = new LinkedHashMap<String, Object>();
				whereHashes.put("op", "in");
				whereHashes.put("value", hashes);
				where.put("entityhash", whereHashes);
				DBLink dbl = EntityCore.dbLink.get();
				if (dbl == null) {
					dbl = TelbeTo.getDBLink();
				}
				profile.put("dbconn", dbl.getConnectionInfo());
				this.addOverrides(profile, where, true);
			}

			where = DBLink.whereClause("entityhash", this.nom.hash);
			this.addOverrides(profile, where, true);
			where.clear();

			String deviceType = nomEntity.entitytype;

			// A missing property counts as off.
			Boolean readersAsTablets = TelbeTo.getPropertyBool("readersAsTablets");
			if (readersAsTablets == null) {
				readersAsTablets = false;
			}
			if (readersAsTablets && nomEntity != null && nomEntity.entitytype.equals("e-Reader")) {
				deviceType = "Tablet";
			}

			LinkedHashMap<String, Object> et = null;
			// For a UserAgent entity the type is inferred from the detected browsers: any Mobile
			// Browser gives "Mobile Device", otherwise a Browser gives "Desktop". et is a new map,
			// so the shift below does not touch stored lists.
			if (nomEntity != null && nomEntity.entitytype.equals("UserAgent")) {
				et = this.getEntityTree();
				if (et != null && et.containsKey("Mobile Browser")) {
					deviceType = "Mobile Device";
				} else if (et != null && et.containsKey("Browser")) {

					deviceType = "Desktop";

					@SuppressWarnings("unchecked")
					ArrayList<Object> eArr = (ArrayList<Object>)et.get("Browser");
					if (eArr != null) {
						EntityCore e = (EntityCore)Functions.array_shift(eArr);
						if (e.entitytype.equals("Mobile Browser")) {
							deviceType = "Mobile Device";
						}
					}
				}
			}

			// A UserAgent that no browser rule resolved is reported as "Desktop".
			if (deviceType.equals("UserAgent")) {
				deviceType = "Desktop";
			}

			where.put("entityhash", "generic_"+deviceType);
			// Generic overrides only fill keys that are still absent; the type-specific set runs
			// before the plain "generic" set, so it takes precedence.
			this.addOverrides(profile, where, false);
			where.clear();
			where.put("entityhash", "generic");
			this.addOverrides(profile,where, false);

			profile.put("type", deviceType);

			// et is only built for UserAgent entities, so this rewrite applies only to them.
			if (et != null && et.containsKey("UserAgent")) {
				if (!TelbeTo.getEnableUserAgentEntityType()) {
					while (true) {
						String uaKey = (String)Functions.array_search(nomEntity.category, profile);
						if (uaKey != null) {
							profile.put(uaKey, "Generic");
						} else {
							break;
						}
					}

					// The guard stops the loop when the description already equals deviceType,
					// since writing a value back unchanged would keep matching forever.
					while (!deviceType.equals(nomEntity.description)) {
						String uaKey = (String)Functions.array_search(nomEntity.description, profile);
						if (uaKey != null) {
							profile.put(uaKey, deviceType);
						} else {
							break;
						}
					}
				}
			}
		}

		return profile;
	}

	/**
	 * Looks up override rows for a where clause and merges them into profile. With override true,
	 * existing keys are replaced; with false, only absent keys are filled. Throws on a null where
	 * and does nothing when where is empty or the thread has no DBLink.
	 */
	void addOverrides(LinkedHashMap<String, Object> profile, LinkedHashMap<String, Object> where, boolean override) throws TelbeToException, ConnectionLostException {


	boolean doHighlights = TelbeTo.getOverrideHighlight();

	if (where == null) {
		throw new TelbeToException("Null where passed into addOverrides", null);
	}

	if (where.size() == 0) {
		return;
	}

	DBLink dbl = dbLink.get();

	if (dbl != null) {
		LinkedHashMap<String, Object> overrides = null;
		// The cache key is the MD5 of the serialized where clause, so equal clauses share one
		// cached result across all threads.
		String cacheKey = Functions.md5(Functions.serialize(where));

		synchronized (gOverrides) {
			if (gOverrides.containsKey(cacheKey)) {
				overrides = (LinkedHashMap<String, Object>) gOverrides.get(cacheKey);
			}
		}

		if (overrides == null) {
			// Checked again under the lock, and the fetch runs inside it, so two threads that miss
			// together do not both query.
			synchronized (gOverrides) {
				if (gOverrides.containsKey(cacheKey)) {
					overrides = (LinkedHashMap<String, Object>) gOverrides.get(cacheKey);
				} else {
					overrides = dbl.simpleFetch("entity_overrides", DBLink.allFields, where);
					// A null result is not cached, so the next call with the same clause queries
					// again.
					if (overrides != null) {
						gOverrides.add(cacheKey, overrides);
					}
				}
			}
		}

		if (overrides != null) {

			for (Map.Entry<String, Object> entry : overrides.entrySet()) {

				Object rowObj = entry.getValue();
				if (rowObj instanceof LinkedHashMap) {

					@SuppressWarnings("unchecked")
					LinkedHashMap<String, Object> row = (LinkedHashMap<String, Object>)rowObj;
					String key = Functions.gvString(row, "key");

					// Keys already present are left alone when override is false.
					if (!override && profile.containsKey(key)) {
						continue;
					}

					String oldValue  = Functions.gvString(profile, key);
					String value = Functions.gvString(row,"value");

					if (doHighlights) {
						if (Functions.isEmpty(key) || Functions.isEmpty(value) || value.equals(oldValue)) {
							continue;
						}

						// Highlight suffixes: "+" for a new key from an override, "^" for a
						// filled-in key, and "!" for a changed existing value. Example: screen
						// "320" overridden with "480" becomes "480!".
						if (Functions.isEmpty(oldValue)) {
							if (override) {
								profile.put(key, value.concat("+"));
							} else {
								profile.put(key, value.concat("^"));
							}
						} else {
							profile.put(key, value.concat("!"));
						}
					} else {
						profile.put(key, value);
					}
				}
			}
		}
	}
	}

	/**
	 * Takes effect for later addES calls only; entities already accepted remain.
	 */
	void refuseNominativeEntities() {
		this.allowNominativeEntities = false;
	}

	void permitNominativeEntities() {
		this.allowNominativeEntities = true;
	}

}
