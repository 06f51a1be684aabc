package com.midadex.forge.base;

/** Ensures that a component does not receive a record */
class EmptyExpector implements Expector.Requirement {
    boolean received;

    /**
     * Reset on every start, so one instance can be reused across runs.
     */
    public void start() {
        received = false;
    } 

    public synchronized void check(Record record) {
        // Any single record, whatever its content, makes finish fail.
        received = true;
    }

    public void finish() {
        if (received) {
            throw new RuntimeException("Received a record (shouldn't have)");
        }
    }
}
