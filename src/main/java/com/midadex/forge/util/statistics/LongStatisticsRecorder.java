package com.midadex.forge.util.statistics;

/**
 * Abstract <code>StatisticsRecorder</code> for samples of type {@link
 * LongSample}.  Defines methods to manage the samples.
 *
 */
public interface LongStatisticsRecorder extends StatisticsRecorder
{
    /**
     * Returns the current sum.
     */
    long getSum();

    /**
     * Returns the current count, which equals the number of samples.
     */
    long getCount();

    /**
     * Returns the current average.
     */
    double getAverage();

    /**
     * Sets the active sample to the long value.
     */
    void setSample(long v);

    /**
     * Adds a long to the active sample.
     * 
     * @return The new active sample value.
     */
    long addSample(long v);

    /**
     * Increments the active sample.
     * 
     * @return The new active sample value.
     */
    long incrementSample();

    /**
     * Decrements the active sample.
     * 
     * @return The new active sample value.
     */
    long decrementSample();
}
