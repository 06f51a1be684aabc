package com.midadex.forge.base;

import java.io.IOException;

/** Persists {@link RecordData}.  Implementations indicate when they are
 *  no longer using resources.
 *  
 */
public interface RecordDataStore {
  /**
   * Returns length of the memo
   */
  public int getMemoLength();
  /**
   * Puts an object in the store.
   * @param recordData object to store
   * @return byte array in identifying the stored object
   */
  public byte[] put(RecordData recordData) throws IOException;
  /**
   * Returns an object from the stored
   * @param memo byte array
   */
  public RecordData get(byte[] memo) throws IOException;
  /**
   * Removes an unneeded object pointed to by a memo.
   * @param memo identifies an unneeded object.
   */
  public void remove(byte[] memo) throws IOException;
  /**
   * Removes all objects from the store.
   */
  public void clear() throws IOException;
}
