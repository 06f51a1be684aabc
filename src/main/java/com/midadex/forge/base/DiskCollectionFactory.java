package com.midadex.forge.base;

import com.midadex.forge.util.FlushableMap;
import com.midadex.forge.util.FlushableMultiMap;
import com.midadex.forge.util.FlushableSet;
import com.midadex.forge.util.FlushableSortedMap;
import com.midadex.forge.util.btree.LongLongBTree;
import com.midadex.forge.util.btree.collection.BTreeSortedMap;
import com.midadex.forge.util.btree.collection.ByteArrayTranslator;
import com.midadex.forge.util.btree.collection.TranslatingBTreeMap;
import com.midadex.forge.util.btree.collection.TranslatingBTreeMultiMap;
import com.midadex.forge.util.btree.collection.TranslatingBTreeSet;
import com.midadex.forge.util.storage.InMemoryPageNumManager;
import com.midadex.forge.util.storage.PageCache;
import com.midadex.forge.util.storage.PageFile;
import com.midadex.forge.util.storage.PageManager;
import com.midadex.forge.util.storage.PageSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/** Makes collections that keep their contents in a file, as BTrees.
 *
 *  <p> Each file holds the page of free page numbers (page 0) and the
 *  BTree, whose own page is page 1.  A collection made on a file that
 *  already holds one opens it with its contents.  Closing a collection
 *  keeps its file; destroying it empties the collection.
 */
public class DiskCollectionFactory {
  static final int PAGE_SIZE = 4096;
  static final int CACHED_PAGES = 256;

  static boolean exists(File file) {
    return file.length() > 0;
  }

  static PageManager makePageManager(File file, boolean exists)
      throws IOException {
    PageSource pageSource = new PageCache(
        new PageFile(makeRolloverFileChannel(file), PAGE_SIZE), CACHED_PAGES);
    PageManager.PageNumManager pageNumManager = exists
        ? new InMemoryPageNumManager(0, pageSource, true)
        : new InMemoryPageNumManager(0, pageSource, new long[] { 1 });
    return new PageManager(pageSource, pageNumManager);
  }

  /** Returns the translator for keys or values of the given type: Strings,
   *  or the numbers of {@link ByteArrayTranslator#getTranslatorFor}.
   */
  static ByteArrayTranslator getTranslatorFor(Class type) {
    if (type.equals(String.class)) {
      return new StringByteArrayTranslator();
    }
    return ByteArrayTranslator.getTranslatorFor(type);
  }

  public static FlushableMap makeMap(File file, ByteArrayTranslator keyTx,
                                     ByteArrayTranslator valueTx)
      throws IOException {
    boolean exists = exists(file);
    return new TranslatingBTreeMap(makePageManager(file, exists), keyTx,
                                   valueTx, exists);
  }

  public static FlushableSet makeSet(File file, ByteArrayTranslator tx)
      throws IOException {
    boolean exists = exists(file);
    return new TranslatingBTreeSet(makePageManager(file, exists), tx, exists);
  }

  public static FlushableSet makeSet(File file, Class type)
      throws IOException {
    return makeSet(file, getTranslatorFor(type));
  }

  public static FlushableMultiMap makeMultiMap(File file,
                                               ByteArrayTranslator keyTx,
                                               ByteArrayTranslator valueTx)
      throws IOException {
    boolean exists = exists(file);
    return new TranslatingBTreeMultiMap(makePageManager(file, exists), keyTx,
                                        valueTx, exists);
  }

  public static FlushableMultiMap makeMultiMap(File file, Class keyType,
                                               Class valueType)
      throws IOException {
    return makeMultiMap(file, getTranslatorFor(keyType),
                        getTranslatorFor(valueType));
  }

  /** Makes a sorted map of Long keys to Long values. */
  public static FlushableSortedMap makeSortedMap(File file, Class keyType,
                                                 Class valueType)
      throws IOException {
    if (!keyType.equals(Long.class) || !valueType.equals(Long.class)) {
      throw new IllegalArgumentException("Sorted maps hold Long keys and values");
    }
    boolean exists = exists(file);
    PageManager pageManager = makePageManager(file, exists);
    return new BTreeSortedMap(new LongLongBTree(1, pageManager, exists),
                              pageManager);
  }

  /** Opens the file, creating it if needed, for reading and writing. */
  public static FileChannel makeRolloverFileChannel(File file)
      throws IOException {
    return new RandomAccessFile(file, "rw").getChannel();
  }
}
