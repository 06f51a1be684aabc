/*
 * Presents the distinct keys of a BTree as a java.util.Set. Iteration starts at the cached begin
 * and uses the BTreeKeySet step that jumps past every entry with the current key, stopping at the
 * cached end. Mutations bump the shared Revision, and the next checkModified call runs reset,
 * dropping the cached size and the begin and end iterators.
 */
package com.midadex.forge.util.btree.collection;

import com.midadex.forge.util.Revision;
import com.midadex.forge.util.btree.BTree;

import java.io.IOException;

public class AllBTreeKeySet extends BTreeKeySet {

    protected class Iterator extends BTreeKeySet.Iterator {
        protected Iterator() {
            super(getBTreeBegin());
        }
    
        /**
         * Refreshes the outer caches via checkModified before returning the cached end;
         * IOException is already wrapped by getBTreeEnd, so none is declared.
         */
        protected BTree.Iterator end() {
            AllBTreeKeySet.this.checkModified();
            return getBTreeEnd();
        }
    }

    public AllBTreeKeySet(BTree btree, Revision revision) {
        super(btree, revision);
    }

    public void clear() {
        checkModified();
        try {
            btree.clear();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        setModified();
    }

    public boolean contains(Object o) {
        checkModified();
        try {
            // o is present only when its lower-bound position is not the end and holds a key equal
            // to o; a non-Comparable argument throws ClassCastException.
            BTree.Iterator lb = btree.lowerBound((Comparable)o);
            return !lb.equals(getBTreeEnd()) && lb.getKey().equals(o);
        } catch (IOException ioe) {
            throw new RuntimeException("Unable to test for " + o.toString(),
                                       ioe);
        }
    }

    public java.util.Iterator iterator() {
        checkModified();
        return new AllBTreeKeySet.Iterator();
    }

    public boolean remove(Object o) {
        checkModified();
        try {
            // The two bounds bracket all entries stored under o, so equal bounds mean there is
            // none, and otherwise one erase removes every entry with that key.
            BTree.Iterator lb = btree.lowerBound((Comparable)o);
            BTree.Iterator ub = btree.upperBound((Comparable)o);
            if (lb.equals(ub)) {
                return false;
            }
            btree.erase(lb,ub);
            setModified();
            return true;
        } catch (IOException ioe) {
            throw new RuntimeException("Unable to remove " + o.toString(),
                                       ioe);
        }
    }

    /**
     * -1 means the keys have not been counted yet; reset restores it.
     */
    int cachedSize = -1;

    public int size() {
        checkModified();

        // The keys are counted by walking the iterator, which steps past duplicate keys; this
        // costs a full pass, so the result is cached until the next change, and counts beyond
        // Integer.MAX_VALUE are clamped.
        if (cachedSize == -1) {
            long bs = 0;
            java.util.Iterator it = iterator();
            while (it.hasNext()) {
                bs += 1;
                it.next();
            }
            if (bs > Integer.MAX_VALUE) {
                cachedSize = Integer.MAX_VALUE;
            } else {
                cachedSize = (int)bs;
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
            }
            catch (IOException ioe) {
                throw new RuntimeException("Unable to find end of btree",
                                           ioe);
            }
        }
        return cachedEnd;
    }

    /**
     * Run by checkModified after a revision change, clearing the size and both cached bounds.
     */
    protected void reset() {
        super.reset();
        cachedSize = -1;
        cachedBegin = null;
        cachedEnd = null;
    }
}
