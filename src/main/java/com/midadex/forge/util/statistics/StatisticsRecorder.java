package com.midadex.forge.util.statistics;

/**
 * Records statistical samples, providing support for maximum, minimum,
 * elapsed time, etc.  This adapter maintains the samples, and provides
 * the means for the samples to be manipulated.
 *
 */
public interface StatisticsRecorder
{
    /**
     * Determines if the recorder is in an active state.  The recorder
     * records samples only while it is active.
     */
    boolean isActive();

    /**
     * Returns the sample of maximum value.  If multiple samples qualify,
     * the first occuring in the sequence of samples is returned.
     * 
     * @return The maximum sample, or null if no samples.
     */
    Sample getMaxSample();

    /**
     * Returns the sample of minimum value.  If multiple samples qualify,
     * the first occuring in the sequence of samples is returned.
     * 
     * @return The minimum sample, or null if no samples.
     */
    Sample getMinSample();

    /**
     * Resets the recorder.  Deletes all samples, sets the start/stop dates to
     * null, and sets the state to inactive.
     */
    void reset();

    /**
     * Starts the recorder, clears the stop date, and sets the state to
     * active.  Subclasses may define behavior for the start date.
     */
    void start();

    /**
     * Stops the recorder, sets the stop date, and sets the state to
     * inactive.
     */
    void stop();

    /**
     * Calculates the number of milliseconds that have elapsed since the
     * last call to {@link #start()}.  Subclasses may define specific
     * behavior for this method.
     * 
     * @return The elapsed time in milliseconds.
     */
    long getElapsedMillis();

    /**
     * Records a sample.  Typically, the manipulation of the sample
     * preceeds this step; for example, see {@link
     * LongStatisticsRecorder#addSample(long)}.
     */
    void record();
}
