/*
 * Holds the shared plumbing for database links: a per-thread table from class names to connect
 * strings, a cross-thread pool of links keyed by connect string, and an optional global link, plus
 * instance methods that turn maps into SQL text and run it. Setup calls assign to record connect
 * strings, then init or getDBLink, which use getConnection to parse the string, build the engine's
 * DBLink subclass by reflection and connect it. Builders such as simpleFetch, insertData and
 * whereClauseFromArray assemble statements with idd for identifiers and qd for values, then pass
 * them to query or queryBool, which expand placeholder tokens through fix_delimiters and call the
 * underscore-prefixed hooks. Those hooks return fixed defaults here (false, null, empty text), so
 * a plain DBLink, such as the placeholder links returned on failure, runs no SQL. getSQL puts a
 * static query cache and the thread's Cache handle in front of query, and this.error carries
 * builder and engine errors from one step to the next.
 */
package com.telbeto.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DBLink {

    /**
     * The JDBC connection, null on a new link; getConnectionObject throws ConnectionLostException
     * while it is null, and getDBLink reconnects a pooled link whose connection is null or closed.
     */
    public Connection db;

    /**
     * Lookup maps by name as built by getArray from the lookups table; once an entry is added it
     * is served without a query, including an empty map when no lookups row matched.
     */
    public ConcurrentHashMap<String, LinkedHashMap<String, Object>> arrays = new ConcurrentHashMap<String, LinkedHashMap<String, Object>>();
    public ReentrantLock aLock = new ReentrantLock();
    static LinkedHashMap<String, String> typeMap = new LinkedHashMap<String, String>();
    /**
     * Filled once by the static initializer with java.sql.Types codes and their names, such as
     * Types.VARCHAR to VARCHAR; getTableMap stores the same codes under dataType.
     */
    static LinkedHashMap<Integer, String> jdbcTypeMap = new LinkedHashMap<Integer, String>();
    /**
     * Single entry 0 to *: fieldListFromArray leaves names containing * unquoted, so passing this
     * map as a field list selects every column, as getArray does.
     */
    static LinkedHashMap<String, Object> allFields = new LinkedHashMap<String, Object>();
    /**
     * Shared empty map used as the default where, order and limit argument by the short overloads.
     * Every caller gets the same instance, so nothing may be put into it; whereClauseFromArray
     * returns on an empty map before it removes op, which keeps it empty.
     */
    static LinkedHashMap<String, Object> emptyHash = new LinkedHashMap<String, Object>();
    static LinkedHashMap<String, String> emptyHashS = new LinkedHashMap<String, String>();

    /**
     * Connect-string parts (engine, address, port, username, password, bucket, useQueryCache,
     * timestamp) that getConnection installs before calling connect; getConnectionObject uses
     * their text as its exception message.
     */
    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

    /**
     * Part of getSQL's cache key, md5 of the SQL plus a slash plus this name, so links with
     * different names do not share cached results.
     */
    String name;
    /**
     * Set by checkStatus: -1 without a connection, 0 when _ping fails, 1 when it succeeds.
     */
    int status;
    /**
     * The connect string this link was built for and its key in dbs; close removes the pool entry
     * under it. The constructor turns null into empty text.
     */
    String hash;
    /**
     * Seconds spent in query and queryBool, summed only while query logging and TelbeTo
     * diagnostics are both on.
     */
    double queryTime = 0;
    int affectedRows = 0;

    /**
     * Cache handle per thread; the constructor fills it from TelbeTo the first time a DBLink
     * is built on a thread.
     */
    static ThreadLocal<Cache> cacheLink = new ThreadLocal<Cache>();

    /**
     * The thread's cache handle captured at construction, so a link keeps the handle of the thread
     * that built it; getSQL reads and writes results through it.
     */
    protected Cache cache;

    /**
     * Pool of links keyed by connect string and shared by all threads; getDBLink and init add to
     * it, close and removeHash take entries out. Classes assigned the same connect string
     * therefore share one link.
     */
    static LinkedHashMap<String, DBLink> dbs = new LinkedHashMap<String, DBLink>();

    /**
     * Each thread's class-name-to-connect-string assignments. initialValue gives every thread its
     * own empty map, so assignments made on one thread are invisible to init and getDBLink on
     * another.
     */
    static ThreadLocal<LinkedHashMap<String, String>> connections = new ThreadLocal<LinkedHashMap<String, String>>() {
        protected synchronized LinkedHashMap<String, String> initialValue() {
            return new LinkedHashMap<String, String>();
        }
    };

    /**
     * Static result cache across all links and threads, keyed like the Cache handle; getSQL reads
     * it only when it is non-null and adds results of fewer than 5000 rows when useQueryCache is
     * true.
     */
    static LinkedHashMap<String, Object> queryCache;

    /**
     * When true, recordInsert writes a row to the table named new; otherwise recordInsert does
     * nothing.
     */
    static boolean RECORD_INSERT = false;

    /**
     * Copied into each link's useCache by the constructor and read directly by getSQL, so a change
     * affects getSQL at once but not the useCache of links that already exist.
     */
    static boolean useQueryCache = false;

    /**
     * When true and the global link is open, getConnection returns the global link instead of
     * making one unless redetect is set, and init hands it to the TelbeTo entry when its dbOK is
     * true.
     */
    static volatile boolean useGlobalLink = true;

    /**
     * Volatile, so a write from any thread is seen by getConnection and init on the others.
     */
    static volatile DBLink global;

    String engine;

    static Cache getCacheLink() {
        return cacheLink.get();
    }

    static boolean copyToGlobal(DBLink source)
        throws TelbeToException, ConnectionLostException {
        return false;
    }

    /**
     * Replaces the thread's assignment map with a new empty one, dropping every class assigned on
     * this thread; assign calls it only when the map is missing.
     */
    static void initConnections() {
        LinkedHashMap<String, String> newconnections = new LinkedHashMap<String, String>();
        connections.set(newconnections);
    }
    
    /**
     * Returns the pooled link for a class on this thread. An empty class name, or one with no
     * mapping and no "TelbeTo" fallback mapping, yields an unconnected DBLink instead of an
     * exception. A mapping to null throws ConnectionLostException.
     */
    static DBLink getDBLink(String classname) 
        throws TelbeToException, ConnectionLostException {
        
        // No class name: a fresh link that has only run the constructor, with no connection and
        // not pooled, so callers get an object whose queries fail instead of an exception.
        if(Functions.isEmpty(classname)) {
            return new DBLink("dummy");
        }
        
        TelbeTo.checkPoint("getting DBLink for "+classname);
         
        DBLink dbLink = null;
        
        // This local shadows the static ThreadLocal of the same name, so the lines below read this
        // thread's map.
        Map<String, String> connections = DBLink.connections.get();
        if(connections==null) {
            initConnections();
        }
        
        // Classes without their own assignment share the connection registered for "TelbeTo".
        if(!connections.containsKey(classname)) 
            classname = "TelbeTo";
        // Neither the class nor TelbeTo is assigned on this thread: the caller again gets an
        // unconnected, unpooled link.
        if(!connections.containsKey(classname)) {
            TelbeTo.checkPoint("Failed to get DBLink for classname");
            return new DBLink("dummy");
        }
        
        String connection = connections.get(classname);
       
        if(connection == null) {
            throw new ConnectionLostException("Cannot get "+connection);
        }
        
        // The pool key is the connect string itself, so two classes assigned Engine//host receive
        // the same DBLink object.
        String hash = connection;
        
        if(dbs==null) dbs = new LinkedHashMap<String, DBLink>();
        
        // A pooled link is reused after reconnecting when its connection is null or closed; any
        // exception from isClosed or connect becomes ConnectionLostException with the same
        // message, and the link stays in the pool.
        if (dbs.containsKey(hash)) {
            dbLink = dbs.get(connection);
            if(dbLink == null)
                throw new ConnectionLostException("dbLink.dbs["+hash+"] is null");
                
            try {
                if(dbLink.db == null || dbLink.db.isClosed()) {
                    dbLink.connect();
                }
            } catch(Exception e) {
                TelbeTo.checkPoint(e.getMessage());
                throw new ConnectionLostException(e.getMessage());
            }
        }
        
        if(dbLink != null) 
            return dbLink;
        
        // Not pooled yet: getConnection may hand back the global link, a fresh engine link, or an
        // unconnected placeholder when the engine's dbOK stays false, and whichever comes back is
        // pooled under this connect string.
        dbLink = getConnection(connection);
        
        if(dbLink == null) 
            throw new ConnectionLostException("Cannot get connection "+connection);
            
        // Writes to the shared pool are made under its monitor, as init and removeHash also do.
        synchronized(dbs) {
            dbs.put(hash, dbLink);
        }
        
        return dbLink;
    }

    /*
     * Sets up a classname <=> connection in the current thread's connection map Use when a library
     * can know about a specific database connection.
     */
    static void assign(String classname, String connectString) {

        // An empty class name, an empty connect string, or a class that Functions.class_exists
        // reports missing is ignored silently; only a call that passes all three checks changes
        // the map.
        if (Functions.isEmpty(classname))
            return;
        if (Functions.isEmpty(connectString))
            return;
        if (!Functions.class_exists(classname, true))
            return;
        // Assignments are per thread and a second call for the same class replaces the first, so
        // init on another thread never sees this entry.
        LinkedHashMap<String, String> conn = connections.get();
        if (conn==null) {
            initConnections();
            conn = connections.get();
            if(conn==null)
                return;
        }
        conn.put(classname, connectString);
    }

    static void setCacheLink(Cache cache) {
        // A null cache is ignored so the thread keeps any handle it already has.
        if (cache==null) {
            return;
        }
        cacheLink.set(cache);
    }

    /**
     * Copy of useQueryCache taken at construction.
     */
    boolean useCache = false;

    /**
     * SQL texts, row-count lines and engine errors appended while logging is on; nothing here
     * trims it, and queryLog() returns this same list.
     */
    ArrayList<String> queryLog = new ArrayList<String>();

    /**
     * Health flag read by init and getConnection: a link whose dbOK is false after connect() is
     * swapped for the placeholder in getConnection and makes init return false.
     */
    boolean dbOK = false;

    /**
     * Database chosen by the last successful selectDatabase; getTableMap, getTableIndices and
     * getPrimaryKey pass it as the JDBC catalog, where the empty default matches objects without a
     * catalog.
     */
    String currentDB = "";

    /**
     * Taken from TelbeTo.getLogQueries() in the constructor. SQL text and timings are logged only
     * when it and TelbeTo diagnostics are both on; engine errors are logged whenever it is on.
     */
    boolean logQueries = false;

    /**
     * Last builder or engine error. Builders and the query entry points clear it first; getIDs,
     * simpleFetch, updateData and fetchRecordset stop while it is non-empty.
     */
    String error = "";

    protected double qt = 0.0;

    /**
     * Token-expanded text of the last statement run by query or queryBool; cleared at the start of
     * each run, so it stays empty if the hook throws.
     */
    String lastSQL = "";

    /**
     * Closes the connection and drops this link's pool entry through close().
     */
    void __destruct()
        throws TelbeToException, ConnectionLostException {
        close();
    }

    static {
        // Runs once when the class loads: registers the class name with TelbeTo, seeds allFields
        // and builds jdbcTypeMap.
        TelbeTo.registerClass("DBLink");
        allFields.put("0", "*");

        synchronized (jdbcTypeMap) {

            jdbcTypeMap.put(Types.BIT, "BIT");
            jdbcTypeMap.put(Types.TINYINT, "TINYINT");
            jdbcTypeMap.put(Types.SMALLINT, "SMALLINT");
            jdbcTypeMap.put(Types.INTEGER, "INTEGER");
            jdbcTypeMap.put(Types.BIGINT, "BIGINT");
            jdbcTypeMap.put(Types.FLOAT, "FLOAT");
            jdbcTypeMap.put(Types.REAL, "REAL");
            jdbcTypeMap.put(Types.DOUBLE, "DOUBLE");
            jdbcTypeMap.put(Types.NUMERIC, "NUMERIC");
            jdbcTypeMap.put(Types.DECIMAL, "DECIMAL");
            jdbcTypeMap.put(Types.CHAR, "CHAR");
            jdbcTypeMap.put(Types.VARCHAR, "VARCHAR");
            jdbcTypeMap.put(Types.LONGVARCHAR, "LONGVARCHAR");
            jdbcTypeMap.put(Types.DATE, "DATE");
            jdbcTypeMap.put(Types.TIME, "TIME");
            jdbcTypeMap.put(Types.TIMESTAMP, "TIMESTAMP");
            jdbcTypeMap.put(Types.BINARY, "BINARY");
            jdbcTypeMap.put(Types.VARBINARY, "VARBINARY");
            jdbcTypeMap.put(Types.LONGVARBINARY, "LONGVARBINARY");
            jdbcTypeMap.put(Types.NULL, "NULL");
            jdbcTypeMap.put(Types.OTHER, "OTHER");
            jdbcTypeMap.put(Types.BLOB, "BLOB");
            jdbcTypeMap.put(Types.CLOB, "CLOB");

        }

    }

    /**
     * Builds a link without connecting. The first link on a thread with no cache handle takes
     * TelbeTo's handle, and useCache and logQueries copy their current global settings.
     */
    DBLink(String hash) throws TelbeToException {
        
        if(hash == null)
            hash = "";
        this.hash = hash;

        
        if(Functions.is_null(getCacheLink())) {
            setCacheLink(TelbeTo.getCacheLink());
        }
        
        this.cache = getCacheLink();
        this.useCache = useQueryCache;
        this.logQueries = TelbeTo.getLogQueries();
    }

    /**
     * Connects every class assigned on this thread and writes the link into each class's static
     * ThreadLocal field named dbLink. Returns false as soon as a newly made link reports dbOK
     * false, or when TelbeTo's link is not OK. Throws ConnectionLostException when TelbeTo
     * ends up with no link. Synchronized on the class, so threads run it one at a time.
     */
    static synchronized boolean init()
        throws TelbeToException, ConnectionLostException {

        DBLink dbLink = null;
        
        TelbeTo.checkPoint("Entering DBLink init",0);

        // This thread's assignments; init acts only on classes assigned on the calling thread.
        Map<String, String> connections = DBLink.connections.get();

        ArrayList<String> keys = Functions.array_keys_string(connections);
        // Class names handled in the first pass; the second pass skips them so their own link is
        // not replaced by TelbeTo's.
        ArrayList<String> done = new ArrayList<String>();

        for (String key : keys) {

            if (key==null)
                continue;

            dbLink = null;

            // The "TelbeTo" entry takes the global link when that is enabled and healthy,
            // skipping both the pool and a new connection.
            if (key.equals("TelbeTo") && useGlobalLink && global!=null && global.dbOK) {
                dbLink = global;
            }
            String classname = key;
            done.add(classname);
            
            String connection = Functions.gvString(connections, key);
            String hash = connection;
            
            // A pooled link whose connection is null is not reused; a new one is made below.
            if(dbLink==null && dbs.containsKey(hash)) {
                dbLink = dbs.get(hash);
                if(dbLink.db == null) {
                    dbLink = null;
                    TelbeTo.checkPoint("dbs contained a DBLink object, but it was unusable",0);
                } else {
                    TelbeTo.checkPoint("dbs contains "+connection+" for "+classname,0);
                }
            }
        
            if(dbLink==null) {
                
                TelbeTo.checkPoint("Connecting to "+connection,0);
                
                // A placeholder from getConnection has dbOK false, so a failed connect makes init
                // return false before anything is pooled or assigned for this class, leaving later
                // classes untouched.
                dbLink = getConnection(connection);
                
                if(dbLink==null) {
                    TelbeTo.checkPoint("Failed to get connection "+connection,0);
                } else {

                    
                    if(!dbLink.dbOK)
                        return false;
                    
                    synchronized(dbs) {
                        // The key is checked again under the lock; a link already pooled under
                        // this connect string is kept and the new link stays out of the pool.
                        if(!dbs.containsKey(hash))  {
                            dbs.put(hash, dbLink);
                        }
                    }
                }
            }
            
            // The TelbeTo entry is stored on TelbeTo itself rather than through a dbLink field.
            if(classname.equals("TelbeTo")) {
                TelbeTo.setDBLink(dbLink);
            } else {
            
                try {
                    // Classes without a static dbLink field are skipped. The previous link is
                    // closed only when it is a different object and not pooled, so neither
                    // assigning the same link again nor leaving a link shared through the pool,
                    // such as TelbeTo's, closes it.
                    Field field = Reflection.getField(classname, "dbLink");
                    if(field==null) continue;
                    field.setAccessible(true);
                    // The field must be a static ThreadLocal<DBLink>, read with a null target; a
                    // field of another type fails the cast and lands in the catch, which only logs
                    // its message.
                    ThreadLocal<DBLink> o = (ThreadLocal<DBLink>)field.get(null);
                    DBLink dbl = null;
                    if(o!=null) {
                        dbl = o.get();
                        if(dbl!=null && dbl != dbLink && !dbs.containsValue(dbl)) {
                            try { dbl.close(); } catch (Throwable e) {}
                        }
                        // Setting the ThreadLocal changes the class's link for this thread only; a
                        // null ThreadLocal is left as it is.
                        o.set(dbLink);
                    }
                } catch(Throwable e) {
                    TelbeTo.checkPoint(e.getMessage(),0);
                }
            }
        }
        
        // Reads TelbeTo's current link: the one just set when a TelbeTo entry was assigned,
        // otherwise whatever TelbeTo already held.
        dbLink = TelbeTo.getDBLink();
        
        if(dbLink != null) {
            
            // An unhealthy TelbeTo link ends init with false before any other class receives it.
            if(!dbLink.dbOK) return false;
            
            // Every other registered class gets TelbeTo's link unless it was assigned above or
            // is one of the database classes listed below.
            if(!TelbeTo.isClassesNull()) {
                for(int i = 0; i < TelbeTo.classesSize(); i++) {
                    String clsname = TelbeTo.getClass(i);
                
                    // These classes are skipped by name, so in this pass the link machinery and
                    // the engine classes listed here are never handed TelbeTo's link.
                    if(clsname.equals("DBLink")) continue;
                    if(clsname.equals("Functions")) continue;
                    if(clsname.equals("Reflection")) continue;
                    if(clsname.equals("SQLite")) continue;
                    if(clsname.equals("MySQL")) continue;
                
                    if(done.contains(clsname)) continue;
                
                    try {                        
                        Field field = Reflection.getField(clsname, "dbLink");
                        if(field==null) continue;
                        field.setAccessible(true);
                        ThreadLocal<DBLink> o = (ThreadLocal<DBLink>)field.get(null);
                    
                        DBLink dbl = o.get();
                    
                        // Unlike the first pass, the previous link is closed whenever it has a
                        // connection and is not TelbeTo's link, pooled or not, and close also
                        // removes its pool entry.
                        if(dbl!=null && dbl.db != null && dbl!=dbLink) {
                            try { dbl.close(); } catch (Throwable e) {}
                        }

                        o.set(dbLink);
                    } catch(Throwable e) {
                        TelbeTo.checkPoint(e.getMessage(),0);
                    }
                }
            }
            // getConnectionInfo throws ConnectionLostException when TelbeTo's link has no
            // connection, and that exception leaves init.
            TelbeTo.checkPoint(Thread.currentThread().getName()+" got DB "+dbLink.getConnectionInfo(),0);
        } else {
            TelbeTo.checkPoint("Failed to get DBLink on DBLink init",0);
            throw new ConnectionLostException ("Failed to get DBLink on init");
        }

        return true;
    }

    static DBLink getConnection(String connection)
        throws TelbeToException, ConnectionLostException {
        if(connection == null) connection = "";
        return getConnection(connection, false);
    }

    static DBLink getConnection(String connection, boolean redetect) 
        throws TelbeToException, ConnectionLostException {

        if (connection==null)
            connection = "";
        
        // Without redetect an open global link wins whatever the connect string says; a global
        // link with a null connection makes testConnection throw ConnectionLostException out of
        // here.
        if(!redetect) {        
            if(useGlobalLink && testConnection(global)) {
                return global;
            }
        }
        
        String hash = connection;

        // Placeholder built before parsing, with the same hash, and returned when the engine link
        // fails to connect; as a plain DBLink it has no connection and dbOK false.
        DBLink dummyDBLink = new DBLink(hash);
        
        
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // Parts are positional after splitting on //: engine, address, then optional port,
        // username, password, bucket and useQueryCache. Engine//db.local//5432//app//pw sets
        // engine Engine, address db.local, port 5432, username app and password pw, with no
        // bucket; parts beyond the seventh are ignored.
        ArrayList<?> connectionArray = Functions.explode("//", connection);

        if (connectionArray.size() < 2)
            throw new ConnectionLostException("Failed DB connection, too few parts "+connection);

        params.put("engine", Functions.array_shift(connectionArray).toString());
        params.put("address", Functions.array_shift(connectionArray).toString());
        if (connectionArray.size() > 0)
            params.put("port", Functions.array_shift(connectionArray).toString());
        if (connectionArray.size() > 0)
            params.put("username", Functions.array_shift(connectionArray).toString());
        if (connectionArray.size() > 0)
            params.put("password", Functions.array_shift(connectionArray).toString());
        if (connectionArray.size() > 0)
            params.put("bucket", Functions.array_shift(connectionArray).toString());
        if (connectionArray.size() > 0)
            params.put("useQueryCache", Functions.array_shift(connectionArray).toString());

        // Creation time, stored with the other parts.
        params.put("timestamp", String.valueOf(Functions.time()));
        
        

        String engine = params.get("engine");
        DBLink dbLink = null;
        try {
            // The engine part names the class to instantiate. It must resolve to a DBLink subclass
            // with a public single-String constructor. Any reflection failure becomes
            // TelbeToException.
            Class<?> cls = Class.forName(Reflection.cn(engine));
            @SuppressWarnings("rawtypes")
            Class[] partypes = new Class[1];
            // engine is a String, so this looks up the public constructor that takes one String.
            partypes[0] = engine.getClass();
            @SuppressWarnings("unchecked")
            Constructor<?> ct = cls.getConstructor(partypes);
            Object[] arglist = new Object[1];
            // The connect string becomes the new link's hash, its pool key.
            arglist[0] = new String(hash);
            dbLink = (DBLink)ct.newInstance(arglist);
        } catch (Exception e) {
            throw new TelbeToException("Failed to create new "+engine, e);
        }

        // The parsed parts replace the new link's params before connect() runs; connect's boolean
        // result is not consulted, and dbOK alone decides below.
        dbLink.params = params;
        dbLink.connect();

        if (dbLink.dbOK==false) {
            return dummyDBLink;
        }

        return dbLink;
    }


    
    /**
     * Clears only the error text; logs, timings and lastSQL are untouched.
     */
    void reset() {
        error = "";
    }

    boolean clearLogs()
        throws TelbeToException, ConnectionLostException {
        // Empties the logs table through deleteAllData, which truncates it.
        return deleteAllData("logs");
    }

    boolean writeLogEntry(String entry)
        throws TelbeToException, ConnectionLostException {

        // Datetime {NOW} reaches qd_doValue unchanged and becomes the engine's current-time
        // expression unquoted, NOW() with the base _now.
        LinkedHashMap<String, Object> array = new LinkedHashMap<String, Object>();
        array.put("Comment", entry);
        array.put("Datetime", "{NOW}");

        long success = insertData("logs", array, 0);
        // On -1 the engine error is echoed; sql_error also copies it into this.error.
        if (success == -1) {
            Functions.dr_echo(this.sql_error());
        }

        if (success > -1)
            return true;

        return false;
    }

    double queryTime() {
        return qt;
    }

    ArrayList<?> getHashList(String table, String hashname)
        throws TelbeToException, ConnectionLostException {
        // Same as getIDs(table, hashname): one column's values from every row.
        return getIDs(table, hashname);
    }

    /**
     * Passes value through the lookup map called name. Keys starting with % are case-insensitive
     * substring replacements applied in map order and can stack; any other key must equal the
     * whole value ignoring case, replaces it and ends the scan. With map {%colour: color, Red: R},
     * value Red colour becomes Red color and matches no exact key, while value red becomes R. An
     * empty name or null value returns value unchanged.
     */
    String arrayFilter(String name, String value)
        throws TelbeToException, ConnectionLostException {

        if (Functions.isEmpty(name))
            return value;

        if (value==null)
            return value;

        Map<String, Object> array = getArray(name);

        if (array==null) {
            return value;
        }

        for (Map.Entry<String, Object> entry : array.entrySet()) {
            final String key = entry.getKey();
            
            // A null key or null replacement ends the scan early, returning value with the
            // replacements made so far.
            if (key==null)
                return value;

            final String part = (String)entry.getValue();
            
            if (part==null)
                return value;

            if (Functions.substr(key, 0, 1).equals("%")) {
                String search = Functions.substr(key, 1);
                if (Functions.stripos(value, search)>-1) {
                    value = Functions.str_ireplace(search, part, value);
                }
            } else if (key.toLowerCase().equals(value.toLowerCase())) {
                value = part;
                break;
            }
        }

        return value;
    }

    /**
     * Values of a named lookup map as text in map order, nulls skipped; getArray never returns
     * null, so an unknown or empty name gives an empty list.
     */
    ArrayList<String> getArrayListString(String name)
        throws TelbeToException, ConnectionLostException {

        ArrayList<String> output = new ArrayList<String>();

        LinkedHashMap<String, Object> lhm = getArray(name);
        
        for (Map.Entry<String, Object> e : lhm.entrySet()) {

            Object value = e.getValue();
            if(value==null)
                continue;

            output.add(value.toString());
        }

        return output;
    }

    @SuppressWarnings("unchecked")
    LinkedHashMap<String, Object> getArray(String name)
        throws TelbeToException, ConnectionLostException {

        // An empty name gets the shared emptyHash, which callers must not fill.
        if (Functions.isEmpty(name))
            return emptyHash;

        LinkedHashMap<String, Object> retObj = null;
        // Fast path outside the lock for names already built.
        if(this.arrays.containsKey(name)) {
            retObj = arrays.get(name);
        }
        if(retObj != null) return retObj;

        LinkedHashMap<String, Object> array = new LinkedHashMap<String, Object>();

        // The lock plus the second containsKey make one thread at a time build a missing map, so
        // concurrent first calls do not each query lookups.
        synchronized(arrays) {

            if(!arrays.containsKey(name)) {
                
                LinkedHashMap<String, Object> where = new LinkedHashMap<String, Object>();
                where.put("mapname", name);
                
                // Fetches every column of lookups rows whose mapname equals name; a null result
                // means the query failed and is not cached, so the next call tries again.
                LinkedHashMap<String, Object> maps = simpleFetch("lookups", allFields, where);
                
                if(maps==null) return new LinkedHashMap<String, Object>();
                
                // No matching row: the empty result itself is cached so later calls skip the
                // query.
                if(maps.size()==0) {
                    arrays.put(name, maps);
                    return maps;
                } else {
                    
                    
                    // Only the first matching row is used; its map column holds one entry per
                    // line, and a missing or unparsable exact column counts as 0.
                    LinkedHashMap<String, Object> mapRow = (LinkedHashMap<String, Object>)Functions.array_shift(maps);
                    if(mapRow==null) return new LinkedHashMap<String, Object>();
                    String map = (String)mapRow.get("map");
                    
                    int exact = 0;
                    try { exact = Functions.parseInt(mapRow.get("exact").toString()); } catch (Throwable e) {}
                    // Each line key=>value becomes an entry with a trimmed value and untrimmed
                    // key, and text after a second => is dropped. With exact 0 the % is added
                    // before splitting, so keys become substring patterns for arrayFilter:
                    // cm=>centimetre gives %cm to centimetre. A line without => is stored under
                    // its position number as trimmed text, % included.
                    ArrayList<String> mapArray = Functions.explode("\n", map);

                    for(String mapPart : mapArray) {
                        if(exact==0) mapPart = "%"+mapPart;
                        ArrayList<?> tmp = Functions.explode("=>", mapPart);
                        if(tmp.size()>1) {
                            String key = tmp.get(0).toString();
                            Object value = tmp.get(1).toString().trim();
                            array.put(key, value);
                        } else {
                            array.put(String.valueOf(array.size()), mapPart.trim());
                        }
                    }
                    arrays.put(name, array);
                    return array;
                }
            } else {
                array = arrays.get(name);
                return array;
            }
        }
    }

    /**
     * Refreshes status and returns true only when it is 1; the base _ping returns false, so a
     * plain DBLink with a connection still reports 0.
     */
    boolean checkStatus()
        throws TelbeToException, ConnectionLostException {
        if (db == null) {
            status = -1;
        } else if (this._ping()==false) {
            status = 0;
        } else {
            status = 1;
        }

        if (status == 1) {
            return true;
        } else {
            return false;
        }
    }

    LinkedHashMap<String, Object> getTable(String tablename)
        throws TelbeToException, ConnectionLostException {
        return getTable(tablename, "");
    }

    LinkedHashMap<String, Object> getTable(String tablename, String orderBy)
        throws TelbeToException, ConnectionLostException {

        if (Functions.isEmpty(tablename))
            return new LinkedHashMap<String, Object>();

        // The table and any orderBy go through idd, so orderBy must be a single column name, with
        // dots splitting it into qualified parts, and cannot carry a direction.
        tablename = this.idd(tablename);

        if (!Functions.isEmpty(orderBy)) {
            orderBy = this.idd(orderBy);
            orderBy = " order by "+orderBy;
        }

        String sql = "select * from "+tablename+orderBy;

        // Runs through getSQL, so the rows may come from its caches.
        return this.getSQL(sql);

    }

    ArrayList<String> getIDs(Object table, String field, LinkedHashMap<String, Object> where,
        LinkedHashMap<String, Object> orderBy, LinkedHashMap<String, Object> limit, String sqlOp)
        throws TelbeToException, ConnectionLostException {

        this.error = "";
        if (Functions.isEmpty(field))
            return new ArrayList<String>();

        // table is a plain name or a join spec for tableClauseFromArray; any other type gives an
        // empty list without a query.
        String tableString;
        if (table instanceof String) {
            tableString = this.tableClauseFromArray((String)table);
        } else if (table instanceof LinkedHashMap<?, ?>) {
            @SuppressWarnings("unchecked")
            LinkedHashMap<String, Object> table2 = (LinkedHashMap<String, Object>)table;
            tableString = this.tableClauseFromArray(table2);
        } else {
            return new ArrayList<String>();
        }
        
        if (Functions.isEmpty(sqlOp))
            sqlOp = "select";

        String orderString = "";
        String limitString = "";

        // field is quoted as one identifier while getIDsFromSQL reads the column back by the raw
        // field text; orderBy and limit must not be null because their sizes are read directly.
        String fieldListString = this.idd(field);
        String whereString = this.whereClauseFromArray(where);
        if (orderBy.size()>0)
            orderString = this.orderByFromArray(orderBy);

        if (limit.size()>0) {
            limitString = this._limit_string(limit);
        }

        // An error set by a clause builder, such as a malformed in list, skips the query and
        // returns null instead of a list.
        if (Functions.isEmpty(this.error)) {
            // For table options, field optionValue and where {optionKey: x} this gives select
            // optionValue from options where optionKey = "x" under the base delimiters, apart from
            // spacing.
            String sql = sqlOp+" "+fieldListString+" from "+tableString+" "+whereString+" "
                +orderString+" "+limitString;
            return this.getIDsFromSQL(sql, field);
        }

        return null;
    }

    ArrayList<String> getIDs(Object table, String field, LinkedHashMap<String, Object> where,
        LinkedHashMap<String, Object> orderBy, LinkedHashMap<String, Object> limit)
        throws TelbeToException, ConnectionLostException {
        return this.getIDs(table, field, where, orderBy, limit, "select");
    }

    ArrayList<String> getIDs(Object table, String field, LinkedHashMap<String, Object> where,
        LinkedHashMap<String, Object> orderBy)
        throws TelbeToException, ConnectionLostException {
        return this.getIDs(table, field, where, orderBy, emptyHash,  "select");
    }

    ArrayList<String> getIDs(Object table, String field, LinkedHashMap<String, Object> where)
        throws TelbeToException, ConnectionLostException {
        return this.getIDs(table, field, where, emptyHash, emptyHash, "select");
    }

    ArrayList<String> getIDs(Object table, String field)
        throws TelbeToException, ConnectionLostException {
        return this.getIDs(table, field, emptyHash,  emptyHash, emptyHash, "select");
    }

    ArrayList<String> getIDsFromSQL(String sql)
        throws TelbeToException, ConnectionLostException {
        return this.getIDsFromSQL(sql, "ID");
    }

    ArrayList<String> getIDsFromSQL(String sql, String keyname)
        throws TelbeToException, ConnectionLostException {

        ArrayList<String> ids = new ArrayList<String>();
        if (Functions.isEmpty(sql))
            return ids;

        // A failed query gives an empty list, the same as no rows; this.error still holds the
        // engine error.
        LinkedHashMap<String, Object> result = this.query(sql);
        if (result==null) {
            return ids;
        }

        LinkedHashMap<String, Object> row = null;
        ArrayList<String> rowKeys = Functions.array_keys_string(result);
        // Rows are read in result order; a null row ends the scan, and rows whose keyname value is
        // null are left out.
        for(String rowKey : rowKeys) {
            if (rowKey==null)
                continue;
            
            row = (LinkedHashMap<String, Object>)result.get(rowKey);
            if (row==null)
                break;

            String id = Functions.gvString(row, keyname);
            if (id!=null)
                ids.add(id);
        }

        return ids;
    }

    ArrayList<String> getFields(String table)
        throws TelbeToException, ConnectionLostException {
        if (table==null)
            return new ArrayList<String>();
        return this._getFields(table);
    }

    boolean setOption(String optionKey, String optionValue)
        throws TelbeToException, ConnectionLostException {

        if (Functions.isEmpty(optionKey) || Functions.isEmpty(optionValue))
            return false;

        LinkedHashMap<String, Object> where = new LinkedHashMap<String, Object>();
        LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();

        where.put("optionKey", optionKey);

        data.put("optionKey", optionKey);
        data.put("optionValue", optionValue);

        // Delete then insert: the insert runs only when the delete succeeds, and both must succeed
        // for true. A key not yet stored still reaches the insert as long as the delete statement
        // itself succeeds.
        boolean success = this.deleteData("options", where);
        success = success && this.insertData("options", data)>-1;

        return success;
    }

    String getOption(String optionKey)
        throws TelbeToException, ConnectionLostException {

        if (Functions.isEmpty(optionKey))
            return "";

        LinkedHashMap<String, Object> where = new LinkedHashMap<String, Object>();
        where.put("optionKey", optionKey);

        // The first optionValue found is returned; an empty key, a builder error or no row each
        // give empty text.
        ArrayList<String> optionArray = this.getIDs("options", "optionValue", where);
        if (optionArray==null)
            return "";

        if (optionArray.size()>0) {
            return optionArray.get(0);
        }

        return "";
    }

    boolean updateObject(Object obj)
        throws TelbeToException, ConnectionLostException {

        if (obj==null)
            return false;

        // The object must expose fieldList as an ArrayList and pk naming its key property, or
        // false comes back; tablename is checked later.
        LinkedHashMap<String, Object> vars = Functions.get_object_vars(obj);

        if (vars==null)
            return false;

        if (!vars.containsKey("fieldList"))
            return false;

        Object tmp = vars.get("fieldList");
        if (tmp==null)
            return false;

        if (!(tmp instanceof ArrayList))
            return false;

        @SuppressWarnings("unchecked")
        ArrayList<String> fieldArray = (ArrayList<String>)tmp;

        if (!vars.containsKey("pk"))
            return false;

        String pk = (String)vars.get("pk");
        // read before the non-field vars are stripped below
        Object pkValue = vars.get(pk);
        String table = (String)vars.get("tablename");

        // The key column is removed from the field list so it is never in the set clause; every
        // unlisted variable is then removed, iterating over a copy so removal does not disturb the
        // loop.
        fieldArray.remove(pk);

        for (Map.Entry<String, Object> entry : new LinkedHashMap<String, Object>(vars).entrySet()) {
            final String key = entry.getKey();
            if (!fieldArray.contains(key)) {
                vars.remove(key);
            }
        }

        // A listed ts field is overwritten with the current time as formatted by _ts2Date, which
        // is empty text in this base class.
        if (fieldArray.contains("ts")) {
            vars.put("ts", this._ts2Date(Functions.time()));
        }

        // Nothing listed is left to write: this throws rather than issue an update with an empty
        // set clause.
        if (vars==null || vars.size()==0) {
            throw new TelbeToException("update object failed for"
                +Functions.serialize(obj), null);
        }

        // The update is limited to the row whose pk column equals the object's pk value.
        LinkedHashMap<String, Object> where = new LinkedHashMap<String, Object>();
        where.put(pk, pkValue);

        if (table==null)
            return false;

        return this.updateData(table, vars, where);
    }

    LinkedHashMap<String, Object> getSQL(String sql)
        throws TelbeToException, ConnectionLostException {

        if (Functions.isEmpty(sql))
            return new LinkedHashMap<String, Object>();

        LinkedHashMap<String, Object> output = null;

        TelbeTo.checkPoint("Asked for sql", 4);

        // Lookup order is the static queryCache, then the thread's Cache unless TelbeTo asks for a
        // flush, then the database.
        String key = Functions.md5(sql+"/"+this.name);
        if (queryCache!=null && queryCache.containsKey(key)) {
            output = (LinkedHashMap<String, Object>)queryCache.get(key);
            TelbeTo.checkPoint("Served sql from querycache from this.name", 4);
            if (output!=null)
                return output;
        }

        if (output==null && cache.cache_ok() && !TelbeTo.getFlush()) {
            output = (LinkedHashMap<String, Object>)cache.cache_get(key);
        }
        
        if (output==null) {
            
            output = new LinkedHashMap<String, Object>();
            // A failed query returns null and caches nothing; an empty result is cached like any
            // other.
            LinkedHashMap<String, Object> result = this.query(sql);
            if (result==null) {
                return null;
            }
            
            ArrayList<String> rowKeys = Functions.array_keys_string(result);
            for(String rowKey : rowKeys) {
                if (rowKey==null)
                    continue;
                LinkedHashMap<String, Object> row = (LinkedHashMap<String, Object>)result.get(rowKey);
                
                // Rows are copied into a new map under their original keys, stopping at the first
                // null row.
                if(row==null) break;
                
                output.put(rowKey, row);
            }

            if (this.cache!=null) {
                // Stored in the thread's Cache for 600 seconds.
                this.cache.cache_set(key, output, 600);
            }

        } else {
            TelbeTo.checkPoint("Served sql from memcache");
        }

        // Runs for results served by the Cache as well as fresh ones; a 4999-row result enters
        // queryCache and a 5000-row one does not.
        if (output.size()<5000 && useQueryCache) {
            queryCache.put(key, output);
        }

        return output;
    }

    boolean bulkInsert(String table, ArrayList<Object> values)
        throws TelbeToException, ConnectionLostException {

        if (Functions.isEmpty(table))
            return false;

        if (values==null)
            return false;

        table = this.idd(table);

        ArrayList<String> valueStrings = new ArrayList<String>();

        @SuppressWarnings("unchecked")
        LinkedHashMap<String, Object> first = (LinkedHashMap<String, Object>)values.get(0);

        ArrayList<String> fields = Functions.array_keys_string(first);

        String fieldString = this.idd(fields);

        for (int i = 0; i < values.size(); i++) {
            LinkedHashMap<String, Object> array = (LinkedHashMap<String, Object>)values.get(i);
            // Each row becomes a parenthesised comma list of qd-quoted values, and _bulk_insert
            // receives the quoted table, the field list and these groups; the base _bulk_insert
            // returns false.
            valueStrings.add("("+this.qd(Functions.array_values(array))+")");
        }

        return this._bulk_insert(table, fieldString, valueStrings);
    }

    boolean bulkInsert(String table, ArrayList<String> fields, ArrayList<ArrayList<String>> values)
        throws TelbeToException, ConnectionLostException {

        if (Functions.isEmpty(table))
            return false;

        if (fields==null)
            return false;

        if (values==null)
            return false;

        table = this.idd(table);

        ArrayList<String> valueStrings = new ArrayList<String>();

        String fieldString = this.idd(fields);

        for (int i = 0; i < values.size(); i++) {
            ArrayList<String> array = values.get(i);
            // qd rewrites each inner list's elements with their quoted forms, so afterwards values
            // holds quoted text, x turning into "x" with its quote marks under the base delimiter.
            valueStrings.add("("+this.qd(array)+")");
        }

        return this._bulk_insert(table, fieldString, valueStrings);
    }

    String tableClauseFromArray(String table) {
        return this.idd(table);
    }

    String tableClauseFromArray(LinkedHashMap<String, Object> table) {

        if (table==null)
            return "";

        // Join spec: tables, or table when tables is absent, holds the members; op compares the on
        // pairs (default =) and joinop joins the members (default inner join).
        LinkedHashMap<String, Object> tables = Functions.gvHashSO(table, "tables");
        if (tables.size()==0) {
            tables = Functions.gvHashSO(table, "table");
        }

        if (tables.size()==0)
            return "";

        String op = Functions.gvString(table, "op", "=");
        String joinOp = Functions.gvString(table, "joinop", "inner join");
        LinkedHashMap<String, Object> on = Functions.gvHashSO(table, "on");
        ArrayList<String> onArray = new ArrayList<String>();

        ArrayList<String> sql = new ArrayList<String>();
        ArrayList<String> joinTables = new ArrayList<String>();

        for(Map.Entry<String, Object> entry : tables.entrySet()) {
        
            Object tableObj = entry.getValue();

            // A string member is a quoted table name; a map member maps each alias to a nested
            // spec rendered recursively in parentheses followed by as and the alias. Other member
            // types are skipped.
            if (tableObj instanceof String) {
                joinTables.add(this.idd((String)tableObj));
            } else if (tableObj instanceof LinkedHashMap<?, ?>) {
                
                Map<String, Object> aliasedTables = (Map<String, Object>)tableObj;
                
                for(Map.Entry<String, Object> aliasEntry : aliasedTables.entrySet()) {
                
                    String asTable = aliasEntry.getKey();
                    // A null alias stops the alias loop for this member.
                    if (asTable==null)
                        break;

                    LinkedHashMap<String, Object> array = (LinkedHashMap<String, Object>)aliasEntry.getValue();

                    asTable = this.idd(asTable);

                    joinTables.add("( "+this.tableClauseFromArray(array)+" ) as "+asTable);
                }
            }
        }

        sql.add(Functions.implode(" "+joinOp+" ", joinTables));

        // Each on entry pairs two columns compared with op, joined with AND. {tables: {0: a, 1:
        // b}, on: {a.id: b.aid}} gives a inner join b on a.id = b.aid, with each name part wrapped
        // in the engine's identifier delimiter.
        for(Map.Entry<String, Object> entry : on.entrySet()) {
        
            String field1 = entry.getKey();
            String field2 = (String)entry.getValue();

            field1 = this.idd(field1);
            field2 = this.idd(field2);

            onArray.add(field1+" "+op+" "+field2);
        }

        if (onArray.size()>0) {
            sql.add("on "+Functions.implode(" AND ", onArray));
        }

        return Functions.implode(" ", sql);

    }

    String whereClauseFromArray(String where) {
        return this.whereClauseFromArray(where, false);
    }

    String whereClauseFromArray(String where, boolean suppressWhere) {

        if (Functions.isEmpty(where))
            return "";

        // Raw where text is used after token expansion only, so it must already carry the where
        // keyword; suppressWhere removes every occurrence of lowercase where followed by a space,
        // not just the leading one.
        String result = this.fix_delimiters(where);

        if (suppressWhere==true) {
            result = result.replace("where ", "");
        }

        return result;
    }

    String whereClauseFromArray(LinkedHashMap<String, Object> where)
        throws TelbeToException, ConnectionLostException {
        return this.whereClauseFromArray(where, false);
    }

    String whereClauseFromArray(LinkedHashMap<String, Object> where, boolean suppressWhere)
        throws TelbeToException, ConnectionLostException {

        if (where==null)
            return "";

        String op = "";
        String whereString = "";

        // An empty map gives empty text, which deleteData and updateData treat as no condition.
        if (where.size()==0)
            return "";

        ArrayList<String> whereClause = new ArrayList<String>();

        // The op entry picks the joiner between conditions, AND by default, and is removed from
        // the caller's map so it is not read as a column.
        String joinOp = Functions.gvString(where, "op", "AND");
        where.remove("op");

        LinkedHashMap<String, Object> valueHM = null;
        String valueStr = "";

        Map<String, Object> tmpMap =  null;

        for(Map.Entry<String, Object> entry : where.entrySet()) {
        
            String key = entry.getKey();

            if (key == null) {
                Functions.trigger_error("Null Key in where clause");
                return null;
            }

            Object valueObj = entry.getValue();

            // Each entry starts with the equals operator; a map value may replace it with its own
            // op.
            op = " = ";

            // where => array('where'=>'cast(ID as int) <> 0')
            if (Functions.is_integer(key)) {
                // A numeric key needs a map value whose field entry names the column; other values
                // under numeric keys are skipped.
                if (!(valueObj instanceof LinkedHashMap<?, ?>)) {
                    continue;
                }
                key = Functions.gvString((LinkedHashMap<String, Object>)valueObj, "field");
            }

            key = this.idd(key);

            if (valueObj instanceof LinkedHashMap<?, ?>) {
                valueHM = (LinkedHashMap<String, Object>)valueObj;
                // A map value must carry op or value; one with neither raises an error and the
                // whole clause becomes null.
                if (!valueHM.containsKey("op") && !valueHM.containsKey("value")) {
                    Functions.trigger_error("Misformed something in where clause", null);
                    return null;
                } else {
                    op = Functions.gvString(valueHM, "op", op);
                    valueObj = valueHM.get("value");
                }
            }

            // Lists and maps become valueHM for in lists and nested groups, null becomes the bare
            // word null, and anything else its text.
            if (valueObj instanceof LinkedHashMap<?, ?>) {
                valueHM  = (LinkedHashMap<String, Object>)valueObj;
            } else if (valueObj instanceof ArrayList<?>) {
                valueHM = Functions.arr2hm((ArrayList<?>)valueObj);
            } else if (valueObj==null) {
                valueStr = "null";
            } else {
                valueStr = String.valueOf(valueObj);
            }

            if (op.equals("in") || op.equals("not in")) {

                boolean noNestedArrays = true;

                Object tmpObject = null;

                String inItems = "";

                // A one-element list uses that element as the value.
                if (valueHM!=null && valueHM.size()==1) {
                    valueObj = Functions.array_shift(valueHM);
                } else if (valueHM!=null && valueHM.size()==0) {
                    // empty list: "in" matches nothing, "not in" matches everything
                    if (op.equals("in")) {
                        key = "false";
                    } else {
                        key = "true";
                    }
                    op = "";
                    valueObj = "";
                } else {

                    // With two or more elements every element must be scalar; a nested array or
                    // map sets this.error and gives null.
                    tmpMap = valueHM;
                    for(Map.Entry<String, Object> tmpEntry : tmpMap.entrySet()) {
                        tmpObject = tmpEntry.getValue();

                        if (Functions.is_array(tmpObject)) {
                            noNestedArrays = false;
                        }
                    }

                    if (noNestedArrays==false) {
                        this.error = "Malformed in clause "+Functions.serialize(where);
                        return null;
                    }
                }

                // Items are quoted by qd: {ID: {op: in, value: [4, 7]}} with string items reads ID
                // in ("4","7") under the base delimiters. The empty-list case arrives with
                // valueObj empty, so valueStr stays empty and the condition trims to the bare
                // word.
                if (Functions.isEmpty(valueObj)==false) {
                    inItems = this.qd(valueObj);
                    valueStr = "("+inItems+")";
                } else {
                    valueStr = "";
                }

            } else if (op.equals("where")) {
                // A where op nests a group: the value map is rendered without the where keyword,
                // joined by its own op entry, and parenthesised with the key dropped.
                key = "";
                op = "";
                valueStr = "("+Functions.nn(this.whereClauseFromArray(valueHM, true))+")";
            } else if (op.equals("expression")) {
                key = "";
                op = "";
                valueStr = "("+this.fix_delimiters(valueStr)+")";
            } else {
                // NOW() and NULL in any letter case pass through unquoted; every other value is
                // quoted by qd.
                String vs = valueStr.toUpperCase();
                if (vs.equals("NOW()") || vs.equals("NULL")) {

                } else {
                    valueStr = this.qd(valueStr);
                }
            }

            // {name: bob, op: OR, age: {op: >, value: 3}} gives where name = "bob" OR age > "3"
            // apart from spacing, under the base delimiters.
            whereClause.add(Functions.trim(key+" "+op+" "+valueStr));
        }

        whereString = Functions.implode(" "+joinOp+" ", whereClause);

        if (suppressWhere==false) {
            whereString = "where "+whereString;
        }

        return whereString;

    }

    int dcount(String table, String field, LinkedHashMap<String, Object> where)
        throws TelbeToException, ConnectionLostException {

        if (Functions.isEmpty(table))
            return 0;

        if (Functions.isEmpty(field))
            return 0;

        if (where==null)
            where = new LinkedHashMap<String, Object>();

        field = this.idd(field);

        String whereString = this.whereClauseFromArray(where);
        table = this.idd(table);
        // The alias is cnt, which _dcount reads back by that name; table t, field ID and no where
        // run select count(ID) as cnt from t under the base delimiters.
        String alias = this.idd("cnt");

        return this._dcount(table, field, alias, whereString);
    }

    /**
     * Runs select count(field) as alias and reads the "cnt" column back, so the alias must come
     * out as cnt. A failed query gives 0; a query that returns no row throws TelbeToException.
     */
    int _dcount(String table, String field, String alias, String where)
        throws TelbeToException, ConnectionLostException {

        if (table==null)
            return 0;

        if (field==null)
            return 0;

        if (alias==null)
            alias = "";

        if (where==null)
            where = "";

        String sqlString = "select count("+field+") as "+alias+" from "+table+" "+where;

        LinkedHashMap<String, Object> result = this.query(sqlString);

        if (result==null)
            return 0;

        if (result.size()==0)
            throw new TelbeToException("Failure to get dcount with SQL "
                + sqlString, null);

        // Only the first row is read; an absent cnt column counts as 0.
        LinkedHashMap<String, Object> tmp = (LinkedHashMap<String, Object>)Functions.array_shift(result);

        if(tmp==null) return 0;
        
        return Integer.valueOf(Functions.gvString(tmp, "cnt", "0"));
    }

    int dcount(LinkedHashMap<String, Object> table, String field, 
            LinkedHashMap<String, Object> where)
        throws TelbeToException, ConnectionLostException {

        if (table==null)
            return 0;

        if (field==null)
            return 0;

        if (where==null)
            where = new LinkedHashMap<String, Object>();

        // Same as the string version, with the table taken from a join spec.
        String tableString = this.tableClauseFromArray(table);
        field = this.idd(field);
        String whereString = this.whereClauseFromArray(where);
        String alias = this.idd("cnt");

        return this._dcount(tableString, field, alias, whereString);
    }
    
    ArrayList<String> dlookup(String fieldToReturn, LinkedHashMap<String, Object> table, 
                LinkedHashMap<String, Object> where)
            throws TelbeToException, ConnectionLostException {

            if (table==null)
                return new ArrayList<String>();

            // The join spec is rendered to text and handed to the string overload.
            String tableString = this.tableClauseFromArray(table);
            return this.dlookup(fieldToReturn, tableString, where);
    }

    ArrayList<String> dlookup(String fieldToReturn, String table, LinkedHashMap<String, Object> where)
        throws TelbeToException, ConnectionLostException {

        ArrayList<String> output = new ArrayList<String>();

        if (Functions.isEmpty(table))
            return output;

        // A failed query throws TelbeToException, and no row gives null instead of an empty list.
        String whereClause = this.whereClauseFromArray(where);
        table = this.idd(table);
        String field = this.idd(fieldToReturn);

        String sqlStr = "select "+field+" from "+table+" "+whereClause;
        LinkedHashMap<String, Object> values = this.query(sqlStr);

        if (values==null)
            throw new TelbeToException("Null values from sqlStr", null);

        int numRows = values.size();

        if (numRows==0) {
            return null;
        }

        LinkedHashMap<String, Object> value = null;
        // One row and many rows give the same kind of list; the one-row case reads the row
        // directly.
        if (numRows!=1) {

            ArrayList<String> arrayKeys = Functions.array_keys_string(values);
            for(String arrayKey : arrayKeys) {
                if (arrayKey==null)
                    continue;

                value = (LinkedHashMap<String, Object>)values.get(arrayKey);

                if (value!=null) {
                    // Values are read by the raw fieldToReturn name and cast to String; a row
                    // without that column adds null.
                    output.add((String)value.get(fieldToReturn));
                }

            }

            return output;
        } else {
            value = (LinkedHashMap<String, Object>)Functions.array_shift(values);
            output.add((String)value.get(fieldToReturn));
            return output;
        }
    }

    String setClauseFromArray(LinkedHashMap<String, Object> set) {
        return this.setClauseFromArray(set, false);
    }

    String setClauseFromArray(LinkedHashMap<String, Object> set, boolean suppressSet) {

        if (set==null)
            return "";

        ArrayList<String> setArray = new ArrayList<String>();

        for(Map.Entry<String, Object> entry : set.entrySet()) {                

            String key = entry.getKey();
            Object value = entry.getValue();
            String valueStr;

            // Arrays and objects are serialized and quoted as text; other values, null included,
            // go through qd, which turns null into the engine's null literal.
            if (Functions.is_array(value) || Functions.is_object(value)) {
                value = valueStr = Functions.serialize(value);
            } else {
                valueStr = Functions.nn(value);
            }

            // An expression entry is copied raw after token expansion, so {name: x, expression:
            // hits = hits + 1} gives set name = "x",hits = hits + 1 under the base delimiters.
            if (key.equals("expression")) {
                setArray.add(this.fix_delimiters(valueStr));
            } else {
                key = this.idd(key);
                value = this.qd(value);
                setArray.add(key+" = "+value);
            }
        }

        String returnStr = "";

        if (suppressSet==false) {
            returnStr = "set ";
        }

        return returnStr+Functions.implode(",", setArray);
    }

    String orderByFromArray(String orderBy) {
        // The string form is returned after token expansion only, with no order by prefix added.
        return this.fix_delimiters(orderBy);
    }

    String orderByFromArray(LinkedHashMap<String, Object> orderBy) {

        if (orderBy.size()==0)
            return "";

        ArrayList<String> orderClause = new ArrayList<String>();

        for(Map.Entry<String, Object> entry : orderBy.entrySet()) {
        
            String key = entry.getKey();
            Object valueObj = entry.getValue();

            // Non-String values are skipped. A numeric key makes the value a column sorted ASC,
            // expression copies its value raw, and a direction other than ASC or DESC is blanked:
            // {0: name, age: desc, x: up} gives order by name ASC,age desc,x with a space after x.
            if (!(valueObj instanceof String)) continue;

            String value = (String)valueObj;

            if (Functions.is_numeric(key)) {
                key = value;
                value = "ASC";
            }
            if (key.equals("expression")) {
                orderClause.add(value);
            } else {
                key = this.idd(key);
                if (!Functions.isEmpty(value)) {
                    if (!value.toUpperCase().equals("ASC") && !value.toUpperCase().equals("DESC")) {
                        value = "";
                    }
                }
                orderClause.add(key+" "+value);
            }
        }

        return "order by "+Functions.implode(",", orderClause);
    }

    long commitObject(Object object)
        throws TelbeToException, ConnectionLostException {
        return this.commitObject(object, false);
    }

    /**
     * Saves an object through its fieldList, tablename and pk properties. Returns -1 when the
     * object or its fieldList is missing. Each listed property is written as its text, an array or
     * object serialized; null properties are left out.
     */
    long commitObject(Object object, boolean delayed)
        throws TelbeToException, ConnectionLostException {
        if(object==null) {
            return -1;
        }

        LinkedHashMap<String, Object> vars = Functions.get_object_vars(object);

        if (!vars.containsKey("fieldList")) {
            return -1;
        }

        ArrayList<String> fieldArray = (ArrayList<String>)vars.get("fieldList");

        if (fieldArray==null)
            return -1;

        LinkedHashMap<String, Object> result = new LinkedHashMap<String, Object>();
        ArrayList<Object> data = new ArrayList<Object>();

        for(String property : fieldArray) {

            if (property==null)
                continue;

            Object use = vars.get(property);
            String useStr;
            if (Functions.is_object(use) || Functions.is_array(use)) {
                useStr = Functions.serialize(use);
            } else {
                useStr = (use==null) ? null : String.valueOf(use);
            }

            // A ts field or a value of NOW() becomes the {NOW} token, which qd_doValue later
            // writes unquoted as the current-time expression.
            if (property.equals("ts") || "NOW()".equals(useStr)) {
                useStr = "{NOW}";
            }

            result.put(property, useStr);
        }

        data.add(result);

        String tablename = (String)vars.get("tablename");
        String pk = (String)vars.get("pk");

        // Inserted with preserveIDs false, so the pk column is dropped and the database assigns
        // the key; the result is the new insert id, or 0 when delayed.
        return this.commitData(data, tablename, false, pk, delayed);
    }

    long commitData(ArrayList<Object> data, String table, boolean preserveIDs, String pkid)
        throws TelbeToException, ConnectionLostException {
        return this.commitData(data, table, preserveIDs, pkid, false);
    }

    long commitData(ArrayList<Object> data, String table)
        throws TelbeToException, ConnectionLostException {
        return this.commitData(data, table, false, "ID", false);
    }

    long commitData(ArrayList<Object> data, String table, boolean preserveIDs, String pkid,
        boolean delayedBool)
        throws TelbeToException, ConnectionLostException {

        String delayed = "";
        if (data==null)
            return -1;

        if (data.size()==0)
            return -1;

        // delayedBool places the engine's delayed keyword between insert and into.
        if (delayedBool) {
            delayed = this._delayed_string();
        }

        table = this.idd(table);

        boolean result;
        for(Object row : data) {
            // A row given as text is passed through Functions.ungz; anything that is not a map
            // then makes the call return -1, leaving rows already inserted in place.
            if (row instanceof String) {
                row = Functions.ungz(row.toString());
            }

            if (!(row instanceof LinkedHashMap<?, ?>)) {
                return -1;
            }

            @SuppressWarnings("unchecked")
            LinkedHashMap<String, Object> rowHM = (LinkedHashMap<String, Object>)row;

            ArrayList<String> fieldList = Functions.array_keys_string(rowHM);

            // Without preserveIDs the pkid column is removed so the database assigns it.
            if (!preserveIDs) {
                fieldList.remove(pkid);
            }

            ArrayList<Object> values = new ArrayList<Object>();

            for (int i = 0; i < fieldList.size(); i++) {

                String field = fieldList.get(i);
                // Values must be String or null; the cast rejects other types with
                // ClassCastException.
                String value = (String)rowHM.get(field);

                if (value==null) {
                    // do not set fields with null as the value
                    fieldList.remove(i);
                    // Stepping i back keeps the index on the element that moved into the removed
                    // slot. Row {ID: 5, name: a, note: null} with preserveIDs false inserts only
                    // name.
                    i--;
                } else {
                    value = this.qd(value);
                    values.add(value);
                }
            }

            String fieldListStr = this.idd(fieldList);
            // Each row is its own insert statement; the first failure returns -1 and ends the
            // loop.
            String sqlStr = "insert "+delayed+" into "+table+"("+fieldListStr+") VALUES ("
                + Functions.implode(",", values)+")";

            result = this.queryBool(sqlStr);
            if (!result)
                return -1;
        }

        // Delayed inserts return 0 rather than an id; otherwise the id from the last row inserted
        // is returned.
        if (delayedBool) {
            return 0;
        }
        return this.insert_id();
    }

    boolean tableExists(String tablename)
        throws TelbeToException, ConnectionLostException {

        // The name is escaped and wrapped in backticks directly; the table counts as present when
        // the statement returns at least one row, and a failed query counts as absent.
        LinkedHashMap<String, Object> result = this.query("SHOW CREATE TABLE `"+this.escape_string(tablename)+"`");

        if (result==null)
            return false;

        if (result.size()==0)
            return false;

        return true;
    }

    boolean updateData(String table, LinkedHashMap<String, Object> data, LinkedHashMap<String, Object> where)
        throws TelbeToException, ConnectionLostException {
        return this.updateData(table, data, where, "update");
    }

    boolean updateData(String table, LinkedHashMap<String, Object> data,
        LinkedHashMap<String, Object> where, String sqlOp)
        throws TelbeToException, ConnectionLostException {

        this.error = "";

        table = this.idd(table);
        String whereString = this.whereClauseFromArray(where);
        String setString = this.setClauseFromArray(data);

        String sqlStr;

        // An empty set clause or an empty where clause returns false without SQL, as does an error
        // left by the builders.
        if (Functions.isEmpty(setString))
            return false;

        if (Functions.isEmpty(whereString))
            return false;

        if (!Functions.isEmpty(this.error))
            return false;

        sqlStr = sqlOp+" "+table+" "+setString+" "+whereString;

        return this.queryBool(sqlStr);
    }

    String fieldListFromArray(String fieldList) {
        // A text field list is used exactly as given.
        return fieldList;
    }

    String fieldListFromArray(LinkedHashMap<String, Object> fieldList) {

        ArrayList<String> output = new ArrayList<String>();
        String[] noQuoteChars = {
            "*", "(" };

        for(Map.Entry<String, Object> entry : fieldList.entrySet()) {
        
            Object field = entry.getValue();
            String fieldName;
            String as = "";

            // Each value is a column name, or a map with field and an optional as.
            if (Functions.is_array(field)) {
                LinkedHashMap<String, Object> tmp = (LinkedHashMap<String, Object>)field;
                fieldName = (String)tmp.get("field");
                as = (String)tmp.get("as");
            } else {
                fieldName = (String)field;
            }

            boolean quoteField = true;
            boolean quoteAs = true;
            // A name or alias containing * or ( is left unquoted so expressions survive: {0: id,
            // 1: {field: count(*), as: n}} gives id,count(*) as n, with id and n passed through
            // idd.
            for(String charStr : noQuoteChars) {
                if (Functions.strpos(fieldName, charStr)>-1) {
                    quoteField = false;
                }

                if (Functions.strpos(as, charStr)>-1) {
                    quoteAs = false;
                }
            }

            if (quoteField) {
                fieldName = this.idd(fieldName);
            }

            if (quoteAs && !Functions.isEmpty(as)) {
                as = this.idd(as);
            }

            if (!Functions.isEmpty(as)) {
                output.add(fieldName+" as "+as);
            } else {
                output.add(fieldName);
            }
        }

        return Functions.implode(",", output);
    }

    LinkedHashMap<String, Object> simpleFetch(Object table,
        LinkedHashMap<String, Object> fieldList,
        LinkedHashMap<String, Object> where,
        LinkedHashMap<String, Object> orderBy,
        LinkedHashMap<String, Object> limitClause, String keyField)
        throws TelbeToException, ConnectionLostException {

        return this.simpleFetch(table, fieldList, where, orderBy, limitClause, keyField, "select");
    }
    
    LinkedHashMap<String, Object> simpleFetch(Object table,
        LinkedHashMap<String, Object> fieldList,
        LinkedHashMap<String, Object> where,
        LinkedHashMap<String, Object> orderBy,
        LinkedHashMap<String, Object> limitClause)
        throws TelbeToException, ConnectionLostException {

        return this.simpleFetch(table, fieldList, where, orderBy, limitClause, "", "select");
    }
    
    LinkedHashMap<String, Object> simpleFetch(Object table,
        LinkedHashMap<String, Object> fieldList,
        LinkedHashMap<String, Object> where,
        LinkedHashMap<String, Object> orderBy)
        throws TelbeToException, ConnectionLostException {

        return this.simpleFetch(table, fieldList, where, orderBy, emptyHash, "", "select");
    }
    
    LinkedHashMap<String, Object> simpleFetch(Object table,
        LinkedHashMap<String, Object> fieldList,
        LinkedHashMap<String, Object> where)
        throws TelbeToException, ConnectionLostException {

        return this.simpleFetch(table, fieldList, where, emptyHash, emptyHash, "", "select");
    }

    LinkedHashMap<String, Object> simpleFetch(Object table,
        LinkedHashMap<String, Object> fieldList)
        throws TelbeToException, ConnectionLostException {

        return this.simpleFetch(table, fieldList, emptyHash, emptyHash, emptyHash, "", "select");
    }

    LinkedHashMap<String, Object> simpleFetch(Object tableObj,
        LinkedHashMap<String, Object> fieldList,
        LinkedHashMap<String, Object> where,
        LinkedHashMap<String, Object> orderBy,
        LinkedHashMap<String, Object> limitClause, String keyField, String sqlOp)
        throws TelbeToException, ConnectionLostException {

        // A null table gives null; a map is rendered as a join spec, anything else is cast to
        // String and quoted.
        if(tableObj==null) return null;
        
        this.error = "";

        String whereString = "";
        String orderString = "";
        String limitString = "";
        String tableString = "";

        if(tableObj instanceof LinkedHashMap<?,?>) {
            tableString = this.tableClauseFromArray((LinkedHashMap<String, Object>)tableObj);
        } else {
            tableString = this.idd((String)tableObj);
        }

        // Empty table text gives null with no error recorded.
        if (Functions.isEmpty(tableString))
            return null;
        
        
        String fieldListString = this.fieldListFromArray(fieldList);
        
        // An empty field list records Field List Error and returns null.
        if (Functions.isEmpty(fieldListString)) {
            this.error = "Field List Error";
            return null;
        }
           
        // A null where renders as empty text, so every row is selected.
        whereString = this.whereClauseFromArray(where);
        
        if (orderBy!=null && orderBy.size()>0) {
            orderString = this.orderByFromArray(orderBy);
        }

        if (limitClause!=null && limitClause.size()>0) {
            limitString = this._limit_string(limitClause);
        }

        // An error recorded by the builders above suppresses the query, and null comes back.
        if (Functions.isEmpty(this.error)) {
            String sql = sqlOp+" "+fieldListString+" from "+tableString+" "+whereString+" "
                + orderString+" "+limitString;

            // Exceptions other than the two declared ones are wrapped in TelbeToException.
            try {
                // keyField is handed to _query together with the SQL.
                return this.query(sql, keyField);
            } catch(TelbeToException de) {
                throw de;
            } catch(ConnectionLostException ce) {
                throw ce;
            } catch(Exception e) {
                throw new TelbeToException("Misc Query problem", e);
            }
        }

        return null;
    }

    long insertData(Object table, LinkedHashMap<String, Object> array, long id, boolean delayed)
        throws TelbeToException, ConnectionLostException {
        
    
        return this.insertData(table, array, id, delayed, "insert");
    }

    long insertData(Object table, LinkedHashMap<String, Object> array, long id)
        throws TelbeToException, ConnectionLostException {
        return this.insertData(table, array, id, false, "insert");
    }

    long insertData(Object table, LinkedHashMap<String, Object> array)
        throws TelbeToException, ConnectionLostException {
        return this.insertData(table, array, 0, false, "insert");
    }

    /**
     * Inserts one row, or with a nonzero id writes the row whose ID column equals id. Values that
     * are not null, String, Integer, Long, Float, Double or Boolean are serialized. Returns the new
     * insert id, id itself after an update, or -1 on failure.
     */
    @SuppressWarnings("unchecked")
    long insertData(Object tableObj, LinkedHashMap<String, Object> array, long id, 
            boolean delayed,String sqlOp)
        throws TelbeToException, ConnectionLostException {

        this.error = "";
        
        String table;
        
        if (tableObj instanceof LinkedHashMap<?,?>) {
            // A join spec is rendered to text first; the name or rendered join is then lowercased.
            table = this.tableClauseFromArray((LinkedHashMap<String, Object>)tableObj);
        } else {
            table = (String)tableObj;
        }
        
        
        table = table.toLowerCase();
        
        ArrayList<String> clause;
        boolean result;
        String sqlStr;

        // delayed appends the engine keyword to the operation, giving insert delayed with the base
        // _delayed_string.
        if (delayed) {
            sqlOp = sqlOp+" "+this._delayed_string();
        }

        String fields = this.idd(Functions.array_keys(array));
        ArrayList<Object> values = Functions.array_values(array);
        ArrayList<String> newValues = new ArrayList<String>();

        // Values become text: null turns into null, a Boolean into 1 or 0 through
        // Functions.to_boolean of its text, Integer, Long, Float and Double into their
        // String.valueOf text, anything else Functions.serialize. The null text later reaches
        // qd_doValue, which writes it unquoted as SQL null.
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            boolean serialize = true;

            if (value==null || value instanceof String) {
                serialize = false;
            } else if (value instanceof Integer) {
                serialize = false;
            } else if (value instanceof Long) {
                serialize = false;
            } else if (value instanceof Float) {
                serialize = false;
            } else if (value instanceof Double) {
                serialize = false;
            } else if (value instanceof Boolean) {
                boolean valueBool = Functions.to_boolean(value.toString());
                if (valueBool) {
                    value = "1";
                } else {
                    value = "0";
                }
                serialize = false;
            }

            if (serialize==true) {
                newValues.add(Functions.serialize(value));
            } else {
                newValues.add(String.valueOf(value));
            }
        }

        // The whole value list is quoted in one qd call, giving the comma-joined literal list.
        String valueString = this.qd(newValues);

        if (!Functions.isEmpty(this.error))
            return -1;

        // New row: the table is wrapped in {idd} tokens that fix_delimiters expands when the
        // statement runs. insertData(Users, {name: a, active: true}) gives insert into users
        // (name,active) VALUES ("a","1") under the base delimiters and returns insert_id.
        if (id==0) {
            sqlStr = sqlOp+" into {idd}"+table+"{idd} ("+fields+") VALUES ("+valueString+")";
            result = this.queryBool(sqlStr);
            if (!result)
                return -1;

            return this.insert_id();
        } else {
            
            // A nonzero id looks for a row with that ID: none found inserts the row without adding
            // the ID column, one found updates every given column of that row and returns id.
            LinkedHashMap<String, Object> rs = query("select ID from "+table+" where ID="+String.valueOf(id));
            
            if (rs.size()==0) {
                sqlStr = sqlOp+" into "+table+"("+fields+") VALUES ("+valueString+")";
                result = this.queryBool(sqlStr);
                if (!result) {
                    return -1;
                } else {
                    return this.insert_id();
                }
            } else {
                clause = new ArrayList<String>();
                
                for(Map.Entry<String, Object> entry : array.entrySet()) {
                
                    String key = entry.getKey();
                    // The update path quotes each original value with qd rather than the converted
                    // list built above.
                    String value = this.qd(entry.getValue());
                    clause.add(this.idd(key)+"="+value);
                }

                String clauseStr = Functions.implode(",", clause);
                sqlStr = "update "+table+" set "+clauseStr+" where ID="+String.valueOf(id);
                result = this.queryBool(sqlStr);
                if (result) {
                    return id;
                } else {
                    return -1;
                }
            }
        }
    }

    LinkedHashMap<String, Object> fillArrayFromSQL(String sql)
        throws TelbeToException, ConnectionLostException {
        return this.fillArrayFromSQL(sql, "ID", false, false);
    }

    LinkedHashMap<String, Object> fillArrayFromSQL(String sql, String keyColumn)
        throws TelbeToException, ConnectionLostException {
        return this.fillArrayFromSQL(sql, keyColumn, false, false);
    }

    LinkedHashMap<String, Object> fillArrayFromSQL(String sql, String keyColumn,
        boolean cleanKeys)
        throws TelbeToException, ConnectionLostException {
        return this.fillArrayFromSQL(sql, keyColumn, cleanKeys, false);
    }

    LinkedHashMap<String, Object> fillArrayFromSQL(String sql, String keyColumn,
        boolean cleanKeys, boolean arrayOfArrays)
        throws TelbeToException, ConnectionLostException {
        
        LinkedHashMap<String, Object> result = new LinkedHashMap<String, Object>();

        LinkedHashMap<String, Object> rs;
        
        String keyColumn2 = "";
        // keyColumn may name two columns separated by a comma: the first groups rows, the second
        // keys rows within a group; further parts are ignored.
        if (Functions.strpos(keyColumn, ",")>-1) {
            ArrayList<String> keyTmp = Functions.explode(",", keyColumn);
            keyColumn = keyTmp.get(0);
            keyColumn2 = keyTmp.get(1);
        }
        
        rs = this.query(sql);
        
        if (rs==null)
            return null;
        
        ArrayList<String> keys = Functions.array_keys_string(rs);
        
        Object tmpObj = null;
        String key = "";

        LinkedHashMap<String, Object> row = null;
        LinkedHashMap<String, Object> valueHM = null;
        Object value = null;

        for(String rowKey : keys) {

            if (rowKey==null)
                continue;

            row = (LinkedHashMap<String, Object>)rs.get(rowKey);
            if (row==null)
                break;

            // Any row lacking a keyColumn value makes the method return the raw query result,
            // dropping the keyed map built so far.
            tmpObj = row.get(keyColumn);

            if (tmpObj==null)
                return rs;

            // cleanKeys removes spaces and lowercases the key, so New York and newyork share one
            // entry.
            if (cleanKeys) {
                key = Functions.str_replace(" ", "", tmpObj.toString());
                key = key.toLowerCase();
            } else {
                key = row.get(keyColumn).toString();
            }

            /**
             * Does not merge anything below top level
             */

            if (!result.containsKey(key)) {
                // Without arrayOfArrays the first row for a key is stored directly; with it every
                // key holds a wrapper map keyed by keyColumn2's value or by position.
                if (!arrayOfArrays) {
                    result.put(key, row);
                } else {
                    LinkedHashMap<String, Object> tmp = new LinkedHashMap<String, Object>();

                    if (!Functions.isEmpty(keyColumn2)) {
                        tmp.put(row.get(keyColumn2).toString(), row);
                    } else {
                        tmp.put(String.valueOf(tmp.size()), row);
                    }
                    
                    result.put(key, tmp);
                }
            } else {
                value = result.get(key);
                // Without arrayOfArrays the key holds its first row, which has keyColumn, until a
                // second row wraps both.
                if (arrayOfArrays || !((LinkedHashMap<String, Object>)value).containsKey(keyColumn)) {
                    valueHM = (LinkedHashMap<String, Object>)value;

                    if (!Functions.isEmpty(keyColumn2)) {
                        valueHM.put(row.get(keyColumn2).toString(), row);
                    } else {
                        valueHM.put(String.valueOf(valueHM.size()), row);
                    }
                } else {
                    // The second row for a key wraps the stored row and the new one. Rows (ID 1,
                    // a), (ID 1, b), (ID 2, c) keyed by ID give {1: {0: row a, 1: row b}, 2: row
                    // c}.
                    LinkedHashMap<String, Object> tmp = new LinkedHashMap<String, Object>();
                    if (!Functions.isEmpty(keyColumn2)) {
                        String kc2 = (String)((LinkedHashMap<String, Object>)value).get(keyColumn2);
                        tmp.put(kc2, value);
                        tmp.put(row.get(keyColumn2).toString(), row);
                    } else {
                        tmp.put(String.valueOf(tmp.size()), value);
                        tmp.put(String.valueOf(tmp.size()), row);
                    }

                    result.put(key, tmp);
                }
            }
        }

        return result;
    }

    String idd(String identifier) {
        // * is returned as is; any other name goes through the list form.
        if(identifier.equals("*")) 
            return identifier;
        ArrayList<String> arr = new ArrayList<String>();
        arr.add(identifier);
        return this.idd(arr);
    }
    
    @SuppressWarnings("unchecked")
    String idd(ArrayList<?> id) {
        
        ArrayList<String> identifier = (ArrayList<String>)id;
        
        String value;
        String identifier_delimiter;

        // Each element is split on dots and every part escaped and wrapped in the identifier
        // delimiter, then elements are joined with commas. With a backtick delimiter [t.id, name]
        // gives `t`.`id`,`name`; the base delimiter is empty, so names only pass through
        // escape_string.
        identifier_delimiter = this._identifier_delimiter();

        for (int i = 0; i < identifier.size(); i++) {

            value = identifier.get(i);

            if (value!=null) {
                ArrayList<String> tmp1 = Functions.explode(".", value);
                ArrayList<String> tmp2 = new ArrayList<String>();
                for(String tmpValue : tmp1) {
                    tmp2.add(identifier_delimiter+this.escape_string(tmpValue)
                        +identifier_delimiter);
                }
                value = Functions.implode(".", tmp2);
                // The caller's list is updated in place, so a list passed in holds delimited names
                // afterwards; null elements are left as they are.
                identifier.set(i, value);
            }
        }

        return Functions.implode(",", identifier);
    }

    /**
     * Quotes a value for SQL text. Null gives the engine's null literal. An ArrayList gives its
     * elements quoted and comma-joined, and the list's elements are replaced in place with their
     * quoted forms. Integer, String, Float, Double, numeric text and any value whose text is over
     * 10 characters are quoted, and a Boolean as "1" or "0". Any other value gives "".
     */
    @SuppressWarnings("unchecked")
    String qd(Object value) {

        // Null becomes the engine's null literal before any other check, null in the base class.
        if (Functions.is_null(value)) {
            return this._null();
        }

        LinkedHashMap<String, Object> result;

        boolean quote;

        String quoted_delimiter = this._quoted_delimiter();
        String resultStr = "";

        if (value instanceof ArrayList) {

            ArrayList<String> valArr = (ArrayList<String>)value;
            for (int i = 0; i < valArr.size(); i++) {
                String tmpValue = valArr.get(i);
                result = this.qd_doValue(tmpValue);
                quote = Functions.to_boolean(result.get("do").toString());
                tmpValue = (String)result.get("value");
                if (quote) {
                    tmpValue = quoted_delimiter+this.escape_string(this.fix_delimiters(tmpValue))+quoted_delimiter;
                }
                valArr.set(i, tmpValue);
            }

            resultStr = Functions.implode(",", valArr);

            return resultStr;
        }

        // A Boolean becomes 1 or 0 and is then quoted as text, "1" under the base delimiter.
        if (value instanceof Boolean) {
            value = ((Boolean)value) ? "1" : "0";
        }

        // A Long such as 42 gets in through the numeric check and comes out as "42".
        if (value instanceof Integer || value instanceof String || value instanceof Float
            || value instanceof Double || Functions.is_numeric(String.valueOf(value))
            || Functions.strlen(String.valueOf(value))>10) {

            result = this.qd_doValue(String.valueOf(value));
            quote = Functions.to_boolean(result.get("do").toString());
            resultStr = (String)result.get("value");

            // qd_doValue may turn quoting off for current-time and null words; quoted text has
            // tokens expanded first and is then escaped by the engine.
            if (quote) {
                resultStr = quoted_delimiter+this.escape_string(this.fix_delimiters(resultStr))
                    +quoted_delimiter;
            }
        }

        /* any other value gives an empty string */

        return resultStr;
    }

    LinkedHashMap<String, Object> qd_doValue(String value) {
        String mcw = this._multichar_wildcard();
        String scw = this._singlechar_wildcard();
        String now = this._now();

        LinkedHashMap<String, Object> output = new LinkedHashMap<String, Object>(2);

        // Wildcard tokens are replaced before the checks, so {mcw}abc becomes *abc with the base
        // wildcard and is still quoted.
        value = Functions.str_ireplace("{mcw}", mcw, value);
        value = Functions.str_ireplace("{scw}", scw, value);

        boolean quote = true;

        // Only a value equal to {NOW} or NOW() becomes the current-time expression unquoted;
        // longer text containing them stays quoted.
        if (value.equals("{NOW}") || value.equals("NOW()")) {
            value = Functions.str_ireplace("{NOW}", now, value);
            value = Functions.str_ireplace("NOW()", now, value);
            quote = false;
        } else if (value.length()>31) {
            quote = true;
        } else if (value.equals("\\N") || value.equals("null") || value.equals("NULL")) {
            value = "null";
            quote = false;
        } else {
            quote = true;
        }

        // Callers read value and the Boolean do, which says whether to wrap value in quote
        // delimiters.
        output.put("value", value);
        output.put("do", quote);

        return output;
    }

    boolean deleteDataSeries(String table, ArrayList<String> list, String field)
        throws TelbeToException, ConnectionLostException {
        this.error = "";

        if (table==null)
            return false;

        if (list==null || list.size()==0)
            return false;

        // Builds an in condition on field: list [3, 9] gives delete from t where field in
        // ("3","9") under the base delimiters, and qd leaves the caller's list holding the quoted
        // forms.
        LinkedHashMap<String, Object> where = new LinkedHashMap<String, Object>();
        LinkedHashMap<String, Object> arg = new LinkedHashMap<String, Object>();

        arg.put("op", "in");
        arg.put("value", list);
        where.put(field, arg);

        // The raw table name must appear in _getTableList, which is empty in this base class, so a
        // plain DBLink returns false without deleting.
        if (this.checkTable(table)) {
            table = this.idd(table);
            String whereString = this.whereClauseFromArray(where);
            String sqlStr = "delete from "+table+" "+whereString;

            return this.queryBool(sqlStr);
        }

        return false;
    }

    boolean deleteData(String table, LinkedHashMap<String, Object> where)
        throws TelbeToException, ConnectionLostException {

        this.error = "";
        table = this.idd(table);

        // An empty where map is refused before any SQL runs; deleteAllData is the route to
        // emptying a table.
        if (where.size()==0) {
            return false;
        }

        String whereString = this.whereClauseFromArray(where);

        if (!Functions.isEmpty(whereString)) {
            String sqlStr = "delete from "+table+" "+whereString;
            return this.queryBool(sqlStr);
        } else {
            // A where map that renders empty records No where clause supplied.
            this.error = "No where clause supplied";
            return false;
        }
    }

    boolean deleteAllData(String table)
        throws TelbeToException, ConnectionLostException {
        table = this.idd(table);

        // Truncates with no condition, removing every row of the table.
        String sqlStr = "truncate table "+table;
        
        return this.queryBool(sqlStr);
    }

    void recordInsert(String table, String id)
        throws TelbeToException, ConnectionLostException {

        LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("table", table);
        data.put("added", id);

        // Only when RECORD_INSERT is true is a row with the table name and id written to the table
        // new.
        if (RECORD_INSERT==true) {
            this.insertData("new", data);
        }
    }

    boolean replaceData(String tablename, LinkedHashMap<String, Object> data) {
        return true;
    }
    
    /**
     * Base version connects nothing and returns false; getConnection and selectDatabase call it on
     * the engine instance built for the connect string.
     */
    boolean connect() 
        throws TelbeToException, ConnectionLostException {    
        return false;
    }
    
    boolean selectDatabase(String database)
        throws TelbeToException, ConnectionLostException {
        
        // One retry: when selecting fails and connect() then reports success, selection is tried
        // again; currentDB changes only on success.
        boolean retval = this._selectDatabase(database);
        if(retval==false && this.connect()) {
            retval = this._selectDatabase(database);
        }
        if(retval==true)
            currentDB = database;
        return retval;
    }
    
    LinkedHashMap<String, Object> fetch_array(ResultSet result)
        throws TelbeToException, ConnectionLostException {
        // A null result records Not a resource and returns null without calling the hook.
        if (result==null) {
            this.error = "Not a resource";
            return null;
        }
        return this._fetch_array(result);
    }
    
    boolean free_result(ResultSet result)
        throws TelbeToException, ConnectionLostException {
        return this._free_result(result);
    }

    String escape_string(String string) {
        if(string==null) return "";
        return this._escape_string(string);
    }
    
    int num_rows(ResultSet result)
        throws TelbeToException, ConnectionLostException {
        if (result==null) return 0;
        return this._num_rows(result);
    }
    
    long insert_id()
        throws TelbeToException, ConnectionLostException {
        return this._insert_id();
    }
    
    int affected_rows() {
        return this._affected_rows();
    }
    
    String sql_error() {        
        // A non-empty engine error is copied into this.error; the raw value, possibly null or
        // empty, is returned either way.
        String error = this._sql_error();
        if (error!=null && !Functions.isEmpty(error)) {
            this.error = error;
        }
        return error;
    }

    void close()
        throws TelbeToException, ConnectionLostException {            
        TelbeTo.checkPoint(Thread.currentThread().getName()+" closed the DBLink");            
        // After the engine hook the pool entry under this link's hash is removed, so the next
        // getDBLink for that connect string builds a new link.
        this._close();
        dbs.remove(this.hash);
    }
    
    void _close()
        throws TelbeToException, ConnectionLostException {
    
    }
    
    Connection getDBObject() {
        return db;
    }
    
    boolean queryBool(String sql)
        throws TelbeToException, ConnectionLostException {
    
        this.error = "";
        this.lastSQL = "";

        // The SQL is logged before token expansion, while lastSQL receives the expanded text.
        if (this.logQueries && TelbeTo.getDiag()) {
            this.queryLog.add(sql);
            TelbeTo.checkPoint(sql);
        }

        double start = Functions.mt();

        sql = this.fix_delimiters(sql);

        // The engine hook runs the statement; the base version returns false.
        boolean ret = this._queryBool(sql);

        this.lastSQL = sql;

        if (ret==false) {

            this.error = this._sql_error();
            if (this.logQueries && !Functions.isEmpty(this.error)) {
                this.queryLog.add(this.error);
            }
        }

        // Timing and the row-count line are recorded only with logging and diagnostics on; the
        // count comes from _affected_rows.
        if (this.logQueries && TelbeTo.getDiag()) {
            double timeTaken = Functions.mt()-start;
            this.queryTime += timeTaken;

            String log = this._affected_rows()+" affected rows, ("+Functions.round(timeTaken, 4)
                +" s)";

            TelbeTo.checkPoint(log);

            this.queryLog.add(log);
        }

        if (ret==false) {
            this.error = this._sql_error();
            if (this.logQueries) {
                this.queryLog.add(this.error);
            }
        }

        return ret;
    }
    
    private LinkedHashMap<String, Object> query(String sql) 
        throws TelbeToException, ConnectionLostException {
        // No key field is passed to _query.
        return this.query(sql, "");
    }
    
    /**
     * Runs a statement that returns rows, after token expansion. On failure the result is null and
     * this.error holds the engine error. Timing and the query log are kept only when logQueries is
     * set and TelbeTo diagnostics are on.
     */
    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, Object> query(String sql, String keyField)
        throws TelbeToException, ConnectionLostException {

        this.error = "";
        this.lastSQL = "";
        
        // The flag is read once so the whole call uses one setting.
        final boolean logQueries = this.logQueries; 

        // getField returns the Field object for db, not its value. db is public, so the lookup
        // always finds it and this never reports a link whose connection is null.
        Object dbField = Reflection.getField(this, "db");
        if(dbField==null)
            Functions.trigger_error("Database connection has gone to null for dbLink "+
                    this.params,true);

        if (logQueries && TelbeTo.getDiag()) {
            this.queryLog.add(sql);
            TelbeTo.checkPoint(sql);
        }

        double start = Functions.mt();

        // Expansion happens after logging, so the log shows the unexpanded text.
        sql = this.fix_delimiters(sql);

        // A null from _query signals failure; the base version returns null every time.
        LinkedHashMap<String, Object> query = this._query(sql, keyField);

        this.lastSQL = sql;

        if (query==null) {
            this.error = this._sql_error();
            if (logQueries) {
                this.queryLog.add(this.error);
            }
        }

        if (logQueries && TelbeTo.getDiag()) {
            double timeTaken = Functions.mt()-start;
            this.queryTime += timeTaken;

            String log = this._affected_rows()+" affected rows, ("+Functions.round(timeTaken, 4)
                +" s)";

            TelbeTo.checkPoint(log);

            this.queryLog.add(log);
        }

        if (query==null) {
            this.error = this._sql_error();
            if (logQueries) {
                this.queryLog.add(this.error);
            }
        }

        return query;
    }

    RecordSet fetchRecordset(String table, LinkedHashMap<String, Object> fieldList, 
            LinkedHashMap<String, Object> where)
        throws TelbeToException, ConnectionLostException {
        return this.fetchRecordset(table, fieldList, where, emptyHash, emptyHash, "", "select", "ID");
    }

    RecordSet fetchRecordset(String table, LinkedHashMap<String, Object> fieldList, 
        LinkedHashMap<String, Object> where, LinkedHashMap<String, Object> orderBy)
        throws TelbeToException, ConnectionLostException {
        return this.fetchRecordset(table, fieldList, where, orderBy, emptyHash, "", "select", "ID");
    }

    RecordSet fetchRecordset(String table, LinkedHashMap<String, Object> fieldList, 
        LinkedHashMap<String, Object> where, LinkedHashMap<String, Object> orderBy,
        LinkedHashMap<String, Object> limitClause)
        throws TelbeToException, ConnectionLostException {
        return this.fetchRecordset(table, fieldList, where, orderBy, limitClause, "", "select", "ID");
    }

    RecordSet fetchRecordset(String table, LinkedHashMap<String, Object> fieldList, 
        LinkedHashMap<String, Object> where, LinkedHashMap<String, Object> orderBy,
        LinkedHashMap<String, Object> limitClause, String keyField)
        throws TelbeToException, ConnectionLostException {
        return this.fetchRecordset(table, fieldList, where, orderBy, limitClause, keyField, "select", "ID");
    }

    RecordSet fetchRecordset(String table, LinkedHashMap<String, Object> fieldList, 
        LinkedHashMap<String, Object> where, LinkedHashMap<String, Object> orderBy,
        LinkedHashMap<String, Object> limitClause, String keyField, String sqlOp)
        throws TelbeToException, ConnectionLostException {
        return this.fetchRecordset(table, fieldList, where, orderBy, limitClause, keyField, sqlOp, "ID");
    }

    RecordSet fetchRecordset(String table, LinkedHashMap<String, Object> fieldList, 
            LinkedHashMap<String, Object> where, LinkedHashMap<String, Object> orderBy,
            LinkedHashMap<String, Object> limitClause, String keyField, String sqlOp, 
            String idField)
            throws TelbeToException, ConnectionLostException {

            // An error left in this.error by an earlier call blocks the record set and returns
            // null; the shorter overloads fill in empty order and limit maps, select, and the ID
            // field.
            if (Functions.isEmpty(this.error)) {
                return new RecordSet(this, table, fieldList, where, 
                    orderBy, limitClause, keyField, sqlOp,idField);
            }

            return null;
    }

        
    ArrayList<String> queryLog() {
            // Returns the live list, so callers see later entries and their changes reach this
            // link.
            return queryLog;
    }

    LinkedHashMap<String, Object> fetch_assoc(ResultSet result)
        throws TelbeToException, ConnectionLostException {

        // A null result gives null without calling the hook.
        if (result==null)
            return null;

        return this._fetch_assoc(result);
    }

    /**
     * Expands placeholder tokens to the engine's delimiters, wildcards and current-time
     * expression. query and queryBool run this over the finished SQL; qd runs it over each value
     * before escaping, so a token in a value expands inside the value's literal.
     */
    String fix_delimiters(String string) {

        // Null or empty input returns empty text, which callers treat as no clause.
        if (Functions.isEmpty(string))
            return "";

        string = Functions.str_ireplace("{idd}", this._identifier_delimiter(), string);
        // either/or
        string = Functions.str_ireplace("{dd}", this._quoted_delimiter(), string);
        string = Functions.str_ireplace("{qd}", this._quoted_delimiter(), string);

        // A value such as prefix{MCW} becomes prefix* with the base wildcard.
        string = Functions.str_ireplace("{MCW}", this._multichar_wildcard(), string);
        string = Functions.str_ireplace("{SCW}", this._singlechar_wildcard(), string);

        string = Functions.str_ireplace("{NOW}", this._now(), string);

        return string;

    }

    LinkedHashMap<String, Object> fetch_all(ResultSet result)
        throws TelbeToException, ConnectionLostException {

        if (result==null)
            return null;

        return this._fetch_all(result);
    }

    LinkedHashMap<String, Object> fetch_all(ResultSet result, String keyField)
        throws TelbeToException, ConnectionLostException {
        return this.fetch_all(result, keyField, false);
    }

    LinkedHashMap<String, Object> fetch_all(ResultSet result, ArrayList<String> keyField)
        throws TelbeToException, ConnectionLostException {
        return this.fetch_all(result, keyField, false);
    }

    LinkedHashMap<String, Object> fetch_all(ResultSet result, String keyField, boolean arrayOfArrays)
        throws TelbeToException, ConnectionLostException {
        ArrayList<String> keyFieldArr = new ArrayList<String>();
        // An empty key field means plain fetching with no keying.
        if (Functions.isEmpty(keyField)==false) {
            keyFieldArr.add(keyField);
        }
        return this.fetch_all(result, keyFieldArr, arrayOfArrays);
    }

    LinkedHashMap<String, Object> fetch_all(ResultSet result, ArrayList<String> keyField, boolean arrayOfArrays)
        throws TelbeToException, ConnectionLostException {

        if (result==null)
            return null;

        if (keyField==null || keyField.size()==0)
            return this.fetch_all(result);

        LinkedHashMap<String, Object> output = new LinkedHashMap<String, Object>();
        LinkedHashMap<String, Object> rawRows = this._fetch_all(result);

        for(Map.Entry<String, Object> entry : rawRows.entrySet()) {
        
            LinkedHashMap<String, Object> row = (LinkedHashMap<String, Object>)entry.getValue();

            if (row==null)
                continue;

            ArrayList<String> keys = new ArrayList<String>();

            // Every named key field's value, read as a String, becomes a top-level key for the
            // row; two key fields file the row under both values side by side, not nested.
            for(String field : keyField) {
                keys.add((String)row.get(field));
            }

            LinkedHashMap<String, Object> currentNode = output;

            for(String tmpKey : keys) {
                // With arrayOfArrays rows sharing a key are appended as 0, 1 and so on; without it
                // a later row replaces an earlier one. Two rows with dept a give {a: {0: r1, 1:
                // r2}} or {a: r2}.
                if (arrayOfArrays==true) {
                    if (!output.containsKey(tmpKey)) {
                        output.put(tmpKey, new LinkedHashMap<String, Object>());
                    }
                    currentNode = (LinkedHashMap<String, Object>)output.get(tmpKey);
                    currentNode.put(String.valueOf(currentNode.size()), row);
                } else {
                    output.put(tmpKey, row);
                }
            }
        }

        return output;
    }

    boolean checkTable(String tablename)
        throws TelbeToException, ConnectionLostException {
        ArrayList<String> tables = this._getTableList();

        // Exact membership in the engine's table list; the base list is empty, so this returns
        // false.
        if (Functions.in_array(tablename, tables)) {
            return true;
        }

        return false;
    }
    
    String getMaxPK(String table)
        throws TelbeToException, ConnectionLostException {
        return this.getMaxPK(table, "ID");
    }

    String getMaxPK(String table, String pk)
        throws TelbeToException, ConnectionLostException {

        if (Functions.isEmpty(table))
            return "";

        // An empty pk falls back to ID.
        if(Functions.isEmpty(pk))
            pk = "ID";

        // Reads max(pk) as maxid; a failed query or an empty first row gives 0, and otherwise the
        // maxid value is returned as the engine supplies it.
        String sql = "select max("+this.idd(pk)+") as maxid from "+this.idd(table);

        LinkedHashMap<String, Object> result = this.query(sql);

        if (result==null) {
            return String.valueOf(0);
        }

        LinkedHashMap<String, Object> row = (LinkedHashMap<String, Object>)Functions
            .array_shift(result);

        if (row.size()==0) {
            return String.valueOf(0);
        }

        return (String)row.get("maxid");
    }

    String ts2Date(long ts) {
        return this._ts2Date(ts);
    }
    
    /**
     * Hook for the engine's table names; checkTable and deleteDataSeries rely on it, and the base
     * returns none.
     */
    ArrayList<String> _getTableList()
        throws TelbeToException, ConnectionLostException {
        return new ArrayList<String>();
    }
    
    /**
     * Base returns empty text, so updateObject writes an empty ts.
     */
    String _ts2Date(long ts) {
        return "";
    }
    
    boolean _ping()
        throws TelbeToException, ConnectionLostException {
        return false;
    }
    
    boolean _connect()
        throws TelbeToException, ConnectionLostException {
        return false;
    }
    
    boolean _selectDatabase(String database)
        throws TelbeToException, ConnectionLostException {
        return false;
    }
    
    /**
     * Hook turning a limit map such as limitMap(10) into engine syntax; the base gives empty text,
     * so base links add no limit.
     */
    String _limit_string(LinkedHashMap<String, Object> hm) {
        return "";
    }
    
    LinkedHashMap<String, Object> _fetch_array(ResultSet result)
        throws TelbeToException, ConnectionLostException {
        return new LinkedHashMap<String, Object>();
    }
    
    boolean _free_result(ResultSet result)
        throws TelbeToException, ConnectionLostException {
        return true;
    }
    
    /**
     * Identity in the base class, so idd and qd wrap text without escaping.
     */
    String _escape_string(String string) {return string;}
    
    int _num_rows(ResultSet result)
        throws TelbeToException, ConnectionLostException {
        return 0;
    }
    
    /**
     * -1 in the base class, which insertData and commitData then pass on as their failure value.
     */
    long _insert_id()
        throws TelbeToException, ConnectionLostException {
        return -1;
    }
    
    int _affected_rows() { return 0;}
    
    String _sql_error() {
        return "";
    }
    
    LinkedHashMap<String, Object> _query(String sql)
        throws TelbeToException, ConnectionLostException {
        return null;
    }
    
    LinkedHashMap<String, Object> _query(String sql, String keyField)
        throws TelbeToException, ConnectionLostException {
        return null;
    }
    
    boolean _queryBool(String sql)
        throws TelbeToException, ConnectionLostException {
        return false;
    }
    
    LinkedHashMap<String, Object> _fetch_assoc(ResultSet result)
        throws TelbeToException, ConnectionLostException {
        return new LinkedHashMap<String, Object>();
    }
    
    LinkedHashMap<String, Object> _fetch_all(ResultSet result)
        throws TelbeToException, ConnectionLostException {            
        return new LinkedHashMap<String, Object>();
    }
    
    LinkedHashMap<String, Object> _fetch_all(ResultSet result, String keyField)
        throws TelbeToException, ConnectionLostException {
        return new LinkedHashMap<String, Object>();
    }
    
    /**
     * Empty in the base class, so idd leaves names bare.
     */
    String _identifier_delimiter() {
        return "";
    }
    
    /**
     * Double quote, used by qd and by the {qd} and {dd} tokens.
     */
    String _quoted_delimiter() {
        return "\"";
    }
    
    /**
     * Replacement for the {mcw} and {MCW} tokens.
     */
    String _multichar_wildcard() {
        return "*";
    }
    
    /**
     * Replacement for the {scw} and {SCW} tokens.
     */
    String _singlechar_wildcard() {
        return "_";
    }

    boolean _bulk_insert(String table, String fields, ArrayList<String> values)
        throws TelbeToException, ConnectionLostException {
        return false;
    }

    /**
     * Placed after insert by insertData and commitData when a delayed insert is requested.
     */
    String _delayed_string() {
        return "delayed";
    }

    /**
     * Current-time expression used for {NOW} tokens and NOW() values.
     */
    String _now() {
        return "NOW()";
    }

    /**
     * Null literal that qd returns for null values.
     */
    String _null() {
        return "null";
    }
    
    ArrayList<String> _getFields(String str)
        throws TelbeToException, ConnectionLostException {
        return new ArrayList<String>();
    }
    
    static String getCurClassName() {
        return new CurClassNameGetter().getClassName();
    }

    static class CurClassNameGetter extends SecurityManager {
        String getClassName() {
            // Index 0 of getClassContext is CurClassNameGetter itself, so index 1 is the class
            // whose method called getClassName, the class declaring getCurClassName.
            return getClassContext()[1].getName();
        }
    }
    
    /**
     * One-entry map holding the limit as text, in the form _limit_string reads.
     */
    static LinkedHashMap<String, Object> limitMap(int limit) {
        LinkedHashMap<String, Object> lm = new LinkedHashMap<String, Object>();
        lm.put("limit", String.valueOf(limit));
        return lm;
    }
    
    static LinkedHashMap<String, Object> fieldMap(String fields) {
        LinkedHashMap<String, Object> fm = new LinkedHashMap<String, Object>();
        if(Functions.isEmpty(fields)) return fm;
        // Splits on commas without trimming, so a, b keeps the leading space in its second name;
        // entries get positional keys for fieldListFromArray.
        ArrayList<String> arr = Functions.explode(",", fields);
        for(String part : arr) {
            fm.put(String.valueOf(fm.size()), part);
        }
        return fm;
    }
    
    public static LinkedHashMap<String, Object> whereClause(String initialKey, 
            String initialValue) {
        LinkedHashMap<String, Object> where = new LinkedHashMap<String, Object>();
        // An empty key gives an empty map, which deleteData and updateData refuse as having no
        // condition.
        if(Functions.isEmpty(initialKey)) return where;
        where.put(initialKey, initialValue);
        return where;
    }
    
    ArrayList<String> getTables()
        throws TelbeToException, ConnectionLostException {
        
        ArrayList<String> tables = new ArrayList<String>();
        
        try {
            DatabaseMetaData meta = this.getConnectionObject().getMetaData();
            // Asks JDBC metadata for every object of type TABLE across all catalogs and schemas;
            // any failure, including a missing connection, gives an empty list.
            ResultSet res = meta.getTables(null, null, null, new String[] {"TABLE"});
        
            while(res.next()) {
                tables.add(res.getString("TABLE_NAME"));
            }
            res.close();
        
            return tables;
        } catch(Throwable e) {
        }
        return new ArrayList<String>();
    }
    
    ArrayList<String> getDDL(String tablename, LinkedHashMap<?,?> pk,
            LinkedHashMap<?,?> index, LinkedHashMap<?,?> fields)
        throws TelbeToException, ConnectionLostException {
        return new ArrayList<String>();
    }

    String getDDLQuick(String table, DBLink formatFor)
        throws TelbeToException, ConnectionLostException {     
        
        return "";
    }

    LinkedHashMap<String, Object> getTableMap(String tableName) {
        
        LinkedHashMap<String, Object> table = new LinkedHashMap<String,Object>();
        
        if(Functions.isEmpty(tableName)) return table;
        
        try {
            DatabaseMetaData dbmd = this.getConnectionObject().getMetaData();
            // Columns come from JDBC metadata with currentDB as catalog; each is keyed by name
            // with its java.sql.Types code, size, and whether NULLABLE equals 1, JDBC's
            // columnNullable.
            ResultSet columns = dbmd.getColumns(this.currentDB, null, tableName, null);
            // An empty result returns an empty map; any exception stops the scan and returns the
            // columns gathered so far.
            boolean success = columns.first();
            
            if(!success) return table;
            
            do {
                
                LinkedHashMap<String, Object> field = new LinkedHashMap<String, Object>();
                
                String colName = columns.getString("COLUMN_NAME");
                int dataType = columns.getInt("DATA_TYPE");
                boolean takesNulls = false;
                int nullable = columns.getInt("NULLABLE");
                if(nullable==1) takesNulls = true;
                int colSize = columns.getInt("COLUMN_SIZE");
             
                field.put("colName", colName);
                field.put("dataType", dataType);
                field.put("takesNulls", takesNulls);
                field.put("colSize", colSize);
                
                table.put(colName, field);
                
                success = columns.next();
                
            } while(success);

        } catch (Throwable e) {
        }
        
        return table;
    }
    
    LinkedHashMap<String, Object> getTableIndices(String tableName) {
        
        LinkedHashMap<String, Object> indexCollection = new LinkedHashMap<String, Object>();
        
        if(tableName==null) return indexCollection;
        
        try {
            DatabaseMetaData dbmd = this.getConnectionObject().getMetaData();
            // The two false arguments ask for every index, not only unique ones, and for exact
            // rather than approximate data.
            ResultSet indices = dbmd.getIndexInfo(
                    this.currentDB, null, tableName, false, false);
            
            boolean success = indices.first();
            
            if(!success) return indexCollection;
            
            do {
                
                LinkedHashMap<String, Object> indexColumn = new LinkedHashMap<String, Object>();
                
                String indexName = indices.getString("INDEX_NAME");
                // Rows without an index name, such as JDBC's table statistics rows, are skipped;
                // the rest are grouped by index name and keyed by ORDINAL_POSITION, so a
                // two-column index holds entries 1 and 2.
                if(indexName != null) {
                
                    if(!indexCollection.containsKey(indexName)) {
                        indexCollection.put(indexName, new LinkedHashMap<String, Object>());
                    }
                    
                    LinkedHashMap indexColumns = (LinkedHashMap<String, Object>)indexCollection.get(indexName);
                    
                    boolean nonUnique = indices.getBoolean("NON_UNIQUE");
                    int ordinalPosition = indices.getInt("ORDINAL_POSITION");
                    String colName = indices.getString("COLUMN_NAME");
                    String ascOrDesc = indices.getString("ASC_OR_DESC");
                 
                    indexColumn.put("colName", colName);
                    indexColumn.put("nonUnique", nonUnique);                
                    indexColumn.put("ascOrDesc", ascOrDesc);
                    
                    indexColumns.put(ordinalPosition, indexColumn);
                }
                
                success = indices.next();
                
            } while(success);

        } catch (Throwable e) {
        }
        
        return indexCollection;
    }
    
    LinkedHashMap<Integer, Object> getPrimaryKey(String tableName) {
        
        LinkedHashMap<Integer, Object> primaryKey = new LinkedHashMap<Integer, Object>();
        
        if(tableName == null) return primaryKey;
        
        
        try {
            DatabaseMetaData dbmd = this.getConnectionObject().getMetaData();
            ResultSet pk = dbmd.getPrimaryKeys(this.currentDB, null, tableName);
            boolean success = pk.first();
            
            if(!success) return primaryKey;
            
            do {
                
                LinkedHashMap<String, Object> pkColumn = new LinkedHashMap<String, Object>();
                String pkName = pk.getString("PK_NAME");
                String colName = pk.getString("COLUMN_NAME");
                // KEY_SEQ numbers key columns from 1, so a two-column key fills entries 1 and 2,
                // each with pkName and colName.
                int ordinal = pk.getInt("KEY_SEQ"); 
                pkColumn.put("pkName", pkName);
                pkColumn.put("colName", colName);                
                primaryKey.put(ordinal, pkColumn);
                
                success = pk.next();
                
            } while(success);
            
        } catch (Throwable e) {
        }
        
        return primaryKey;
        
    }
    
    LinkedHashMap<String, String> getColumnsQuick(String table) {

        LinkedHashMap<String, String> output = new LinkedHashMap<String, String>();
        
        try {
            // WHERE 1 = 0 matches no rows, and the column metadata is read from the prepared
            // statement without executing it; the map goes from each column's type name to its
            // name, and any failure yields an empty map.
            PreparedStatement ps = this.getConnectionObject().
                    prepareStatement("SELECT * from "+this.idd(table)+" WHERE 1 = 0");
            ResultSetMetaData meta = ps.getMetaData();
            int numcols = meta.getColumnCount();
            for (int i = 1; i < numcols+1; i++) {
                String ctype = meta.getColumnTypeName(i);
                String cname = meta.getColumnName(i);
                output.put(ctype, cname);
            }
            return output;
        } catch(Throwable e) {
            return new LinkedHashMap<String,String >();
        }
    }

    
    boolean createTable(String tableName, LinkedHashMap<?,?> pk, 
            LinkedHashMap<?,?> index, LinkedHashMap<?,?> fields) {

        return false;
    }

    static void removeHash(String hash)
        throws TelbeToException, ConnectionLostException {
        
        if (hash==null) return;
        
        // The unlocked check is repeated under the lock before anything is closed.
        if(dbs.containsKey(hash)) {
            synchronized(dbs) {
                try {
                    if(dbs.containsKey(hash)) {
                        DBLink old = dbs.get(hash);
                        if (old != null) {
                            synchronized(old) {
                                try {
                                    // close() removes the pool entry under the link's own hash;
                                    // the remove below clears the given hash, and any error from
                                    // either step is swallowed.
                                    old.close();
                                } catch(Throwable e) {}
                            }
                        }
                        dbs.remove(hash);
                    }
                } catch (Throwable e) {}
            }
        }
    }
    
    public Connection getConnectionObject()
        throws ConnectionLostException {
        
        // A link without a connection throws ConnectionLostException with the text of params as
        // message.
        if(this.db == null) {
            throw new ConnectionLostException(this.params.toString());
        }
        return this.db;
    }
    
    public String getConnectionInfo() 
        throws ConnectionLostException {
        // Throws ConnectionLostException when no connection is held.
        return Reflection.get_object_vars(this.getConnectionObject()).toString();
    }
    
    public static boolean testConnection(DBLink dbl)     
        throws TelbeToException, ConnectionLostException {
        
        if(dbl==null) return false;
        
        // A link without a connection throws from getConnectionObject instead of returning false;
        // a null link, a closed connection or an error from isClosed returns false.
        Connection conn = dbl.getConnectionObject();
        
        if(conn==null) return false;
        
        try {
            if(conn.isClosed()) {
                return false;
            } else {
                return true;
            }
        } catch (Throwable e) {
            return false;
        }
    }
}
