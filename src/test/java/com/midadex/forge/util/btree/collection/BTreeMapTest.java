/*
 * Exercises the maps and sets from DiskCollectionFactory through their java.util interfaces: put,
 * get, remove, ordering, entry-set membership, persistence across close, and emptying by destroy.
 * Each collection lives in a file under the JUnit temporary directory, and reopening the same file
 * with the same types gives back the earlier contents.
 */
package com.midadex.forge.util.btree.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.forge.base.DiskCollectionFactory;
import com.midadex.forge.base.StringByteArrayTranslator;
import com.midadex.forge.util.FlushableMap;
import com.midadex.forge.util.FlushableSet;
import com.midadex.forge.util.FlushableSortedMap;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the maps and sets that DiskCollectionFactory hands out. */
public class BTreeMapTest {
  @TempDir File dir;

  @Test
  public void sortedMapPutsReplacesRemovesAndOrdersSignedKeys() throws IOException {
    // Long keys and values; the ordering checks below need negative keys to sort before positive
    // ones.
    FlushableSortedMap map = DiskCollectionFactory.makeSortedMap(new File(dir, "sorted"), Long.class, Long.class);
    map.put(new Long(9), new Long(1));
    map.put(new Long(5), new Long(-5));
    map.put(new Long(-2), new Long(1));
    // Putting an existing key returns the old value 1 and leaves the size at 3.
    assertEquals(new Long(1), map.put(new Long(9), new Long(2)));
    assertEquals(3, map.size());
    assertEquals(new Long(2), map.get(new Long(9)));
    // -2 sorts before 5 and 9, so keys compare as signed numbers.
    assertEquals(new Long(-2), map.firstKey());
    assertEquals(new Long(9), map.lastKey());

    // The closure entry is expected to match key 5, because removing it drops key 5 from the map.
    Map.Entry entry = new BTreeMapTestClosure(this);
    assertTrue(map.entrySet().contains(entry));
    assertTrue(map.entrySet().remove(entry));
    assertFalse(map.containsKey(new Long(5)));
    // remove returns the value it dropped, here 1 for key -2.
    assertEquals(new Long(1), map.remove(new Long(-2)));
    assertNull(map.get(new Long(-2)));
    assertEquals(1, map.size());
  }

  @Test
  public void collectionsKeepTheirContentsAcrossCloseAndEmptyOnDestroy() throws IOException {
    File sortedFile = new File(dir, "sorted");
    FlushableSortedMap sorted = DiskCollectionFactory.makeSortedMap(sortedFile, Long.class, Long.class);
    for (long i = 0; i < 2000; i++) {
      // Keys run from -1000 to 999 and each value is the key plus 1000, so key 500 maps to 1500.
      sorted.put(new Long(i - 1000), new Long(i));
    }
    // close must keep the entries, because the map is reopened from the same file.
    sorted.close();
    sorted = DiskCollectionFactory.makeSortedMap(sortedFile, Long.class, Long.class);
    assertEquals(2000, sorted.size());
    assertEquals(new Long(-1000), sorted.firstKey());
    assertEquals(new Long(1500), sorted.get(new Long(500)));
    // destroy empties the contents, so a new map over the same file starts empty.
    sorted.destroy();
    assertTrue(DiskCollectionFactory.makeSortedMap(sortedFile, Long.class, Long.class).isEmpty());

    File setFile = new File(dir, "set");
    FlushableSet set = DiskCollectionFactory.makeSet(setFile, String.class);
    assertTrue(set.add("a"));
    // add reports false for a duplicate.
    assertFalse(set.add("a"));
    set.add("b");
    set.close();
    set = DiskCollectionFactory.makeSet(setFile, String.class);
    assertTrue(set.contains("a") && set.contains("b"));
    // Changes after a reopen work as before, leaving one string.
    assertTrue(set.remove("a"));
    assertEquals(1, set.size());
    set.destroy();
    assertTrue(DiskCollectionFactory.makeSet(setFile, String.class).isEmpty());
  }

  @Test
  public void longStringKeysAreHashedAndTheirHexFormFindsThemAgain() throws IOException {
    FlushableMap map = DiskCollectionFactory.makeMap(new File(dir, "map"),
        new StringByteArrayTranslator(), ByteArrayTranslator.getTranslatorFor(Long.class));
    // A key longer than a digest; the map stores it in a hashed form.
    String longKey = "/a/dimension/value/path/longer/than/a/digest";
    map.put("short", new Long(1));
    map.put(longKey, new Long(2));
    assertEquals(new Long(2), map.get(longKey));

    String hashed = null;
    // Finds the one key that is not short, which is the stored form of the long key.
    for (java.util.Iterator i = map.keySet().iterator(); i.hasNext();) {
      String key = (String) i.next();
      if (!key.equals("short")) {
        hashed = key;
      }
    }
    // The stored form ends in (MD5), and looking up that form directly finds the same value, 2.
    assertTrue(hashed.endsWith("(MD5)"));
    assertEquals(new Long(2), map.get(hashed));
    assertEquals(new Long(1), map.get("short"));
  }
}
