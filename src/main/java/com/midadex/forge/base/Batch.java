package com.midadex.forge.base;

import com.midadex.forge.util.Catcher;

import java.nio.channels.ClosedByInterruptException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * All the major loops of a ComponentEngine are contained in a method with the
 * ComponentEngine taken as an argument.  When an InputEngine needs to create a
 * batch of records, it gets the Batch from the batch builder, and passes this
 * Batch to Runnable.run.
 * <p>
 * When a component creates a batch (or the topmost InputEngine does), it gives
 * a Collection of ComponentEngines which participate in the batching.  This
 * may not be the complete set of all ComponentEngines since only those things
 * reachable from it may be in the batch.  Components which are upstream or
 * laterally from those in the batch will not be in the batch.
 *
 */
public class Batch
implements Runnable
{
  static Logger log = Logger.getLogger(Batch.class.getName());

  Collection componentEngines;
  ThreadGroup threadGroup;
  Catcher catcher;
  long batchCount;

  public Batch(Collection componentEngines, ThreadGroup threadGroup,
               Catcher catcher) {
    this.componentEngines = componentEngines;
    this.threadGroup = threadGroup;
    this.catcher = catcher;
  }

  /** the ComponentEngines in the order they were started */
  LinkedList inBatch = new LinkedList();

  /**
   * Notifies all the participating ComponentEngines of the batch being
   * initiated, handing each started engine to the follower thread.
   */
  boolean batchStarted = false;
  /**
   * Starts the batch on each engine in collection order. Each engine that starts is queued in
   * inBatch and the follower is woken. An interrupt or any other throwable stops the loop, so
   * later engines never start; only non-interrupt throwables reach the catcher.
   */
  public void doBatchStarted() {
    batchStarted = true;
    try {
      for (Iterator i = componentEngines.iterator();  i.hasNext(); ) {
        Component.Engine componentEngine = (Component.Engine) i.next();
        componentEngine.startBatch(this);
        synchronized (Batch.this) {
          inBatch.addLast(componentEngine);
          Batch.this.notify();
        }
      }
    } catch (InterruptedException ie) {
      // no error - this is the signal to stop
    } catch (ClosedByInterruptException cbie) {
      // no error - this is the signal to stop
    } catch (Throwable t) {
      catcher.handle(t);
    }
  }

  /**
   * Starts the batch if it has not been started yet, then waits on a
   * follower thread until every participating engine has completed the
   * batch.  Does not return until all are complete.
   */
  public void run() {
    Runnable follower = new Runnable() {
      public void run() {
        try {
          // Waits on exactly as many engines as participate, in the order they were started.
          for (int i = componentEngines.size();  i > 0;  i--) {
            Component.Engine componentEngine;
            synchronized (Batch.this) {
              // Loops because wait can return before anything was queued.
              while (inBatch.isEmpty()) {
                Batch.this.wait();
              }
              componentEngine = (Component.Engine) inBatch.getFirst();
              inBatch.removeFirst();
            }
            componentEngine.waitForBatchCompletion();
          }
        } catch (InterruptedException ie) {
          // no error - this is the signal to stop
        } catch (Throwable t) {
          catcher.handle(t);
        }
      }
    };
    Thread followerThread = new Thread(threadGroup,follower,"Batch close");

    // Starting happens at most once, whether triggered here or by an earlier direct call.
    if (!batchStarted) {
      doBatchStarted();
    }
    // an engine that failed to start the batch will never complete it
    synchronized (this) {
      if (inBatch.size() < componentEngines.size()) {
        // The follower is not started, so run returns without waiting on any engine.
        return;
      }
    }

    try {
      followerThread.start();
      // Blocks the caller until every engine has completed. Interrupting the caller ends only this
      // wait, not the follower.
      followerThread.join();
    } catch (InterruptedException ie) {
    }
  }
}
