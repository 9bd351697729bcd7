/*
 * Wraps a thread-safe first-in, first-out queue. Jobs can be added from any thread and are taken
 * back oldest first with poll until poll returns null; nothing here runs them.
 */
package com.obterex.sdk.internal;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Jobs that wait until the SDK is installed, run in the order they were added.
 */
public class JobQueue {

    public interface Job {
        void run();
    }

    private final ConcurrentLinkedQueue<Job> jobs = new ConcurrentLinkedQueue<Job>();

    public void add(Job job) {
        jobs.add(job);
    }

    /**
     * Takes the oldest job off the queue; null when empty.
     */
    public Job poll() {
        return jobs.poll();
    }

    public void clear() {
        jobs.clear();
    }
}
