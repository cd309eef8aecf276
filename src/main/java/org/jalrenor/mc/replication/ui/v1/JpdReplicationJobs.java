/*
 * Immutable Jackson-serialized view of one JPD's replication jobs, split into configured jobs that
 * are not running and jobs currently running, with snake_case JSON names. Lombok generates
 * getters, equality and a builder for the outer and nested classes.
 */
package org.jalrenor.mc.replication.ui.v1;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.mc.replication.ReplicationTarget;
import org.jalrenor.mc.replication.ReplicationType;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class JpdReplicationJobs {
    List<Configured> notRunning;
    List<Running> running;

    public enum Strategy {
        FULL,
        INCREMENTAL,
        EVENT_BASED
    }

    @Value
    @Builder
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Configured {
        String repoKey;
        ReplicationTarget target;
        ReplicationType replicationType;

        /**
         * From here on every field is nullable, so a configured entry may carry only its
         * repository key, target and replication type.
         */
        @Nullable
        ReplicationStatus status;

        @Nullable
        Long lastCompleted;

        @Nullable
        Long duration;

        @Nullable
        Long size;

        @Nullable
        Integer successCount;

        @Nullable
        Integer failedCount;

        @Nullable
        Integer transferRate;

        @Nullable
        Boolean enabled;
    }

    @Value
    @Builder
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Running {
        String repoKey;
        ReplicationTarget target;
        ReplicationType replicationType;
        Strategy strategy;
        ReplicationStatus status;

        /**
         * Only the start time is optional for a running job.
         */
        @Nullable
        Long started;
    }
}
