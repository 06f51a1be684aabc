package com.midadex.forge.util.statistics;

/**
 * A {@link StatisticsRecorder} that records samples automatically at time
 * intervals. 
 *
 */
public interface TimedStatisticsRecorder extends StatisticsRecorder
{
    /** 
     * Returns the granularity in milliseconds. 
     */
    long getGranularity();

    /** 
     * Sets the granularity in milliseconds. 
     */
    void setGranularity(long granularity);
}
