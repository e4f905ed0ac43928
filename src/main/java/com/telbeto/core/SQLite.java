package com.telbeto.core;

import java.io.File;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Database link for SQLite
 */
public final class SQLite extends DBLink {

	/**
	 * Number of records affected by the last update query.
	 */
	private int affectedRows = 0;

	/**
	 * Row id of the last insert.
	 */
	private long lastInsertID = 0;

	/**
	 * Lock shared by all query calls.
	 */	
	private static ReentrantLock qLock = new ReentrantLock();

	/**
	 * getDDL's type names. Each engine has its own map, hiding DBLink's, so one engine's types
	 * never replace another's.
	 */
	static LinkedHashMap<String, String> typeMap = new LinkedHashMap<String, String>();

	static {
		
		// typeMap maps a type name to the SQLite type written into DDL. getDDL drops any column
		// whose type name has no entry here. Values containing TEXT also get COLLATE NOCASE there.
		// The map is static and shared, so it is filled under its own monitor.
		synchronized(typeMap) {
			typeMap.put("BIGINT", "INTEGER");
			typeMap.put("BIT", "NUMERIC");
			typeMap.put("BIT1", "NUMERIC");
			typeMap.put("BLOB", "NONE");
			typeMap.put("CHAR", "TEXT");
			typeMap.put("CLOB", "TEXT");
			typeMap.put("DATE", "NUMERIC");
			typeMap.put("DECIMAL", "NUMERIC");
			typeMap.put("DOUBLE", "REAL");
			typeMap.put("FLOAT", "REAL");
			typeMap.put("INTEGER",  "INTEGER");
			typeMap.put("LONGVARBINARY", "NONE");
			typeMap.put("LONGVARCHAR", "TEXT");
			typeMap.put("NUMERIC", "NUMERIC");
			typeMap.put("REAL", "REAL");
			typeMap.put("SMALLINT", "INTEGER"); 
			typeMap.put("SQLXML3", "TEXT");
			typeMap.put("TIME",  "NUMERIC");
			typeMap.put("TIMESTAMP", "STRING");
			typeMap.put("VARBINARY", "NONE");
			typeMap.put("VARCHAR", "TEXT");			
		}
	}

	/**
	 * SQLite Constructor
	 */
	public SQLite(String hash) throws TelbeToException {
		super(hash);
		engine = "SQLite";
	}

	/**
	 * There is no server to reach for a file database, so this always reports true.
	 */
	public boolean _ping() {
		return true;
	}

	public String _multichar_wildcard() {
		return "%";
	}

	public String _singlechar_wildcard() {
		return "_";
	}

	public String _identifier_delimiter() {
		return "\"";
	}

	public String _quoted_delimiter() {
		return "'";
	}

	/**
	 * Connects using the link's own params.
	 * 
	 * @return true on success
	 * @throws TelbeToException 
	 */
	@Override
	public boolean connect() throws TelbeToException,ConnectionLostException {
		return connect(params);
	}

	/**
	 * Returns a list of tables<br>
	 * <br>
	 * 
	 * @return Arraylist of table names
	 * @throws ConnectionLostException 
	 */
	@Override
	ArrayList<String> getTables() throws TelbeToException, ConnectionLostException {

		ArrayList<String> tables = new ArrayList<String>();
		try {
			LinkedHashMap<String,Object> res = _query("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name");
			ArrayList<String> rowKeys = Functions.array_keys_string(res);
			for (String rowKey : rowKeys) {
				LinkedHashMap<String,Object> row = (LinkedHashMap<String,Object>) res.get(rowKey);
				String name =  Functions.gvString(row, "name");
				tables.add(name);
			}
			return tables;
		} catch (Throwable e) {
			// Any failure gives an empty list, which looks the same as a database with no tables.
			return new ArrayList<String>();
		}
	}	
	/**
	 * connect<br>
	 * <br>
	 * connects to the database that the "address" param points to. You can add
	 * jdbc connection parameters with filename as well, e.g.<br>
	 * <br>
	 * <code>example.db?encoding=UTF8</code><br>
	 * <br>
	 * As SQLite is file based, the address must be the full path to the
	 * database file, or ":memory:".
	 * 
	 * @param params
	 *            - connection parameters, "address" holds the database file.
	 * @return true on success
	 * @throws TelbeToException
	 *             - if unable to connect to DB
	 */
	public synchronized boolean connect(LinkedHashMap<String,String> params) throws TelbeToException, ConnectionLostException {


		String host = Functions.gv(params, "address").toString();

		// An open, healthy link short-circuits. The params passed in are then ignored.
		if (db != null &&  dbOK ) {
			return true;
		}

		TelbeTo.checkPoint("SQLite connect..." + Thread.currentThread().getName());
		try {
			String driver = "org.sqlite.JDBC";
			
			Class.forName(driver);
			
			// ":memory:" skips the file checks. Any other address must name an existing file of at
			// least 1024 bytes.
			if(!host.equals(":memory:")) {
				File f = new File(host);
				if(!f.exists()) {
					throw new ConnectionLostException("Database file does not exist");
				}
				if(f.length() < 1024) {
					throw new ConnectionLostException("Database File is less than 1k long!");
				}
			}
			String connectionURL = "jdbc:sqlite:"+host;
			Connection conn = DriverManager.getConnection(connectionURL);
			// The statement is only prepared, never run, so that SQL compiles against the new
			// connection before db is set.
			Statement stmt = conn.prepareStatement("select count(*) from sqlite_master where type='table'");
			stmt.close();
			db = conn;
		} catch(ConnectionLostException ce) {
			throw ce;
		}catch(Exception x) {
			throw new TelbeToException(x.getMessage(),x);
		}
		TelbeTo.checkPoint("SQLite connecting leave..." + Thread.currentThread().getName());

		// dbOK is set only after db has been assigned.
		dbOK = true;
		
		return true;
	}

	/**
	 * Test a connection, link to make sure it works.
	 * @param dbl - to be tested.
	 * @return true if connection is ok
	 * @throws TelbeToException TelbeTo internal exception
	 * @throws ConnectionLostException Stale or lost connection
	 */
	public static boolean testConnection(DBLink dbl) throws TelbeToException, ConnectionLostException {
		// A null link returns false. A link without a connection throws instead.
		if(dbl == null) return false;
		Connection conn = dbl.getConnectionObject();
		if( conn == null) throw new ConnectionLostException("Connection is null");
		try {
			if( conn.isClosed() ) {
				throw new ConnectionLostException("SQLite connection " + dbl.getConnectionInfo() + "is closed");

			}
		} catch (ConnectionLostException ce) {
			throw ce;
		} catch (Exception e) {
			throw new TelbeToException("DB Error checking close status connection", e);
		}
		
		Statement stmt = null;
		ResultSet rs = null;
		String countResult = "";

		String cnt = "select count(*) from sqlite_master where type='table'";
		
		try {
			stmt =conn.createStatement();
		} catch (Exception e) {
			throw new TelbeToException("DB Error creating statement" , e);
		}
		
		try {
			rs = stmt.executeQuery(cnt);
			while (rs.next()) {
				countResult = rs.getString(1);
			}
		} catch (Exception e) {
			throw new TelbeToException("DB Error checking master tables" , e);
		}
			try {
				rs.close();
				stmt.close();
				
			} catch (Throwable e) {}
			
			// True only when at least one table exists. An empty database gives "0" and returns
			// false.
			if (!Functions.isEmpty(countResult) && !countResult.equals("0"))  return true;
			return false;
	}

	/**
	 * Copies an SQLite source file into a new in-memory database and installs it as the global
	 * link. Tables are created first, then rows are copied, then indexes and other objects are
	 * created. This way triggers do not fire on the copied rows, and indexes are built once over
	 * the full data.
	 */
	public static boolean copyToGlobal(DBLink source) throws TelbeToException, ConnectionLostException {
				
		// The hash comes from a fixed string, so every call registers under the same key in dbs
		// and replaces the previous entry.
		SQLite mem = new SQLite(Functions.md5("SQLite//:memory:"));
		LinkedHashMap<String,String> params = new LinkedHashMap<String,String>();
		
		params.put("engine", "SQLite");
		params.put("address", ":memory:");
		params.put("timestamp", String.valueOf(Functions.time()));
		mem.params = params;
		
		mem.connect();
		
		if( !mem.dbOK ) {
			return false;
		}

		Connection globalTmp = mem.getConnectionObject();
		String engine = Functions.gvString(source.params, "engine");
		String host = Functions.gv(source.params, "address").toString();
		
		if(engine.equals("SQLite") ) {
			try {
				// The source link is closed before ATTACH, which opens the same file again as
				// schema src. If anything later fails, the method returns false with the source
				// still closed.
				source._close();
				
				Statement stmt = globalTmp.createStatement();
				ResultSet rs = null;

				// Single quotes are doubled to keep the path a valid SQL literal, e.g. o'b.db
				// becomes 'o''b.db'.
				String attachStmt = "ATTACH '"+host.replace("'", "''")+"' AS src";
				stmt.execute(attachStmt);

				String countResult = "";

				String cnt = "select count(*) from src.sqlite_master where type='table'";
				
				rs = stmt.executeQuery(cnt);
				
				while (rs.next()) {
					countResult = rs.getString(1);
				}

				ArrayList<String> sql = new ArrayList<String>();

				// SQLite makes its own sqlite_ tables and reserves their names.
				String tableQuery = "SELECT sql FROM src.sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\'";
				
				rs = stmt.executeQuery(tableQuery);
				
				while (rs.next()) {
					sql.add(rs.getString(1));
				}

				// CREATE TABLES
				
				for(String sqlStr : sql) {
					stmt.execute(sqlStr);
				}
								
				sql.clear();
								
				// This reads the main schema, which at this point holds exactly the tables just
				// created from src and the sqlite_sequence of their AUTOINCREMENT keys. That one is
				// copied first, so the copied rows keep the source's sequence values.
				String tableNameQuery = "SELECT name FROM sqlite_master WHERE type='table' ORDER BY name!='sqlite_sequence'";
				rs = stmt.executeQuery(tableNameQuery);
				while (rs.next()) {
					String copyDataQuery = "INSERT INTO " + rs.getString(1) + " SELECT * FROM src." + rs.getString(1);
					sql.add(copyDataQuery);
				}
				
				for(String sqlStr : sql) {
					stmt.execute(sqlStr);
					Thread.yield();
				}
				
				sql.clear();

				// Indexes of UNIQUE and PRIMARY KEY constraints have no sql: CREATE TABLE made them.
				String nonTableQuery = "SELECT sql FROM src.sqlite_master WHERE type!='table' AND sql IS NOT NULL";
				
				rs = stmt.executeQuery(nonTableQuery);
				
				while (rs.next()) {
					sql.add(rs.getString(1));
				}
				
				// CREATE INDICES, etc, etc
				for(String sqlStr : sql) {
					stmt.execute(sqlStr);
				}
								
				sql.clear();
				
				String detachStmt = "DETACH src";
				
				stmt.execute(detachStmt);

				// Other code must only see global after every copy step has succeeded.
				// useGlobalLink is set last.
				if(global == null) {
					global = mem;
				} else {
					synchronized (global) {
						global = mem;
					}
				}

				synchronized (dbs) {
					dbs.put(mem.hash, mem);
				}

				useGlobalLink = true;
				
				return true;
			} catch (Throwable e){}
			
			return false;
			
		}
			
		// Only SQLite sources can be copied. The in-memory link is still opened first.
		return false;
	}

	/**
	 * @throws TelbeToException 
	 */
	public void _close() throws TelbeToException, ConnectionLostException {

		// db is cleared only after a successful close, so a later connect() opens a new connection
		// instead of short-circuiting.
		try {
			if( db != null && ! db.isClosed() ) {
				db.close();
				db = null;
			}
		} catch (Exception x) {
			Functions.trigger_error("Error closing connection", x, false);
		}
		
	}

	/**
	 * The database is fixed by the file chosen at connect, so selecting one is a no-op.
	 */
	public boolean _selectDatabase(String database) throws TelbeToException, ConnectionLostException {
		return true;
	}

	/**
	 * _free_result<br>
	 * <br>
	 * 
	 * @param result
	 *            - result set to close
	 */
	public boolean _free_result(ResultSet result) throws TelbeToException, ConnectionLostException {
		// This always returns true. Close errors are ignored.
		try {
			if( result != null) { 
				result.close();
			}
			
		} catch (Exception e) {
			return true;
		}
		return true;
	}

	/**
	 * _escape_string
	 * 
	 * @param string
	 *            - dirty string
	 * @return cleaned string
	 */
	public String _escape_string(String string) {
		// Only single quotes are doubled, e.g. it's becomes it''s. The wildcards % and _ pass
		// through unchanged.
		string = string.replaceAll("'", "''");
		return string;
	}

	/**
	 * _num_rows<br>
	 * <br>
	 * Returns the number of rows in the result set<br>
	 * <br>
	 * WARNING: EXPERIMENTAL<br>
	 * <br>
	 * number of rows might not be accurate
	 * 
	 * 
	 * @param rs
	 *            - result set to be checked.
	 * @return number or rows
	 */
	public int _num_rows(ResultSet rs) throws TelbeToException,ConnectionLostException {
		if( rs == null ) return 0;
		int count = 0;
		try {
			// The current row is remembered, the cursor jumps to the last row to read the count,
			// and then it returns. Row 0 means before the first row. If any step throws, the count
			// reached so far is returned, 0 if it failed before last().
			int current = rs.getRow();
			rs.last();
			count = rs.getRow();
			if( count == -1 ) count = 0;
			
			if (current == 0) {
				rs.beforeFirst();
			} else {
				rs.absolute(current);
			}
		} catch (Throwable e) {}
	
		return count;
	}
	
	/**
	 * _insert_id<br>
	 * <br>
	 * Returns the row id of the last insert done through _queryBool
	 * 
	 * @return insert id
	 */
	@Override
	public long _insert_id() throws TelbeToException, ConnectionLostException {
		return lastInsertID;
	}

	/**
	 * _affected rows<br>
	 * <br>
	 * Returns how many rows were affected by the last _queryBool call.
	 * 
	 * @return affected rows.
	 */
	public int _affected_rows() {
		return affectedRows;
	}

	/**
	 * _sql_error<br>
	 * <br>
	 * Returns the last error message.
	 * 
	 * @return error message
	 */
	public String _sql_error() {
		return error;
	}

	/**
	 * _query<br>
	 * <br>
	 * Basic Query execution<br>
	 * <br>
	 * This routine executes queries and returns results.
	 * 
	 * @param sql
	 *            - sql
	 * @return map of result rows.
	 */
	@Override
	public LinkedHashMap<String,Object> _query(String sql) throws TelbeToException,ConnectionLostException {
		return _query(sql, "");
	}

	/**
	 * _query<br>
	 * <br>
	 * Basic Query execution<br>
	 * <br>
	 * This routine executes queries and returns results.
	 * 
	 * @param sql
	 *            - sql
	 * @param keyField - you can coerce a field to become a pk
	 * @return map of result rows.
	 * @throws TelbeToException
	 */
	public synchronized LinkedHashMap<String,Object> _query(String sql,String keyField)  throws TelbeToException, ConnectionLostException {
		// An empty sql returns an empty map without touching the connection.
		if( Functions.isEmpty(sql) ) return new  LinkedHashMap<String,Object>();

		ResultSet rs = null;
		Statement stmt = null;
		LinkedHashMap<String,Object> result = new LinkedHashMap<String,Object>();
		if( db == null) {
			throw new ConnectionLostException();
		} else {
			// qLock is static, so this block serialises queries across every SQLite instance, not
			// just this one. The method's own synchronized only covers this instance.
			synchronized(qLock) {
				try {
					
					Connection conn = getConnectionObject();
					if( conn == null ) {
						try {
							qLock.unlock();
						}catch(IllegalMonitorStateException es) {}
						throw new ConnectionLostException();
					}
					
					if(conn.isClosed() ) {
						if (qLock.isHeldByCurrentThread()) qLock.unlock();
						throw new ConnectionLostException();
					}
					
					stmt = conn.createStatement();
					
					rs = stmt.executeQuery(sql);

					if (keyField.equals("")) {
						result = _fetch_all(rs);
					} else {
						result = _fetch_all(rs, keyField);
					}

					rs.close();
					stmt.close();
				} catch (SQLException ex) {
					throw new TelbeToException( "SQL Problem in SQLite connection" + this.getConnectionInfo() , ex);
				} catch (ConnectionLostException ce) {
					throw ce;
				} catch (Exception e) {
					throw new TelbeToException(e.getMessage(), e);
				}
			}
		}
		return result;
	}

	/**
	 * _queryBool<br>
	 * <br>
	 * Execute query with no typical return handling, i.e. insert, delete,
	 * alter<br>
	 * <br>
	 * returns true on success, false on failure<br>
	 * <br>
	 * sets error on failure
	 * 
	 * @param sql
	 *            - sql
	 * @return true on success
	 * @throws TelbeToException
	 */
	public synchronized boolean _queryBool(String sql) throws TelbeToException, ConnectionLostException {

		if( Functions.isEmpty(sql) ) return false;
		
		if( db == null ) {
			throw new ConnectionLostException("Connection to database lost");
		} else {

			boolean success = false;
			Statement stmt = null;
			synchronized(qLock) {
				try {

					Connection conn = getConnectionObject();
					
					if(conn.isClosed() ) {
						if (qLock.isHeldByCurrentThread()) qLock.unlock();
						throw new ConnectionLostException();
					}
					
					stmt = db.createStatement();
					int rows = stmt.executeUpdate(sql);
					// affectedRows changes only when executeUpdate succeeds. On failure it keeps
					// the previous count.
					affectedRows = rows;
					// An insert is recognised only by a leading "insert" or "INSERT". Leading
					// spaces or "Insert" leave lastInsertID at its earlier value.
					if( sql.startsWith("insert") || sql.startsWith("INSERT")) {
						
						ResultSet rs = stmt.executeQuery("SELECT last_insert_rowid()");
						if (rs.next()) {
							lastInsertID = rs.getInt(1);
						} else {
							lastInsertID = 0;
						}
						
						rs.close();
					}

					stmt.close();
					stmt = null;
					success = true;
				} catch (SQLException ex) {
					// Failures do not throw. They return false and leave the message in error for
					// _sql_error().
					error = ex.getMessage();
				} catch (ConnectionLostException ce) {
					throw ce;
				}catch (Exception e){ 
					error = e.getMessage();
					
				} finally {
					if(stmt !=null ) {
						try {stmt.close();} catch (SQLException e) {}
					}

				}
			}
			return success;
		}
	}

	/**
	 * _fetch_assoc<br>
	 * <br>
	 * Fetches result row as array, including column names<br>
	 * <br>
	 * <b>Side Effect:</b> The result set will advance to the next row.
	 * 
	 * @param result
	 *            - result set to read from
	 * @return A row full of columns and values.
	 * @throws ConnectionLostException 
	 */
	public LinkedHashMap<String,Object> _fetch_assoc(ResultSet result) throws TelbeToException, ConnectionLostException {
		if( result == null) return null;
		LinkedHashMap<String, Object> output = new  LinkedHashMap<String, Object>();
		try {
			boolean success = result.next();

			if (!success) {
				return null;
			}

			ResultSetMetaData metadata = result.getMetaData();
			int columns = metadata.getColumnCount();

			// JDBC columns are 1-based. Every value is read as a string.
			for (int i = 1; i < columns + 1; i++) {
				String key = metadata.getColumnName(i);
				String value = result.getString(i);
				output.put(key, value);
			}
			return output;
		} catch (Throwable e) {
			// Any error mid-fetch returns null. _fetch_all treats that the same as the end of the
			// set.
			return null;
		}
	}

	/**
	 * _ts2Date<br>
	 * <br>
	 * Convert Timestamp to a date<br>
	 * <br>
	 * 
	 * @param ts
	 *            - Unix Epoch time in milliseconds
	 * @return a sql date string
	 */
	public String _ts2Date(long ts) {
		Date date = new Date(ts);
		// The default time zone applies. For example, 0 formats as 1970-01-01 00:00:00 under UTC.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		return format.format(date);
	}

	/**
	 * _fetch_all<br>
	 * <br>
	 * Fetches all data from the result set and returns an array with rows.<br>
	 * <br>
	 * Column names are used as keys.<br>
	 * <br>
	 * <b>Side Effect:</b> The Result Set will be advanced to last position
	 * 
	 * @param result
	 *            - Result object to fetch.
	 * @return map of rows
	 * @throws TelbeToException 
	 * @throws ConnectionLostException 
	 */
	public LinkedHashMap<String,Object> _fetch_all(ResultSet result) throws TelbeToException, ConnectionLostException {
		return _fetch_all(result, "");
	}

	/**
	 * _fetch_all<br>
	 * <br>
	 * Same as the above function, but can coerce a field to become the new PK<br>
	 * 
	 * @param result
	 *            - result object from "query"
	 * @param keyField
	 *            - masquerade as a PK
	 * @return map of rows, or null if result is null
	 * @throws TelbeToException 
	 * @throws ConnectionLostException 
	 */
	public LinkedHashMap<String,Object> _fetch_all(ResultSet result, String keyField) throws TelbeToException, ConnectionLostException {
		LinkedHashMap<String,Object> retArray = new LinkedHashMap<String,Object>();
		LinkedHashMap<String, Object> row;
		
		if( result == null) return null;
		while (  (row = _fetch_assoc(result))!=null ) {

			// When keyField is present in a row, that column's value becomes the key. A duplicate
			// value overwrites the earlier row but keeps its original position. Rows without the
			// field fall back to positional keys, which can clash with key values such as "0".
			if (!Functions.isEmpty(keyField) && row.containsKey(keyField)) {
				String keyFieldValue = (String) row.get(keyField);
				retArray.put(keyFieldValue, row);

			} else {

				// The key is the map size before the put. For example, the third row gets "2", as
				// long as no earlier key was overwritten.
				retArray.put(String.valueOf(retArray.size()), row);
			}
		}
		return retArray;
	}

	/**
	 * limitString
	 * 
	 * @param array
	 *            - holds "limit" and optional "offset"
	 * @return sql limit string "limit y OFFSET x"
	 */
	public String _limit_string(LinkedHashMap<String,Object> array) {
		if( array == null) return "";
		String limit = Functions.gvString(array, "limit");
		String offset = Functions.gvString(array, "offset", "");

		// The limit is required and must be numeric. The offset is optional. For example, 10 and
		// 20 give "limit 10 OFFSET 20". On bad input, error is set and an empty string is
		// returned, so no limit clause is added.
		if (!Functions.is_numeric(limit)) {
			this.error = "Non-numeric Limit";
			return "";
		}

		if (!Functions.isEmpty(offset) && !Functions.is_numeric(offset)) {
			this.error = "Non-numeric offset";
			return "";
		}
		
		String retStr = "limit " + limit;
		
		if (!Functions.isEmpty(offset))	retStr = retStr.concat(" OFFSET " + offset);
		
		return retStr;
	}

	/**
	 * returns the current date
	 * @return DATETIME('NOW') for SQLite
	 */
	public String _now() {
		return "DATETIME('NOW')";
	}

	/**
	 * SQLite has no delayed requests, so this is empty.
	 * @return delayed string
	 */
	public String _delayed_string() {
		return "";
	}

	@Override
	public ArrayList<String> _getTableList() throws TelbeToException,ConnectionLostException {
		ArrayList<String> tables = new ArrayList<String>();
		try {
			LinkedHashMap<String,Object> res = _query("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name");
			ArrayList<String> rowKeys = Functions.array_keys_string(res);
			for (String rowKey : rowKeys) {
				LinkedHashMap<String,Object> row = (LinkedHashMap<String,Object>) res.get(rowKey);
				String name = Functions.gvString(row, "name");
				tables.add(name);
			}
			return tables;
		} catch (Throwable e) {
			return new ArrayList<String>();
		}
	}

	public boolean _bulk_insert(String table, String fields,
			ArrayList<String> values) throws TelbeToException,ConnectionLostException {
		
		
		// Values are sent in statements of at most 10000 tuples each.
		int page = 10000;

		boolean success = true;
		
		if (!Functions.isEmpty(table) && !Functions.isEmpty(fields)) {
			ArrayList<Object> chunks = Functions.array_chunk(values, page);
			
			for(Object valueObj: chunks) {
				
				// A chunk that is not a list stops at once, even if earlier chunks were already
				// inserted.
				if( !(valueObj instanceof ArrayList) ) return false;
				ArrayList<String> valueArray = (ArrayList<String>) valueObj;
				String valueStrings = Functions
						.implode(",", valueArray );
				String sql ="insert or ignore into "+table+"("+fields+") VALUES "+valueStrings;
				// The query comes first in the expression, so later chunks still run after one
				// fails. The result is false if any chunk failed.
				success = this._queryBool(sql) && success;
			}

			return success;
		} else {
			return false;
		}
	}

	public String _null() {
		return "null";
	}
	// - .DDL -------------------------------------------------
	/**
	 * getDDL<br>
	 * <br>
	 * Generate proper DDL given input spec<br>
	 * 
	 * @param tablename
	 *            - table name
	 * @param pk
	 * @param index
	 *            - multilayered
	 * @param fields
	 * @return CREATE TABLE statement followed by any CREATE INDEX statements
	 * @throws ConnectionLostException 
	 */
	public ArrayList<String> getDDL(String tablename,
			LinkedHashMap<?,?> pk, LinkedHashMap<?,?> index, LinkedHashMap<?,?> fields) throws TelbeToException, ConnectionLostException {

		// Any missing argument yields null rather than partial DDL.
		if (Functions.isEmpty(tablename))
			return null;
		if (pk == null)
			return null;
		if (index == null)
			return null;
		if (fields == null)
			return null;

		ArrayList<String> output = new ArrayList<String>();

		ArrayList<String> keys = Functions.array_keys_string(fields);
		
		for (String key : keys) {

			LinkedHashMap<String,Object> lhm = (LinkedHashMap<String, Object>) fields
					.get(key);

			if( lhm == null ) continue;
				
			String colName = (String) lhm.get("colName");
			Object dataTypeObj = lhm.get("dataType");
			if( dataTypeObj == null ) continue;

			// A column is dropped silently unless its numeric type resolves through jdbcTypeMap
			// and then typeMap.
			int dataType = Functions.parseInt( dataTypeObj.toString() );

			if( !jdbcTypeMap.containsKey(dataType) ) continue;
			
			String dataName = jdbcTypeMap.get(dataType);
			
			if (!typeMap.containsKey(dataName)) continue;

			dataName = typeMap.get(dataName);

			if (dataName.contains("TEXT")) {
				dataName = dataName.concat(" COLLATE NOCASE");
			}

			Object colSizeObject = lhm.get("colSize");
			int colSize = 0;
			
			if( colSizeObject != null ) { colSize = Functions.parseInt(colSizeObject.toString()); }
						
			// "(M)" takes the column size. For example, VARCHAR(M) with size 32 becomes
			// VARCHAR(32). With size 0 the marker is cut off, leaving VARCHAR.
			if (colSize > 0 && dataName.contains("(M)")) {
				dataName = dataName.replace("(M)", "(" + String.valueOf(colSize)
						+ ")");
			} else if (colSize < 1 && dataName.contains("(M)")) {
				dataName = Functions.substr(dataName, 0, Functions.strpos(dataName, "(M)"));
			}

			Object takesNullObjects = lhm.get("takesNulls");
			// Columns accept NULL unless takesNulls says otherwise.
			boolean takesNulls = true;
			
			if( takesNullObjects != null) {	takesNulls = Functions.to_boolean(takesNullObjects.toString()); }
			
			ArrayList<String> command = new ArrayList<String>();

			command.add("{IDD}" + colName + "{IDD}");
			command.add(dataName);

			if (takesNulls)
				command.add("NULL");
			else
				command.add("NOT NULL");

			output.add(Functions.implode(" ", command));
		}
		
		// Sorting by key puts primary key columns in key order.
		Functions.ksort(pk);
		
		String pkString = "";
		String pkName = "";
		
		if (pk.size() > 0) {
			
			pkString = "PRIMARY KEY (";
			@SuppressWarnings("unchecked")
			Map<Integer,Object> tmpMap = (Map<Integer,Object>) pk;
			Iterator<Map.Entry<Integer,Object>> tmpIterator = tmpMap.entrySet().iterator();
			ArrayList<String> keyList = new ArrayList<String>();
			
			while (tmpIterator.hasNext()) {
				
				Map.Entry<Integer,Object> tmpEntry = tmpIterator
						.next();
				
				Object lhmObj = tmpEntry.getValue();
				if(!( lhmObj instanceof LinkedHashMap)) continue;
				LinkedHashMap<?,?> lhm = (LinkedHashMap<?,?>) lhmObj;
				
				String colName = (String) lhm.get("colName");
				
				// pkName comes from the first key entry, with the table name appended unless it is
				// already contained. For example, PRIMARY on users becomes PRIMARYusers.
				if (Functions.isEmpty(pkName)) {
					pkName = (String) lhm.get("pkName");
				}
				
				if (!pkName.contains(tablename)) {
					pkName = pkName.concat(tablename);
				}
				keyList.add("{IDD}" + colName + "{IDD}");
			}
			output.add(pkString+ Functions.implode(",", keyList)+ ")");
		}
		ArrayList<String> indexStrings = new ArrayList<String>();

		if (index.size() > 0) {
			ArrayList<String> indexNames = Functions.array_keys_string(index);
			for(String indexName : indexNames) {
				
				// List contains multiple indexes
				String iName = indexName;
				// The same suffix rule keeps index names distinct across tables, since SQLite
				// index names are database-wide. It also makes the pkName comparison below line
				// up.
				if (!indexName.contains(tablename))	iName = indexName.concat(tablename);
				boolean establishedUniqueness = false;
				// An index matching the primary key name is skipped, so the key is not emitted
				// twice.
				if (iName.equals(pkName)) {
					continue;
				}

				ArrayList<String> indexBits = new ArrayList<String>();

				Object lhmObj = index.get(indexName);
				
				if( !(lhmObj instanceof LinkedHashMap)) continue;
				
				LinkedHashMap<Integer,Object> lhm = (LinkedHashMap<Integer,Object>) lhmObj;

				if (lhm.size() == 0) 	continue;
				Functions.ksort(lhm);
				
				Map<Integer,Object> tmpMap = lhm;
				Iterator<Map.Entry<Integer,Object>> tmpIterator = tmpMap.entrySet().iterator();
				
				while (tmpIterator.hasNext()) {
					Map.Entry<Integer,Object> tmpEntry = tmpIterator
							.next();
					
					Object ihmObj = tmpEntry.getValue();

					if(!(ihmObj instanceof LinkedHashMap )) continue;

					LinkedHashMap<?,?> ihm = (LinkedHashMap<?,?>) ihmObj;
					
					String colName = Functions.gvString(ihm, "colName", "");
					
					if( Functions.isEmpty(colName) ) continue;

					// The index becomes UNIQUE as soon as one column reports nonUnique false. A
					// missing flag defaults to "0", which counts as unique.
					if (!establishedUniqueness) {
						boolean nonUnique = Functions.to_boolean(Functions.gvString(ihm, "nonUnique", "0"));

						if (!nonUnique)
							establishedUniqueness = true;
					}

					indexBits.add("{IDD}" + colName + "{IDD}");
				}
				
				if (!establishedUniqueness) {

					indexStrings.add("CREATE INDEX {IDD}" + iName + "{IDD} ON {IDD}"
							+ tablename + "{IDD} (" + Functions.implode(",", indexBits)
							+ ")");
				} else {

					indexStrings.add("CREATE UNIQUE INDEX {IDD}" + iName
							+ "{IDD} ON {IDD}" + tablename + "{IDD} ("
							+ Functions.implode(",", indexBits) + ")");
				}
			}
		}
		// If no columns and no key survive, this yields an empty column list.
		String innerBrackets = Functions.implode(", ", output);

		String returnStr = "CREATE TABLE {IDD}" + tablename
				+ "{IDD} (" + innerBrackets + ")";
		
		ArrayList<String> resultArr = new ArrayList<String>();

		resultArr.add(returnStr);
		
		// Index statements follow CREATE TABLE because they need the table to exist.
		if( indexStrings.size() > 0 ) resultArr.addAll(indexStrings);
		return resultArr;
	}

	public Connection getConnectionObject() throws ConnectionLostException {
		if( db == null ) throw new ConnectionLostException("Connection Lost");
		return db;
	}

	@Override
	public String getConnectionInfo() throws ConnectionLostException {
		return Reflection.get_object_vars( this.getConnectionObject() ).toString();
	}
	
	ArrayList<String> _getFields(String table) throws TelbeToException, ConnectionLostException {
		if( Functions.isEmpty(table) ) return null;
		table = idd(table);
		String query = "pragma table_info("+table+")";
		LinkedHashMap<String,Object> result = fillArrayFromSQL( query );
		return Functions.array_keys_string(result);
	}

}
