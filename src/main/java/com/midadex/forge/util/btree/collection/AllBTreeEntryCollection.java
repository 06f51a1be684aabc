/*
 * Presents every key/value entry of a BTree as a java.util.Collection of KeyValuePair objects.
 * Mutators write straight to the tree and then bump the shared Revision. Queries first call
 * checkModified, which runs reset to drop the cached size and the cached begin and end iterators
 * whenever the revision has moved. Entry lookups and removals go through a
 * MatchingBTreeValueCollection built for the entry's key, and iteration runs from the cached begin
 * to the cached end of the tree.
 */
package com.midadex.forge.util.btree.collection;

import com.midadex.forge.util.KeyValuePair;
import com.midadex.forge.util.Revision;
import com.midadex.forge.util.btree.BTree;

import java.io.IOException;

public class AllBTreeEntryCollection extends BTreeEntryCollection {

    protected class Iterator extends BTreeEntryCollection.Iterator {
        protected Iterator() {
            // The base constructor clones this begin iterator, so iterators that share the cached
            // one cannot advance each other's start.
            super(getBTreeBegin());
        }

        /**
         * Calling the outer checkModified first clears an end cached before a tree change, so
         * getBTreeEnd fetches a fresh end from the tree.
         */
        protected BTree.Iterator end() throws IOException {
            AllBTreeEntryCollection.this.checkModified();
            return getBTreeEnd();
        }
    }

    public AllBTreeEntryCollection(BTree btree, Revision btreeRevision) {
        super(btree, btreeRevision);
    }

    /**
     * The argument must be a KeyValuePair or a ClassCastException follows; add returns true
     * whenever insert does not fail, and an IOException surfaces as RuntimeException.
     */
    public boolean add(Object o) {
        checkModified();

        KeyValuePair entry = (KeyValuePair)o;
        try {
            btree.insert(entry.getKey(), entry.getValue());
        } catch (IOException ioe) {
            throw new RuntimeException("Unable to add", ioe);
        }
        // Bumping the revision makes the next query here reset the caches, and makes iterators
        // opened earlier throw ConcurrentModificationException on their next check.
        setModified();
        return true;
    }

    public void clear() {
        checkModified();
        try {
            btree.clear();
        } catch (IOException ioe) {
            throw new RuntimeException("Unable to clear", ioe);
        }
        setModified();
    }

    public boolean contains(Object o) {
        checkModified();
        
        KeyValuePair entry = (KeyValuePair)o;
        Comparable key = entry.getKey();
        // Only the values matched to the entry's key are searched for the entry's value.
        MatchingBTreeValueCollection values
            = new MatchingBTreeValueCollection(key, btree, btreeRevision);
        return values.contains(entry.getValue());
    }

    public java.util.Iterator iterator() {
        checkModified();
        return new AllBTreeEntryCollection.Iterator();
    }

    public boolean remove(Object o) {
        checkModified();

        KeyValuePair entry = (KeyValuePair)o;
        Comparable key = entry.getKey();
        MatchingBTreeValueCollection values
            = new MatchingBTreeValueCollection(key, btree, btreeRevision);
        boolean modified = values.remove(entry.getValue());
        // setModified is called here only when remove reports a change, so a miss does not bump
        // the revision from this method.
        if (modified) {
            setModified();
        }
        return modified;
    }

    /**
     * -1 marks the size as not yet computed; reset puts it back to -1 after any tree change.
     */
    private int cachedSize = -1;

    public int size() {
        checkModified();
        if (cachedSize == -1) {
            try {
                long bs = btree.size();
                // Counts above Integer.MAX_VALUE are clamped as Collection.size requires, so
                // 3,000,000,000 entries report 2,147,483,647.
                if (bs > Integer.MAX_VALUE) {
                    cachedSize = Integer.MAX_VALUE;
                } else {
                    cachedSize = (int)bs;
                }
            } catch (IOException ioe) {
                throw new RuntimeException("Unable to determine size", ioe);
            }
        }
        return cachedSize;
    }

    BTree.Iterator cachedBegin = null;
    
    /**
     * Looked up lazily and kept until reset; the Iterator constructor clones it, so this cached
     * position is never moved by iteration.
     */
    protected BTree.Iterator getBTreeBegin() {
        if (cachedBegin == null) {
            try {
                cachedBegin = btree.begin();
            } catch (IOException ioe) {
                throw new RuntimeException("Unable to find begin of btree",
                                           ioe);
            }
        }
        return cachedBegin;
    }

    BTree.Iterator cachedEnd = null;
    
    protected BTree.Iterator getBTreeEnd() {
        if (cachedEnd == null) {
            try
            {
                cachedEnd = btree.end();
            }
            catch (IOException ioe) {
                throw new RuntimeException("Unable to find end of btree",
                                           ioe);
            }
        }
        return cachedEnd;
    }

    /**
     * Run by checkModified when the revision has changed; it clears every cache this class adds on
     * top of the base reset.
     */
    protected void reset() {
        super.reset();
        cachedSize = -1;
        cachedBegin = null;
        cachedEnd = null;
    }
}
