/*
 * JAX-RS endpoints under ui/v1/replications that answer in JSON: a list of summaries, one JPD's
 * jobs read from stored data or fetched live, and a trigger. The two job reads pass jpdId through
 * verifyJpd before any other work, while the trigger leaves that check to its handler. Jersey
 * builds the resource through its injected constructor, supplying the service and the handler.
 */
package org.jalrenor.mc.replication.ui.v1;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.replication.JpdReplicationService;

@Path("ui/v1/replications")
@Produces(MediaType.APPLICATION_JSON)
@RequiredArgsConstructor(onConstructor_ = @Inject)
public class ReplicationResource {
    private final JpdReplicationService jpdReplicationService;
    private final TriggerReplicationHandler triggerReplicationHandler;

    @GET
    public List<ReplicationSummary> getReplicationSummaries() {
        return jpdReplicationService.findReplicationSummaries();
    }

    @GET
    @Path("{jpdId}/cache")
    public JpdReplicationJobs getCachedReplicationJobs(@PathParam("jpdId") String jpdId) {
        return jpdReplicationService.generateJpdReplicationFromCache(jpdReplicationService.verifyJpd(jpdId));
    }

    @GET
    @Path("{jpdId}")
    public JpdReplicationJobs getReplicationJobs(@PathParam("jpdId") String jpdId,
                                                 @QueryParam("time_strategy") String timeStrategy,
                                                 @QueryParam("started_after") long startedAfter,
                                                 @QueryParam("finished_before") Long finishedBefore) {
        return jpdReplicationService.fetchJobsAndGenerateJpdReplication(jpdReplicationService.verifyJpd(jpdId),
                timeStrategy, startedAfter, finishedBefore);
    }

    @POST
    @Path("{jpdId}/{repoKey}/trigger")
    public void triggerReplication(@PathParam("jpdId") String jpdId, @PathParam("repoKey") String repoKey) {
        // Returning void makes JAX-RS answer 204 No Content once the JPD has accepted the request.
        triggerReplicationHandler.triggerReplication(jpdId, repoKey);
    }
}
