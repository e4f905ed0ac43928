/*
 * Maps rows of the pointers table, each keyed by a pointer type and a hash of a normalized string,
 * to entities, and builds pointer objects from those rows. Each thread keeps its own database and
 * cache links in static ThreadLocals, which cacheDB fills on demand; every constructor calls it
 * before touching data. The ID constructor reads a row through the database link, caching it in a
 * shared map when there is a single data source, and fill copies the row's columns into the
 * fields. Lookups by string normalize it with punctClean, hash it with makeHash, and fetch
 * matching rows; getESC resolves the first usable row to its entity through getEntity.
 */
package com.telbeto.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class PointerCore {

    /**
     * Prints the punctClean form of a sample string and then its MD5, the same two steps that
     * makeHash chains.
     */
    public static void main(String[] args) throws Exception {
        String clean = punctClean("MOT-C650?-4+5/0B.D1.18R MIB/2.2.1 Profile/MIDP-2.0 Configuration/CLDC-1.0");
        System.out.println(clean);

        System.out.println(Functions.md5(clean));
    }

    /**
     * Per-thread links, so each thread uses its own database and cache connection; an instance
     * holds no link of its own.
     */
    public static ThreadLocal<DBLink> dbLink = new ThreadLocal<DBLink>();
    public static ThreadLocal<Cache> cacheLink = new ThreadLocal<Cache>();

    static {
        TelbeTo.registerClass("PointerCore");
        // A static block runs once, on the thread that loads the class, so it sets links only for
        // that thread; other threads get theirs through cacheDB. Any failure here is swallowed,
        // leaving the links null until cacheDB runs.
        try {
            if (Functions.is_null(cacheLink.get())) {
                cacheLink.set(TelbeTo.getCacheLink());
            }
            if (Functions.is_null(dbLink.get())) {
                dbLink.set(TelbeTo.getDBLink());
            }
        } catch (Exception ignore) {
        }
    }

    public long ID;
    public String pointertype;
    public String stringhash;
    public String majorrevision = "";
    public String minorrevision = "";
    public long entityid = 0;
    public String entityhash = "";
    public String subclass = "";
    public String connection = "";
    public String owner = "SYSTEM";
    public String build = "";
    public String ts;
    /**
     * Default status, also the fallback that fill uses when the stored status does not parse.
     */
    public int status = 2;
    public String tablename;
    public LinkedHashMap<String, Object> fieldList;
    public String error;
    public String pk;
    /**
     * Set by getEntity on its first call and returned unchanged by later calls.
     */
    public EntityCore entity;
    public static String table = "pointers";
    public static ArrayList<String> fields = new ArrayList<String>(Arrays.asList("ID", "pointertype", "stringhash", "majorrevision", "minorrevision", "status", "entityid", "entityhash", "subclass", "connection", "ts", "pointerhash", "build", "owner", "ts"));
    public static String PK = "ID";
    // Pointer rows cached by ID (as a string) when there is a single data source
    public static DRLRUMap pointers = new DRLRUMap(1000);

    public PointerCore() throws TelbeToException, ConnectionLostException {
        this(0);
    }


    /**
     * An ID below 1 gives a blank pointer with the defaults (status 2, owner SYSTEM) and never
     * touches the database. A null fetch throws TelbeToException, and an empty result only
     * sets error to "Invalid pointer ID".
     */
    public PointerCore(long ID) throws TelbeToException, ConnectionLostException {
        // Runs before the ID check, so even a blank pointer throws ConnectionLostException when no
        // database link can be obtained for this thread.
        cacheDB();
        tablename = table;
        fieldList = Functions.arr2hm(fields);
        pk = PK;

        if (ID < 1) { return; }

        String idStr = String.valueOf(ID);
        LinkedHashMap<String, Object> where = DBLink.whereClause(pk, idStr);

        DBLink dbl = dbLink.get();
        if (null == dbl) { throw new ConnectionLostException("Lost connection getting pointer"); }

        boolean singleDataSource = TelbeTo.getSingleDataSource();

        LinkedHashMap<String, Object> pointer = null;
        // Rows are cached only when there is a single data source; otherwise every call goes to
        // the database. The lookup is repeated under the lock so two threads missing together
        // fetch and store the ID once. A null fetch is never cached, so it is retried on every
        // call.
        // A read reorders the LRU map, so it takes the lock too.
        synchronized (pointers) {
            if (singleDataSource && pointers.containsKey(idStr)) {
                pointer = (LinkedHashMap<String, Object>) pointers.get(idStr);
            }
        }

        if (null == pointer) {
            if (singleDataSource) {
                synchronized (pointers) {
                    if (pointers.containsKey(idStr)) {
                        pointer = (LinkedHashMap<String, Object>) pointers.get(idStr);
                    } else {
                        pointer = dbl.simpleFetch(tablename, DBLink.allFields, where);
                        if (null != pointer) {
                            pointers.put(idStr, pointer);
                        }
                    }
                }
            } else {
                pointer = dbl.simpleFetch(tablename, DBLink.allFields, where);
            }
        }

        if (null == pointer) {
            error = dbl.error;
            throw new TelbeToException(dbl.error, null);
        }

        if (pointer.size() == 0) {
            error = "Invalid pointer ID";
            return;
        }

        // The fetch result is keyed by row, and only the first row's map is used. It is read, not
        // shifted off, so a cached result keeps its row.
        LinkedHashMap<String, Object> data = (LinkedHashMap<String, Object>) Functions.get_first_value(pointer);
        fill(data);
    }

    /**
     * Only keys present in the row overwrite a field, so a partial row keeps the defaults for the
     * rest. For example, a row holding only ID and status "x" sets ID, falls back to status 2 and
     * leaves owner as SYSTEM. A missing or unparsable ID or entityid becomes 0.
     */
    void fill(LinkedHashMap<String, Object> data) {
        if (null == data) { return; }
        if (data.containsKey("ID")) {
            ID = Functions.gvLong(data, "ID", 0);
        }
        if (data.containsKey("entityhash")) {
            entityhash = Functions.gvString(data, "entityhash");
        }
        if (data.containsKey("entityid")) {
            entityid = Functions.gvLong(data, "entityid", 0);
        }
        if (data.containsKey("status")) {
            String statusStr = Functions.gvString(data, "status", "2");
            try {
                status = Functions.parseInt(statusStr);
            } catch (Exception e) {
                status = 2;
            }
        }
        if (data.containsKey("majorrevision")) {
            majorrevision = Functions.gvString(data, "majorrevision");
        }
        if (data.containsKey("minorrevision")) {
            minorrevision = Functions.gvString(data, "minorrevision");
        }
        if (data.containsKey("subclass")) {
            subclass = Functions.gvString(data, "subclass");
        }
        if (data.containsKey("connection")) {
            connection = Functions.gvString(data, "connection");
        }
        if (data.containsKey("build")) {
            build = Functions.gvString(data, "build");
        }
        if (data.containsKey("ts")) {
            ts = Functions.gvString(data, "ts");
        }
        if (data.containsKey("pointertype")) {
            pointertype = Functions.gvString(data, "pointertype");
        }
        if (data.containsKey("stringhash")) {
            stringhash = Functions.gvString(data, "stringhash");
        }
        if (data.containsKey("owner")) {
            owner = Functions.gvString(data, "owner");
        }
    }

    /**
     * Fills this thread's links lazily. A null cache link is tolerated, but a database link that
     * stays null raises ConnectionLostException.
     */
    public static void cacheDB() throws ConnectionLostException, TelbeToException {
        if (null == cacheLink.get()) {
            cacheLink.set(TelbeTo.getCacheLink());
        }
        if (null == dbLink.get()) {
            dbLink.set(TelbeTo.getDBLink());
        }
        if (null == dbLink.get()) { throw new ConnectionLostException("Lost connection to database"); }
        TelbeTo.checkPoint("Pointer has got a database on thread " + Thread.currentThread().getName());
    }

    /**
     * The links live in ThreadLocals rather than in the object, so a restored object must attach
     * them again for the thread it now runs on.
     */
    public void __wakeup() throws ConnectionLostException, TelbeToException {
        cacheDB();
    }

    /**
     * Returns the names of this object's variables as given by Reflection.get_object_vars.
     */
    public ArrayList<String> __sleep() {
        LinkedHashMap<String, Object> ov = Reflection.get_object_vars(this);
        return Functions.array_keys_string(ov);
    }

    public long id() {
        return ID;
    }

    /**
     * Values of zero or below are ignored and the current ID is kept, yet the result is true
     * either way.
     */
    public boolean setid(long value) {
        if (value > 0) {
            ID = value;
        }
        return true;
    }

    public long ts() {
        // The stored ts string is converted with strtotime; ts stays null until a row supplying it
        // is filled.
        return Functions.strtotime(ts);
    }

    public String description() throws TelbeToException, ConnectionLostException {
        EntityCore entity = getEntity();
        if (null == entity) { return ""; }
        return pointertype + " " + stringhash + " connected to " + entity.descriptor() + " (status:" + status + ") ts: " + ts;
    }

    /**
     * Combines the type, the stored string hash and the entity hash, then lowercases and hashes
     * the result. For example, type "UA", stringhash "Ab" and entityhash "Cd" give
     * md5("ua/ab/cd").
     */
    public String hash() throws TelbeToException {
        return Functions.md5(Functions.strtolower(pointertype + "/" + stringhash + "/" + entityhash));
    }

    /**
     * Returns an empty map when getEntity yields null; otherwise mixes the pointer's own fields
     * with the entity's type, category and description.
     */
    public LinkedHashMap<String, Object> toArray() throws TelbeToException, ConnectionLostException {
        LinkedHashMap<String, Object> retArray = new LinkedHashMap<String, Object>();
        EntityCore entity = getEntity();
        if (null == entity) { return retArray; }
        retArray.put("pointertype", pointertype);
        retArray.put("entitytype", entity.entitytype);
        retArray.put("entityid", entityid);
        retArray.put("entityhash", entityhash);
        retArray.put("category", entity.category);
        retArray.put("description", entity.description);
        retArray.put("majorrevision", majorrevision);
        retArray.put("minorrevision", minorrevision);
        retArray.put("subclass", subclass);
        retArray.put("connection", connection);
        retArray.put("build", build);
        retArray.put("owner", owner);
        retArray.put("status", status);
        return retArray;
    }

    @Override
    public String toString() {
        // A failed entity lookup is reported as the exception's class name instead of being
        // thrown, since toString cannot declare checked exceptions. Otherwise each key becomes one
        // "key = value" line.
        ArrayList<String> output = new ArrayList<String>();
        LinkedHashMap<String, Object> retArray = null;
        try {
            retArray = toArray();
        } catch (TelbeToException de) {
            return "TelbeToException";
        } catch (ConnectionLostException c) {
            return "ConnectionLostException";
        }
        ArrayList<String> keys = Functions.array_keys_string(retArray);
        for (String key : keys) {
            String value = key.concat(" = " + String.valueOf(retArray.get(key)));
            output.add(value);
        }
        return Functions.implode("\n", output);
    }

    public long commit() {
        return 0;
    }

    /**
     * Resolves by entityid first and falls back to entityhash only when that lookup fails; when
     * the hash succeeds, entityid is updated to the found ID. With entityid 0, no lookup is made,
     * even if entityhash is set.
     */
    public EntityCore getEntity() throws TelbeToException, ConnectionLostException {
        TelbeTo.checkPoint("Getting Entity for pointer this.stringhash");
        if (Functions.is_object(this.entity)) { return this.entity; }

        EntityCore entity = null;
        if (entityid > 0) {
            entity = EntityCore.getEntity(entityid);
            if (null == entity || entity.id() == 0) {
                entity = EntityCore.getEntityFromHash(entityhash);
                if (null != entity && entity.id() > 0) {
                    entityid = entity.id();
                }
            }
        }
        // When neither lookup gives an object, a blank entity with status 2 stands in.
        if (!Functions.is_object(entity)) {
            entity = new EntityCore(0L);
            entity.status = 2;
        }
        // An entity with status 0 forces the pointer's status to 0 as well; other entity statuses
        // leave it unchanged.
        if (entity.status == 0) {
            status = 0;
        }
        // The pointer's revision, subclass, connection and build values are written onto the
        // entity object, overriding whatever it held.
        entity.majorrevision = majorrevision;
        entity.minorrevision = minorrevision;
        entity.subclass = subclass;
        entity.connection = connection;
        entity.build = build;

        this.entity = entity;

        TelbeTo.checkPoint("Got Entity for pointer this.stringhash");
        return entity;
    }

    public static PointerCore get() throws TelbeToException, ConnectionLostException {
        return new PointerCore();
    }

    public static PointerCore get(long id) throws TelbeToException, ConnectionLostException {
        return new PointerCore(id);
    }

    /**
     * Uses the no-argument constructor, which fetches nothing but still needs a database link for
     * this thread, then copies the given row in.
     */
    public static PointerCore pointerFromRow(LinkedHashMap<String, Object> row) throws TelbeToException, ConnectionLostException {
        PointerCore pointer = new PointerCore();
        pointer.fill(row);
        return pointer;
    }

    /**
     * Returns null on an empty type or string, whereas getESC returns an empty collection. Strings
     * differing only in case or in characters stripped by punctClean find the same rows. A failed
     * fetch throws TelbeToException with the database error.
     */
    public static ArrayList<PointerCore> getPointersForPointerString(String pointertype, String pointerstring) throws TelbeToException, ConnectionLostException {
        if (Functions.isEmpty(pointerstring)) { return null; }
        if (Functions.isEmpty(pointertype)) { return null; }

        // This method does not call cacheDB first, so a thread with no link yet fails here,
        // whereas getESC tries cacheDB.
        DBLink dbl = dbLink.get();
        if (null == dbl) { throw new ConnectionLostException("Connection to DB lost"); }
        // The hash is built the same way as the stored stringhash, so "Foo?" and "foo" look up the
        // same rows.
        String hash = makeHash(pointerstring);

        LinkedHashMap<String, Object> where = DBLink.whereClause("pointertype", pointertype);
        where.put("stringhash", hash);
        LinkedHashMap<String, Object> rows = dbl.simpleFetch(table, DBLink.allFields, where);
        if (null == rows) { throw new TelbeToException(dbl.error, null); }
        ArrayList<PointerCore> output = new ArrayList<PointerCore>();
        // Every matching row becomes one pointer, in the order the fetch returned them, with no
        // owner filtering.
        for (Map.Entry<String, Object> entry : rows.entrySet()) {
            LinkedHashMap<String, Object> row = (LinkedHashMap<String, Object>) entry.getValue();
            output.add(pointerFromRow(row));
        }
        return output;
    }

    public static String makeHash(String ps) throws TelbeToException {
        // A null string gives an empty hash instead of hashing anything.
        if (null == ps) { return ""; }
        String clean = punctClean(ps);
        return Functions.md5(clean);
    }

    public static String punctClean(String string) {
        if (null == string) { return ""; }
        // Lowercasing comes first, so "ABC" and "abc" clean to the same string and therefore to
        // the same hash.
        string = string.toLowerCase();
        /*---take out whitespace----*/
        String ptn;
        String clean;
        clean = string.replaceAll("[\\s-_/*]", ""); //basic strip

        // Each listed character is removed wherever it occurs, so "[x],y?" becomes "xy".
        clean = clean.replace("[", "");
        clean = clean.replace("]", "");
        clean = clean.replace(",", "");
        clean = clean.replace("?", "");
        clean = clean.replace("!", "");
        clean = clean.replace("&", "");
        clean = clean.replace("@", "");
        clean = clean.replace("#", "");
        clean = clean.replace("'", "");
        clean = clean.replace("=", "");
        clean = clean.replace(">", "");
        clean = clean.replace("<", "");
        clean = clean.replace("{", "");
        clean = clean.replace("}", "");
        clean = clean.replace("|", "");
        clean = clean.replace("%", "");
        clean = clean.replace("\\", "");
        clean = clean.replace("$", "");

        ptn = "#[^\\;\\-\\)\\(\\d\\w\\/\\n\\r:.]#"; //Non 'good chars'
        clean = clean.replaceAll(ptn, "");
        return clean;
    }

    /**
     * Unlike getPointersForPointerString, this method returns an empty collection on empty input,
     * on a null fetch and on a lost connection while fetching, instead of null or an exception.
     */
    public static EntitySigCollection getESC(String pointerType, String pointerString) throws TelbeToException, ConnectionLostException {
        TelbeTo.checkPoint("Getting pointer ESC");
        EntitySigCollection esc = new EntitySigCollection();
        TelbeTo.checkPoint("Done new ESC");

        if (Functions.isEmpty(pointerType)) { return esc; }
        if (Functions.isEmpty(pointerString)) { return esc; }

        String stringhash = makeHash(pointerString);
        LinkedHashMap<String, Object> where = DBLink.whereClause("pointertype", pointerType);
        where.put("stringhash", stringhash);
        DBLink dbl = dbLink.get();
        // A missing link is recovered once through cacheDB before the method gives up with
        // ConnectionLostException.
        if (null == dbl) {
            cacheDB();
            dbl = dbLink.get();
            if (null == dbl) { throw new ConnectionLostException("Connection to DB lost for thread" + Thread.currentThread().getName()); }
        } else {
            TelbeTo.checkPoint("Pointer DBL valid");
        }
        TelbeTo.checkPoint("Fetching pointer data");
        LinkedHashMap<String, Object> pointers = null;
        try {
            pointers = dbl.simpleFetch(table, DBLink.allFields, where);
            if (null == pointers) {
                TelbeTo.checkPoint("Null data");
                return esc;
            }
        } catch (ConnectionLostException ce) {
            TelbeTo.checkPoint("Lost connection");
            return esc;
        }
        // With more than one matching row, rows owned by SYSTEM are skipped. For example, a SYSTEM
        // row followed by a row with another owner resolves to the second row's entity, while a
        // single SYSTEM row is still used.
        boolean useOwner = false;
        if (pointers.size() > 1) {
            useOwner = true;
        }
        for (Map.Entry<String, Object> entry : pointers.entrySet()) {
            LinkedHashMap<String, Object> pointerRow = (LinkedHashMap<String, Object>) entry.getValue();
            // A null row is skipped without ending the loop, so a later row can still be used.
            if (null == pointerRow) {
                continue;
            }
            PointerCore pointer = pointerFromRow(pointerRow);
            if (useOwner && "SYSTEM".equals(pointer.owner)) {
                continue;
            }
            if (null != pointer) {
                EntityCore entity = pointer.getEntity();
                // The entity is added only when its ID is not negative; after the first row that
                // is not skipped, the loop ends even if nothing was added.
                if (null != entity && entity.id() > -1) {
                    esc.addEntity(entity);
                }
            }

            // Only the first usable pointer is taken
            break;
        }
        return esc;
    }

}
