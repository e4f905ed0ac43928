/*
 * Parses one query string and runs it against a QuantumDataTree, leaving strings in result. The
 * constructor splits the string on "//": the last part is the command and the rest is the path.
 * checkForExpression then picks the query type from the command's shape, and a Datapoint is built
 * from the cleaned command. queryQDTWithPath or queryQDTWithDescriptor chooses the tree node, and
 * process dispatches to one of four handlers. Database and cache links come from static per-thread
 * ThreadLocals that Cache.init or TelbeTo's defaults fill.
 */
package com.telbeto.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Dataquery {

	public String map = "";

	/**
	 * Every "//" segment except the last, in order; it is used as the node path or joined with ":"
	 * as a descriptor.
	 */
	public ArrayList<String> path = new ArrayList<String>();

	/**
	 * The query command after checkForExpression, so any surrounding parentheses are already
	 * removed.
	 */
	public String command = "";

	public String type = "";

	/**
	 * The top-level QDT storing information for this query
	 */
	public QuantumDataTree rootQDT;

	/**
	 * The QDT being queried
	 */
	public QuantumDataTree qdt;

	/**
	 * One of "qdc", "boolean", "concatenation" or "direct", set by checkForExpression; process
	 * ignores any other value.
	 */
	public String queryType = "qdc";

	public Datapoint datapoint;

	/**
	 * Query result storage
	 */
	public ArrayList<String> result = new ArrayList<String>();

	/**
	 * Turns the query result into an array or a single result
	 */
	public boolean array = true;

	/**
	 * If true, query the subtree, if false query the same level as the query
	 */
	public boolean useSubtree = false;

	/**
	 * The database link
	 */
	public static ThreadLocal<DBLink> dbLink;

	/**
	 * This instance's copy of the thread's database link, refreshed by cacheDB.
	 */
	protected DBLink db;

	/**
	 * The cache link
	 */
	public static ThreadLocal<Cache> cacheLink;

	protected Cache cache;

	static {

		// The ThreadLocals must exist before Cache.init looks up the cacheLink field by name; a
		// null field would be skipped there.
		TelbeTo.registerClass("Dataquery");
		dbLink = new ThreadLocal<DBLink>();
		cacheLink = new ThreadLocal<Cache>();
	}

	public Dataquery() throws ConnectionLostException, TelbeToException {
		this.cacheDB();
	}

	/**
	 * For "a//b//c=d" the path is [a, b] and the command is "c=d".
	 */
	public Dataquery(String map) throws TelbeToException, ConnectionLostException {

		cacheDB();
		ArrayList<String> tmp;

		tmp = Functions.explode("//", map);

		this.command = Functions.array_pop(tmp).toString();

		// Runs before the Datapoint is built, so the Datapoint sees the command without its
		// parentheses.
		this.checkForExpression();

		this.path = tmp;

		this.datapoint = new Datapoint(this.command);

		// Unless Functions.in finds "flag" in the command, the datapoint's flag defaults to "1"
		// before processValue runs.
		if (!Functions.in("flag", this.command)) {
			this.datapoint.flag = "1";
		}

		this.datapoint.processValue();
	}

	/**
	 * Each thread reuses its own links and falls back to TelbeTo's defaults. A missing
	 * database link throws, while a missing cache is allowed.
	 */
	public void cacheDB() throws ConnectionLostException, TelbeToException {

		if(Functions.is_null(cacheLink.get())){
			cacheLink.set(TelbeTo.getCacheLink());
		}
		cache = cacheLink.get();

		if(Functions.is_null(dbLink.get())){
			dbLink.set(TelbeTo.getDBLink());
		}
		db = dbLink.get();

		// The cache link is already assigned when this throws, so a missing cache never stops a
		// query but a missing database does.
		if (db == null) {
			throw new ConnectionLostException("Lost connection to database");
		}
	}

	public void __wakeup() throws ConnectionLostException, TelbeToException {
		cacheDB();
	}

	/**
	 * Lists field names for serialisation without cache and db; __wakeup restores both from the
	 * thread's links.
	 */
	public ArrayList<String> __sleep() {

		LinkedHashMap<String, Object> ov = Reflection.get_object_vars(this);

		ov.remove("cache");
		ov.remove("db");

		return Functions.array_keys_string(ov);

	}

	/**
	 * "(&a=b)" becomes a boolean query with command "&a=b", and "(x;y)" becomes a concatenation
	 * with command "x;y". An opening parenthesis without a closing one only raises an error.
	 */
	public void checkForExpression() throws TelbeToException, ConnectionLostException {

		String command = this.command;

		if (command.startsWith("(")) {

			if (command.endsWith(")")) {

				if (command.contains(";")) {
					this.queryType = "concatenation";
				} else {
					this.queryType = "boolean";
				}

				this.command = Functions.substr(command, 1, -1);
			} else {
				Functions.trigger_error(new StringBuilder("Command ").append(command).append(" is invalid").toString(),
						null, false);
			}
		}

		// This test uses the local copy taken before stripping, so "(abc" with no "=" ends up as a
		// direct query.
		if (this.queryType.equals("qdc")) {

			if (command.contains("="))
				return;

			this.queryType = "direct";
		}
	}

	/**
	 *
	 * @param qdt
	 * @throws ConnectionLostException
	 * @throws TelbeToException
	 */
	public void queryQDTWithDescriptor(QuantumDataTree qdt) throws TelbeToException, ConnectionLostException {

		if (qdt == null)
			return;

		this.rootQDT = qdt;
		// The result goes into a new empty tree, not the root; for path [a, b] the descriptor is
		// "a:b".
		this.qdt = new QuantumDataTree("", null);
		String path = Functions.implode(":", this.path);

		qdt.fillQDTWithDescriptor(this.qdt, path);

		this.process();

	}

	/**
	 *
	 * @param qdt
	 * @throws ConnectionLostException
	 * @throws TelbeToException
	 */
	public void queryQDTWithPath(QuantumDataTree qdt) throws TelbeToException, ConnectionLostException {

		if (qdt == null)
			return;

		this.rootQDT = qdt;
		// Queries the node found at the path itself; if getQDT returns null, process does nothing.
		this.qdt = qdt.getQDT(this.path);

		this.process();

	}

	/**
	 * With no node selected, result keeps its earlier contents.
	 */
	public void process() throws TelbeToException, ConnectionLostException {

		if (Functions.is_null(this.qdt))
			return;

		// Set before dispatch so the handlers' tree calls see the caller's subtree choice.
		this.qdt.useSubtree = this.useSubtree;

		if (this.queryType.equals("boolean")) {

			this.processBooleanQuery();

		} else if (this.queryType.equals("concatenation")) {

			this.processConcatQuery();

		} else if (this.queryType.equals("qdc")) {

			this.processQDCQuery();
		} else if (this.queryType.equals("direct")) {

			this.processDirectQuery();
		}
	}

	/**
	 * Leaves one "1" or "0" in result, or nothing if the tree lookup throws.
	 */
	public void processBooleanQuery() {

		this.result.clear();

		String command = this.command;

		// "()" leaves an empty command, which has no prefix.
		char firstChar = command.length() > 0 ? command.charAt(0) : ' ';

		String mode = "or";

		// "&" selects and, "|" or, "!" none; the prefix is removed. A command with no prefix keeps
		// its first character and uses or, so "a=b" runs as or.
		switch (firstChar) {

		case '&':

			mode = "and";
			command = Functions.substr(command, 1);

			break;
		case '|':

			mode = "or";
			command = Functions.substr(command, 1);

			break;
		case '!':

			mode = "none";
			command = Functions.substr(command, 1);

			break;
		}

		boolean resultBool;

		try {

			resultBool = this.qdt.getBoolean(command, mode);
		} catch (Throwable e) {

			return;
		}

		this.result.add(resultBool ? "1" : "0");

	}

	/**
	 * queries the qdt based on the concatenation expression.
	 *
	 * @throws TelbeToException
	 */
	@SuppressWarnings("unchecked")
	public void processConcatQuery() throws TelbeToException {

		// Splits the template on ";". A "+" prefix marks a field that must have a value and "!" a
		// field that must be empty; the prefix is removed in place, so concatArray holds bare
		// names.
		ArrayList<String> concatArray = Functions.explode(";", this.command);
		ArrayList<String> compulsoryPresent = new ArrayList<String>();
		ArrayList<String> compulsoryMissing = new ArrayList<String>();

		for (int key = 0; key < concatArray.size(); key++) {

			String value = concatArray.get(key);

			if (Functions.isEmpty(value))
				continue;

			char chr = value.charAt(0);

			switch (chr) {
			case '+':
				value = Functions.substr(value, 1);
				concatArray.set(key, value);
				compulsoryPresent.add(value);

				break;

			case '!':
				value = Functions.substr(value, 1);
				concatArray.set(key, value);
				compulsoryMissing.add(value);

				break;
			}
		}

		// Only descriptors holding "%/%" take part; the number after it is the importance.
		ArrayList<String> descs = this.qdt.getDescriptors(1, true);

		ArrayList<String> descriptors = new ArrayList<String>();
		LinkedHashMap<String, Integer> importances = new LinkedHashMap<String, Integer>();

		for (String descriptor : descs) {

			int pos;

			if ((pos = Functions.strpos(descriptor, "%/%")) > -1) {

				int importance = Functions.parseInt(Functions.substr(descriptor, pos + 3));

				descriptor = Functions.substr(descriptor, 0, pos);

				// A trailing ":" is dropped, so "a:b:" and "a:b" count as one descriptor.
				if (descriptor.endsWith(":")) {
					descriptor = Functions.substr(descriptor, 0, -1);
				}

				String md5Desc = Functions.md5(descriptor);

				// When a descriptor repeats, the highest importance is kept, keyed by its MD5.
				if (!importances.containsKey(md5Desc)) {
					importances.put(md5Desc, importance);
				} else if (importance > importances.get(md5Desc).intValue()) {
					importances.put(md5Desc, importance);
				}

				if (!descriptors.contains(descriptor)) {
					descriptors.add(descriptor);
				}
			}

		}
		// Reverse-sorted, so the output follows descending descriptor order.
		Functions.rsort(descriptors);

		ArrayList<String> output = new ArrayList<String>();

		descriptors = Functions.array_unique(descriptors);

		for (String descriptor : descriptors) {

			if (descriptor == null) {
				continue;
			}

			// Only descriptors that start with this node's descriptor are used; the match ignores
			// case.
			if (Functions.stripos(descriptor, this.qdt.descriptor) != 0) {
				continue;
			}

			int importance = importances.get(Functions.md5(descriptor)).intValue();

			// Fresh copy of the expression template for each descriptor
			ArrayList<String> expression = (ArrayList<String>) concatArray.clone();
			boolean fieldsSatisfied = true;

			for (Map.Entry<String, String> entry : EntityCore.parseEntityDescriptor(descriptor).entrySet()) {

				String field = entry.getKey();
				String value = entry.getValue();

				boolean valueEmpty = Functions.isEmpty(value);

				if (valueEmpty && compulsoryPresent.contains(field)) {
					fieldsSatisfied = false;
					break;
				} else if ((!valueEmpty) && compulsoryMissing.contains(field)) {
					fieldsSatisfied = false;
					break;
				}

				// Field names in the template are replaced by their values, and other tokens stay
				// as literal text; "brand; ;model" with brand X and model Y gives "X Y".
				int keyPos = concatArray.indexOf(field);

				if (keyPos > -1) {
					expression.set(keyPos, value);
				}
			}

			// If we have a true result
			if (fieldsSatisfied) {

				String exp = Functions.implode("", expression).trim();
				// Triple spaces, then double spaces, become single spaces, which closes gaps left
				// by empty fields.
				exp = Functions.str_replace("   ", " ", exp);
				exp = Functions.str_replace("  ", " ", exp);

				if (!Functions.isEmpty(exp)) {
					// Each entry has the form "text%/%importance".
					output.add(new StringBuilder(String.valueOf(exp)).append("%/%").append(String.valueOf(importance))
							.toString());
				}
			}
		}

		this.result = output;

	}

	/**
	 *
	 * The datapoint's argument selects one "x"-separated part of the field value
	 *
	 * @throws TelbeToException
	 *
	 */
	public void processQDCQuery() throws TelbeToException {

		if (this.datapoint == null)
			return;

		String wildcardField = this.datapoint.getWildcardField();

		// Without a wildcard field, result is set to an empty list.
		if (Functions.isEmpty(wildcardField)) {
			this.result = new ArrayList<String>();
			return;
		}

		ArrayList<Datapoint> datapoints = this.qdt.getData(this.datapoint);
		this.result = new ArrayList<String>();

		if (datapoints == null)
			return;

		for (Datapoint thisDP : datapoints) {

			if (thisDP == null)
				continue;

			String value;

			try {

				// A datapoint whose property read throws is skipped.
				value = thisDP.getProperty(wildcardField);

			} catch (Throwable e) {
				continue;
			}

			// arg is 1-based: arg 2 on "1024x768" gives "768", and arg 3 gives null, which is
			// dropped below.
			if (this.datapoint.arg > 0) {

				// If we have arguments, these make it possible to query a
				// sub-element of the actual field
				int arg = this.datapoint.arg - 1;

				ArrayList<String> tmp = Functions.explode("x", value);

				if (tmp.size() > arg) {
					value = tmp.get(arg);
				} else {
					value = null;
				}
			}

			if (!Functions.isEmpty(value)) {
				// Each entry has the form "value%/%importance", using the importance of the
				// matching datapoint.
				this.result.add(new StringBuilder(String.valueOf(value)).append("%/%")
						.append(thisDP.importance).toString());
			}
		}

	}

	/**
	 * When the query is a direct query it is asking for a direct value without
	 * descriptor
	 *
	 * @throws ConnectionLostException
	 * @throws TelbeToException
	 */
	public void processDirectQuery() throws TelbeToException, ConnectionLostException {

		// Passes the command straight to the tree with the inverse of useSubtree; the returned
		// list replaces result.
		this.result = this.qdt.getDirectValueArray(this.command, !this.useSubtree, true);
	}

}
