/*
 * Provides a SQLite engine for DBLink through the sqlite-jdbc driver, opening database files
 * read-only and ":memory:" databases writable, both with a shared cache. Reads go through _query,
 * which turns each row into an ordered map of string values, keyed by row position or by a chosen
 * column. Updates go through _queryBool, which keeps the affected row count and last insert id in
 * fields that _affected_rows and _insert_id later return. copyToGlobal loads a whole SQLite file
 * into a fresh in-memory database and installs it as DBLink.global. connect, _query and _queryBool
 * synchronize on the monitor of the static qLock, so statements from all instances run one at a
 * time.
 */
package com.telbeto.core;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class SQLitePlus extends DBLink
{
	/**
	 * Set by every _queryBool whose executeUpdate succeeds; a failing statement leaves the
	 * previous count in place.
	 */
	private int affectedRows = 0;
	/**
	 * Updated only after statements starting with "insert" or "INSERT", so other statements leave
	 * the id of the last matching insert.
	 */
	private long lastInsertID = 0;
	/**
	 * Static, so its monitor is shared by every instance; connect, _query and _queryBool enter it,
	 * which keeps connection setup and statements from different instances from overlapping.
	 */
	private static ReentrantLock qLock = new ReentrantLock();

	/**
	 * getDDL's type names. Each engine has its own map, hiding DBLink's, so one engine's types
	 * never replace another's.
	 */
	static LinkedHashMap<String, String> typeMap = new LinkedHashMap<String, String>();

	// map generic JDBC type names onto SQLite storage classes
	static
	{
		// getDDL looks names up here after converting the JDBC type code through jdbcTypeMap.
		synchronized (typeMap)
		{
			// getDDL resolves a column in two steps: the JDBC type code gives a name through
			// jdbcTypeMap, then this map gives the SQLite class. A code that jdbcTypeMap names
			// VARCHAR becomes TEXT, and getDDL then adds COLLATE NOCASE.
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
			typeMap.put("INTEGER", "INTEGER");
			typeMap.put("LONGVARBINARY", "NONE");
			typeMap.put("LONGVARCHAR", "TEXT");
			typeMap.put("NUMERIC", "NUMERIC");
			typeMap.put("REAL", "REAL");
			typeMap.put("SMALLINT", "INTEGER");
			typeMap.put("SQLXML3", "TEXT");
			typeMap.put("TIME", "NUMERIC");
			typeMap.put("TIMESTAMP", "STRING");
			typeMap.put("VARBINARY", "NONE");
			typeMap.put("VARCHAR", "TEXT");
		}
	}

	public SQLitePlus(String hash) throws TelbeToException
	{
		super(hash);
		// Set after super returns, so the name is not yet assigned while the DBLink constructor
		// runs.
		this.engine = "SQLitePlus";
	}

	@Override
	public boolean _ping()
	{
		// Reports success without a round trip to the database.
		return true;
	}

	@Override
	public String _multichar_wildcard()
	{
		return "%";
	}

	@Override
	public String _singlechar_wildcard()
	{
		return "_";
	}

	@Override
	public String _identifier_delimiter()
	{
		// Identifiers are quoted with double quotes and literals with single quotes;
		// _escape_string doubles single quotes to match.
		return "\"";
	}

	@Override
	public String _quoted_delimiter()
	{
		return "'";
	}

	@Override
	public boolean connect() throws TelbeToException, ConnectionLostException
	{
		// Uses the params already held by the instance; copyToGlobal assigns them before calling
		// this.
		return connect(this.params);
	}

	/**
	 * Lists table names from sqlite_master in alphabetical order. Any failure, including a lost
	 * connection, yields an empty list, which looks the same as a database with no tables.
	 */
	@Override
	ArrayList<String> getTables() throws TelbeToException, ConnectionLostException
	{
		ArrayList<String> tables = new ArrayList<String>();
		try
		{
			LinkedHashMap<String, Object> res = this._query("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name");
			ArrayList<String> rowKeys = Functions.array_keys_string(res);
			for (String rowKey : rowKeys)
			{
				@SuppressWarnings("unchecked")
				LinkedHashMap<String, Object> row = (LinkedHashMap<String, Object>) res.get(rowKey);
				String name = Functions.gvString(row, "name");
				tables.add(name);
			}
			return tables;
		}
		catch (Throwable e)
		{
			return new ArrayList<String>();
		}
	}

	public boolean connect(LinkedHashMap<String, String> params) throws TelbeToException, ConnectionLostException
	{
		// The address is a file path, or ":memory:" for a private in-memory database.
		String host = Functions.gv(params, "address").toString();
		// Already connected: return at once without entering the shared monitor.
		if ((this.db != null) && (this.dbOK))
		{
			return true;
		}
		synchronized (qLock)
		{
			// Checked again inside the monitor, so a thread that waited while another connected
			// reuses that connection instead of opening a second one.
			if ((this.db != null) && (this.dbOK))
			{
				if (qLock.isHeldByCurrentThread())
				{
					qLock.unlock();
				}
				return true;
			}
			org.sqlite.SQLiteConfig config = new org.sqlite.SQLiteConfig();
			TelbeTo.checkPoint("SQLite connect..." + Thread.currentThread().getName());
			try
			{
				config.setSharedCache(true);
				String driver = "org.sqlite.JDBC";
				Class.forName(driver);
				// File databases are opened read-only; the in-memory database stays writable
				// because copyToGlobal builds its contents through this connection.
				if (!host.equals(":memory:"))
				{
					config.setReadOnly(true);
					File f = new File(host);
					if (!f.exists())
					{
						if (qLock.isHeldByCurrentThread())
						{
							qLock.unlock();
						}
						throw new ConnectionLostException("Database file does not exist");
					}
					// Files under 1024 bytes are refused, so a zero-byte file is not opened as an
					// empty database; db stays null and the caller gets ConnectionLostException.
					if (f.length() < 1024)
					{
						if (qLock.isHeldByCurrentThread())
						{
							qLock.unlock();
						}
						throw new ConnectionLostException("Database File is less than 1k long!");
					}
				}
				String connectionURL = "jdbc:sqlite:" + host;
				// The properties carry the shared-cache and read-only settings made above to the
				// driver.
				Connection conn = DriverManager.getConnection(connectionURL, config.toProperties());
				// In SQLite this level only matters for connections that share a cache, as set
				// above; it lets them read each other's uncommitted rows.
				conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
				TelbeTo.checkPoint(String.format("running in %s mode", org.sqlite.SQLiteJDBCLoader.isNativeMode() ? "native" : "pure-java"));
				// Assigned inside the monitor, so the second check above sees it in any thread
				// that enters later.
				this.db = conn;
			}
			catch (ConnectionLostException ce)
			{
				if (qLock.isHeldByCurrentThread())
				{
					qLock.unlock();
				}
				throw ce;
			}
			catch (Exception x)
			{
				if (qLock.isHeldByCurrentThread())
				{
					qLock.unlock();
				}
				// Other failures, such as the driver class not loading, are wrapped with their
				// message and cause.
				throw new TelbeToException(x.getMessage(), x);
			}
		}
		TelbeTo.checkPoint("SQLite connecting leave..." + Thread.currentThread().getName());
		// dbOK is set only after a connection was stored; every failing path above throws before
		// reaching here.
		this.dbOK = true;
		return true;
	}

	/**
	 * Test a SQLitePlus connection to see if the database is properly formed or and initialised database or an empty file generated in error
	 * 
	 * @param dbl
	 *            the DBLink object with connection
	 * @return true if the master table lists at least one table, false otherwise
	 * @throws ConnectionLostException
	 * @throws TelbeToException
	 */
	public static boolean testConnection(DBLink dbl) throws TelbeToException, ConnectionLostException
	{
		// smoke test against master table
		if (dbl == null)
		{
			// A missing link is reported as false; a link without a usable connection throws
			// instead.
			return false;
		}
		Connection conn = dbl.getConnectionObject();
		if (conn == null)
		{
			throw new ConnectionLostException("Connection is null");
		}
		try
		{
			if (conn.isClosed())
			{
				throw new ConnectionLostException("SQLite connection " + dbl.getConnectionInfo() + "is closed");
			}
		}
		catch (ConnectionLostException ce)
		{
			throw ce;
		}
		catch (Exception e)
		{
			throw new TelbeToException("DB Error checking close status connection", e);
		}
		Statement stmt = null;
		ResultSet rs;
		String countResult;
		String cnt;
		try
		{
			stmt = conn.createStatement();
			rs = null;
			countResult = "";
			cnt = "select count(*) from sqlite_master where type='table'";
		}
		catch (Exception e)
		{
			throw new TelbeToException("DB Error creating statement", e);
		}
		try
		{
			// count(*) returns one row, so the loop leaves countResult holding that count as text.
			rs = stmt.executeQuery(cnt);
			while (rs.next())
			{
				countResult = rs.getString(1);
			}
		}
		catch (Exception e)
		{
			throw new TelbeToException("DB Error checking master tables", e);
		}
		try
		{
			// Close failures are ignored, since the count has already been read.
			rs.close();
			stmt.close();
		}
		catch (Throwable e)
		{
		}
		// An empty result or "0" means no tables: a file holding no tables gives false, one with
		// three tables gives "3" and true.
		if (Functions.isEmpty(countResult) || countResult.equals("0"))
		{
			return false;
		}
		return true;
	}

	public static boolean copyToGlobal(DBLink source) throws TelbeToException, ConnectionLostException
	{
		// Each call builds a new in-memory instance; the copy is installed only if every step
		// below succeeds.
		SQLitePlus mem = new SQLitePlus("SQLitePlus//:memory:");
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("engine", "SQLitePlus");
		params.put("address", ":memory:");
		params.put("timestamp", String.valueOf(Functions.time()));
		mem.params = params;
		// The address is ":memory:", so connect skips the file checks; a failing connect throws
		// rather than returning false.
		mem.connect();
		if (!mem.dbOK)
		{
			return false;
		}
		Connection globalTmp = mem.getConnectionObject();
		String engine = Functions.gvString(source.params, "engine");
		String host = Functions.gv(source.params, "address").toString();
		// Only SQLite sources can be attached; other engines return false before the source is
		// touched.
		if (!engine.equals("SQLite") && !engine.equals("SQLitePlus"))
		{
			return false;
		}
		try
		{
			// close source Database connection
			source._close();
			Statement stmt = globalTmp.createStatement();
			ResultSet rs = null;
			// Single quotes in the path are doubled, so a path such as it's.db is written as
			// 'it''s.db'.
			String attachStmt = "ATTACH '" + host.replace("'", "''") + "' AS src";
			stmt.execute(attachStmt);
			// count the tables in the attached database
			String countResult = "";
			String cnt = "select count(*) from src.sqlite_master where type='table'";
			rs = stmt.executeQuery(cnt);
			while (rs.next())
			{
				countResult = rs.getString(1);
			}
			// get the create DDL for each table and create a new table in the non-persistent memory
			ArrayList<String> sql = new ArrayList<String>();
			// Tables are created empty first, rows copied next, and indexes and triggers added
			// last. Triggers therefore never fire on the copied rows. SQLite makes its own sqlite_
			// tables and reserves their names.
			String tableQuery = "SELECT sql FROM src.sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\'";
			// Each CREATE TABLE text from the source is replayed unchanged, so the copies get the
			// same columns in the same order.
			rs = stmt.executeQuery(tableQuery);
			while (rs.next())
			{
				sql.add(rs.getString(1));
			}
			// go create the blank tables
			for (String sqlStr : sql)
			{
				stmt.execute(sqlStr);
			}
			sql.clear();
			// copy data from the real source to the local memory copy; sqlite_sequence first, so the
			// copied rows keep the source's AUTOINCREMENT values
			String tableNameQuery = "SELECT name FROM sqlite_master WHERE type='table' ORDER BY name!='sqlite_sequence'";
			// This reads the main (in-memory) catalogue, which now holds the new copies. The ORDER
			// BY key is 0 for sqlite_sequence and 1 for every other table, so that table comes
			// first.
			rs = stmt.executeQuery(tableNameQuery);
			while (rs.next())
			{
				// INSERT ... SELECT * depends on the copy's column order matching the source's,
				// which holds because the copy was created from the source's own statement.
				String copyDataQuery = "INSERT INTO " + rs.getString(1) + " SELECT * FROM src." + rs.getString(1);
				sql.add(copyDataQuery);
			}
			for (String sqlStr : sql)
			{
				stmt.execute(sqlStr);
				// Yields between tables so other threads can run during a long copy.
				Thread.yield();
			}
			sql.clear();
			// copy all of the indexes, triggers; indexes of UNIQUE and PRIMARY KEY constraints have no
			// sql, as CREATE TABLE made them
			String nonTableQuery = "SELECT sql FROM src.sqlite_master WHERE type!='table' AND sql IS NOT NULL";
			rs = stmt.executeQuery(nonTableQuery);
			while (rs.next())
			{
				sql.add(rs.getString(1));
			}
			for (String sqlStr : sql)
			{
				stmt.execute(sqlStr);
			}
			sql.clear();
			String detachStmt = "DETACH src";
			// Detaching leaves the in-memory database holding only the copied objects.
			stmt.execute(detachStmt);
			// release the temp database connection to the real one and set the global connection with the new one
			if (DBLink.global == null)
			{
				DBLink.global = mem;
			}
			else
			{
				synchronized (DBLink.global)
				{
					DBLink.global = mem;
				}
			}
			synchronized (DBLink.dbs)
			{
				// The copy is also registered in DBLink.dbs under its own hash.
				DBLink.dbs.put(mem.hash, mem);
			}
			DBLink.useGlobalLink = true;
			return true;
		}
		catch (Throwable e)
		{
		}
		return false;
	}

	@Override
	public void _close() throws TelbeToException, ConnectionLostException
	{
		try
		{
			// db is cleared only after a successful close; dbOK is left as it is, but connect
			// still reopens because it also requires db to be non-null.
			if ((this.db != null) && (!this.db.isClosed()))
			{
				this.db.close();
				this.db = null;
			}
		}
		catch (Exception x)
		{
			Functions.trigger_error("Error closing connection", x, false);
		}
	}

	@Override
	public boolean _selectDatabase(String database) throws TelbeToException, ConnectionLostException
	{
		// Each connection serves the one database chosen by its address, so there is nothing to
		// switch.
		return true;
	}

	@Override
	public boolean _free_result(ResultSet result) throws TelbeToException, ConnectionLostException
	{
		try
		{
			if (result != null)
			{
				result.close();
			}
		}
		catch (Exception e)
		{
			// Returns true even when closing fails.
			return true;
		}
		return true;
	}

	@Override
	public String _escape_string(String string)
	{
		// Only single quotes are handled, by doubling them: it's becomes it''s.
		string = string.replaceAll("'", "''");
		return string;
	}

	@Override
	public int _num_rows(ResultSet rs) throws TelbeToException, ConnectionLostException
	{
		if (rs == null)
		{
			return 0;
		}
		int count = 0;
		try
		{
			// Records the cursor, jumps to the last row to read its number, then puts the cursor
			// back: row 0 means before the first row, otherwise the recorded row. If the driver
			// refuses to move the cursor, the exception is ignored and the count reached so far,
			// usually 0, is returned.
			int current = rs.getRow();
			rs.last();
			count = rs.getRow();
			if (count == -1)
			{
				count = 0;
			}
			if (current == 0)
			{
				rs.beforeFirst();
			}
			else
			{
				rs.absolute(current);
			}
		}
		catch (Throwable e)
		{
		}
		return count;
	}

	@Override
	public long _insert_id() throws TelbeToException, ConnectionLostException
	{
		return this.lastInsertID;
	}

	@Override
	public int _affected_rows()
	{
		return this.affectedRows;
	}

	@Override
	public String _sql_error()
	{
		return this.error;
	}

	@Override
	public LinkedHashMap<String, Object> _query(String sql) throws TelbeToException, ConnectionLostException
	{
		return _query(sql, "");
	}

	@Override
	public synchronized LinkedHashMap<String, Object> _query(String sql, String keyField) throws TelbeToException, ConnectionLostException
	{
		// An empty statement returns an empty map without touching the connection.
		if (Functions.isEmpty(sql))
		{
			return new LinkedHashMap<String, Object>();
		}
		ResultSet rs = null;
		Statement stmt = null;
		LinkedHashMap<String, Object> result = new LinkedHashMap<String, Object>();
		if (this.db == null)
		{
			throw new ConnectionLostException();
		}
		// The method is synchronized on the instance and also enters the shared monitor, so only
		// one statement runs at a time across every instance.
		synchronized (qLock)
		{
			try
			{
				Connection conn = getConnectionObject();
				if (conn == null)
				{
					try
					{
						qLock.unlock();
					}
					catch (IllegalMonitorStateException e)
					{
					}
					throw new ConnectionLostException();
				}
				if (conn.isClosed())
				{
					if (qLock.isHeldByCurrentThread())
					{
						qLock.unlock();
					}
					throw new ConnectionLostException();
				}
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);
				// With no key field, rows are keyed "0", "1", ...; otherwise by that column's
				// value, as _fetch_all describes.
				if (keyField.equals(""))
				{
					result = this._fetch_all(rs);
				}
				else
				{
					result = this._fetch_all(rs, keyField);
				}
				rs.close();
				stmt.close();
			}
			catch (SQLException ex)
			{
				// SQL errors and other exceptions are rethrown as TelbeToException, a lost
				// connection as it is.
				throw new TelbeToException("SQL Problem in SQLite connection" + this.getConnectionInfo(), ex);
			}
			catch (ConnectionLostException ce)
			{
				throw ce;
			}
			catch (Exception e)
			{
				throw new TelbeToException(e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * Runs an update and records the affected rows. Errors are stored in this.error and reported
	 * as false, not thrown; a lost connection throws ConnectionLostException.
	 */
	@Override
	public synchronized boolean _queryBool(String sql) throws TelbeToException, ConnectionLostException
	{
		if (Functions.isEmpty(sql))
		{
			return false;
		}
		if (this.db == null)
		{
			throw new ConnectionLostException("Connection to database lost");
		}
		boolean success = false;
		Statement stmt = null;
		synchronized (qLock)
		{
			try
			{
				Connection conn = getConnectionObject();
				if (conn.isClosed())
				{
					if (qLock.isHeldByCurrentThread())
					{
						qLock.unlock();
					}
					throw new ConnectionLostException();
				}
				stmt = this.db.createStatement();
				// executeUpdate returns the number of changed rows, which _affected_rows later
				// reports.
				int rows = stmt.executeUpdate(sql);
				this.affectedRows = rows;
				// The prefix test is case-sensitive and has no trimming, so "Insert ..." or a
				// statement with leading spaces does not refresh lastInsertID.
				if (sql.startsWith("insert") || sql.startsWith("INSERT"))
				{
					// last_insert_rowid() is per connection, so it runs on the same connection
					// right after the insert.
					ResultSet rs = stmt.executeQuery("SELECT last_insert_rowid()");
					if (rs.next())
					{
						this.lastInsertID = rs.getInt(1);
					}
					else
					{
						this.lastInsertID = 0;
					}
					rs.close();
				}
				stmt.close();
				// Cleared so the finally block does not close the statement a second time.
				stmt = null;
				success = true;
			}
			catch (SQLException ex)
			{
				// The message is kept for _sql_error, and the method returns false.
				this.error = ex.getMessage();
			}
			catch (ConnectionLostException ce)
			{
				throw ce;
			}
			catch (Exception e)
			{
				this.error = e.getMessage();
			}
			finally
			{
				if (stmt != null)
				{
					try
					{
						stmt.close();
					}
					catch (SQLException e)
					{
					}
				}
			}
		}
		return success;
	}

	@Override
	public LinkedHashMap<String, Object> _fetch_assoc(ResultSet result) throws TelbeToException, ConnectionLostException
	{
		if (result == null)
		{
			return null;
		}
		LinkedHashMap<String, Object> output = new LinkedHashMap<String, Object>();
		try
		{
			// Moves to the next row; the end of the result gives null, which ends the loop in
			// _fetch_all.
			boolean success = result.next();
			if (!success)
			{
				return null;
			}
			java.sql.ResultSetMetaData metadata = result.getMetaData();
			int columns = metadata.getColumnCount();
			for (int i = 1; i < (columns + 1); i++)
			{
				String key = metadata.getColumnName(i);
				// Every value is read as a string, and a later column with the same name, e.g. two
				// "id" columns in a join, overwrites the earlier one.
				String value = result.getString(i);
				output.put(key, value);
			}
			return output;
		}
		catch (Throwable e)
		{
		}
		// Any error also gives null, so _fetch_all stops at that row and returns the rows read so
		// far.
		return null;
	}

	@Override
	public String _ts2Date(long ts)
	{
		// ts is milliseconds since the epoch and is formatted in the JVM's default time zone; 0
		// gives "1970-01-01 00:00:00" under UTC.
		java.sql.Date date = new java.sql.Date(ts);
		java.text.DateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}

	@Override
	public LinkedHashMap<String, Object> _fetch_all(ResultSet result) throws TelbeToException, ConnectionLostException
	{
		return _fetch_all(result, "");
	}

	@Override
	public LinkedHashMap<String, Object> _fetch_all(ResultSet result, String keyField) throws TelbeToException, ConnectionLostException
	{
		LinkedHashMap<String, Object> retArray = new LinkedHashMap<String, Object>();
		if (result == null)
		{
			return null;
		}
		LinkedHashMap<String, Object> row;
		while ((row = this._fetch_assoc(result)) != null)
		{
			// Rows that lack the key field fall back to their position number as key.
			if (!Functions.isEmpty(keyField) && row.containsKey(keyField))
			{
				String keyFieldValue = (String) row.get(keyField);
				// When two rows share a key value, the later row replaces the earlier one in the
				// map but keeps the earlier one's position in the order.
				retArray.put(keyFieldValue, row);
			}
			else
			{
				// The key is the map's current size, giving "0", "1", "2"... when no key field is
				// used.
				retArray.put(String.valueOf(retArray.size()), row);
			}
		}
		return retArray;
	}

	@Override
	public String _limit_string(LinkedHashMap<String, Object> array)
	{
		if (array == null)
		{
			return "";
		}
		// {limit: 10, offset: 20} gives "limit 10 OFFSET 20"; an empty offset leaves out the
		// OFFSET part.
		String limit = Functions.gvString(array, "limit");
		String offset = Functions.gvString(array, "offset", "");
		if (!Functions.is_numeric(limit))
		{
			// On a non-numeric value the error is recorded and an empty string is returned, so a
			// query built with it has no limit.
			this.error = "Non-numeric Limit";
			return "";
		}
		if (!Functions.isEmpty(offset) && !Functions.is_numeric(offset))
		{
			this.error = "Non-numeric offset";
			return "";
		}
		String retStr = "limit " + limit;
		if (!Functions.isEmpty(offset))
		{
			retStr = retStr.concat(" OFFSET " + offset);
		}
		return retStr;
	}

	@Override
	public String _now()
	{
		// Evaluated by SQLite when the statement runs, giving the current UTC date and time.
		return "DATETIME('NOW')";
	}

	@Override
	public String _delayed_string()
	{
		// SQLite has no delayed inserts, so nothing is added.
		return "";
	}

	@Override
	public ArrayList<String> _getTableList() throws TelbeToException, ConnectionLostException
	{
		ArrayList<String> tables = new ArrayList<String>();
		try
		{
			// Same catalogue query as getTables, with the same empty list on any failure.
			LinkedHashMap<String, Object> res = this._query("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name");
			ArrayList<String> rowKeys = Functions.array_keys_string(res);
			for (String rowKey : rowKeys)
			{
				@SuppressWarnings("unchecked")
				LinkedHashMap<String, Object> row = (LinkedHashMap<String, Object>) res.get(rowKey);
				String name = Functions.gvString(row, "name");
				tables.add(name);
			}
			return tables;
		}
		catch (Throwable e)
		{
			return new ArrayList<String>();
		}
	}

	@Override
	public boolean _bulk_insert(String table, String fields, ArrayList<String> values) throws TelbeToException, ConnectionLostException
	{
		// Values are sent in chunks of at most 10000 rows, one statement per chunk; each value
		// must be a complete tuple such as "(1,'a')".
		int page = 10000;
		boolean success = true;
		if (Functions.isEmpty(table) || Functions.isEmpty(fields))
		{
			return false;
		}
		ArrayList<?> chunks = Functions.array_chunk(values, page);
		for (Object valueObj : chunks)
		{
			if (!(valueObj instanceof ArrayList<?>))
			{
				return false;
			}
			@SuppressWarnings("unchecked")
			ArrayList<String> valueArray = (ArrayList<String>) valueObj;
			String valueStrings = Functions.implode(",", valueArray);
			// OR IGNORE skips rows that break a constraint instead of failing the whole chunk.
			String sql = "insert or ignore into " + table + "(" + fields + ") VALUES " + valueStrings;
			// _queryBool runs before success is tested, so every chunk is still sent after one
			// fails; the result is true only if all chunks succeeded.
			success = (this._queryBool(sql) && success);
		}
		return success;
	}

	@Override
	public String _null()
	{
		return "null";
	}

	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<String> getDDL(String tablename, LinkedHashMap<?, ?> pk, LinkedHashMap<?, ?> index, LinkedHashMap<?, ?> fields) throws TelbeToException, ConnectionLostException
	{
		// Any missing argument gives null rather than a partial statement.
		if (Functions.isEmpty(tablename))
		{
			return null;
		}
		if (pk == null)
		{
			return null;
		}
		if (index == null)
		{
			return null;
		}
		if (fields == null)
		{
			return null;
		}
		ArrayList<String> output = new ArrayList<String>();
		ArrayList<String> keys = Functions.array_keys_string(fields);
		for (String key : keys)
		{
			// Each field entry is a map with colName, dataType and optional colSize and
			// takesNulls.
			LinkedHashMap<String, Object> lhm = (LinkedHashMap<String, Object>) fields.get(key);
			if (lhm == null)
			{
				continue;
			}
			String colName = (String) lhm.get("colName");
			Object dataTypeObj = lhm.get("dataType");
			if (dataTypeObj == null)
			{
				continue;
			}
			int dataType = Functions.parseInt(dataTypeObj.toString());
			// Columns whose type code or type name has no mapping are left out of the table.
			if (!this.jdbcTypeMap.containsKey(dataType))
			{
				continue;
			}
			String dataName = this.jdbcTypeMap.get(dataType);
			if (!this.typeMap.containsKey(dataName))
			{
				continue;
			}
			dataName = this.typeMap.get(dataName);
			if (dataName.contains("TEXT"))
			{
				dataName = dataName.concat(" COLLATE NOCASE");
			}
			Object colSizeObject = lhm.get("colSize");
			int colSize = 0;
			if (colSizeObject != null)
			{
				colSize = Functions.parseInt(colSizeObject.toString());
			}
			// A positive size fills an "(M)" slot, e.g. VARCHAR(M) with size 40 gives VARCHAR(40);
			// a size below 1 cuts the slot off.
			if (colSize > 0 && (dataName.contains("(M)")))
			{
				dataName = dataName.replace("(M)", "(" + String.valueOf(colSize) + ")");
			}
			else if (colSize < 1 && (dataName.contains("(M)")))
			{
				dataName = Functions.substr(dataName, 0, Functions.strpos(dataName, "(M)"));
			}
			Object takesNullObjects = lhm.get("takesNulls");
			// takesNulls defaults to true, so columns are nullable unless told otherwise.
			boolean takesNulls = true;
			if (takesNullObjects != null)
			{
				takesNulls = Functions.to_boolean(takesNullObjects.toString());
			}
			ArrayList<String> command = new ArrayList<String>();
			// {IDD} marks where identifier delimiters go; a column yields e.g. {IDD}name{IDD} TEXT
			// COLLATE NOCASE NULL.
			command.add("{IDD}" + colName + "{IDD}");
			command.add(dataName);
			if (takesNulls)
			{
				command.add("NULL");
			}
			else
			{
				command.add("NOT NULL");
			}
			output.add(Functions.implode(" ", command));
		}
		// Keys are sorted so key columns follow their positions; the cast below expects the keys
		// to be integers.
		Functions.ksort(pk);
		String pkString = "";
		String pkName = "";
		if (pk.size() > 0)
		{
			pkString = "PRIMARY KEY (";
			Map<Integer, Object> tmpMap = (Map<Integer, Object>) pk;
			ArrayList<String> keyList = new ArrayList<String>();
			for (Map.Entry<Integer, Object> entry : tmpMap.entrySet())
			{
				Object lhmObj = entry.getValue();
				if (!(lhmObj instanceof LinkedHashMap<?, ?>))
				{
					continue;
				}
				LinkedHashMap<String, Object> lhm = (LinkedHashMap<String, Object>) lhmObj;
				String colName = (String) lhm.get("colName");
				// The key name comes from the first entry that has one; the table name is then
				// appended unless already present, e.g. PRIMARY on users becomes PRIMARYusers.
				if (Functions.isEmpty(pkName))
				{
					pkName = (String) lhm.get("pkName");
				}
				if (!pkName.contains(tablename))
				{
					pkName = pkName.concat(tablename);
				}
				keyList.add("{IDD}" + colName + "{IDD}");
			}
			output.add(pkString + Functions.implode(",", keyList) + ")");
		}
		ArrayList<String> indexStrings = new ArrayList<String>();
		if (index.size() > 0)
		{
			ArrayList<String> indexNames = Functions.array_keys_string(index);
			for (String indexName : indexNames)
			{
				String iName = indexName;
				if (!indexName.contains(tablename))
				{
					iName = indexName.concat(tablename);
				}
				boolean establishedUniqueness = false;
				// Index names get the same table suffix, so an index with the primary key's name
				// is skipped; the PRIMARY KEY clause already covers it.
				if (iName.equals(pkName))
				{
					continue;
				}
				ArrayList<String> indexBits = new ArrayList<String>();
				Object lhmObj = index.get(indexName);
				if (!(lhmObj instanceof LinkedHashMap<?, ?>))
				{
					continue;
				}
				LinkedHashMap<Integer, Object> lhm = (LinkedHashMap<Integer, Object>) lhmObj;
				if (lhm.size() == 0)
				{
					continue;
				}
				Functions.ksort(lhm);
				for (Map.Entry<Integer, Object> entry : lhm.entrySet())
				{
					Object ihmObj = entry.getValue();
					if (!(ihmObj instanceof LinkedHashMap<?, ?>))
					{
						continue;
					}
					LinkedHashMap<String, Object> ihm = (LinkedHashMap<String, Object>) ihmObj;
					String colName = Functions.gvString(ihm, "colName", "");
					if (Functions.isEmpty(colName))
					{
						continue;
					}
					if (!establishedUniqueness)
					{
						// The index is unique as soon as one column has a false nonUnique flag; a
						// missing flag defaults to "0".
						boolean nonUnique = Functions.to_boolean(Functions.gvString(ihm, "nonUnique", "0"));
						if (!nonUnique)
						{
							establishedUniqueness = true;
						}
					}
					indexBits.add("{IDD}" + colName + "{IDD}");
				}
				if (!establishedUniqueness)
				{
					indexStrings.add("CREATE INDEX {IDD}" + iName + "{IDD} ON {IDD}" + tablename + "{IDD} (" + Functions.implode(",", indexBits) + ")");
				}
				else
				{
					indexStrings.add("CREATE UNIQUE INDEX {IDD}" + iName + "{IDD} ON {IDD}" + tablename + "{IDD} (" + Functions.implode(",", indexBits) + ")");
				}
			}
		}
		String innerBrackets = Functions.implode(", ", output);
		// Column definitions and the PRIMARY KEY clause go inside CREATE TABLE; index statements
		// follow it in the list so they run after the table exists.
		String returnStr = "CREATE TABLE {IDD}" + tablename + "{IDD} (" + innerBrackets + ")";
		ArrayList<String> resultArr = new ArrayList<String>();
		resultArr.add(returnStr);
		if (indexStrings.size() > 0)
		{
			resultArr.addAll(indexStrings);
		}
		return resultArr;
	}

	@Override
	public Connection getConnectionObject() throws ConnectionLostException
	{
		if (this.db == null)
		{
			// Callers get an exception, not null, when no connection is open.
			throw new ConnectionLostException("Connection Lost");
		}
		return this.db;
	}

	@Override
	public String getConnectionInfo() throws ConnectionLostException
	{
		// Built by reflection over the connection object's fields, and throws when there is no
		// connection.
		return Reflection.get_object_vars(getConnectionObject()).toString();
	}

	@Override
	ArrayList<String> _getFields(String table) throws TelbeToException, ConnectionLostException
	{
		if (Functions.isEmpty(table))
		{
			return null;
		}
		table = this.idd(table);
		String query = "pragma table_info(" + table + ")";
		LinkedHashMap<String, Object> result = this.fillArrayFromSQL(query);
		// Only the keys of the filled map are returned, as strings.
		return Functions.array_keys_string(result);
	}
}
