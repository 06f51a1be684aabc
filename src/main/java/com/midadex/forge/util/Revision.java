package com.midadex.forge.util;

/**
A revision counter used to determine if an object has been modified.
*/
public class Revision
{
  long revision = 0;
  
  public Revision()
  {
  }
  
  /**
    Increments and returns the revision number.  
  */
  public long next()
  {
    // Pre-increment, so the first call returns 1 and 0 means never advanced.
    return ++revision;
  }
  
  /**
    Returns the highest revision number.
  */
  public long getCurrentRevision()
  {
    return revision;
  }
}
