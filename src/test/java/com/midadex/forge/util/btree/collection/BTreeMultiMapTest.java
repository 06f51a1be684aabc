/*
 * Checks the multimaps from DiskCollectionFactory: several values under one key, removal of a
 * single key-value entry, equality with an in-memory HashMultiMap, and byte-array values that must
 * be matched by content and must survive closing and reopening the file.
 */
package com.midadex.forge.util.btree.collection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.forge.base.ByteArrayByteArrayTranslator;
import com.midadex.forge.base.DiskCollectionFactory;
import com.midadex.forge.util.FlushableMultiMap;
import com.midadex.forge.util.HashMultiMap;
import com.midadex.forge.util.MultiMap;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the multimaps that DiskCollectionFactory hands out. */
public class BTreeMultiMapTest {
  @TempDir File dir;

  @Test
  public void holdsSeveralValuesPerKeyAndRemovesSingleEntries() throws IOException {
    FlushableMultiMap map = DiskCollectionFactory.makeMultiMap(new File(dir, "mm"), Long.class, Long.class);
    map.put(new Long(5), new Long(-5));
    map.put(new Long(5), new Long(-6));
    map.put(new Long(6), new Long(1));
    assertEquals(3, map.size());
    // Key 5 holds two values, so size counts entries (3) while the key set holds 2 keys.
    assertEquals(2, map.get(new Long(5)).size());
    assertEquals(2, map.keySet().size());
    // An absent key gives an empty collection, not null.
    assertTrue(map.get(new Long(7)).isEmpty());

    // The closure entry is expected to be 5 to -5, since only -6 is left under key 5 after it is
    // removed.
    MultiMap.Entry entry = new BTreeMultiMapTestClosure(this);
    assertTrue(map.entries().contains(entry));
    assertTrue(map.entries().remove(entry));
    assertFalse(map.entries().contains(entry));
    Collection values = map.get(new Long(5));
    assertEquals(1, values.size());
    assertEquals(new Long(-6), values.iterator().next());

    HashMultiMap expected = new HashMultiMap();
    expected.put(new Long(5), new Long(-6));
    expected.put(new Long(6), new Long(1));
    // A disk multimap compares equal to a HashMultiMap that holds the same pairs.
    assertTrue(map.equals(expected));
  }

  @Test
  public void memoValuesAreRemovedByContentAndKeptAcrossClose() throws IOException {
    File file = new File(dir, "memos");
    FlushableMultiMap map = DiskCollectionFactory.makeMultiMap(file,
        new ByteArrayByteArrayTranslator(16, true), new ByteArrayByteArrayTranslator(16, false));
    byte[] key = "group".getBytes();
    for (int i = 0; i < 300; i++) {
      byte[] memo = new byte[16];
      // The last two bytes hold i, high byte then low byte, so all 300 memos differ; for example i
      // = 258 gives bytes 1 and 2.
      memo[15] = (byte) i;
      memo[14] = (byte) (i >> 8);
      map.put(key, memo);
    }
    byte[] removed = new byte[16];
    // This has the same content as the memo for i = 7 but is a different array, so removal must
    // compare bytes.
    removed[15] = 7;
    assertTrue(map.get(key).remove(removed));
    map.close();

    map = DiskCollectionFactory.makeMultiMap(file,
        new ByteArrayByteArrayTranslator(16, true), new ByteArrayByteArrayTranslator(16, false));
    Collection memos = map.get(key);
    // One of the 300 was removed before the close.
    assertEquals(299, memos.size());
    // The first value read back is the memo written for i = 0.
    assertArrayEquals(new byte[16], (byte[]) memos.iterator().next());
    assertFalse(memos.contains(removed));
  }
}
