/*
 * Jackson target for one entry of a JPD's replication job list. It nests the job's status and
 * timing, the replication's source, target and kind, and its transfer statistics; Lombok @Data
 * supplies the accessors Jackson uses.
 */
package org.jalrenor.mc.clients.replication;

import java.time.ZonedDateTime;

import lombok.Data;

/**
 * A replication job as the JPD reports it.
 */
@Data
public class ReplicationJobResponse {
    private JobDetails jobDetails;
    private ReplicationDetails replicationDetails;

    public enum JobStatus {
        RUNNING,
        STOPPED,
        FAILED,
        FINISHED
    }

    public enum ReplicationType {
        PUSH,
        PULL
    }

    public enum ReplicationStrategy {
        FULL,
        INCREMENTAL,
        EVENT_BASED
    }

    @Data
    public static class JobDetails {
        private JobStatus jobStatus;
        /**
         * Read from ISO timestamps with a zone, such as 1970-01-01T00:00:04Z, through the
         * JavaTimeModule registered in JpdClientProvider.
         */
        private ZonedDateTime startedAfter;
        private ZonedDateTime finishedBefore;
    }

    @Data
    public static class ReplicationDetails {
        private ReplicationMetaData replicationMetaData;
        private ReplicationStatistics replicationStatistics;
    }

    @Data
    public static class ReplicationMetaData {
        private String sourceRepo;
        private String targetUrl;
        private ReplicationType replicationType;
        private ReplicationStrategy replicationStrategy;
    }

    @Data
    public static class ReplicationStatistics {
        /**
         * Boxed types, so a statistic the JPD leaves out stays null rather than becoming zero.
         */
        private Long timeSpentReplicatingFilesInMillis;
        private Long totalBytesTransferred;
        private Integer artifactsReplicatedSuccessfully;
        private Integer artifactsFailedToReplicate;
        private Integer averageTransferRateInKbps;
    }
}
