/*
 * Loads schema property definitions from the schema_properties table and uses them to pull, rank,
 * convert and validate values out of a QuantumDataTree. Each property object is filled by the
 * constructor or by tempSchemaProperty: a raw row first goes through process, which turns comma
 * strings into lists, and then through fill or Reflection.fill. getSchema and getSchemaProperty
 * keep loaded definitions in static maps guarded by synchronized blocks, while database and cache
 * links are held per thread and set up by cacheDB. export walks the properties of the requested
 * schemas and calls getObjectValue, which runs each output_map path as a Dataquery and reduces the
 * hits to one value or a list.
 */
package com.telbeto.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SchemaPropertyCore
{
    /**
     * Each thread holds its own link, so paths that need the database call cacheDB when the
     * current thread's slot is empty; a link set in the static block only serves the thread that
     * loaded the class.
     */
    static public ThreadLocal<DBLink> dbLink = new ThreadLocal<DBLink>();
    static public ThreadLocal<Cache> cacheLink = new ThreadLocal<Cache>();
    /**
     * Holds the property objects cached by getSchemaProperty and is shared by all threads; within
     * this class every read and write synchronizes on this map.
     */
    static public volatile LinkedHashMap<String,Object> cacheArray = new LinkedHashMap<String,Object>();

    public long ID;
    public String property;
    public String property_desc;
    public String type;
    public String component;
    public String schema;
    public String validation_type;
    public String validation_type_export;
    /**
     * Set to 1 or 0 from the row; 1 makes getObjectValue validate values with the validation type
     * before returning them.
     */
    public int validate_on_export = 1;
    /**
     * Any nonzero value makes getObjectValue return null and makes export skip the property.
     */
    public int error_trap = 0;
    public String default_value = "";
    public String delimiter;
    public String display_name;
    public String misc_properties;
    /**
     * Parsed as an int by fill; a value that fails to parse leaves the current value in place.
     */
    public int trust_offset = 0;
    public String output_map;
    /**
     * Built by process from comma-separated column text; true_values and false_values supply the
     * strings a Boolean property is exported as.
     */
    public ArrayList<String> ignore_values;
    public ArrayList<String> true_values;
    public ArrayList<String> false_values;
    public boolean export_property;
    /**
     * Either "max", "min" or a comma list of values in order of preference; read by getObjectValue
     * when choosing among several values.
     */
    public String preferred_order;
    public boolean use_subtree;
    public String pk;

    public String error;

    /**
     * Built from fields by the constructor; stays null on an empty object.
     */
    public LinkedHashMap<String,Object> fieldList;
    static public String table = "schema_properties";
    public String tablename = "";
    /**
     * Maps a cache key built from the schema name and key field to that schema's properties;
     * shared by all threads and read and written only inside synchronized blocks on itself.
     */
    private static LinkedHashMap<String, LinkedHashMap<String, SchemaPropertyCore>> schemas = new LinkedHashMap<String, LinkedHashMap<String, SchemaPropertyCore>>();

    static public String PK = "ID";
    /**
     * Column names of schema_properties, in the order used to build fieldList.
     */
    static public ArrayList<String> fields = new ArrayList<String>(Arrays.asList(new String[]{
            "ID",
            "property",
            "type",
            "component",
            "schema",
            "validate_on_export",
            "validation_type",
            "validation_type_export",
            "delimiter",
            "output_map",
            "trust_offset",
            "display_name",
            "error_trap",
            "default_value",
            "property_desc",
            "ignore_values",
            "true_values",
            "false_values",
            "export_property",
            "preferred_order",
            "misc_properties",
            "use_subtree"
          }));

    
    static {
        // Tries to set up links for the loading thread; any exception is swallowed so that a
        // missing connection does not stop class loading, and cacheDB is called again later by the
        // constructor and the lookups.
        TelbeTo.registerClass("SchemaPropertyCore");

        try {
            if (Functions.is_null(cacheLink.get())) cacheLink.set(TelbeTo.getCacheLink());
            if (Functions.is_null(dbLink.get())) dbLink.set(TelbeTo.getDBLink());
        }
        catch (Exception e) { }
    }
    
    public SchemaPropertyCore()
    throws TelbeToException, ConnectionLostException
    {
        this(0, "", "");
    }
    
    public SchemaPropertyCore(long ID)
    throws TelbeToException, ConnectionLostException
    {
        this(ID, "", "");
    }

    public SchemaPropertyCore(String schema, String property)
    throws TelbeToException, ConnectionLostException
    {
        this(0, schema, property);
    }
    
    public SchemaPropertyCore(String property)
    throws TelbeToException, ConnectionLostException
    {
        this(0, "", property);
    }
    
    /**
     * ID takes precedence: a positive ID fetches by primary key and ignores schema and property;
     * otherwise the row is looked up by property, narrowed by schema when one is given.
     */
    public SchemaPropertyCore(long ID, String schema, String property)
    throws TelbeToException, ConnectionLostException
    {
        // Throws ConnectionLostException before any field is set when the thread has no database
        // link.
        cacheDB();

        // ID 0 with an empty property yields an object holding only the field defaults;
        // tempSchemaProperty relies on this to build objects from map data without a query.
        if (ID == 0 && Functions.isEmpty(property)) {
            // Empty object
            return;
        }
        
        LinkedHashMap<String,Object> data = new LinkedHashMap<String,Object>();
        
        // Create field list
        fieldList = Functions.arr2hm(fields);

        // hybrid object stuff
        pk = PK;
        tablename = table;
    
        // Get unique row
        LinkedHashMap<String,Object> where = new LinkedHashMap<String,Object>();
        
        // For example, new SchemaPropertyCore(0, "audio", "codec") gives the where map
        // {schema=audio, property=codec}, while an ID of 42 gives {ID=42} alone.
        if(ID > 0)
        {
            where.put(pk, String.valueOf(ID));
        }
        else
        {
            if(!Functions.isEmpty(schema))
            {
                where.put("schema", schema);
            }
            where.put("property", property);
        }
       
        LinkedHashMap<String,Object> result = null;
        // Links are per thread, so the link is read again here in case this thread has not been
        // set up.
        DBLink dbl = dbLink.get();
        if (dbl == null) {
            cacheDB();
            dbl = dbLink.get();
            if (dbl == null) throw new ConnectionLostException("Connection lost in Schema Properties"); 
        }
        result = dbl.simpleFetch(tablename, DBLink.allFields, where);
        // A missing or empty result returns early. The object then has its field defaults, with pk
        // and tablename set and the three value lists still null.
        if (result == null) return;

        if (result.size() == 0) return;

        // Only the row taken by array_shift is used; any other matching rows are ignored.
        data = (LinkedHashMap<String,Object>)Functions.array_shift(result);
        
        // Initialize ArrayList's
        true_values = new ArrayList<String>();
        false_values = new ArrayList<String>();
        ignore_values = new ArrayList<String>();

        // process result
        process(data);

        // Fill object
        fill(data);
    }
    
    /**
     * Copies only the keys present in data, so a partial map updates just those fields and leaves
     * the rest as they are.
     */
    public void fill(LinkedHashMap<String,Object> data)
    {
        if (data == null) return;

        if (data.containsKey("ID")) ID = Functions.gvLong(data, "ID", 0);

        if(data.containsKey("validate_on_export"))
        {
            String value = Functions.gvString(data, "validate_on_export");
            // Flags accept only the strings "1" and "0"; any other value, such as "yes" or an
            // empty string, keeps the previous setting, which for validate_on_export starts as 1.
            if ( value.equals("1") ) {
                validate_on_export = 1;
            }
            else if ( value.equals("0") ) {
                validate_on_export = 0;
            }
        }
        
        if(data.containsKey("error_trap")) {
            String value = Functions.gvString(data, "error_trap");
            if ( value.equals("1") ) {
                error_trap = 1;
            }
            else if ( value.equals("0") ) {
                error_trap = 0;
            }
        }

        if(data.containsKey("trust_offset")) {
            String value = Functions.gvString(data, "trust_offset");
            try {
                // On a parse failure the exception is dropped and trust_offset keeps its previous
                // value.
                trust_offset = Functions.parseInt(value);
            }
            catch (Exception e) {}
         }

        if(data.containsKey("use_subtree")) {
            String value = Functions.gvString(data, "use_subtree");
            if ( value.equals("1") ) {
                use_subtree = true;
            }
            else if ( value.equals("0") ) {
                use_subtree = false;
            }
        }

        if(data.containsKey("export_property")) {
            String value = Functions.gvString(data, "export_property");
            if ( value.equals("1") ) {
                export_property = true;
            }
            else if ( value.equals("0") ) {
                export_property = false;
            }
        }
        
        if(data.containsKey("property")) property = Functions.gvString(data, "property"); 
        if(data.containsKey("type")) type = Functions.gvString(data, "type"); 
        if(data.containsKey("component")) component = Functions.gvString(data, "component"); 
        if(data.containsKey("schema")) schema = Functions.gvString(data, "schema"); 
        if(data.containsKey("validation_type_export")) validation_type_export = Functions.gvString(data, "validation_type_export"); 
        if(data.containsKey("validation_type")) validation_type = Functions.gvString(data, "validation_type"); 
        if(data.containsKey("delimiter")) delimiter = Functions.gvString(data, "delimiter"); 
        if(data.containsKey("output_map")) output_map = Functions.gvString(data, "output_map"); 
        if(data.containsKey("display_name")) display_name = Functions.gvString(data, "display_name"); 
        if(data.containsKey("default_value")) default_value = Functions.gvString(data, "default_value"); 
        if(data.containsKey("property_desc")) property_desc = Functions.gvString(data, "property_desc"); 
        if(data.containsKey("preferred_order")) preferred_order = Functions.gvString(data, "preferred_order"); 
        if(data.containsKey("misc_properties")) misc_properties = Functions.gvString(data, "misc_properties"); 
        Object tmpObj = null;
        // The list keys are expected to hold ArrayLists already, as process produces; a raw comma
        // string here, such as "yes,on", is not split and becomes an empty list instead.
        if(data.containsKey("true_values")) {
            tmpObj = data.get("true_values");
            if (tmpObj != null && tmpObj instanceof ArrayList)
                true_values = (ArrayList<String>)tmpObj;
            else
                true_values = new ArrayList<String>();
        }
        if(data.containsKey("false_values")) {
            tmpObj = data.get("false_values");
            if (tmpObj != null && tmpObj instanceof ArrayList)
                false_values = (ArrayList<String>)tmpObj;
            else
                false_values = new ArrayList<String>();
        }
        if(data.containsKey("ignore_values")) {
            tmpObj = data.get("ignore_values");
            if (tmpObj != null && tmpObj instanceof ArrayList)
                ignore_values = (ArrayList<String>)tmpObj;
            else
                ignore_values = new ArrayList<String>();
        }
    }

    /**
     * Fills the per-thread cache and database slots only when they are empty, so repeated calls
     * are cheap; the cache link may stay null, but a missing database link always throws.
     */
    static public void cacheDB()
    throws ConnectionLostException, TelbeToException
    {
        // Cache any unserializable data
        if (Functions.is_null(cacheLink.get())) cacheLink.set(TelbeTo.getCacheLink());
        if (Functions.is_null(dbLink.get())) dbLink.set(TelbeTo.getDBLink());
        
        // Check and abort on failure
        if (dbLink.get() == null) throw new ConnectionLostException("Lost connection to database");
    }
    
    /**
     * Re-runs cacheDB so the thread now using the object has its own links.
     */
    public void __wakeup()
    throws ConnectionLostException, TelbeToException
    {
        cacheDB();
    }
    
    /**
     * Rewrites data in place and returns nothing, so callers must run it before fill or
     * Reflection.fill, which read the converted values.
     */
    static public void process(LinkedHashMap<String,Object> data)
    {
        if (data == null) return;

        // A missing key falls back to "", which leads to an empty list below.
        String tv = Functions.gv(data, "true_values", "").toString();
        String fv = Functions.gv(data, "false_values", "").toString();
        String iv = Functions.gv(data, "ignore_values", "").toString();
        
        if (!Functions.isEmpty(tv)) {
            // For example, a true_values column of "yes,on,1" becomes the list [yes, on, 1] under
            // the same key.
            data.put("true_values", Functions.explode(",", tv));
        }
        else {
            data.put("true_values", new ArrayList<String>());
        }

        if (!Functions.isEmpty(fv)) {
            data.put("false_values", Functions.explode(",", fv));
        }
        else {
            data.put("false_values", new ArrayList<String>());
        }

        if (!Functions.isEmpty(iv)) {
            data.put("ignore_values", Functions.explode(",", iv));
        }
        else {
            data.put("ignore_values", new ArrayList<String>());
        }
        
        String fd = Functions.gvString(data, "property_desc");
        // When no description is given, one is derived from property, lowercased after punctClean;
        // property must then be present in data.
        if (Functions.isEmpty(fd)) {
            data.put("property_desc", Functions.strtolower(Functions.punctClean(data.get("property").toString())));
        }
        
    }
    
    @SuppressWarnings("unchecked")
    static public LinkedHashMap<String,SchemaPropertyCore> getSchema()
    throws TelbeToException, ConnectionLostException
    {
        return getSchema("");
    }

    @SuppressWarnings("unchecked")
    static public LinkedHashMap<String,SchemaPropertyCore> getSchema(String schema)
    throws TelbeToException, ConnectionLostException
    {
        return getSchema(schema, false);
    }
    
    /**
     * returnID selects the map key: property names by default, or the primary key when true. Keys
     * are lowercased, so lookups must use lowercase names.
     */
    @SuppressWarnings("unchecked")
    static public LinkedHashMap<String,SchemaPropertyCore> getSchema(String schema, boolean returnID)
    throws TelbeToException, ConnectionLostException
    {
        if (schema == null) schema = "";
        String keyField;
        if (!returnID) {
            keyField = "property";
        }
        else {
            keyField = PK; //"ID"
        }
        
        // The key holds both the schema and the key field, so each schema can be cached twice,
        // once per key choice; for example getSchema("audio", true) builds its key from the text
        // "DRSchema_audio_ID".
        String cacheKey = TelbeTo.cacheKey("DRSchema_" + schema + "_" + keyField);
        LinkedHashMap<String,SchemaPropertyCore> lhm = null;
        
        // First check under the lock; a cached non-empty map is returned without doing the load
        // below.
        synchronized (schemas) {
            if (schemas.containsKey(cacheKey)) {
                lhm = schemas.get(cacheKey);
            }
        }
        
        // An empty cached map does not count as a hit, so a schema with no rows is queried again
        // on each call.
        if(lhm != null && lhm.size() > 0) return lhm;

        // Second check inside the same lock that guards the store, so two threads that both missed
        // do not both load and store the map.
        synchronized (schemas) {
            if (schemas.containsKey(cacheKey))
            {
                lhm = schemas.get(cacheKey);
            }
            
            if (lhm == null || lhm.size() == 0)
            {
                LinkedHashMap<String,Object> where = new LinkedHashMap<String,Object>();
                lhm = new LinkedHashMap<String,SchemaPropertyCore>();
            
                // An empty schema leaves the where map empty, which loads every row of the table
                // across all schemas.
                if(!Functions.isEmpty(schema)) {
                    where = DBLink.whereClause("schema", schema);
                }

                LinkedHashMap<String,Object> result = null;  

                DBLink dbl = dbLink.get();
                if (dbl == null) {
                    cacheDB();
                    dbl = dbLink.get();
                    if (dbl == null) throw new ConnectionLostException("Database not valid");
                }
                result = dbl.simpleFetch(table, DBLink.allFields, where);

                if (result != null) {
                    String tmpStr;
                    SchemaPropertyCore sp;
                    for (Map.Entry<String,Object> entry : result.entrySet()) {
                        LinkedHashMap<String,Object> row = (LinkedHashMap<String,Object>)entry.getValue();
                        if (row == null) continue;

                        // Each row goes through process and Reflection.fill via
                        // tempSchemaProperty; commit is false, so nothing is written.
                        sp = tempSchemaProperty(row, false);
                        try {
                          // If the key field cannot be read by reflection, the row is skipped.
                          // Rows with the same lowercased key overwrite earlier ones, so the last
                          // one wins.
                          tmpStr = Functions.nn(Reflection.getProperty(sp, keyField)).toLowerCase();
                        }
                        catch (Throwable e) {
                          continue;
                        }
                        lhm.put(tmpStr, sp);
                    }
                }
                // The stored map is the same instance returned to callers, so changes a caller
                // makes are seen by every later getSchema call with this key.
                schemas.put(cacheKey, lhm);
            }
        }
        return lhm;
    }

    static public SchemaPropertyCore getSchemaProperty(String property)
    throws TelbeToException, ConnectionLostException
    {
        return getSchemaProperty("", property);
    }
    
    /**
     * Returns null only for a null property; a property with no matching row still yields, and
     * caches, an object with default fields.
     */
    static public SchemaPropertyCore getSchemaProperty(String schema, String property)
    throws TelbeToException, ConnectionLostException
    {
        if (schema == null) schema = "";
        if (property == null) return null;

        // For example, getSchemaProperty("", "codec") builds its key from the text "DRSP__codec".
        String cacheKey = TelbeTo.cacheKey("DRSP_" + schema + "_" + property);
        boolean containsKey;
        
        synchronized (cacheArray) {
            containsKey = cacheArray.containsKey(cacheKey);
        }
        
        // When redetection is on, the cache is bypassed and the property is loaded from the
        // database again.
        if (containsKey && !TelbeTo.getRedetect())
        {
            SchemaPropertyCore nsp = null;
            
            synchronized (cacheArray) {
                if (cacheArray.containsKey(cacheKey)) {
                    nsp =  (SchemaPropertyCore) cacheArray.get(cacheKey);
                }
            }
            if (nsp != null) return nsp;
        }
        
        SchemaPropertyCore sp = new SchemaPropertyCore(0, schema, property);
        
        synchronized (cacheArray) {
            // The new object is stored when the key is absent, or replaces the cached one when
            // redetection is on; otherwise another thread stored the key first, and this call
            // returns its own fresh copy without caching it.
            if ( (cacheArray != null) && !cacheArray.containsKey(cacheKey) || TelbeTo.getRedetect() ) {
                cacheArray.put(cacheKey, sp);
            }
        }
        
        return sp;
    }
    
    // return the Object value in the qdt that corresponds to the nsp mappings
    static public Object getObjectValue(QuantumDataTree qdt, SchemaPropertyCore nsp)
    throws TelbeToException, ConnectionLostException
    {
        LinkedHashMap<String,Integer> importances = new LinkedHashMap<String,Integer>();
        return getObjectValue(qdt, nsp, importances);
    }
    
    /**
     * Turns one property into a value. It splits output_map into candidate paths, queries the tree
     * with each, falls back to default_value, separates importance suffixes, picks one value by
     * preferred_order or importance, converts it by type and validates it. importances receives
     * the importance of the chosen value or of all candidates.
     */
    static public Object getObjectValue(QuantumDataTree qdt, SchemaPropertyCore nsp, LinkedHashMap<String,Integer> importances)
    throws TelbeToException, ConnectionLostException
    {
        if (nsp == null) return null;
        if (nsp.error_trap != 0) return null;
        if (qdt == null) return null;
        // An empty tree still gives the default value when one is set, since the code below falls
        // back to default_value when no path yields values.
        if (qdt.treeCount() == 0 && qdt.qdcCount() == 0 && Functions.isEmpty(nsp.default_value)) return null;
        // In flat mode a path derived from the schema and type is added, so a property with no
        // output_map is still queried.
        boolean flat = TelbeTo.getPropertyBool("flat");

        if (Functions.isEmpty(nsp.output_map) && !flat) {
            return null;
        }

        boolean augmentQuery = false;
        boolean tempAugment = false;
        ArrayList<String> output_map_array = new ArrayList<String>();
        // Separators are checked in this order, so a map with newlines is split only on newlines
        // even if it also holds "^". Newline and "^" paths are tried in turn until one yields
        // values; "^+" paths are all queried and their values merged.
        if (Functions.in("\n", nsp.output_map)) {
            output_map_array = Functions.explode("\n", nsp.output_map);
        }
        else if (Functions.in("^+", nsp.output_map)) {
            // Augment within priority level
            output_map_array = Functions.explode("^+", nsp.output_map);
            augmentQuery = true;
        }
        else if (Functions.in("^", nsp.output_map)) {
            output_map_array = Functions.explode("^", nsp.output_map);
        }
        else {
            output_map_array.add(nsp.output_map);
        }

        // For example, schema "audio", property "mute" and type Boolean put "audio:mute//status"
        // in front of the mapped paths; types not listed add no path but still set tempAugment.
        if (flat) {
            // may have xml-like data with no mapping rule - supply one.
            // a dataquery path defines how to get where it's going uniquely, and supplies values.
            String path = nsp.schema + ":" + nsp.property;
            if (nsp.type.equals("Literal")) {
                // type is known, no values in the data - use description
                Functions.array_unshift(output_map_array, path + "//description");
            } 
            else if (nsp.type.equals("LiteralArray")) {
                // type is known, no values in the data - use description
                Functions.array_unshift(output_map_array, path + "//description");
            } 
            else if (nsp.type.equals("Dimension")) {
                // number with units returned in a hash - value = >number, units =>unit label
                Functions.array_unshift(output_map_array, path + "//has=dimension{value:*;units:none}");
            } 
            else if (nsp.type.equals("Boolean")) {
                Functions.array_unshift(output_map_array, path + "//status");
            } 
            else if (nsp.type.equals("Integer")) {
                // returns a straight number
                Functions.array_unshift(output_map_array, path + "//has=integer{value:*;units:none;flag:1}");
            }
            else if (nsp.type.equals("Float")) {
                // returns a straight float
                Functions.array_unshift(output_map_array, path + "//has=float{value:*;units:none;flag:1}");
            }      
            // Makes the loop below keep going after the first path even when it found values, so
            // the mapped paths are also tried.
            tempAugment = true;
        }

        ArrayList<String> valueArray = new ArrayList<String>();

        Object valueObj = null;

        Dataquery dataQuery = null;
        Iterator <String> iter = output_map_array.iterator();
        while(iter.hasNext())
        {
            String output_map = iter.next();
            
            // a "root*//descriptor//query" path queries every node under root with that descriptor
            ArrayList<QuantumDataTree> qdts = new ArrayList<QuantumDataTree>();
            
            if (output_map.contains("*//") && !output_map.contains(":*/")) {
                ArrayList<String> tmp = Functions.explode("*//", output_map);
                
                String rootPath = (String)Functions.array_shift(tmp); 
                QuantumDataTree node = qdt.getQDT(rootPath);
                // A root path missing from the tree ends the whole lookup with null, even if later
                // paths could match.
                if (node == null) {
                    return null;
                }

                String remainder = (String)Functions.array_shift(tmp);
                tmp = Functions.explode("//",remainder);
                
                String descriptor = (String)Functions.array_shift(tmp);
                if (descriptor == null) {
                    Functions.echo(output_map + " generated null descriptor");
                    System.exit(1);
                }

                // The remaining query runs once per node carrying the descriptor, and the values
                // of all nodes are merged and deduplicated.
                qdts = node.getQDTsWithDescriptor(descriptor);
                
                remainder = Functions.implode("//", tmp);
                dataQuery = new Dataquery(remainder);
                // LiteralArray asks the query for every match rather than a single one.
                dataQuery.array = (nsp.type.equals("LiteralArray"));
                dataQuery.useSubtree = nsp.use_subtree;

                for (QuantumDataTree newQDT : qdts) {
                    dataQuery.queryQDTWithPath(newQDT);
                    valueArray.addAll(dataQuery.result);
                }
                
                valueArray = Functions.array_unique(valueArray);
            }
            else {
                dataQuery = new Dataquery(output_map);
                dataQuery.array = (nsp.type.equals("LiteralArray"));
                dataQuery.useSubtree = nsp.use_subtree;
                dataQuery.queryQDTWithPath(qdt);
                if (dataQuery.result != null) valueArray.addAll(dataQuery.result);
            }
        
            // the first path was only the one supplied for flat mode - keep going
            if (tempAugment) {
                tempAugment = false;
                continue;
            }
        
            // Stops at the first path that gives values, unless the "^+" form asked for all paths
            // to be merged.
            if (!Functions.isEmpty(valueArray) && !augmentQuery) break;
        }

        // no pre-processing was possible
        if (valueArray.size() == 0) {
            // With no values from any path, default_value becomes the only candidate, or null is
            // returned when it is empty.
            if (Functions.isEmpty(nsp.default_value)) {
                return null;
            }
            else {
                valueArray.add(nsp.default_value);
            }
        }

        // Only exact duplicates are removed before importance is read, so "red%/%80" and
        // "red%/%90" both remain.
        valueArray = Functions.array_unique(valueArray);
        LinkedHashMap<String,Integer> valueHash = new LinkedHashMap<String,Integer>();
        valueObj = valueArray.get(0);
        // Values may carry an importance after "%/%"; the highest importance per value is kept in
        // valueHash and the bare values in valueArray2.
        if (!Functions.isEmpty(valueObj)) {
            // Split "value%/%importance" pairs, keeping the highest importance per value
            ArrayList<String> valueArray2 = new ArrayList<String>();
            while( valueArray.size()>0 )
            {
                String valueStr = Functions.nn(Functions.array_shift(valueArray));

                // A suffix that does not parse as an int leaves the default importance of 50.
                int tmpImportance = 50;
                ArrayList<String> tmpSplit = Functions.explode("%/%", valueStr);
                // The first value without a suffix is put back and ends the loop. If it is the
                // very first value, nothing is split and valueArray stays as it was; if it comes
                // later, valueArray is replaced below by the values split so far, and this and
                // later entries are dropped.
                if ( tmpSplit.size() <= 1 ) {
                    Functions.array_unshift(valueArray, tmpSplit.get(0));
                    break;
                }
                try {
                    tmpImportance = Functions.parseInt(tmpSplit.get(1));
                }
                catch (Throwable ex) { }
                valueArray2.add(tmpSplit.get(0));
    
                String tmpSplitKey = tmpSplit.get(0);
                // For example, ["red%/%80", "blue%/%60", "red%/%90"] gives valueHash {red=90,
                // blue=60} and valueArray2 [red, blue, red].
                if (!valueHash.containsKey(tmpSplitKey)) {
                    valueHash.put(tmpSplitKey, tmpImportance);
                }
                else {
                    int oldImportance = valueHash.get(tmpSplitKey);
                    if (tmpImportance > oldImportance) {
                        valueHash.put(tmpSplitKey, tmpImportance);
                    }
                }
            }

            if (valueArray2.size() > 0) {
                valueArray = valueArray2;
            }
            
        }
        else {
            // valueObj is empty
            if (Functions.isEmpty(nsp.default_value)) {
                return null;
            }
            else {
                // An empty first value is replaced by default_value, both as the result and in the
                // first slot of valueArray.
                valueObj = nsp.default_value;
                valueArray.set(0, (String)valueObj);
            }
        }
          
        boolean validated = false;
        
        String vt = "none";
        boolean vtExp = true;
        // validation_type_export, when set, wins over validation_type and is passed with the
        // export flag false; otherwise validation_type is passed with it true.
        if (!Functions.isEmpty(nsp.validation_type_export)) {
            vt = nsp.validation_type_export;
            vtExp = false;
        }
        else {
            vt = nsp.validation_type;
        }

        boolean prefFound = false;
        // LiteralArray properties return all values. Each is validated when validate_on_export is
        // 1, keeping the original text where validation yields an empty result. The values are
        // then deduplicated and either joined with delimiter into one trimmed string or returned
        // as the list.
        if (nsp.type.equals("LiteralArray"))
        {
            if(nsp.validate_on_export == 1)
            {
                // validate each item of the array
                for (int i = 0; i < valueArray.size(); i++) {
                    String tmpValue = valueArray.get(i);
                    tmpValue = Validator.validate(vt, tmpValue, vtExp);
                    if (!Functions.isEmpty(tmpValue)) {
                        valueArray.set(i, tmpValue.trim());
                    }
                }
                validated = true;
            }
            
            valueArray = Functions.array_unique(valueArray);
            String delimiter = nsp.delimiter;
            if (!Functions.isEmpty(delimiter)) {
                valueObj = Functions.implode(delimiter, valueArray).trim();
            }
            else {
                valueObj = valueArray;
            }
        }
        else if (valueArray.size() > 0 ) {
            // Resort to a non-array-driven pickup. Make it work like Literal
            if (nsp.preferred_order.equals("max")) {
                Functions.rsort(valueArray);
                valueObj = valueArray.get(0);
                valueHash.clear();
                prefFound = true;
            }
            else if (nsp.preferred_order.equals("min")) {
                Functions.sort(valueArray);
                valueObj = valueArray.get(0);
                valueHash.clear();
                prefFound = true;
            }
            else if (Functions.isEmpty(nsp.preferred_order) == false) {
                // Allows a specific preferred order of values to be specified
                // for example: value1,value2,value3,value4 
                ArrayList<String> preferred_order = Functions.explode(",",nsp.preferred_order);
                
                // if we are in flat mode, we are most interested in being true to the
                // source data, not the values it might contain. therefore we should
                // match up the "most preferred" value.
                if (flat) {
                    // In flat mode each preference is first validated with the same validation
                    // type and compared in that form; a match marks the value as validated, so it
                    // is not validated again at the end.
                    for(String order : preferred_order)
                    {
                        order = Functions.nn(Validator.validate(vt, order, vtExp));
                        if(valueArray.contains(order)) {
                            valueObj = order;
                            importances.put(order, valueHash.get(order));
                            valueHash = new LinkedHashMap<String,Integer>();
                            validated = true;
                            prefFound = true;
                            break;
                        }
                    }
                }

                // didn't make the flat_block, move along
                if (!prefFound) {
                   // The first preference present among the values wins; for example,
                   // preferred_order "high,medium,low" with values [low, medium] picks medium.
                   // Only the chosen value's importance is passed to importances.
                   for(String order : preferred_order) {
                       if (valueArray.contains(order)) {
                            valueObj = order;
                            importances.put(order, valueHash.get(order));
                            valueHash = new LinkedHashMap<String,Integer>();
                            prefFound = true;
                            break;
                       }
                   }
                }
            }
        
            // no preferred value found: pick the most important one
            if(!prefFound) {
                // Picks the value with the highest importance; when several share it, they are
                // reverse sorted and the first is taken, so {red=90, blue=90, green=10} gives red.
                // This is skipped when the last query was of type "qdc", and the first remaining
                // value is used instead.
                if (valueHash.size() > 0 && !dataQuery.queryType.equals("qdc")) {
                    Functions.arsort(valueHash);
                    
                    // ties on importance are broken by reverse sort order
                    ArrayList<String> vhKeys = Functions.array_keys(valueHash);
                    int topImportance = valueHash.get(vhKeys.get(0));
                    ArrayList<String> topValues = new ArrayList<String>(3);
                    for (String vhKey : vhKeys) {
                        if (valueHash.get(vhKey) == topImportance) {
                            topValues.add(vhKey);
                        }
                    }
                    Functions.rsort(topValues);
                    valueObj = Functions.array_shift(topValues);
                }
                else if (valueArray!= null && valueArray.size() > 0)
                {
                    valueObj = Functions.array_shift(valueArray);
                }
            }
        }
        
        // Dimension, Version, Literal and DateTime values pass through unchanged.
        if (nsp.type.equals("Dimension")) {
        }

        else if (nsp.type.equals("Version")) {
        }

        else if (nsp.type.equals("Literal")) {
        }

        else if (nsp.type.equals("Integer") || nsp.type.equals("ByteSize")) {
            try {
                // Integer and ByteSize values must parse as a whole long; a value like "12.5"
                // makes the method return null.
                valueObj = Long.parseLong(valueObj.toString());
            }
            catch (Throwable e) {
                return null;
            }
        }

        else if (nsp.type.equals("DateTime")) {
            
        }

        else if (nsp.type.equals("Boolean")) {
            // booleansAsStrings defaults to true when unset.
            Boolean boolAsString = TelbeTo.getPropertyBool("booleansAsStrings");
            if (boolAsString == null) boolAsString = true;
        
            boolean valBool = Functions.to_boolean(valueObj.toString());
            // With strings on, the first entry of true_values or false_values is returned in place
            // of the boolean, for example "yes" for a true value when true_values is [yes, on].
            // With an empty list, or with strings off, a Boolean is returned.
            if (boolAsString == true && valBool && nsp.true_values.size() > 0) {
                valueObj = nsp.true_values.get(0);
            }
            else if (boolAsString == true && !valBool && nsp.false_values.size() > 0) {
                valueObj = nsp.false_values.get(0);
            }
            else {
                valueObj = valBool;
            }
        }
        
        // Adds the importances left in valueHash; after a preferred_order choice this map is
        // empty.
        if (importances != null) importances.putAll(valueHash);

        // Lists are not validated here, and values already validated above are skipped.
        if (!validated && nsp.validate_on_export == 1 && valueObj != null && !Functions.is_array(valueObj)) {
            valueObj = Validator.validate(vt, valueObj.toString(), vtExp);
        }

        return valueObj;
    } // getObjectValue()
    
    static public LinkedHashMap<String,Object> export(QuantumDataTree qdt)
    throws TelbeToException, ConnectionLostException
    {
        return export(qdt,"");
    }
    
    /**
     * destSchema may name several schemas separated by commas. Their properties are exported into
     * one map, so a later schema overwrites an earlier one's entry with the same name.
     */
    static public LinkedHashMap<String,Object> export(QuantumDataTree qdt, String destSchema)
    throws TelbeToException, ConnectionLostException
    {
        if (destSchema == null) destSchema = "";
        TelbeTo.checkPoint("Processing packages");
        
        if (qdt == null) return new LinkedHashMap<String,Object>();

        // Runs once per export, before the schema loop, so every schema reads the same processed
        // tree.
        qdt.processPackages();
        TelbeTo.checkPoint("Importing schemas");
        
        LinkedHashMap<String,Object> output = new LinkedHashMap<String,Object>();
        
        ArrayList<String> schemas = Functions.explode(",", destSchema);
        for (String toSchema: schemas) {
            LinkedHashMap<String,SchemaPropertyCore> translate = getSchema(toSchema);
            TelbeTo.checkPoint("Translating");
            if (translate == null) continue;
        
            //Regularized output
            for (Map.Entry<String,SchemaPropertyCore> entry : translate.entrySet()) {
                SchemaPropertyCore nsp = entry.getValue();
                
                // Properties with error_trap set or no output_map are skipped, even in flat mode
                // where getObjectValue could still derive a path.
                if (nsp == null || nsp.error_trap != 0 || Functions.isEmpty(nsp.output_map)) continue;

                String display_name;
                // In strict mode the display name is used as the output key, falling back to the
                // property name when it is empty.
                if (TelbeTo.getStrictExportNames()) {
                    display_name = nsp.display_name;
                    if (Functions.isEmpty(display_name)) display_name = nsp.property;
                }
                else {
                    display_name = nsp.property;
                }

                LinkedHashMap<String,Integer> importances = new LinkedHashMap<String,Integer>();
                Object valueObj = getObjectValue(qdt,nsp,importances);
                
                // Empty results are left out of the output rather than stored as empty values.
                if (!Functions.isEmpty(valueObj)) {
                    output.put(display_name, valueObj);
                }
            }
        }
        return output;
    }
    
    static public SchemaPropertyCore tempSchemaProperty(LinkedHashMap<String,Object> data)
    throws TelbeToException, ConnectionLostException
    {
        return tempSchemaProperty(data, false);
    }
    
    public long commit() {
    	return -1;
    }
    
    /**
     * Builds a property object from map data without a database query. The no-argument constructor
     * still calls cacheDB, so a database link is needed, and data is changed in place by process.
     */
    static public SchemaPropertyCore tempSchemaProperty(LinkedHashMap<String,Object> data, boolean commit)
    throws TelbeToException, ConnectionLostException
    {
        if (data == null) return null;

        SchemaPropertyCore nsp = new SchemaPropertyCore();
        process(data);
        Reflection.fill(nsp,data);

        // Only an object whose ID is still 0 after filling is committed, and only when commit is
        // true.
        if (nsp.ID == 0 && commit)
        {
            // Callers without learning rights get an error raised through trigger_error and a null
            // result.
            if (!TelbeTo.canLearn()) {
                Functions.trigger_error("New schema item from unqualified person: "+data.get("property").toString()+" "+data.get("schema").toString(), null, true);
                return null;
            }
            
            // A failed commit (-1) gives null; only a written row is recorded as an insert.
            if (nsp.commit() < 0) return null;
            
            DBLink dbl = dbLink.get();
            if (dbl == null) throw new ConnectionLostException("Connection to DB lost");
            dbl.recordInsert(nsp.tablename, String.valueOf(nsp.ID));
        }
    
        return nsp;
    }
    
}
