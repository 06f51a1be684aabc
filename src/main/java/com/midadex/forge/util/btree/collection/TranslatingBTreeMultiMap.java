/*
 * Presents a MultiMap of caller objects over a BTree that stores keys as ByteString and values as
 * byte arrays. keyTx and valueTx translate in both directions: arguments to contains, remove and
 * add are encoded with toByteArray before reaching the BTreeMultiMap superclass, and each view
 * iterator decodes stored bytes with valueOf. The entry, key, value and per-key value views come
 * from the overridden make methods. The translator fields are set only after the superclass
 * constructor has run.
 */
package com.midadex.forge.util.btree.collection;

import com.midadex.forge.util.MultiMap;
import com.midadex.forge.util.btree.BTree;
import com.midadex.forge.util.btree.ByteString;
import com.midadex.forge.util.btree.ByteStringBTree;
import com.midadex.forge.util.storage.PageManager;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Implements a MultiMap by storing data in a BTree.
 */
public class TranslatingBTreeMultiMap extends BTreeMultiMap
{
    /**
     * Translates keys: toByteArray for storage and lookup, and valueOf when reading stored key
     * bytes back.
     */
    ByteArrayTranslator keyTx;
    /**
     * Translates values the same way; a newly created tree also takes its maxLength and
     * isVariableLength.
     */
    ByteArrayTranslator valueTx;

    protected class EntryCollection extends BTreeMultiMap.EntryCollection
    {
        /**
         * Converts a caller's MultiMap.Entry into stored form: the key becomes a ByteString and
         * the value a byte array. This lets the superclass compare it with stored entries. It is
         * read-only.
         */
        protected class TranslatedMapEntry implements MultiMap.Entry
        {
            MultiMap.Entry wrapped;

            TranslatedMapEntry(MultiMap.Entry wrapped)
            {
                this.wrapped = wrapped;
            }

            // Entry implementation

            public Object getKey()
            {
                return new ByteString(keyTx.toByteArray(wrapped.getKey()));
            }

            public Object getValue()
            {
                return valueTx.toByteArray(wrapped.getValue());
            }

            public Object setValue(Object o)
            {
                throw new UnsupportedOperationException();
            }
        }

        @Override public boolean contains(Object o)
        {
            // The unchecked cast makes a non-MultiMap.Entry argument raise ClassCastException
            // rather than return false.
            return super.contains(new TranslatedMapEntry((MultiMap.Entry) o));
        }

        @Override public boolean remove(Object o)
        {
            return super.remove(new TranslatedMapEntry((MultiMap.Entry) o));
        }

        /**
         * @see java.lang.Iterable#iterator()
         */
        public java.util.Iterator iterator()
        {
            // Modification check is done once, when the iterator is created, not per element here.
            checkModified();
            return new AllBTreeEntryCollection.Iterator() {
                protected Object valueOf(BTree.Iterator entry) throws IOException
                {
                    // Each entry the superclass produces is wrapped so that getKey and getValue
                    // decode bytes freshly on every call.
                    return new BTreeMultiMap.EntryCollection.Entry((BTreeEntryCollection.Entry) super.valueOf(entry)) {
                        public Object getKey()
                        {
                            return keyTx.valueOf(((ByteString) super.getKey()).bytes());
                        }

                        public Object getValue()
                        {
                            return valueTx.valueOf((byte[]) super.getValue());
                        }
                    };
                }
            };

        }
    }

    /**
     * Create or open a BTree
     *
     * @param pageManager the page manager
     * @param exists true if BTree already exists, false if it should be created. 
     */
    public TranslatingBTreeMultiMap(PageManager pageManager, ByteArrayTranslator keyTx, ByteArrayTranslator valueTx, boolean exists)
        throws IOException
    {
        // With exists true, only the page manager is passed and valueTx's limits are not applied.
        // A new tree receives valueTx's maximum length and variable-length flag.
        super(exists ? new ByteStringBTree(1, pageManager)
                     : new ByteStringBTree(1, pageManager, valueTx.maxLength(), valueTx.isVariableLength()),
              pageManager);
        this.keyTx = keyTx;
        this.valueTx = valueTx;
    }

    Collection entries = null;

    /**
     * Makes the entry view public by returning getEntries.
     */
    public Collection entries()
    {
        return getEntries();
    }

    protected Collection makeEntries()
    {
        return new EntryCollection();
    }

    protected Set makeKeySet()
    {
        // Key view: contains and remove encode the argument to a ByteString, so only objects whose
        // encoding matches the stored bytes exactly are found. Iteration decodes each stored key.
        return new AllKeySet() {
            public boolean contains(Object o)
            {
                return super.contains(new ByteString(keyTx.toByteArray(o)));
            }

            public boolean remove(Object o)
            {
                return super.remove(new ByteString(keyTx.toByteArray(o)));
            }

            public java.util.Iterator iterator()
            {
                checkModified();
                return new AllBTreeKeySet.Iterator() {
                    protected Object valueOf(BTree.Iterator pos) throws IOException
                    {
                        return keyTx.valueOf(((ByteString) super.valueOf(pos)).bytes());
                    }
                };
            }
        };
    }

    protected Collection makeValues()
    {
        // Iteration is the only override; each stored value is decoded through valueTx.
        return new AllValueCollection() {
            public java.util.Iterator iterator()
            {
                checkModified();
                return new AllBTreeValueCollection.Iterator() {
                    protected Object valueOf(BTree.Iterator pos) throws IOException
                    {
                        return valueTx.valueOf((byte[]) super.valueOf(pos));
                    }
                };
            }
        };
    }

    protected Collection makeMatchingValues(Object key)
    {
        // The key is encoded once, when the view is made, so the view stays tied to those bytes
        // even if the key object later changes.
        final ByteString keyStr = new ByteString(keyTx.toByteArray(key));
        return new MatchingValueCollection(keyStr) {
            public boolean add(Object o)
            {
                // Values added through this view are encoded before the superclass sees them, so
                // it only ever handles byte arrays.
                byte [] valueAry = valueTx.toByteArray(o);
                return super.add(valueAry);
            }

            public java.util.Iterator iterator()
            {
                checkModified();
                return new MatchingBTreeValueCollection.Iterator() {
                    protected Object valueOf(BTree.Iterator entry) throws IOException
                    {
                        Object val = super.valueOf(entry);
                        return valueTx.valueOf((byte[]) val);
                    }
                };

            }
        };
    }

}
