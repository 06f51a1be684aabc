/*
 * Keeps a set in a BTree, with each element stored as both key and value. add checks membership
 * first, so an element is never inserted twice. size is read from btree.size() once and cached
 * until reset clears it. flush, close and destroy follow the same order as the map classes: flush
 * the btree, then sync or close the page manager.
 */
package com.midadex.forge.util.btree.collection;

import com.midadex.forge.util.FlushableSet;
import com.midadex.forge.util.Revision;
import com.midadex.forge.util.btree.BTree;
import com.midadex.forge.util.storage.PageManager;

import java.io.IOException;

/**
 * Implements {@link com.midadex.forge.util.FlushableSet}
 * using a {@link com.midadex.forge.util.btree.BTree}
 * as the underlying data structure.
 * Only a single instance should exist for the same base btree in memory at one time.
 */
public class BTreeSet extends AllBTreeKeySet implements FlushableSet
{
  PageManager pageManager;

  public BTreeSet(BTree btree, PageManager pageManager) throws IOException
  {
    super(btree, new Revision());
    this.pageManager = pageManager;
  }

  public void flush() throws IOException 
  { 
    btree.flush(); 
    pageManager.sync(); 
  }

  public void destroy() throws java.io.IOException
  {
    clear();
    close();
  }

  public void close() throws java.io.IOException
  {
    flush();
    pageManager.close();
  }

  public boolean add(Object obj) 
  {
    // A present element returns false without touching the tree or the revision.
    if (contains(obj))
      return false;
    try 
    {
      // The element is its own value; an element that is not Comparable throws ClassCastException.
      btree.insert((Comparable)obj, obj);
    } 
    catch (IOException ioe) 
    { 
      throw new RuntimeException("Unable to insert " + obj.toString(), ioe); 
    }
    setModified();
    return true;
  }

  /**
   * -1 means the size is not known yet.
   */
  int cachedSize = -1;

  public int size()
  {
    // Runs before the cache is read, so a size cached before a change is not used.
    checkModified();
    if (cachedSize == -1)
    {
      try
      {
        long bs = btree.size();
        // Clamps at Integer.MAX_VALUE; e.g. a tree of 3000000000 entries reports 2147483647.
        if (bs > (long) Integer.MAX_VALUE)
          cachedSize = Integer.MAX_VALUE;
        else
          cachedSize = (int)bs;
      }
      catch (IOException ioe)
      {
        throw new RuntimeException("Unable to retrieve BTree size", ioe);
      }
    }
    return cachedSize;
  }

  protected void reset() 
  { 
    super.reset(); 
    // Marks the size unknown again so the next size() call asks the btree.
    cachedSize = -1; 
  }
}
