/*
 * Maps class names to cache connections and hands each class a shared cache object. Each thread
 * records class-to-connection-string pairs with assign. The synchronized init then turns each
 * string into a Cache: getConnection parses the string, builds the named engine class by
 * reflection and probes it with checkCache. Instances are stored in a static map keyed by the MD5
 * of the connection string, so equal strings share one object. Each instance is pushed into its
 * class through a static setCacheLink method or a static ThreadLocal cacheLink field. Classes
 * without an assignment get TelbeTo's default link.
 */
package com.telbeto.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Engine classes loaded by getConnection must extend this class, because the new instance is cast
 * to Cache; the storage methods here only return fixed values (false, null, 0 or true).
 */
class Cache {

	/**
	 * Per-thread class-name-to-connection-string pairs in assignment order, filled by assign and
	 * read by init on the same thread; a second assign for one class replaces its string.
	 */
	static ThreadLocal<LinkedHashMap<String, String>> connections = new ThreadLocal<LinkedHashMap<String, String>>() {
		protected synchronized LinkedHashMap<String, String> initialValue() {
			return new LinkedHashMap<String, String>();
		}
	};

	/**
	 * Copied into enabled on every cache built by init or getConnection; while false, cache_ok
	 * returns false whatever the probe found.
	 */
	static boolean useCache = false;

	static ArrayList<String> objectsToCache = new ArrayList<String>();

	/**
	 * Static registry shared by all threads, keyed by MD5 of the connection string; writes happen
	 * in the synchronized init, and cache_close removes entries.
	 */
	static LinkedHashMap<String, Cache> caches = new LinkedHashMap<String, Cache>();

	String hash;

	String engine = "";

	/**
	 * Set by checkCache: true only when a probe value written with _set is read back unchanged.
	 */
	boolean cacheOK = false;

	LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	double get_time = 0.0;
	double file_get_time = 0.0;
	double set_time = 0.0;
	double file_set_time = 0.0;

	Cache cache;

	String error = "";

	boolean enabled = false;

	Cache( String hash) {
		this.hash = hash;
	}

	static void assign(String classname, String connectString) {

		LinkedHashMap<String, String> conns = connections.get();
		conns.put(classname,connectString);

	}

	/**
	 * Caches must be built before the fallback pass, because the done list stops that pass from
	 * replacing a link that was just injected.
	 */
	static synchronized void init() throws TelbeToException, ConnectionLostException {

		TelbeTo.checkPoint("Initialising Cache",0);
		Map<String, String> conns = connections.get();

		ArrayList<String> done = new ArrayList<String>();

		for (Map.Entry<String, String> entry : conns.entrySet()) {

			String classname = entry.getKey();
			done.add(classname);
			String connection = entry.getValue();

			String hash = Functions.md5(connection);

			Cache cache = null;

			// Two classes with the same connection string receive the same instance, and its probe
			// runs only once.
			if (caches.containsKey(hash)) {
				cache = caches.get(hash);
			} else {
				cache = getConnection(connection);
				cache.enabled = useCache;
				caches.put(hash, cache);
			}

			// A static setCacheLink method wins; otherwise the static ThreadLocal field is set,
			// which affects only the current thread.
			if (Reflection.method_exists(classname, "setCacheLink")) {
				Reflection.invokeStaticMethodWithObject(classname, "setCacheLink", "Cache", cache);
			} else {
				try {
					Field field = Reflection.getField(classname, "cacheLink");

					if (field != null) {
						field.setAccessible(true);
						@SuppressWarnings("unchecked")
						ThreadLocal<Cache> o=(ThreadLocal<Cache>)field.get(null);
						if(o != null){
							o.set(cache);
						}

					}
				} catch (Throwable e) {

				}
			}
		}

		// When TelbeTo has no default link, a "DUMMY" instance is stored there, so later calls
		// reuse it; its cache_ok stays false because cacheOK is never set.
		Cache cacheLink = TelbeTo.getCacheLink();

		if (cacheLink == null) {
			cacheLink = new Cache("DUMMY");
			TelbeTo.setCacheLink(cacheLink);
		}

		if (TelbeTo.classes != null) {

			for (int i = 0; i < TelbeTo.classes.size(); i++) {

				String clsname = TelbeTo.classes.get(i);

				// These classes are skipped, as are any already linked in the first loop.
				if (clsname.equals("Cache") || clsname.equals("Functions") || clsname.equals("Reflection")
						|| done.contains(clsname))
					continue;
				try {
					Field field = Reflection.getField(clsname, "cacheLink");

					if (field != null) {
						field.setAccessible(true);

						@SuppressWarnings("unchecked")
						ThreadLocal<Cache> o=(ThreadLocal<Cache>)field.get(null);
						// A null ThreadLocal or any reflection error is caught below and the loop
						// moves on to the next class.
						o.set(cacheLink);
					}
				} catch (Throwable e) {

				}
			}

		}
		TelbeTo.checkPoint("Initialised cache",0);
	}

	/**
	 * Parses "engine//address//port//username//password//bucket", where the parts after address
	 * are optional; "X//host//11211" gives engine "X", address "host" and port "11211". Every
	 * failure returns a plain Cache carrying the same hash.
	 */
	static Cache getConnection( String connectionStr) throws TelbeToException, ConnectionLostException {

		TelbeTo.checkPoint("Getting cache connection");
		String hash = Functions.md5(connectionStr);
		Cache dummyCache = new Cache(hash);

		ArrayList<String> connection = Functions.explode("//", connectionStr);

		if (connection.size() < 1) {
			Functions.trigger_error("Failed cache connection, too few parts connection");
			return dummyCache;
		}

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

		params.put("engine", Functions.array_shift(connection).toString());

		String engine = params.get("engine");

		params.put("address", Functions.array_shift(connection).toString());

		if (connection.size() > 0) {

			params.put("port", Functions.array_shift(connection).toString());
		}

		if (connection.size() > 0) {
			params.put("username", Functions.array_shift(connection).toString());
		}

		if (connection.size() > 0) {
			params.put("password", Functions.array_shift(connection).toString());
		}

		if (connection.size() > 0) {
			params.put("bucket", Functions.array_shift(connection).toString());
		}

		try {

			// The engine name goes through Reflection.cn to get a class name, and that class needs
			// a public constructor taking one String.
			Class<?> c = Class.forName(Reflection.cn(engine));

			@SuppressWarnings("rawtypes")
			Class[] partypes = new Class[1];
			partypes[0] = Class.forName("java.lang.String");

			Constructor<?> ct = c.getConstructor(partypes);

			Object[] arglist = new Object[] { new String( hash) };
			Cache cache = (Cache) ct.newInstance(arglist);

			// cache_init stores params, resets the timers and runs the probe, so cacheOK is
			// decided here.
			cache.cache_init(params);

			cache.enabled = useCache;

			TelbeTo.checkPoint("Got cache connection");
			return cache;

		} catch (Throwable e) {

			TelbeTo.checkPoint("Returning dummy cache");
			return dummyCache;
		}

	}

	boolean checkCache() throws TelbeToException, ConnectionLostException {
		// Time plus a random number up to 1000000 gives a fresh key per probe; the value is
		// written with a 10 timeout.
		String probeKey = String.valueOf(Functions.time()) + String.valueOf(Functions.rand(0, 1000000));
		boolean result = this._set(probeKey, "hellovalue", 10);

		// The && skips the read when the write fails; the base _set always returns false, so a
		// base Cache always fails the probe.
		if (result && this.get(probeKey).equals("hellovalue")) {
			TelbeTo.checkPoint("Memcache is OK");
			this.cacheOK = true;
			return this.cacheOK;

		}
		Functions.trigger_error("Cache problem" + this.error);
		this.cacheOK = false;
		return this.cacheOK;

	}

	/**
	 * Both the global switch and this instance's probe result must be true.
	 */
	boolean cache_ok() {
		if (!useCache)
			return false;
		if (!cacheOK) {
			return false;
		}
		return true;

	}

	void setCacheing( boolean status) {

		enabled = status;
	}

	/**
	 * Replaces the parameters wholesale and re-probes, so a failed probe leaves cacheOK false.
	 */
	void cache_init( LinkedHashMap<String, String> params) throws TelbeToException, ConnectionLostException {

		this.params = params;
		this.get_time = 0;
		this.set_time = 0;
		this.file_get_time = 0;
		this.file_set_time = 0;

		this.cacheOK = false;
		checkCache();
	}

	/**
	 * Only removes the registry entry; the next init with the same string builds and probes a new
	 * instance.
	 */
	void cache_close() {
		caches.remove(this.hash);
	}

	long cache_increment( String key) {
		return 0;
	}

	long cache_increment( String key, int amount) {
		return 0;
	}

	boolean cache_delete(String key) {
		return true;
	}

	@SuppressWarnings("unused")
	protected Object get( String key) {
		return null;
	}

	@SuppressWarnings("unused")
	boolean _set(String key, Object value, int timeout) {
		return false;
	}

	/**
	 * A timeout of 0 is passed on to the three-argument overload.
	 */
	boolean cache_set( String key,  Object value) {
		return cache_set(key, value, 0);
	}

	@SuppressWarnings("unused")
	boolean cache_set( String key,  Object value, int timeout) {
		return false;
	}

	@SuppressWarnings("unused")
	Object cache_get(String key) {
		return null;
	}

	boolean cache_flush() {
		return true;
	}

	LinkedHashMap<String, Object> stats() {
		return this.cacheStats();
	}

	/**
	 * Only engine, get_time and set_time are reported; the file timers are left out.
	 */
	LinkedHashMap<String, Object> cacheStats() {

		LinkedHashMap<String, Object> output = new LinkedHashMap<String, Object>();

		output.put("engine", this.engine);
		output.put("get_time", this.get_time);
		output.put("set_time", this.set_time);

		return output;
	}
}
