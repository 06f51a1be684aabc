package com.midadex.forge.util.statistics;

/**
 * Simple wrapper for a <code>long</code> value, implemented as a sample for
 * {@link StatisticsRecorder}s to record and inspect.
 * 
 * This object is thread-safe.
 *
 */
public class LongSample implements Sample
{
    long value;

    /**
     * Constructs an instance holding the specified value.
     */
    public LongSample(long value)
    {
        this.value = value;
    }

    /**
     * Returns a copy of this object.  The value is copied as well.  Note that
     * this operation is synchronized for thread-safety.
     */
    public synchronized Object clone()
    {   
        try
        {
            // Object.clone copies the long field, so the clone is independent of later changes.
            // The lock keeps it from catching a value in the middle of a write, since long writes
            // need not be atomic in Java.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Compares this object to another object for order relative to the other
     * object. Note that this operation is synchronized for thread-safety.
     */
    public synchronized int compareTo(Object o)
    {
        // Any other Sample type throws ClassCastException. The other value is read under o's own
        // lock, not this one.
        long ovalue = ((LongSample) o).getValue();
        if (value > ovalue)
            return 1;
        else if (value < ovalue)
            return -1;
        else
            return 0;
    }

    /**
     * Adds a long to the value.
     * @return The new value.
     */
    public synchronized long add(long v)
    {
        // Overflow wraps silently, as with any Java long.
        return value += v;
    }
    
    /**
     * Increments the value.
     * @return The new value.
     */
    public long increment()
    {
        return add(1);
    }

    /**
     * Decrements the value.
     * @return The new value.
     */
    public long decrement()
    {
        return add(-1);
    }

    /**
     * Returns the the value.
     */
    public synchronized long getValue()
    {
        return value;
    }

    /**
     * Sets the value.
     */
    public synchronized void setValue(long v)
    {
        value = v;
    }

    /**
     * Returns the String representation of the long value.
     */
    public String toString()
    {
        return String.valueOf(getValue());
    }
}
