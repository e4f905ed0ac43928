/*
 * Builds and holds the property profile of one detected device, kept in three ordered maps:
 * computed results, overrides and metadata. Each static factory first resolves an
 * EntitySigCollection from headers, a phone ID, a UAProfile URL, a TAC, an entity id or hash, or a
 * type, category and description, and stores it in esc. getProfile then registers schema
 * properties, fills results from esc.qdt, records detection metadata and layers rows from the
 * entity_overrides table on top. By default, reads through getValue and matches consult an
 * override before the computed result. esc must be set by detect, processDetection or detectDevice
 * before fillMe, getProfile or addOverrides run, because each of them dereferences it.
 */
package com.telbeto.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class DRProfile {
	/**
	 * Computed values written by fillMe through addResult, or by addProfileResult. addResult keys
	 * them by display_name when strictExportNames is on and by property name otherwise, and a
	 * later entry with the same key replaces the earlier one.
	 */
	public LinkedHashMap<String, DRProfileResult> results = new LinkedHashMap<String, DRProfileResult>();
	/**
	 * One override per key. getValue, matches and getAllValues let it win over the same key in
	 * results; a forced addOverride replaces it, and a non-forced one leaves it untouched.
	 */
	public LinkedHashMap<String, DRProfileResult> overrides = new LinkedHashMap<String, DRProfileResult>();
	/**
	 * Detection facts such as deviceid, type and customised, each stored by addMetadata as a
	 * one-value result with importance 999 and read back through getAllMetadata.
	 */
	public LinkedHashMap<String, DRProfileResult> metadata = new LinkedHashMap<String, DRProfileResult>();

	/**
	 * Copied into each result built by addResult and each override built by addOverride;
	 * addMetadata and addProfileResult do not set it.
	 */
	public String boolFormat = "truefalse";
	public boolean strictExportNames = true;
	public HTTPHeadersCore headers = null;
	public EntitySigCollection esc = null;
	/**
	 * Schema properties registered by addSP under the same key rule as addResult. fillMe computes
	 * one result per usable entry, and addOverride reuses an entry whose key matches.
	 */
	public LinkedHashMap<String, SchemaPropertyCore> schema = new LinkedHashMap<String, SchemaPropertyCore>();
	/**
	 * Set once fillMe completes, so later calls from getAllValues or a repeated getProfile skip
	 * recomputing; nothing in this class sets it back to false.
	 */
	public boolean filled = false;
	public String source = "";
	/**
	 * While false, getProfileFromHeaders neither reads nor writes the profile cache.
	 */
	static boolean profileCache = false;

	public DRProfile() {
		this(true, "truefalse", "");
	}

	public DRProfile(boolean strictExportNames) {
		this(strictExportNames, "truefalse", "");
	}
	
	public DRProfile(boolean strictExportNames, String boolFormat) {
		this(strictExportNames, boolFormat, "");
	}

	/**
	 * An argument that Functions.isEmpty reports as empty leaves the default in place, so the
	 * shorter constructors, which pass "" for source, keep source at "".
	 */
	public DRProfile(boolean strictExportNames, String boolFormat, String source) {
		this.strictExportNames = strictExportNames;
		if (!Functions.isEmpty(boolFormat)) {
			this.boolFormat = boolFormat;
		}
		if (!Functions.isEmpty(source)) {
			this.source = source;
		}
	}

	public boolean matches(String key, String value) {
		return matches(key, value, true);
	}

	/**
	 * A matching override returns true at once, but a non-matching override does not block the
	 * check: it falls through to results. With override x="a" and result x="b", matches("x","b")
	 * is still true.
	 */
	public boolean matches(String key, String value, boolean checkOverrides) {
		DRProfileResult result = null;
		if (checkOverrides) {
			result = getOverrideObject(key);
			if (result != null && result.matches(value)) {
				return true;
			}
		}
		result = getProfileResult(key);
		if (result == null) {
			return false;
		}
		return result.matches(value);
	}

	/**
	 * Consults overrides only; a key that has no override never matches, whatever results holds
	 * for it.
	 */
	public boolean matchesOverride(String key, String value) {
		DRProfileResult result = null;
		result = getOverrideObject(key);
		if (result == null) {
			return false;
		}
		return result.matches(value);
	}

	/**
	 * Returns null both for an absent field and for a field mapped to null.
	 */
	public DRProfileResult getProfileResult(String field) {
		if (!results.containsKey(field)) {
			return null;
		}
		return results.get(field);
	}

	public boolean overrideExists(String field) {
		return overrides.containsKey(field);
	}

	public DRProfileResult getOverrideObject(String field) {
		if (!overrideExists(field))
			return null;
		return overrides.get(field);
	}

	public Object getOverride(String field) {
		DRProfileResult override = getOverrideObject(field);
		if (override == null) {
			return null;
		}
		return override.getValue();
	}

	public Object getValue(String field) {
		return getValue(field, true);
	}

	/**
	 * An override whose value is null counts as absent, so the computed result is returned
	 * instead.
	 */
	public Object getValue(String field, boolean checkOverrides) {
		if (checkOverrides) {
			Object override = getOverride(field);
			if (override != null) {
				return override;
			}
		}
		DRProfileResult result = null;
		result = getProfileResult(field);
		if (result == null) {
			return null;
		}
		return result.getValue();
	}

	/**
	 * Keyed by pr.getKey(), replacing any result with that key; unlike addResult it leaves the
	 * result's bool format as it is.
	 */
	public boolean addProfileResult(DRProfileResult pr) {
		if (pr == null) {
			return false;
		}
		results.put(pr.getKey(), pr);
		return true;
	}

	/**
	 * The key follows the same rule as addSP, so results line up with schema keys; the value list
	 * and importances go to DRProfileResult.newResult unchanged.
	 */
	public void addResult(SchemaPropertyCore sp, ArrayList<String> value, LinkedHashMap<String, Integer> importances) {
		String key;
		if (strictExportNames) {
			key = sp.display_name;
		} else {
			key = sp.property;
		}
		DRProfileResult result = DRProfileResult.newResult(key, value, importances, sp);
		result._boolFormat = boolFormat;
		results.put(key, result);
	}

	public ArrayList<String> getFieldList() {
		return Functions.array_keys_string(results);
	}

	/**
	 * Returns 0 for a field with no computed result; overrides are not consulted.
	 */
	public int getImportance(String field, String value) {
		DRProfileResult pr = getProfileResult(field);
		if (pr == null) {
			return 0;
		}
		return pr.getImportance(value);
	}

	public void addMetadata(String key, String value) throws TelbeToException, ConnectionLostException {
		addMetadata(key, value, "Literal");
	}

	/**
	 * Builds a throwaway schema property whose property and display name are both the key, wraps
	 * the value in a one-element list and gives it importance 999. An existing metadata entry with
	 * the same key is replaced.
	 */
	public void addMetadata(String key, String value, String type) throws TelbeToException, ConnectionLostException {
		SchemaPropertyCore sp = new SchemaPropertyCore();
		LinkedHashMap<String, Integer> importances = new LinkedHashMap<String, Integer>();
		sp.property = key;
		sp.display_name = key;
		sp.type = type;
		importances.put(key, 999);
		ArrayList<String> valueArray = new ArrayList<String>(Arrays.asList(value));
		metadata.put(key, DRProfileResult.newResult(key, valueArray, importances, sp));
	}

	public LinkedHashMap<String, Object> getAllMetadata() {
		return getAllMetadata(true);
	}
	
	/**
	 * With includeQDT set and a QDT present, output is esc.qdt.metadata itself, so this profile's
	 * entries are put into that map and a same-named QDT entry is overwritten. Because of the
	 * short-circuit, esc is only dereferenced when includeQDT is true. Entries with a null key or
	 * result are skipped.
	 */
	public LinkedHashMap<String, Object> getAllMetadata(boolean includeQDT) {
		LinkedHashMap<String, Object> output = new LinkedHashMap<String, Object>();
		if (includeQDT && esc.qdt != null) {
			output = esc.qdt.metadata;
		}
		for (Map.Entry<String, DRProfileResult> entry : metadata.entrySet()) {
			String key = entry.getKey();
			DRProfileResult result = entry.getValue();
			if (result == null) {
				continue;
			}
			if (key == null) {
				continue;
			}
			output.put(key, result.getValue());
		}
		return output;
	}

	/**
	 * Assigns a new map instead of clearing the old one, so a reference taken earlier through the
	 * public field keeps the old entries.
	 */
	public void clearOverrides() {
		overrides = new LinkedHashMap<String, DRProfileResult>();
	}

	public void addOverride(String key, String value) throws TelbeToException, ConnectionLostException {
		addOverride(key, value, true, "Literal", "");
	}

	public void addOverride(String key, String value, boolean force) throws TelbeToException,
	ConnectionLostException {
		addOverride(key, value, force, "Literal", "");
	}

	public void addOverride(String key, String value, boolean force, String type) throws TelbeToException,
	ConnectionLostException {
		addOverride(key, value, force, type, "");
	}

	public void addOverride(String key, String value, boolean force, String type, String source) throws TelbeToException, ConnectionLostException {
		LinkedHashMap<String, Integer> importances = new LinkedHashMap<String, Integer>();
		// A non-forced override is dropped when the value already matches the stored result, or
		// when an override exists for this key. Forced overrides get importance 200, others 0.
		if (!force) {
			if (matches(key, value)) {
				return;
			}
			if (overrideExists(key)) {
				return;
			}
			importances.put(key, 0);
		} else {
			importances.put(key, 200);
		}

		// When schema already holds the key, that property is reused and the type argument is not
		// applied; only a freshly built property takes the type, with an empty error.
		SchemaPropertyCore sp;
		if (schema.containsKey(key)) {
			sp = schema.get(key);
		} else {
			sp = new SchemaPropertyCore();
			sp.property = key;
			sp.display_name = key;
			sp.type = type;
			sp.error = "";
		}
		ArrayList<String> valueArray = new ArrayList<String>(Arrays.asList(value));
		DRProfileResult result = DRProfileResult.newResult(key, valueArray, importances, sp);
		result.setSource(source);
		result._boolFormat = boolFormat;
		overrides.put(key, result);
	}

	/**
	 * Flattens each override to a string through Functions.nn and toString, skipping entries whose
	 * key or result is null, in insertion order.
	 */
	public LinkedHashMap<String, String> getAllOverrides() {
		LinkedHashMap<String, String> output = new LinkedHashMap<String, String>();
		for (Map.Entry<String, DRProfileResult> entry : overrides.entrySet()) {
			String key = entry.getKey();
			if (key == null) {
				continue;
			}
			DRProfileResult result = entry.getValue();
			if (result == null) {
				continue;
			}
			Object value = Functions.nn(result.getValue());
			output.put(key, value.toString());
		}
		return output;
	}

	public LinkedHashMap<String, String> getAllData() {
		LinkedHashMap<String, String> output = new LinkedHashMap<String, String>();
		for (Map.Entry<String, DRProfileResult> entry : results.entrySet()) {
			String key = entry.getKey();
			if (key == null) {
				continue;
			}
			DRProfileResult result = entry.getValue();
			if (result == null) {
				continue;
			}
			Object value = Functions.nn(result.getValue());
			output.put(key, value.toString());
		}
		return output;
	}

	/**
	 * A null property is ignored; a later property that resolves to the same key replaces the
	 * earlier one.
	 */
	public void addSP(SchemaPropertyCore sp) {
		if (sp == null) {
			return;
		}
		String key;
		if (strictExportNames) {
			key = sp.display_name;
		} else {
			key = sp.property;
		}
		schema.put(key, sp);
	}

	/**
	 * fillMe runs first so that results exist. putAll then lets an override replace a same-key
	 * value while the key keeps its position from results, and keys found only in overrides are
	 * appended at the end.
	 */
	public LinkedHashMap<String, String> getAllValues() throws TelbeToException, ConnectionLostException {
		fillMe();
		LinkedHashMap<String, String> data = getAllData();
		LinkedHashMap<String, String> overrides = getAllOverrides();
		data.putAll(overrides);
		return data;
	}

	/**
	 * Needs esc and esc.qdt to be set. Properties with a positive error_trap or an empty
	 * output_map are skipped. A value that Functions.is_array accepts is stored as the list
	 * itself; any other value is stored as a one-element list of its string form.
	 */
	public void fillMe() throws TelbeToException, ConnectionLostException {
		if (filled) {
			return;
		}
		esc.qdt.processPackages();
		for (Map.Entry<String, SchemaPropertyCore> entry : schema.entrySet()) {
			SchemaPropertyCore nsp = entry.getValue();
			if (nsp == null) {
				continue;
			}
			if (nsp.error_trap > 0 || Functions.isEmpty(nsp.output_map)) {
				continue;
			}
			LinkedHashMap<String, Integer> importances = new LinkedHashMap<String, Integer>();
			// getObjectValue fills the importances map passed in, and addResult then stores that
			// map with the value.
			Object value = SchemaPropertyCore.getObjectValue(esc.qdt, nsp, importances);
			if (Functions.is_array(value)) {
				addResult(nsp, (ArrayList<String>) value, importances);
			} else {
				addResult(nsp, new ArrayList<String>(Arrays.asList(value.toString())), importances);
			}
		}
		filled = true;
	}

	public void getProfile() throws TelbeToException, ConnectionLostException {
		getProfile("");
	}

	/**
	 * schemas is a comma-separated list, and the properties of every named schema are registered
	 * before fillMe computes the results. Override layers are applied in this order: alias hashes
	 * and the entity's own hash, both forced, then generic_<type> and generic, both non-forced. A
	 * later forced layer therefore replaces an earlier one, while the generic layers only fill
	 * keys that still have no override. For example, alias x="a" is replaced by the entity's own
	 * x="b", and generic_Tablet x="c" is dropped.
	 */
	public void getProfile(String schemas) throws TelbeToException, ConnectionLostException {
		ArrayList<String> schemaArray = Functions.explode(",", schemas);
		TelbeTo.checkPoint("Getting profile");

		for (String schemaToUse : schemaArray) {
			LinkedHashMap<String, SchemaPropertyCore> schemaCollection = SchemaPropertyCore
			.getSchema(schemaToUse);
			for (Map.Entry<String, SchemaPropertyCore> entry : schemaCollection.entrySet()) {
				SchemaPropertyCore sp = entry.getValue();
				if (sp != null) {
					addSP(sp);
				}
			}
		}

		fillMe();

		TelbeTo.checkPoint("Generated Profile");
		// When detection found no nominative entity, a UserAgent entity is added from the headers'
		// user agent, so headers must be set on this path.
		EntityCore nomEntity = esc.getNominativeEntity();
		if (nomEntity == null) {
			nomEntity = EntityCore.addEntity("UserAgent", "UserAgent", headers.ua);
		}
		// Only aliases with status "1" or "2" are collected into descriptors and hashes.
		ArrayList<String> statusArray = new ArrayList<String>(Arrays.asList("1", "2"));
		ArrayList<EntityAliasCore> akas = EntityAliasCore.getAliasCollection(nomEntity.id(),
				statusArray);
		ArrayList<String> descriptors = new ArrayList<String>();
		ArrayList<String> hashes = new ArrayList<String>();
		for (EntityAliasCore ea : akas) {
			if (ea == null) {
				continue;
			}
			// Descriptor format is entitytype:category:description, e.g. "Phone:Maker:Model".
			String desc = ea.entitytype + ":" + ea.category + ":" + ea.description;
			hashes.add(ea.hash);
			descriptors.add(desc);
		}
		addMetadata("deviceid", nomEntity.hash);
		addMetadata("id", nomEntity.hash);
		addMetadata("devicedescriptor", nomEntity.entitytype + ":" + nomEntity.category + ":"
				+ nomEntity.description);
		addMetadata("components", Functions.implode(",", descriptors));
		if (headers != null) {
			addMetadata("uid", headers.uid);
		}
		// components above is built from the same descriptors, so it holds the same joined string
		// as altdescriptors.
		addMetadata("altdescriptors", Functions.implode(",", descriptors));
		addMetadata("altids", Functions.implode(",", hashes));
		LinkedHashMap<String, Object> where = new LinkedHashMap<String, Object>();
		// dbconn metadata and alias-hash overrides are added only when the entity has at least one
		// alias.
		if (hashes.size() > 0) {
			LinkedHashMap<String, Object> whereHashes = new LinkedHashMap<String, Object>();
			whereHashes.put("op", "in");
			whereHashes.put("value", hashes);
			where.put("entityhash", whereHashes);
			DBLink  dbLink = EntityCore.dbLink.get();
			if(dbLink == null){
				dbLink = TelbeTo.getDBLink();
			}			
			addMetadata("dbconn", dbLink.getConnectionInfo());
			addOverrides(where, true);
		}
		where = DBLink.whereClause("entityhash", nomEntity.hash);
		addOverrides(where, true);
		where.clear();
		String deviceType = nomEntity.entitytype;
		// An unset readersAsTablets property is treated as false, so e-Readers keep their own
		// type.
		Boolean readersAsTablets = TelbeTo.getPropertyBool("readersAsTablets");
		if (readersAsTablets == null) {
			readersAsTablets = false;
		}
		if (readersAsTablets && nomEntity != null && nomEntity.entitytype.equals("e-Reader")) {
			deviceType = "Tablet";
		}
		LinkedHashMap<String, Object> et = null;
		// For a UserAgent entity the entity tree decides the type. A Mobile Browser key gives
		// "Mobile Browser". A Browser key gives "Desktop", or "Mobile Device" when the first
		// entity under Browser is itself a Mobile Browser.
		if (nomEntity != null && nomEntity.entitytype.equals("UserAgent")) {
			et = esc.getEntityTree();
			if(et != null && et.containsKey("Mobile Browser")){
				deviceType = "Mobile Browser";
			} else if (et != null && et.containsKey("Browser")) {
				deviceType = "Desktop";
				ArrayList<Object> eArr = (ArrayList<Object>) et.get("Browser");
				if(eArr != null){
					EntityCore e = (EntityCore) Functions.array_shift(eArr);
					if(e != null && e.entitytype.equals("Mobile Browser")){
						deviceType = "Mobile Device";
					}
				}
			}
		}
		// A type still left as UserAgent is reported as Desktop, so the next lookup uses
		// generic_Desktop.
		if (deviceType.equals("UserAgent")) {
			deviceType = "Desktop";
		}
		where.put("entityhash", "generic_" + deviceType);
		addOverrides(where, false);
		where.clear();
		where.put("entityhash", "generic");
		addOverrides(where, false);
		addMetadata("type", deviceType);
		// When the tree has a UserAgent key and the global setting is off, every result whose
		// value equals the entity's category is overridden with "Generic", and every result equal
		// to its description with the device type. These overrides are forced by default, so they
		// replace earlier ones.
		if (et != null && et.containsKey("UserAgent") && !TelbeTo.getEnableUserAgentEntityType()) {
			ArrayList<String> uaKeys = fieldsForValue(nomEntity.category, true);
			for (String uaKey : uaKeys) {
				addOverride(uaKey, "Generic");
			}
			uaKeys = fieldsForValue(nomEntity.description, true);
			for (String uaKey : uaKeys) {
				addOverride(uaKey, deviceType);
			}
		}
	}

	/**
	 * Strict mode needs value.equals(resultValue), so a null value never matches and a value of
	 * another type never matches either. Loose mode compares string forms, so the number 5 matches
	 * a result of "5".
	 */
	public ArrayList<String> fieldsForValue(Object value, boolean strict) {
		ArrayList<String> keys = new ArrayList<String>();
		for (Map.Entry<String, DRProfileResult> entry : results.entrySet()) {
			DRProfileResult result = entry.getValue();
			if (result == null) {
				continue;
			}
			String key = entry.getKey();
			if(key == null){
				continue;
			}
			Object resultValue = result.getValue();
			if (strict) {
				if (value != null && value.equals(resultValue)) {
					keys.add(entry.getKey());
				}
			} else {
				if (String.valueOf(value).equals(resultValue.toString())) {
					keys.add(entry.getKey());
				}
			}
		}
		return keys;
	}

	/**
	 * Prefers the collection's own DB link and falls back to the global one, throwing
	 * ConnectionLostException when neither exists. Fetched rows are cached in the shared
	 * EntitySigCollection.gOverrides under a key derived from the where map. A null fetch is not
	 * cached and is retried on the next call.
	 */
	public void addOverrides(LinkedHashMap<String, Object> where, boolean forceOverride) throws TelbeToException, ConnectionLostException {
		LinkedHashMap<String, Object> overrides = null;
		DBLink dbl = esc.db;
		if (dbl == null) {
			dbl = TelbeTo.getDBLink();
		}
		if (dbl == null) {
			throw new ConnectionLostException();
		}
		String cacheKey = Functions.md5(Functions.serialize(where));
		synchronized (EntitySigCollection.gOverrides) {
			if (EntitySigCollection.gOverrides.containsKey(cacheKey)) {
				overrides = (LinkedHashMap<String, Object>) EntitySigCollection.gOverrides.get(cacheKey);
			}
		}
		if (overrides == null) {
			// The cache is checked again inside the lock before fetching, so concurrent callers
			// with the same criteria query the table only once.
			synchronized (EntitySigCollection.gOverrides) {
				if (EntitySigCollection.gOverrides.containsKey(cacheKey)) {
					overrides = (LinkedHashMap<String, Object>) EntitySigCollection.gOverrides.get(cacheKey);
				} else {
					overrides = dbl.simpleFetch("entity_overrides", DBLink.allFields, where);
					if (overrides != null) {
						EntitySigCollection.gOverrides.add(cacheKey, overrides);
					}
				}
			}
		}
		boolean custom = false;
		if (overrides != null) {
			for (Map.Entry<String, Object> entry : overrides.entrySet()) {
				LinkedHashMap<String, Object> row;
				Object rowObj = entry.getValue();
				if(rowObj instanceof LinkedHashMap<?,?>){
					row = (LinkedHashMap<String, Object>) rowObj;
					// Each row that is a map supplies its key and value columns as one override,
					// applied with the caller's force flag.
					String key = Functions.nn(Functions.gv(row,"key")); 
					String value = Functions.nn(Functions.gv(row,"value"));
					addOverride(key, value, forceOverride);
					// custom is set even when a non-forced override was dropped, so customised can
					// be recorded without any override changing.
					custom = true;
				}
			}
		}
		if (custom) {
			addMetadata("customised", "1");
		}		
	}

	public static DRProfile getProfileFromHeaders(Map<?, ?> lhm) throws DeviceNotFoundException, TelbeToException, ConnectionLostException{
		return getProfileFromHeaders(lhm, "", "", "truefalse");
	}
	
	/**
	 * The cache key combines the header uid and the schema list. A cache hit returns the cached
	 * profile in place of the one just built, and any cache read error falls through to live
	 * detection. When detect returns false, the profile is returned without getProfile, so it has
	 * no results. Checked exceptions other than the three declared ones are wrapped in
	 * TelbeToException.
	 */
	public static DRProfile getProfileFromHeaders(Map<?, ?> lhm, String schema, String source, String boolFormat) throws DeviceNotFoundException, TelbeToException, ConnectionLostException {
		DRProfile profile = new DRProfile(TelbeTo.getStrictExportNames(), boolFormat, source);
		if (schema == null) {
			schema = "";
		}
		if (lhm == null) {
			throw new TelbeToException("Null headers passed in", null);
		}
		HTTPHeadersCore headers = new HTTPHeadersCore((Map<String, Object>) lhm);
		profile.headers = headers;
		String key = TelbeTo.cacheKey("DRJavaDRP/" + profile.headers.uid + "/" + schema);
		try {
			Cache c = TelbeTo.getCacheLink();
			if (profileCache && !TelbeTo.getRedetect() && c != null) {
				try {
					Object tmp = c.cache_get(key);
					if (tmp != null) {
						profile = (DRProfile) tmp;
						return profile;
					}
				} catch (Exception e) {
				}
			}
			if (!profile.detect()) {
				return profile;
			}
			profile.getProfile(schema);
			if (profileCache && c != null) {
				// Stored with a lifetime of 60*60 = 3600, in whatever unit Cache.cache_set uses.
				c.cache_set(key, profile, 60 * 60);
			}
			return profile;
		} catch(DeviceNotFoundException dnfe){
			throw dnfe;
		} catch(TelbeToException de){
			throw de;
		} catch(ConnectionLostException ce){
			throw ce;
		} catch(Exception e){
			throw new TelbeToException(e.getMessage(),e);
		}
	}

	public static DRProfile getProfileFromPhoneID(String id) throws DeviceNotFoundException, TelbeToException, ConnectionLostException {
		return getProfileFromPhoneID(id, "", "", "truefalse");
	}

	public static DRProfile getProfileFromPhoneID(String id, String schema, String source, String boolFormat) throws DeviceNotFoundException, TelbeToException,
			ConnectionLostException {
		DRProfile profile = new DRProfile(TelbeTo.getStrictExportNames(), boolFormat, source);
		if (schema == null) {
			schema = "";
		}
		if (Functions.isEmpty(id)) {
			throw new TelbeToException("Empty ID!", null);
		}
		// An unknown phone ID, or a collection with no entities, raises DeviceNotFoundException
		// instead of returning an empty profile.
		EntitySigCollection phoneIDESC = PointerCore.getESC("PhoneID", id);
		if (phoneIDESC == null || phoneIDESC.entities == null || phoneIDESC.entities.size() == 0) {
			throw new DeviceNotFoundException("Phone ID " + id + " Not Found");
		}
		profile.processDetection(phoneIDESC);
		profile.getProfile(schema);
		return profile;
	}

	public static DRProfile getProfileFromUAProfile(String uap) throws TelbeToException, ConnectionLostException, DeviceNotFoundException{
		return getProfileFromUAProfile(uap, "", "", "truefalse");
	}
	
	public static DRProfile getProfileFromUAProfile(String uap, String schema, String source, String boolFormat) throws TelbeToException, ConnectionLostException,
			DeviceNotFoundException {
		DRProfile profile = new DRProfile(TelbeTo.getStrictExportNames(), boolFormat, source);
		// An empty UAProfile link returns null, not an empty profile.
		if (Functions.isEmpty(uap)) {
			return null;
		}
		if (schema == null) {
			schema = "";
		}
		String url = "";
		try {
			url = Functions.cleanURL(uap);
		} catch (Exception e) {
			throw new TelbeToException("Invalidly formatted URL", e);
		}
		EntitySigCollection uapESC = PointerCore.getESC("UAP", url);
		if (uapESC == null || uapESC.entities == null || uapESC.entities.size() == 0) {
			throw new DeviceNotFoundException("UAProfile link " + uap + " Not Found");
		}
		profile.processDetection(uapESC);
		profile.getProfile(schema);
		return profile;
	}

	public static DRProfile getProfileFromUA(String useragent) throws DeviceNotFoundException, TelbeToException, ConnectionLostException{
		return getProfileFromUA(useragent, "", "", "truefalse");
	}
	
	/**
	 * An empty user agent returns a profile without running detection, so its esc stays null.
	 */
	public static DRProfile getProfileFromUA(String useragent, String schema, String source, String boolFormat) throws DeviceNotFoundException, TelbeToException, ConnectionLostException {
		DRProfile profile = new DRProfile(TelbeTo.getStrictExportNames(), boolFormat, source);
		if (Functions.isEmpty(useragent)) {
			return profile;
		}
		// Builds a single-entry header map holding the user agent
		LinkedHashMap<String, Object> lhm = DBLink.whereClause("HTTP_USER_AGENT", useragent);
		return getProfileFromHeaders(lhm, schema, source, boolFormat);
	}

	public static DRProfile getProfileFromTAC(String tac) throws DeviceNotFoundException, TelbeToException, ConnectionLostException {
		return getProfileFromTAC(tac, "", "", "truefalse");
	}
	
	public static DRProfile getProfileFromTAC(String tac, String schema, String source, String boolFormat) throws DeviceNotFoundException, TelbeToException,
			ConnectionLostException {
		DRProfile profile = new DRProfile(TelbeTo.getStrictExportNames(), boolFormat, source);
		if (Functions.isEmpty(tac)) {
			throw new TelbeToException("TAC is empty", null);
		}
		if (schema == null) {
			schema = "";
		}
		// A TAC is cut to its first 8 characters and must keep at least 7: "123456789012345"
		// becomes "12345678", while "123456" is rejected.
		if (tac.length() > 8) {
			tac = Functions.substr(tac, 0, 8);
		}
		if (tac.length() < 7) {
			throw new TelbeToException("Invalid TAC, less than 7 characters", null);
		}
		EntitySigCollection tacESC = null;
		tacESC = PointerCore.getESC("TAC", tac);
		if (tacESC == null || tacESC.entities == null || tacESC.entities.size() == 0) {
			throw new DeviceNotFoundException();
		}
		profile.processDetection(tacESC);
		profile.getProfile(schema);
		return profile;
	}

	public static DRProfile getProfileFromDeviceID(long id) throws DeviceNotFoundException, TelbeToException, ConnectionLostException {
		return getProfileFromDeviceID(id, "", "", "truefalse");
	}
	
	public static DRProfile getProfileFromDeviceID(long id, String schema, String source, String boolFormat) throws DeviceNotFoundException, TelbeToException,
			ConnectionLostException {
		DRProfile profile = new DRProfile(TelbeTo.getStrictExportNames(), boolFormat, source);
		if (schema == null) {
			schema = "";
		}
		try {
			if (!profile.detectDevice(id)) {
				return null;
			}
		} catch (DeviceNotFoundException dnfe) {
			throw dnfe;
		} catch (ConnectionLostException ce) {
			throw ce;
		} catch (TelbeToException de) {
			throw de;
		} catch (Exception e) {
			throw new TelbeToException("Detection error", e);
		}
		profile.getProfile(schema);
		return profile;
	}

	public static DRProfile getProfileFromDeviceID(String hash) throws DeviceNotFoundException, TelbeToException, ConnectionLostException {
		return getProfileFromDeviceID(hash, "", "", "truefalse");
	}
	
	/**
	 * hash may also be a numeric id, since detectDevice(String) accepts both forms.
	 */
	public static DRProfile getProfileFromDeviceID(String hash, String schema, String source, String boolFormat) throws DeviceNotFoundException, TelbeToException,
			ConnectionLostException {
		DRProfile profile = new DRProfile(TelbeTo.getStrictExportNames(), boolFormat, source);		
		if (schema == null) {
			schema = "";
		}
		if(Functions.isEmpty(hash)){
			throw new TelbeToException("Empty device id",null);
		}
		try {
			if (!profile.detectDevice(hash)) {
				return null;
			}
		} catch (DeviceNotFoundException dnfe) {
			throw dnfe;
		} catch (ConnectionLostException ce) {
			throw ce;
		} catch (TelbeToException de) {
			throw de;
		} catch (Exception e) {
			throw new TelbeToException("Detection error", e);
		}
		profile.getProfile(schema);
		// deviceid and devicedescriptor are set again from the entity reloaded by hash. A numeric
		// id reloads as a blank entity, so the profile keeps the ones getProfile set.
		EntityCore e = EntityCore.get(hash);
		if (e == null || e.id() == 0) {
			return profile;
		}
		profile.addMetadata("deviceid", e.hash);
		profile.addMetadata("devicedescriptor", e.descriptor());
		return profile;
	}
	
	public static Map<String,Object> getProfileMap() throws TelbeToException, ConnectionLostException{
		return getProfileMap("");
	}

	/**
	 * Reads the collection stored by the most recent detection instead of any particular profile,
	 * and throws when no detection has run. The schema name is added to the map only when it is
	 * non-empty, and TelbeTo.postProcess is applied last.
	 */
	public static Map<String,Object> getProfileMap(String schema) throws TelbeToException, ConnectionLostException{
		if(schema == null){
			schema = "";
		}
		LinkedHashMap<String,Object> profile;
		EntitySigCollection lastDetection = TelbeTo.getLastDetection(); //get the last detection      
		if(lastDetection == null){
			throw new TelbeToException("No valid detection has been done",null); //if details have never been input and retrieved   
		}
		profile = lastDetection.getExportProfile(schema);
		if(profile == null){
			profile = new LinkedHashMap<String,Object>();
		}
		if(!Functions.isEmpty(schema)){
			profile.put("schema", schema);
		}
		TelbeTo.postProcess(profile);
		return profile;
	}
	
	public static DRProfile getProfileFromDevice(String entitytype, String category, String description) throws DeviceNotFoundException, TelbeToException,
	ConnectionLostException {
		return getProfileFromDevice(entitytype, category, description, "", "", "truefalse");
	}

	/**
	 * Resolves the entity from type, category and description, then follows the hash path; a
	 * missing entity, an id of 0 or an empty hash all raise DeviceNotFoundException.
	 */
	public static DRProfile getProfileFromDevice(String entitytype, String category, String description, String schema, String source, String boolFormat)
			throws DeviceNotFoundException, TelbeToException, ConnectionLostException {
		if (schema == null) {
			schema = "";
		}
		if (Functions.isEmpty(entitytype) || Functions.isEmpty(category) || Functions.isEmpty(description)) {
			throw new TelbeToException("Entitytype, category, or description missing", null);
		}
		EntityCore entity = EntityCore.getEntityFromCatDesc(category, description, entitytype, false);
		if (entity== null || entity.id() == 0){
			throw new DeviceNotFoundException();
		}
		String hash = entity.hash;
		if (Functions.isEmpty(hash)) {
			throw new DeviceNotFoundException();
		}
		return getProfileFromDeviceID(hash, schema, source, boolFormat);
	}

	/**
	 * Resolves the numeric id to an entity and then continues through the hash overload, so both
	 * entry points build the collection the same way.
	 */
	public boolean detectDevice(long id) throws DeviceNotFoundException, TelbeToException, ConnectionLostException {
		EntityCore entity = EntityCore.get(id);
		if(entity == null || entity.id() == 0){
			throw new DeviceNotFoundException();
		}
		return detectDevice(entity.hash);
	}

	public boolean detectDevice(String id) throws TelbeToException, ConnectionLostException, DeviceNotFoundException {		
		EntityCore entity;
		// A numeric string shorter than 32 characters is loaded as an entity id, e.g. "12345".
		// Anything else, including a 32-digit number, is looked up as a hash.
		if(Functions.is_numeric(id) && Functions.strlen(id) < 32){
			entity = EntityCore.get(Long.parseLong(id));
		} else {
			entity = EntityCore.get(0L,id);
		}
		if(entity == null || !Functions.is_object(entity) || entity.id() == 0){
			throw new DeviceNotFoundException("Device id not found");
		}
		if(entity.id() < 0){
			throw new DeviceNotFoundException("Invalid entity object passed in");
		}		
		// Builds a one-entity collection plus its contained entities, then fetches and processes
		// the QDT. Unlike processDetection it does not call resetRootEntity. It returns true or
		// throws.
		EntitySigCollection esc = new EntitySigCollection();
		esc.addEntity(entity);
		esc.addEntityContains();
		TelbeTo.checkPoint("Getting QDT");
		esc.getQDT();
		esc.qdt.processPackages();
		this.esc = esc;
		// Publishes the collection and the current headers as the latest detection, which
		// getProfileMap reads later.
		TelbeTo.lastDetection.set(esc);
		TelbeTo.lastHeaders.set(headers);
		return true;
	}

	/**
	 * Manufacturer and model are required, but entitytype may be empty, as the two-argument
	 * overload passes "".
	 */
	public boolean detectDevice(String entitytype, String manufacturer, String model) throws DeviceNotFoundException, TelbeToException, ConnectionLostException {
		if (Functions.isEmpty(manufacturer) || Functions.isEmpty(model)) {
			throw new TelbeToException("Missing manufacturer or model", null);
		}
		EntityCore entity = EntityCore.getEntityFromCatDesc(manufacturer, model, entitytype);
		if(entity == null || entity.id() == 0){
			throw new DeviceNotFoundException();
		}
		return detectDevice(entity.hash);
	}

	public boolean detectDevice(String manufacturer, String model) throws DeviceNotFoundException, TelbeToException, ConnectionLostException {
		return detectDevice("", manufacturer, model);
	}

	/**
	 * Returns false without detecting when Functions.isEmpty reports the headers empty.
	 * headers.process() must run before getESC so that the collection reflects the parsed headers.
	 */
	public boolean detect() throws TelbeToException, ConnectionLostException, DeviceNotFoundException {
		if(Functions.isEmpty(headers)){
			return false;
		}
		boolean result = false;
		try {
			headers.process();
			result = processDetection(headers.getESC());
		} catch (TelbeToException de){
			throw de;
		} catch (ConnectionLostException  cle){
			throw cle;
		} catch (DeviceNotFoundException dnfe){
			throw dnfe;
		} catch (Exception e){
			throw new TelbeToException("Error detecting",e);
		}
		return result;
	}

	/**
	 * esc is assigned only after every step has succeeded, so a failed detection leaves the
	 * previous esc and the published last detection in place. The method returns true or throws.
	 */
	public boolean processDetection(EntitySigCollection esc) throws ConnectionLostException, DeviceNotFoundException, TelbeToException {
		try {
			esc.addEntityContains();
			TelbeTo.checkPoint("Getting QDT");
			esc.getQDT();
			TelbeTo.checkPoint("Got QDT");
			esc.qdt.processPackages();
			esc.resetRootEntity();
			this.esc = esc;
			TelbeTo.lastDetection.set(esc);
			TelbeTo.lastHeaders.set(headers);
		} catch(TelbeToException de){
			throw de;
		} catch(ConnectionLostException cle){
			throw cle;
		} catch(Exception e){
			throw new TelbeToException("Error detecting",e);
		}
		return true;
	}

	public void cacheMe(){

	}
}
