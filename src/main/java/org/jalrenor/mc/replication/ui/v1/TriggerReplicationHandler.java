/*
 * Checks the JPD id, looks up that JPD's base URL, and posts the execute call for the repository.
 * It then blocks for the answer, up to the configured async timeout. A failing JPD or a timeout
 * surfaces as HTTP 500, carrying the JPD's error message when there is one.
 */
package org.jalrenor.mc.replication.ui.v1;

import jakarta.inject.Inject;
import jakarta.ws.rs.InternalServerErrorException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jalrenor.mc.clients.JpdClientProvider;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.replication.JpdReplicationService;
import org.jalrenor.primitives.JpdId;

/**
 * Asks a JPD to run the replication of one of its repositories.
 */
public class TriggerReplicationHandler {
    private final JpdReplicationService jpdReplicationService;
    private final ReplicationRepository replicationRepository;
    private final JpdClientProvider jpdClientProvider;
    private final int asyncTimeoutMillis;

    @Inject
    public TriggerReplicationHandler(JpdReplicationService jpdReplicationService,
                                     ReplicationRepository replicationRepository,
                                     JpdClientProvider jpdClientProvider, Timeouts timeouts) {
        this.jpdReplicationService = jpdReplicationService;
        this.replicationRepository = replicationRepository;
        this.jpdClientProvider = jpdClientProvider;
        // Only the number is kept from Timeouts, read once when the handler is built.
        this.asyncTimeoutMillis = timeouts.getAsyncTimeoutMillis();
    }

    public void triggerReplication(String jpdId, String repoKey) {
        JpdId id = jpdReplicationService.verifyJpd(jpdId);
        try {
            // Blocking on get turns the asynchronous call into the synchronous result that the
            // endpoint returns.
            jpdClientProvider.get(replicationRepository.findUrl(id)).replications()
                    .executeReplication(repoKey, RestCallbacks.noop())
                    .get(asyncTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which get cleared, before failing the request.
            Thread.currentThread().interrupt();
            throw new IllegalStateException();
        } catch (ExecutionException e) {
            // The cause is the client's own error, such as the IllegalStateException that carries
            // a JPD's non-2xx status and body.
            throw new InternalServerErrorException(e.getCause().getMessage(), e.getCause());
        } catch (TimeoutException e) {
            throw new InternalServerErrorException(e.getMessage(), e);
        }
    }
}
