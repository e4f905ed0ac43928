package com.telbeto.core;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * MySQL interface
 *
 */
public final class MySQL extends DBLink {

	/**
	 * getDDL's type names. Each engine has its own map, hiding DBLink's, so one engine's types
	 * never replace another's.
	 */
	static LinkedHashMap<String, String> typeMap = new LinkedHashMap<String, String>();

	static {
		TelbeTo.registerClass("MySQL");
		// typeMap is static, so writes are synchronized. Keys are JDBC type names; values are
		// MySQL templates whose "(M)" getDDL fills with the column size.
		synchronized (typeMap) {
			typeMap.put("BIGINT", "BIGINT(M)");
			typeMap.put("BIT", "BIT(1)");
			typeMap.put("BIT1", "BIT(1)");
			typeMap.put("BLOB", "BLOB");
			typeMap.put("CHAR", "CHAR(M)");
			typeMap.put("CLOB", "LONGTEXT");
			typeMap.put("DATE", "DATE");
			typeMap.put("DECIMAL", "DECIMAL(M)");
			typeMap.put("DOUBLE", "DOUBLE");
			typeMap.put("FLOAT", "FLOAT(M)");
			typeMap.put("INTEGER", "INT(M)");
			typeMap.put("LONGVARBINARY", "VARBINARY(M)");
			typeMap.put("LONGVARCHAR", "MEDIUMTEXT");
			typeMap.put("NUMERIC", "DOUBLE");
			typeMap.put("REAL", "DOUBLE");
			typeMap.put("SMALLINT", "SMALLINT(M)");
			typeMap.put("SQLXML3", "LONGTEXT");
			typeMap.put("TIME", "TIME");
			typeMap.put("TIMESTAMP", "TIMESTAMP");
			typeMap.put("VARBINARY", "VARBINARY(M)");
			typeMap.put("VARCHAR", "VARCHAR(M)");
		}
	}

	public MySQL(String hash) throws TelbeToException {
		super(hash);
		engine = "MySQL";
	}

	/**
	 * Should the ping command be used for testing for connection loss
	 * 
	 * @return
	 */
	public boolean _ping() {
		return true;
	}

	/**
	 * Multi Characters wildcard
	 * 
	 * @return percent sign
	 */
	public String _multichar_wildcard() {
		return "%";
	}

	/**
	 * Single character wildards
	 * 
	 * @return underscore
	 */
	public String _singlechar_wildcard() {
		return "_";
	}

	/**
	 * Delimiters for wrapping around tables and field names
	 * 
	 * @return
	 */
	public String _identifier_delimiter() {
		return "`";

	}

	/**
	 * Delimiters for wrapping around textual strings in SQL statements
	 * 
	 * @return
	 */
	public String _quoted_delimiter() {
		return "'";

	}

	/**
	 * Simple connection to database using the parameters in the local "params"
	 * variable that was filled in the constructor
	 * 
	 * @return
	 * @throws TelbeToException
	 * @throws ConnectionLostException
	 */
	public boolean connect() throws TelbeToException,
			ConnectionLostException {
		return connect(params);
	}

	/**
	 * Central method to connect to a database using a passed in list of
	 * variables for connecting
	 * 
	 * @param params
	 *            variables for password, username, hostname etc.
	 * @return boolean indicating success
	 * @throws TelbeToException
	 * @throws ConnectionLostException
	 */
	public boolean connect(LinkedHashMap<String, String> params)
			throws TelbeToException, ConnectionLostException {
		TelbeTo.checkPoint("Connecting to database");
		// Host and port default to localhost and 3306. Any failure to load the driver or connect
		// is rethrown as TelbeToException.
		String host = Functions.gvString(params, "address", "localhost");
		String port = Functions.gvString(params, "port", "3306");
		String database = Functions.gvString(params, "bucket");
		String user = Functions.gvString(params, "username");
		String password = Functions.gvString(params, "password");
		try {
			String mysql_driver = "com.mysql.jdbc.Driver";
			Class.forName(mysql_driver);
			// The URL names no database. The schema is chosen afterwards through setCatalog, and
			// zeroDateTimeBehavior=convertToNull makes the driver return null for zero dates
			// instead of throwing.
			String mysql_connectionURL = "jdbc:mysql://" + host + ":" + port
					+ "?CLIENT_INTERACTIVE=true"
					+ "&zeroDateTimeBehavior=convertToNull";
			Connection connection = DriverManager.getConnection(
					mysql_connectionURL, user, password);
			db = connection;

		} catch (Exception x) {
			TelbeTo.checkPoint(x.toString());
			throw new TelbeToException(x.getMessage(), x);
		}
		if (!Functions.isEmpty(database)) {
			boolean success = _selectDatabase(database);
			if (!success) {
				throw new ConnectionLostException(
						"Couldn't select database " + database);
			}
			// currentDB is only set when a database was given; _getTableList builds its query from
			// it.
			currentDB = database;
		}
		dbOK = true;
		TelbeTo.checkPoint("Connected to Database");
		return true;
	}

	/**
	 * Closes the current db connection on the reference
	 * 
	 * @throws TelbeToException
	 * @throws ConnectionLostException
	 */
	public void _close() throws TelbeToException, ConnectionLostException {
		try {
			if (db != null) {
				db.close();
			}
			db = null;
		} catch (Exception x) {
			Functions.trigger_error("Database closing error", x, false);
		}
	}

	/**
	 * Selects a database or "schema" to use as the "current" database
	 * 
	 * @param database
	 * @return success status of selection step
	 * @throws TelbeToException
	 * @throws ConnectionLostException
	 */
	public boolean _selectDatabase(String database)
			throws TelbeToException, ConnectionLostException {
		if (database == null) {
			return false;
		}
		try {
			db.setCatalog(database);
		} catch (Exception x) {
			throw new TelbeToException("Error selecting database "
					+ database + " " + x.getMessage(), x);
		}
		return true;

	}

	public boolean _free_result(ResultSet result)
			throws TelbeToException, ConnectionLostException {
		if (result == null) {
			return true;
		}
		try {
			result.close();
		} catch (Exception e) {
			Functions.trigger_error("Free result error", e, false);
			return true;
		}
		return true;
	}

	/**
	 * Inappropriate characters inside of SQL strings need to be escaped for
	 * safety
	 * 
	 * @param string
	 * @return
	 */
	public String _escape_string(String string) {
		// Null and empty input both give "".
		if (Functions.isEmpty(string)) {
			return "";
		}
		// backslashes first, so the escapes added below are not doubled
		string = string.replace("\\", "\\\\");
		string = string.replace("\0", "\\0");
		string = string.replace("'", "\\'");
		string = string.replace("\"", "\\\"");
		string = string.replace("\b", "\\b");
		string = string.replace("\n", "\\n");
		string = string.replace("\r", "\\r");
		string = string.replace("\t", "\\t");
		// Character 26 (Ctrl-Z) is written as MySQL's \Z escape.
		string = string.replace((char) 26 + "", "\\Z");
		// wildcards will interpret _ and % as special characters
		string = string.replaceAll("%", "\\%");
		string = string.replaceAll("_", "\\_");
		return string;
	}

	public int _num_rows(ResultSet rs) throws TelbeToException {
		if (rs == null) {
			return 0;
		}
		int count = 0;
		try {
			int current = rs.getRow();
			rs.last();
			count = rs.getRow();
			// getRow() returns 0 when there is no current row, so an empty result gives 0 here.
			// The cursor is then put back where it was, so a caller already iterating is not
			// moved. last() needs a scrollable result set; on a forward-only one it throws, and
			// that is rethrown as TelbeToException.
			if (count == -1) {
				count = 0;
			}
			if (current == 0) {
				rs.beforeFirst();
			} else {
				rs.absolute(current);
			}
		} catch (Exception e) {
			throw new TelbeToException("Error reading numRows", e);
		}
		return count;
	}

	/**
	 * LAST_INSERT_ID() is kept per connection by MySQL, so this must run on the same connection as
	 * the insert. If the connection was closed and reopened above, the new session reports 0.
	 */
	public long _insert_id() throws TelbeToException, ConnectionLostException {
		if (db == null) {
			throw new ConnectionLostException("Connection Lost getting insert ID");
		}
		Statement stmt = null;
		ResultSet rs = null;
		int autoIncKeyFromFunc = 0;

		try {
			if (db.isClosed()) {
				connect();
			}
			stmt = db.createStatement();
			rs = stmt.executeQuery("SELECT LAST_INSERT_ID()");
			if (rs.next()) {
				autoIncKeyFromFunc = rs.getInt(1);
			} else {
				autoIncKeyFromFunc = 0;
			} // end if
			rs.close(); // Close the ResultSet
		} catch (Exception e) {
			throw new TelbeToException("Error getting insert ID", e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex1) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
				}
			}
		}
		return autoIncKeyFromFunc;
	}

	public int _affected_rows() {
		return affectedRows;
	}

	/**
	 * Returns the most recent error message for the reference
	 * 
	 * @return
	 */
	public String _sql_error() {
		return this.error;
	}

	/**
	 * Executes a sql query and sets the error field on the reference if the
	 * query fails (it's up to the caller to check for the presence of an
	 * error)
	 * 
	 * @param sql
	 *            string for SQL execution
	 * @throws TelbeToException
	 * @throws ConnectionLostException
	 */
	public LinkedHashMap<String, Object> _query(String sql)
			throws TelbeToException, ConnectionLostException {
		return _query(sql, "");
	}

	/**
	 * Query and return result
	 * 
	 * @param sql
	 * @param keyField
	 * @throws TelbeToException
	 * @throws ConnectionLostException
	 */
	public LinkedHashMap<String, Object> _query(String sql, String keyField)
			throws TelbeToException, ConnectionLostException {
		// A null connection is reported before the empty-SQL check, so even an empty query needs a
		// connection.
		if (db == null) {
			throw new ConnectionLostException("Lost Connection to Database");
		}
		ResultSet rs = null;
		Statement stmt = null;
		LinkedHashMap<String, Object> result = new LinkedHashMap<String, Object>();
		if (Functions.isEmpty(sql)) {
			return result;
		}

		try {
			if (db.isClosed()) {
				connect();
			}
			stmt = db.createStatement();
			rs = stmt.executeQuery(sql);
			result = _fetch_all(rs, keyField);
			rs.close();
			stmt.close();
		} catch (SQLException ex) {
			// error is only written on failure, so a successful call leaves an earlier message in
			// place. The caller gets whatever rows were collected, an empty map if the query
			// failed.
			this.error = ex.getMessage();
		}
		return result;
	}

	/**
	 * Executes a non-null returning sql command and sets the error field on the
	 * reference if something goes wrong
	 * 
	 * @param sql
	 *            string for SQL execution
	 * @throws TelbeToException
	 * @throws ConnectionLostException
	 */
	public boolean _queryBool(String sql) throws TelbeToException,
			ConnectionLostException {
		if (db == null) {
			throw new ConnectionLostException("Lost Connection to Database");
		}
		if (Functions.isEmpty(sql)) {
			return false;
		}

		boolean success = false;
		Statement stmt = null;
		try {
			if (db.isClosed()) {
				connect();
			}
			stmt = db.createStatement();
			int rows = stmt.executeUpdate(sql);
			// affectedRows changes only when the update succeeds.
			this.affectedRows = rows;
			success = true;
		} catch (SQLException ex) {
			this.error = ex.getMessage();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
				}
				stmt = null;
			}
		} // end finally

		return success;
	}

	/**
	 * Advances the resultset to the next row and returns that row
	 * 
	 * @param result
	 *            resultset
	 * @return row as LinkedHashMap<String, Object>, or null if there are no
	 *         more rows
	 */
	public LinkedHashMap<String, Object> _fetch_assoc(ResultSet result) {
		if (result == null) {
			return null;
		}
		LinkedHashMap<String, Object> output = new LinkedHashMap<String, Object>();
		try {
			// A failure in next() or the metadata ends the fetch with null, so _fetch_all stops
			// quietly and returns the rows read so far. A single unreadable column is stored as ""
			// instead.
			boolean success = result.next();
			if (success) {
				ResultSetMetaData metadata = result.getMetaData();
				int columns = metadata.getColumnCount();
				for (int i = 1; i < (columns + 1); i++) {
					String key = metadata.getColumnName(i);
					String value = "";
					try {
						value = result.getString(i);
					} catch (Throwable e) {
						value = "";
					} finally {
						output.put(key, value);
					}
				}
				return output;
			} else {
				return null;
			}
		} catch (Throwable e) {
			return null;
		}

	}

	/**
	 * Returns a date string for a timestamp
	 * 
	 * @param ts
	 *            timestamp
	 * @return date string in yyyy-MM-dd HH:mm:ss format
	 */
	public String _ts2Date(long ts) {
		// ts is milliseconds since the epoch, formatted in the JVM's default time zone. A new
		// SimpleDateFormat is made per call because that class is not thread-safe.
		Date date = new Date(ts);
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}

	/**
	 * Fetches all rows of a resultset, keyed by row number
	 * 
	 * @param result
	 * @return
	 */
	public LinkedHashMap<String, Object> _fetch_all(ResultSet result) {
		return _fetch_all(result, "");
	}

	/**
	 * Fetch all with a keyfield specified
	 * 
	 * @param result
	 * @param keyField
	 * @return
	 */
	public LinkedHashMap<String, Object> _fetch_all(ResultSet result,
			String keyField) {
		if (result == null) {
			return null;
		}
		LinkedHashMap<String, Object> retArray = new LinkedHashMap<String, Object>();
		LinkedHashMap<String, Object> row;
		// Rows come back as column-name to String maps. With a keyField, a later row with the same
		// key value replaces the earlier one and keeps its first position. Without one, or when
		// the column is absent, keys are "0", "1", "2" in fetch order.
		while ((row = _fetch_assoc(result)) != null) {
			if (!Functions.isEmpty(keyField) && row.containsKey(keyField)) {
				String keyFieldValue = (String) row.get(keyField);
				retArray.put(keyFieldValue, row);
			} else {
				retArray.put(String.valueOf(retArray.size()), row);
			}
		}
		return retArray;
	}

	/**
	 * Creates a limit mysql string from an array input "limit" and optional
	 * "offset"
	 * 
	 * @param array
	 *            possible values: ('limit'=>value,{'offset'=>value})
	 * @return builds a limit string but also sets error field on reference if
	 *         malformed values were passed in
	 */
	public String _limit_string(LinkedHashMap<String, Object> array) {
		if (array == null) {
			return "";
		} else if (array.size() == 0) {
			return "";
		}
		String limit = Functions.gvString(array, "limit");
		String offset = Functions.gvString(array, "offset", "");
		// Example: limit "10" with offset "20" gives "limit 10 OFFSET 20". A non-numeric value
		// sets error and returns "", so the caller must check error to tell this apart from "no
		// limit".
		if (!Functions.is_numeric(limit)) {
			this.error = "Non-numeric Limit";
			return "";
		}
		if (!Functions.isEmpty(offset)) {
			if (!Functions.is_numeric(offset)) {
				this.error = "Non-numeric offset";
				return "";
			}

		}
		String retStr = "limit " + limit;
		if (!Functions.isEmpty(offset)) {
			retStr = retStr.concat(" OFFSET " + offset);
		}
		return retStr;
	}

	/**
	 * Sql string for current timestamp
	 * 
	 * @return now function as SQL string
	 */
	public String _now() {
		return "NOW()";
	}

	/**
	 * String to delay an insert
	 * 
	 * @return delayed
	 */
	public String _delayed_string() {
		return "delayed";
	}

	/**
	 * Returns an array of table names in the current database or "schema"
	 * 
	 * @return
	 * @throws TelbeToException
	 * @throws ConnectionLostException
	 */
	public ArrayList<String> _getTableList() throws TelbeToException,
			ConnectionLostException {
		ArrayList<String> output = new ArrayList<String>();
		LinkedHashMap<String, Object> result = _query("show tables from `"
				+ this.currentDB + "`");
		if (result == null) {
			return null;
		}
		ArrayList<String> rowKeys = Functions.array_keys_string(result);
		for (String rowKey : rowKeys) {
			LinkedHashMap<String, Object> row = (LinkedHashMap<String, Object>) result
					.get(rowKey);
			if (row == null) {
				break;
			}
			// SHOW TABLES returns one column per row, so the first value of each row is the table
			// name.
			output.add(Functions.array_shift(row).toString());
		}

		return output;
	}

	/**
	 * Bulk insert method
	 * 
	 * @param table
	 *            table to bulk insert into
	 * @param fields
	 *            fields to load into the table
	 * @param values
	 *            Bulk records to insert
	 * @return
	 * @throws TelbeToException
	 * @throws ConnectionLostException
	 */
	public boolean _bulk_insert(String table, String fields,
			ArrayList<String> values) throws TelbeToException,
			ConnectionLostException {
		if (Functions.isEmpty(table)) {
			return false;
		}
		if (Functions.isEmpty(fields)) {
			return false;
		}
		// A null list is a failure, but an empty list is a success with nothing sent.
		if (values == null) {
			return false;
		} else if (values.size() == 0) {
			return true;
		}
		// insert in chunks of "page" rows, one statement per chunk
		int page = 10000;
		boolean success = true;
		ArrayList<Object> chunks = Functions.array_chunk(values,
				page);
		for(Object valueObj : chunks){			
			if(valueObj instanceof ArrayList<?>){
				@SuppressWarnings("unchecked")
				ArrayList<String> valueArray = (ArrayList<String>)valueObj;
				String valueStrings = Functions.implode(",", (valueArray));
				String sql = "insert ignore into " + table + "(" + fields
						+ ") VALUES " + valueStrings;
				// Later chunks still run after a failed one; the result is false if any chunk
				// failed. "insert ignore" skips rows that clash with an existing key rather than
				// failing the chunk.
				success = _queryBool(sql) && success;
			}else{
				// Chunks already sent before this point stay inserted.
				return false;
			}			
		}
		return success;
	}

	/**
	 * String lexical representation of NULL
	 * 
	 * @return null
	 */
	public String _null() {
		return "null";
	}

	/**
	 * Gets a field list from a specific table
	 * 
	 * @param table
	 * @throws ConnectionLostException
	 * @throws TelbeToException
	 */
	public ArrayList<String> _getFields(String table)
			throws TelbeToException, ConnectionLostException {
		if (Functions.isEmpty(table)) {
			return new ArrayList<String>();
		}

		table = idd(table);
		String query = "show fields from " + table;
		// Rows are keyed by the "Field" column, so the keys are the column names in table order.
		LinkedHashMap<String, Object> result = fillArrayFromSQL(query, "Field");
		return Functions.array_keys_string(result);
	}

	/**
	 * Convert a series of parameters into a DDL for building a table
	 * 
	 * @param tablename
	 *            table name to build
	 * @param pk
	 *            array of primary key attributes
	 * @param index
	 *            array of index attributes
	 * @param fields
	 *            array of field attributes
	 * @return Array of DDL strings for the table build
	 */
	public ArrayList<String> getDDL(String tablename, LinkedHashMap<?, ?> pk,
			LinkedHashMap<?, ?> index, LinkedHashMap<?, ?> fields) {
		ArrayList<String> output = new ArrayList<String>();
		if (Functions.isEmpty(tablename)) {
			return output;
		}
		if (pk == null) {
			return output;
		}
		if (index == null) {
			return output;
		}
		if (fields == null) {
			return output;
		}
		// Each column's type goes through two maps: JDBC type code to type name via jdbcTypeMap,
		// then name to MySQL template via typeMap. A column whose type is missing from either map
		// is left out of the DDL.
		ArrayList<String> keys = Functions.array_keys_string(fields);
		for (String key : keys) {
			@SuppressWarnings("unchecked")
			LinkedHashMap<String, Object> lhm = (LinkedHashMap<String, Object>) fields
					.get(key);
			if (lhm == null) {
				continue;
			}

			String colName = (String) lhm.get("colName");
			Object dataTypeObj = lhm.get("dataType");
			if (dataTypeObj == null) {
				continue;
			}
			int dataType = Functions.parseInt(dataTypeObj.toString());

			if (!this.jdbcTypeMap.containsKey(dataType)) {
				continue;
			}
			String dataName = this.jdbcTypeMap.get(dataType);
			if (!typeMap.containsKey(dataName)) {
				continue;
			}
			dataName = typeMap.get(dataName);
			Object colSizeObject = lhm.get("colSize");
			int colSize = 0;
			if (colSizeObject != null) {
				colSize = Functions.parseInt(colSizeObject.toString());
			}
			// The "(M)" placeholder takes the column size, e.g. VARCHAR(M) with colSize 255 gives
			// VARCHAR(255). A size below 1 strips the placeholder, giving VARCHAR.
			if (colSize > 0 && dataName.contains("(M)")) {
				dataName = dataName.replace("(M)",
						"(" + String.valueOf(colSize) + ")");
			} else if (colSize < 1 && dataName.contains("(M)")) {
				dataName = Functions.substr(dataName, 0,
						Functions.strpos(dataName, "(M)"));
			}

			Object takesNullObjects = lhm.get("takesNulls");
			boolean takesNulls = true;
			if (takesNullObjects != null) {
				takesNulls = Functions.to_boolean(takesNullObjects.toString());
			}

			ArrayList<String> command = new ArrayList<String>();
			command.add("`" + colName + "`");
			command.add(dataName);
			// Only INT columns of size 10 or 12 become UNSIGNED.
			if (dataName.equals("INT(10)") || dataName.equals("INT(12)")) {
				command.add("UNSIGNED");
			}

			if (takesNulls) {
				command.add("NULL");
			} else {
				command.add("NOT NULL");
			}

			output.add(Functions.implode(" ", command));
		}

		// do primary key here
		Functions.ksort(pk);
		String pkString = "";
		String pkName = "";
		if (pk.size() > 0) {
			pkString = "PRIMARY KEY (";
			@SuppressWarnings("unchecked")
			Map<Integer, Object> tmpMap = (Map<Integer, Object>) pk;
			ArrayList<String> keyList = new ArrayList<String>();
			for (Map.Entry<Integer, Object> entry : tmpMap.entrySet()) {
				Object lhmObj = entry.getValue();
				if (!(lhmObj instanceof LinkedHashMap<?, ?>)) {
					continue;
				}
				LinkedHashMap<?, ?> lhm = (LinkedHashMap<?, ?>) lhmObj;
				String colName = (String) lhm.get("colName");
				if (Functions.isEmpty(pkName)) {
					pkName = (String) lhm.get("pkName");
				}
				keyList.add("`" + colName + "`");
			}

			output.add(pkString + Functions.implode(",", keyList) + ")");

		}

		// do index keys here
		if (index.size() > 0) {
			ArrayList<String> indexNames = Functions.array_keys_string(index);
			for (String indexName : indexNames) {
				boolean establishedUniqueness = false;
				// Skips the index that backs the primary key, so it is not emitted a second time
				// as a KEY.
				if (indexName.equals(pkName)) {
					continue;
				}
				String indexString = "KEY ";
				ArrayList<String> indexBits = new ArrayList<String>();
				Object lhmObj = index.get(indexName);
				if (!(lhmObj instanceof LinkedHashMap<?, ?>)) {
					continue;
				}
				@SuppressWarnings("unchecked")
				LinkedHashMap<Integer, Object> lhm = (LinkedHashMap<Integer, Object>) lhmObj;
				if (lhm.size() == 0) {
					continue;
				}
				Functions.ksort(lhm);
				for (Map.Entry<Integer, Object> entry : lhm.entrySet()) {
					Object ihmObj = entry.getValue();
					if (!(ihmObj instanceof LinkedHashMap<?, ?>)) {
						continue;
					}
					@SuppressWarnings("unchecked")
					LinkedHashMap<Object, Object> ihm = (LinkedHashMap<Object, Object>) ihmObj;
					String colName = Functions.gvString(ihm, "colName", "");
					if (Functions.isEmpty(colName)) {
						continue;
					}
					if (!establishedUniqueness) {
						// nonUnique defaults to "0", so an index whose entries lack the flag is
						// written as UNIQUE.
						boolean nonUnique = Functions.to_boolean(Functions
								.gvString(ihm, "nonUnique", "0"));
						if (!nonUnique) {
							indexString = "UNIQUE " + indexString;
							establishedUniqueness = true;
						}
					}
					indexBits.add("`" + colName + "`");
				}
				output.add(indexString + " `" + indexName + "` ("
						+ Functions.implode(",", indexBits) + ")");
			} // end foreach
		}

		// Produces a single statement, e.g. CREATE TABLE `t` (`id` INT(10) UNSIGNED NOT NULL,
		// PRIMARY KEY (`id`)) ENGINE MYISAM DEFAULT CHARSET=LATIN1.
		String innerBrackets = Functions.implode(", ", output);
		String resultStr = "CREATE TABLE `" + tablename + "` (" + innerBrackets
				+ ") ENGINE MYISAM DEFAULT CHARSET=LATIN1";
		ArrayList<String> resultArr = new ArrayList<String>();
		resultArr.add(resultStr);
		return resultArr;
	}

	@Override
	public Connection getConnectionObject() {
		return this.db;
	}
}
