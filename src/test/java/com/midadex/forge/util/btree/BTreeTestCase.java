/*
 * Checks LongLongBTree and ByteStringBTree against a TreeMap that holds the same entries. Each
 * test opens a tree over a fresh page file through openPageManager, fills it with fill, which
 * returns the expected TreeMap, and then compares keys, values, positions and bounds through
 * checkAgainst. Other tests erase a range, clear the tree, reopen it from disk, or read it from
 * four threads at once. The fields pageManager and btree hold the tree that is currently open and
 * are replaced on each open.
 */
package com.midadex.forge.util.btree;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.midadex.forge.util.storage.InMemoryPageNumManager;
import com.midadex.forge.util.storage.PageCache;
import com.midadex.forge.util.storage.PageFile;
import com.midadex.forge.util.storage.PageSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the BTrees that the disk collections rest on, against a TreeMap. */
public class BTreeTestCase {
  /**
   * Holds the single file named btree that every open uses; tests that need an empty tree after an
   * earlier one delete that file in between.
   */
  @TempDir File dir;
  AccountingPageManager pageManager;
  BTree btree;
  /**
   * The concurrent test expects this to still be null once every reader has been joined.
   */
  Throwable thrown;

  // Small pages and a small cache, so that nodes split and pages are evicted.
  AccountingPageManager openPageManager(boolean exists) throws IOException {
    // The cache wraps the file, and both the page number manager and the accounting manager go
    // through that same cache.
    PageSource pageSource = new PageCache(new PageFile(
        new RandomAccessFile(new File(dir, "btree"), "rw").getChannel(), 512), 16);
    // Reopening must pass true; the flush test relies on this to read back the entries written
    // before close.
    return new AccountingPageManager(pageSource, exists
        ? new InMemoryPageNumManager(0, pageSource, true)
        : new InMemoryPageNumManager(0, pageSource, new long[] { 1 }));
  }

  void openLongLong(boolean exists) throws IOException {
    pageManager = openPageManager(exists);
    btree = new LongLongBTree(1, pageManager, exists);
  }

  void openByteString(boolean exists) throws IOException {
    pageManager = openPageManager(exists);
    // A new byte-string tree takes the extra arguments 8 and false, where 8 equals the length of
    // the keys that fill makes with bytes; an existing one is opened with just 1 and the manager.
    btree = exists ? new ByteStringBTree(1, pageManager)
                   : new ByteStringBTree(1, pageManager, 8, false);
  }

  static byte[] bytes(long value) {
    // Writes the eight bytes of value big-endian, which is ByteBuffer's default order; for example
    // -1 gives eight 0xFF bytes.
    return ByteBuffer.allocate(8).putLong(value).array();
  }

  // Inserts count distinct random keys, in random order, into btree and into the result.
  TreeMap fill(int count, boolean byteStrings) throws IOException {
    TreeMap observed = new TreeMap();
    // Seeding with count makes each test draw the same keys on every run.
    Random random = new Random(count);
    while (observed.size() < count) {
      // Keys fall in the range -50000 to 49999, and each value is the key negated: key 12 maps to
      // -12, or to the byte form of -12.
      long k = random.nextInt(100000) - 50000;
      Comparable key = byteStrings ? (Comparable) new ByteString(bytes(k)) : new Long(k);
      Object value = byteStrings ? (Object) bytes(-k) : new Long(-k);
      // A key that has already been drawn is skipped, so the loop ends with exactly count distinct
      // keys.
      if (!observed.containsKey(key)) {
        observed.put(key, value);
        btree.insert(key, value);
      }
    }
    return observed;
  }

  /** Every key is found at its place: lowerBound lands on it, upperBound after it. */
  void testBTreeBounds(TreeMap observed) throws IOException {
    // Sizes are compared first; the loop then visits keys in TreeMap order, so position counts 0,
    // 1, 2 and so on.
    assertEquals(observed.size(), btree.size());
    long position = 0;
    for (Iterator i = observed.entrySet().iterator(); i.hasNext(); position++) {
      Map.Entry entry = (Map.Entry) i.next();
      BTree.Iterator lower = btree.lowerBound((Comparable) entry.getKey());
      assertEquals(entry.getKey(), lower.getKey());
      if (entry.getValue() instanceof byte[]) {
        assertArrayEquals((byte[]) entry.getValue(), (byte[]) lower.getValue());
      } else {
        assertEquals(entry.getValue(), lower.getValue());
      }
      assertEquals(position, lower.position());
      // Keys are distinct, so upperBound lands one step past lowerBound; for the smallest key
      // these are 0 and 1.
      assertEquals(position + 1, btree.upperBound((Comparable) entry.getKey()).position());
      // position(p) must give an iterator equal to the one that lowerBound found.
      assertEquals(lower, btree.position(position));
    }
  }

  /** Positions and distances count up one by one from begin to end. */
  void testPositions(BTree.Iterator begin, BTree.Iterator end, long start)
      throws IOException {
    // begin is cloned because advance moves the iterator in place, while distance needs begin
    // unmoved.
    BTree.Iterator it = (BTree.Iterator) begin.clone();
    Comparable previous = null;
    long n = 0;
    while (!it.equals(end)) {
      assertEquals(start + n, it.position());
      assertEquals(n, BTree.distance(begin, it));
      // Keys must strictly increase; an equal key fails as well.
      if (previous != null && previous.compareTo(it.getKey()) >= 0) {
        throw new AssertionError("keys out of order at position " + it.position());
      }
      previous = it.getKey();
      it.advance();
      n++;
    }
    // After the loop n counts the entries, so for a whole tree end sits at position size.
    assertEquals(start + n, end.position());
  }

  void checkAgainst(TreeMap observed) throws IOException {
    testBTreeBounds(observed);
    testPositions(btree.begin(), btree.end(), 0L);
  }

  @Test
  public void longLongTreeKeepsOrderPositionsAndBounds() throws IOException {
    openLongLong(false);
    checkAgainst(fill(3000, false));
  }

  @Test
  public void byteStringTreeKeepsOrderPositionsAndBounds() throws IOException {
    openByteString(false);
    checkAgainst(fill(3000, true));
  }

  @Test
  public void concurrentReadersSeeTheWholeTree() throws Exception {
    openByteString(false);
    TreeMap observed = fill(2000, true);
    ThreadGroup threadGroup = new ThreadGroup("readers");
    // One catcher is shared by all four readers, which run in a single thread group.
    BTreeTestCaseClosure catcher = new BTreeTestCaseClosure(this, threadGroup);
    Thread[] readers = new Thread[4];
    for (int i = 0; i < readers.length; i++) {
      readers[i] = new BTreeTestCaseClosure2(this, threadGroup, "reader " + i, observed, catcher);
      readers[i].start();
    }
    for (int i = 0; i < readers.length; i++) {
      readers[i].join();
    }
    assertNull(thrown);
  }

  @Test
  public void eraseRemovesARangeAcrossNodes() throws IOException {
    for (int tree = 0; tree < 2; tree++) {
      if (tree == 0) {
        openLongLong(false);
      } else {
        openByteString(false);
      }
      TreeMap observed = fill(2000, tree == 1);
      Object[] keys = observed.keySet().toArray();
      // Erases from keys[300] up to but not including keys[1700], which is 1400 entries, leaving
      // 600.
      btree.erase(btree.lowerBound((Comparable) keys[300]),
                  btree.lowerBound((Comparable) keys[1700]));
      // subMap is half-open in the same way, so the expected map loses the same 1400 keys.
      observed.subMap(keys[300], keys[1700]).clear();
      checkAgainst(observed);
      // Closing and deleting the file lets the next pass open a new tree in a file of the same
      // name.
      pageManager.close();
      new File(dir, "btree").delete();
    }
  }

  @Test
  public void clearReleasesEveryPageButTheNewHeader() throws IOException {
    openLongLong(false);
    fill(3000, false);
    btree.clear();
    assertEquals(0, btree.size());
    // Exactly one page stays unreleased after clear, out of the many pages that 3000 entries took.
    assertEquals(1, pageManager.getUnreleasedPageCount());
  }

  @Test
  public void flushedTreesReopenWithTheirEntries() throws IOException {
    openLongLong(false);
    TreeMap longs = fill(1500, false);
    // Flushing before the close lets the reopen with exists true read back all 1500 entries.
    btree.flush();
    pageManager.close();
    openLongLong(true);
    checkAgainst(longs);
    pageManager.close();

    // Deletes the long tree's file so that the byte-string tree starts on an empty file.
    new File(dir, "btree").delete();
    openByteString(false);
    TreeMap byteStrings = fill(1500, true);
    btree.flush();
    pageManager.close();
    openByteString(true);
    checkAgainst(byteStrings);
  }
}
