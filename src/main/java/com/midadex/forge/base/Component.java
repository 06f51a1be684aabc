package com.midadex.forge.base;

import com.midadex.forge.util.ThunkQueue;
import com.midadex.forge.util.statistics.LongStatisticsRecorder;
import com.midadex.forge.util.statistics.StatisticsRecorderGroup;
import com.midadex.forge.util.statistics.TimedWindowedLongStatisticsRecorder;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import org.dom4j.DocumentFactory;

/**
 * Represents a node in the graph of the pipeline. A component declares a set
 * of named input and output ports.
 * <p>
 * The processing of records is done by a separate {@link Component.Engine
 * engine} object, which receives records on its input ports and emits them
 * on its output ports.
 */
public class Component implements ComponentConfig {
    /**
     * The greedy pattern strips everything up to the last dot, so a class com.x.Foo is named "Foo"
     * by default.
     */
    String name = getClass().getName().replaceAll(".*\\.", "");


/**
     * Returns the name of this component.
     */
  public String getName() {
      return name;
  }

  /**
     * Sets the name of this component.
     */
  public void setName(String name) {
      this.name = name;
  }

  /**
     * Shape name for the default shape.
     */
  public static final String DEFAULT_SHAPE = "Rectangle";

  /**
     * Shape name for the User Process shape.
     */
  public static final String USER_PROCESS_SHAPE = "RoundedRectangle";

  /**
     * Shape name for the Data shape.
     */
  public static final String DATA_SHAPE = "Parallelogram";

  /**
     * Shape name for the Choice shape.
     */
  public static final String CHOICE_SHAPE = "Diamond";

  /**
     * Shape name for the Extract shape.
     */
  public static final String EXTRACT_SHAPE = "NTriangle";

  /**
     * Shape name for the Merge shape.
     */
  public static final String MERGE_SHAPE = "STriangle";

  /**
     * Shape name for the Terminator shape.
     */
  public static final String TERMINATOR_SHAPE = "Ellipse";

  String shape = DEFAULT_SHAPE;

  /**
     * Returns this component's shape, which should be one of the <code>
     * *_SHAPE</code> static constants.
     */
  public String getShape() {
      return shape;
  }

  /**
     * Sets this component's shape, which should be set to one of this class'
     * <code>*_SHAPE</code> static constants.
     */
  public void setShape(String shape) {
      this.shape = shape;
  }

  // --------------------------------------------------------------
  // INPUTS & OUTPUTS
  // --------------------------------------------------------------
  // This sections defines port names

  // Names of this component's input ports; the first one added is the default
  String defaultInput = null;
  List inputs = new ArrayList();

  /**
     * Declares an input port of this component. The first input added
     * becomes the default input.
     *
     * @param input The name of the input port.
     * @throws IllegalArgumentException if the name was already added.
     */
  protected void addInput(String input) {
      // Only the first port added becomes the default. The duplicate check cannot fail on that
      // call, so setting the default first is harmless.
      if (inputs.isEmpty()) {
          defaultInput = input;
      }
      if (inputs.contains(input)) {
          throw new IllegalArgumentException("Duplicate input port name: " +
                                             input);
      }
      inputs.add(input);
  }

  /**
   * Resetting the default lets the next addInput choose a new one.
   */
  protected void clearInputs() {
      inputs.clear();
      defaultInput = null;
  }

  /**
     * Returns the names of the input ports of this Component.
     */
  public String[] getInputs() {
      // The caller gets a new array each call; changing it does not change the ports.
      return (String[])inputs.toArray(new String[0]);
  }

  // Names of this component's output ports; the first one added is the default
  String defaultOutput = null;
  List outputs = new ArrayList();

  /**
     * Declares an output port of this component. The first output added
     * becomes the default output.
     *
     * @param output The name of the output port.
     * @throws IllegalArgumentException if the name was already added.
     */
  protected void addOutput(String output) {
      if (outputs.isEmpty()) {
          defaultOutput = output;
      }
      if (outputs.contains(output)) {
          throw new IllegalArgumentException("Duplicate output port name: " +
                                             output);
      }
      outputs.add(output);
  }

  protected void clearOutputs() {
      outputs.clear();
      defaultOutput = null;
  }

  /**
     * Returns the names of the output ports of this Component.
     */
  public String[] getOutputs() {
      return (String[])outputs.toArray(new String[0]);
  }

  // --------------------------------------------------------------
  // ENGINE
  // --------------------------------------------------------------
  // This section defines the engine

  /**
     * The logic that processes records for a {@link Component} within a
     * pipeline engine. It holds the component's ports, batch state and
     * statistics.
     */
  public class Engine {
      Logger log;
      Pipeline.Engine pipelineEngine;

      /**
         * Returns the {@link Logger} for this component.  
         */
      public Logger getLogger() { return log; }

      /** 
         * Return the name of this component in the implementation engine
         */
      public String getName() { return Component.this.getName(); }

      /**
         * Returns the pipeline engine containing this component engine
         */
      public Pipeline.Engine getPipelineEngine() {
          return pipelineEngine;
      }

      Object priority = null;

      /**
         * Sets the priority under which this engine's tasks are queued in
         * the pipeline engine's thunk queue.
         */
      void setPriority(Object priority) {
          this.priority = priority;
      }

      File componentDirectory = null;

      /**
         * Sets the base directory which holds information about this component.
         * The state directories are created beneath it.
         */
      protected void setComponentDirectory(File componentDirectory) {
          this.componentDirectory = componentDirectory;
      }

      /**
         * Returns the base directory information about this component
         */
      protected File getComponentDirectory() {
          return componentDirectory;
      }

      File stateDirectory = null;
      boolean stateDirectoryCreated = false;

      /**
         * The directory in which the engine maintains the state for this
         * engine. This directory will be created if nonexistent.
         */
      protected File getStateDirectory() {
          // Created once. mkdirs may report false for an existing directory, so isDirectory
          // decides success.
          if (!stateDirectoryCreated) {
              stateDirectory = new File(getComponentDirectory(), "state");
              stateDirectory.mkdirs();
              if (!stateDirectory.isDirectory())
                  throw new RuntimeException("Unable to create working directory: " +
                                             stateDirectory.toString());
              stateDirectoryCreated = true;
          }
          return stateDirectory;
      }

      /**
         * Enqueues a task on the pipeline engine's thunk queue at this
         * engine's priority, counting it as a running thread while it runs.
         */
      protected void enqueueTask(final Runnable runnable) {
          // The wrapper counts the task as a running thread for the thread density statistic.
          pipelineEngine.thunkQueue.add(priority, new Runnable() {
                  public void run() {
                      statistics.incrementThreadCount();
                      runnable.run();
                      statistics.decrementThreadCount();
                  }
              });
      }

      DocumentFactory documentFactory;

      /**
         * Returns the {@link DocumentFactory} configured for this engine,
         * obtained from {@link PreferredDocumentFactory}.
       *
       * This call is normally used by a component engine to help load or create documents
         */
      public DocumentFactory getDocumentFactory() {
          return documentFactory;
      }

      /**
       * Shared by every port of this engine. Lock order in close is port, then this object, then
       * the engine inside endBatch.
       */
      Object portClosedSync = new Object();

      /**
         * A named port of this engine. When the last open port of the engine
         * is closed, the current batch ends.
         */
      public class Port {
          String name;

          public String getName() {
              return name;
          }

          Engine getEngine() {
              return Engine.this;
          }

          boolean isOpen = false;

          synchronized void open() {
              isOpen = true;
          }

          synchronized void close() { 
              boolean anyOpenPorts = false;
              // All ports of the engine share this lock, so the open-port scan and the endBatch
              // decision are serialized. If two ports close at once, only the one that closes last
              // sees no open port, so endBatch runs once per batch.
              synchronized (portClosedSync) { 
                  isOpen = false; 
                  for (Iterator i = allPorts().iterator(); i.hasNext(); )
                      anyOpenPorts |= ((Port)i.next()).isOpen;
                  if (!anyOpenPorts) 
                      try {
                          endBatch(); 
                      } catch (IOException io) {
                          throw new RuntimeException(io);
                      }
              }
              notify(); 
          }

          synchronized Batch getBatch() {
              // A closed port reports no batch, so no input port is ready for it.
              return isOpen ? batch : null;
          }

          ThunkQueue getThunkQueue() {
              return pipelineEngine.thunkQueue;
          }

          public Port(String name) {
              this.name = name;
          }

          /**
             * Notifies this port that the batch is starting
             */
          protected void batchStarted() throws IOException {}

          /**
             * Notifies this port that the batch is ending
             */
          protected void batchEnded() throws IOException {}
      }

      /**
         * An output port of this engine. Records emitted here are passed to
         * the input port it is connected to.
         */
      public class OutputPort extends Port {
          /**
             * The input port linked to this output port
             */
          InputPort peer;

          /**
             * Set the link for the "peer" of this port
             */
          void setPeer(InputPort peer) {
              this.peer = peer;
          }

          public OutputPort(String name) {
              super(name);
              Engine.this.add(this);
          }

          public OutputPort() {
              super(defaultOutput);
              Engine.this.add(this);
          }

          /**
             * Lets the thunk queue run pending tasks at this engine's priority.
             */
          void help() {
              // Each emit lets the thread help the queue twice at this engine's priority.
              for (int i = 0; i < 2; ++i)
                  getThunkQueue().help(priority);
          }

          /**
             * Emits a record to this output port
             */
          public void emit(Record record) {
              if (!isOpen) {
                  throw new RuntimeException(getEngine().getName() +
                                             ": OutputPort '" +
                                             getName() +
                                             "': emit called when closed");
              }
              // The calling thread was counted as running when its task started; it is uncounted
              // while it hands the record on and helps the queue, since any task it runs there
              // counts itself. Without this the same thread would be counted twice.
              statistics.decrementThreadCount();
              record.emitted();
              peer.receive(record);
              help();
              statistics.incrementThreadCount();
          }

          /**
             * Closes this port for further operation. This method also closes the
             * related input port
             */
          public void close() {
              log.fine(getEngine().getName() + ": OutputPort '" + getName() +
                       "' closed");
              statistics.decrementThreadCount();
              // The peer must be closed while this port is still open: the input port's close
              // reads this port's batch, and once this port is closed that batch is null, so the
              // close request would be deferred under null and never replayed.
              peer.close();
              statistics.incrementThreadCount();
              // Closing this port may end the engine's batch if it was the last open port, so it
              // has to come after the peer is closed.
              super.close();
          }

          File stateDirectory = null;

          /**
             * The directory in which the engine will maintain the state for this
             * output port engine. This is never used by the engine and may be used
             * by the component as a location for the file it writes to.
             */
          protected File getStateDirectory() {
              // Lives at OutputPorts/<port name> under the component directory and is created on
              // first use.
              if (stateDirectory == null) {
                  stateDirectory =
                          new File(new File(getComponentDirectory(), "OutputPorts"),
                                   getName());
                  stateDirectory.mkdirs();
                  if (!stateDirectory.isDirectory())
                      throw new RuntimeException("Unable to create state directory: " +
                                                 stateDirectory);
              }
              return stateDirectory;
          }

      }

      /**
         * An input port of this engine. Subclasses implement
         * <code>process</code> to handle the records received.
         */
      public abstract class InputPort extends Port {
          OutputPort peer;

          /**
             * a record processing exception to point out that there was an error in the
             * actual processing of this port's received record
             */
          class RecordProcessingException extends RuntimeException {
              RecordProcessingException(String s, Throwable t) {
                  super(s);

                  // Make stack trace depth match initial exception.
                  StackTraceElement[] old = t.getStackTrace();
                  StackTraceElement[] here = getStackTrace();
                  if (old.length > here.length) {
                      StackTraceElement[] trace =
                          new StackTraceElement[old.length - here.length];
                      System.arraycopy(old, 0, trace, 0, trace.length);
                      t.setStackTrace(trace);
                  }

                  initCause(t);
              }

              /**
               * Only the cause is printed, with its own message and trimmed trace; the component
               * and port named in this exception's message do not appear.
               */
              public void printStackTrace(PrintStream s) {
                  getCause().printStackTrace(s);
              }

              public void printStackTrace(PrintWriter s) {
                  getCause().printStackTrace(s);
              }
          }

          /**
             * Set the output port that is related to this port
             */
          void setPeer(OutputPort peer) {
              this.peer = peer;
          }

          /**
           * Enqueued work items not yet finished.
           */
          int count = 0;

          boolean closePending = false;
          boolean uncorked = false;

          /**
             * Sets whether this port is uncorked and wakes up waiting threads.
             */
          synchronized void setUncorked(boolean b) {
              uncorked = b;
              notifyAll();
          }

          /**
           * Work and a close request that arrived for a batch this port was not ready for.
           */
          class DeferBuffer {
              ArrayList workThunks = new ArrayList();
              boolean closePending = false;
          }

          Map deferBuffers = new HashMap();

          DeferBuffer getDeferBuffer(Batch batch) {
              DeferBuffer result = (DeferBuffer)deferBuffers.get(batch);
              if (result == null)
                  deferBuffers.put(batch, result = new DeferBuffer());
              return result;
          }

          boolean ready(Batch batch) {
              // Compared by identity with the batch of this port while it is open.
              return uncorked && batch == getBatch();
          }

          /**
             * Blocks until this port is ready for the given batch
             */
          synchronized void waitUntilReady(Batch batch) throws InterruptedException {
              // Woken by setUncorked; the loop rechecks because readiness also depends on the
              // batch.
              while (!ready(batch))
                  wait();
          }

          /**
             * Creates the input port with the given name
             */
          public InputPort(String name) {
              super(name);
              Engine.this.add(this);
          }

          /**
             * Creates the input port with the component's default input name
             */
          public InputPort() {
              super(defaultInput);
              Engine.this.add(this);
          }

          /**
           * The port closes only when no enqueued work is outstanding, it is uncorked and a close
           * was requested. Every caller holds the port lock.
           */
          void checkClose() {
              if (count <= 0 && uncorked) {
                  if (closePending) {
                      enqueueTask(new Runnable() {
                                      public void run() {
                                          try {
                                              portClosed();
                                              saveState();
                                              // Cleared before the port closes, so a later
                                              // checkClose in the same batch does not enqueue a
                                              // second close.
                                              closePending = false;
                                              log.fine(getEngine().getName() +
                                                       ": InputPort '" + getName() +
                                                       "' closed");
                                              // This calls Port.close directly. InputPort.close
                                              // would only register another close request.
                                              // Port.close may end the batch.
                                              InputPort.super.close();
                                          } catch (IOException e) {
                                              throw new RuntimeException(e);
                                          }
                                      }
                                  });
                  }
              }
          }

          protected void trace(Record record, byte[] bytes) {
              if (record.getTrace() != null)
                  record.getTrace().add(this, bytes);
          }

          protected void handleDelete(byte[] bytes) throws IOException {}

          long updateCount = 0;

          /**
             * Returns the number of updateable records received by this port
             */
          public synchronized long getUpdateCount() {
              return updateCount;
          }

          long transientCount = 0;

          /**
             * returns the number of transient records received in the port
             */
          protected synchronized long getTransientCount() {
              return transientCount;
          }

          protected synchronized void validate(Record record) {
              // A port takes records that have an identity (updateable) or records that have none
              // (transient), never both. The post-increment means the mix check runs only on the
              // first record of each kind. For example, after 5 transient records the first
              // updateable one makes updateCount 1 and then throws. The counts persist across
              // batches through the state file.
              if (record.getIdentity() != null && updateCount++ > 0) {
                  return;
              }
              if (record.getIdentity() == null &&
                         transientCount++ > 0) {
                  return;
              }
              if (updateCount > 0 && transientCount > 0) {
                  throw new RuntimeException("An InputPort can not process both updateable and transient records.");
              }
          }

          /**
           * A missing file leaves the in-memory counts unchanged. The file holds the update count
           * then the transient count as two longs, in the order saveState writes them.
           */
          synchronized void loadState() {
              try {
                  File state = new File(getStateDirectory(), "state");
                  if (!state.exists()) {
                      return;
                  }
                  DataInputStream in =
                          new DataInputStream(new FileInputStream(state));
                  try {
                      updateCount = in.readLong();
                      transientCount = in.readLong();
                  } finally {
                      in.close();
                  }
              } catch (IOException ioe) {
                  throw new RuntimeException(ioe);
              }
          }

          synchronized void saveState() {
              try {
                  // Overwrites the previous state file on every close.
                  DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(getStateDirectory(),
                                                                                            "state")));
                  try {
                      out.writeLong(updateCount);
                      out.writeLong(transientCount);
                  } finally {
                      out.close();
                  }
              } catch (IOException ioe) {
                  throw new RuntimeException(ioe);
              }
          }

          synchronized void receive(final Record record) {
              final Runnable work = new Runnable() {
                      public void run() {
                          try {
                              validate(record);
                              Record.EmitTracker tracker = record.newEmitTracker();
                              statistics.incrementProcessCalls();
                              process(record);
                              // When process emitted nothing, the record is finished here.
                              if (!tracker.getEmitted())
                                  tracker.finishRecord();
                          } catch (RecordProcessingException rpe) {
                              throw rpe;
                          } catch (Throwable throwable) {
                              throw new RecordProcessingException("Thrown by component \"" +
                                                                  Component.this.getName() +
                                                                  "\", port \"" +
                                                                  InputPort.this.getName() +
                                                                  "\"",
                                                                  throwable);
                          }

                          // The count drops and a pending close is checked only after process
                          // returns normally.
                          synchronized (InputPort.this) {
                              --count;
                              checkClose();
                          }
                      }
                  };
              // Work runs at once only when this port is uncorked and on the peer's current batch.
              // Otherwise it is kept per batch, uncounted until uncork enqueues it. A closed peer
              // reports a null batch.
              if (ready(peer.getBatch())) {
                  ++count;
                  enqueueTask(work);
              } else
                  getDeferBuffer(peer.getBatch()).workThunks.add(work);
          }

          /**
           * Replays the work deferred under this engine's current batch, counting each item before
           * enqueueing it. Because this method holds the port lock, tasks that finish early block
           * at their count update until uncorked is set, so checkClose sees the true state.
           */
          synchronized void uncork() {
              DeferBuffer deferBuffer =
                  (DeferBuffer)deferBuffers.get(batch);
              if (deferBuffer == null) {
                  setUncorked(true);
                  return;
              }
              for (Iterator i =
                               deferBuffer.workThunks.iterator();
                   i.hasNext(); ) {
                  ++count;
                  enqueueTask((Runnable)i.next());
              }
              setUncorked(true);
              // A close that arrived before uncorking is applied only after the deferred work is
              // counted, so the port closes after that work finishes.
              if (deferBuffer.closePending) {
                  closePending = true;
                  checkClose();
              }
              deferBuffers.remove(batch);
          }

          /**
           * The stored counts are loaded and the port is corked before it is marked open. Records
           * arriving for the new batch are then deferred until startBatch uncorks it.
           */
          synchronized void open() {
              loadState();
              setUncorked(false);
              super.open();
          }

          /**
           * A close request from the peer. If this port is not yet ready for the peer's batch, it
           * is held with that batch's deferred work.
           */
          synchronized void close() {
              log.fine(getEngine().getName() + ": InputPort '" + getName() +
                       "' close pending");
              if (ready(peer.getBatch())) {
                  closePending = true;
                  checkClose();
              } else
                  getDeferBuffer(peer.getBatch()).closePending =
                          true;
          }

          /**
             * Process a record received by this port
             */
          protected abstract void process(Record record) throws IOException;

          /**
             * Called once all records of the batch have been processed and
             * the port is about to close.
             *
             * @throws IOException
             */
          protected void portClosed() throws IOException {}

          File stateDirectory = null;

          /**
             * The directory in which the engine maintains the state for this
             * input port. It is created if nonexistent.
             */
          protected File getStateDirectory() {
              // Lives at InputPorts/<port name> under the component directory; the state file is
              // kept here.
              if (stateDirectory == null) {
                  stateDirectory =
                          new File(new File(getComponentDirectory(), "InputPorts"),
                                   getName());
                  stateDirectory.mkdirs();
                  if (!stateDirectory.isDirectory())
                      throw new RuntimeException("Unable to create state directory: " +
                                                 stateDirectory);
              }
              return stateDirectory;
          }
      }

      Map inputPorts = new HashMap();

      /**
         * add a component input port
         */
      protected void add(InputPort inputPort) {
          // Keyed by name, so a second port with the same name replaces the first.
          inputPorts.put(inputPort.getName(), inputPort);
      }

      public InputPort getInputPort(String portName) {
          // A null name selects the default input declared with addInput.
          if (portName == null)
              portName = defaultInput;
          return (InputPort)inputPorts.get(portName);
      }

      /**
       * Returns an Unmodifiable Collection of the inputs for this Component
       */
      protected Collection getInputPorts() {
          // This is a read-only view of the live map, so ports added later appear in it.
          return Collections.unmodifiableCollection(inputPorts.values());
      }

      Map outputPorts = new HashMap();

      protected void add(OutputPort outputPort) {
          outputPorts.put(outputPort.getName(), outputPort);
      }

      public OutputPort getOutputPort(String portName) {
          // A null name selects the default output declared with addOutput.
          if (portName == null)
              portName = defaultOutput;
          return (OutputPort)outputPorts.get(portName);
      }

      /**
       * Returns an Unmodifiable Collection of the outputs for this Component
       */
      protected Collection getOutputPorts() {
          return Collections.unmodifiableCollection(outputPorts.values());
      }

      private Collection allPorts() {
          // A new list each call, so callers can iterate it while ports change.
          Collection result = new ArrayList();
          result.addAll(inputPorts.values());
          result.addAll(outputPorts.values());
          return result;
      }

      protected Engine(Pipeline.Engine pipelineEngine) {
          this.pipelineEngine = pipelineEngine;
          documentFactory = PreferredDocumentFactory.getDocumentFactory();
          // makeStatistics is overridable and called from this constructor, so an override runs
          // before the subclass's own field initializers.
          statistics = makeStatistics(pipelineEngine.timer, 100, 300);
          // Logs statistics every 10 seconds, starting 10 seconds after construction.
          pipelineEngine.timer.scheduleAtFixedRate(new TimerTask() {
                  public void run() {
                      statistics.log();
                  }
              }, 10000, 10000);

          String runtimeClassName = Component.this.getClass().getName();
          int pos = runtimeClassName.lastIndexOf('.');
          if (pos != -1)
              runtimeClassName = runtimeClassName.substring(pos + 1);
          // The logger name uses the runtime class's simple name and the component name at
          // construction: class a.b.Foo named "f" gives "Component.Foo.f". A later setName does
          // not rename it.
          log =
                  Logger.getLogger("Component." + runtimeClassName + "." + name);
      }

      Batch batch = null;
      RecordFactory recordFactory;

      protected synchronized Batch getBatch() {
          return batch;
      }

      /**
       * Notifies the engine that a batch has started
       */
      protected void batchStarted() throws IOException {}

      /**
       * Notifies the engine that a batch has ended
       */
      protected void batchEnded() throws IOException {}

      protected RecordFactory getRecordFactory() {
          return recordFactory;
      }

      /** Statistics */
      Statistics statistics;

      /**
       * This waits until the previous batch has ended. Ports are opened (input ports corked) and
       * every start hook runs before any input port is uncorked, so no record is processed before
       * batchStarted.
       */
      synchronized void startBatch(Batch batch) throws InterruptedException, IOException {
          while (this.batch != null)
              wait();
          this.batch = batch;
          for (Iterator i = allPorts().iterator(); i.hasNext(); )
              ((Port)i.next()).open();

          statistics.reset();
          statistics.start();

          // The record factory is created once, on the first batch, under the engine's state
          // directory.
          if (recordFactory == null)
              recordFactory =
                      new RecordFactory(new File(getStateDirectory(), "record-factory"));
          recordFactory.batchStarted(batch);

          for (Iterator i = allPorts().iterator(); i.hasNext(); )
              ((Port)i.next()).batchStarted();
          batchStarted();

          for (Iterator i = inputPorts.values().iterator(); i.hasNext(); )
              ((InputPort)i.next()).uncork();
      }

      void waitForBatchCompletion() throws InterruptedException {
          synchronized (this) {
              while (batch != null)
                  wait();
          }
      }

      /**
       * Reached through Port.close when the last open port closes. Clearing batch and notifyAll
       * release startBatch and waitForBatchCompletion. recordFactory exists only after startBatch
       * has run.
       */
      synchronized void endBatch() throws IOException {
          batchEnded();
          for (Iterator i = allPorts().iterator(); i.hasNext(); )
              ((Port)i.next()).batchEnded();
          recordFactory.batchEnded();
          batch = null;
          statistics.stop();
          statistics.log();
          notifyAll();
      }

      /** Statistics for an <code>Engine</code> */
      protected class Statistics
              extends StatisticsRecorderGroup {
          long totalProcessCalls = 0;
          int processCallsRecorder;
          int threadCountRecorder;

          protected Statistics(Timer timer, long granularity, int capacity) {
              processCallsRecorder =
                      add(new TimedWindowedLongStatisticsRecorder(timer, granularity,
                                                                  capacity) {
                          // After each record the sample returns to 0, so each stored sample
                          // counts only the process calls since the previous one. The thread count
                          // recorder keeps its sample as a running level.
                          public synchronized void record() {
                              super.record();
                              setSample(0);
                          }
                      });
              threadCountRecorder =
                      add(new TimedWindowedLongStatisticsRecorder(timer, granularity,
                                                                  capacity));
          }

          LongStatisticsRecorder getProcessCallsRecorder() {
              return (LongStatisticsRecorder)get(processCallsRecorder);
          }

          LongStatisticsRecorder getThreadCountRecorder() {
              return (LongStatisticsRecorder)get(threadCountRecorder);
          }

          /**
           * Counts one process() call and returns the current sample
           */
          synchronized long incrementProcessCalls() {
              ++totalProcessCalls;
              return getProcessCallsRecorder().incrementSample();
          }

          /**
           * Returns the total number of process() calls
           */
          synchronized long getTotalProcessCalls() {
              return totalProcessCalls;
          }

          /**
           * @return Process calls per second.
           */
          synchronized double getProcessCallsPerSecond() {
              LongStatisticsRecorder recorder = getProcessCallsRecorder();
              // 1000.0 forces floating point: a sum of 450 over 3000 ms gives 150.0. Zero elapsed
              // time gives Infinity or NaN rather than an exception.
              return 1000.0 * recorder.getSum() / recorder.getElapsedMillis();
          }

          /**
           * Increment the number of threads being run by this instance, to
           * aid in thread density evaluation
           */
          synchronized long incrementThreadCount() {
              return getThreadCountRecorder().incrementSample();
          }

          /**
             * Decrement the window thread count
           * @return the resulting new thread count
           */
          synchronized long decrementThreadCount() {
              return getThreadCountRecorder().decrementSample();
          }

          /**
           * Return the thread density. The thread density is the average
           * number of threads running in this engine over time.
           */
          synchronized double getThreadDensity() {
              return getThreadCountRecorder().getAverage();
          }

          /**
             * Logs the statistical information at the fine level
           */
          protected synchronized void log() {
              log.fine(getName() +
                       ": Total process calls = " + getTotalProcessCalls());
              log.fine(getName() +
                       ": Process calls per second = " +
                       getProcessCallsPerSecond());
              log.fine(getName() + ": Average thread density = " +
                       getThreadDensity());
          }

      }

      /**
         * create the statistics.
         * 
         * @param timer The timer driving the statistics recorders.
         * @param granularity The length in time for a stat sample
         * @param capacity The number of stat samples to keep recent, per stat.
         * @return Statistics Object
         */
      protected Statistics makeStatistics(Timer timer, long granularity,
                                          int capacity) {
          return new Statistics(timer, granularity, capacity);
      }
  }

  /**
     * Creates the engine associated with this component. The base class has
     * no engine; components that process records override this.
     */
  protected Engine getEngine(Pipeline.Engine pipelineEngine) {
      // Components that process records must override this; the base class has no engine.
      throw new UnsupportedOperationException("Component class " +
                                              getClass().getName() +
                                              " has no Engine");
  }


}
