/*
 * Presents a Set of caller objects. Each member is stored as a ByteString key in a BTree, with a
 * shared zero-length value. tx encodes members for contains, remove and add, and iteration decodes
 * stored keys through tx.valueOf. add checks for an existing key before inserting, and marks the
 * set modified only after a successful insert.
 */
package com.midadex.forge.util.btree.collection;

import com.midadex.forge.util.btree.BTree;
import com.midadex.forge.util.btree.ByteString;
import com.midadex.forge.util.btree.ByteStringBTree;
import com.midadex.forge.util.storage.PageManager;

import java.io.IOException;

public class TranslatingBTreeSet extends BTreeSet
{
    ByteArrayTranslator tx;
    /**
     * The one shared empty value stored with every key, since only the keys carry set members.
     */
    static byte [] emptyValue = new byte[0];

    /**
     * Create or open a BTreeSet
     *
     * @param pageManager the page manager
     * @param exists true if BTree already exists, false if it should be created. 
     */
    public TranslatingBTreeSet(PageManager pageManager, ByteArrayTranslator tx, boolean exists)
        throws IOException
    {
        // A new tree is given a maximum value length of 0 and fixed-length values, which fits the
        // empty value stored with every key.
        super(exists ? new ByteStringBTree(1, pageManager) : new ByteStringBTree(1, pageManager, 0, false),
              pageManager);
        this.tx = tx;
    }

    public boolean contains(Object o)
    {
        ByteString str = new ByteString(tx.toByteArray(o));
        return super.contains(str);
    }

    public boolean remove(Object o)
    {
        ByteString str = new ByteString(tx.toByteArray(o));
        return super.remove(str);
    }

    @Override
    public boolean add(Object o)
    {
        checkModified();
        ByteString str = new ByteString(tx.toByteArray(o));
        // A duplicate returns false without inserting or marking the set modified.
        if (super.contains(str)) {
            return false;
        }
        try{
            btree.insert(str, emptyValue);
        }catch (IOException ioe) {
            // The IOException is wrapped in an unchecked exception because Set.add cannot declare
            // checked exceptions; setModified is then skipped.
            throw new RuntimeException("Unable to insert " + o.toString(), ioe);
        }
        setModified();
        return true;
    }

    @Override
    public java.util.Iterator iterator()
    {
        checkModified();
        return new AllBTreeKeySet.Iterator() {
            protected Object valueOf(BTree.Iterator pos) throws IOException
            {
                return tx.valueOf(((ByteString) super.valueOf(pos)).bytes());
            }
        };
    }
}
