/*
 * Adds sorted-map access to a BTree map. comparator returns null. subMap, headMap and tailMap
 * check their arguments and then always throw UnsupportedOperationException. firstKey reads the
 * btree's begin, and lastKey reads position size minus one; an empty tree or an IOException gives
 * NoSuchElementException.
 */
package com.midadex.forge.util.btree.collection;

import com.midadex.forge.util.FlushableSortedMap;
import com.midadex.forge.util.btree.BTree;
import com.midadex.forge.util.btree.ByteString;
import com.midadex.forge.util.btree.ByteStringBTree;
import com.midadex.forge.util.btree.LongLongBTree;
import com.midadex.forge.util.storage.PageManager;

import java.io.IOException;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.SortedMap;

/**
 * Implements {@link com.midadex.forge.util.FlushableSortedMap}
 * using a {@link com.midadex.forge.util.btree.BTree},
 * {@link com.midadex.forge.util.btree.LongLongBTree}
 * or {@link com.midadex.forge.util.btree.ByteStringBTree}
 * as the underlying data structure.
 * Only a single instance should exist for the same base btree in memory at one time.
 */
public class BTreeSortedMap extends BTreeMap
  implements FlushableSortedMap
{  
  public BTreeSortedMap(BTree btree, PageManager pageManager)
  {
    super(btree, pageManager);
  }

  /* Backing map is based off of BTree not TreeMap, so always returns null */
  public Comparator comparator() 
  {
    return null;
  }

  /* The method is not supported. */
  public SortedMap subMap(final Object fromKey, final Object toKey)
    throws NullPointerException, IllegalArgumentException,ClassCastException
  {
    // The arguments are checked before the unsupported-operation throw, so bad input still gets
    // the SortedMap exceptions.
    if ((null == toKey) || (null == fromKey))
      throw new NullPointerException();
    // e.g. fromKey 9 and toKey 3 give IllegalArgumentException; a fromKey that is not Comparable
    // gives ClassCastException.
    if (((Comparable)fromKey).compareTo(toKey) > 0)
      throw new IllegalArgumentException("fromKey greater than toKey");

    throw new UnsupportedOperationException();

  }
  /* The method is not supported. */
   public SortedMap headMap(final Object toKey)
    throws NullPointerException, ClassCastException, IllegalArgumentException {

    // A null toKey fails instanceof and so gets ClassCastException, not NullPointerException.
    if (!(toKey instanceof Comparable)) {
       throw new ClassCastException();
     } else if ( (btree instanceof LongLongBTree) &&
       !(toKey instanceof Long)) {
       throw new IllegalArgumentException("toKey must be a Long");
     } else if ( (btree instanceof ByteStringBTree) &&
       !(toKey instanceof ByteString)) {
       throw new IllegalArgumentException("toKey must be a ByteString");
     }

     throw new UnsupportedOperationException();
   }

  /* The method is not supported. */
  public SortedMap tailMap(final Object fromKey)
    throws NullPointerException, ClassCastException, IllegalArgumentException {

    // Same checks as headMap, applied to fromKey.
    if (!(fromKey instanceof Comparable)) {
      throw new ClassCastException();
    }  else if ( (btree instanceof LongLongBTree) &&
       !(fromKey instanceof Long)) {
       throw new IllegalArgumentException("fromKey must be a Long");
    } else if ( (btree instanceof ByteStringBTree) &&
       !(fromKey instanceof ByteString)) {
       throw new IllegalArgumentException("fromKey must be a ByteString");
    }

    throw new UnsupportedOperationException();
  }

  public Object firstKey() 
    throws NoSuchElementException
  {
    try
    {
      // An empty tree is reported before any iterator is made.
      if (0 == btree.size())
        throw new NoSuchElementException();
      return btree.begin().getKey();
    }
    catch (IOException e)
    {
      // Only the message is kept; the IOException itself is not attached as the cause.
      throw new NoSuchElementException(e.getMessage());
    }
  } 

  public Object lastKey()
    throws NoSuchElementException
  {
    try
    {
      if (0 == btree.size())
        throw new NoSuchElementException();
      // The last key sits at index size minus one; e.g. size 4 gives position 3.
      BTree.Iterator ii = btree.position(btree.size() - 1);
      return ii.getKey();
    }
    catch (IOException e)
    {
      throw new NoSuchElementException(e.getMessage());
    }
  } 
}
