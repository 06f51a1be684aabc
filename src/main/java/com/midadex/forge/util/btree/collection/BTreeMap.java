/*
 * Implements java.util.Map over a BTree on top of BTreeMapBase, using its getMatchingValues and
 * getEntries. get, put and remove each work on the collection of values matching one key. entrySet
 * exposes the entry collection as a Set of Map.Entry objects, so Map equality can compare entry
 * sets.
 */
package com.midadex.forge.util.btree.collection;

import com.midadex.forge.util.DefaultKeyValuePair;
import com.midadex.forge.util.FlushableMap;
import com.midadex.forge.util.KeyValuePair;
import com.midadex.forge.util.btree.BTree;
import com.midadex.forge.util.storage.PageManager;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class BTreeMap extends BTreeMapBase implements FlushableMap {

    protected class EntrySet extends BTreeMapBase.EntryCollection implements Set {

        protected EntrySet() {
        }

        protected class Entry extends BTreeMapBase.EntryCollection.Entry implements Map.Entry {

            protected Entry(BTreeEntryCollection.Entry entry)
            {
                super(entry);
            }
        }

        public boolean contains(Object o) {
            Map.Entry e = (Map.Entry)o;
            // The Map.Entry is converted to a DefaultKeyValuePair so the base lookup can match it;
            // a non-Map.Entry argument or a non-Comparable key throws ClassCastException.
            KeyValuePair kvp = new DefaultKeyValuePair((Comparable)e.getKey(), e.getValue());
            return super.contains(kvp);
        }

        public boolean remove(Object o) {
            Map.Entry e = (Map.Entry)o;
            KeyValuePair kvp = new DefaultKeyValuePair((Comparable)e.getKey(), e.getValue());
            return super.remove(kvp);
        }

        public boolean equals(Object o) {
            if (!(o instanceof Set)) return false;
            Set other = (Set)o;
            return size() == other.size() && containsAll(other);
        }

        public java.util.Iterator iterator() {
            checkModified();
            // Each base entry is rewrapped as EntrySet.Entry, so callers receive Map.Entry
            // objects.
            return new AllBTreeEntryCollection.Iterator() {
                protected Object valueOf(BTree.Iterator entry) throws IOException {
                    return new EntrySet.Entry((BTreeEntryCollection.Entry)super.valueOf(entry));
                }
            };
        }
    }

    public BTreeMap(BTree btree, PageManager pageManager) {
        super(btree, pageManager);
    }
    
    public Set entrySet() {
        // The cast holds when the entries come from makeEntries, since EntrySet implements Set.
        return (Set)getEntries();
    }

    protected Collection makeEntries() {
        return new EntrySet();
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Map)) {
            return false;
        }
        Map m = (Map)o;
        return entrySet().equals(m.entrySet());
    }

    public Object get(Object key) {
        Collection values = getMatchingValues(key);
        // Returns the first value stored under key, or null when there is none; a stored null
        // value also yields null.
        return values.isEmpty() ? null : values.iterator().next();
    }

    /**
     * Only the first matching value is removed before the new one is added, so with several values
     * under the key the others stay; the removed value is returned, or null when the key was
     * absent.
     */
    public Object put(Object key, Object value) {
        Object oldValue = null;
        Collection values = getMatchingValues(key);
        if (!values.isEmpty()) {
            java.util.Iterator it = values.iterator();
            oldValue = it.next();
            it.remove();
        }
        values.add(value);
        return oldValue;
    }

    /**
     * Every entry goes through put, so each key's first existing value is replaced rather than
     * added beside.
     */
    public void putAll(Map other) {
        java.util.Iterator it = other.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns the first value under the key, but clear drops every value stored under it.
     */
    public Object remove(Object key) {
        Object ret = null;
        Collection values = getMatchingValues(key);
        if (!values.isEmpty()) {
            ret = values.iterator().next();
            values.clear();
        }
        return ret;
    }
}
