package com.telbeto.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A signature row from the "sigs" table. The text before "//" is split on ":" into SigParts, and
 * all of them must match a user agent. The text after "//" holds property expressions separated by
 * "^".
 */
final public class Sig
{
 
  static boolean load_all = true;
  
  static ThreadLocal<DBLink> dbLink = new ThreadLocal<>();
  
  static ThreadLocal<Cache> cacheLink = new ThreadLocal<>();
  
  /**
   * Shared indexes filled by loadSigs_all. Keys are insertion counters "0", "1", and so on, which
   * detect walks in that order.
   */
  static volatile LinkedHashMap<String, Sig> sigs = new LinkedHashMap<>();
  static volatile LinkedHashMap<String, LinkedHashMap<String, Sig>> sigsByPath = new LinkedHashMap<>();
  static volatile LinkedHashMap<String, LinkedHashMap<String, Sig>> sigsByHeader = new LinkedHashMap<>();

  /**
   * Internal flag set once a requested flush has reloaded the signatures
   */
  public static boolean flushed = false;
  
  
  /**
   * Failures are swallowed here because the links are per thread; cacheDB fetches them again on
   * whichever thread needs them.
   */
  static
  {
    TelbeTo.registerClass("Sig");
    
    try
    {
      if (Functions.is_null(cacheLink.get())) cacheLink.set(TelbeTo.getCacheLink());
      if (Functions.is_null(dbLink.get())) dbLink.set(TelbeTo.getDBLink());
    }
    catch(Exception e){}
    
  }
  
  /**
   * Signature string
   */
  private String sigString = "";
  
  /**
   * Serial path
   */
  private String path = "";
  
  /**
   * Array of sig parts to process
   */
  private ArrayList<Object> sigArray = new ArrayList<>();
  
  /**
   * Additional signature for property detection
   */
  private String propertySig = "";
  
  /**
   * Found properties
   */
  private ArrayList<String> properties = new ArrayList<>();
  
  /**
   * Importance for the signature
   */
  private int importance = 0;
  
  /**
   * get a new sig
   * @throws ConnectionLostException 
   * @throws TelbeToException 
   */
  Sig () throws ConnectionLostException, TelbeToException
  {
    this(""); 
  }
  
  /**
   * Get a new sig
   * @param string
   * @throws ConnectionLostException 
   * @throws TelbeToException 
   */
  Sig (String string) throws ConnectionLostException, TelbeToException
  {
    // Fills this thread's links first. It throws ConnectionLostException if no database link can
    // be had, so no Sig is built without one.
    cacheDB();
    
    sigString = string;
    parse();
  }
  
  /**
   * Refresh the cache and db links
   * @throws ConnectionLostException 
   * @throws TelbeToException 
   */
  static void cacheDB() throws ConnectionLostException, TelbeToException
  {
    // Only unset links are fetched. The exception below is thrown only when the database link is
    // still null after that attempt.
    if (Functions.is_null(cacheLink.get())) cacheLink.set(TelbeTo.getCacheLink());
    if (Functions.is_null(dbLink.get())) dbLink.set(TelbeTo.getDBLink());
    if (dbLink.get() == null)
    {
      throw new ConnectionLostException("Lost connection to database");
    }
  }
  
  /**
   * Handle sleep/wakeup
   */
  void __wakeup() throws ConnectionLostException, TelbeToException
  {
    cacheDB();
  }
  
  /**
   * Handle sleep/wakeup
   */
  ArrayList<String> __sleep()
  {
    // Returns the names of every field reported by Reflection.get_object_vars for this object.
    LinkedHashMap<String, Object> ov = Reflection.get_object_vars(this);
    return Functions.array_keys_string(ov);
  }
  
  /**
   * Parse the signature into it's component parts
   * @throws ConnectionLostException 
   * @throws TelbeToException 
   */
  void parse() throws ConnectionLostException, TelbeToException
  {
    // Example: "A:B//C" gives propertySig "C" and the two parts "A" and "B". Each piece is
    // unescaped only after the split.
    if (Functions.isEmpty(sigString)) return;
    
    ArrayList<String> tmp = Functions.explode("//", sigString);
    if (tmp.size() > 1) propertySig = tmp.get(1);
    ArrayList<String> array = Functions.explode(":", tmp.get(0));
    
    for (String string : array)
    {
      string = TelbeTo.unescapeDescriptor(string);
      SigPart sig = new SigPart(string);
      sigArray.add(sig);
    }
  }
  
  /**
   * Process the User Agent return the entity signature for the sig or null
   * @param string
   * @return
   * @throws TelbeToException 
   * @throws ConnectionLostException 
   */
  synchronized EntitySig  getES(String string) throws TelbeToException, ConnectionLostException
  {
    // Every part must return text and leave found true, otherwise the result is null. The first
    // failing part stops the loop. Synchronized because the Sig and its SigParts are shared by
    // every thread and hold per-call state.
    if (Functions.isEmpty(string)) return null;
    
    ArrayList<String> output = new ArrayList<>();
    SigPart part = null;
    String result = null;

    if (sigArray == null)
    {
      return null;
    }
    
    properties = new ArrayList<>();
    for (Object sigObj : sigArray)
    {
      part = (SigPart)sigObj;
      result = part.process(string);
      if (result == null)
      {
        return null;
      }
      else if (part.found == false)
      {
        return null;
      }
      
      output.add(result);
      // Part properties are gathered in signature order into an instance list begun anew on each
      // call, so a failed call leaves none behind.
      properties.addAll(part.properties);
    }
    
    if (!Functions.isEmpty(propertySig))
    {
      ArrayList<String> propSigArray = null;
      
      // Each "^"-separated expression is matched on its own. A non-empty result is stored as
      // "path//result", e.g. path "a/b" and result "x" give "a/b//x".
      if (Functions.strpos(propertySig, "^") > -1)
      {
        propSigArray = Functions.explode("^", propertySig);
      }
      else
      {
        propSigArray = new ArrayList<String>();
        propSigArray.add(propertySig);
      }
      
      for (String propSig : propSigArray)
      {
        part = new SigPart (propSig);
        String property = part.process(string);
      
        if (!Functions.isEmpty(property)) properties.add(path + "//" + property);
      }
    }
    
    EntitySig es = new EntitySig(output, sigString, path);
    es.importance = importance;
    
    //Get any properties that were present in the signature
    if (properties.size() > 0) es.addProperties(properties);
    
    // A new list, not a cleared one: es keeps this one.
    properties = new ArrayList<>();
    
    return es;
  }
  
  /**
   * Load signatures from the database
   * @throws TelbeToException 
   * @throws ConnectionLostException 
   */  
  static synchronized void loadSigs_all () throws TelbeToException, ConnectionLostException
  {
    loadSigs_all(false);
  }
  
  /**
   * Load signatures from the database
   * @param flush
   * @throws TelbeToException 
   * @throws ConnectionLostException 
   */  
  static synchronized void loadSigs_all (boolean flush) throws TelbeToException, ConnectionLostException
  {
    // Returns at once when all three indexes hold data, unless a flush is requested that has not
    // yet run. flushed is set after a load made for a flush, so a flush reloads at most once.
    if (sigs != null && sigs.size() > 0 && sigsByPath != null && sigsByPath.size() > 0 && sigsByHeader != null && sigsByHeader.size() > 0) if (!TelbeTo.getFlush() || flushed) return;
    
    TelbeTo.checkPoint("Loading sigs");
    // This local shadows the static map, which is therefore written below as Sig.sigs.
    LinkedHashMap<String, Object> sigs = null;
    Sig sig = null;
    String header = "";
    String path = "";
    String importance = "";
    LinkedHashMap<String, Sig> tmpHM = new LinkedHashMap<>();

    LinkedHashMap<String, Object> orderClause = new LinkedHashMap<>();
    // Rows are read in ordinal order. The counter keys preserve that order, and detect's
    // first-wins rule depends on it.
    orderClause.put("ordinal", "ASC");
    
    DBLink db = dbLink.get();
    if (db == null)
    {
      cacheDB();
      db = dbLink.get();
      if (db == null)
      {
        throw new ConnectionLostException("Sigs lost DB");
      }
    }
    sigs = db.simpleFetch("sigs", DBLink.allFields, DBLink.emptyHash, orderClause);

    if (sigs == null) return;
    // A reload starts from empty indexes, so changed or removed rows don't linger.
    Sig.sigs = new LinkedHashMap<>();
    sigsByPath = new LinkedHashMap<>();
    sigsByHeader = new LinkedHashMap<>();
    
    for (Map.Entry<String, Object> entry : sigs.entrySet())
    {
      LinkedHashMap<String, Object> row =  (LinkedHashMap)entry.getValue();
      if (row == null)
      {
        continue;
      }
      
      String sigText = row.get("sig").toString();
      if (sigText == null) continue;
      
      sig = new Sig(sigText);
      header = Functions.gvString(row, "header");
      path = Functions.gvString(row, "path");
      
      
      
      // An importance that fails to parse leaves the Sig's importance at 0.
      if (row.containsKey("importance"))
      {
        importance = (String)row.get("importance");
        try
        {
          sig.importance = Functions.parseInt(importance);
        }
        catch (Throwable e) {}
      }
      sig.path = path;
      
      //Add to all sigs
      synchronized (Sig.sigs)
      {
        // The key is the current size, so keys stay contiguous from "0" to "n-1", as detect's
        // index loop expects.
        Sig.sigs.put(String.valueOf(Sig.sigs.size()), sig);
      }
      
      synchronized (sigsByHeader)
      {
        if (!sigsByHeader.containsKey(header)) sigsByHeader.put(header, new LinkedHashMap<>());
        tmpHM = sigsByHeader.get(header);
        tmpHM.put(String.valueOf(tmpHM.size()), sig);
      }
      
      synchronized (sigsByPath)
      {
        if (!sigsByPath.containsKey(path)) sigsByPath.put(path, new LinkedHashMap<>());
        tmpHM = sigsByPath.get(path);
        tmpHM.put(String.valueOf(tmpHM.size()), sig);
      }
    }
    flushed = TelbeTo.getFlush();
    TelbeTo.checkPoint("Loaded Sigs");
  }
  
  /**
   * Get sigs from the array belonging to the header
   * @param header
   * @return
   * @throws TelbeToException 
   * @throws ConnectionLostException 
   */
  static LinkedHashMap<String, Sig> getSigsForHeader(String header) throws TelbeToException, ConnectionLostException
  {
    loadSigs_all();
    
    LinkedHashMap<String, Sig> sigs = null;
    // Returns the shared map itself when present, otherwise a new empty map, never null.
    if (sigsByHeader.containsKey(header)) sigs = sigsByHeader.get(header);
    
    if (sigs == null || sigs.size() <= 0) return new LinkedHashMap<>();
    return sigs;
  }  
  
  /**
   * Get sigs from the array belonging to the path
   * @param path
   * @return
   * @throws TelbeToException 
   * @throws ConnectionLostException 
   */
  static LinkedHashMap<String, Sig> getSigsForPath(String path) throws TelbeToException, ConnectionLostException
  {
    loadSigs_all();
    
    LinkedHashMap<String, Sig> sigs = null;
    // Returns the shared map itself when present, otherwise a new empty map, never null.
    if (sigsByPath.containsKey(path)) sigs = sigsByPath.get(path);
    
    if (sigs == null || sigs.size() <= 0) return new LinkedHashMap<>();
    return sigs;
  }
  
  /**
   * Detect the signature for the passed UserAgent
   * @param string
   * @return
   * @throws TelbeToException 
   * @throws ConnectionLostException 
   */
  static EntitySigCollection detect(String string) throws TelbeToException, ConnectionLostException
  {
    return detect(string, "", "");
  }
  
  /**
   * Detect the signature for the passed UserAgent
   * @param string
   * @param header
   * @return
   * @throws TelbeToException 
   * @throws ConnectionLostException 
   */
  static EntitySigCollection detect(String string, String header) throws TelbeToException, ConnectionLostException
  {
    return detect(string, header, "");
  }
  
  /**
   * Detect the signature for the passed UserAgent
   * @param string
   * @param header
   * @param path
   * @return
   * @throws TelbeToException 
   * @throws ConnectionLostException 
   */
  static EntitySigCollection  detect(String string, String header, String path) throws TelbeToException, ConnectionLostException
  {
    // A header takes precedence over a path, and with neither all sigs are scanned. Returns null
    // when no sigs apply, but an empty collection when string is null.
    LinkedHashMap<String, Sig> sigP = null;
    //Load sigs
    loadSigs_all();
    
    //Get any sigs for the tree node / path
    if (!Functions.isEmpty(header))
    {
      if (sigsByHeader.containsKey(header))  sigP = sigsByHeader.get(header);
    }
    else if (!Functions.isEmpty(path))
    {
      if (sigsByPath.containsKey(path)) sigP = sigsByPath.get(path);
    }
    else
    {
      sigP = sigs;
    }
    
    if (sigP == null || sigP.size() == 0) return null;
    // A shallow copy, so later additions to the shared map do not change this loop; the Sig
    // objects themselves are still shared.
    LinkedHashMap<String, Sig> sigs = (LinkedHashMap<String, Sig>)sigP.clone();
    EntitySigCollection detected = new EntitySigCollection();
    
    if (string == null) return detected;
    
    Sig sig = null;
    PhpObject phpo = null;
    Object obj = null;
    SigPart sp = null;
    EntitySig es = null;
    String et = "";
    
    int size = sigs.size();
    // Walks keys "0" to "size-1", matching the counter keys written by loadSigs_all.
    for (int i=0; i<size;i++)
    {
      obj = null;
      String key = String.valueOf(i);
      if (sigs.containsKey(key)) obj = sigs.get(key);
      if (obj == null) continue;
      
      if (obj instanceof PhpObject)
      {
        phpo =  (PhpObject)obj;
        obj =  phpo.getRealObject();    
      }
      
      if (obj instanceof Sig)
      {
        sig = (Sig)obj;
        // Sigs without "(" are skipped, as are sigs with no parts.
        if (Functions.stripos(sig.sigString, "(") == -1 || sig.sigArray == null || sig.sigArray.size() == 0)
        {
          continue;
        }
        
        sp = (SigPart)sig.sigArray.get(0);
                
        //Prevent the same entityType being loaded twice
        et = new StringBuilder(String.valueOf(sp.startPart)).append(sp.endPart).toString();
        // Only one Device, Browser or Tablet sig is kept per detection; the earliest by ordinal
        // wins. Other types may add several.
        if ((et.equals("Device") || et.equals("Browser") || et.equals("Tablet")) && detected.entityTypes.contains(et)) {
          continue;
        }        
        
        //Add detected to collection
        es = sig.getES(string);
        if (es != null) 
        {
          TelbeTo.checkPoint(new StringBuilder("Added Sig ").append(es.sig).toString());
          detected.addES(es);        
        }
      }
    }
    return detected;
  }
  
  /**
   * Handle sleep/wakeup
   */
  ArrayList<String> _sleep()
  {
    LinkedHashMap<String, Object> ov = Reflection.get_object_vars(this);
    return Functions.array_keys_string(ov);
  }
}
