/*
 * Compiles one colon-separated piece of a signature and matches it against a user-agent string.
 * The constructor splits the piece into a literal startPart, an optional bracketed expression and
 * a trailing endPart, and processExpression breaks the expression into an ordered list of literal
 * and {command} parts. process walks those parts over a shrinking working copy of the input,
 * consuming literals and capturing delimited tokens into an output that it returns wrapped in
 * startPart and endPart. found and properties are overwritten on every call and read by Sig.getES
 * afterwards, so one part must not be processed by two callers at once.
 */
package com.telbeto.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Handles each component of the signature
 *
 */
final class SigPart
{
  
  /**
   * Original signature part string
   */
  String originalString;
  
  /**
   * Each thread keeps its own database link, and process needs one before any part runs, fetching
   * it through cacheDB when the current thread has none.
   */
  static ThreadLocal<DBLink> dbLink = new ThreadLocal<>();
  
  static ThreadLocal<Cache> cacheLink = new ThreadLocal<>();
  
  /**
   * Start part array
   */
  ArrayList<String> strings = new ArrayList<>();
  
  /**
   * Expression start
   */
  String startPart = "";
  
  /**
   * Expression end
   */
  String endPart = "";
  
  /**
   * Main expression for this part
   */
  String expression = "";
  
  /**
   * Sig parts
   */
  ArrayList<Object> parts = new ArrayList<>();
  
  /**
   * Internal flag telling whether the last processed string matched
   */
  boolean found = true;
  
  /**
   * Working string
   */
  String workingString = "";
  
  /**
   * Array of found property strings
   */
  ArrayList<String> properties = new ArrayList<>();
  
  /**
   * Only the thread that loads the class gets its links filled here, and failures are swallowed,
   * so every other case relies on cacheDB later.
   */
  static
  {
    TelbeTo.registerClass("SigPart");
    
    try
    {
      if (Functions.is_null(cacheLink.get())) cacheLink.set(TelbeTo.getCacheLink());
      if (Functions.is_null(dbLink.get())) dbLink.set(TelbeTo.getDBLink());
    }
    catch(Exception e){}

  }
  /**
   * Leaves every field at its default; clone uses it before copying values in.
   */
  SigPart() throws ConnectionLostException, TelbeToException
  {
    
  }
  
  /**
   * Delimiters used to detect useragent blocks
   */
  static String[] delimiters = {" ", "/", "*", "{", "}", ")", "(", "*", ":", ";", "[", "]"};
  
  /**
   * @throws ConnectionLostException 
   * @throws TelbeToException 
   * 
   */
  SigPart(String string) throws ConnectionLostException, TelbeToException
  {
    // A null piece leaves startPart and parts empty, so process returns an empty string.
    if (string == null) return;
    originalString = string;
    
    // Splits at the first bracket only, so later brackets stay in the expression: ab(c{*})d gives
    // ab and c{*})d.
    ArrayList<String> tmp = Functions.explode("(", string, 2);
    if (tmp.size() > 2)
    {
      return;
    }  
    
    // With no bracket, parts stays empty and process returns the piece unchanged.
    if(tmp.size() == 1)
    { //Exact match
      startPart = string;
      return;
    }
      
    startPart = tmp.get(0);

    String expression = tmp.get(1);
    
    String remainder = null;
    
    //Find the last closing bracket
    int closeParenPos = -1;
    // Scans backwards so the last closing bracket ends the expression and inner brackets are kept;
    // for c{*})d it finds index 4, giving expression c{*} and endPart d.
    int len = expression.length();
    for (int r = len - 1; r > -1; r--) {
      if (Functions.substr(expression, r, 1).equals(")")) {
        closeParenPos = r;
        break;
      }
    }
    
    // Without a closing bracket no parts are built, so process returns startPart alone.
    if (closeParenPos == -1) return;
    
    this.expression = Functions.substr(expression, 0, closeParenPos);
    remainder = Functions.substr(expression, closeParenPos + 1);
    
    if (!Functions.isEmpty(remainder))
    {
      endPart = remainder;
    }
    
    processExpression();
  }
  
  /**
   * Refresh the cache and db links
   * @throws ConnectionLostException 
   * @throws TelbeToException 
   */
  void cacheDB() throws ConnectionLostException, TelbeToException
  {
    // Fills only the links this thread lacks and throws when the database link is still missing,
    // so process cannot run without one.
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
   * Split the expression into literal and {command} parts
   */
  void processExpression()
  {   
    /**
     * {} are a metadata delimiters.
     * arrays are used to maintain the sequence
     */
    Splitter split = new Splitter("[\\{\\}]", true);
    // The braces must come back as tokens too, because they switch special on and off; c{*} splits
    // into c, {, *, } and becomes a literal part c and a command part *.
    String[] array = split.split(expression);
    
    LinkedHashMap<String, Object> tmpMap = null;
    boolean special = false;
    
    for (String value : array)
    {
      // Empty pieces from adjacent braces are dropped, so every stored value has at least one
      // character, which process relies on when it reads the first one.
      if (Functions.isEmpty(value)) continue;
      if (value.equals("{"))
      {
        special = true;
      }
      else if (value.equals("}"))
      {
        special = false;
      }
      else
      {
        tmpMap =  new LinkedHashMap<>();
        tmpMap.put("special", special);
        tmpMap.put("value", value);
        
        parts.add(tmpMap);
      }
    }
  }
  
  /**
   * @param string
   * @return
   * @throws TelbeToException 
   * @throws ConnectionLostException 
   */
  String process(String string) throws TelbeToException, ConnectionLostException
  {    
    // The remaining working string is not kept.
    return process(string, false);    
  }

  /**
   * @param string
   * @param retainWorkString
   * @return
   * @throws TelbeToException 
   * @throws ConnectionLostException 
   */
  @SuppressWarnings("unchecked")
  String process(String string, boolean retainWorkString) throws TelbeToException, ConnectionLostException
  {
    if (string == null) string = "";
    LinkedHashMap<String, Object> lookup= null, part = null;
    String output = "", command = "", partValue = "";
    String[] delims = null;
    String value = "";
    int r = 0, chars=0, pos= 0;
    String[] tmp = null;
    
    // found and properties are instance state and are reset on every call.
    found = true;
    properties.clear();
    // notFoundEmpty is set by an @ literal and stays on for the rest of the call.
    boolean special = false, notFoundEmpty = false, mustMatch = true, negative= false;
    String workString = string;
    
    boolean match = false;
    
    // The link is fetched even when no lookup command is present, so a missing database fails the
    // whole call.
    DBLink dbl = dbLink.get();
    if (dbl == null)
    {
      cacheDB();
      dbl = dbLink.get();
      if (dbl == null)
      {
        throw new ConnectionLostException("Connection to DB lost");
      }    
    }
    
    for (Object po : parts)
    {
      part = (LinkedHashMap<String,Object>)po;
      special = Functions.to_boolean(Functions.gvString(part, "special"));
      partValue = Functions.gvString(part, "value");
      
      if (special)
      { //Handle command
        // The first character picks the command and the rest is its argument; {*3} means op * with
        // argument 3.
        char op = Functions.substr(partValue, 0, 1).charAt(0);
        
        if (Functions.strlen(partValue) > 1)
        {
          command = Functions.substr(partValue, 1);
        }
        else
        {
          command = "";
        }
        
        //Process command
        switch(op)
        {
          // Moves past the first delimiter without capturing anything; an argument lists its own
          // delimiter characters, one per character, otherwise the default set is used.
          case 'd':
            if (!Functions.isEmpty(command))
            {
              delims = new String[command.length()];
              for (r=0; r < command.length(); r++)
              {
                delims[r] = String.valueOf(command.charAt(r));
              }
              
              tmp = Functions.splitFirstDelimiter(workString, delims, true);
            }
            else
            {
              delims = delimiters;
              tmp = Functions.splitFirstDelimiter(workString, delims, false);
            }
            workString = tmp[1];
            
            break;
            
          // Skips leading delimiters, then captures the text up to the next delimiter into value
          // and appends it to output. A numeric argument caps the length, so {*3} on abcdef/9
          // captures abc and leaves 9; a non-numeric argument supplies its own delimiter
          // characters.
          case '*':
          case '^':
            while(!workString.equals("") && Functions.in_array(Functions.substr(workString, 0, 1), delimiters)) workString = Functions.substr(workString, 1);
                        
            delims = delimiters;
            chars = 0;
            
            //Look for a numeric or string limiter
            if (!Functions.isEmpty(command))
            {
              if (!Functions.is_numeric(command))
              { //Use alternative delimiters
                delims = new String[command.length()];
                for (r=0; r < command.length(); r++)
                {
                  delims[r] = Functions.substr(command, r, 1);
                }
              }
              else
              { //User has specified the number of characters to take
                chars = Functions.parseInt(command);
              }
            }
            
            //Split using default delimiters if not specified
            tmp = Functions.splitFirstDelimiter(workString, delims);
            if (tmp.length > 0)
            {
              value = tmp[0];
              if (chars > 0 && Functions.strlen(value) >= chars)
              {
                value = Functions.substr(value, 0, chars);
              }
              
              if (tmp.length > 1)
              {
                workString = tmp[1];
              }
              else
              { //No data left
                workString = "";
              }
            }
            
            output = output.concat(value);
            break;
            
          // Appends the argument as fixed text to output.
          case '+':
            output = new StringBuilder(String.valueOf(output)).append(command).toString();
            break;
                        
          // Compares the last captured token, not the whole output, with the argument; a mismatch
          // fails the part.
          case '=':
            if (!value.equals(command))
            {
              found = false;
              return "";
            }
            break;
            
          // Skips characters without capturing: {.} skips one and {.4} skips four.
          case '.':
            if (!Functions.isEmpty(command) && Functions.is_numeric(command))
            { //Skip defined number of characters
              chars = Functions.parseInt(command);
            }
            else
            { //Skip single character
              chars = 1;
            }
            
            workString = Functions.substr(workString, chars);
            break;
          
          // Compares the output so far with the argument as numbers when both parse, so output 10
          // passes {>9}; if either fails to parse, string order is used, where 10 would not pass
          // against 9.
          case '>':           
            try
            {
              double d1 = Double.parseDouble(output);
              double d2 = Double.parseDouble(command);
              
              if (d1 > d2) break;
              else
              {
                found = false;
                return "";
              }
            }
            catch (Throwable e) {
              if (output.compareTo(command) <= 0) {
                found = false;
                return "";
              }
            }
            break;
            
          // Mirrors > with a strict less-than test, so equal values fail both.
          case '<':    
            try
            {
              double d1 = Double.parseDouble(output);
              double d2 = Double.parseDouble(command);
              
              if (d1 < d2) break;
              else
              {
                found = false;
                return "";
              }
            }
            catch (Throwable e) {
              if (output.compareTo(command) >= 0) {
                found = false;
                return "";
              }
            }
            break;
            
          // Keys starting with % replace that text case-insensitively inside output; other keys
          // map the whole output to their value, leaving it as it is when absent. With no array,
          // the argument and output go to Validator.validateWithPC, whose result replaces output
          // and whose collected list is added to properties.
          case '|':
            lookup = dbl.getArray(command);
            
            if (lookup != null && lookup.size() > 0)
            {
              String lKey = null, lValue = null;
              
              for (Map.Entry<String, Object> entry : lookup.entrySet())
              {
                lKey = entry.getKey();
                lValue = entry.getValue().toString();
                
                if (lKey.startsWith("%"))
                {
                  lKey = Functions.substr(lKey, 1);
                  output = Functions.str_ireplace(lKey, lValue, output).trim();
                }
                else
                { //Standard lookup
                  output = Functions.gv(lookup, output, output).toString().trim();
                }
              } 
            }
            else if (lookup == null ||  lookup.size() == 0)
            { //Look for transform
              ArrayList<String> pc = new ArrayList<>();
              output  = Validator.validateWithPC(command, output, false, pc);
              if (output == null) output = "";
              properties.addAll(pc);
            }
            
            break;
        }         
      }
      else
      {
        //Check not
        negative = false;
        mustMatch = true;
        Boolean atStart = null;
        // Only one leading modifier is read: ! requires the text to be absent, & makes it
        // optional, $ and # require a match at or away from the start after leading delimiters are
        // skipped, and @ makes an empty final result count as not found.
        char newOp = partValue.charAt(0);
        switch(newOp)
        {
          case '!':
            negative = true;
            partValue = Functions.substr(partValue, 1);
            break;
            
          case '&':
            mustMatch = false;
            partValue = Functions.substr(partValue, 1);
            break;
            
          case '$':
            atStart = true;
            partValue = Functions.substr(partValue, 1);
            break;
            
          case '#':
            atStart = false;
            partValue = Functions.substr(partValue, 1);
            break;
            
          case '@':
            notFoundEmpty = true;
            partValue = Functions.substr(partValue, 1);
            break;
        }
        
        //Strip preceding delimiters
        if (atStart != null)
        {
          while(!workString.equals("") && Functions.in_array(Functions.substr(workString, 0, 1), delimiters)) workString = Functions.substr(workString, 1);
        }
        
        //Standard lookup
        pos = Functions.stripos(workString, partValue);
        
        // Only the first occurrence is checked: in xabc, abc is found at 1 after the letter x and
        // counts as no match.
        if (pos > 0)
        {//Reject a match that starts in the middle of a word
          if(Functions.substr(workString, pos-1, 1).matches("[A-Za-z]"))
          {
            pos = -1;
          }
        }
        
        match = (pos > -1);        
        
        //Decide final placing
        if (atStart != null)
        {
          if (atStart)
          { //Must match at the start
            if (pos != 0)
            {
              match = false;
            }
          }
          else if (!atStart)
          { //Must not match at the start
            if (pos == 0)
            {
              match = false;
            }
          }
        }
        
        //Linear-decision
        if (match)
        { 
          // Found text under ! fails the part; otherwise the input is consumed through the end of
          // the match, so later parts search only what follows.
          if (mustMatch && negative)
          {
            found = false;
            return "";
          }        

          //Strip ok part
          workString = Functions.substr(workString, pos + Functions.strlen(partValue));
        }
        else
        {
          // A missing required text fails the part; a missing optional one ends processing with an
          // empty result while found stays true, which Sig.getES accepts as a match. Missing text
          // under ! continues without consuming.
          if (mustMatch && !negative)
          { //Hard fail, must find pattern
            found = false;
            return "";
          }
          else if (!mustMatch)
          {//Return early
            return "";
          }
        }
      }
    }

    //Save working string for later processing
    if (retainWorkString)
    {
      // Only a completed walk stores the remainder; early returns leave workingString from an
      // earlier call.
      workingString = workString;
    }
    
    String retStr = new StringBuilder(String.valueOf(startPart)).append(output).append(endPart).toString();
    // An @ part marks not found only when startPart, output and endPart are all empty.
    if (retStr.equals("") && notFoundEmpty)
    { //not found flag        
      found = false;
    }
    
    return retStr;
  }
  
 
  /**
   * Builds a blank part and fills it with the field values read by Reflection.get_object_vars, so
   * the copy carries parts, found and properties as they stand.
   */
  @Override
  protected SigPart clone()
  {
    SigPart cloned = null;
    
    try
    {
      cloned = new SigPart();
    }
    catch(Exception e) {}
    
    Map<String, Object> vars = Reflection.get_object_vars(this);
    Reflection.fill(cloned, vars);
    
    return cloned;
  }
}
