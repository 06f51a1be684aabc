package com.midadex.forge.util;

import java.util.Comparator;

/**
 A <code>Runnable</code> with a priority and a sequence number, so that
 thunks of equal priority are ordered by creation.
 */
abstract public class Thunk implements Runnable
{
  private static long globalSequenceNumber = 0;
  // Used to ensure stable sort among thunks of the same priority.
  long sequence;
  
  Object priority;
  
  public Thunk(Object priority)
  {
    this.priority = priority;
    // The class lock ensures that concurrent constructors take distinct sequence numbers.
    synchronized (Thunk.class)
    {
      this.sequence = Thunk.globalSequenceNumber++;
    }
  }
  
  public Object getPriority()
  {
    return priority;
  }

  static class ThunkComparator implements Comparator 
  {
    Comparator priorityComparator;
    
    public ThunkComparator(Comparator priorityComparator) 
    {
      this.priorityComparator = priorityComparator;
    }

    public int compare(Object o0, Object o1) 
    {
      Thunk thunk0 = (Thunk)o0;
      Thunk thunk1 = (Thunk)o1;
      
      int priorityComp = priorityComparator.compare(
                                                 thunk0.priority, 
                                                 thunk1.priority);
    
      // Equal priorities fall back to creation order, so distinct thunks never compare equal and
      // ordering stays stable.
      if (priorityComp != 0) return priorityComp;
      if (thunk0.sequence < thunk1.sequence) return -1;
      if (thunk0.sequence > thunk1.sequence) return 1;
      return 0;
    }    
  }
}
