/*
 * Base for collection views over a BTree, supplying a revision scheme and a generic iterator. The
 * collection keeps collectionRevision. When checkModified sees that the shared Revision has moved,
 * it calls the reset hook and catches up, while each iterator keeps its own revision and throws
 * ConcurrentModificationException instead. Subclasses supply the start position, how to advance,
 * what value a position yields and where iteration ends. contains and remove scan with that
 * iterator and compare elements by null, array or equals rules.
 */
package com.midadex.forge.util.btree.collection;

import com.midadex.forge.util.ArrayHelper;
import com.midadex.forge.util.Revision;
import com.midadex.forge.util.btree.BTree;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

public abstract class BTreeCollection extends AbstractCollection {
    BTree btree;

    Revision btreeRevision;
    /**
     * The revision this view's caches belong to, compared against btreeRevision by checkModified.
     */
    long collectionRevision;

    public BTreeCollection(BTree btree, Revision revision) {
        this.btree = btree;

        this.btreeRevision = revision;
        collectionRevision = btreeRevision.getCurrentRevision();
    }

    public abstract class Iterator implements java.util.Iterator {

        /**
         * here is the position last returned by next, or null before the first next and after
         * remove; next is the position the following call will return.
         */
        BTree.Iterator here = null;
        BTree.Iterator next;

        long iteratorRevision;

        protected Iterator(BTree.Iterator pos) {
            // Cloning leaves the caller's iterator, often a cached begin, unmoved when advance
            // changes next in place.
            next = (BTree.Iterator)pos.clone();

            iteratorRevision = btreeRevision.getCurrentRevision();
        }

        public boolean hasNext() {
            checkModified();
            // Iteration ends when next reaches the end position, which getEnd caches per iterator.
            return !next.equals(getEnd());
        }

        public Object next() throws NoSuchElementException {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            try {
                // here is cloned before advancing because advance may mutate next in place, which
                // would otherwise move here as well.
                here = (BTree.Iterator)next.clone();
                next = advance(next);
                
                return valueOf(here);
            } catch (IOException ioe) {
                throw new RuntimeException("Failed to retrieve value", ioe);
            }
        }
        
        /**
         * Erases from here up to next, then rebuilds next by position from its old position minus
         * the erased count: here at 5 and next at 8 give delta 3, so next becomes position 5. A
         * second remove without a next call throws NoSuchElementException because here is null.
         */
        public void remove() throws UnsupportedOperationException {
            checkModified();
            try {
                if (here == null) {
                    throw new NoSuchElementException();
                }
                long np = next.position();
                long delta = BTree.distance(here,next);
                btree.erase(here,next);
                here = null;
                next = btree.position(np - delta);
            } catch (IOException ioe) {
                throw new RuntimeException("Failed to remove entry", ioe);
            }

            setModified();
        }

        protected abstract BTree.Iterator advance(BTree.Iterator pos)
            throws IOException;

        protected abstract Object valueOf(BTree.Iterator entry)
            throws IOException;

        protected abstract BTree.Iterator end() throws IOException;

        void checkModified() {
            if (iteratorRevision != btreeRevision.getCurrentRevision()) {
                throw new ConcurrentModificationException();
            }
        }

        /**
         * Bumps the shared revision, then adopts the new value so this iterator keeps working
         * after its own removal while other iterators fail their next check; the cached end is
         * dropped because the tree changed.
         */
        void setModified() {
            BTreeCollection.this.setModified();

            iteratorRevision = btreeRevision.getCurrentRevision();
            cachedEnd = null;
        }
        
        BTree.Iterator cachedEnd = null;
        
        BTree.Iterator getEnd() {
            if (cachedEnd == null) {
                try {
                    cachedEnd = end();
                }
                catch (IOException ioe) {
                    throw new RuntimeException("Unable to start iteration",
                                               ioe);
                }
            }
            return cachedEnd;
        }
    }

    /**
     * collectionRevision is left behind here, so the next checkModified call runs reset.
     */
    protected void setModified() {
        btreeRevision.next();
    }

    protected void reset() {}

    /**
     * Unlike the iterator check, a stale collection does not fail: it runs reset to drop its
     * caches and adopts the current revision.
     */
    protected void checkModified() {
        if (collectionRevision != btreeRevision.getCurrentRevision()) {
            reset();
            collectionRevision = btreeRevision.getCurrentRevision();
        }
    }

    public boolean contains(Object o) {
        java.util.Iterator e = iterator();
        if (o == null) {
            while (e.hasNext()) {
                if (e.next() == null) {
                    return true;
                }
            }
        } else if (o.getClass().isArray()) {
            while (e.hasNext()) {
                if (ArrayHelper.equals(o,e.next())) {
                    return true;
                }
            }
        } else {
            while (e.hasNext()) {
                if (o.equals(e.next())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the first match is removed, through the iterator, whose remove bumps the revision.
     */
    public boolean remove(Object o) {
        java.util.Iterator e = iterator();
        if (o == null) {
            while (e.hasNext()) {
                if (e.next() == null) {
                    e.remove();
                    return true;
                }
            }
        } else if (o.getClass().isArray()) {
            while (e.hasNext()) {
                if (ArrayHelper.equals(o,e.next())) {
                    e.remove();
                    return true;
                }
            }
        } else {
            while (e.hasNext()) {
                if (o.equals(e.next())) {
                    e.remove();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each element of c removes at most one match, because remove stops at the first; the result
     * is true if any removal happened.
     */
    public boolean removeAll(Collection c) {
        boolean modified = false;
        java.util.Iterator it = c.iterator();
        while (it.hasNext()) {
            if (remove(it.next())) {
                modified = true;
            }
        }
        return modified;
    }
}
