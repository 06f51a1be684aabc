package com.midadex.forge.base;

import com.midadex.forge.util.FlushableMap;
import com.midadex.forge.util.InMemoryStringTable;
import com.midadex.forge.util.PreferredStringHash;
import com.midadex.forge.util.StringTable;
import com.midadex.forge.util.io.FileChannelManager;
import com.midadex.forge.util.io.InMemoryFreeSpaceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;

/**
 * Creates new Records. Also maintains state about in-flight Records, to allow
 * tracing aborted Records.
 * 
 */
public class RecordFactory {

  /**
   * The trace channel and keyTraceMap are opened together by readState and closed together by
   * writeState. A null value here means the on-disk state is not loaded.
   */
  FileChannelManager traceChannel;
  File dir;
  Batch batch;

  public RecordFactory(File dir)
  {
    this.dir = dir;
  }

  /**
   * Marks the beginning of Batch execution.
   * 
   * @param batch
   *            batch that is starting.
   */
  public synchronized void batchStarted(Batch batch)
  {
    // Only one Batch may run at a time. A second batchStarted before batchEnded throws.
    if (this.batch != null) {
      throw new RuntimeException("Concurrent batches not supported.");
    }
    this.batch = batch;
  }

  /**
   * Marks the end of Batch execution.
   */
  public synchronized void batchEnded() throws IOException
  {
    this.batch = null;
    // State is saved as soon as the batch ends, provided no identified Record is still in flight.
    checkWriteState();
  }

  /**
   * Writes the RecordFactory state iff the objects are loaded and no batch or
   * Record is still in flight.
   */
  void checkWriteState() throws IOException
  {
    // A null keyTraceMap means nothing is loaded, so there is nothing to write. writeState would
    // fail on closing it.
    if (batch == null && idsInFlight.isEmpty() && keyTraceMap != null) {
      writeState();
    }
  }

  /**
   * Writes the state of the RecordFactory.
   */
  void writeState() throws IOException
  {
    // Any previous state file is replaced in full.
    File file = new File(dir, "state");
    if (file.exists()) {
      file.delete();
    }
    ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
        new FileOutputStream(file)));
    try {
      // readState reads the tables back in this order, component names then port names.
      out.writeObject(componentNameTable);
      out.writeObject(portNameTable);
    }
    finally {
      out.close();
    }
    // Closing and clearing the map and channel marks the state as unloaded. The next
    // checkReadState reopens them.
    keyTraceMap.close();
    traceChannel.close();
    keyTraceMap = null;
    traceChannel = null;
  }

  /**
   * Reads the state of the RecordFactory, if it is not already loaded.
   */
  void checkReadState()
  {
    try {
      if (keyTraceMap == null) {
        readState();
      }
    }
    catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  /**
   * Reads the state of the RecordFactory.
   */
  void readState() throws IOException
  {
    // The result of mkdirs is not checked. The isDirectory test catches both a failed create and a
    // plain file at this path.
    dir.mkdirs();
    if (!dir.isDirectory()) {
      throw new IOException("Unable to create directory " + dir);
    }
    File state = new File(dir, "state");
    // Without a state file the name tables keep their current contents, which are empty when the
    // factory is first built.
    if (state.exists()) {
      try {
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(
            new FileInputStream(state)));
        try {
          componentNameTable = (StringTable) in.readObject();
          portNameTable = (StringTable) in.readObject();
        }
        finally {
          in.close();
        }
      }
      catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
    }
    // Keys are identity hashes of up to the maximum hash length. Values are the 16-byte memos
    // built in finishRecord.
    keyTraceMap = DiskCollectionFactory.makeMap(new File(dir, "index"),
        new ByteArrayByteArrayTranslator(
            PreferredStringHash.getMaximumHashLength(), true),
        new ByteArrayByteArrayTranslator(16, false));
    FileChannel fileChannel = DiskCollectionFactory
        .makeRolloverFileChannel(new File(dir, "trace"));
    // The last argument is true only when the trace file already holds data.
    traceChannel = new FileChannelManager(new InMemoryFreeSpaceManager(0,
        fileChannel, fileChannel.size() > 0), fileChannel);
  }

  /**
   * Holds identities created but not yet finished. It is guarded by this, and extractTrace waits
   * while its identity is present.
   */
  Set idsInFlight = new HashSet();

  /**
   * Creates a Record without an identity. Such a Record has no retrievable
   * trace.
   * 
   * @param xml a Document representing the Record.
   * @return new Record.
   */
  public Record createRecord(Document xml)
  {
    return new Record(xml, this);
  }

  /**
   * Creates a Record with an identity. Tracing is enabled for this Record.
   * 
   * @param xml a Document representing the Record.
   * @return new Record.
   */
  public Record createRecord(String identity, Document xml)
  {
    Record result = new Record(identity, xml, this);
    result.trace = new Trace();
    // Registered under the lock because finishRecord and extractTrace read this set under the same
    // lock.
    synchronized (this) {
      idsInFlight.add(identity);
    }
    return result;
  }

  /**
   * Element stores names as indices into these tables. The tables are saved in the state file so
   * stored traces can be decoded after a reload.
   */
  StringTable componentNameTable = new InMemoryStringTable();
  StringTable portNameTable = new InMemoryStringTable();

  /**
   * Maintains a trace stack for a Record. When a trace is added to a Record,
   * the current InputPort is added to the stack. When a delete is notified,
   * each InputPort in the stack is called to handle the delete.
   */
  public class Trace {

    class Element {
      Component.Engine.InputPort inputPort;
      byte[] bytes;

      /**
       * Notifies the InputPort for this Element of a delete operation.
       */
      void notifyDelete() throws IOException
      {
        // Wait until the InputPort and Component for this Element are
        // initialized.
        try {
          // The port must be ready for the current batch before it can handle the delete.
          inputPort.waitUntilReady(batch);
        }
        catch (InterruptedException ie) {
          throw new RuntimeException("Operation interrupted", ie);
        }
        inputPort.handleDelete(bytes);
      }

      /**
       * Creates a new Element that will reference the inputPort and bytes data.
       * 
       * @param inputPort
       *            the InputPort that will be called to handle a delete of this
       *            element.
       * @param bytes
       *            binary data to restore the Record to the state before the
       *            InputPort added this Element's trace.
       */
      Element(Component.Engine.InputPort inputPort, byte[] bytes)
      {
        this.inputPort = inputPort;
        this.bytes = bytes;
      }

      /**
       * Deserializes an Element from an ObjectInputStream.
       */
      Element(Pipeline.Engine pipelineEngine, ObjectInputStream in)
          throws IOException
      {
        // Fields are read in the order write produces them: component index, port index, length,
        // then the bytes.
        String componentName = (String) componentNameTable.get(in.readInt());
        String portName = (String) portNameTable.get(in.readInt());
        Component.Engine engine = pipelineEngine.getComponentEngine(
            componentName);
        inputPort = engine.getInputPort(portName);
        bytes = new byte[in.readInt()];
        in.readFully(bytes);
      }

      /**
       * Serialize to an ObjectOutputStream
       */
      void write(ObjectOutputStream out) throws IOException
      {
        // add returns the index of the name, which is later used to look the name up when reading.
        out.writeInt(componentNameTable.add(inputPort.getEngine().getName()));
        out.writeInt(portNameTable.add(inputPort.getName()));
        out.writeInt(bytes.length);
        out.write(bytes);
      }

    }

    List elements = new ArrayList();

    /**
     * Notify the Component connected to the Trace's InputPort of a delete
     * operation.
     */
    public void notifyDelete() throws IOException
    {
      // Elements are notified in the order they were added.
      Iterator i = elements.iterator();
      while (i.hasNext()) {
        Element e = (Element) i.next();
        e.notifyDelete();
      }
    }

    /**
     * Adds a new Element to the trace stack.
     */
    void add(Component.Engine.InputPort inputPort, byte[] bytes)
    {
      elements.add(new Element(inputPort, bytes));
    }

    /**
     * Serialize to an ObjectOutputStream
     */
    void write(ObjectOutputStream out) throws IOException
    {
      out.writeInt(elements.size());
      Iterator i = elements.iterator();
      while (i.hasNext()) {
        Element e = (Element) i.next();
        e.write(out);
      }
    }

    /**
     * Deserialize from an ObjectInputStream
     */
    Trace(Pipeline.Engine pipelineEngine, ObjectInputStream in)
        throws IOException
    {
      // A count comes first, then that many elements. A count of zero gives an empty trace.
      for (int i = 0, n = in.readInt(); i < n; i++) {
        elements.add(new Element(pipelineEngine, in));
      }
    }

    /**
     * Create an empty Trace.
     */
    Trace()
    {
    }

  }

  /**
   * Once exists() finds no index file this becomes false. From then on exists() returns false
   * without checking the disk.
   */
  boolean mightExist = true;
  FlushableMap keyTraceMap;

  boolean exists()
  {
    if (!mightExist) {
      return false;
    }
    if (keyTraceMap != null) {
      return true;
    }
    return mightExist = new File(dir, "index").exists();
  }

  /**
   * Returns the trace data for a Record Identity. The trace returned for a
   * Record Identity may only be returned once.
   * 
   */
  public Trace extractTrace(String identity, Pipeline.Engine pipelineEngine)
  {
    // The key is hashed the same way as in finishRecord, so the lookup matches the stored key.
    byte[] key = PreferredStringHash.hash(identity, false);
    byte[] memo;
    synchronized (this) {

      // If this Identity is in a Batch still processing, wait
      while (idsInFlight.contains(identity)) {
        try {
          // wait releases the lock until finishRecord calls notifyAll. The loop rechecks because
          // every finished identity wakes all waiters.
          wait();
        }
        catch (InterruptedException ie) {
          throw new RuntimeException("Operation interrupted", ie);
        }
      }

      if (!exists()) {
        return null;
      }
      checkReadState();
      // remove rather than get, so each trace can be extracted at most once.
      memo = (byte[]) keyTraceMap.remove(key);
    }
    // Null when the identity was never finished or its trace was already extracted.
    if (memo == null) {
      return null;
    }
    try {
      ByteBuffer buf = ByteBuffer.wrap(memo);
      // The memo holds an 8-byte start offset followed by an 8-byte exact length.
      long start = buf.getLong();
      byte[] bytes = new byte[(int) buf.getLong()];
      traceChannel.read(ByteBuffer.wrap(bytes), start);
      // Space is freed at the same rounded size it was allocated with; a 300-byte trace frees 512
      // bytes.
      traceChannel.freeSpace(start, nextPowerOfTwo(bytes.length));
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
          bytes));
      return new Trace(pipelineEngine, in);
    }
    catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  void finishRecord(Record record)
  {
    // A null tracker means the Record was already finished. Clearing it makes any second call
    // throw.
    if (record.getEmitTracker() == null) {
      throw new StaleRecordException();
    }
    record.emitTracker = null;
    String identity = record.getIdentity();
    // A Record without an identity has no trace to store.
    if (identity == null) {
      return;
    }
    byte[] key = PreferredStringHash.hash(identity, false);
    synchronized (this) {
      // Only loading the state needs the lock. Serializing and writing the trace happen outside
      // it.
      checkReadState();
    }
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      Trace trace = record.getTrace();
      trace.write(oos);
      oos.flush();
      byte[] bytes = baos.toByteArray();
      // The block is rounded up to a power of two (300 bytes becomes 512), while the memo keeps
      // the exact length.
      long start = traceChannel.allocateSpace(nextPowerOfTwo(bytes.length));
      traceChannel.write(ByteBuffer.wrap(bytes), start);
      byte[] memo = new byte[16];
      ByteBuffer memoBuf = ByteBuffer.wrap(memo);
      memoBuf.putLong(start);
      memoBuf.putLong(bytes.length);
      synchronized (this) {
        // The memo is stored and the identity removed in one locked step, so a woken extractTrace
        // always finds the memo.
        keyTraceMap.put(key, memo);
        idsInFlight.remove(identity);
        // If this was the last in-flight identity and no batch is running, the map and channel are
        // closed here.
        checkWriteState();
        // Notify threads that are waiting on extractTrace()
        notifyAll();
      }
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the smallest power of two not below v. For example 5 gives 8, 8 gives 8, and any v of
   * 1 or less gives 1.
   */
  static long nextPowerOfTwo(long v)
  {
    long result = 1;
    while (result < v) {
      result <<= 1;
    }
    return result;
  }

}
