/*
 * Base for entry views: each BTree position becomes a KeyValuePair whose key and value are read
 * from the tree on demand. Its iterator steps one tree position at a time, leaving the start and
 * end to subclasses.
 */
package com.midadex.forge.util.btree.collection;

import com.midadex.forge.util.KeyValuePair;
import com.midadex.forge.util.Revision;
import com.midadex.forge.util.btree.BTree;

import java.io.IOException;

public abstract class BTreeEntryCollection extends BTreeCollection {

    protected class Entry implements KeyValuePair {
        /**
         * Entry holds the tree position rather than copied data, so getKey and getValue read the
         * tree at call time and turn IOException into RuntimeException.
         */
        BTree.Iterator entry;
        protected Entry(BTree.Iterator entry) {
            this.entry = entry;
        }
        public Comparable getKey() {
            try {
                Comparable c = entry.getKey();
                return c;
            } catch (IOException ioe) {
                throw new RuntimeException("Unable to retrieve key", ioe);
            }
        }
        public Object getValue() {
            try {
                Object v = entry.getValue();
                return v;
            } catch (IOException ioe) {
                throw new RuntimeException("Unable to retrieve value", ioe);
            }
        }
    }

    public abstract class Iterator extends BTreeCollection.Iterator {

        protected Iterator(BTree.Iterator pos) {
            super(pos);
        }
        protected BTree.Iterator advance(BTree.Iterator pos) throws IOException {
            // Advances in place and returns the same object, which is why the base iterator clones
            // positions before and after calling this.
            pos.advance();
            return pos;
        }
        protected Object valueOf(BTree.Iterator entry) throws IOException {
            // The base next passes its own clone here, so later iteration does not move the
            // returned entry.
            return new Entry(entry);
        }
    }

    public BTreeEntryCollection(BTree btree, Revision revision) {
        super(btree, revision);
    }
}
