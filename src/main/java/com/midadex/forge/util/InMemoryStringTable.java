/*
 * Assigns each distinct string a sequential int id, starting at 0, and keeps the string-to-id and
 * id-to-string maps in step; both methods synchronize on the table, so an id and its string are
 * recorded together.
 */
package com.midadex.forge.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class InMemoryStringTable implements StringTable, Serializable
{
  int count = 0;
  Map stringIdMap;
  Map idStringMap;
  
  public InMemoryStringTable()
  {
    stringIdMap = new HashMap();
    idStringMap = new HashMap();
  }

  public synchronized int add(String string)
  {
    Integer result = (Integer)stringIdMap.get(string);
    if (result == null)
    {
      result = new Integer(count++);
      stringIdMap.put(string, result);
      idStringMap.put(result, string);
    }
    return result.intValue();
  }

  public synchronized String get(int id)
  {
    return (String)idStringMap.get(new Integer(id));
  }
}
