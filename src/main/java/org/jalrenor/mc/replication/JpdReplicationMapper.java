/*
 * Merges the configured replications of a JPD with the job records fetched from it into one result
 * split into running and not-running entries. Each configured replication is indexed under a key
 * joining its repo key and target repo URL, and each job is looked up by the same key built from
 * its metadata. Jobs with status RUNNING become Running entries, and any other job becomes a
 * Configured entry carrying completion time and transfer statistics. Configured replications that
 * matched no job are added last as bare Configured entries. When a job has no matching
 * configuration, its fields come from the job metadata instead.
 */
package org.jalrenor.mc.replication;

import java.time.Instant;
import java.time.chrono.ChronoZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.experimental.UtilityClass;

import org.jalrenor.mc.clients.replication.ReplicationJobResponse;
import org.jalrenor.mc.clients.replication.ReplicationJobResponse.JobDetails;
import org.jalrenor.mc.clients.replication.ReplicationJobResponse.ReplicationDetails;
import org.jalrenor.mc.clients.replication.ReplicationJobResponse.ReplicationMetaData;
import org.jalrenor.mc.replication.ui.v1.JpdReplicationJobs;
import org.jalrenor.mc.replication.ui.v1.ReplicationStatus;

@UtilityClass
public class JpdReplicationMapper {

    /**
     * Both lists must be non-null. An empty job list yields one bare not-running entry per
     * distinct key, and an empty replication list makes every job entry fall back to its metadata.
     * When two configured replications share a key, the map's merge function keeps the first one,
     * so only that one is reported.
     */
    public static JpdReplicationJobs map(List<Replication> replications, List<ReplicationJobResponse> replicationJobs) {
        List<JpdReplicationJobs.Configured> notRunningReplications = new ArrayList<>();
        List<JpdReplicationJobs.Running> runningReplications = new ArrayList<>();

        // map the configured replications by the same key that is built from the job metadata
        Map<String, Replication> targetUrlToReplicationMap = replications.stream()
                .collect(Collectors.toMap(replication -> buildKey(replication.getRepoKey(),
                        replication.getTarget().getRepoUrl()), Function.identity(), (k1, k2) -> k1));
        // Collects the keys seen in the job list; map entries whose key never appears here had no
        // job and are turned into bare entries after the loop.
        Set<String> handledReplications = new HashSet<>();

        // Jobs without replication details or metadata are skipped entirely: they mark no key as
        // handled and produce no entry.
        replicationJobs.forEach(replicationJob -> Optional.ofNullable(replicationJob.getReplicationDetails())
                .map(ReplicationDetails::getReplicationMetaData)
                .ifPresent(metaData -> {
                    String key = buildKey(metaData);
                    // The key is marked before the status check, so both running and finished jobs
                    // suppress the bare entry for their configuration. Several jobs with one key
                    // each still yield their own entry.
                    handledReplications.add(key);

                    // Null when the job targets a repo and URL pair that has no configuration; the
                    // builders then fall back to metadata.
                    Replication replication = targetUrlToReplicationMap.get(key);
                    // Only RUNNING goes to the running list; a job with any other status is
                    // reported as not running.
                    if (ReplicationJobResponse.JobStatus.RUNNING == replicationJob.getJobDetails().getJobStatus()) {
                        runningReplications.add(buildRunningReplication(replication, replicationJob.getJobDetails(), metaData));
                        // Leaves only this job's lambda, so the loop continues with the next job.
                        return;
                    }
                    notRunningReplications.add(buildNotRunningReplication(replication, replicationJob, metaData));
                }));

        // handle replications without history
        targetUrlToReplicationMap.entrySet().stream()
                .filter(entry -> !handledReplications.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .map(replication -> JpdReplicationJobs.Configured.builder().target(replication.getTarget())
                    .repoKey(replication.getRepoKey())
                    .replicationType(replication.getReplicationType())
                    .enabled(replication.isEnabled())
                    .build())
                .forEach(notRunningReplications::add);

        // The not-running list holds job-derived entries first, followed by configurations without
        // history.
        return JpdReplicationJobs.builder()
                .notRunning(notRunningReplications)
                .running(runningReplications)
                .build();
    }

    /**
     * The status is copied across enums by constant name, so a job status with no equally named
     * ReplicationStatus makes valueOf throw IllegalArgumentException. lastCompleted is the
     * finishedBefore time in epoch milliseconds, or null when that time is absent.
     */
    private static JpdReplicationJobs.Configured buildNotRunningReplication(@Nullable Replication replication,
                                                                         ReplicationJobResponse replicationJob,
                                                                         ReplicationMetaData metaData) {
        JpdReplicationJobs.Configured.ConfiguredBuilder notRunningBuilder = JpdReplicationJobs.Configured.builder();

        JobDetails jobDetails = replicationJob.getJobDetails();
        notRunningBuilder.status(ReplicationStatus.valueOf(jobDetails.getJobStatus().name()))
                .lastCompleted(Optional.ofNullable(jobDetails.getFinishedBefore())
                        .map(ChronoZonedDateTime::toInstant)
                        .map(Instant::toEpochMilli)
                        .orElse(null));

        // A configured replication supplies its own target and enabled flag. Without one, the
        // target holds only the metadata's target URL and enabled is left unset.
        Optional.ofNullable(replication)
                .ifPresentOrElse(
                        rep -> notRunningBuilder.repoKey(rep.getRepoKey())
                                .replicationType(rep.getReplicationType())
                                .target(rep.getTarget())
                                .enabled(rep.isEnabled()),
                        () -> notRunningBuilder.repoKey(metaData.getSourceRepo())
                                .replicationType(
                                    ReplicationType.valueOf(metaData.getReplicationType().name()))
                                .target(ReplicationTarget.builder().repoUrl(metaData.getTargetUrl()).build())
                );


        // Statistics are optional; when they are absent, duration, size, counts and rate stay at
        // the builder's defaults.
        Optional.ofNullable(replicationJob.getReplicationDetails())
                .map(ReplicationDetails::getReplicationStatistics)
                .ifPresent(statistics -> notRunningBuilder
                        .duration(statistics.getTimeSpentReplicatingFilesInMillis())
                        .size(statistics.getTotalBytesTransferred())
                        .successCount(statistics.getArtifactsReplicatedSuccessfully())
                        .failedCount(statistics.getArtifactsFailedToReplicate())
                        .transferRate(statistics.getAverageTransferRateInKbps())
                );

        return notRunningBuilder.build();
    }

    /**
     * Strategy and type are mapped from the metadata enums by constant name, and started is the
     * startedAfter time in epoch milliseconds or null. No enabled flag is set on running entries.
     */
    private static JpdReplicationJobs.Running buildRunningReplication(@Nullable Replication replication,
                                                                   ReplicationJobResponse.JobDetails jobDetails,
                                                                   ReplicationMetaData metaData) {

        JpdReplicationJobs.Running.RunningBuilder runningBuilder = JpdReplicationJobs.Running.builder()
                .strategy(JpdReplicationJobs.Strategy.valueOf(metaData.getReplicationStrategy().name()))
                .status(ReplicationStatus.RUNNING)
                .started(Optional.of(jobDetails)
                        .map(ReplicationJobResponse.JobDetails::getStartedAfter)
                        .map(ChronoZonedDateTime::toInstant)
                        .map(Instant::toEpochMilli)
                        .orElse(null));

        Optional.ofNullable(replication)
                .ifPresentOrElse(
                        rep -> runningBuilder.repoKey(rep.getRepoKey())
                                .replicationType(rep.getReplicationType())
                                .target(rep.getTarget()),
                    () -> runningBuilder.repoKey(metaData.getSourceRepo())
                            .replicationType(
                                ReplicationType.valueOf(metaData.getReplicationType().name()))
                            .target(ReplicationTarget.builder().repoUrl(metaData.getTargetUrl()).build())
                );

        return runningBuilder.build();
    }

    private static String buildKey(ReplicationMetaData metaData) {
        return buildKey(metaData.getSourceRepo(), metaData.getTargetUrl());
    }

    /**
     * Joins both parts with a pipe, e.g. repo "libs" and URL "remote-url" give "libs|remote-url".
     * Both sides must build the key this way for matching to work, and a null part becomes the
     * text "null".
     */
    private static String buildKey(String repoKey, String url) {
        return repoKey + "|" + url;
    }

}
