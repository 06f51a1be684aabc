package com.midadex.forge.util.statistics;

/**
 * Interface for samples collected by a {@link StatisticsRecorder}.
 * The sole purpose of such samples is to provide a way to collect data for
 * statistical purposes.
 *
 */
public interface Sample extends Comparable, Cloneable
{
    /**
     * Returns a copy of this object.  All deeply held data must also be deep
     * copied in the clone.
     */
    public Object clone();

    /**
     * Compares this object to another object for order relative to the other
     * object. Uses the same rules as {@link Comparable#compareTo(Object)}.
     *
     * @return a negative integer, zero, or
     * a positive integer as this object is less than, equal to, or greater than
     * the specified object.
     */
    public int compareTo(Object other);
}
