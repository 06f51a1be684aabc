/*
 * Keeps RecordData in a HashMap keyed by a running counter and returns that key as an 8-byte
 * big-endian memo, which get and remove decode back into the key.
 */
package com.midadex.forge.base;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/** A simple in-memory implementation of {@link RecordDataStore}.
 */
public class MemoryRecordDataStore implements RecordDataStore {
  Map map = new HashMap();
  long next = 0;

  public int getMemoLength() {
    return 8;
  }

  public synchronized byte[] put(RecordData recordData) {
    long key = next++;

    map.put(new Long(key), recordData);

    byte[] result = new byte[8];
    ByteBuffer.wrap(result).putLong(key);
    return result;
  }

  public synchronized RecordData get(byte[] memo) {
    // Returns a deep copy, so changes made by the caller do not reach the stored entry.
    return new RecordData((RecordData) map.get(toLong(memo)));
  }

  public synchronized void remove(byte[] memo) {
    map.remove(toLong(memo));
  }

  public synchronized void clear() {
    map.clear();
  }

  Long toLong(byte[] memo) {
    // reads the first 8 bytes of the memo
    return new Long(ByteBuffer.wrap(memo).getLong());
  }
}
