/*
 * JSON shape of one JPD's replication summary and its targets, written with snake_case names such
 * as jpd_id and last_completed.
 */
package org.jalrenor.mc.replication.ui.v1;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.jalrenor.mc.replication.ReplicationType;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ReplicationSummary {
    String jpdId;

    /**
     * Left non-final with a setter so the targets can be replaced after building; the builder
     * starts it as an empty list.
     */
    @NonFinal
    @Setter
    @Builder.Default
    List<Target> targets = new ArrayList<>();

    @Value
    @Builder
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Target {
        /**
         * Null when the target has no JPD id, as with the docs replication in the tests.
         */
        @Nullable
        String jpdId;
        String sourceRepo;
        ReplicationType replicationType;
        String url;

        @Nullable
        ReplicationStatus status;

        @Nullable
        Long lastCompleted;
    }
}
