/*
 * Read-side lookups for replication UI endpoints, keyed by JpdId: existence, base URL, per-JPD job
 * listings, and replications sourced from a JPD.
 */
package org.jalrenor.mc.replication.ui.v1;

import java.util.List;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.replication.Replication;
import org.jalrenor.primitives.JpdId;

public interface ReplicationRepository {
    boolean exists(JpdId jpdId);

    JpdBaseUrl findUrl(JpdId jpdId);

    List<ReplicationSummary> getReplicationSummaries();

    JpdReplicationJobs findReplicationJobByJpd(JpdId jpdId);

    List<Replication> findReplicationsBySourceJpd(JpdId jpdId);
}
