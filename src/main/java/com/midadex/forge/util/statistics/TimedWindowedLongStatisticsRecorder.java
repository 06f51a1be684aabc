package com.midadex.forge.util.statistics;

import java.util.Iterator;
import java.util.Timer;

/**
 * A {@link LongStatisticsRecorder} that records samples automatically at time
 * intervals.  Extends {@link WindowedStatisticsRecorder}.
 *
 */
public class TimedWindowedLongStatisticsRecorder extends WindowedStatisticsRecorder
    implements TimedStatisticsRecorder, LongStatisticsRecorder
{
    TimedStatisticsRecorderHelper timedHelper;

    /**
     * Creates an instance using the specified capacity and granularity.  The
     * <code>timer</code> provides the basis for the sprocket mechanism.
     * Calling <code>cancel()</code> on the timer while the recorder is active
     * will prevent future scheduled executions from producing samples.
     * 
     * @param timer The {@link java.util.Timer} on which to base the sprocket.
     * @param granularity The granularity in milliseconds.
     * @param capacity The rolling capacity.
     */
    public TimedWindowedLongStatisticsRecorder(Timer timer, long granularity,
        int capacity)
    {
        // The capacity is checked by the superclass, which throws for values below 1.
        super(new LongSample(0), capacity);
        timedHelper = new TimedStatisticsRecorderHelper(timer, granularity) 
        { 
            // This calls the enclosing recorder's record on the timer thread; it is synchronized
            // on the recorder and does nothing while it is inactive.
            public void run() { record(); } 
        };
    }

    /**
     * The recorder is made active before scheduling, so the immediate first timer run is recorded
     * rather than skipped.
     */
    public void start() { super.start(); timedHelper.start(); }
    /**
     * The recorder is made inactive first, so a run already under way becomes a no-op before the
     * task is cancelled.
     */
    public void stop() { super.stop(); timedHelper.stop(); }
    public long getGranularity() { return timedHelper.getGranularity(); }
    public void setGranularity(long granularity) { timedHelper.setGranularity(granularity); }

    /**
     * @see LongStatisticsRecorder#getSum()
     */
    public synchronized long getSum()
    {
        // The sum covers only the samples now in the window. It is recomputed on each call and
        // wraps on long overflow.
        long sum = 0;
        Iterator i = getSamples().iterator();
        while (i.hasNext())
            sum += ((LongSample) i.next()).getValue();
        return sum;
    }

    /**
     * @see LongStatisticsRecorder#getCount()
     */
    public synchronized long getCount()
    {
        return getSamples().size();
    }

    /**
     * @see LongStatisticsRecorder#getAverage()
     */
    public synchronized double getAverage()
    {
        // An empty window gives 0.0 / 0.0, which is NaN.
        return (double)getSum() / (double)getCount();
    }

    /**
     * @see LongStatisticsRecorder#setSample(long)
     */
    public synchronized void setSample(long v)
    {
        // The active value persists between ticks, and each tick records it as it stands:
        // setSample holds a level, while addSample accumulates until changed.
        getActiveLongSample().setValue(v);
    }

    /**
     * @see LongStatisticsRecorder#addSample(long)
     */
    public synchronized long addSample(long v)
    {
        return getActiveLongSample().add(v);
    }

    /**
     * @see LongStatisticsRecorder#incrementSample()
     */
    public long incrementSample()
    {
        return addSample(1);
    }

    /**
     * @see LongStatisticsRecorder#decrementSample()
     */
    public long decrementSample()
    {
        return addSample(-1);
    }

    LongSample getActiveLongSample()
    {
        return (LongSample) getActiveSample();
    }
}
