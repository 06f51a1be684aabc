/*
 * Base for key-set views over a BTree: its iterator yields keys and steps from one key to the next
 * distinct one, and the class supplies Set equality and hashing.
 */
package com.midadex.forge.util.btree.collection;

import com.midadex.forge.util.Revision;
import com.midadex.forge.util.btree.BTree;

import java.io.IOException;
import java.util.Set;

public abstract class BTreeKeySet extends BTreeCollection implements Set {

    public abstract class Iterator extends BTreeCollection.Iterator {
        
        protected Iterator(BTree.Iterator pos) {
            super(pos);
        }

        protected BTree.Iterator advance(BTree.Iterator pos) throws IOException {
            // Jumping to the upper bound of the current key skips every other entry with that key,
            // so each key is returned once; pos itself is not moved.
            return btree.upperBound(pos.getKey());
        }
        protected Object valueOf(BTree.Iterator entry) throws IOException {
            return entry.getKey();
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof Set)) return false;
        Set other = (Set)o;
        // Under the Set contract, equal sizes plus containment in one direction mean the sets are
        // equal.
        return size() == other.size() && containsAll(other);
    }

    /**
     * Sums element hash codes with null counting as zero, as the Set hashCode contract requires,
     * so equal sets hash alike.
     */
    public int hashCode() {
        int ret = 0;
        checkModified();
        java.util.Iterator it = iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o != null) {
                ret += o.hashCode();
            }
        }
        return ret;
    }
    
    public BTreeKeySet(BTree btree, Revision revision) {
        super(btree, revision);
    }

}
