package com.midadex.forge.base;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Hands out ids in sequence.  The next id can be saved in a state file and
 *  restored from it, so that a later run continues the sequence.
 */
public class IdManager {
  File stateFile;
  long nextId;

  /** @param stateFile where the next id is saved
   *  @param firstId the first id handed out when there is no saved state
   */
  public IdManager(File stateFile, long firstId) {
    this.stateFile = stateFile;
    this.nextId = firstId;
  }

  public synchronized long getId() {
    return nextId++;
  }

  public synchronized void saveState() throws IOException {
    DataOutputStream out = new DataOutputStream(new FileOutputStream(stateFile));
    try {
      out.writeLong(nextId);
    } finally {
      out.close();
    }
  }

  /** Continues from the saved next id, if one was saved. */
  public synchronized void restoreState() throws IOException {
    if (stateFile.exists()) {
      DataInputStream in = new DataInputStream(new FileInputStream(stateFile));
      try {
        nextId = in.readLong();
      } finally {
        in.close();
      }
    }
  }
}
