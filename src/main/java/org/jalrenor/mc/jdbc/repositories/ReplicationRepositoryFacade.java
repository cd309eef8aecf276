/*
 * Reads replication configuration and job state from the database over JDBC and maps the rows to
 * replication domain objects. Each public query hands the injected DataSource and a callback to
 * databaseJobRunner.runJob. The callback wraps the connection in JdbcOperations and runs one SQL
 * statement, turning rows into results with a per-row RowMapper or a whole-ResultSet extractor.
 * Replication rows are left-joined to mc_jpd for the target and, in the job views, to
 * mc_replication_job, so target and job columns may be null and are read through wasNull-aware
 * helpers. Summaries are grouped by source JPD and then thinned so that duplicate targets keep
 * only their latest completed job.
 */
package org.jalrenor.mc.jdbc.repositories;

import jakarta.inject.Inject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.jalrenor.mc.clients.InvalidJpdBaseUrlException;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.replication.Replication;
import org.jalrenor.mc.replication.ReplicationTarget;
import org.jalrenor.mc.replication.ReplicationType;
import org.jalrenor.mc.replication.ui.v1.JpdReplicationJobs;
import org.jalrenor.mc.replication.ui.v1.ReplicationRepository;
import org.jalrenor.mc.replication.ui.v1.ReplicationStatus;
import org.jalrenor.mc.replication.ui.v1.ReplicationSummary;
import org.jalrenor.primitives.JpdId;

/**
 * Repository facade for reading replications from the database.
 */
public class ReplicationRepositoryFacade implements ReplicationRepository {

    private static final String REPLICATION_TABLE = "mc_replication";
    private static final String REPLICATION_JOB_TABLE = "mc_replication_job";

    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;

    @Inject
    public ReplicationRepositoryFacade(DataSource dataSource) {
        this.dataSource = dataSource;
        this.databaseJobRunner = new DatabaseJobRunner();
    }

    @Override
    public boolean exists(JpdId jpdId) {
        String query = "SELECT COUNT(*) FROM mc_jpd WHERE jpd_id = ?";

        return databaseJobRunner.runJob(dataSource, connection -> {
            JdbcOperations operations = new JdbcOperations(connection);
            // COUNT(*) yields a single integer. The mapper still checks wasNull because getInt
            // reports SQL NULL as 0.
            Integer count = operations.queryForObject(query, SqlParameters.of(jpdId.getKey()),
                    (rs, row, startColumn) -> {
                        int value = rs.getInt(startColumn);
                        if (rs.wasNull()) {
                            return null;
                        }
                        return value;
                    });

            // A null result from the mapper is treated as not existing. A count of 0 also gives
            // false, so only a matching mc_jpd row gives true.
            return count != null && count > 0;
        });
    }

    @Override
    public JpdBaseUrl findUrl(JpdId jpdId) {
        String query = "SELECT url, legacy FROM mc_jpd WHERE jpd_id = ?";

        return databaseJobRunner.runJob(dataSource, connection -> {
            JdbcOperations operations = new JdbcOperations(connection);
            // The mapper reads the fixed positions 1 and 2, which match the select order url,
            // legacy.
            return operations.queryForObject(query, SqlParameters.of(jpdId.getKey()),
                    (rs, rowNum, startCol) -> {
                        try {
                            String urlAsString = rs.getString(1);
                            // legacy is stored as an integer and turned into a boolean by
                            // SqlTypeConverter.parseBoolean.
                            boolean isLegacy = SqlTypeConverter.parseBoolean(rs.getInt(2));
                            return JpdBaseUrl.create(urlAsString, isLegacy);
                        } catch (InvalidJpdBaseUrlException e) {
                            throw new UnrecoverableRepositoryException(e);
                        }
                    });
        });
    }

    @Override
    public JpdReplicationJobs findReplicationJobByJpd(JpdId source) {
        // Because of the LEFT JOINs, a replication with no job row still appears with null job
        // columns, and one whose target is not in mc_jpd has a null target.url and target.legacy.
        // The select order must match the sequential reads in getJpdReplicationResultSetExtractor.
        String query = "SELECT rep.target_jpd, target.url, target.legacy, rep.url, rep.repo_key, " +
                "rep.replication_type, rep.enabled, job.started, job.last_completed, " +
                "job.status, job.duration, job.replication_size, job.success_count, " +
                "job.failed_count, job.transfer_rate, job.strategy " +
                "FROM mc_replication rep " +
                "LEFT JOIN mc_replication_job job ON job.replication_ref = rep.id " +
                "LEFT JOIN mc_jpd target ON target.jpd_id = rep.target_jpd " +
                "WHERE rep.source_jpd = ?";


        return databaseJobRunner.runJob(dataSource, connection -> {
            JdbcOperations operations = new JdbcOperations(connection);
            // An extractor is used instead of a row mapper because the whole result set is split
            // into a running list and a not-running list.
            return operations.query(query, SqlParameters.of(source.getKey()), getJpdReplicationResultSetExtractor());
        });
    }

    @Override
    public List<Replication> findReplicationsBySourceJpd(JpdId jpdId) {
        // The column order must match the col++ sequence in getReplicationsRowMapper.
        String query = "SELECT rep.source_jpd, rep.target_jpd, target.url, target.legacy, " +
                "rep.url, rep.repo_key, rep.replication_type, rep.enabled " +
                "FROM mc_replication rep " +
                "LEFT JOIN mc_jpd target ON target.jpd_id = rep.target_jpd " +
                "WHERE rep.source_jpd = ?";

        return databaseJobRunner.runJob(dataSource, connection -> {
            JdbcOperations operations = new JdbcOperations(connection);
            return operations.query(query, SqlParameters.of(jpdId.getKey()), getReplicationsRowMapper());
        });
    }

    /**
     * Reads columns one after another from startColumn. Each col++ must follow the select list of
     * findReplicationsBySourceJpd exactly.
     */
    private RowMapper<Replication> getReplicationsRowMapper() {
        return (rs, rowNum, startColumn) -> {
            int col = startColumn;
            JpdId sourceJpd = JpdId.of(rs.getLong(col++));
            // getLong returns 0 for SQL NULL, so wasNull decides whether a target JPD id exists.
            // When the join column is null, targetJpd stays null.
            long targetJpdIdKey = rs.getLong(col++);
            JpdId targetJpd = null;
            if (!rs.wasNull()) {
                targetJpd = JpdId.of(targetJpdIdKey);
            }
            String targetJpdUrl = rs.getString(col++);
            boolean legacy = SqlTypeConverter.parseBoolean(rs.getInt(col++));
            String repoUrl = rs.getString(col++);

            ReplicationTarget replicationTarget = buildReplicationTarget(targetJpd, targetJpdUrl, legacy, repoUrl);

            // The builder arguments are evaluated left to right, so col keeps advancing through
            // repo_key, replication_type and enabled in select order. ReplicationType.valueOf
            // throws if the stored name matches no constant.
            return Replication.builder()
                    .sourceJpd(sourceJpd)
                    .target(replicationTarget)
                    .repoKey(rs.getString(col++))
                    .replicationType(ReplicationType.valueOf(rs.getString(col++)))
                    .enabled(SqlTypeConverter.parseBoolean(rs.getInt(col)))
                    .build();
        };
    }

    /**
     * Drives the cursor itself and restarts col at 1 for every row, following the select list of
     * findReplicationJobByJpd.
     */
    private ResultSetExtractor<JpdReplicationJobs> getJpdReplicationResultSetExtractor() {
        return rs -> {
            List<JpdReplicationJobs.Running> running = new ArrayList<>();
            List<JpdReplicationJobs.Configured> notRunning = new ArrayList<>();
            while (rs.next()) {
                int col = 1;
                // A null target_jpd gives a null targetJpd instead of an id built from 0.
                JpdId targetJpd = Optional.ofNullable(getLongOrNull(rs, col++)).map(JpdId::of).orElse(null);
                String targetJpdUrl = rs.getString(col++);
                boolean legacy = SqlTypeConverter.parseBoolean(rs.getInt(col++));
                String repoUrl = rs.getString(col++);

                ReplicationTarget replicationTarget = buildReplicationTarget(targetJpd, targetJpdUrl, legacy, repoUrl);
                String repoKey = rs.getString(col++);
                String replicationType = rs.getString(col++);
                boolean enabled = SqlTypeConverter.parseBoolean(rs.getInt(col++));
                Long started = getLongOrNull(rs, col++);
                Long lastCompleted = getLongOrNull(rs, col++);
                String status = rs.getString(col++);
                Long duration = getLongOrNull(rs, col++);
                Long size = getLongOrNull(rs, col++);
                Integer successCount = getIntOrNull(rs, col++);
                Integer failedCount = getIntOrNull(rs, col++);
                Integer transferRate = getIntOrNull(rs, col++);
                // strategy is the last selected column, so col is not advanced after it.
                String strategy = rs.getString(col);
                ReplicationStatus replicationStatus = null;
                // status is null when the LEFT JOIN found no job row for the replication.
                if (status != null) {
                    replicationStatus = ReplicationStatus.valueOf(status);
                }

                // Only RUNNING jobs go to the running list. Every other status, including a null
                // status with no job, becomes a Configured entry. A running entry keeps its start
                // time and strategy, while a configured entry keeps completion statistics and the
                // enabled flag.
                if (ReplicationStatus.RUNNING == replicationStatus) {
                    running.add(JpdReplicationJobs.Running.builder()
                            .repoKey(repoKey)
                            .replicationType(ReplicationType.valueOf(replicationType))
                            .target(replicationTarget)
                            .status(replicationStatus)
                            .strategy(JpdReplicationJobs.Strategy.valueOf(strategy))
                            .started(started)
                            .build());
                } else {
                    notRunning.add(JpdReplicationJobs.Configured.builder()
                            .repoKey(repoKey)
                            .replicationType(ReplicationType.valueOf(replicationType))
                            .target(replicationTarget)
                            .status(replicationStatus)
                            .lastCompleted(lastCompleted)
                            .duration(duration)
                            .size(size)
                            .successCount(successCount)
                            .failedCount(failedCount)
                            .transferRate(transferRate)
                            .enabled(enabled)
                            .build());
                }
            }
            return JpdReplicationJobs.builder().notRunning(notRunning).running(running).build();
        };
    }

    /**
     * Primitive getters report SQL NULL as 0, so wasNull must be checked right after the getter to
     * tell them apart. For example, a NULL duration gives null, while a stored 0 gives 0L.
     */
    private Long getLongOrNull(ResultSet rs, int columnIndex) throws SQLException {
        long longResult = rs.getLong(columnIndex);
        if (rs.wasNull()) {
            return null;
        }
        return longResult;
    }

    /**
     * Same null handling as getLongOrNull, for integer columns such as success_count and
     * transfer_rate.
     */
    private Integer getIntOrNull(ResultSet rs, int columnIndex) throws SQLException {
        int intResult = rs.getInt(columnIndex);
        if (rs.wasNull()) {
            return null;
        }
        return intResult;
    }


    /**
     * Always sets repoUrl. The JPD id, JPD URL and legacy flag are set only when the joined mc_jpd
     * URL is non-null, meaning the target matched a known JPD row. Otherwise the target carries
     * just the repository URL.
     */
    private ReplicationTarget buildReplicationTarget(@Nullable JpdId targetJpd,
                                                     @Nullable String targetJpdUrl,
                                                     boolean legacy,
                                                     String repoUrl) {
        ReplicationTarget.ReplicationTargetBuilder replicationTargetBuilder = ReplicationTarget.builder()
                .repoUrl(repoUrl);
        if (targetJpdUrl != null) {
            //local target
            replicationTargetBuilder
                    .jpdId(targetJpd != null ? targetJpd.getValue() : null)
                    .jpdUrl(targetJpdUrl)
                    .legacy(legacy);
        }
        return replicationTargetBuilder.build();
    }

    @Override
    public List<ReplicationSummary> getReplicationSummaries() {
        // The subquery groups by replication_ref and status. A replication with jobs in two
        // statuses therefore yields two rows, each holding the latest last_completed for that
        // status. A replication with no jobs yields one row with a null status and a null
        // last_completed.
        String query = "SELECT rep.source_jpd, rep.target_jpd, rep.repo_key, rep.replication_type, " +
                "rep.url, job.status, job.last_completed " +
                "FROM mc_replication rep " +
                "LEFT JOIN (" +
                "    SELECT replication_ref, status, MAX(last_completed) last_completed " +
                "    FROM mc_replication_job" +
                "    GROUP BY replication_ref, status " +
                ") job ON rep.id = job.replication_ref";

        return databaseJobRunner.runJob(dataSource, connection -> {
            JdbcOperations operations = new JdbcOperations(connection);
            List<ReplicationSummary> result = operations.query(query,
                    SqlParameters.emptySqlParameters(), getSummaryResultSetExtractor());
            // Summaries are filtered per source JPD after all rows are collected, because
            // duplicate rows for one replication only meet once grouping is done.
            result.forEach(summary -> summary.setTargets(filterTargets(summary.getTargets())));
            return result;
        });
    }

    /**
     * Groups targets by the concatenation of source repo, replication type and URL. A group of one
     * is kept even when its lastCompleted is null. A larger group contributes only the target with
     * the greatest non-null lastCompleted, and nothing if all are null. For example, repo "a" with
     * one URL and lastCompleted 100 (FAILED) and 200 (SUCCESS) keeps only the 200 entry. Output
     * order follows the grouping map and is unspecified.
     */
    List<ReplicationSummary.Target> filterTargets(List<ReplicationSummary.Target> targetsPerReplication) {
        Map<String, List<ReplicationSummary.Target>> bySourceTypeAndUrl =
                targetsPerReplication.stream().collect(Collectors.groupingBy(t -> t.getSourceRepo() + t.getReplicationType() + t.getUrl()));
        List<ReplicationSummary.Target> filtered = new ArrayList<>();
        for (List<ReplicationSummary.Target> targets : bySourceTypeAndUrl.values()) {
            if (targets.size() <= 1) {
                //If there is only one target, always add it
                filtered.addAll(targets);
                continue;
            }
            //If there are more than 1 target then only return the newest (by last completed)
            targets.stream()
                    .filter(target -> target.getLastCompleted() != null)
                    .max(Comparator.comparing(ReplicationSummary.Target::getLastCompleted))
                    .stream().findAny()
                    .ifPresent(filtered::add);

        }
        return filtered;
    }

    /**
     * Builds one ReplicationSummary per source JPD and adds a Target to it for every joined row.
     */
    private ResultSetExtractor<List<ReplicationSummary>> getSummaryResultSetExtractor() {
        return rs -> {
            Map<JpdId, ReplicationSummary> summaryMap = new HashMap<>();
            while (rs.next()) {
                int col = 1;
                JpdId sourceJpdId = JpdId.of(rs.getLong(col++));
                JpdId targetJpdId = Optional.ofNullable(getLongOrNull(rs, col++))
                        .map(JpdId::of).orElse(null);
                String repoKey = rs.getString(col++);
                String replicationType = rs.getString(col++);
                String url = rs.getString(col++);
                String status = rs.getString(col++);
                Long lastCompleted = getLongOrNull(rs, col);

                // computeIfAbsent creates the summary on a JPD's first row. Later rows for the
                // same source reuse it.
                ReplicationSummary replicationSummary = summaryMap.computeIfAbsent(sourceJpdId, (id) -> ReplicationSummary.builder().jpdId(id.getValue()).build());
                // Rows are appended to the list that the summary returns from getTargets.
                List<ReplicationSummary.Target> targets = replicationSummary.getTargets();
                targets.add(ReplicationSummary.Target.builder()
                        .jpdId(Optional.ofNullable(targetJpdId).map(JpdId::getValue).orElse(null))
                        .sourceRepo(repoKey)
                        .replicationType(ReplicationType.valueOf(replicationType))
                        .url(url)
                        .status(Optional.ofNullable(status).map(ReplicationStatus::valueOf).orElse(null))
                        .lastCompleted(lastCompleted)
                        .build());
            }
            // Summaries come out in HashMap iteration order, which is unspecified.
            return new ArrayList<>(summaryMap.values());
        };
    }
}
