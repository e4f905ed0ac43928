/*
 * Turns one request's HTTP headers into entity signatures and a data tree for device detection.
 * The constructor copies the headers into rawHeaders. cleanHeaders then builds the normalised
 * serverVars map, unwraps known proxies and transcoders by moving the outer user agent and accept
 * values into a nested proxy instance, scrubs the user agent and derives a user hash. process
 * resolves a Via gateway and the proxy as nested instances, gathers cookies, IPs, locales, accept
 * types, location and connection data, and calls deduce. deduce feeds the user agent, profile URL
 * and other headers through PointerCore and Sig into the shared EntitySigCollection. Database and
 * cache links are held per thread in ThreadLocals, and cacheDB copies them into each instance.
 */
package com.telbeto.core;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

final public class HTTPHeadersCore {
	/**
	 * Each thread keeps its own database link. cacheDB copies the current thread's link into db,
	 * so an instance uses the link of the thread that built or woke it.
	 */
	public static ThreadLocal<DBLink> dbLink = new ThreadLocal<DBLink>();
	protected DBLink db;
	/**
	 * Per-thread cache link, filled and copied into cache the same way as dbLink.
	 */
	public static ThreadLocal<Cache> cacheLink = new ThreadLocal<Cache>();
	protected Cache cache;

	/**
	 * Contains the headers
	 */
	LinkedHashMap<String,Object> rawHeaders;

	/**
	 * Information about the connection
	 */
	HTTPConnection connection;

	/**
	 * Contains cleaned headers
	 */
	LinkedHashMap<String,Object> serverVars = new LinkedHashMap<String,Object>();

	/**
	 * Contains the raw/cleaned headers from the proxy
	 */
	HTTPHeadersCore proxy;

	/**
	 * Contains the raw/cleaned headers from the gateway
	 */
	HTTPHeadersCore gateway;

	/**
	 * The collection of entities that have been deduced from the headers
	 */
	EntitySigCollection esc = new EntitySigCollection();

	/**
	 * Our data tree
	 */
	QuantumDataTree qdt = new QuantumDataTree();

	/**
	 * Whether the headers have been cleaned already
	 */
	boolean cleaned = false;

	/**
	 * Entity descriptor set by the proxy and browser checks in colon-separated
	 * "type:category:description" form; process splits it on ":" into an extra EntitySig. While it
	 * is empty, cleanHeaders still runs the gated transcoder checks.
	 */
	String special = "";

	/**
	 * Profile URL from findUAProfURL, or taken from a URL-shaped user agent by checkIfUAIsUAP;
	 * empty when none was found.
	 */
	String uaprof = "";

	/**
	 * The IP on which the headers were recevied
	 */
	IP ip;

	/**
	 * A possible local IP
	 */
	IP localIP;

	/**
	 * UserAgent
	 */
	public String ua = "";

	/**
	 * Diagnostics allow us to let the user of TelbeTo know things about the processing
	 */
	LinkedHashMap<String,Object> diags = new LinkedHashMap<String,Object>();

	/**
	 * Unique user ID
	 */
	String uid = "";

	/**
	 * Character set
	 */
	HTTPLocale charset;

	/**
	 * Accepted languages
	 */
	HTTPLocale language;

	/**
	 * Accept-header parser, created lazily by getAccept.
	 */
	HTTPAccept accept;

	EntityCore nominativeEntity;

	static {
		// Register the class
		TelbeTo.registerClass("HTTPHeadersCore");

		// Runs only on the thread that loads the class, and any failure is swallowed; cacheDB
		// repeats the lookup for each instance and throws there instead.
		try {
			if (Functions.is_null(cacheLink.get())) {
				cacheLink.set(TelbeTo.getCacheLink());
			}
			if (Functions.is_null(dbLink.get())) {
				dbLink.set(TelbeTo.getDBLink());
			}
		} catch (Exception e) {}
	}

	static String table = "headers";

	/**
	 * Builds an instance around an empty map. cleanHeaders then stops at its empty check with
	 * cleaned still false, so headers added later through addRawHeader can still be cleaned. No
	 * nested proxy or gateway is made for an empty map, which keeps construction from recursing.
	 */
	HTTPHeadersCore() throws TelbeToException, ConnectionLostException {
		this(new LinkedHashMap<String,Object>());
	}

	@SuppressWarnings("unchecked")
	public HTTPHeadersCore(Map<String,Object> headers) throws TelbeToException, ConnectionLostException {
		// A null map returns at once and leaves rawHeaders, ip, db, proxy and gateway null, with
		// no cleaning done.
		if (headers == null) {
			return;
		}

		if (rawHeaders == null) {
			rawHeaders = new LinkedHashMap<String,Object>();
		}

		// The links must be in place before cleanHeaders, because cleanUA reads its filter lists
		// and language table through db.
		cacheDB();

		ip = new IP("");

		rawHeaders.putAll(headers);

		// The nested instances get empty maps. The proxy checks in cleanHeaders later fill proxy's
		// raw headers with the outer user agent and accept values.
		if (headers.size() > 0) {
			proxy = new HTTPHeadersCore();
			gateway = new HTTPHeadersCore();
		}

		cleanHeaders(false);

		// Runs after cleaning so the hash sees the cleaned and moved headers. A uid already set
		// from an identifier token in cleanUA is kept, because getUid returns early when uid is
		// non-empty.
		getUid();
	}

	/**
	 * Cache and initialise database connections
	 * 
	 * @throws ConnectionLostException 
	 */
	void cacheDB() throws ConnectionLostException, TelbeToException {
		// Both links are fetched lazily for this thread. A null cache is accepted, but a null db
		// raises ConnectionLostException.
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
	 * Connects to database and cache
	 * 
	 * @throws ConnectionLostException 
	 */
	void __wakeup() throws ConnectionLostException, TelbeToException {
		cacheDB();
	}

	/**
	 * Lists the field names to persist: every key of the map from Reflection.get_object_vars
	 * except cache and db, which __wakeup obtains again through cacheDB.
	 */
	ArrayList<String> __sleep() {
		LinkedHashMap<String,Object> ov = Reflection.get_object_vars(this);

		ov.remove("cache");
		ov.remove("db");

		return Functions.array_keys_string(ov);
	}

	void processMini() throws DeviceNotFoundException, TelbeToException, ConnectionLostException {
		processMini(false);
	}

	/**
	 * Lighter pass used for the proxy's headers: accept types, location and deduction only. With
	 * the default false, deduce makes esc refuse nominative entities, so the proxy's signatures
	 * cannot supply the nominative device.
	 */
	void processMini(boolean includeNominativeEntities) throws DeviceNotFoundException, TelbeToException, ConnectionLostException {
		if (serverVars.size() == 0) {
			return;
		}

		getAccept();
		geoSniff();
		deduce(includeNominativeEntities);
	}

	void process() throws DeviceNotFoundException, TelbeToException, ConnectionLostException {
		TelbeTo.checkPoint("Processing Headers");

		if (serverVars.size() == 0) {
			return;
		}

		// Gateway and proxy are handled before the timer starts, so realtimeTime in diags covers
		// only this instance's own steps.
		deduceGateway();
		processProxy();

		double realtimeStart = Functions.mt();

		TelbeTo.checkPoint("Cookies");
		processCookies();
		TelbeTo.checkPoint("IPs");
		getIPs();
		TelbeTo.checkPoint("Charset");
		getCharset();
		TelbeTo.checkPoint("language");
		getLanguage();
		TelbeTo.checkPoint("Accept");
		getAccept();
		TelbeTo.checkPoint("Geo");
		geoSniff();
		TelbeTo.checkPoint("Connection");
		getConnectionProperties();

		TelbeTo.checkPoint("Deduction");
		// A proxy or browser found during cleaning adds its own signature before deduce runs,
		// built from the raw user agent.
		deduceProfileStuffFrom();
		if (!Functions.isEmpty(special)) {
			TelbeTo.checkPoint("getSpecial");
			EntitySig es = new EntitySig(Functions.explode(":", special), getRaw("HTTP_USER_AGENT"));
			esc.addES(es);
		}
		deduce();

		TelbeTo.checkPoint("Get nom");
		EntityCore nom = esc.getNominativeEntity();

		// When TelbeTo is set to throw out generic devices, a nominative entity of category
		// "Generic" counts as not found.
		if ((nom != null) && nom.category.equals("Generic") && TelbeTo.getThrowOutGenericDevices()) {
			nom = null;
		}

		// With the behaviour "Exception", the collection is closed and DeviceNotFoundException is
		// thrown. Otherwise a "UserAgent:UserAgent:<escaped ua>" descriptor is parsed into a
		// filled signature, so the user agent itself stands in as the entity.
		if (Functions.is_null(nom)) {
			if (TelbeTo.deviceNotFoundBehavior().equals("Exception")) {
				esc.close();

				throw new DeviceNotFoundException();
			}

			// We didn't find a device, so create one from the UA string directly
			String uaDescriptor = new StringBuilder("UserAgent:UserAgent:").append(TelbeTo.escapeDescriptor(ua)).toString();

			EntitySig es = new EntitySig(EntityCore.parseEntityDescriptor(uaDescriptor), getRaw("HTTP_USER_AGENT"));
			es.fillEntity();

			esc.addES(es);
		} else if (nom.ID < 1) {
			if (TelbeTo.deviceNotFoundBehavior().equals("Exception")) {
				esc.close();

				throw new DeviceNotFoundException();
			}
		}


		recordHeader();

		double realtimeTime = Functions.mt() - realtimeStart;

		diags.put("realtimeTime", realtimeTime);

		TelbeTo.checkPoint("Processed Headers");
	}

	/**
	 * Reads rawHeaders, which cleaning leaves alone because serverVars is a separate map. Returns
	 * "" for a missing map, a missing key or a null value; other objects go through
	 * String.valueOf.
	 */
	String getRaw(String header) {
		if (rawHeaders == null) {
			return "";
		} else if (rawHeaders.containsKey(header)) {
			Object tmp = rawHeaders.get(header);

			if (tmp == null) {
				return "";
			}
			if (tmp instanceof String) {
				return tmp.toString();
			} else {
				return String.valueOf(tmp);
			}
		} else {
			return "";
		}
	}

	void setIP(String ip) throws ConnectionLostException, TelbeToException {
		// An empty address keeps the current ip, so callers can pass headers that may be missing.
		if (Functions.isEmpty(ip)) {
			return;
		}

		this.ip = new IP(ip);
	}

	void addRawHeader(String key, String value) {
		rawHeaders.put(key, value);
	}

	void addCleanedHeader(String key, String value) {
		serverVars.put(key, value);
	}

	String getHeader(String header) {
		return getHeader(header, "");
	}

	/**
	 * alternative is used only when the key is absent or maps to null; a stored "" is returned as
	 * "".
	 */
	String getHeader(String header, String alternative) {
		if (serverVars.containsKey(header)) {
			Object tmp = serverVars.get(header);

			if (tmp == null) {
				return alternative;
			}
			if (tmp instanceof String) {
				return tmp.toString();
			} else {
				return String.valueOf(tmp);
			}
		} else {
			return alternative;
		}
	}

	void setHeaders(LinkedHashMap<String,Object> serverVars) {
		// Keeps the given map itself, not a copy, so later changes by the caller show up here.
		this.serverVars = serverVars;
	}

	LinkedHashMap<String,Object> getHeaders() {
		// Returns the live map; changes made by callers change this instance's headers.
		return serverVars;
	}

	ArrayList<String> getHeaderKeys() {
		ArrayList<String> arr = Functions.array_keys_string(serverVars);

		if (arr == null) {
			return new ArrayList<String>();
		}

		return arr;
	}

	void removeHeader(String header) {
		if (Functions.isEmpty(serverVars)) {
			return; // Nothing to remove
		}

		serverVars.remove(header);
	}

	void addData(String path) {
		if (path == null) {
			return;
		}
		addData(path, "", 0);
	}

	void addData(String path, String value) {
		if (path == null) {
			return;
		}
		addData(path, value, 0);
	}

	/**
	 * Example: addData("Browser//Browser:Feature:x", "status=1") queues the single path
	 * "Browser//Browser:Feature:x//status=1" under "DR_Realtime" with the given importance offset.
	 * An empty value queues the path alone.
	 */
	void addData(String path, String value, int importanceOffset) {
		if (path == null) {
			return;
		}

		if (!Functions.isEmpty(value)) {
			path += "//" + value;
		}

		ArrayList<String> pkg = new ArrayList<String>();
		pkg.add(path);

		qdt.addPackage(pkg, importanceOffset, "DR_Realtime");
	}

	void clear() {
		// Resets only the cleaning state so cleanHeaders can run again; rawHeaders, ua and uid
		// keep their values.
		serverVars.clear();
		cleaned = false;
		special = "";
		uaprof = "";
	}

	@SuppressWarnings("unchecked")
	void normalise() {
		// An empty map is replaced by a fresh empty one.
		if (Functions.isEmpty(serverVars)) {
			serverVars = new LinkedHashMap<String,Object>();
			return;
		}

		// A HTTP_USER_AGENT key is taken to mean the keys are already in server-variable form, and
		// then nothing is renamed.
		if (serverVars.containsKey("HTTP_USER_AGENT")) {
			return;
		}

		// This local copy shadows the field and has upper-cased keys, so the prefix test and dash
		// replacement work on upper case.
		LinkedHashMap<String,Object> serverVars = Functions.array_change_key_case(this.serverVars, "UPPER");

		ArrayList<String> exclude = new ArrayList<String>();
		exclude.add("REMOTE_ADDR");

		LinkedHashMap<String,Object> cleanedServerVars = new LinkedHashMap<String,Object>();

		ArrayList<String> keys = Functions.array_keys_string(serverVars);

		for (String key : keys) {
			if (key == null) {
				continue;
			}

			// Values are expected to be Strings here; entries with null values are dropped.
			String value = (String) serverVars.get(key);

			if (value == null) {
				continue;
			}

			// Example: "user-agent" becomes "USER-AGENT", then "USER_AGENT", then
			// "HTTP_USER_AGENT". "remote-addr" becomes "REMOTE_ADDR" and stays unprefixed, because
			// the exclusion is checked after the dash replacement.
			key = Functions.str_replace("-", "_", key);

			if (!exclude.contains(key)) {
				if (!key.startsWith("HTTP")) {
					key = "HTTP_".concat(key);
				}
			}

			cleanedServerVars.put(key, value);
		}

		this.serverVars = cleanedServerVars;
	}

	void cleanUA() throws TelbeToException, ConnectionLostException {
		TelbeTo.checkPoint("Cleaning Useragent");

		String uAgent = getHeader("HTTP_USER_AGENT");

		String uAgentUC = uAgent.toUpperCase();

		// Decodes only when an encoded space, slash or plus appears in any letter case. If
		// decoding throws, the undecoded header is used again.
		if (uAgentUC.contains("%20") || uAgentUC.contains("%2F") || uAgentUC.contains("%2B")) {
			try {
				uAgent = URLDecoder.decode(uAgent, "ISO-8859-1");
			} catch (Throwable e) {
				uAgent = getHeader("HTTP_USER_AGENT");
			}
		}

		// Removes every character in the two listed ranges.
		uAgent = uAgent.replaceAll("[\\x00-\\x19\\x7e-\\xff]*", "");

		// Without db the method returns before storing anything, so serverVars keeps the header as
		// it was and grabUA copies that value.
		if (db == null) {
			return;
		}

		// Applies the "UAClean" and then the "Crap" filter lists from the database, in that order.
		uAgent = db.arrayFilter("UAClean", uAgent);
		uAgent = db.arrayFilter("Crap", uAgent);

		LinkedHashMap<String,Object> languages = db.getArray("Languages");

		ArrayList<String> languageDelimiters = new ArrayList<String>();

		languageDelimiters.addAll(Arrays.asList(new String[]{";", " ", "[", "]", "(", ")"}));

		ArrayList<String> strictLanguageDelimiters = new ArrayList<String>();
		strictLanguageDelimiters.addAll(Arrays.asList(new String[]{";", "[", "]", "(", ")"}));

		// Only the first accepted language token counts. For each entry the value is searched
		// first and then the key, both ignoring case; a match at position 0 or equal to "(none)"
		// is skipped.
		for (Map.Entry<String,Object> entry : languages.entrySet()) {
			String cultureKey = Functions.nn(entry.getKey());

			String culture = Functions.nn(entry.getValue());

			String match = "";
			int pos;

			if ((pos = Functions.stripos(uAgent, culture)) > -1) {
				match = culture;
			} else if ((pos = Functions.stripos(uAgent, cultureKey)) > -1) {
				match = cultureKey;
			}

			if (Functions.isEmpty(match)) {
				continue;
			} else if (pos == 0) {
				continue;
			} else if (match.equals("(none)")) {
				continue; // (none) has to be ignored.
			}

			String prevChar = Functions.substr(uAgent, pos - 1, 1);
			String nextChar = Functions.substr(uAgent, pos + Functions.strlen(match), 1);

			// Tokens longer than two characters may also be bounded by spaces. Two-character
			// tokens need punctuation on both sides, so a short code inside ordinary words is not
			// taken. Example: in "Phone/1.0 (en-us; rv)", "en-us" sits between "(" and ";" and is
			// accepted.
			if (match.length() > 2) {
				// Only use ;, [, ], (, ), and space as delimiter
				if (!languageDelimiters.contains(nextChar)) {
					continue;
				}
				if (!languageDelimiters.contains(prevChar)) {
					continue;
				}
			} else {
				// Only use ;, [, ], (, ), as delimiter
				if (!strictLanguageDelimiters.contains(nextChar)) {
					continue;
				}
				if (!strictLanguageDelimiters.contains(prevChar)) {
					continue;
				}
			}

			// The token is added as a language with q=1 and masked together with its delimiters;
			// "(en-us;" becomes "(xx-xx;", so the user agent no longer varies by language.
			addLanguages(culture +";q=1");

			uAgent = Functions.str_ireplace(prevChar + match + nextChar, prevChar + "xx-xx" + nextChar, uAgent);

			break;
		}

		// Strip a leading numeric device id
		int r;

		// r ends as the count of leading digits.
		for (r = 0; true; r++) {
			if (!Functions.is_numeric(Functions.substr(uAgent, r, 1))) {
				break;
			}
		}

		// Example: "1234567/Phone/1.0" gives r = 7, so the digits and the "/" after them are
		// dropped, leaving "Phone/1.0". Six or fewer digits, or digits with nothing after them,
		// are left in place.
		if ((r > 6) && (uAgent.length() > r)) { // Smallest dev id is 1111111, then we still have a / at the end
			// So it's probably a deviceid
			uAgent = Functions.substr(uAgent, r + 1);
		}

		// RIP UP.LINK
		int pos = Functions.stripos(uAgent, "UP.Link");

		if (pos > -1) {
			// When the pattern is found, the text before the marker is kept and SigPart's
			// workingString is appended. Only sigPart.found and workingString decide the result.
			SigPart sigPart = new SigPart("(UP.Link{d}{*})");

			String upLinkVersion = sigPart.process(Functions.substr(uAgent, pos), true);

			if (Functions.isEmpty(upLinkVersion)) {}// UP.Link version is empty


			if (sigPart.found) {
				uAgent = Functions.substr(uAgent, 0, pos) + sigPart.workingString;
			}
		}

		// RIP PHONE IMEI / MEID
		ArrayList<String> checkFor = new ArrayList<String>();
		checkFor.addAll(Arrays.asList(new String[]{"*", "/SN", "SoftBank;SN", "[TF"}));

		// For each marker, a token of more than seven characters found after it is hashed into
		// uid, unless it starts with "0000" or "XXXX", and is then masked.
		for (String checkString : checkFor) {
			pos = Functions.stripos(uAgent, checkString);

			if (pos > -1) {
				SigPart sigPart = new SigPart("(" + checkString + "{*})");
				String imei = sigPart.process(Functions.substr(uAgent, pos));

				if (sigPart.found && (Functions.strlen(imei) > 7)) {
					String zeroes = "";

					if (imei.startsWith("0000") || imei.startsWith("XXXX")) {}// Ignore hash if 0000 or XXXX

					else {
						uid = Functions.md5(imei);
					}

					zeroes = Functions.str_pad(zeroes, Functions.strlen(imei), "0");

					// The tail resumes at pos plus the marker length plus the zero string's
					// length, so exactly as many characters as the zero string holds are
					// overwritten.
					uAgent = Functions.substr(uAgent, 0, pos + Functions.strlen(checkString)) + zeroes + Functions.substr(uAgent, pos + Functions.strlen(checkString) + Functions.strlen(zeroes));
				}
			}
		}

		// NEPTUNE U20i
		pos = Functions.strpos(uAgent, "SIMBAR={");

		if (pos > -1) {
			String destString = "00000000-0000-0000-0000-000000000000";
			// startPos skips the eight characters of the marker. The 36 characters after it are
			// swapped for a fixed placeholder of the same length, at every place that text occurs
			// in the user agent.
			int startPos = pos + 8;
			String sourceString = Functions.substr(uAgent, startPos, Functions.strlen(destString));

			uAgent = Functions.str_replace(sourceString, destString, uAgent);
		}

		// i930
		int i930Pos = Functions.strpos(uAgent, "i930");

		// When the marker is present, the first ";"-separated part that is 15 characters long,
		// after trimming and dropping a trailing ")" or ";", is hashed into uid and replaced by
		// fifteen zeros.
		if (i930Pos > -1) {
			ArrayList<String> tmp = Functions.explode(";", uAgent);

			for (String part : tmp) {
				if (part == null) {
					continue;
				}

				part = part.trim();

				if (part.endsWith(")")) {
					part = Functions.substr(part, 0, -1);
				}

				if (part.endsWith(";")) {
					part = Functions.substr(part, 0, -1);
				}

				if (part.length() == 15) {
					uid = Functions.md5(part);
					String replace = "000000000000000";

					uAgent = Functions.str_replace(part, replace, uAgent);

					break;
				}
			}
		}

		// The cleaned value is stored trimmed; grabUA later copies it into ua.
		addCleanedHeader("HTTP_USER_AGENT", uAgent.trim());

		TelbeTo.checkPoint("Cleaned user agent");
	}

	void getUAProfURL() {
		uaprof = findUAProfURL(serverVars);
	}

	void removeIPFromUA() throws ConnectionLostException, TelbeToException {
		String ua = getHeader("HTTP_USER_AGENT");

		if (Functions.stripos(ua, "(REAL IP:") > -1) {
			@SuppressWarnings("unchecked")
			ArrayList<String> tmp = Functions.explode(Functions.substr(ua, Functions.stripos(ua, "(REAL IP:"), 9), ua);

			addCleanedHeader("HTTP_USER_AGENT", tmp.get(0).trim());

			setIP(Functions.str_replace(")", "", tmp.get(1).trim()));
		}
	}

	/**
	 * Empty body; process calls it, but the call has no effect.
	 */
	void recordHeader() {}

	void commitToAnalytics() {}

	void checkHideMe() {
		String ua = getHeader("HTTP_USER_AGENT");

		// The browser marker is removed from the user agent, and special records it as a proxy.
		if (Functions.stripos(ua, "HideMe.mobi Browser") > -1) {
			special = "Proxy:Proxy:HideMe.mobi";

			addCleanedHeader("HTTP_USER_AGENT", Functions.trim(Functions.str_replace("HideMe.mobi Browser", "", ua)));
		}
	}

	void checkSkyfire() throws ConnectionLostException, TelbeToException {
		String version = getHeader("HTTP_X_SKYFIRE_VERSION");

		if (!Functions.isEmpty(version)) {
			// Example: version "4.1.0" gives "4.1", which is prefixed to the user agent with a
			// product token.
			String majorrevision = Functions.substr(version, 0, 3);
			addCleanedHeader("HTTP_USER_AGENT", "Skyfire/" + majorrevision + " " + getHeader("HTTP_USER_AGENT"));

			// HTTP_X_SKYFIRE_PHONE -> TF2700VG/2.2.0.1200_1.8#touchscreen
			String originalUA = getHeader("HTTP_X_SKYFIRE_PHONE");
			@SuppressWarnings("unchecked")
			ArrayList<String> tmp = Functions.explode("#", originalUA);

			String feature = tmp.size() > 1 ? tmp.get(1).trim() : ""; // Touch

			// A touchscreen flag after "#" in the phone header is queued as display input data
			// with importance offset 50.
			if (feature.equals("touchscreen")) {
				addData("", "Input//Display//status=1", 50);
			}

			String skyFireScreenStr = getHeader("HTTP_X_SKYFIRE_SCREEN"); // 480,320,90

			@SuppressWarnings("unchecked")
			ArrayList<String> skyFireScreen = Functions.explode(",", skyFireScreenStr);

			// Screen width and height
			if (skyFireScreen.size() > 1) {
				// Example: "480,320,90" stores HTTP_UA_PIXELS "480x320". Only one value is then
				// left, so the next block is skipped; remaining values are stored only when four
				// or more were given.
				addCleanedHeader("HTTP_UA_PIXELS", Functions.array_shift(skyFireScreen) + "x" + Functions.array_shift(skyFireScreen));
			}

			if (skyFireScreen.size() > 1) {
				addCleanedHeader("HTTP_X_UP_DEVCAP_SCREENPIXELS", Functions.implode(",", skyFireScreen));
			}

			// The request came through the proxy, so the forwarded client address replaces
			// REMOTE_ADDR.
			rewindIP();
		}
	}

	void checkGoogleTranslator() {
		String ua = getHeader("HTTP_USER_AGENT");

		// The translator suffix is cut from the user agent, and the request is marked as coming
		// through that proxy.
		if (Functions.stripos(ua, ",gzip(gfe) (via translate.google.com)") > -1) {
			special = "Proxy:Google:Translator";

			addCleanedHeader("HTTP_USER_AGENT", Functions.str_replace(",gzip(gfe) (via translate.google.com)", "", ua));
		}
	}

	void checkGoogleAppEngine() {
		String ua = getHeader("HTTP_USER_AGENT");

		int pos = Functions.stripos(ua, ",gzip(gfe) AppEngine-Google;");

		// Only the text before the marker is kept as the user agent.
		if (pos > -1) {
			special = "Proxy:Google:AppEngine";

			addCleanedHeader("HTTP_USER_AGENT", Functions.substr(ua, 0, pos));
		}
	}

	void checkNovarraVision() {
		String originalUA = getHeader("HTTP_USER_AGENT");

		if (Functions.stripos(originalUA, "Novarra-Vision/") > -1) {
			special = "Browser:Browser:Novarra-Vision";

			int pos = Functions.stripos(originalUA, "Novarra-Vision/");
			// Skips the 15-character marker. The rest is appended only when numeric, so ".../5"
			// makes special end in "::5". The user agent itself is left unchanged.
			String majorrevision = Functions.substr(originalUA, pos + 15);

			if (Functions.is_numeric(majorrevision)) {
				special += "::" + majorrevision;
			}
		}
	}

	void checkszn() {
		String originalUA = getHeader("HTTP_USER_AGENT");

		int pos = Functions.stripos(originalUA, "/szn-mobile-transcoder");

		// pos > 0, so a marker at the very start is ignored. The text from the marker onwards
		// becomes the proxy's raw user agent.
		if (pos > 0) {
			special = "Proxy:SZN:Mobile Transcoder";

			addCleanedHeader("HTTP_USER_AGENT", Functions.substr(originalUA, 0, pos).trim());

			proxy.addRawHeader("HTTP_USER_AGENT", Functions.substr(originalUA, pos));
		}
	}

	void checkOperaMini() throws TelbeToException, ConnectionLostException {
		String originalUA = getHeader("HTTP_X_OPERAMINI_PHONE_UA");

		// The phone's user agent replaces the outer one. The outer user agent and Accept move to
		// the proxy, this instance's Accept is emptied so getAccept adds nothing for it, and
		// processProxy handles the proxy's copy.
		if (!Functions.isEmpty(originalUA)) {
			// Store old UA info
			proxy.addRawHeader("HTTP_USER_AGENT", getHeader("HTTP_USER_AGENT"));

			// Set new UA
			addCleanedHeader("HTTP_USER_AGENT", originalUA);

			proxy.addRawHeader("HTTP_ACCEPT", getHeader("HTTP_ACCEPT"));

			// Set new Accept
			addCleanedHeader("HTTP_ACCEPT","");

			rewindIP();

			special = "Proxy:Opera:Opera Mini";
		}

		String operaMiniPhone = getHeader("HTTP_X_OPERAMINI_PHONE");

		if (!Functions.isEmpty(operaMiniPhone)) {
			@SuppressWarnings("unchecked")
			ArrayList<String> tmp = Functions.explode("#", operaMiniPhone);

			// The header is "manufacturer#model". A "?" in either part, or no "#", means unknown, and
			// then no device signature is added.
			String manufacturer = tmp.get(0).trim();
			// The header is "manufacturer#model", and a "?" in either part, or no "#", means
			// unknown; in those cases no device signature is added.
			String model = tmp.size() > 1 ? tmp.get(1).trim() : "";

			if ((!Functions.isEmpty(manufacturer) && !manufacturer.equals("?")) && !Functions.isEmpty(model) && !model.equals("?")) {
				LinkedHashMap<String,Object> deviceDesc = new LinkedHashMap<String,Object>();

				deviceDesc.put("entitytype", "Device");
				deviceDesc.put("category", manufacturer);
				deviceDesc.put("description", model);
				EntitySig es = new EntitySig(deviceDesc, "OperaMini");
				esc.addES(es);
			}
		}

		String features = getHeader("HTTP_X_OPERAMINI_FEATURES");

		// Each comma-separated feature is queued as a browser feature path with "status=1".
		if (!Functions.isEmpty(features)) {
			@SuppressWarnings("unchecked")
			ArrayList<String> featureArr = Functions.explode(",", features);

			for (String feature : featureArr) {
				if (feature == null) {
					continue;
				}

				addData("Browser//Browser:Feature:" + feature, "status=1");
			}
		}
	}

	void checkGoogleWirelessTranscoder() throws ConnectionLostException, TelbeToException {
		String originalUA = getHeader("HTTP_X_ORIGINAL_USER_AGENT");

		// Same swap as the phone-UA header above, driven by the forwarded user agent header; it
		// sets special before swapping.
		if (!Functions.isEmpty(originalUA)) {
			special = "Proxy:Google:Wireless Transcoder";

			// Store old UA info
			proxy.addRawHeader("HTTP_USER_AGENT", getHeader("HTTP_USER_AGENT"));

			// Set new UA
			addCleanedHeader("HTTP_USER_AGENT", originalUA);

			proxy.addRawHeader("HTTP_ACCEPT", getHeader("HTTP_ACCEPT"));

			// Set new Accept
			addCleanedHeader("HTTP_ACCEPT", "");

			rewindIP();
		}
	}

	void checkGoogleProxy() throws ConnectionLostException, TelbeToException {
		String originalUA = getHeader("HTTP_X_MOBILE_UA");

		// Same swap again, driven by the mobile user agent header.
		if (!Functions.isEmpty(originalUA)) {
			// Store old UA info
			proxy.addRawHeader("HTTP_USER_AGENT", getHeader("HTTP_USER_AGENT"));

			// Set new UA
			addCleanedHeader("HTTP_USER_AGENT", originalUA);

			proxy.addRawHeader("HTTP_ACCEPT", getHeader("HTTP_ACCEPT"));

			// Set new Accept
			addCleanedHeader("HTTP_ACCEPT","");

			special = "Proxy:Google:Google Transcoder";

			rewindIP();
		}
	}

	void checkOpenWeb() {
		// Runs whatever special holds and overwrites any earlier value when the token is found.
		if (Functions.strpos(getHeader("HTTP_USER_AGENT"), "OpenWeb") > -1) {
			special = "Proxy:Openwave:Openweb";
		}
	}

	@SuppressWarnings("unchecked")
	void checkNovarraProxy() throws ConnectionLostException, TelbeToException {
		String originalUA = getHeader("HTTP_X_DEVICE_USER_AGENT");

		// Example: outer user agent "Proxy/1 Phone/2" with device header "Phone/2" gives the proxy
		// the user agent "Proxy/1" and this instance "Phone/2".
		if (!Functions.isEmpty(originalUA)) {
			ua = getHeader("HTTP_USER_AGENT");

			// Store old UA info
			proxy.addRawHeader("HTTP_USER_AGENT", Functions.str_replace(originalUA, "", ua).trim());

			// Set new UA
			addCleanedHeader("HTTP_USER_AGENT", originalUA);

			proxy.addRawHeader("HTTP_ACCEPT", getHeader("HTTP_ACCEPT"));

			// Set new Accept
			addCleanedHeader("HTTP_ACCEPT", getHeader("HTTP_X_DEVICE_ACCEPT"));

			removeHeader("HTTP_X_DEVICE_USER_AGENT");
			removeHeader("HTTP_X_DEVICE_ACCEPT");
		}

		// A device-type header alone marks the proxy and moves the forwarded client address into
		// REMOTE_ADDR.
		if (!Functions.isEmpty(getHeader("HTTP_X_NOVARRA_DEVICE_TYPE"))) {
			special = "Proxy:Novarra:Web Proxy";

			rewindIP();
		}

		// Look for custom account headers
		Map<String,Object> serverVars = getHeaders();

		ArrayList<String> headers = Functions.array_keys(serverVars);

		// Example: HTTP_X_DEVICE_FOO causes the current HTTP_FOO to be copied to the proxy, and
		// HTTP_FOO then takes the device value. The key list is taken before the loop, after the
		// two device headers above were removed.
		for (String key : headers) {
			if (key == null) {
				continue;
			}

			String value = getHeader(key);

			// HTTP_X_DEVICE_ - For the Novarra Server
			if (key.startsWith("HTTP_X_DEVICE_")) {
				String realKey = Functions.str_replace("X_DEVICE_", "", key);

				proxy.addRawHeader(realKey, getHeader(realKey));

				addCleanedHeader(realKey, value);

				special = "Proxy:Novarra:Web Proxy";
			}
		}
	}

	void checkIfUAIsUAP() {
		String ua = getHeader("HTTP_USER_AGENT");

		if (ua == null) {
			return;
		} else if (ua.startsWith("http://")) {
			// The header seems to be a URL so it's probably the UAProf header
			String url = ua;

			if (url.contains(".xml") || url.contains(".rdf")) { // UAP files seems to end in .xml or .rdf
				if (Functions.isEmpty(uaprof)) {
					// The UAP file wasn't set so let's set it and mark the UA as missing.
					addCleanedHeader("HTTP_X_WAP_PROFILE", url);

					uaprof = url;
				}
			}

			// A URL-shaped user agent always becomes "Missing", whether or not it was kept as the
			// profile.
			addCleanedHeader("HTTP_USER_AGENT", "Missing");
		}
	}

	void addDownloadAccept() {
		String downloadAccept = getHeader("HTTP_X_UP_DOWNLOAD_ACCEPT");

		String accept = getHeader("HTTP_ACCEPT");

		// Example: Accept "text/html" with download Accept "image/png" becomes
		// "text/html,image/png".
		if (!Functions.isEmpty(downloadAccept)) {
			addCleanedHeader("HTTP_ACCEPT", accept + "," + downloadAccept);
		}
	}

	void cleanHeaders() throws TelbeToException, ConnectionLostException {
		cleanHeaders(false);
	}

	@SuppressWarnings("unchecked")
	void cleanHeaders(boolean reclean) throws TelbeToException, ConnectionLostException {
		// Cleaning runs once unless reclean is true.
		if (cleaned && !reclean) {
			return;
		}

		if (!Functions.is_array(rawHeaders)) {
			return; // No headers
		}

		// LinkedHashMap.clone makes a new map holding the same keys and values, so the steps below
		// leave rawHeaders as received.
		serverVars = (LinkedHashMap<String,Object>) rawHeaders.clone();

		if (rawHeaders.size() == 0) {
			return; // Empty raw headers!, thats bad
		}

		// normalise must come first, because every later check reads HTTP_-prefixed keys.
		normalise();

		if (serverVars.size() == 0) {
			return; // Empty clean headers!, thats bad
		}

		// The profile header is read before checkIfUAIsUAP, which fills uaprof only when it is
		// still empty.
		getUAProfURL();
		checkIfUAIsUAP();
		addDownloadAccept();

		// The embedded IP is removed before the proxy checks, so they see the plain user agent.
		removeIPFromUA();

		checkOperaMini();
		checkHideMe();
		checkSkyfire();
		checkGoogleTranslator();
		checkGoogleAppEngine();
		checkNovarraVision();
		checkszn();

		if (Functions.isEmpty(special)) { // Only check for these wireless transcoders if we haven't already found one
			checkGoogleWirelessTranscoder();
		}
		if (Functions.isEmpty(special)) { // Only check for these wireless transcoders if we haven't already found one
			checkGoogleProxy();
		}

		checkOpenWeb();

		if (Functions.isEmpty(special)) { // Only check for these wireless transcoders if we haven't already found one
			checkNovarraProxy();
		}

		// cleanUA runs after all rewrites, so it scrubs the device user agent that replaced any
		// outer one.
		cleanUA();

		grabUA();

		// Set only after a full pass; the early returns above leave it false so a later call
		// retries.
		cleaned = true;
	}

	void grabUA() {
		String ua = getHeader("HTTP_USER_AGENT");

		if (Functions.isEmpty(ua)) {
			this.ua = "Missing";
		} else {
			this.ua = ua;
		}
	}

	void rewindIP() throws ConnectionLostException, TelbeToException {
		// The current REMOTE_ADDR is taken as the proxy's address.
		proxy.setIP(getHeader("REMOTE_ADDR"));

		String ips = getHeader("HTTP_X_FORWARDED_FOR");

		if (!Functions.isEmpty(ips)) {
			@SuppressWarnings("unchecked")
			ArrayList<String> ipArr = Functions.explode(",", ips);
			String ip = (String) Functions.array_shift(ipArr);

			if (!IP.checkLocalIP(ip)) {
				addCleanedHeader("REMOTE_ADDR", ip);

				setIP(ip);

				ips = Functions.implode(",", ipArr);

				if (!Functions.isEmpty(ips)) {
					addCleanedHeader("HTTP_X_FORWARDED_FOR", ips);
				} else {
					removeHeader("HTTP_X_FORWARDED_FOR");
				}
			}
		}
	}

	void geoSniff() {
		if (Functions.is_object(ip)) {
			ip.process(getHeaders());
		}
	}

	void getConnectionProperties() throws TelbeToException, ConnectionLostException {
		// Cookies may already have created the connection and set a carrier; it is reused.
		if (!Functions.is_object(connection)) {
			connection = new HTTPConnection();
		}

		connection.secureURI = getHeader("HTTP_X_UP_WAPPUSH_SECURE");

		String bytes = getHeader("HTTP_X_UP_DEVCAP_MAX_PDU");

		if (!Functions.isEmpty(bytes)) {
			// Only a value that Validator accepts as a bytesize is parsed into pdu.
			String bs = Validator.validate("bytesize", bytes);

			if (!Functions.isEmpty(bs)) {
				connection.pdu = Functions.parseInt(bs);
			}
		}


		// This local String shadows the field and holds the carrier candidate; the HTTPConnection
		// object is this.connection. An already set carrier takes priority, then the bearer and
		// network-type headers.
		String connection = this.connection.getCarrier();
		String stack = "";

		if (Functions.isEmpty(connection)) {
			connection = getHeader("HTTP_X_NOKIA_BEARER");
		}
		if (Functions.isEmpty(connection)) {
			connection = getHeader("HTTP_X_NETWORK_TYPE");
		}

		String ni = getHeader("HTTP_X_NETWORK_INFO");

		if (!Functions.isEmpty(ni)) {
			@SuppressWarnings("unchecked")
			ArrayList<String> tmp = Functions.explode(",", ni);

			for (String token : tmp) {
				if (token == null) {
					continue;
				}

				ni = token.toUpperCase().trim();

				// Reads as (empty) || (neither TCP nor UDP). Example: "GPRS, TCP" sets the carrier
				// to "gprs" and the stack to "TCP".
				if (Functions.isEmpty(ni) || !ni.equals("TCP") && !ni.equals("UDP")) {
					if (Functions.isEmpty(connection)) {
						connection = ni.toLowerCase();
					}
				} else if (Functions.isEmpty(stack)) {

					stack = ni;
				}
			}
		}

		if (Functions.isEmpty(connection)) {
			for (String key : getHeaderKeys()) {
				if (key == null) {
					continue;
				}

				String value = getHeader(key);

				// Any key containing "bear", ignoring case, is used; the last such key in map
				// order wins, upper-cased.
				if (key.toLowerCase().contains("bear")) {
					if (value != null) {
						connection = value.toUpperCase();
					}
				}
			}
		}

		if (Functions.isEmpty(stack)) {
			String wc = getHeader("HTTP_WAP_CONNECTION");

			if (!Functions.isEmpty(wc)) {
				// Example: the value "type=udp" sets the stack to "UDP". A value without "="
				// leaves the stack empty.
				String[] tmps = wc.trim().split("=");

				if (tmps.length > 1) {
					stack = tmps[1].trim().toUpperCase();
				}
			}
		}

		String sdu = getHeader("HTTP_X_WAP_CLIENT_SDU_SIZE");

		if (!Functions.isEmpty(sdu)) {
			this.connection.setSdu(Functions.parseInt(sdu));
		}

		if (Functions.isEmpty(connection)) {
			connection = getHeader("HTTP_X_NOKIA_MUSICSHOP_BEARER");
		}

		LinkedHashMap<String,String> connArray = new LinkedHashMap<String,String>();

		// Search for => Label for bearer
		connArray.put("GPRS/3G", "GPRS/3G");
		connArray.put("3G", "UMTS");
		connArray.put("2G", "GPRS");
		connArray.put("UMTS", "UMTS");
		connArray.put("WCDMA", "UMTS");
		connArray.put("EDGE", "EDGE");
		connArray.put("GPRS", "GPRS");
		connArray.put("CSD", "CSD");
		connArray.put("IDEN", "IDEN");
		connArray.put("USB", "USB");
		connArray.put("WLAN", "WLAN");
		connArray.put("80211g", "WLAN");
		connArray.put("80211n", "WLAN");
		connArray.put("80211b", "WLAN");
		connArray.put("CDMA1X", "RTT1X");
		connArray.put("_1x", "RTT1X");
		connArray.put("EVDO", "EVDO");

		String uaprof = this.uaprof;

		// The profile URL is consulted only when no header or cookie gave a carrier.
		if (Functions.isEmpty(connection) && !Functions.isEmpty(uaprof)) {
			ArrayList<String> connKeys = Functions.array_keys_string(connArray);

			for (String conn : connKeys) {
				if (conn == null) {
					continue;
				}

				String conntype = connArray.get(conn);

				if (uaprof.toLowerCase().contains(conn.toLowerCase())) {
					connection = conntype;
					break;
				}
			}
		}

		if (!Functions.isEmpty(connection)) {
			this.connection.setCarrier(connection);
		}

		if (!Functions.isEmpty(stack)) {
			this.connection.setStack(stack);
		}

		// The connection is added to the data tree even when nothing in it was set.
		qdt.addObject("Connection", this.connection);
	}

	void deduceGateway() throws TelbeToException, ConnectionLostException {
		deduceGateway("");
	}

	void deduceGateway(String via) throws TelbeToException, ConnectionLostException {
		if (Functions.isEmpty(via)) {
			via = getHeader("HTTP_VIA");
		}

		if (Functions.isEmpty(via)) {
			return;
		}

		@SuppressWarnings("unchecked")
		ArrayList<String> viaArr = Functions.explode(",", via);
		// Only the first comma-separated entry of Via is used as the gateway's user agent.
		String gatewayAgent = (String) Functions.array_shift(viaArr);

		if (Functions.isEmpty(gatewayAgent)) {
			return;
		}

		// Replaces the gateway made by the constructor with one built from DBLink.whereClause's
		// map for that user agent.
		this.gateway = new HTTPHeadersCore(DBLink.whereClause("HTTP_USER_AGENT", gatewayAgent));

		// A gateway without a detectable device is ignored, so the main request's processing
		// carries on.
		try {
			gateway.process();
		} catch (DeviceNotFoundException e) {}
	}

	void getUid() throws TelbeToException {
		// A uid already set by cleanUA or a cookie is kept.
		if (!Functions.isEmpty(uid)) {
			return;
		}

		String value = "";

		// The first HTTP header whose name contains one of the listed identifier fragments,
		// ignoring case, supplies value and stops the scan. Each non-matching header clears value.
		for (String key : getHeaderKeys()) {
			Object valueObj = getHeader(key);

			if (valueObj == null) {
				continue;
			}

			ArrayList<String> valueArr = new ArrayList<String>();

			if (valueObj instanceof String) {
				valueArr.add(valueObj.toString());
			}

			if (key == null) {
				continue;
			} else if (!key.toUpperCase().startsWith("HTTP")) {
				continue; // Only support http headers, not like mms or rtp stuff
			}

			boolean again = true;

			for (int i = 0; i < valueArr.size(); i++) {
				again = false;
				
				value = valueArr.get(i);

				if ((Functions.stripos(key, "msisdn") > -1) || (Functions.stripos(key, "line_id") > -1) || (Functions.stripos(key, "subno") > -1) || (Functions.stripos(key, "clid") > -1) || (Functions.stripos(key, "subscribe") > -1) || (Functions.stripos(key, "imsi") > -1) || (Functions.stripos(key, "imei") > -1) || (Functions.stripos(key, "gdi") > -1) || (Functions.stripos(key, "subnym") > -1) || (Functions.stripos(key, "orange_id") > -1)) {
					break;
				} else {
					again = true;
				}
			}

			if (!again) {
				break;
			}

			value = ""; // Kill the previous value if it didn't match any rule
		}

		// The matching header's value is hashed; if it was empty, the fallback below is used.
		if (!Functions.isEmpty(value)) {
			uid = Functions.md5(value);

			return;
		}

		ArrayList<String> hashHeaders = new ArrayList<String>();

		// Fallback: these values, plus the proxy's user agent and Accept, are joined with "/" in
		// this fixed order and hashed. Missing headers add empty strings, which keeps each value
		// in the same position.
		hashHeaders.addAll(Arrays.asList(new String[]{
			getHeader("HTTP_ACCEPT_LANGUAGE"),
			getHeader("HTTP_BEARER_INDICATION"),
			getHeader("HTTP_ENCODING_VERSION"),
			getHeader("HTTP_HOST"),
			getHeader("HTTP_USER_AGENT"),
			getHeader("HTTP_X_FORWARDED_FOR"),
			getHeader("HTTP_X_UP_UPLINK"),
			getHeader("REMOTE_ADDR"),
			getHeader("SERVER_ADDR")
		}));

		if (Functions.is_object(proxy)) {
			hashHeaders.add(proxy.getHeader("HTTP_USER_AGENT"));
			hashHeaders.add(proxy.getHeader("HTTP_ACCEPT"));
		}

		String idString = Functions.implode("/", hashHeaders);

		uid = Functions.md5(idString);
	}

	void getCharset() {
		if (!Functions.is_object(charset)) {
			charset = new HTTPLocale();
		}

		// Both charset headers are merged into one HTTPLocale, created on first use.
		charset.add(getHeader("HTTP_ACCEPT_CHARSET"));
		charset.add(getHeader("HTTP_X_UP_DEVCAP_CHARSET"));
	}

	void getLanguage() {
		addLanguages(getHeader("HTTP_ACCEPT_LANGUAGE"));
	}

	void getAccept() throws TelbeToException, ConnectionLostException {
		if (!Functions.is_object(accept)) {
			accept = new HTTPAccept();
		}

		// This local String shadows the HTTPAccept field; an empty Accept header adds nothing.
		String accept = getHeader("HTTP_ACCEPT");

		if (Functions.isEmpty(accept)) {
			return;
		}

		this.accept.add(accept);

		this.accept.process();

		// The parser's data tree and signatures are merged into this instance's own.
		qdt.addQDT(this.accept.getQDT());

		esc.addESC(this.accept.getESC());
	}

	public EntitySigCollection getESC() throws TelbeToException {
		// Returns the shared collection itself, after merging this qdt into it and registering
		// this instance as "Headers". Each call merges again.
		EntitySigCollection esc = this.esc;

		esc.qdt.addQDT(qdt);
		esc.qdt.addObject("Headers", this);

		return esc;
	}

	public QuantumDataTree getQDT() {
		return qdt;
	}

	void addLanguages(String string) {
		if (!Functions.is_object(language)) {
			language = new HTTPLocale();
		}

		language.add(string);
	}

	void processCookies() throws TelbeToException, ConnectionLostException {
		String cookie = getHeader("HTTP_COOKIE");

		if (Functions.isEmpty(cookie)) {
			return;
		} else {
			@SuppressWarnings("unchecked")
			ArrayList<String> cookieSplit = Functions.explode(";", cookie);

			for (String value : cookieSplit) {
				@SuppressWarnings("unchecked")
				ArrayList<String> nameValue = Functions.explode("=", value, 2);

				String key = nameValue.get(0).trim();

				key = key.replace("/[0-9]{1}/", "").toLowerCase();

				// The UID cookie is stored as is, not hashed. The access type becomes the
				// upper-cased carrier, and the bearer type becomes the lower-cased stack.
				if (key.equals("user-identity-forward-msisdn")) { // UID
					uid = nameValue.get(1);
				} else if (key.equals("network-access-type")) { // Connection type
					setConnectionType(nameValue.get(1).toUpperCase());
				} else if (key.equals("bearer-type")) { // Bearer
					setBearerType(nameValue.get(1).toLowerCase());
				}
			}
		}
	}

	void setConnectionType(String type) throws TelbeToException, ConnectionLostException {
		if (!Functions.is_object(connection)) {
			connection = new HTTPConnection();
		}

		connection.setCarrier(type);
	}

	void setBearerType(String type) throws ConnectionLostException, TelbeToException {
		if (!Functions.is_object(connection)) {
			connection = new HTTPConnection();
		}

		connection.setStack(type);
	}

	void getIPs() throws ConnectionLostException, TelbeToException {
		String remoteAddrIP;
		// HTTP_REMOTE_ADDR is used only when REMOTE_ADDR is absent or null.
		remoteAddrIP = getHeader("REMOTE_ADDR", getHeader("HTTP_REMOTE_ADDR")); // If REMOTE_ADDR is missing use HTTP_REMOTE_ADDR as alternative header

		String xff;
		String xwcip;
		String cip;
		String si;
		// Priority: forwarded-for, then WAP client IP, then client IP, then subscriber info, and
		// REMOTE_ADDR last. The first non-empty header decides the path.
		if (!Functions.isEmpty(xff = getHeader("HTTP_X_FORWARDED_FOR"))) {
			// X_FORWARDED_FOR may have multiple IPs; each one overrides the previous,
			// a private (local) IP is stored as local IP and REMOTE_ADDR is used instead
			@SuppressWarnings("unchecked")
			ArrayList<String> xffArray = Functions.explode(",", xff);

			for (String xffp : xffArray) {
				if (!IP.checkLocalIP(xffp)) {
					setIP(xffp);

					proxy.setIP(remoteAddrIP);

				} else {
					setIP(remoteAddrIP);

					setLocalIP(xffp);
				}
			}
		} else if (!Functions.isEmpty(xwcip = getHeader("HTTP_X_WAP_CLIENT_IP"))) {
			if (!IP.checkLocalIP(xwcip)) {
				setIP(xwcip);

				proxy.setIP(remoteAddrIP);
			} else {
				setIP(remoteAddrIP);

				setLocalIP(xwcip);
			}
		} else if (!Functions.isEmpty(cip = getHeader("HTTP_CLIENT_IP"))) {
			if (!IP.checkLocalIP(cip)) {
				setIP(cip);

				proxy.setIP(remoteAddrIP);
			} else {
				setIP(remoteAddrIP);

				setLocalIP(cip);

			}
		} else if (!Functions.isEmpty(si = getHeader("HTTP_X_SUBSCRIBER_INFO"))) {
			if (!IP.checkLocalIP(si)) {
				setIP(si);

				proxy.setIP(remoteAddrIP);
			} else {
				setIP(remoteAddrIP);

				setLocalIP(si);
			}
		} else {
			setIP(remoteAddrIP);
		}
	}

	void setLocalIP(String ip) throws ConnectionLostException, TelbeToException {
		localIP = new IP(ip);
	}

	String getLocalIP() {
		if (localIP == null) {
			return "";
		} else {
			return localIP.ip;
		}
	}

	void processProxy() throws TelbeToException, ConnectionLostException {
		// Nothing happens when there is no proxy or no headers were moved into it.
		if (Functions.isEmpty(proxy) || Functions.isEmpty(proxy.rawHeaders)) {
			return;
		}

		try {
			// The proxy is cleaned here because its raw headers were filled during this instance's
			// cleaning, after its own constructor found them empty.
			this.proxy.cleanHeaders();

			this.proxy.processMini();

			// The proxy's signatures are added to this instance's collection.
			esc.addESC(this.proxy.getESC());
		} catch (DeviceNotFoundException e) {
			// No device found through the proxy; ignore
		}
	}

	/**
	 * Static, so a profile URL can be read from any header map without an instance.
	 */
	static String findUAProfURL(LinkedHashMap<String,Object> serverVars) {
		String uaProfURL = "";

		ArrayList<String> keys = Functions.array_keys_string(serverVars);

		for (String key : keys) {
			if (key == null) {
				continue;
			}

			String keylc = key.toLowerCase();

			// The last key containing "profile" and not "diff", ignoring case, wins, because the
			// loop does not stop.
			if (keylc.contains("profile") && !keylc.contains("diff")) {
				uaProfURL = (String) serverVars.get(key);

				if (uaProfURL == null) {
					uaProfURL = "";
				}
			}
		}

		// A value without "/" is not taken as a URL.
		if (!uaProfURL.contains("/")) {
			uaProfURL = "";
		}

		if (Functions.isEmpty(uaProfURL)) {
			return "";
		}

		/**
		 * UAProf or RDF?
		 */
		int httpPos = Functions.stripos(uaProfURL, "http");

		if (httpPos != -1) {
			uaProfURL = Functions.substr(uaProfURL, httpPos);
		}

		/**
		 * Check for RDF
		 */
		int endUrlPos = Functions.strpos(uaProfURL.toLowerCase(), ".rdf");

		if (endUrlPos != -1) {
			uaProfURL = Functions.substr(uaProfURL, 0, endUrlPos + 4);
		}

		/**
		 * Check for XML
		 */
		endUrlPos = Functions.strpos(uaProfURL.toLowerCase(), ".xml");

		if (endUrlPos != -1) {
			uaProfURL = Functions.substr(uaProfURL, 0, endUrlPos + 4);
		}

		uaProfURL = Functions.stripslashes(uaProfURL);
		uaProfURL = Functions.stripslashes(uaProfURL);
		uaProfURL = Functions.str_replace("\"", "", uaProfURL);

		// A value that still does not start with "http" after unquoting is base64-decoded before
		// cleanURL.
		if (!Functions.isEmpty(uaProfURL) && !Functions.substr(uaProfURL, 0, 4).equals("http")) {
			uaProfURL = Functions.base64_decodeStr(uaProfURL);
		}

		uaProfURL = Functions.cleanURL(uaProfURL);

		return uaProfURL;
	}

	String getCustomerHash() throws TelbeToException {
		// Works out the hash lazily if construction left it empty.
		if (Functions.isEmpty(uid)) {
			getUid();
		}

		return uid;
	}

	/**
	 * @return The UA hash
	 */
	String hash() throws TelbeToException {
		String uaPixels = getHeader("HTTP_UA_PIXELS");

		String uaProfURL = uaprof;
		String ua = this.ua;
		String accept = getHeader("HTTP_ACCEPT");

		// Example: ua "Phone 1.0", Accept "text/html", no profile and no pixels hashes
		// "phone1.0/text/html//", with spaces removed and letters lower-cased.
		return Functions.md5(Functions.strtolower(Functions.str_replace(" ", "", ua + "/" + accept + "/" + uaProfURL + "/" + uaPixels)));
	}

	void deduce() throws TelbeToException, ConnectionLostException {
		deduce(true);
	}

	void deduce(boolean allowDeducedNominativeEntities) throws TelbeToException, ConnectionLostException {
		if (!allowDeducedNominativeEntities) {
			esc.refuseNominativeEntities();
		}

		// Get the PhoneID straight from a numeric TAC
		try {
			// A user agent of seven to nine digits is looked up as a TAC; any failure there is
			// swallowed.
			if ((ua.length() == 7 || ua.length() == 8 || ua.length() == 9) && Functions.is_numeric(ua)) {
				EntitySigCollection tacESC = PointerCore.getESC("TAC", ua);

				esc.addESC(tacESC);
			}
		} catch (Throwable e) {

		}

		TelbeTo.checkPoint("Getting ESC From pointers");

		// First checks for models in UAProf
		TelbeTo.checkPoint("Getting UAP ESC From pointers");
		// Lookups run in order: profile URL, raw user agent as PhoneID, cleaned user agent as
		// PhoneID, then cleaned user agent as UserAgent.
		if (!Functions.isEmpty(uaprof)) {
			EntitySigCollection UAProfESC = PointerCore.getESC("UAP", uaprof);
			esc.addESC(UAProfESC);
		}

		TelbeTo.checkPoint("Getting UA Raw ESC From pointers");
		String rawUA = getRaw("HTTP_USER_AGENT");

		if (!Functions.isEmpty(rawUA)) {
			EntitySigCollection pointerRawESC = PointerCore.getESC("PhoneID", rawUA);
			esc.addESC(pointerRawESC);
		}

		TelbeTo.checkPoint("Getting PhoneID ESC From pointers");
		EntitySigCollection phoneIDESC = PointerCore.getESC("PhoneID", ua);
		esc.addESC(phoneIDESC);

		TelbeTo.checkPoint("Getting UA ESC From pointers");
		EntitySigCollection pointerESC = PointerCore.getESC("UserAgent", ua);
		esc.addESC(pointerESC);

		TelbeTo.checkPoint("Getting UA ESC From pointers (raw)");
		// The raw user agent is tried as UserAgent only when the cleaned lookup returned a
		// non-null, empty descriptor list.
		if ((pointerESC.descriptors != null) && (pointerESC.descriptors.size() == 0)) {
			EntitySigCollection pointerRawESC = PointerCore.getESC("UserAgent", rawUA);
			esc.addESC(pointerRawESC);
		}

		// HTTP_ACCEPT is left out because getAccept handles it; REMOTE_ADDR is left out too.
		ArrayList<String> excludedHeaders = Functions.array("HTTP_ACCEPT");
		excludedHeaders.add("REMOTE_ADDR");

		TelbeTo.checkPoint("Going through headers");
		for (Map.Entry<String,Object> entry : serverVars.entrySet()) {
			String key = entry.getKey();
			Object valueObj = entry.getValue();

			if (valueObj == null) {
				continue;
			}

			String value = String.valueOf(valueObj);

			if (excludedHeaders.contains(key)) {
				continue;
			}

			TelbeTo.checkPoint("Detecting " + key + " = " + value);

			// This local collection shadows the field; non-null results are merged into this.esc.
			EntitySigCollection esc = Sig.detect(value, key);

			if (!Functions.is_null(esc)) {
				this.esc.addESC(esc);
			}
		}
	}

	/**
	 * Empty body; process calls it before deduction, but the call has no effect.
	 */
	void deduceProfileStuffFrom() {}
}
