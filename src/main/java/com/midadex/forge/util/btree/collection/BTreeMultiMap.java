/*
 * Stores several values per key in one BTree, building on the map base. get(key) returns a new
 * matching-values view, and put and putAll insert through it, so values added under the same key
 * all sit in that key's range. The entry view yields MultiMap.Entry elements, and its contains and
 * remove rebuild an entry as a key-value pair before delegating. equals checks key counts and
 * total sizes, then compares per key how often each value occurs.
 */
package com.midadex.forge.util.btree.collection;

import com.midadex.forge.util.DefaultKeyValuePair;
import com.midadex.forge.util.FlushableMultiMap;
import com.midadex.forge.util.KeyValuePair;
import com.midadex.forge.util.MultiMap;
import com.midadex.forge.util.btree.BTree;
import com.midadex.forge.util.storage.PageManager;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

/**
 * Implements {@link com.midadex.forge.util.FlushableMultiMap}
 * using a {@link com.midadex.forge.util.btree.BTree}
 * as the underlying data structure.
 * Only a single instance should exist for the same base btree in memory at one time.
 */
public class BTreeMultiMap extends BTreeMapBase implements FlushableMultiMap
{


/**
 * Entry view whose elements implement MultiMap.Entry.
 */
protected class EntryCollection extends BTreeMapBase.EntryCollection
{
  protected EntryCollection()
  {
    super();
  }

  protected class Entry extends BTreeMapBase.EntryCollection.Entry
      implements MultiMap.Entry
  {
    protected Entry(BTreeEntryCollection.Entry entry)
    {
      super(entry);
    }
  }

  public boolean contains(Object other)
  {
    MultiMap.Entry e = (MultiMap.Entry)other;
    // The entry is rebuilt as a DefaultKeyValuePair before delegating, so any MultiMap.Entry
    // implementation is accepted; a key that is not Comparable throws ClassCastException.
    KeyValuePair kvp = new DefaultKeyValuePair((Comparable)e.getKey(), e.getValue());
    return super.contains(kvp);
  }

  public boolean remove(Object other)
  {
    MultiMap.Entry e = (MultiMap.Entry)other;
    KeyValuePair kvp = new DefaultKeyValuePair((Comparable)e.getKey(), e.getValue());
    return super.remove(kvp);
  }

  public java.util.Iterator iterator()
  {
    checkModified();
    return new AllBTreeEntryCollection.Iterator()
    {
      protected Object valueOf(BTree.Iterator entry) 
          throws IOException
      {
        // Wraps each element in this class's Entry, so iteration yields MultiMap.Entry objects.
        return new Entry((BTreeEntryCollection.Entry)super.valueOf(entry));
      }
    };
  }
}

  public BTreeMultiMap(BTree btree, PageManager pageManager) 
  { 
    super(btree, pageManager); 
  }

  public Collection entries() 
  {
    return getEntries(); 
  }

  protected Collection makeEntries() 
  { 
    return new EntryCollection(); 
  }

  public boolean equals(Object obj)
  {
    if (obj == this)
      return true;
    if (!(obj instanceof MultiMap))
      return false;
    MultiMap m = (MultiMap)obj;
    // Cheap size checks reject most unequal maps before any value is counted.
    if (keySet().size() != m.keySet().size())
      return false;
    if (m.size() != size())
      return false;
    java.util.Iterator keyIt = keySet().iterator();
    while (keyIt.hasNext()) 
    {
      // New count maps for each key, so counts never carry over from one key to the next.
      HashMap mine = new HashMap();
      HashMap their = new HashMap();
      {
        Object key = keyIt.next();
        java.util.Iterator valueIt = get(key).iterator();
        while (valueIt.hasNext()) 
        {
          Object val = valueIt.next();
          Long count = (Long)mine.get(val);
          if (count == null)
            count = new Long(0);
          mine.put(val, new Long(count.longValue() + 1));
        }
        valueIt = m.get(key).iterator();
        while (valueIt.hasNext()) 
        {
          Object val = valueIt.next();
          // A value in the other map that never occurs under this key in this map rejects at once.
          Long count = (Long)mine.get(val);
          if (count == null)
            return false;
          count = (Long)their.get(val);
          if (count == null)
            count = new Long(0);
          their.put(val, new Long(count.longValue() + 1));
        }
      }
      // Compares how many times each value occurs; e.g. a,a here against a,b there fails at b, and
      // a,a against a gives {a=2} vs {a=1}.
      if (!mine.equals(their))
        return false;
    }
    return true;
  }

  public Collection get(Object key) 
  { 
    // A new view on each call, bound to this key.
    return getMatchingValues(key); 
  }

  /**
   * add on the matching view always inserts, so putting the same value twice stores it twice.
   */
  public void put(Object key, Object value) 
  {
    get(key).add(value);
  }

  public void putAll(MultiMap map) {
    java.util.Iterator it = map.keySet().iterator();
    while (it.hasNext()) {
      Object key = it.next();
      get(key).addAll(map.get(key));
    }
  }
}
