package com.midadex.forge.base;

/** Ensures that the specified number of records come from a component,
 *  in any order.
 */
class CountExpector implements Expector.Requirement {
    int count;
    int expectedCount;

    public CountExpector(int expectedCount) {
        this.expectedCount = expectedCount;
    } 

    public void start() {
        // Counts down from the expected total. finish reports what is left: positive means too few
        // records, negative means too many. Expecting 3 and receiving 5 gives off by -2.
        count = expectedCount;
    }

    public synchronized void check(Record record) {
        // Synchronized because records may arrive from several worker threads at once.
        count--;
    }

    public void finish() {
        if (count != 0) {
            throw new RuntimeException("Received the wrong number of " +
                                       "records: off by " + count);
        }
    }
}
