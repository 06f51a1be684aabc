package com.midadex.forge.util.statistics;

import java.util.Date;

/**
 * Base class for {@link StatisticsRecorder}s.  This class contains state
 * and logic common to most implementations.
 *
 */
public abstract class AbstractStatisticsRecorder implements StatisticsRecorder
{
    /**
     * Active sample.  Concrete subclasses should set this member to an
     * instance of the subclass of {@link Sample} supported by the subclass;
     * for example, {@link LongSample}.
     * 
     * The active sample is cloned as a new sample each time {@link #record()}
     * is called.  The member is exposed through a synchronized
     * {@link #getActiveSample()} method.  Concrete subclasses will probably
     * provide a type-safe way of accessing the active sample, for example,
     * {@link TimedWindowedLongStatisticsRecorder#getActiveLongSample()}.
     */
    Sample activeSample;

    /**
     * Creates an instance, ready for use.
     * 
     * @param activeSample The active sample.
     */
    protected AbstractStatisticsRecorder(Sample activeSample)
    {
        this.activeSample = activeSample;
    }
    
    /**
     * Gets the active sample.
     */
    protected synchronized Sample getActiveSample()
    {
        return activeSample;
    }

    /**
     * These fields are read and written only under this object's monitor.
     */
    boolean active = false;
    Sample maxSample;
    Sample minSample;
    Date startDate;
    Date stopDate;

    /**
     * @see StatisticsRecorder#isActive()
     */
    public synchronized boolean isActive()
    {
        return active;
    }

    /**
     * @see StatisticsRecorder#getMaxSample()
     */
    public synchronized Sample getMaxSample()
    {
        return maxSample;
    }

    /**
     * @see StatisticsRecorder#getMinSample()
     */
    public synchronized Sample getMinSample()
    {
        return minSample;
    }

    /**
     * @see StatisticsRecorder#reset()
     */
    public synchronized void reset()
    {
        // The active sample is not cleared, so its value carries over past a reset.
        maxSample = minSample = null;
        startDate = stopDate = null;
        active = false;
    }

    /**
     * @see StatisticsRecorder#start()
     */
    public synchronized void start()
    {
        // Min and max are kept across stop and start; only reset clears them.
        startDate = new Date();
        stopDate = null;
        active = true;
    }

    /**
     * @see StatisticsRecorder#stop()
     */
    public synchronized void stop()
    {
        stopDate = new Date();
        active = false;
    }

    /**
     * @see StatisticsRecorder#getElapsedMillis()
     */
    public synchronized long getElapsedMillis()
    {
        // Returns 0 before the first start or after a reset.
        if (startDate == null)
            return 0;

        // While running, the time is measured up to now.
        Date endDate = stopDate != null ? stopDate : new Date();
        return endDate.getTime() - startDate.getTime();
    }

    /**
     * @see StatisticsRecorder#record()
     */
    abstract public void record();

    /**
     * Shared helper method, updates the minimum and maximum samples if the
     * specified sample qualifies as the new minimum or maximum thus far (or the
     * first).
     * 
     * @param sample The sample.
     */
    protected void recordBounds(Sample sample)
    {
        // Strict comparisons keep the earlier sample on ties, giving the first occurring min or
        // max. Not synchronized itself; the callers shown hold the lock.
        if (minSample == null || minSample.compareTo(sample) > 0)
            minSample = sample;
        if (maxSample == null || maxSample.compareTo(sample) < 0)
            maxSample = sample;
    }
}
