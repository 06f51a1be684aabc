/*
 * Provides the shared map machinery over a BTree: it lazily builds entry, key and value views that
 * read the same btree and share one Revision object with the map. The all-entries, all-values and
 * all-keys views take their begin and end iterators from the map's cache, the matching-values view
 * takes only the end, and a reset on any view also clears the map's cache. checkModified compares
 * the revision the map last saw with the current one and drops the cached iterators when they
 * differ, so accessors call it before building views or iterators. flush writes the btree and then
 * syncs the page manager; close flushes first, and destroy calls clear and then close.
 */
package com.midadex.forge.util.btree.collection;

import com.midadex.forge.util.Flushable;
import com.midadex.forge.util.MultiMap;
import com.midadex.forge.util.Revision;
import com.midadex.forge.util.btree.BTree;
import com.midadex.forge.util.storage.PageManager;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base implementation of a FlushableMap.
 */
public class BTreeMapBase implements Flushable
{
/**
 * Base class for a collection of the entries in a map.
 */
protected class EntryCollection extends AllBTreeEntryCollection
{

  /** Construct an entry collection */
  protected EntryCollection()
  {
    // The view reads the map's btree and shares the same Revision instance, so the map and the
    // view check against one revision.
    super(BTreeMapBase.this.btree, BTreeMapBase.this.btreeRevision);
  }
/**
 * Base class for an entry of a collection of entries.
 */
protected class Entry
{
  /* Holds the entry object that contains both the key and value */
  BTreeEntryCollection.Entry entry;

  /**
   * Wraps the btree's own entry object and reads the key and value through it on each call.
   */
  protected Entry(BTreeEntryCollection.Entry entry)
  { 
    this.entry = entry;
  }

  public boolean equals(Object obj)
  {
    // The argument is cast to MultiMap.Entry, so an object of any other type ends in
    // ClassCastException, and null ends in NullPointerException at e.getKey().
    MultiMap.Entry e = (MultiMap.Entry) obj;
    return (getKey() == null ? e.getKey() == null : getKey().equals(e.getKey()))
        && (getValue() == null ? e.getValue() == null : getValue().equals(
            e.getValue()));
  }

  public Object getKey()
  {
    return   entry.getKey();
  }

  public Object getValue()
  {
    return entry.getValue();
  }

  public int hashCode()
  {
    // XOR of the key and value hashes, with null counted as 0, so it agrees with the null-aware
    // equals above; e.g. key hash 5 and value hash 3 give 6.
    return (getKey() == null ? 0 : getKey().hashCode())
        ^ (getValue() == null ? 0 : getValue().hashCode());
  }

  public Object setValue(Object value)
  {
    // Entries are read-only views of the tree.
    throw new UnsupportedOperationException();
  }
}

  public boolean add(Object object) 
  {
    // Elements cannot be added through the entry view.
    throw new UnsupportedOperationException();
  }

  public int hashCode() 
  {
    // Sums the entry hashes, so the result does not depend on iteration order.
    int ret = 0;
    java.util.Iterator it = iterator();
    while (it.hasNext())
      ret += it.next().hashCode();
    return ret;
  }

  public java.util.Iterator iterator()
  {
    // checkModified runs first so the iterator is not built on begin and end iterators cached
    // before a change.
    checkModified();
    return new AllBTreeEntryCollection.Iterator()
    {
      protected Object valueOf(BTree.Iterator entry) 
          throws IOException
      {
        // Wraps what the superclass yields in this class's Entry, so callers get the equals and
        // hashCode defined above.
        return new Entry((BTreeEntryCollection.Entry)super.valueOf(entry));
      }
    };
  }

  protected BTree.Iterator getBTreeBegin() 
  { 
    return BTreeMapBase.this.getBTreeBegin(); 
  }

  protected BTree.Iterator getBTreeEnd() 
  { 
    return BTreeMapBase.this.getBTreeEnd(); 
  }

  protected void reset()
  {
    super.reset();
    // The reset also reaches the enclosing map, so its cached begin and end iterators are dropped
    // along with the view's state.
    BTreeMapBase.this.reset();
  }
}
/**
 * Base class for a value collection.
 */
protected class AllValueCollection extends AllBTreeValueCollection 
{
  protected AllValueCollection()
  {
    super(BTreeMapBase.this.btree, BTreeMapBase.this.btreeRevision);
  }

  public int size() 
  { 
    // Size comes from the map, which counts it through the entry view.
    return BTreeMapBase.this.size(); 
  }

  protected BTree.Iterator getBTreeBegin() 
  { 
    return BTreeMapBase.this.getBTreeBegin(); 
  }

  protected BTree.Iterator getBTreeEnd() 
  { 
    return BTreeMapBase.this.getBTreeEnd(); 
  }

  protected void reset() 
  { 
    super.reset();
    BTreeMapBase.this.reset(); 
  }
}
/**
 * Base class for values with the same key.
 */
protected class MatchingValueCollection extends MatchingBTreeValueCollection
{
  protected MatchingValueCollection(Comparable key) 
  {
    // The view is bound to a single key; a key that is not Comparable throws ClassCastException
    // here.
    super(key, BTreeMapBase.this.btree, BTreeMapBase.this.btreeRevision);
  }

  protected BTree.Iterator getBTreeEnd() 
  { 
    return BTreeMapBase.this.getBTreeEnd(); 
  }

  protected void reset() 
  { 
    super.reset();
    BTreeMapBase.this.reset(); 
  }
}
/**
 * Base set of keys.  Used with the 
 * {@link BTreeMapBase#makeKeySet makeKeySet()} method.
 */
protected class AllKeySet extends AllBTreeKeySet
{
  protected AllKeySet()
  {
    super(BTreeMapBase.this.btree, BTreeMapBase.this.btreeRevision);
  }

  protected BTree.Iterator getBTreeBegin() 
  { 
    return BTreeMapBase.this.getBTreeBegin(); 
  }

  protected BTree.Iterator getBTreeEnd()
  { 
    return BTreeMapBase.this.getBTreeEnd(); 
  }

  protected void reset()
  { 
    super.reset();
    BTreeMapBase.this.reset();
  }
}

  protected BTree btree;
  protected PageManager pageManager;
  protected Revision btreeRevision;
  /**
   * Holds the revision the map last saw; checkModified compares it with btreeRevision.
   */
  long mapRevision;

  /** Opens a BTreeMap based on a given BTree */
  public BTreeMapBase
    (BTree btree, PageManager pageManager)
  {
    this.btree = btree;
    this.pageManager = pageManager;
    this.btreeRevision = new Revision();
    // Starts equal to the current revision, so the first checkModified call resets nothing.
    mapRevision = btreeRevision.getCurrentRevision();
  }

  public void flush() throws java.io.IOException 
  { 
    // The btree is flushed before the page manager syncs, so pages written by the flush are
    // included in the sync.
    btree.flush(); 
    pageManager.sync(); 
  }

  public void destroy() throws java.io.IOException
  {
    // Clearing first means the emptied tree is what close then flushes.
    clear();
    close();
  }

  public void clear() 
  { 
    getEntries().clear(); 
  }

  public void close() throws java.io.IOException
  {
    flush();
    pageManager.close();
  }

  public boolean containsKey(Object key) 
  {
    // A key is present when its matching-values view holds at least one value.
    return !getMatchingValues(key).isEmpty();
  }

  public boolean containsValue(Object value) 
  {
    return values().contains(value);
  }

  /**
   * Built on first use and kept for the life of the map; reset does not drop it.
   */
  Collection entries = null;

  protected final Collection getEntries() 
  {
    if (entries == null)
    {
      // Checks the revision before the view is built for the first time.
      checkModified();
      entries = makeEntries();
    }
    return entries;
  }

  /**
   * Subclasses override this to supply their own view; getEntries is final, so the caching applies
   * to any override.
   */
  protected Collection makeEntries() 
  { 
    return new EntryCollection(); 
  }

  protected final Collection getMatchingValues(Object key)
  {
    checkModified();
    // Returns a new view on every call, unlike the cached entry, key and value views.
    return makeMatchingValues(key);
  }

  protected Collection makeMatchingValues(Object key) 
  { 
    return new MatchingValueCollection((Comparable)key); 
  }

  public int hashCode() 
  { 
    return getEntries().hashCode(); 
  }

  public boolean isEmpty() 
  { 
    return getEntries().isEmpty(); 
  }

  Set keySet = null;

  public final Set keySet() 
  {
    if (keySet == null) 
    {
      checkModified();
      keySet = makeKeySet();
    }
    return keySet;
  }

  protected Set makeKeySet() 
  { 
    return new AllKeySet(); 
  }

  public int size() 
  { 
    // Counts the entries through the entry view.
    return getEntries().size(); 
  }

  /**
   * Built on first use and kept, like entries and keySet.
   */
  Collection values = null;

  public final Collection values() 
  {
    if (values == null) 
    {
      checkModified();
      values = makeValues();
    }
    return values;
  }

  protected Collection makeValues() 
  { 
    return new AllValueCollection(); 
  }

  protected void checkModified() 
  {
    // reset runs before mapRevision is updated, so cached iterators from the old revision are
    // dropped before the new revision is recorded.
    if (mapRevision != btreeRevision.getCurrentRevision())
    {
      reset();
      mapRevision = btreeRevision.getCurrentRevision();
    }
  }

  /**
   * Begin iterator shared by the views; null means it must be looked up again.
   */
  BTree.Iterator cachedBegin = null;

  protected BTree.Iterator getBTreeBegin()
  {
    if (cachedBegin == null)
    {
      try
      {
        cachedBegin = btree.begin();
      }
      catch (IOException ioe) 
      {
        // The IOException is wrapped because the collection methods that reach this cannot throw
        // checked exceptions.
        throw new RuntimeException("Unable to find begin of btree", ioe);
      }
    }
    return cachedBegin;
  }

  BTree.Iterator cachedEnd = null;

  protected BTree.Iterator getBTreeEnd()
  {
    if (cachedEnd == null)
    {
      try
      {
        cachedEnd = btree.end();
        // The end iterator is positioned once, when first fetched, and reused until reset.
        cachedEnd.position();
      }
      catch (IOException ioe)
      {
        throw new RuntimeException("Unable to find end of btree", ioe);
      }
    }
    return cachedEnd;
  }

  /**
   * Drops only the cached iterators; the cached views stay.
   */
  protected void reset() 
  { 
    cachedBegin = null; 
    cachedEnd = null; 
  }
}
