/*
 * Holds a status, an importance and a direct-hit value for a detected attribute, and converts them
 * to and from the text status:importance:directHit. toString writes the fields in the same order
 * that the string constructor reads them, so 5:3:1 parses to status 1 and prints as 1:3:1.
 */
package com.telbeto.core;

import java.util.ArrayList;

/**
 * State used to attach to a detected attribute to determine how the data should be processed
 */
public class State 
{
  /**
   * Direct hit flag - how the recognized pattern relates to the detected attribute
   */
  private int directHit = 0;
  
  /**
   * Importance flag
   */
  private int importance = 0;
  
  /**
   * Status flag
   */
  private int status = 0;
	
	public State()
	{
		
	}
	
	public State(int status, int importance, int directHit)
	{
		this.directHit = directHit;
		this.status = status;
		this.importance = importance;
	}

  public int getDirectHit()
  {
    return directHit;
  }

  public void setDirectHit(int directHit)
  {
    this.directHit = directHit;
  }

  public int getImportance()
  {
    return importance;
  }

  public void setImportance(int importance)
  {
    this.importance = importance;
  }

  public int getStatus()
  {
    return status;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  public State(String sid)
  {
    if (Functions.isEmpty(sid)) return;
    
    //Sid format is status:importance:directHit
    try
    {
      // Missing trailing fields keep their default 0; if parsing throws, the error is swallowed
      // and later fields keep their defaults.
      ArrayList<String> sidArr = Functions.explode(":", sid);
      
      int statusInt = Functions.parseInt(sidArr.get(0));
      // Status is held to 0 or 1, so 5 and -2 both become 1.
      if (statusInt < 0 || statusInt > 1) statusInt = 1;
      status = statusInt;
      
      if (sidArr.size() > 1)
      {
        importance = Functions.parseInt(sidArr.get(1));
      }
      
      if (sidArr.size() > 2)
      {
        directHit = Functions.parseInt(sidArr.get(2));
      }
    }
    catch(NumberFormatException e) {}
    catch(Throwable e) {}

  }
  
  public void directHit(int hitStatus)
  {
    directHit = hitStatus;
  }
  
  public void addImportance(int importance)
  {
    this.importance += importance;
  }
  
  public void invert()
  {
    // Flips 0 and 1; any other status, which only the setters or the numeric constructor can
    // store, becomes 0.
    if (status == 0) status = 1;
    else status = 0;
  }
  
  @Override
  public String toString()
  {
    StringBuilder sid = new StringBuilder();
    sid.append(status);
    sid.append(":");
    sid.append(importance);
    sid.append(":");
    sid.append(directHit);
    
    return sid.toString();
  }
  
}
