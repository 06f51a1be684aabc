package com.midadex.forge.util.statistics;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Helper class that implements boilerplate code for timed statiscits recorders.
 * This utility class is not a {@link StatisticsRecorder}, nor does it consume
 * {@link Sample}s.  It is utilized by timed implementations as a helper class.
 *
 */
public abstract class TimedStatisticsRecorderHelper
{
    Timer timer;
    long granularity;
    TimerTask task;

    TimedStatisticsRecorderHelper(Timer timer, long granularity)
    {
        this.timer = timer;
        this.granularity = granularity;
    }

    synchronized long getGranularity()
    {
        return granularity;
    }

    synchronized void setGranularity(long granularity)
    {
        this.granularity = granularity;

        // A scheduled task is replaced so the new period takes effect right away.
        if (task != null)
            schedule();
    }

    synchronized void start()
    {
        schedule();
    }

    synchronized void stop()
    {
        if (task != null)
            task.cancel();
    }

    synchronized void schedule()
    {
        // cancel the current schedule
        if (task != null)
            task.cancel();

        // the task is set to activate repeatedly at a fixed rate. Subclasses
        // must implement the abstract run().
        timer.scheduleAtFixedRate((task = new TimerTask() 
        { 
            // Runs on the timer thread, not the caller's.
            public void run() { TimedStatisticsRecorderHelper.this.run(); }
        }), 0, granularity);
    }

    abstract void run();
}
