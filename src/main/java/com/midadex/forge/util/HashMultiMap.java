/*
 * Stores several values under one key in nested hash maps: each key maps to a map from value to a
 * list holding every equal copy of that value, and a separate counter tracks the total number of
 * stored values. put builds the nesting lazily, and get, keySet, entries and values return live
 * views that read backingStore on every call. Removal through KeySet, KeyIterator, EntryIterator
 * or MatchingEntryIterator prunes emptied lists and maps and adjusts the counter. This keeps the
 * rule that no empty list or value map stays stored, which the iterators check and isEmpty relies
 * on.
 */
package com.midadex.forge.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class HashMultiMap implements MultiMap
{
  /**
   * Live view of the keys in backingStore; its removals also lower the outer map's counter, so the
   * count stays in step with the stored values.
   */
  protected class KeySet implements Set
  {
    Set backingSet;
    
    protected KeySet()
    {
      this.backingSet = HashMultiMap.this.backingStore.keySet();
    }
    
    /**
     * A key with no value would leave an empty value map, which the iterators reject, so adds are
     * refused.
     */
    public boolean add(Object o)
    {
      throw new UnsupportedOperationException();
    }

    public boolean addAll(Collection c)
    {
      throw new UnsupportedOperationException();
    }

    public void clear()
    {
      backingSet.clear();
      // Clearing the key set empties backingStore, so no values remain
      HashMultiMap.this.size = 0;
    }

    public boolean contains(Object o)
    {
      return backingSet.contains(o);
    }

    public boolean containsAll(Collection c)
    {
      return backingSet.containsAll(c);
    }

    public boolean isEmpty()
    {
      return backingSet.isEmpty();
    }

    public Iterator iterator()
    {
      // KeyIterator is returned instead of backingSet's own iterator so that removal through it
      // also lowers the value count.
      return new KeyIterator();
    }

    public boolean remove(Object o)
    {
      // The count is read before the key is dropped; for an absent key get returns an empty view,
      // so 0 is subtracted and the result is false.
      int removed = HashMultiMap.this.get(o).size();
      HashMultiMap.this.size -= removed;
      return backingSet.remove(o);
    }

    public boolean removeAll(Collection c)
    {
      boolean modified = false;
      Iterator it = c.iterator();
      while (it.hasNext())
      {
        // Each element goes through remove above so the counter loses that key's values; the
        // result is true if any listed key was present.
        modified |= this.remove(it.next());
      }
      return modified;
    }

    public boolean retainAll(Collection c)
    {
      boolean modified = false;
      Iterator it = this.iterator();
      while (it.hasNext())
      {
        if (!c.contains(it.next()))
        {
          modified = true;
          // Removing through KeyIterator rather than backingSet keeps the counter correct.
          it.remove();
        }
      }
      return modified;
    }

    public int size()
    {
      return backingSet.size();
    }

    public Object[] toArray()
    {
      return backingSet.toArray();
    }

    public Object[] toArray(Object[] example)
    {
      return backingSet.toArray(example);
    }
  }

  // Yes, this is a bit ugly.  Even uglier is the need to maintain 
  // a separate variable for the key on each level. KeyIterator
  // doesn't need to do this because a single remove() gets rid of
  // all values for a key.
  protected class EntryIterator implements Iterator
  {
    /**
     * Walks three levels: keyIt over keys, valueMapIt over the current key's value groups and
     * valueIt over the equal copies in one group; key and valueMap hold the current position for
     * remove.
     */
    Iterator keyIt;
    Object key;
    HashMap valueMap;
    Iterator valueMapIt;
    ArrayList values;
    Iterator valueIt;
    Entry entry;
    
    protected EntryIterator()
    {
      // Note that we're cheating here and using keyIt as a "null" in 
      // some constructions as per the standard object semantics of
      // never iterating over null collections.
      this.keyIt = HashMultiMap.this.keySet().iterator();
      if (keyIt.hasNext())
      {
        this.key = keyIt.next();
        valueMap = (HashMap)HashMultiMap.this.backingStore.get(key);
        this.valueMapIt = valueMap.values().iterator();
        // valueMap only exists if it is not empty.
        if (valueMapIt.hasNext())
          this.values = (ArrayList)valueMapIt.next();
        else
          throw new IllegalStateException();
        this.valueIt = values.iterator();
      }
      else
      {
        this.valueMapIt = keyIt;
        this.valueIt = keyIt;
      }
    }
    
    public Object next()
    {
      // Order is the remaining copies in the current group, then the next group of the same key,
      // then the first group of the next key; k to {a:[a,a], b:[b]} yields (k,a),(k,a),(k,b), with
      // group and key order following HashMap iteration.
      if (valueIt.hasNext())
      {
        entry = new Entry(key, valueIt.next());
        return entry;
      }
      if (valueMapIt.hasNext())
      {
        values = (ArrayList)valueMapIt.next();
        valueIt = values.iterator();
        if (valueIt.hasNext())
        {
          entry = new Entry(key, valueIt.next());
          return entry;
        }
        else
          // Invariant violated - there shouldn't be any empty lists of values
          throw new IllegalStateException();
      }
      if (keyIt.hasNext())
      {
        key = keyIt.next();
        valueMap = (HashMap)HashMultiMap.this.backingStore.get(key);
        valueMapIt = valueMap.values().iterator();
        if (valueMapIt.hasNext())
        {
          values = (ArrayList)valueMapIt.next();
          valueIt = values.iterator();
          if (valueIt.hasNext())
          {
            entry = new Entry(key, valueIt.next());
            return entry;
          }
          else
            // Invariant violated - there shouldn't be any empty lists of 
            // values
            throw new IllegalStateException();
        }
        else
          // Invariant violated - there shouldn't be any empty value maps
          throw new IllegalStateException();
      }
      // Reached only when all three levels are exhausted; running past the end throws
      // IllegalStateException.
      throw new IllegalStateException();
    }

    public boolean hasNext()
    {
      return valueIt.hasNext() || valueMapIt.hasNext() || keyIt.hasNext();
    }

    public void remove()
    {
      // Pruning runs bottom-up: first the copy, then its group if emptied, then the key if its
      // value map is emptied.
      valueIt.remove();
      // Are there any remaining entries for this value?
      if (values.isEmpty())
      {
        valueMapIt.remove();
      }
      // Are there any remaining entries for this key?
      if (valueMap.isEmpty())
        keyIt.remove();
      // When keyIt dropped the key, its value map was already empty, so KeyIterator subtracted 0
      // and this single decrement accounts for the removed copy.
      HashMultiMap.this.size--;
      entry = null;
    }
  }
  
  /**
   * Yields one entry per distinct value under each key by walking value map keys instead of lists,
   * so k to {a:[a,a]} gives (k,a) once; removal is refused.
   */
  protected class UniqueEntryIterator implements Iterator
  {
    Iterator keyIt;
    Object key;
    HashMap valueMap;
    Iterator valueMapKeyIt;
    
    protected UniqueEntryIterator()
    {
      this.keyIt = HashMultiMap.this.keySet().iterator();
      if (keyIt.hasNext())
      {
        this.key = keyIt.next();
        valueMap = (HashMap)HashMultiMap.this.backingStore.get(key);
        this.valueMapKeyIt = valueMap.keySet().iterator();
        // valueMap only exists if it is not empty.
        if (!valueMapKeyIt.hasNext())
          throw new IllegalStateException();
      }
      else
      {
        this.valueMapKeyIt = keyIt;
      }
    }
    
    public Object next()
    {
      if (valueMapKeyIt.hasNext())
      {
        return new Entry(key, valueMapKeyIt.next());
      }
      if (keyIt.hasNext())
      {
        key = keyIt.next();
        valueMap = (HashMap)HashMultiMap.this.backingStore.get(key);
        valueMapKeyIt = valueMap.keySet().iterator();
        if (valueMapKeyIt.hasNext())
        {
          return new Entry(key, valueMapKeyIt.next());
        }
        else
          // Invariant violated - there shouldn't be any empty maps of 
          // values
          throw new IllegalStateException();
      }
      throw new IllegalStateException();
    }

    public boolean hasNext()
    {
      return valueMapKeyIt.hasNext() || keyIt.hasNext();
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }
  
  /**
   * Walks the values of a single key; if the key is absent valueMap stays null and hasNext returns
   * false, so next must only follow a true hasNext.
   */
  protected class MatchingEntryIterator implements Iterator
  {
    Object key;
    HashMap valueMap;
    Iterator valueMapIt;
    ArrayList values;
    Iterator valueIt;
    Entry entry;
    
    protected MatchingEntryIterator(Object key)
    {
      this.key = key;
      valueMap = (HashMap)HashMultiMap.this.backingStore.get(key);
      if (valueMap != null)
      {
        this.valueMapIt = valueMap.values().iterator();
        // valueMap only exists if it is not empty.
        if (valueMapIt.hasNext())
          values = (ArrayList)valueMapIt.next();
        else
          throw new IllegalStateException();
        this.valueIt = values.iterator();
      }
    }
    
    public Object next()
    {
      if (valueIt.hasNext())
      {
        entry = new Entry(key, valueIt.next());
        return entry;
      }
      if (valueMapIt.hasNext())
      {
        values = (ArrayList)valueMapIt.next();
        valueIt = values.iterator();
        if (valueIt.hasNext())
        {
          entry = new Entry(key, valueIt.next());
          return entry;
        }
        else
          // Invariant violated - there shouldn't be any empty lists of values
          throw new IllegalStateException();
      }
      throw new IllegalStateException();
    }

    public boolean hasNext()
    {
      return valueMap != null && (valueIt.hasNext() 
                                    || valueMapIt.hasNext());
    }

    public void remove()
    {
      valueIt.remove();
      // Are there any remaining entries for this value?
      if (values.isEmpty())
        valueMapIt.remove();
      // Are there any remaining entries for this key?
      if (valueMap.isEmpty())
        HashMultiMap.this.backingStore.remove(key);
      // No key iterator is held here, so an emptied value map is removed from backingStore
      // directly.
      HashMultiMap.this.size--;
      entry = null;
    }
  }
  
  /**
   * Remembers the last key returned by next so remove can subtract that key's value count.
   */
  protected class KeyIterator implements Iterator
  {
    Iterator backingIterator = HashMultiMap.this.backingStore.keySet().iterator();
    Object key;
    
    public boolean hasNext()
    {
      return backingIterator.hasNext();
    }

    public Object next()
    {
      key = backingIterator.next();
      return key;
    }

    public void remove()
    {
      // The count must be read before backingIterator.remove, because afterwards get finds no
      // value map and reports 0; a key with 3 values lowers size by 3.
      int removed = HashMultiMap.this.get(key).size();
      backingIterator.remove();
      HashMultiMap.this.size -= removed;
    }
  }

  /**
   * Immutable key and value pair; equals is null-aware on both parts and the hash is key hash XOR
   * value hash, so equal entries hash alike.
   */
  protected class Entry implements MultiMap.Entry
  {
    Object key;
    Object value;
    
    Entry(Object key, Object value)
    {
      this.key = key;
      this.value = value;
    }
    
    public boolean equals(Object o)
    {
      Entry e = (Entry)o;
      return   (getKey() == null ? 
                   e.getKey() == null
                   : getKey().equals(e.getKey())) 
               && (getValue() == null ? 
                      e.getValue() == null 
                      : getValue().equals(e.getValue()));
    }

    public Object getKey()
    {
      return key;
    }

    public Object getValue()
    {
      return value;
    }

    public int hashCode()
    {
      return   (getKey() == null ? 0 : getKey().hashCode()) 
             ^ (getValue() == null ? 0 : getValue().hashCode());
    }

    public Object setValue(Object value)
    {
      throw new UnsupportedOperationException();
    }
  }
  
  /**
   * Live view of one key's values; each method looks the key up again, so values put after get was
   * called are visible.
   */
  protected class MatchingValueCollection extends AbstractCollection
  {
    Object key;
    
    protected MatchingValueCollection(Object key)
    {
      this.key = key;
    }

    public int size()
    {
      // Sums the group list lengths, so {a:[a,a], b:[b]} gives 3.
      int ret = 0;
      HashMap valueMap = (HashMap)HashMultiMap.this.backingStore.get(key);
      if (valueMap != null)
      {
        Iterator it = valueMap.values().iterator(); 
        while (it.hasNext())
          ret += ((Collection)it.next()).size();
      }
      return ret;
    }

    public boolean isEmpty()
    {
      HashMap valueMap = (HashMap)HashMultiMap.this.backingStore.get(key);
      // Relies on the no-empty-map rule: a stored value map always holds at least one value.
      return valueMap == null;
    }

    public int hashCode()
    {
      // Sum of element hashes, with null counting 0, so the HashMap order of groups does not
      // change it.
      int ret = 0;
      HashMap valueMap = (HashMap)HashMultiMap.this.backingStore.get(key);
      if (valueMap != null)
      {
        Iterator it = valueMap.values().iterator(); 
        while (it.hasNext())
        {
          Iterator val = ((ArrayList)it.next()).iterator();
          while (val.hasNext())
          {
            ret += java.util.Objects.hashCode(val.next());
          }
        }
      }
      return ret;
    }

    public Iterator iterator()
    {
      // Maps each entry to its value; remove is inherited, so removal through this iterator
      // deletes the stored copy and updates the counter.
      return new MatchingEntryIterator(key)
      {
        public Object next()
        {
          return ((Entry)super.next()).getValue();
        }
      };
    }
  }

  // Structure is K -> V -> List of the values equal to V,
  // so that multiple identical matches are all stored.
  HashMap backingStore = new HashMap();
  /**
   * Total stored values counting duplicates, held as a long; put raises it and removals through
   * the views lower it.
   */
  long size = 0;
  
  public HashMultiMap()
  {
  }

  public void clear()
  {
    // Goes through KeySet.clear so the counter resets along with the store.
    keySet().clear();
  }

  public boolean containsKey(Object key)
  {
    return keySet().contains(key);
  }

  public boolean containsValue(Object value)
  {
    // Checks each distinct value per key once, using null-aware equality, scanning all keys until
    // a match.
    Iterator it = new UniqueEntryIterator();
    while (it.hasNext())
      if (java.util.Objects.equals(((Entry)it.next()).getValue(), value))
        return true;
    return false;
  }

  public Collection entries()
  {
    return new AbstractCollection()
    {
      public int size()
      {
        // Collection.size returns int while the counter is long, so large counts clamp to
        // Integer.MAX_VALUE.
        return HashMultiMap.this.size > Integer.MAX_VALUE ?
               Integer.MAX_VALUE : (int)HashMultiMap.this.size;
      }

      public int hashCode()
      {
        // Sum of entry hashes, independent of iteration order.
        int ret = 0;
        Iterator it = this.iterator();
        while (it.hasNext())
          ret += it.next().hashCode();
        return ret;
      }
      
      public boolean equals(Object o)
      {
        if (o == null)
          return false;
        Collection c = (Collection)o;
        // After the size check, elements are compared pairwise in each collection's iteration
        // order.
        if (this.size() != c.size())
          return false;
        Iterator mine = this.iterator();
        Iterator theirs = c.iterator();
        while (mine.hasNext())
        {
          if (!mine.next().equals(theirs.next()))
            return false;
        }
        return true;
      }

      public Iterator iterator()
      {
        return new EntryIterator();
      }
    };
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof MultiMap))
      return false;
    
    MultiMap mm = (MultiMap)o;
    
    // Equal totals together with equal per-key counts for every key of this map leave no room for
    // extra keys or values in the other map.
    if (mm.size() != this.size()) return false;
    // Values are compared per key by count, since the ordering of 
    // multiple identical entries is inconsistent.
    
    Iterator keyIt = this.keySet().iterator();
    while (keyIt.hasNext())
    {
      // Fresh count tables per key: mine counts this map's copies, their the other's; this k to
      // [a,a,b] against other k to [a,b,b] gives {a:2,b:1} versus {a:1,b:2}, so the result is
      // false.
      HashMap mine = new HashMap();
      HashMap their = new HashMap();
      Object key = keyIt.next();
      
      Iterator valueIt = this.get(key).iterator();
      while (valueIt.hasNext())
      {
        Object val = valueIt.next();
        Long count = (Long)mine.get(val);
        if (count == null)
          count = new Long(0);
        mine.put(val, new Long(count.longValue() + 1));        
      }

      valueIt = mm.get(key).iterator();
      while (valueIt.hasNext())
      {
        Object val = valueIt.next();
        Long count = (Long)mine.get(val);
        // A value this key lacks fails at once, without finishing the count.
        if (count == null)
          return false;
        count = (Long)their.get(val);
        if (count == null)
          count = new Long(0);
        their.put(val, new Long(count.longValue() + 1));        
      }
      
      if (!mine.equals(their))
        return false;
    }
    return true;
  }

  public Collection get(Object key)
  {
    // Returns a view rather than null; an unknown key gives an empty collection.
    return new MatchingValueCollection(key);
  }

  public int hashCode()
  {
    return this.entries().hashCode();
  }

  public boolean isEmpty()
  {
    // By the no-empty-map rule, having no keys means having no values.
    return this.keySet().isEmpty();
  }

  public Set keySet()
  {
    // A new view on each call, backed by the same store.
    return new KeySet();
  }

  public void put(Object key, Object value)
  {
    // Two calls of put(k,v) on an empty map give backingStore {k:{v:[v,v]}} and size 2.
    HashMap m = (HashMap)backingStore.get(key);
    if (m == null)
    {
      m = new HashMap();
      backingStore.put(key, m);
    }
    ArrayList l = (ArrayList)m.get(value);
    if (l == null)
    {
      l = new ArrayList();
      m.put(value, l);
    }
    l.add(value);
    size++;
  }

  public void putAll(MultiMap t)
  {
    // Copies through put so the nesting and counter are maintained; duplicate values in t are kept
    // as duplicates.
    Iterator it = t.keySet().iterator();
    while (it.hasNext())
    {
      Object k = it.next();
      Iterator val = t.get(k).iterator();
      while (val.hasNext())
        this.put(k, val.next());
    }
  }

  public int size()
  {
    // Reported through entries(), so a count beyond int range clamps.
    return entries().size();
  }

  public Collection values()
  {
    return new AbstractCollection()
    {
      public int size()
      {
        return (int)HashMultiMap.this.size;
      }

      public int hashCode()
      {
        int ret = 0;
        Iterator it = this.iterator();
        while (it.hasNext())
          ret += java.util.Objects.hashCode(it.next());
        return ret;
      }
      
      public boolean equals(Object o)
      {
        if (o == null)
          return false;
        Collection c = (Collection)o;
        if (this.size() != c.size())
          return false;
        Iterator mine = this.iterator();
        Iterator theirs = c.iterator();
        while (mine.hasNext())
        {
          if (!mine.next().equals(theirs.next()))
            return false;
        }
        return true;
      }

      public Iterator iterator()
      {
        // Same traversal as entries() but yields only values; removal is inherited from
        // EntryIterator.
        return new EntryIterator()
        {
          public Object next()
          {
            return ((Entry)super.next()).getValue();
          }
        };
      }
    };
  }
}
