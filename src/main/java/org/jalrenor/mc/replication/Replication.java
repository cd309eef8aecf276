/*
 * Immutable configured replication of one source repository to a target, created through its
 * builder.
 */
package org.jalrenor.mc.replication;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.primitives.JpdId;

@Value
@Builder
public class Replication {
    JpdId sourceJpd;
    ReplicationTarget target;
    ReplicationType replicationType;
    String repoKey;
    boolean enabled;
}
