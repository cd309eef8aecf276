/*
 * Immutable replication target that Jackson reads and writes with snake_case names, e.g. repoUrl
 * as repo_url; only repoUrl is non-nullable.
 */
package org.jalrenor.mc.replication;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Builder
public class ReplicationTarget {
    @Nullable
    String jpdId;
    @Nullable
    String jpdUrl;
    String repoUrl;
    @Nullable
    Boolean legacy;
}
