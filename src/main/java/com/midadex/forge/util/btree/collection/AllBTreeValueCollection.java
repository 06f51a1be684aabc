/*
 * Presents the values stored in a BTree as a java.util.Collection, following the same pattern as
 * the key and entry views. Queries call checkModified, which clears the cached size and the cached
 * begin and end iterators after a revision change. clear wipes the whole tree before bumping the
 * revision.
 */
package com.midadex.forge.util.btree.collection;

import com.midadex.forge.util.Revision;
import com.midadex.forge.util.btree.BTree;

import java.io.IOException;

public class AllBTreeValueCollection extends BTreeValueCollection {

    protected class Iterator extends BTreeValueCollection.Iterator {
        protected Iterator() {
            super(getBTreeBegin());
        }

        /**
         * The outer checkModified runs first so an end cached before a tree change is dropped and
         * fetched again.
         */
        protected BTree.Iterator end() throws IOException {
            AllBTreeValueCollection.this.checkModified();
            return getBTreeEnd();
        }
    }

    public AllBTreeValueCollection(BTree btree, Revision revision) {
        super(btree, revision);
    }

    /**
     * Clearing the value view empties the whole tree, so the keys go too.
     */
    public void clear() {
        checkModified();
        try {
            btree.clear();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        setModified();
    }
    
    public java.util.Iterator iterator() {
        checkModified();
        return new AllBTreeValueCollection.Iterator();
    }

    private int cachedSize = -1;

    public int size() {
        checkModified();
        // The size comes from btree.size without iterating and is clamped to Integer.MAX_VALUE,
        // then cached until reset.
        if (cachedSize == -1) {
            try {
                long bs = btree.size();
                if (bs > Integer.MAX_VALUE) {
                    cachedSize = Integer.MAX_VALUE;
                } else {
                    cachedSize = (int)bs;
                }
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }
        return cachedSize;
    }

    BTree.Iterator cachedBegin = null;
    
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
                cachedEnd.position();
            }
            catch (IOException ioe) {
                throw new RuntimeException("Unable to find end of btree",
                                           ioe);
            }
        }
        return cachedEnd;
    }

    /**
     * Run by checkModified after a revision change; it clears every cache this class adds on top
     * of the base reset.
     */
    protected void reset() {
        super.reset();
        cachedSize = -1;
        cachedBegin = null;
        cachedEnd = null;
    }

}
