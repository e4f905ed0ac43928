/*
 * Base type for value validators looked up by a type name and cached in one static map shared by
 * all threads. getValidator turns the name into a "_validator" class when one exists, otherwise
 * into a content_validator built with the type, and stores each instance under a key.
 * validateWithPC strips newline, carriage-return and tab characters and trims the value, then
 * calls the validator's process or export under its lock. It copies the changes the validator
 * recorded in pcArray into the caller's list. Each thread gets its own DB and cache link through
 * cacheDB, which the static entry points call first. Translations live in one DB table:
 * addTranslation writes rows, load reads status-1 rows into the instance, and the static
 * translation method looks up one replacement plus its change lines.
 */
package com.telbeto.core;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("unchecked")
class Validator {


	static {
		// Runs once, when the class is first initialised.
		TelbeTo.registerClass("Validator");
	}

	// Static area
	static ThreadLocal<DBLink> dbLink = new ThreadLocal<DBLink>();
	/**
	 * One link per thread, filled lazily by cacheDB, so threads never share a connection object.
	 */
	static ThreadLocal<Cache> cacheLink = new ThreadLocal<Cache>();
	static ArrayList<String> profileChanges = new ArrayList<String>();

	static boolean doNotAddToTranslationTable = true;
	
	// force all stored validators to be stored in the cache
	static boolean storeValidatorsInCache = false;
	
	/**
	 * Guards this shared instance's translation map and pcArray, since one cached validator serves
	 * every thread.
	 */
	private ReentrantLock tLock;
	
	Validator() { 
		tLock = new ReentrantLock();
		pcArray = new ArrayList<String>();
	}
	
	/**
	 * An empty type returns before connecting, leaving type and translateKey null.
	 */
	Validator(String type) throws ConnectionLostException,TelbeToException {
		this();
		
		if (Functions.isEmpty(type)) return;
		
		cacheDB();
		this.type = type;
		this.translateKey = "DR_TRANSLATE_" + type;
		
	}
	
	/**
	 * Fills each link only when this thread has none yet; only a missing DB link throws, so the
	 * cache link may stay null.
	 */
	static void cacheDB() throws ConnectionLostException, TelbeToException {
		
		if (Functions.is_null(cacheLink.get())) cacheLink.set(TelbeTo.getCacheLink());
		if (Functions.is_null(dbLink.get())) dbLink.set(TelbeTo.getDBLink());
		
		if (dbLink.get() == null) {
			throw new ConnectionLostException("Lost connection to database");
		}
	}
	
	void __wakeup() throws ConnectionLostException, TelbeToException {
		cacheDB();
	}
	
	/**
	 * Rows added this way get status 2 and no change lines; load fetches only status 1 rows.
	 */
	boolean addTranslation(String value, String real_string) throws TelbeToException, ConnectionLostException {
		if (value == null || real_string == null) return false;
		ArrayList<String> pcArray = new ArrayList<String>();
		return addTranslation(value, real_string, pcArray, 2);
	}
	
	/**
	 * The change lines are stored newline-joined, the form translation splits back apart.
	 */
	boolean addTranslation(String value, String real_string, ArrayList<String> pcArray, int status) throws TelbeToException, ConnectionLostException {
		
		if (Functions.isEmpty(value)) return false;
		String pcString = Functions.implode("\n", pcArray);
		
		LinkedHashMap<String,Object> array = new LinkedHashMap<String,Object>();
		array.put("validation_type", this.type);
		array.put("value", value);
		array.put("replacement", real_string);
		array.put("data", pcString);
		array.put("status", status);
		
		DBLink dbl = this.dbLink.get();
		if (dbl == null) throw new ConnectionLostException("Connection to DB lost");
		// The row is written first, then mirrored into the in-memory map keyed by value, the same
		// key load uses by default.
		dbl.insertData(table_translation, array, 0, true);
		
		LinkedHashMap<String,Object> translationValue = new LinkedHashMap<String,Object>();
		// Placeholder, as the generated row ID is not read back from the insert.
		translationValue.put("ID", "TBA");
		translationValue.put("validation_type", this.type);
		translationValue.put("value", value);
		translationValue.put("replacement", real_string);
		translationValue.put("data", pcString);
		translationValue.put("status", status);
		this.translation.put(value, translationValue);
		return true;
		
	}

	
	@SuppressWarnings("unchecked")
	static boolean addTranslationForType(String type, String value, String real_string) throws TelbeToException, ConnectionLostException {
		if (Functions.isEmpty(value)) return false;
		
		Validator validator = Validator.getValidator(type);
		
		return validator.addTranslation(value, real_string);
	}
	
	/**
	 * Example: type "boolean" uses key "boolean_validator" and a no-argument constructor; a type
	 * "foo" with no foo_validator class uses content_validator, key "content_validator_foo", and
	 * is constructed with "foo". Any failure while building returns null and caches nothing, so
	 * the next call tries again.
	 */
	static Validator getValidator(String type) throws TelbeToException, ConnectionLostException {
		
		cacheDB();
		
		Validator validator = null;
		
		String classname = type + "_validator";
		String key = "";
		
		boolean inbuilt = false;
		
		if (classname.equals("boolean_validator") || classname.equals("positive_integer_validator")) {
			key = classname;
			inbuilt = true;
			
		} else if (Functions.class_exists(classname, true)) {
			key = classname;
			inbuilt = true;
		} else {
			classname = "content_validator";
			key = "content_validator_" + type;
			inbuilt = false;
		}
		
		
		synchronized (validators) {
			if (Functions.array_key_exists(key, validators)) {
				validator = (Validator) validators.get(key);
				// Marks it as served from the map, which makes storeValidator skip it.
				if (validator != null) validator.source = "MEMORY";
			}
		}
		
		
		if (validator == null) {
			
			synchronized (validators) {
				if (Functions.array_key_exists(key, validators)) {
					validator = (Validator) validators.get(key);
					if (validator != null) validator.source = "MEMORY";
				}
			}
			
			if (validator != null) return validator;
		
		
			Constructor ct = null;
			try {
				Class c = Class.forName(Reflection.cn(classname));
				if (inbuilt == false) {
					Class[] params = new Class[1];
					params[0] = Class.forName("java.lang.String");
					Object[] argList = new Object[1];
					argList[0] = type;
					ct = c.getConstructor(params);
					validator = (Validator) ct.newInstance(argList);
				} else {
					ct = c.getConstructor();
					validator = (Validator) ct.newInstance();
				}
				
			
			} catch (Throwable e ) {
				// Catches Throwable, so construction errors of any kind, not only reflection ones,
				// end here.
				return null;
			}
			
			synchronized (validators) {
				// The instance is placed in the map as soon as it is built, before any caller uses
				// it.
				validators.put(key, validator);
			}
		}
		
		return validator;
		
	}

	@SuppressWarnings("unchecked")
	static boolean storeValidator(Validator validator) throws TelbeToException, ConnectionLostException {

		cacheDB();
		
		if (!Functions.is_object(validator)) return false;

		String type = validator.type;

		if (validator.source.equals("MEMORY")) return false;
			
		String key = "";
		String classname = type + "_validator";

		// Decides the key with TelbeTo.classExists, whereas getValidator uses
		// Functions.class_exists and treats boolean and positive_integer specially.
		if (!TelbeTo.classExists(classname)) {
			classname = "content_validator";
			key = "content_validator_" + type;
		} else {
			key = classname;
		}

		synchronized (validators) {
			if (!Functions.array_key_exists(key, validators)) {
				validators.put(key, validator);
			}
		}

		return true;
	}
	
	public String type;
	
	/**
	 * Rows keyed by the column load was given; null until load or addTranslation.
	 */
	LinkedHashMap<String, Object> translation;

	boolean returnOriginalValueOnValidationFail = true;
	ArrayList<String> pcArray = new ArrayList<String>();
	
	String version;
	
	static int cache_timeout = 14400; // 60 * 60 * 4, 4 hours
	
	
	
	static String table_translation = "schema_property_values";
	
	
	
	/**
	 * Set only by the String constructor.
	 */
	String translateKey;
	/**
	 * "NEW" until getValidator hands the instance out from the map.
	 */
	String source = "NEW";
	

	
	boolean load() throws TelbeToException, ConnectionLostException {
		return load("value");
	}
	
	/**
	 * Returns at once when translations are already loaded and flush mode is off; otherwise
	 * fetches status 1 rows for this type, lower-cases the keys and never leaves the map null. It
	 * always returns true or throws.
	 */
	boolean load(String pk) throws TelbeToException, ConnectionLostException {
		
		cacheDB();
		
		boolean success = false;
		
		synchronized (this.tLock) {
			if (Functions.is_array(this.translation) && this.translation.size() > 0 && TelbeTo.getFlush() != true) {
				success = true;
			}
		}
		
		if (success) return true;


		DBLink dbl = this.dbLink.get();

		if (dbl == null) throw new ConnectionLostException("Connection to DB lost");

		synchronized (this.tLock) {
			// Re-checked under the lock, as another thread may have loaded in between.
			if (this.translation == null || this.translation.size() == 0) {
				LinkedHashMap<String,Object> where = new LinkedHashMap<String,Object>();
				where.put("validation_type", this.type);
				where.put("status", "1");
				this.translation = dbl.simpleFetch(table_translation, DBLink.allFields, where, DBLink.emptyHash, DBLink.emptyHash, pk);
				if (this.translation == null) this.translation = new LinkedHashMap<>();
				this.translation = Functions.array_change_key_case(this.translation, "LOWER");
			}
		}
		return true;
	}
	
	static String validate(String type, String value) throws TelbeToException, ConnectionLostException {
		return validate(type, value, false);
	}
	
	static String validate(String type, String value, boolean export) throws TelbeToException, ConnectionLostException {
		return validateWithPC(type, value, export, new ArrayList<String>());
		
	}
	
	/**
	 * Pass-through default; subclasses override process and export.
	 */
	String process(String value) throws TelbeToException, ConnectionLostException {
		return value;
	}
	
	String export(String value) throws TelbeToException, ConnectionLostException {
		return value;
	}
	
	/**
	 * Example: " a\tb\n" becomes "ab", because the three characters are removed anywhere in the
	 * value before trimming. A null, empty or "none" type, or a type with no buildable validator,
	 * returns that cleaned value unchanged.
	 */
	static String validateWithPC(String type, String value, boolean export, ArrayList<String> pc) throws TelbeToException, ConnectionLostException {
		
		cacheDB();		
		
		String delims[] = new String[3];
		delims[0] = "\n";
		delims[1] = "\r";
		delims[2] = "\t";
		
		String replace[] = new String[1];
		replace[0] = "";
		value = Functions.str_replace(delims, replace, value);
		value = Functions.trim(value);
		
		String output = value;
		if (type == null) return output;
		if (type.equals("none")) return output;
		if (Functions.isEmpty(type)) return output;
		
		Validator v = getValidator(type);
		if (v == null) return output;
		
		// Reset so that changes left from earlier calls on this shared validator do not reach the
		// caller's pc. The validator is shared, so one thread at a time fills its pcArray.
		synchronized (v.tLock) {
			// Each call starts from an empty list, so the caller's pc receives only this call's
			// changes.
			v.pcArray = new ArrayList<String>();
			
			if (!export) {
				output = v.process(value);
			} else {
				output = v.export(value);
			}
			
			pc.addAll(v.pcArray);
			
			if (v.pcArray.size() > 0) v.pcArray.clear();
		}
		
		Validator.storeValidator(v);
		
		return output;
		
	}
	
	static String validateExport(String type, String value) throws TelbeToException, ConnectionLostException {
		return validate(type, value, true);
	}

	/*
	* Takes a given type and thing, and grabs a corresponding translation for processing.
	* Translation table columns:
	*
	* + validation_type
	* + value
	* + replacement
	* + data
	* + status
	*/
	static String translation(String thing, String type) throws TelbeToException, ConnectionLostException
	{		
		ArrayList<String> pc = new ArrayList<String>();
		return translation(thing, type, pc);
	}
	
	/**
	 * Clears pc first, so the caller's list holds only this lookup's changes. A missing row,
	 * column or empty replacement returns thing unchanged. Example: data "a\r\nb" yields pc
	 * entries "a" and "b".
	 */
	static String translation(String thing, String type, ArrayList<String> pc) throws TelbeToException, ConnectionLostException {
		cacheDB();
		
		pc.clear();
		
		LinkedHashMap<String,Object> where = new LinkedHashMap<String,Object>();
		where.put("value", thing);
		where.put("validation_type", type);
		
		LinkedHashMap<String,Object> limit = new LinkedHashMap<String,Object>();
		limit.put("limit", "1");
		
		DBLink dbl = dbLink.get();
		if (dbl == null) throw new ConnectionLostException("Connection to DB lost");
		
		LinkedHashMap<String,Object> result = dbl.simpleFetch(table_translation, DBLink.allFields, where, DBLink.emptyHash, limit);
		
		if (result == null) return thing;
		// Only the first row is used, in line with the limit of 1.
		LinkedHashMap<String,Object> row = (LinkedHashMap<String,Object>)Functions.array_shift(result);
		
		if (row == null) return thing;
		
		if (!row.containsKey("replacement")) return thing;
		String real_string = row.get("replacement").toString();
		if (!Functions.isEmpty(real_string)) thing = row.get("replacement").toString();
		
		if (!row.containsKey("data")) return thing;
		String new_changes = row.get("data").toString();
		
		if (!Functions.isEmpty(new_changes)) {
			
			ArrayList<String> ncArray = Functions.explode("\n", new_changes);
			for (String new_change : ncArray) {
				String delims[] = new String[2];
				delims[0] = "\r";
				delims[1] = "\n";
				String replace[] = new String[1];
				replace[0] = "";
				pc.add(Functions.str_replace(delims, replace, new_change));
			}
		}
		
		return thing;
	}
	
	
	
	@SuppressWarnings("rawtypes")
	static LinkedHashMap<String, Object> validators = new LinkedHashMap<String, Object>();
	
	
}
