package com.midadex.forge.util;

import java.util.Collection;
import java.util.Set;

/** A map that can hold several values for each key. */
public interface MultiMap
{
  /** A key-value pair of a MultiMap. */
  public interface Entry
  {
    Object getKey();

    Object getValue();

    Object setValue(Object value);
  }

  void clear();

  boolean containsKey(Object key);

  boolean containsValue(Object value);

  /** Returns a collection of the {@link Entry}s of this map. */
  Collection entries();

  /** Returns the values held for the key; the collection is empty if there are none. */
  Collection get(Object key);

  boolean isEmpty();

  Set keySet();

  /** Adds the value to those held for the key. */
  void put(Object key, Object value);

  void putAll(MultiMap map);

  /** Returns the number of entries. */
  int size();

  Collection values();
}
