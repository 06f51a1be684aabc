/*
 * Base for the btree value views. Its iterator moves one btree position at a time and yields the
 * value at each position. equals and hashCode depend on order, comparing and hashing the values in
 * sequence.
 */
package com.midadex.forge.util.btree.collection;

import com.midadex.forge.util.Revision;
import com.midadex.forge.util.btree.BTree;

import java.io.IOException;
import java.util.Collection;

/**
 * Provides base functionality common to all value collections from a
 * {@link com.midadex.forge.util.btree.BTree}.  Provides the ability
 * to iterate over all the values in the btree.
 */
public abstract class BTreeValueCollection extends BTreeCollection 
{

/**
 * Base class for a value collection Iterator.
 */
protected abstract class Iterator extends BTreeCollection.Iterator 
{
  protected Iterator(BTree.Iterator pos) 
  { 
    super(pos); 
  }

  protected BTree.Iterator advance(BTree.Iterator pos) 
    throws IOException 
  { 
    // Moves the same iterator in place and returns it, so no new iterator is made per step.
    pos.advance(); 
    return pos; 
  }

  protected Object valueOf(BTree.Iterator entry) 
    throws IOException 
  { 
    return entry.getValue(); 
  }
}
  public BTreeValueCollection(BTree btree, Revision btreeRevision)
  {
    super(btree, btreeRevision);
  }

  public boolean equals(Object obj) 
  { 
    if (obj == null) return false;
    if (!(obj instanceof Collection)) return false;

    Collection other = (Collection)obj;
    // The sizes must match first, so the other iterator cannot run out inside the loop.
    if (other.size() != size()) return false;
    java.util.Iterator my = iterator();
    java.util.Iterator its = other.iterator();
    while (my.hasNext()) 
    {
      Object o1 = my.next();
      Object o2 = its.next();
      // Values are compared pairwise in order, with null equal only to null.
      if (!(o1 == null ? o2 == null : o1.equals(o2))) return false;
    }
    return true;
  }

  public int hashCode()
  {
    int result = 1;
    java.util.Iterator i = iterator();
    while (i.hasNext())
    {
      Object o = i.next();
      // Hash built from 31 and each value in order; e.g. values hashing 2 then 3 give 31*1+2=33,
      // then 31*33+3=1026.
      result = 31 * result + (o == null ? 0 : o.hashCode());
    }
    return result;
  }
}
