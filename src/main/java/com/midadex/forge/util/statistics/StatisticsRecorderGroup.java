package com.midadex.forge.util.statistics;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class is responsible for the orchestration of groups of
 * {@link StatisticsRecorder}s.  It ensures that all members of the
 * group are either active or inactive (it does not allow them to vary). It
 * operates on members of the group as a whole, for example, by performing a
 * single record operation to update all members in the group.
 * 
 *
 */
public class StatisticsRecorderGroup
{
    /**
     * Holds StatisticsRecorder instances. Members are only appended, so indexes from add stay
     * valid.
     */
    ArrayList members = new ArrayList();
    boolean active = false;

    /**
     * Determines if the group is active.  If so, all members of the
     * group are active.
     */
    public synchronized boolean isActive()
    {
        return active;
    }

    /**
     * Adds the specified {@link StatisticsRecorder} to the group.
     * 
     * @return The index of the added recorder.
     */
    public synchronized int add(StatisticsRecorder recorder)
    {
        // A recorder joining an active group is started so it matches the group. One added while
        // the group is inactive is left as it is.
        members.add(recorder);
        if (active)
            recorder.start();
        return members.size() - 1;
    }

    /**
     * Returns the recorder at the specified index.
     */
    public synchronized StatisticsRecorder get(int i)
    {
        // An index not returned by add throws IndexOutOfBoundsException.
        return (StatisticsRecorder)members.get(i);
    }

    /**
     * Resets all of the recorders in the group.
     * 
     * @see StatisticsRecorder#reset()
     */
    public synchronized void reset()
    {
        // Each member's reset also makes it inactive, so the members end in step with the group.
        active = false;

        Iterator i = members.iterator();
        while (i.hasNext())
            ((StatisticsRecorder)i.next()).reset();
    }

    /**
     * Starts recording for all of the recorders in the group.
     * 
     * @see StatisticsRecorder#start()
     */
    public synchronized void start()
    {
        active = true;

        Iterator i = members.iterator();
        while (i.hasNext())
            ((StatisticsRecorder)i.next()).start();
    }

    /**
     * Stops recording for all of the recorders in the group.
     * 
     * @see StatisticsRecorder#stop()
     */
    public synchronized void stop()
    {
        active = false;

        Iterator i = members.iterator();
        while (i.hasNext())
            ((StatisticsRecorder)i.next()).stop();
    }

    /**
     * Records for all of the recorders in the group.  If the group is not
     * active, this method is a no-op.
     * 
     * @see StatisticsRecorder#record()
     */
    public synchronized void record()
    {
        // Members also check their own active flag, but this check keeps an inactive group from
        // reaching them at all.
        if (!active)
            return;

        Iterator i = members.iterator();
        while (i.hasNext())
            ((StatisticsRecorder)i.next()).record();
    }
}
