/*
 * Direction of a replication; job metadata types map onto these by name.
 */
package org.jalrenor.mc.replication;

public enum ReplicationType {
    PUSH,
    PULL;
}
