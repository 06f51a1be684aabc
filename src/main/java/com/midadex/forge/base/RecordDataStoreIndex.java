/*
 * Builds a disk-backed map at the given location, whose keys are translated as strings and whose
 * values are memos from the given store.
 */
package com.midadex.forge.base;

import com.midadex.forge.util.FlushableMap;
import com.midadex.forge.util.btree.collection.ByteArrayTranslator;

import java.io.File;
import java.io.IOException;

/** Creates indices of the stored {@link RecordData}.
 */
public class RecordDataStoreIndex {
  public static FlushableMap getRecordDataStoreIndex(RecordDataStore storage,
      File location) throws IOException {
    ByteArrayTranslator keyTx = new StringByteArrayTranslator();
    // Values are sized by the store's memo length, for example 8 bytes for MemoryRecordDataStore.
    ByteArrayTranslator valueTx =
        new ByteArrayByteArrayTranslator(storage.getMemoLength(), false);
    return DiskCollectionFactory.makeMap(location, keyTx, valueTx);
  }
}
