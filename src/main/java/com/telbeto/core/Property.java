/*
 * Holds the datapoints of one named property in a map keyed by each datapoint's hash, and keeps
 * two lookup indexes over those hashes: contexts (context, label, units) and labels (label,
 * context, units, units again). Datapoints arrive through addDatapoint or merge, which store
 * clones and either index them at once or leave indexing to a later reindex, which also re-keys
 * entries whose hash has drifted. getValueFromExampleDP answers queries by walking the contexts
 * index back to the map and records an access on each match, which prune and toStringArray(true)
 * later read. Lock, importance, source and brand calls fan out to the stored datapoints, and close
 * tears the structure down.
 */
package com.telbeto.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;

final class Property implements Cloneable
{
  String property;
  /**
   * Index from context to label to units to the list of datapoint hashes; a hash can appear more
   * than once, because addDatapoint appends it again when it merges into an existing entry.
   */
  LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>> contexts = new LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>>( );
  ArrayList<String> done = new ArrayList<String>( );
  /**
   * Index from label to context to units to a second map keyed by the same units string to the
   * hash list, so a lookup reads labels.get(l).get(c).get(u).get(u).
   */
  LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>>> labels = new LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>>>( );
  /**
   * Keys are meant to equal each datapoint's hash(); reindex and getValueFromExampleDP move
   * entries whose hash has changed, and the map's insertion order is the order of the listing
   * methods.
   */
  public LinkedHashMap<String, Datapoint> datapoints = new LinkedHashMap<String, Datapoint>( );
  
  /**
   * Set by applyLock; while true, delete and prune do nothing.
   */
  boolean locked = false;
  static int trustMin = 1;
  
  static Integer nullFlagValue = null;
  
  Property( ) {
    this("");
  }
  
  Property(String property) {
    this.property = property;
  }
  
  /**
   * Builds a Property with the same name and a clone of each non-null datapoint under its old key,
   * then reindex rebuilds both indexes and re-keys any clone whose hash differs. The property's
   * own lock flag is not copied, so the clone starts unlocked.
   */
  @Override
  public Property clone( ) 
  {
    Property cloneProperty = new Property(property);
    cloneProperty.datapoints = new LinkedHashMap<String, Datapoint>( );
    
    if (datapoints != null && datapoints.size() > 0)
    {
      ArrayList<String> dpKeys = Functions.array_keys_string(datapoints);
      for (String dpKey : dpKeys)
      {
        Datapoint dp = datapoints.get(dpKey);
        if (dp == null) {
          continue;
        }
        
        Datapoint dpClone = dp.clone( );
        if (dpClone != null) {
          cloneProperty.datapoints.put(dpKey, dpClone);
        }
      }
      
      cloneProperty.reindex( );
    }
    
    return cloneProperty;
  }
  
  void lock( ) {
    applyLock(true);
  }
  
  void unlock( ) {
    applyLock(false);
  }
  
  /**
   * Sets this property's flag and passes the same value to each non-null datapoint, so lock and
   * unlock act on the whole property.
   */
  void applyLock(boolean lockType) {
    locked = lockType;
    if (datapoints == null) return;
    
    ArrayList<String> keys = Functions.array_keys_string(datapoints);
    for (String key : keys)
    {
      Datapoint tmp = datapoints.get(key);
      if (tmp == null) continue;
      
      tmp.applyLock(lockType);
    }
  }
  
  boolean isLocked( ) {
    return locked;
  }
  
  /**
   * Rebuilds the indexes after deserialization, since __sleep leaves them out.
   */
  public void __wakeup( )
  {
    reindex( );
  }
  
  /**
   * Returns the field names to serialize: those reported by Reflection.get_object_vars minus the
   * two indexes, which __wakeup regenerates from datapoints.
   */
  public ArrayList<String> __sleep( )
  {
    LinkedHashMap<String, Object> ov = Reflection.get_object_vars(this);
    
    ov.remove("labels");
    ov.remove("contexts");
    return Functions.array_keys_string(ov);
  }
  
  /**
   * Adds the offset to each datapoint's importance; an offset of zero returns at once.
   */
  void addImportance(int importance)
  {
    if (importance == 0) return;
    
    ArrayList<String> hashes = Functions.array_keys_string(datapoints);
    for (String hash : hashes)
    {
      Datapoint dp = datapoints.get(hash);
      dp.addImportance(importance);
    }
  }
  
  /**
   * A null source changes nothing; otherwise each non-null datapoint receives it, found through
   * the position list of datapointHashes.
   */
  void setSource(String source)
  {
    if (source == null) return;
    
    ArrayList<String> hashes = this.datapointHashes( );
    ArrayList<Integer> keys = Functions.array_keys(hashes);
    for (Integer key : keys)
    {
      Datapoint dp = datapoints.get(hashes.get(key));
      if (dp != null) dp.setSource(source);
    }
  }
  
  void setImportance(int importance)
  {
    ArrayList<String> hashes = Functions.array_keys_string(this.datapoints);
    for (String hash : hashes)
    {
      Datapoint dp = datapoints.get(hash);
      dp.setImportance(importance);
    }
  }
  
  void rebrand(String brand) {
    rebrand(brand, false);
  }
  
  /**
   * Adds brand to each non-null datapoint.
   */
  void rebrand(String brand, boolean clear)
  {
    ArrayList<String> hashes = Functions.array_keys_string(this.datapoints);
    if (hashes == null) return;
    
    for (String hash : hashes)
    {
      Datapoint dp = datapoints.get(hash);
      if (dp != null) dp.addBrand(brand);
    }
  }
  
  /**
   * Removes each datapoint whose key also appears among propertyToDelete's keys, then rebuilds the
   * indexes. Nothing happens when this property is locked or has no map, when propertyToDelete or
   * this name counts as empty, or when the names differ, so deleting with a "size" property from a
   * "speed" property is a no-op.
   */
  void delete(Property propertyToDelete)
  {
    if (this.isLocked( )) return;
    if (this.datapoints == null) return;
    if (Functions.isEmpty(propertyToDelete)) return;
    if (Functions.isEmpty(property)) return;
    if (!(propertyToDelete.property.equals(property))) return;
    
    ArrayList<String> dpHashes = Functions.array_keys_string(propertyToDelete.datapoints);
    if (dpHashes != null)
    {
      for (String dpHash : dpHashes) {
        datapoints.remove(dpHash);
      }
    }
    
    this.reindex( );
  }
  
  /**
   * Moves the datapoints of newProperty into this one: each is added without indexing, any failure
   * is ignored, and it is then removed from newProperty unless newProperty is locked. The indexes
   * are rebuilt once at the end instead of once per datapoint.
   */
  void merge(Property newProperty)
  {
    if (newProperty == null) return;
    if (newProperty.datapoints == null) return;
    
    ArrayList<String> hashes = Functions.array_keys_string(newProperty.datapoints);
    if (hashes == null) return;
    
    for (String hash : hashes)
    {
      Datapoint dp = newProperty.datapoints.get(hash);
      try
      {
        this.addDatapoint(dp, false);
      } catch (Throwable e) {}
      
      if (!newProperty.isLocked( ))
        newProperty.datapoints.remove(hash);
    }
    
    this.reindex( );
  } 
  
  /**
   * Throws away both indexes and rebuilds them. Null entries are dropped, and any datapoint whose
   * hash no longer matches its key is moved to its current hash. A TelbeToException stops the
   * rebuild and leaves the indexes partly filled.
   */
  void reindex()
  {
    try
    {
      contexts = new LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>>( );
      labels = new LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>>>( );
      
      ArrayList<String> hashes = Functions.array_keys_string(datapoints);
      for (String hash : hashes)
      {
        Datapoint datapoint = datapoints.get(hash);
        if (datapoint == null ) {
          datapoints.remove(hash);
          continue;
        }
        
        String dpHash = datapoint.hash( );
        addDatapointToContext(datapoint, dpHash);
        addDatapointToLabels(datapoint, dpHash);
        
        // A datapoint whose hash changed since it was stored moves to its new key; the indexes
        // above already use dpHash, so they agree with it. The move appends the entry at the end
        // of the map's order and replaces any entry already under that hash.
        if (!(hash.equals(dpHash)))
        {
          datapoints.remove(hash);
          datapoints.put(dpHash, datapoint);
        }
      }
    }
    catch (TelbeToException e) {} 
  }
  
  /**
   * Drops each unlocked datapoint whose access count is zero; a locked property keeps everything.
   */
  void prune( )
  {
    if (locked) return;
    
    ArrayList<String> hashes = Functions.array_keys_string(this.datapoints);
    for (String hash : hashes)
    {
      Datapoint dp = datapoints.get(hash);
      if (dp != null && dp.getAccessCount( ) == 0 && !dp.isLocked( ))
      {
        datapoints.remove(hash);
      }
    }
  }
  
  /**
   * Writes cnt straight into each datapoint's access_count; with no argument it sets zero, after
   * which prune removes any datapoint not accessed again.
   */
  void resetCount(int cnt) 
  {
    ArrayList<String> hashes = Functions.array_keys_string(datapoints);
    for (String hash : hashes)
    {
      Datapoint dp = datapoints.get(hash);
      if (dp == null) continue;
      else dp.access_count = cnt;
    }
  }
  void resetCount( ) {
    resetCount(0);
  }
  
  void addDatapoint(Datapoint datapoint) throws TelbeToException {
    addDatapoint(datapoint, true);
  }    
  
  /**
   * Stores a clone, so later changes to the caller's object do not reach this property;
   * processValue runs before hashing so the key reflects the processed value.
   */
  void addDatapoint(Datapoint originalDatapoint, boolean index) throws TelbeToException
  {
    Datapoint datapoint = originalDatapoint.clone( );
    datapoint.processValue( );

    String dpHash = datapoint.hash( );
    // When the hash is already present, the new clone is merged into the stored datapoint instead
    // of replacing it, and exceptions from mergeWith are swallowed.
    if (datapoints.containsKey(dpHash))
    {
      Datapoint dp = datapoints.get(dpHash);
      try
      {
        dp.mergeWith(datapoint);
      } catch (Throwable e) {}
    }
    else
      datapoints.put(dpHash, datapoint);
    
    // With index false, as merge uses it, the caller must reindex afterwards. Otherwise the hash
    // is appended to both indexes even after a merge, and only a TelbeToException from the context
    // index reaches the caller.
    if (!index) return;
    addDatapointToContext(datapoint);
    try
    {
      addDatapointToLabels(datapoint);
    } catch (Throwable e) {}
  }
  
  void addDatapointToContext(Datapoint datapoint) throws TelbeToException {
    addDatapointToContext(datapoint, "");
  }
  
  /**
   * Appends hash under context, label and units, creating each missing level; an empty hash is
   * computed from the datapoint. For context "net", label "speed", units "ms", the hash lands in
   * contexts.get("net").get("speed").get("ms").
   */
  void addDatapointToContext(Datapoint datapoint, String hash) throws TelbeToException
  {
    String context = datapoint.context;
    String label = datapoint.label;
    String units = datapoint.units;
    
    if (Functions.isEmpty(hash))
      hash = datapoint.hash( );
    
    if (contexts == null)
      contexts = new LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>>( );
    
    if (!contexts.containsKey(context))
      contexts.put(context, new LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>( ));
    
    LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>> labelMap = this.contexts.get(context);
    if (!labelMap.containsKey(label))
      labelMap.put(label, new LinkedHashMap<String, ArrayList<String>>( ));
    
    LinkedHashMap<String, ArrayList<String>> unitsMap = labelMap.get(label);
    if (!unitsMap.containsKey(units))
      unitsMap.put(units, new ArrayList<String>( ));
    
    ArrayList<String> tmpArray = unitsMap.get(units);
    
    tmpArray.add(hash);
  }
  
  void addDatapointToLabels(Datapoint datapoint) throws TelbeToException {
    addDatapointToLabels(datapoint, "");
  }
  
  /**
   * Same as the context index but ordered label, context, units, with units used as the key at two
   * nested levels.
   */
  void addDatapointToLabels(Datapoint datapoint, String hash) throws TelbeToException
  {
    if (Functions.isEmpty(hash))
      hash = datapoint.hash( );
    
    String context = datapoint.context;
    String label = datapoint.label;
    String units = datapoint.units;
    
    if (labels == null)
      labels = new LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>>>( );
    
    if (!labels.containsKey(label))
      labels.put(label, new LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>>( ));
    
    LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>> contextMap = this.labels.get(label);
    if (!contextMap.containsKey(context))
      contextMap.put(context, new LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>>( ));
    
    LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>> unitsMap = contextMap.get(context);
    if (!unitsMap.containsKey(units))
      unitsMap.put(units, new LinkedHashMap<String, ArrayList<String>>( ));
    
    LinkedHashMap<String, ArrayList<String>> unitsHM = unitsMap.get(units);
    if (!unitsHM.containsKey(units))
      unitsHM.put(units, new ArrayList<String>( ));
    
    ArrayList<String> tmpArray = unitsHM.get(units);
    
    tmpArray.add(hash);
  }
  
  ArrayList<String> datapointHashes( )
  {
    return Functions.array_keys_string(datapoints);
  }
  
  /**
   * Returns clones of the stored datapoints under the example's context, label and units that pass
   * compliesWithDP, sorted by the example's wildcard field. An example without a wildcard field,
   * or a context, label or units missing from the index, gives an empty list. Each match gets
   * recordAccess on the stored copy, so a queried datapoint survives prune.
   */
  ArrayList<Datapoint> getValueFromExampleDP(Datapoint datapoint) throws TelbeToException
  {
    String context = Functions.nn(datapoint.context);
    String label = Functions.nn(datapoint.label);
    String units = Functions.nn(datapoint.units);
    
    String key = datapoint.getWildcardField( );
    if (Functions.isEmpty(key)) return new ArrayList<Datapoint>( );
    
    ArrayList<Datapoint> output = new ArrayList<Datapoint>( );
    if (contexts == null) return output;
    
    if (!contexts.containsKey(context)) return output;
    LinkedHashMap<String, LinkedHashMap<String, ArrayList<String>>> tmpHM = contexts.get(context);
    
    if (!tmpHM.containsKey(label)) return output;
    LinkedHashMap<String, ArrayList<String>> tmpHM2 = tmpHM.get(label);
    
    if (!tmpHM2.containsKey(units)) return output;
    ArrayList<String> dpHashArray = tmpHM2.get(units);
    
    Datapoint candidate, dp;
    String candidateHash;
    // This local map shadows the field, so this.datapoints below means the stored map; keying by
    // hash folds duplicate index entries into one result.
    LinkedHashMap<String, Datapoint> datapoints = new LinkedHashMap<String, Datapoint>( );
    
    
    for (String hash : dpHashArray)
    {
      dp = null;
      // A hash missing from the map is searched for among the current hashes of all stored
      // datapoints; if none matches, dp stays null and the hash is skipped.
      if (!this.datapoints.containsKey(hash))
      {
        ArrayList<String> dpKeys = Functions.array_keys_string(this.datapoints);
        for (String dpKey : dpKeys)
        {
          candidate = this.datapoints.get(dpKey);
          candidateHash = candidate.hash( );
          
          // the hash has changed: re-key the datapoint under its current hash
          if (!candidateHash.equals(hash)) continue;
          
          this.datapoints.remove(dpKey);
          this.datapoints.put(candidateHash, candidate);
          
          dp = candidate;
          hash = candidateHash;
          
          break;
        }
      }
      else dp = this.datapoints.get(hash);
      
      if (dp == null) continue;
      
      if (dp.compliesWithDP(datapoint))
      {
        dp.recordAccess( );
        datapoints.put(hash, dp.clone( ));
      }
    }
    
    // sorted by the wildcard field, with version as the fallback field
    return Datapoint.sortDatapoints(datapoints, key, "version", true);
  }

  ArrayList<String> toStringArray( ) {
    return toStringArray(false);
  }
  
  /**
   * One string per non-null datapoint in map order; with optimize, datapoints with an access count
   * of zero are left out too.
   */
  ArrayList<String> toStringArray(boolean optimize)
  {
    Datapoint tmpDP;
    ArrayList<String> output = new ArrayList<String>( );
    
    ArrayList<String> hashes = this.datapointHashes( );
    if (hashes == null) return output;
    
    for (String hash : hashes)
    {
      tmpDP = datapoints.get(hash);
      
      if (tmpDP == null || optimize && tmpDP.getAccessCount( ) == 0)
        continue;
      
      output.add( tmpDP.toString( ) );
    }
    
    return output;
  }
  
  ArrayList<Object> toArray( )
  {
    Datapoint tmpDP;
    ArrayList<Object> output = new ArrayList<Object>( );
    
    ArrayList<String> hashes = this.datapointHashes( );
    if (hashes == null) return output;
    
    for (String hash : hashes)
    {
      tmpDP = datapoints.get(hash);
      
      if (tmpDP != null) output.add(tmpDP.toArray( ));
    }
    
    return output;
  }
  
  /**
   * Uses the unoptimized lines, so datapoints never accessed are included.
   */
  @Override
  public String toString( )
  {
    ArrayList<String> output = this.toStringArray( );
    return Functions.implode("\n", output);
  }
  
  /**
   * Drops the indexes and every datapoint reference and leaves datapoints null, so this must be
   * the last call: addDatapoint and the other methods that dereference the map cannot run
   * afterwards.
   */
  void close( )
  {
    contexts = null;
    labels = null;
    
    if (datapoints != null)
    {
      ArrayList<String> keys = Functions.array_keys_string(datapoints);
      
      if (keys != null)
      {
        for (String key : keys)
        {
          datapoints.put(key, null);
        }
        datapoints.clear( );
      }
    }
    
    datapoints = null;
  }
}
