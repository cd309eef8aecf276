/*
 * Serves replication data for a JPD: it validates JPD ids, returns cached replication results and
 * summaries from the repository, and fetches live job records from the JPD itself. A live fetch
 * resolves the JPD's base URL, requests jobs through the client provider and loads the configured
 * replications. It then hands both to JpdReplicationMapper, waiting at most the configured async
 * timeout. Failures become JAX-RS exceptions: bad ids and time strategies give 400, unknown JPDs
 * 404, and remote errors or timeouts 500.
 */
package org.jalrenor.mc.replication;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;

import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdClientProvider;
import org.jalrenor.mc.clients.replication.ReplicationJobResponse;
import org.jalrenor.mc.clients.replication.TimeStrategy;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.replication.ui.v1.JpdReplicationJobs;
import org.jalrenor.mc.replication.ui.v1.ReplicationRepository;
import org.jalrenor.mc.replication.ui.v1.ReplicationSummary;
import org.jalrenor.primitives.InvalidJpdIdException;
import org.jalrenor.primitives.JpdId;

@Slf4j
public class JpdReplicationService {
    private final JpdClientProvider jpdClientProvider;
    private final ReplicationRepository replicationRepository;
    /**
     * Read once from Timeouts at construction; it bounds how long a live fetch waits for the JPD's
     * reply.
     */
    private final int asyncTimeoutMillis;

    @Inject
    public JpdReplicationService(JpdClientProvider jpdClientProvider, ReplicationRepository replicationRepository, Timeouts timeouts) {
        this.jpdClientProvider = jpdClientProvider;
        this.replicationRepository = replicationRepository;
        this.asyncTimeoutMillis = timeouts.getAsyncTimeoutMillis();
    }

    /**
     * Format errors from JpdId.of become 400 carrying the parsing message; a well-formed id that
     * the repository does not know becomes 404.
     */
    public JpdId verifyJpd(String jpdId) {
        try {
            var id = JpdId.of(jpdId);
            if (!replicationRepository.exists(id)) {
                throw new NotFoundException(MessageFormat.format("Unknown JPD ''{0}''", jpdId));
            }
            return id;
        } catch (InvalidJpdIdException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    public JpdReplicationJobs generateJpdReplicationFromCache(JpdId source) {
        return replicationRepository.findReplicationJobByJpd(source);
    }

    public List<ReplicationSummary> findReplicationSummaries() {
        return replicationRepository.getReplicationSummaries();
    }

    /**
     * finishedBefore may be null to leave the upper bound open; timeStrategy must name a
     * TimeStrategy constant exactly.
     */
    public JpdReplicationJobs fetchJobsAndGenerateJpdReplication(JpdId jpdId, String timeStrategy,
                                                                 long startedAfter, @Nullable Long finishedBefore) {
        TimeStrategy timeStrategyEnum = convertTimeStrategy(timeStrategy);
        JpdBaseUrl jpdBaseUrl = replicationRepository.findUrl(jpdId);
        // The request is issued before the local replication lookup and awaited only afterwards,
        // so the two can proceed together when the client works asynchronously.
        CompletableFuture<List<ReplicationJobResponse>> replicationJobs = jpdClientProvider.get(jpdBaseUrl)
                .replications().getReplicationJobs(timeStrategyEnum, startedAfter, finishedBefore, RestCallbacks.noop());
        List<Replication> replications = replicationRepository.findReplicationsBySourceJpd(jpdId);
        try {
            List<ReplicationJobResponse> replicationJobResponses =
                    replicationJobs.get(asyncTimeoutMillis, TimeUnit.MILLISECONDS);
            return JpdReplicationMapper.map(replications, replicationJobResponses);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers further up before failing the request.
            Thread.currentThread().interrupt();
            throw new IllegalStateException();
        } catch (ExecutionException e) {
            log.trace("Could not fetch replication jobs for JPD {}, startedAfter: {} and finishedBefore {}.",
                    jpdId, startedAfter, finishedBefore, e);
            // Unwraps the execution wrapper so the 500 response carries the client's own error
            // message.
            Throwable causedBy = e.getCause();
            throw new InternalServerErrorException(causedBy.getMessage(), causedBy);
        } catch (TimeoutException e) {
            log.trace("Could not fetch replication jobs for JPD {}, startedAfter: {} and finishedBefore {}.",
                    jpdId, startedAfter, finishedBefore, e);
            throw new InternalServerErrorException(e.getMessage(), e);
        }
    }

    private TimeStrategy convertTimeStrategy(String timeStrategy) {
        try {
            // valueOf is case-sensitive, so only exact constant names pass; anything else,
            // including a name in the wrong case, becomes 400.
            return TimeStrategy.valueOf(timeStrategy);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(MessageFormat.format("Invalid time strategy: ''{0}''.", timeStrategy), e);
        }
    }
}
