package com.midadex.forge.util.statistics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * {@link StatisticsRecorder} with a list to hold a fixed-size
 * rolling window of samples.  After <code>N</code> samples have been recorded
 * into a window with capacity <code>c</code>, the last
 * <code>min(N, c)</code> samples are retained.
 *
 * This object is thread-safe.
 * 
 *
 */
public class WindowedStatisticsRecorder extends AbstractStatisticsRecorder
{
    // sample array
    ArrayList samples;
    /**
     * Parallel to samples: dates.get(i) is when samples.get(i) was recorded, so both lists are
     * added to and removed from together.
     */
    ArrayList dates;

    // administrative data
    int capacity;
    /**
     * The number of samples in the window equal to the current min or max, so removing one of
     * several equal bounds needs no rescan.
     */
    int minSampleCount = 0;
    int maxSampleCount = 0;

    /**
     * Creates an instance with an initial capacity.
     * 
     * @param samplesCapacity The initial capacity for the samples.  The number
     * of samples that can reside in the recorder before rolling occurs.
     */
    public WindowedStatisticsRecorder(Sample activeSample, int samplesCapacity)
    {
        super(activeSample);

        validateSamplesCapacity(samplesCapacity);
        this.capacity = samplesCapacity;

        // Initial capacity is only a sizing hint; the window size is enforced by record.
        this.samples = new ArrayList(capacity);
        this.dates = new ArrayList(capacity);
    }

    /**
     * Returns the <code>Collection</code> holding the samples.  The sole purpose
     * of this method is inspection, it should not be used to make direct
     * modifications to the sample collection.
     */
    public synchronized Collection getSamples()
    {
        // The live list is returned, not a copy, and it changes as the timer records.
        return samples;
    }

    /**
     * Sets the capacity of the recorder.
     * 
     * @param samplesCapacity The capacity for the samples.  The number
     * of samples that can reside in the recorder before rolling occurs.
     */
    public synchronized void setSamplesCapacity(int samplesCapacity)
    {
        // Validation comes first, so a bad value leaves the window unchanged. Oldest samples are
        // popped first: 5 samples with capacity 3 drop the two oldest.
        validateSamplesCapacity(samplesCapacity);

        // pop samples
        while (this.samples.size() > samplesCapacity)
            popSample();

        this.capacity = samplesCapacity;
        this.samples.ensureCapacity(this.capacity);
    }

    /**
     * @see StatisticsRecorder#reset()
     */
    public synchronized void reset()
    {
        super.reset();
        minSampleCount = maxSampleCount = 0;
        samples.clear();
        dates.clear();
    }

    /**
     * @see StatisticsRecorder#getElapsedMillis()
     */
    public synchronized long getElapsedMillis()
    {
        // Time is measured from the oldest retained sample, so it covers the window rather than
        // time since start. With no samples, it falls back to the start date.
        if (dates.isEmpty())
            return super.getElapsedMillis();

        Date endDate = stopDate != null ? stopDate : new Date();
        return endDate.getTime() - ((Date)dates.get(0)).getTime();
    }

    /**
     * @see AbstractStatisticsRecorder#record()
     */
    public synchronized void record()
    {
        if (!active)
            return;

        // pop sample?
        if (samples.size() == capacity)
            popSample();

        Sample sample = (Sample) getActiveSample().clone();

        // The oldest sample is popped before this point, so the bounds are recomputed from the
        // remaining samples before the new one is compared.
        recordBounds(sample);

        // update min/max counts; a new bound starts its count over
        if (minSample == sample)
            minSampleCount = 1;
        else if (minSample != null && sample.compareTo(minSample) == 0)
            minSampleCount++;
        if (maxSample == sample)
            maxSampleCount = 1;
        else if (maxSample != null && sample.compareTo(maxSample) == 0)
            maxSampleCount++;

        // add to samples
        samples.add(sample);
        dates.add(new Date());
    }

    void popSample()
    {
        // remove sample
        Sample removed = (Sample)samples.remove(0);
        // Only called when samples is non-empty, so minSample and maxSample are non-null here.
        dates.remove(0);

        // decrement min/max counts
        if (removed.compareTo(minSample) == 0 && --minSampleCount == 0)
        {
            // find new min
            minSample = null;
            // Rescan only when the last copy of the bound leaves. Popping 2 from [2, 5, 2] drops
            // the count to 1 with no rescan; an empty window leaves null with count 0.
            Iterator i = samples.iterator();
            while (i.hasNext())
            {
                Sample sample = (Sample)i.next();
                if (minSample == null || sample.compareTo(minSample) < 0)
                {
                    minSample = sample;
                    minSampleCount = 1;
                }
                else if (sample.compareTo(minSample) == 0)
                    minSampleCount++;
            }
        }

        // The same as for the min, mirrored.
        if (removed.compareTo(maxSample) == 0 && --maxSampleCount == 0)
        {
            // find new max
            maxSample = null;
            Iterator i = samples.iterator();
            while (i.hasNext())
            {
                Sample sample = (Sample)i.next();
                if (maxSample == null || sample.compareTo(maxSample) > 0)
                {
                    maxSample = sample;
                    maxSampleCount = 1;
                }
                else if (sample.compareTo(maxSample) == 0)
                    maxSampleCount++;
            }
        }
    }

    // shared helper
    void validateSamplesCapacity(int samplesCapacity)
    {
        // Zero and negative capacities are rejected; a capacity of 1 keeps only the latest sample.
        if (samplesCapacity < 1)
            throw new IllegalArgumentException("attempt to set invalid capacity to: " + samplesCapacity
                + "." + " Capacity must be greater than zero.");
    }
}
