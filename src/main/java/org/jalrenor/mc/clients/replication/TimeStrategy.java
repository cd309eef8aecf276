package org.jalrenor.mc.clients.replication;

/**
 * How the JPD matches a job to the window: CONTAINED, the job ran within it; OVERLAPPING, its run overlaps it.
 */
public enum TimeStrategy {
    /**
     * Values are sent by name, so renaming a constant changes the query the JPD receives.
     */
    CONTAINED,
    OVERLAPPING
}
