package com.midadex.forge.util.statistics;

/**
 * Simple concrete <code>LongStatisticsRecorder</code> implementation that
 * maintains only an active sample, and no archive of pre-existing samples.
 * 
 *
 */
public class SetlessLongStatisticsRecorder extends AbstractStatisticsRecorder
    implements LongStatisticsRecorder
{
    /**
     * Running totals over every sample since the last reset; no sample list is kept.
     */
    long sum = 0;
    long count = 0;

    /**
     * Creates an instance, ready for use.
     */
    public SetlessLongStatisticsRecorder()
    {
        super(new LongSample(0));
    }

    /**
     * @see LongStatisticsRecorder#getSum()
     */
    public synchronized long getSum()
    {
        return sum;
    }

    /**
     * @see LongStatisticsRecorder#getCount()
     */
    public synchronized long getCount()
    {
        return count;
    }

    /**
     * @see StatisticsRecorder#reset()
     */
    public synchronized void reset()
    {
        super.reset();
        sum = 0;
        count = 0;
    }

    /**
     * @see AbstractStatisticsRecorder#record()
     */
    public synchronized void record()
    {
        if (!active)
            return;

        // The clone is a snapshot, so later changes to the active sample do not alter the recorded
        // min or max.
        Sample sample = (Sample) getActiveSample().clone();

        recordBounds(sample);

        // add to count and sum
        count++;
        // The sum wraps silently on long overflow.
        sum += ((LongSample) sample).getValue();
    }

    /**
     * @see LongStatisticsRecorder#getAverage()
     */
    public synchronized double getAverage()
    {
        // With no samples this is 0.0 / 0.0, which is NaN. Sum 10 over count 4 gives 2.5.
        return (double)getSum() / (double)getCount();
    }

    /**
     * @see LongStatisticsRecorder#setSample(long)
     */
    public synchronized void setSample(long v)
    {
        // Setting the value records nothing; record must be called.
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
