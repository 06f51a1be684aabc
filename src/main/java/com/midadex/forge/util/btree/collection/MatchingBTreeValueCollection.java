/*
 * Views all values stored under one key, the btree range from lowerBound(key) to upperBound(key).
 * The iterator starts at the lower bound and stops at the upper bound; add inserts under the key,
 * clear erases the range, and size measures its length. The bounds, the tree end and the size are
 * cached until reset. Each operation calls checkModified first, and add and clear call setModified
 * after writing.
 */
package com.midadex.forge.util.btree.collection;

import com.midadex.forge.util.Revision;
import com.midadex.forge.util.btree.BTree;

import java.io.IOException;

public class MatchingBTreeValueCollection extends BTreeValueCollection
{

  protected class Iterator extends BTreeValueCollection.Iterator
  {
    protected Iterator()
    {
      // The start is taken when the iterator is built; iterator() runs checkModified just before,
      // so the start reflects the current tree.
      super(MatchingBTreeValueCollection.this.getLowerBound());
    }
 
    protected BTree.Iterator end() 
      throws IOException 
    {
      // Checks the revision on each end() call, so a change during iteration leads to a fresh
      // upper bound.
      MatchingBTreeValueCollection.this.checkModified();
      return MatchingBTreeValueCollection.this.getUpperBound(); 
    }
  }

  Comparable key;

  public MatchingBTreeValueCollection(
    Comparable key, BTree btree, Revision btreeRevision)
  {
    super(btree, btreeRevision);
    this.key = key;
  }

  public boolean add(Object value)
  {
    checkModified();
    try 
    { 
      // Always inserts, even when the same value already sits under the key, and always returns
      // true.
      btree.insert(key, value); 
    } 
    catch (IOException ioe) 
    { 
      throw new RuntimeException("Unable to insert", ioe); 
    }
    setModified();
    return true;
  }

  public void clear()
  {
    checkModified();
    try 
    { 
      // Erasing from the lower to the upper bound removes every value stored under the key.
      btree.erase(getLowerBound(), getUpperBound()); 
    } 
    catch (IOException ioe) 
    { 
      throw new RuntimeException("Unable to clear", ioe); 
    }
    setModified();
  }

  public java.util.Iterator iterator()
  {
    checkModified();
    return new MatchingBTreeValueCollection.Iterator();
  }

  int cachedSize = -1;

  public int size()
  {
    checkModified();
    if (cachedSize == -1)
    {
      try
      {
        BTree.Iterator lb = getLowerBound();
        // No values when the lower bound is the tree end or holds another key; e.g. key 7 in a
        // tree with keys 5 and 9 lands on 9, so size is 0.
        if (lb.equals(getBTreeEnd()) || !lb.getKey().equals(key))
          cachedSize = 0;
        else
        {
          long bs = BTree.distance(lb, getUpperBound());
          // Clamps at Integer.MAX_VALUE, so any larger count reports that value.
          if (bs >= Integer.MAX_VALUE)
            cachedSize = Integer.MAX_VALUE;
          else
            cachedSize = (int)bs;
        }
      }
      catch (IOException ioe)
      {
        throw new RuntimeException("Unable to determine size", ioe);
      }
    }
    return cachedSize;
  }

  /**
   * Cached bound for the key; null means it must be looked up again.
   */
  BTree.Iterator cachedLowerBound = null;
  protected BTree.Iterator getLowerBound()
  { 
     if (cachedLowerBound == null)
     {
       try
       {
         cachedLowerBound = btree.lowerBound(key);
       }
       catch (IOException ioe)
       {
         throw new RuntimeException("Unable to find lower bound", ioe);
       }
     }
     return cachedLowerBound;
  }

  BTree.Iterator cachedUpperBound = null;
  protected BTree.Iterator getUpperBound() 
  {
    if (cachedUpperBound == null)
    {
      try
      {
        cachedUpperBound = btree.upperBound(key);
      }
      catch (IOException ioe)
      {
        throw new RuntimeException("Unable to find upper bound", ioe);
      }
    }
    return cachedUpperBound;
  }

  BTree.Iterator cachedBTreeEnd = null;
  protected BTree.Iterator getBTreeEnd() 
  {
    if (cachedBTreeEnd == null)
    {
      try
      {
        cachedBTreeEnd = btree.end();
      }
      catch (IOException ioe)
      {
        throw new RuntimeException("Unable to find end of BTree", ioe);
      }
    }
    return cachedBTreeEnd;
  }

  /**
   * Clears the size and all three cached iterators, so each is fetched again on next use.
   */
  protected void reset()
  {
    super.reset();
    cachedSize = -1;
    cachedLowerBound = null;
    cachedUpperBound = null;
    cachedBTreeEnd = null;
  }
}
