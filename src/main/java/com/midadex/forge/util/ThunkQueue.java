package com.midadex.forge.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * A prioritizing work queue.  Work items are Thunks, instances of Runnable.
 * Each Thunk is associated with a priority, which could be any Object, along
 * with a comparator that enforces priority order on the Thunks.  The Thunks
 * are executed by a number of worker threads.  The order of thunk execution
 * roughly corresponds to priority order.
 *
 * One or more threads can submit Thunks.  Other threads can help execute
 * queued work of higher priority than their own.
 */
public class ThunkQueue {
  static Logger log = Logger.getLogger(ThunkQueue.class.getName());
    
  /**
   * A Runnable and its priority in the ThunkQueue.
   */
  static class Thunk {
    long sequence;
    Object priority;
    Runnable runnable;
    public Thunk(Object priority, Runnable runnable, long sequence) {
      this.priority = priority;
      this.runnable = runnable;
      this.sequence = sequence;
    }
    public void run() {
      runnable.run();
    }
  }
  
  /**
   * A Comparator for Thunks using a specified Comparator for priorities and
   * a monotonic sequence order for equal priorities, such that all Thunks
   * are totally ordered.
   */
  static class ThunkComparator implements Comparator {
    Comparator priorityComparator;
    public ThunkComparator(Comparator priorityComparator) {
      this.priorityComparator = priorityComparator;
    }
    /**
     * @param lhs The left Thunk.
     * @param rhs The right Thunk.
     */
    public int compare(Object lhs, Object rhs) {
      Thunk thunk0 = (Thunk)lhs;
      Thunk thunk1 = (Thunk)rhs;
      int priorityComp =
        priorityComparator.compare(thunk0.priority, thunk1.priority);
      if(priorityComp != 0) return priorityComp;
      // A later sequence sorts lower, so among equal priorities the earliest added Thunk is last()
      // and is run first. Distinct Thunks never compare equal, so the TreeSet never drops one as a
      // duplicate.
      if(thunk0.sequence > thunk1.sequence) return -1;
      if(thunk0.sequence < thunk1.sequence) return 1;
      return 0;
    }
  }
    
  /**
   * A semaphore-like counter.  Is incremented as work is added and decremented
   * as work is removed and executed.  Is used to wait for the work queue to
   * drain.
   */
  class Count {
    int value = 0;
    synchronized void increment() {
      ++value;
    }
    synchronized void decrement() {
      // Waiters are woken only when the count reaches zero, which is the only state drain() waits
      // for.
      if(--value == 0) notifyAll();
    }
    synchronized void waitForZero() throws InterruptedException {
      while(value > 0) {
        wait();
      }
    }
  }
    
  // Sequence number that is incremented as thunks are added and included in
  // the thunks' sequence member to maintain FIFO execution order.
  long globalSequenceNumber = 0;
  // Queue of work not yet grabbed by a worker thread.
  SortedSet thunks;
  // Threads working through the Thunk queue.
  Stack workers;
  // Provides thread for workers.
  ThreadGroup workerThreads;
  // Keeps track of how much work is queued or executing.
  Count workCount = new Count();
  // Comparator to compare priorities of Thunks.
  Comparator priorityComparator;
  // Handler for Throwables thrown by running Thunks.
  Catcher catcher;
  
  /**
   * Blocks until all work is completed.
   */
  public void drain() throws InterruptedException {
    workCount.waitForZero();
  }
    
  /**
   * Gets the current number of work threads.
   */
  public int getNumWorkers() {
    return workers.size();
  }

  /**
   * Sets the number of work threads that will be drawing work from the
   * ThunkQueue.
   */
  public void setNumWorkers(int n) throws InterruptedException {
    List stopped = new ArrayList();
    // Spawn or signal threads to shut down depending on whether the number
    // of threads must be increased or decreased.
    synchronized(this) {
      while(workers.size() < n) {
        Worker worker = new Worker();
        worker.start();
        workers.push(worker);
      }
      while(workers.size() > n) {
        Worker worker = (Worker)workers.pop();
        worker.stopRequested = true;
        stopped.add(worker);
      }
      // Wakes the waiting workers so that those marked stopRequested see the flag and return.
      // Workers started above block on this lock until the block ends.
      notifyAll();
    }
    // Wait for terminating worker threads.
    Iterator i = stopped.iterator();
    // Joins happen outside the lock because a stopping worker needs the lock to see stopRequested;
    // joining while holding it would never finish.
    while(i.hasNext()) {
      ((Worker)i.next()).join();
    }
  }
    
  public ThunkQueue(
    ThreadGroup parentThreadGroup,
    Comparator priorityComparator,
    Catcher catcher)
  {
    this.priorityComparator = priorityComparator;
    this.catcher = catcher;
    thunks = new TreeSet(new ThunkComparator(priorityComparator));
    workers = new Stack();
    workerThreads = new ThreadGroup(parentThreadGroup, "ThunkQueue");
  }
  /**
   * A worker that draws Thunks off the work queue and executes them.
   */
  class Worker extends Thread {
    boolean stopRequested = false;
    public Worker() {
      super(workerThreads, "ThunkQueueWorker");
    }
    public void run() {
      try {
      	for(;;) {
          // Terminate if interrupted.
      	  if(isInterrupted()) throw new InterruptedException();
          Thunk thunk = null;
          // Find the next piece of work to do.
          synchronized(ThunkQueue.this) {
            if(stopRequested) return;
            for(;;) {
              if(!thunks.isEmpty()) {
            	// last() is the highest priority and, for equal priorities, the oldest entry.
            	thunk = (Thunk)thunks.last();
            	thunks.remove(thunk);
            	break;
              }
              ThunkQueue.this.wait();
              if(stopRequested) return;
            }
          }
          // Run the thunk outside of the synchronized block so there will
          // be concurrent execution as the queue is drained.
          try {
            thunk.run();
          } catch(Throwable t) {
            catcher.handle(t);
          } finally {
            // Decrementing in finally keeps drain() from blocking forever after a Thunk throws.
            workCount.decrement();
          }
      	} // for(;;)
      } catch(InterruptedException ie) {
        // Work thread will terminate.
      }
    }
  }
    
  /**
   * Called by a worker that wants to execute higher priority work if there
   * is some in the queue.
   */
  public void help(Object helperPriority) {
    Thunk thunk;
    synchronized(this) {
      // Leave the work to the workers unless there is at least as much
      // queued as there are workers.
      if(thunks.size() < getNumWorkers()) return;
      thunk = (Thunk)thunks.last();
      // If not lower priority than the best pending work, don't get.
      if(priorityComparator.compare(thunk.priority, helperPriority) <= 0) return;
      // Higher priority work exists, so grab it.
      thunks.remove(thunk);      
    }
    try {
      // Unlike a worker, a helper passes a Throwable from the Thunk on to its own caller, not to
      // the catcher.
      thunk.run();
    } finally {
      workCount.decrement();
    }
  }
    
  /**
   * Adds a Thunk to the work queue.
   */
  public synchronized void add(Object priority, Runnable runnable) {
    thunks.add(new Thunk(priority, runnable, globalSequenceNumber++));
    // The count rises under the queue lock before any worker can remove the Thunk, so it stays at
    // one or more until the Thunk has run.
    workCount.increment();
    // A single notify suffices because exactly one Thunk was added.
    notify();
  }
}
