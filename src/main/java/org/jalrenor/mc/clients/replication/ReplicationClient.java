/*
 * Wraps two replication calls of a JPD's REST API. One lists the jobs within a time window,
 * decoded into ReplicationJobResponse objects; the other starts the replication of one repository
 * and ignores the answer body.
 */
package org.jalrenor.mc.clients.replication;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.clients.JpdClient;
import org.jalrenor.mc.clients.rest.RestCallbacks;

@RequiredArgsConstructor
public class ReplicationClient {
    /**
     * One shared type token, needed because an erased List type can't carry its element type to
     * Jackson otherwise.
     */
    private static final TypeReference<List<ReplicationJobResponse>> JOBS = new TypeReference<>() {
    };

    private final JpdClient jpdClient;

    public CompletableFuture<List<ReplicationJobResponse>> getReplicationJobs(TimeStrategy timeStrategy,
                                                                              long startedAfter,
                                                                              @Nullable Long finishedBefore,
                                                                              RestCallbacks callbacks) {
        // Enum toString gives the constant's name, so the query reads, for example,
        // timeStrategy=OVERLAPPING&startedAfter=1000&finishedBefore=9000; finishedBefore is left
        // out when null.
        String query = "?timeStrategy=" + timeStrategy + "&startedAfter=" + startedAfter
                + (finishedBefore == null ? "" : "&finishedBefore=" + finishedBefore);
        return jpdClient.send("GET", "/api/replications/jobs" + query, JOBS, callbacks);
    }

    public CompletableFuture<Void> executeReplication(String repoKey, RestCallbacks callbacks) {
        return jpdClient.send("POST", "/api/replication/execute/" + repoKey, null, callbacks);
    }
}
