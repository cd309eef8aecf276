/*
 * Job states shared by configured and running replication entries.
 */
package org.jalrenor.mc.replication.ui.v1;

public enum ReplicationStatus {
    RUNNING,
    STOPPED,
    FAILED,
    FINISHED
}
