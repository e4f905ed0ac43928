/*
 * Parses one message string into a path, edit commands and datapoints. The text after the last
 * "//" is the command part and the rest is the path, with "://" masked as {cdbs} during splitting
 * so URLs stay whole; the command part is split on "&/&" and passed through the StateCollection's
 * extractStates. Each remaining command containing both braces becomes one Datapoint per wildcard,
 * and the others become edits. Validation of wildcards and datapoints can fill packages of
 * follow-up lines, which pkgToPS turns into extra QDTMessages for the caller, while isPath and
 * shiftPath let the caller consume the path one "//" segment at a time.
 */
package com.telbeto.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class QDTMessage
{
  public ArrayList<String> wildcards = new ArrayList<String>( );
  /**
   * Edit commands keyed by wildcard; the "" key always exists and collects edits when the path has
   * no ":*" suffix.
   */
  public LinkedHashMap<String, ArrayList<String>> edits;
  public ArrayList<Datapoint> datapoints;
  public StateCollection sc;
  public String path = "";
  public String brand = "";
  /**
   * Used by pkgToPS when the state collection yields no collapsed state.
   */
  public String defaultState = "1:50:1";
  /**
   * Set to 0 when a path ending in ":*" arrives without wildcards.
   */
  public int valid = 1;
  
  /**
   * Messages built by pkgToPS from validation packages.
   */
  private ArrayList<QDTMessage> extraMessages = new ArrayList<QDTMessage>( );
  
  public QDTMessage(String string)
    throws TelbeToException, ConnectionLostException
  {
    this(string, null, 0, "");
  }
  
  public QDTMessage(String string, ArrayList<String> wildcards)
    throws TelbeToException, ConnectionLostException
  {
    this(string, wildcards, 0, "");
  }
  
  public QDTMessage(String string, ArrayList<String> wildcards, int importanceOffset)
    throws TelbeToException, ConnectionLostException
  {
    this(string, wildcards, importanceOffset, "", "");
  }
  
  public QDTMessage(String string, ArrayList<String> wildcards, int importanceOffset, String brand)
    throws TelbeToException, ConnectionLostException
  {
    this(string, wildcards, importanceOffset, brand, "");
  }
  
  /**
   * The shorter constructors delegate here with an empty brand, an empty validation type and a
   * zero importance offset unless given.
   */
  public QDTMessage(String string, ArrayList<String> wildcards, int importanceOffset,
      String brand, String validation_type) throws TelbeToException, ConnectionLostException
  {
    int importance, i;
    String wildCardString, command, dpw;
    ArrayList<String> tmp, commands;
    
    if (wildcards == null) wildcards = new ArrayList<String>( );
    sc = new StateCollection( );
    datapoints = new ArrayList<Datapoint>( );
    edits = new LinkedHashMap<String, ArrayList<String>>( );
    edits.put("", new ArrayList<String>( ));
    
    this.brand = brand;
    // An empty string leaves path empty, valid at 1, no datapoints and only the empty "" edit
    // list.
    if (Functions.isEmpty(string)) return;
    
    string = Functions.str_replace("://", "{cdbs}", string);
    tmp = Functions.explode("//", string);
    command = Functions.nn(Functions.array_pop(tmp));
    path = Functions.implode("//", tmp);
    
    command = Functions.str_replace("{cdbs}", "://", command);
    path = Functions.str_replace("{cdbs}", "://", path);
    
    commands = Functions.explode("&/&", command);
    commands = sc.extractStates(commands);
    
    if (importanceOffset != 0) sc.addImportance(importanceOffset);
    importance = sc.getImportance( );
    
    // Wildcards are validated with three quarters of the message importance, rounded, so
    // importance 40 gives 30; with no validation type, or "none", they are copied unchanged.
    for (i = 0; i < wildcards.size(); i++)
    {
      wildCardString = wildcards.get(i);
      if (Functions.isEmpty(validation_type) || validation_type.equals("none")) {
        this.wildcards.add(wildCardString);
      } else {
        this.wildcards.add(validateWildcardString(wildCardString, validation_type, Math.round(importance * 0.75)));
      }
    }
    
    // A copy, so adding the placeholder "" below does not change this.wildcards.
    ArrayList<String> dpWildcards = (ArrayList<String>)this.wildcards.clone( );
    boolean pathWildcards = false;
    // A path ending in ":*" applies the wildcards to edits instead of datapoints: datapoints get
    // no wildcard, each validated wildcard gets its own edit list, and the suffix is cut off.
    // Without wildcards the message is marked invalid and parsing stops.
    if (!path.equals("") && Functions.substr(path, -2, 2).equals(":*"))
    {
      if (wildcards.size( ) == 0) 
      {
        valid = 0;
        path = "";
        return;
      }
      pathWildcards = true;
      dpWildcards = new ArrayList<String>( );
      for (String wildcardKey : this.wildcards)
      {
        edits.put(wildcardKey, new ArrayList<String>( ));
      }
      
      path = Functions.substr(path, 0, -2);
    }
    // The edit lists above are keyed by the validated copies.
    ArrayList<String> editWildcards = this.wildcards;
    // From here on the public list holds the caller's wildcards as passed in, not the validated
    // ones.
    this.wildcards = wildcards;
    
    for (String cmd : commands)
    {
      if (Functions.strpos(cmd, "{") > -1 && Functions.strpos(cmd, "}") > -1)
      {
        // With no wildcards one datapoint is built with an empty wildcard; a command containing
        // "*" is skipped for an empty wildcard, so it needs a real wildcard to produce anything.
        if (dpWildcards.size( ) == 0) dpWildcards.add("");
        for (i = 0; i < dpWildcards.size( ); i++)
        {
          dpw = dpWildcards.get(i);
          
          if (Functions.strpos(cmd, "*") > -1 && Functions.isEmpty(dpw))
            continue;
          
          // Semicolons in the wildcard are backslash-escaped before Datapoint parses it.
          dpw = Functions.str_replace(";", "\\;", dpw);
          
          Datapoint datapoint = new Datapoint(cmd, dpw);
          // A datapoint that set no importance of its own takes the message importance; its
          // validation packages get three quarters of the message importance.
          if (datapoint.importance == 0) 
            datapoint.importance = importance;
          validateDP(datapoint, Math.round(importance * 0.75));
          datapoint.importanceOffset = importanceOffset;
          
          if (!Functions.isEmpty(brand)) 
            datapoint.brand(brand);
          datapoints.add(datapoint);
        }
      }
      else
      {
        if (pathWildcards)
        {
          for (String wildcardKey : editWildcards)
          {
            edits.get(wildcardKey).add(cmd);
          }
        }
        else
          edits.get("").add(cmd);
      }
    }
  }
  
  public boolean isPath( )
  {
    String masked;
    
    if (path == null) return false;
    else masked = path;
    
    if (Functions.isEmpty(masked)) return false;
    
    if (masked.contains("://"))
      masked = Functions.str_replace("://", "{cdbs}", masked);
    
    if (Functions.strpos(masked, "//") > -1) return true;
    else return false;
  }
  
  /**
   * Removes and returns the first segment, keeping "://" inside segments: path "A//B//C" returns
   * "A" and leaves "B//C".
   */
  public String shiftPath( )
  {
    String escaped = Functions.str_replace("://", "{cdbs}", path);
    ArrayList<String> array = Functions.explode("//", escaped);
    
    String first = Functions.nn(Functions.array_shift(array));
    escaped = Functions.str_replace("{cdbs}", "://", Functions.implode("//", array));
    this.path = escaped;
    return first;
  }
  
  public void pkgToPS(ArrayList<String> pkg)
    throws TelbeToException, ConnectionLostException
  {
    pkgToPS(pkg, 0);
  }
  /**
   * Changes the list in place: lines starting with "+" lose the "+" and get a prefix, either the
   * current path or, without one, the PathHints entry for the first segment up to ":", falling
   * back to "System//". With an empty path and no hint, "+Net:1//x" becomes "System//Net:1//x".
   */
  public void pkgToPS(ArrayList<String> pkg, long importance)
      throws TelbeToException, ConnectionLostException
  {
    int pcKey;
    String pcValue, branch, path;
    ArrayList<String> tmp;
    DBLink dbl;
    LinkedHashMap<String, Object> hints;
    State state;
    QDTMessage extraMessage;
    
    if (pkg == null) return;
    
    for (pcKey = 0; pcKey < pkg.size(); pcKey++)
    {
      pcValue = pkg.get(pcKey);
      if (Functions.substr(pcValue, 0, 1).equals("+"))
      {
        pcValue = Functions.substr(pcValue, 1);
        if (!this.path.equals(""))
          pkg.set(pcKey, this.path.concat("//" + pcValue));
        else
        {
          tmp = Functions.explode("//", pcValue);
          branch = (String) Functions.array_shift(tmp);
          tmp = Functions.explode(":", branch);
          branch = (String) Functions.array_shift(tmp);
          
          dbl = TelbeTo.getDBLink( );
          path = "";
          if (dbl != null)
          {
            hints = dbl.getArray("PathHints");
            path = Functions.gvString(hints, branch);
          }
          
          if (Functions.isEmpty(path)) path = "System//";
          if (!path.endsWith("//")) path += "//";
          pkg.set(pcKey, path + pcValue);
        }
      }
    }
    
    if (pkg.size( ) == 0) return;
    state = sc.getCollapsedState( );
    
    if (state == null) state = new State(this.defaultState);
    
    // Each line gets the collapsed state's status unless Functions.in finds "status" in it
    // already.
    for (String line : pkg)
    {
      if (!Functions.in("status", line))
        line += "&/&status->" + String.valueOf(state.getStatus( ));
      
      // importance is assigned once, so every later line carries the same value: the argument when
      // nonzero, else the state's.
      if (importance == 0)
        importance = state.getImportance( );
      
      line = line.concat("&/&importance->" + String.valueOf(importance));
      
      // The new message gets empty wildcards; extra messages raised while it validates its own
      // datapoints stay on that message, not on this one.
      extraMessage = new QDTMessage(line, new ArrayList<String>( ));
      this.extraMessages.add(extraMessage);
    }
  }
  
  public String validateWildcardString(String wildcard, String validation_type)
    throws TelbeToException, ConnectionLostException 
  {
    return validateWildcardString(wildcard, validation_type, 0);
  }
  
  /**
   * An empty type or wildcard returns the input unchanged; otherwise the validator's result
   * replaces it, and any package lines it filled become extra messages.
   */
  public String validateWildcardString(String wildcard, String validation_type, long importance)
    throws TelbeToException, ConnectionLostException
  {
    ArrayList<String> pkg;
    
    if (Functions.isEmpty(validation_type)) return wildcard;
    if (Functions.isEmpty(wildcard)) return wildcard;
    
    pkg = new ArrayList<String>( );
    wildcard = Functions.nn(Validator.validateWithPC(validation_type, wildcard, false, pkg));
    
    pkgToPS(pkg, importance);
    return wildcard;
  }
  
  public void validateDP(Datapoint datapoint)
    throws TelbeToException, ConnectionLostException
  {
    validateDP(datapoint, 0);
  }
  
  /**
   * Validates value and wildcard in place against the lowercased datapoint type, collecting
   * package lines from both into one pkgToPS call; a value containing "*" is left as is. validated
   * is set only after pkgToPS returns, and never for an empty type or "none".
   */
  public void validateDP(Datapoint datapoint, long importance)
      throws TelbeToException, ConnectionLostException
  {
    String validation_type;
    ArrayList<String> pkg;
    
    if (datapoint == null) return;
    if (datapoint.type == null) return;
    
    validation_type = datapoint.type.toLowerCase( );
    if (validation_type.equals("none") || Functions.isEmpty(validation_type))
      return;
    
    pkg = new ArrayList<String>( );
    
    if (!Functions.isEmpty(datapoint.value) && Functions.strpos(datapoint.value, "*") == -1)
      datapoint.value = Functions.nn(Validator.validateWithPC(validation_type, datapoint.value, false, pkg));
    
    if (!Functions.isEmpty(datapoint.wildcard))
      datapoint.wildcard = Functions.nn(Validator.validateWithPC(validation_type, datapoint.wildcard, false, pkg));
    
    pkgToPS(pkg, importance);
    datapoint.validated = true;
  }
  
  /**
   * Returns the field itself, so changes made by the caller reach this message.
   */
  public ArrayList<QDTMessage> getExtraMessages( ) {
    return this.extraMessages;
  }
  
  
  public LinkedHashMap<String, ArrayList<String>> getEdits( ) {
    return this.edits;
  }
  
  public ArrayList<Datapoint> getDatapoints( ) {
    return this.datapoints;
  }
}
